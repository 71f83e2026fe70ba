/*
 * Tests the launcher screen. On a first install it shows the consent panel. Agreeing records
 * consent, finishes the launcher and starts the main screen. A later start skips the panel.
 * Refusing finishes the launcher without starting anything and leaves the first-install state as
 * it was.
 */
package com.taotao.tools.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.taotao.calculator.R;
import com.taotao.utils.privacy.PrivacyUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The launcher: consent on a first install, then the main screen. */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Test
    public void firstRunAsksConsentThenOpensMainOnCalculatorTab() {
        // A new test environment counts as a first install, so the consent panel is shown.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertEquals(View.VISIBLE, splash.findViewById(R.id.ll_privacy).getVisibility());
        assertFalse(splash.isFinishing());

        splash.findViewById(R.id.btn_agree).performClick();
        // Agreeing must clear the first-install state before the main screen starts.
        assertFalse(PrivacyUtil.isFirstInstall(splash));
        assertTrue(splash.isFinishing());
        Intent main = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        // With no launch tab chosen, the main screen opens on page 0, the calculator.
        assertEquals(0, ((ViewPager) activity.findViewById(R.id.fragment_tabmain_viewPager)).getCurrentItem());

        // A second start skips the consent.
        SplashActivity again = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Consent is already stored, so this start finishes right away and goes straight to the
        // main screen.
        assertTrue(again.isFinishing());
        assertEquals(MainActivity.class.getName(),
                shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void refusingLeavesTheApp() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        splash.findViewById(R.id.btn_disagree).performClick();
        assertTrue(splash.isFinishing());
        // Refusing starts no other screen.
        assertEquals(null, shadowOf(splash).getNextStartedActivity());
        // Consent is not recorded, so the next start asks again.
        assertTrue(PrivacyUtil.isFirstInstall(splash));
    }
}
