/*
 * Checks the text block on the 手机信息 screen. It lists the model, Android version, resolution and
 * density taken from the environment; a refresh rebuilds it from the current memory and battery
 * state; and the copy button puts that exact block on the clipboard with a confirmation toast.
 */
package com.taotao.tools.deviceinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Build;

import com.taotao.calculator.R;
import com.taotao.tools.ToolScreens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

/** 手机信息: the info block, copy and refresh. */
@RunWith(RobolectricTestRunner.class)
public class DeviceInfoActivityTest {

    @Test
    public void blockListsTheDeviceRefreshRebuildsItAndCopyTakesIt() {
        // The model is set before the screen opens because the block is read straight after
        // opening.
        ShadowBuild.setModel("Pixel 7");
        DeviceInfoActivity activity = ToolScreens.open("手机信息", DeviceInfoActivity.class);
        String before = ToolScreens.text(activity, R.id.tv_info);
        assertTrue(before, before.contains("型号：Pixel 7\n"));
        assertTrue(before, before.contains("Android 版本：" + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")"));
        // (?s) lets .* span newlines, so the resolution and density lines only have to appear
        // somewhere in the block.
        assertTrue(before, before.matches("(?s).*\n分辨率：\\d+ × \\d+\n像素密度：\\d+ dpi · \\w+\n.*"));

        ActivityManager.MemoryInfo mem = new ActivityManager.MemoryInfo();
        // 8 << 30 bytes is 8 GiB and 3 << 29 is 1.5 GiB, shown below as 8 GB and 1.5 GB.
        mem.totalMem = 8L << 30;
        mem.availMem = 3L << 29;
        shadowOf(activity.getSystemService(ActivityManager.class)).setMemoryInfo(mem);
        // Memory and battery state are set up before refresh so the rebuilt block reflects them; a
        // temperature of 312 is in tenths of a degree and shows as 31.2 ℃, and with no health
        // extra the health line reads 未知.
        activity.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 45).putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING)
                .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_USB)
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, 312));
        activity.findViewById(R.id.btn_refresh).performClick();
        String after = ToolScreens.text(activity, R.id.tv_info);
        assertTrue(after, after.contains("\n总内存：8 GB\n可用内存：1.5 GB\n"));
        assertTrue(after, after.contains("\n电量：45% · 充电中 · USB\n电池温度：31.2 ℃\n电池健康：未知\n"));

        activity.findViewById(R.id.btn_copy).performClick();
        ClipboardManager cm = activity.getSystemService(ClipboardManager.class);
        assertEquals(after, cm.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("已复制到剪贴板", ShadowToast.getTextOfLatestToast());
    }
}
