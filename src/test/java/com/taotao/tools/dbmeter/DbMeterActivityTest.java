/*
 * Feeds the decibel meter a synthetic microphone through ShadowAudioRecord and waits for the level
 * display to settle. Level label and min/average/max statistics are checked, then the toggle
 * stops. A second case refuses the microphone permission and expects a toast and an unchanged
 * toggle.
 */
package com.taotao.tools.dbmeter;

import static com.taotao.tools.ToolScreens.open;
import static com.taotao.tools.ToolScreens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.taotao.calculator.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** 分贝检测: the level of the microphone's sound, its statistics and the permission it needs. */
@RunWith(RobolectricTestRunner.class)
public class DbMeterActivityTest {

    /** A square wave of this amplitude, whose RMS is the amplitude; each read takes 5 ms. */
    private static ShadowAudioRecord.AudioRecordSource square(int amplitude) {
        // Samples alternate between +amplitude and −amplitude, so every sample's square is
        // amplitude² and the RMS is the amplitude.
        return new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] audioData, int offset, int size, boolean blocking) {
                for (int i = 0; i < size; i++) {
                    audioData[offset + i] = (short) (i % 2 == 0 ? amplitude : -amplitude);
                }
                try {
                    // The 5 ms pause keeps the reading loop from spinning; an interrupt only ends
                    // the pause early.
                    Thread.sleep(5);
                } catch (InterruptedException ignore) {
                }
                return size;
            }
        };
    }

    private static void awaitText(DbMeterActivity a, String expected) throws InterruptedException {
        // Up to 500 rounds, about five seconds of real time. Each round sleeps for the reading
        // thread and then advances the main looper 200 ms to deliver posted updates.
        for (int i = 0; i < 500 && !expected.equals(text(a, R.id.tv_db_current)); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        }
        assertEquals(expected, text(a, R.id.tv_db_current));
    }

    @Test
    public void loudSoundReadsHigherThanQuietOne() throws InterruptedException {
        // The permission is granted before the screen opens, so starting does not ask for it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ShadowAudioRecord.setSource(square(10000));
        DbMeterActivity a = open("分贝检测", DbMeterActivity.class);
        a.findViewById(R.id.btn_db_toggle).performClick();
        // 20·log10(10000) = 80, 20·log10(30) = 29.5.
        awaitText(a, "80 dB");
        assertEquals("吵闹", text(a, R.id.tv_db_level));

        ShadowAudioRecord.setSource(square(30));
        // After the source changes, the reading drops until it settles at 30 dB.
        awaitText(a, "30 dB");
        assertEquals("安静", text(a, R.id.tv_db_level));
        String stats = text(a, R.id.tv_db_stats);
        // The average depends on how many readings fell at each level, so only the minimum and
        // maximum ends are checked.
        assertTrue(stats, stats.startsWith("最小 30 dB · 平均 ") && stats.endsWith(" dB · 最大 80 dB"));

        // A second toggle stops the meter and restores the start label.
        a.findViewById(R.id.btn_db_toggle).performClick();
        assertEquals("开始检测", text(a, R.id.btn_db_toggle));
    }

    @Test
    public void refusedMicrophoneGivesAToast() {
        // Without a granted permission, the toggle requests RECORD_AUDIO.
        DbMeterActivity a = open("分贝检测", DbMeterActivity.class);
        a.findViewById(R.id.btn_db_toggle).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(a).getLastRequestedPermission();
        assertEquals(Manifest.permission.RECORD_AUDIO, request.requestedPermissions[0]);
        // The request is answered as denied by hand.
        a.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("需要麦克风权限才能检测分贝", ShadowToast.getTextOfLatestToast());
        assertEquals("开始检测", text(a, R.id.btn_db_toggle));
    }
}
