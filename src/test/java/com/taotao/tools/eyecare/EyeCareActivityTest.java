/*
 * Tests the 护眼模式 screen and EyeCareService together. The switch sends start intents, which the
 * test feeds into a service it builds by hand, and it then inspects the overlay window the service
 * adds. The slider's strength reaches the service as a new intent, the state survives reopening
 * the screen from the settings tab, and switching off sends ACTION_STOP. Without the overlay
 * permission, the switch sends the user to the system settings page and turns itself on once the
 * screen resumes with the permission granted.
 */
package com.taotao.tools.eyecare;

import static com.taotao.tools.ToolScreens.open;
import static com.taotao.tools.ToolScreens.start;
import static com.taotao.tools.ToolScreens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.widget.SeekBar;
import android.widget.Switch;

import com.taotao.calculator.R;
import com.taotao.tools.home.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** 护眼模式: the switch and slider drive a warm overlay that the service lays over every app. */
@RunWith(RobolectricTestRunner.class)
public class EyeCareActivityTest {

    /** The service's overlay window, or null when none is shown. */
    private static View overlay(EyeCareService service) {
        // The overlay is found by its window type among the views the shadow window manager holds,
        // so other windows are ignored.
        WindowManager wm = (WindowManager) service.getSystemService(Context.WINDOW_SERVICE);
        for (View v : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
            if (((WindowManager.LayoutParams) v.getLayoutParams()).type
                    == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY) {
                return v;
            }
        }
        return null;
    }

    @Test
    public void onShowsTheWarmOverlayTheScreenKeepsItAndOffRemovesIt() {
        ShadowSettings.setCanDrawOverlays(true);
        EyeCareActivity a = open("护眼模式", EyeCareActivity.class);
        a.findViewById(R.id.sw_eye_care).performClick();
        // Robolectric does not run started services by itself, so the intent the switch sent is
        // used to create the service and deliver its first start command.
        EyeCareService service = Robolectric.buildService(EyeCareService.class,
                shadowOf(a).getNextStartedService()).create().startCommand(0, 1).get();
        View filter = overlay(service);
        // FLAG_NOT_TOUCHABLE lets touches pass through the filter to whatever lies beneath.
        assertTrue((((WindowManager.LayoutParams) filter.getLayoutParams()).flags
                & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) != 0);
        // Default strength 40 → alpha 72 of 255 on amber.
        assertEquals(0x48FF9E3D, ((ColorDrawable) filter.getBackground()).getColor());

        ((SeekBar) a.findViewById(R.id.sb_eye_strength)).setProgress(100);
        // Moving the slider sent another start intent, which is delivered by hand as start 2.
        service.onStartCommand(shadowOf(a).getNextStartedService(), 0, 2);
        // Strength 100 gives alpha 0xB4, 180 of 255; with 40 giving 72, the alpha is strength ×
        // 1.8.
        assertEquals(0xB4FF9E3D, ((ColorDrawable) overlay(service).getBackground()).getColor());

        // Reopened from the settings tab, the screen shows what is on.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.bottom_nav).findViewById(R.id.nav_mine).performClick();
        main.findViewById(R.id.rl_eye_care).performClick();
        EyeCareActivity again = Robolectric.buildActivity(EyeCareActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        Switch sw = again.findViewById(R.id.sw_eye_care);
        assertTrue(sw.isChecked());
        // The reopened screen is a new activity, so the checked switch and the 100% label must
        // come from state kept outside the first instance.
        assertEquals("滤镜强度 100%", text(again, R.id.tv_eye_strength));

        sw.performClick();
        Intent off = shadowOf(again).getNextStartedService();
        assertEquals(EyeCareService.ACTION_STOP, off.getAction());
        service.onStartCommand(off, 0, 3);
        assertNull(overlay(service));
        // The stop intent removes the overlay window, and the service stops itself.
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void withoutOverlayPermissionTheSettingsPageOpensAndTheReturnTurnsItOn() {
        ShadowSettings.setCanDrawOverlays(false);
        ActivityController<EyeCareActivity> c = start("护眼模式", EyeCareActivity.class);
        EyeCareActivity a = c.get();
        Switch sw = a.findViewById(R.id.sw_eye_care);
        sw.performClick();
        assertEquals("请先允许“显示在其他应用上层”，返回后自动开启", ShadowToast.getTextOfLatestToast());
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(a).getNextStartedActivity().getAction());
        // The switch stays off and no service is started while the permission is missing.
        assertFalse(sw.isChecked());
        assertNull(shadowOf(a).getNextStartedService());

        ShadowSettings.setCanDrawOverlays(true);
        // Pausing and resuming imitates the return from the settings page; now the switch turns on
        // and an ACTION_REFRESH intent goes to the service.
        c.pause().resume();
        assertTrue(sw.isChecked());
        assertEquals(EyeCareService.ACTION_REFRESH, shadowOf(a).getNextStartedService().getAction());
    }
}
