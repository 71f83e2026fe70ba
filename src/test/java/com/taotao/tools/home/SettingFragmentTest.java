/*
 * Tests the mine tab of the main screen: the voice switch and its effect on AppVoice, the about
 * screen's version label, and the privacy page's title and URL. setUp builds a new main screen for
 * each test and taps the mine item, so every test starts on that tab.
 */
package com.taotao.tools.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.speech.tts.TextToSpeech;
import android.webkit.WebView;
import android.widget.Switch;
import android.widget.TextView;

import com.taotao.calculator.R;
import com.taotao.tools.calculator.voice.AppVoice;
import com.taotao.tools.calculator.voice.VoicePrefs;
import com.taotao.tools.env.Constants;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTextToSpeech;

/** The mine tab: voice switch, about and the privacy page. */
@RunWith(RobolectricTestRunner.class)
public class SettingFragmentTest {

    /**
     * Rebuilt for each test by setUp.
     */
    private MainActivity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.bottom_nav).findViewById(R.id.nav_mine).performClick();
    }

    /**
     * Returns null when no TextToSpeech instance exists yet, so silence can be asserted even
     * before any speech was made.
     */
    private static String lastSpoken() {
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        return tts == null ? null : shadowOf(tts).getLastSpokenText();
    }

    @Test
    public void voiceSwitchIsStoredAndObeyedByAppVoice() {
        Switch voice = activity.findViewById(R.id.switch_voice);
        // The switch starts checked, so voice is on by default.
        assertTrue(voice.isChecked());

        voice.performClick();
        assertFalse(VoicePrefs.isEnabled(activity));
        AppVoice.speak(activity, "静音时不读");
        // With voice off, speak must produce no spoken text at all.
        assertNull(lastSpoken());

        voice.performClick();
        assertTrue(VoicePrefs.isEnabled(activity));
        AppVoice.speak(activity, "开启后朗读");
        // After switching back on, the same call must speak the given text.
        assertEquals("开启后朗读", lastSpoken());
    }

    @Test
    public void aboutShowsVersionAndPrivacyOpensWithItsTitle() {
        activity.findViewById(R.id.rl_about).performClick();
        Intent about = shadowOf(activity).getNextStartedActivity();
        AboutActivity aboutActivity = Robolectric.buildActivity(AboutActivity.class, about).setup().get();
        // The about screen is built from the exact intent the tap started.
        assertEquals("Version 1.0.0", ((TextView) aboutActivity.findViewById(R.id.tv_versionName)).getText().toString());

        activity.findViewById(R.id.rl_privacy).performClick();
        Intent privacy = shadowOf(activity).getNextStartedActivity();
        WebActivity web = Robolectric.buildActivity(WebActivity.class, privacy).setup().get();
        assertEquals("隐私协议", ((TextView) web.findViewById(R.id.tv_toolbar_title)).getText().toString());
        // The page must load the URL held in Constants.PRIVACY.
        assertEquals(Constants.PRIVACY, shadowOf((WebView) web.findViewById(R.id.web_view)).getLastLoadedUrl());
    }
}
