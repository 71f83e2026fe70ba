/*
 * Follows the screen-orientation tool from mode button to applied orientation. Pressing a labelled
 * mode saves it in ScreenOrientPrefs and starts ScreenOrientService, which the test builds from
 * that intent and inspects through its overlay window and notification.
 * ShadowSettings.setCanDrawOverlays decides whether the overlay permission is held. Without it the
 * press opens the system settings page, and the choice is applied on a later resume once
 * permission is granted. Choosing to follow the system sends ACTION_STOP, after which the service
 * stops itself and removes its overlay.
 */
package com.taotao.tools.screenorient;

import static com.taotao.tools.ToolScreens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;

import com.taotao.calculator.R;
import com.taotao.tools.ToolScreens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** 屏幕方向: choosing a mode, the overlay permission, and the service that applies the mode. */
@RunWith(RobolectricTestRunner.class)
public class ScreenOrientActivityTest {

    private static void press(ScreenOrientActivity activity, String label) {
        ViewGroup host = activity.findViewById(R.id.mode_host);
        for (int i = 0; i < host.getChildCount(); i++) {
            // Buttons are found by label: contentEquals compares the label with the button's
            // CharSequence text, and every match is clicked.
            if (label.contentEquals(((Button) host.getChildAt(i)).getText())) {
                host.getChildAt(i).performClick();
            }
        }
    }

    /** The service's overlay window, or null when none is shown. */
    private static WindowManager.LayoutParams overlay(WindowManager wm) {
        // The shadow lists the views added through this WindowManager, and the first one whose
        // params have the overlay type is the service's window.
        for (View v : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
            WindowManager.LayoutParams lp = (WindowManager.LayoutParams) v.getLayoutParams();
            if (lp.type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY) {
                return lp;
            }
        }
        return null;
    }

    @Test
    public void landscapeIsSavedAppliedByTheOverlayAndFollowSystemStopsIt() {
        ShadowSettings.setCanDrawOverlays(true);
        ScreenOrientActivity activity = ToolScreens.open("屏幕方向", ScreenOrientActivity.class);
        assertEquals("当前模式：跟随系统", text(activity, R.id.tv_status));

        press(activity, "横屏");
        assertEquals("已切换：横屏", ShadowToast.getTextOfLatestToast());
        assertEquals("当前模式：横屏", text(activity, R.id.tv_status));
        assertEquals(ScreenOrientPrefs.MODE_LANDSCAPE, ScreenOrientPrefs.getMode(activity));

        // The system runs the service with the intent the screen sent.
        ScreenOrientService service = Robolectric.buildService(ScreenOrientService.class,
                shadowOf(activity).getNextStartedService()).create().startCommand(0, 1).get();
        // The service above went through create and startCommand with flags 0 and start id 1, as
        // the system would start it.
        WindowManager wm = service.getSystemService(WindowManager.class);
        // The overlay's layout params carry the forced orientation.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, overlay(wm).screenOrientation);
        // The notification is fetched by the id the service posts it under.
        Notification n = shadowOf(service.getSystemService(NotificationManager.class)).getNotification(2103);
        assertEquals("正在强制：横屏，点此更改", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        press(activity, "跟随系统");
        assertEquals("当前模式：跟随系统", text(activity, R.id.tv_status));
        Intent stop = shadowOf(activity).getNextStartedService();
        assertEquals(ScreenOrientService.ACTION_STOP, stop.getAction());
        // The stop intent is delivered by hand, as the system would deliver it, with a new start
        // id.
        service.onStartCommand(stop, 0, 2);
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertNull(overlay(wm));
    }

    @Test
    public void withoutOverlayPermissionTheSettingsPageOpensAndTheChoiceAppliesOnReturn() {
        ShadowSettings.setCanDrawOverlays(false);
        // start hands back the controller so the test can pause and resume the screen as if
        // returning from settings.
        ActivityController<ScreenOrientActivity> controller = ToolScreens.start("屏幕方向", ScreenOrientActivity.class);
        ScreenOrientActivity activity = controller.get();
        press(activity, "反向竖屏");
        assertEquals("请先允许“显示在其他应用上层”，返回后自动生效", ShadowToast.getTextOfLatestToast());
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.getAction());
        // The package URI makes the settings page open for this app.
        assertEquals("package:" + activity.getPackageName(), settings.getData().toString());

        // Back without granting: nothing is saved or started.
        controller.pause().resume();
        assertEquals("当前模式：跟随系统", text(activity, R.id.tv_status));
        assertNull(shadowOf(activity).getNextStartedService());

        // Pressed again and then granted: the next resume applies the choice and asks the service
        // to refresh.
        press(activity, "反向竖屏");
        ShadowSettings.setCanDrawOverlays(true);
        controller.pause().resume();
        assertEquals("当前模式：反向竖屏", text(activity, R.id.tv_status));
        assertEquals(ScreenOrientService.ACTION_REFRESH, shadowOf(activity).getNextStartedService().getAction());
    }
}
