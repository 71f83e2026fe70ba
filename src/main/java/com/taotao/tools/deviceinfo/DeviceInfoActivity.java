/*
 * Builds a plain-text report of the device's build, screen, memory, storage, CPU, battery, Android
 * ID and app version. The report is shown on screen and can be copied to the clipboard. refresh
 * runs on create and again on each refresh tap, and wraps refreshInternal. refreshInternal adds
 * one "label：value" line per item through append, which skips blank values. Most sections catch
 * their own errors, so a failure drops only that line. Anything that escapes replaces the text
 * with a failure message. infoText keeps the report last built successfully, and copyInfo uses it.
 */
package com.taotao.tools.deviceinfo;

import android.app.ActivityManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.taotao.base.BaseActivity;
import com.taotao.calculator.R;
import com.taotao.tools.env.AdEnv;

import java.io.BufferedReader;
import java.io.FileReader;
import java.text.DecimalFormat;
import java.util.Locale;

/** 本机的硬件/系统信息，附复制/刷新。 */
public class DeviceInfoActivity extends BaseActivity {

    private TextView tvInfo;
    /**
     * It starts empty, so copy does nothing until a report exists. infoText is only assigned at
     * the end of refreshInternal, so a failed refresh leaves the previous report here even though
     * the view shows the failure text.
     */
    private String infoText = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_info);
        showToolbar(getString(R.string.tool_device_info));

        tvInfo = findViewById(R.id.tv_info);
        findViewById(R.id.btn_copy).setOnClickListener(v -> copyInfo());
        findViewById(R.id.btn_refresh).setOnClickListener(v -> refresh());
        AdEnv.initBannerAd(this);

        refresh();
    }

    /** 单项读取失败不该让整页起不来，统一兜底。 */
    private void refresh() {
        try {
            refreshInternal();
        } catch (Exception e) {
            tvInfo.setText(getString(R.string.device_info_fail));
            Toast.makeText(this, R.string.device_info_fail, Toast.LENGTH_SHORT).show();
        }
    }

    private void refreshInternal() {
        StringBuilder sb = new StringBuilder();
        append(sb, getString(R.string.device_info_brand), Build.BRAND);
        append(sb, getString(R.string.device_info_manufacturer), Build.MANUFACTURER);
        append(sb, getString(R.string.device_info_model), Build.MODEL);
        append(sb, getString(R.string.device_info_device), Build.DEVICE);
        append(sb, getString(R.string.device_info_product), Build.PRODUCT);
        append(sb, getString(R.string.device_info_hardware), Build.HARDWARE);
        append(sb, getString(R.string.device_info_board), Build.BOARD);
        append(sb, getString(R.string.device_info_android),
                Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")");
        append(sb, getString(R.string.device_info_security), Build.VERSION.SECURITY_PATCH);
        append(sb, getString(R.string.device_info_incremental), Build.VERSION.INCREMENTAL);
        append(sb, getString(R.string.device_info_fingerprint), Build.FINGERPRINT);

        // 屏幕
        DisplayMetrics dm = new DisplayMetrics();
        // With a WindowManager, getRealMetrics gives the full physical display size. Otherwise the
        // resource metrics are used as a fallback.
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        if (wm != null) {
            wm.getDefaultDisplay().getRealMetrics(dm);
        } else {
            dm = getResources().getDisplayMetrics();
        }
        append(sb, getString(R.string.device_info_resolution), dm.widthPixels + " × " + dm.heightPixels);
        append(sb, getString(R.string.device_info_density),
                String.format(Locale.US, "%d dpi · %s", dm.densityDpi, densityBucket(dm.densityDpi)));
        // Guards against division by zero. The diagonal is estimated from pixels divided by dpi,
        // for example 1080/400 = 2.7 and 2400/400 = 6.0, so √(7.29 + 36) ≈ 6.6. Results outside
        // 0.5–20 inches are treated as implausible and omitted.
        if (dm.xdpi > 0 && dm.ydpi > 0) {
            float xi = dm.widthPixels / dm.xdpi;
            float yi = dm.heightPixels / dm.ydpi;
            double inch = Math.sqrt(xi * xi + yi * yi);
            if (inch > 0.5 && inch < 20) {
                append(sb, getString(R.string.device_info_screen_size), String.format(Locale.CHINA, "%.1f 英寸（估算）", inch));
            }
        }

        // 内存
        ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        if (am != null) {
            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            am.getMemoryInfo(mi);
            append(sb, getString(R.string.device_info_ram_total), formatBytes(mi.totalMem));
            append(sb, getString(R.string.device_info_ram_avail), formatBytes(mi.availMem));
        }

        // 存储
        appendStorage(sb, getString(R.string.device_info_storage_internal),
                Environment.getDataDirectory().getAbsolutePath());
        // The external storage line appears only when that storage is mounted. The internal data
        // directory is always attempted.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            appendStorage(sb, getString(R.string.device_info_storage_external),
                    Environment.getExternalStorageDirectory().getAbsolutePath());
        }

        // CPU
        String cpu = readCpuInfo();
        if (cpu != null) {
            append(sb, getString(R.string.device_info_cpu), cpu);
        }
        // The supported ABIs are joined with ", ", for example "arm64-v8a, armeabi-v7a".
        if (Build.SUPPORTED_ABIS != null) {
            StringBuilder abi = new StringBuilder();
            for (int i = 0; i < Build.SUPPORTED_ABIS.length; i++) {
                if (i > 0) {
                    abi.append(", ");
                }
                abi.append(Build.SUPPORTED_ABIS[i]);
            }
            append(sb, getString(R.string.device_info_abi), abi.toString());
        }

        // 电池
        appendBattery(sb);

        // Android ID
        try {
            // A missing or empty ID, or any exception while reading it, simply leaves the line
            // out.
            String aid = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
            if (aid != null && !aid.isEmpty()) {
                append(sb, getString(R.string.device_info_android_id), aid);
            }
        } catch (Exception ignored) {
            // 读不到时跳过
        }

        // 应用自身版本
        try {
            String ver = getPackageManager()
                    .getPackageInfo(getPackageName(), 0).versionName;
            append(sb, getString(R.string.device_info_app_ver), ver);
        } catch (PackageManager.NameNotFoundException ignored) {
            // 不该发生
        }

        // This assignment runs only after every step above has succeeded, so infoText never holds
        // a partial report.
        infoText = sb.toString().trim();
        tvInfo.setText(infoText);
    }

    /** 电池电量/充电/健康/温度/电压，取自 sticky 的电池变更 broadcast。 */
    private void appendBattery(StringBuilder sb) {
        try {
            // A null receiver registers nothing and just returns the last sticky battery intent.
            // That intent may be null, in which case the whole battery section is skipped.
            Intent bat = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            if (bat == null) {
                return;
            }
            int level = bat.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = bat.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            int status = bat.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            // Plugged defaults to 0, which matches no plug type, so no power-source suffix is
            // added.
            int plugged = bat.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
            int health = bat.getIntExtra(BatteryManager.EXTRA_HEALTH, -1);
            int temp = bat.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1);
            int volt = bat.getIntExtra(BatteryManager.EXTRA_VOLTAGE, -1);

            // The level is scaled to a percent, for example level 45 on scale 50 gives 90%. A
            // missing level or a non-positive scale skips the line.
            if (level >= 0 && scale > 0) {
                append(sb, getString(R.string.device_info_battery),
                        Math.round(level * 100f / scale) + "% · " + batteryStatus(status, plugged));
            }
            // Temperature arrives in tenths of a degree, so 312 shows as 31.2 ℃.
            if (temp > 0) {
                append(sb, getString(R.string.device_info_battery_temp),
                        String.format(Locale.CHINA, "%.1f ℃", temp / 10f));
            }
            if (volt > 0) {
                append(sb, getString(R.string.device_info_battery_volt), volt + " mV");
            }
            // Health is always added when the intent exists. Unrecognised values show "未知".
            append(sb, getString(R.string.device_info_battery_health), batteryHealth(health));
        } catch (Exception ignored) {
            // 读不到电池信息时跳过，不影响其他项
        }
    }

    private static String batteryStatus(int status, int plugged) {
        String s;
        switch (status) {
            case BatteryManager.BATTERY_STATUS_CHARGING:
                s = "充电中";
                break;
            case BatteryManager.BATTERY_STATUS_DISCHARGING:
                s = "放电中";
                break;
            case BatteryManager.BATTERY_STATUS_FULL:
                s = "已充满";
                break;
            case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
                s = "未充电";
                break;
            default:
                s = "未知";
                break;
        }
        // The plug value is compared for exact equality, so a value that is not exactly USB, AC or
        // wireless adds no suffix.
        if (plugged == BatteryManager.BATTERY_PLUGGED_USB) {
            s += " · USB";
        } else if (plugged == BatteryManager.BATTERY_PLUGGED_AC) {
            s += " · 电源";
        } else if (plugged == BatteryManager.BATTERY_PLUGGED_WIRELESS) {
            s += " · 无线";
        }
        return s;
    }

    private static String batteryHealth(int health) {
        switch (health) {
            case BatteryManager.BATTERY_HEALTH_GOOD:
                return "良好";
            case BatteryManager.BATTERY_HEALTH_OVERHEAT:
                return "过热";
            case BatteryManager.BATTERY_HEALTH_COLD:
                return "过冷";
            case BatteryManager.BATTERY_HEALTH_DEAD:
                return "损坏";
            case BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE:
                return "过压";
            default:
                return "未知";
        }
    }

    private void appendStorage(StringBuilder sb, String label, String path) {
        try {
            StatFs sf = new StatFs(path);
            long block = sf.getBlockSizeLong();
            // The total is blockCount × blockSize. Available counts only the blocks usable by this
            // app, which can be fewer than the free blocks.
            long total = sf.getBlockCountLong() * block;
            long avail = sf.getAvailableBlocksLong() * block;
            append(sb, label, formatBytes(avail) + " 可用 / " + formatBytes(total));
        } catch (Exception ignored) {
            // 目录不可读时直接跳过该项，不影响其他信息
        }
    }

    /**
     * 从 /proc/cpuinfo 取芯片型号。优先 Hardware，
     * 其次 model name / Processor。读不到返回 null，调用方跳过该行。
     */
    private static String readCpuInfo() {
        // Later matching lines overwrite earlier ones, so the last "Hardware" and the last "model
        // name"/"Processor" values win. A non-empty Hardware value is preferred. The method
        // returns null when neither key appears or reading fails.
        String hardware = null;
        String modelName = null;
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader("/proc/cpuinfo"));
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.startsWith("Hardware")) {
                    hardware = afterColon(line);
                } else if (line.startsWith("model name") || line.startsWith("Processor")) {
                    modelName = afterColon(line);
                }
            }
            if (hardware != null && !hardware.isEmpty()) {
                return hardware;
            }
            return modelName;
        } catch (Exception ignored) {
            // 读取失败时 CPU 一行直接跳过
            return null;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception ignored) {
                    // ignore
                }
            }
        }
    }

    private static String afterColon(String line) {
        int idx = line.indexOf(':');
        // A line without a colon returns the whole line trimmed.
        return idx < 0 ? line.trim() : line.substring(idx + 1).trim();
    }

    /**
     * Each check is an upper bound, inclusive. For example, 420 dpi is above XHIGH (320) but
     * within XXHIGH (480), so it gives "xxhdpi".
     */
    private static String densityBucket(int dpi) {
        if (dpi <= DisplayMetrics.DENSITY_LOW) {
            return "ldpi";
        }
        if (dpi <= DisplayMetrics.DENSITY_MEDIUM) {
            return "mdpi";
        }
        if (dpi <= DisplayMetrics.DENSITY_HIGH) {
            return "hdpi";
        }
        if (dpi <= DisplayMetrics.DENSITY_XHIGH) {
            return "xhdpi";
        }
        if (dpi <= DisplayMetrics.DENSITY_XXHIGH) {
            return "xxhdpi";
        }
        return "xxxhdpi";
    }

    /**
     * Uses binary units with at most one decimal, so 1536 gives "1.5 KB" and 2048 gives "2 KB".
     * Anything of 1 GiB or more stays in GB.
     */
    private static String formatBytes(long bytes) {
        if (bytes < 1024) {
            return bytes + " B";
        }
        DecimalFormat df = new DecimalFormat("#.#");
        if (bytes < 1024L * 1024) {
            return df.format(bytes / 1024.0) + " KB";
        }
        if (bytes < 1024L * 1024 * 1024) {
            return df.format(bytes / (1024.0 * 1024)) + " MB";
        }
        return df.format(bytes / (1024.0 * 1024 * 1024)) + " GB";
    }

    /**
     * Null or blank values are skipped, so items the device leaves empty produce no line. A
     * newline goes only between entries, never before the first.
     */
    private static void append(StringBuilder sb, String label, String value) {
        if (value == null || value.trim().isEmpty()) {
            return;
        }
        if (sb.length() > 0) {
            sb.append('\n');
        }
        sb.append(label).append("：").append(value.trim());
    }

    /**
     * The toast confirms the copy only when the clipboard service exists. With no report yet,
     * nothing happens.
     */
    private void copyInfo() {
        if (infoText.isEmpty()) {
            return;
        }
        ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        if (cm != null) {
            cm.setPrimaryClip(ClipData.newPlainText("device", infoText));
            Toast.makeText(this, R.string.device_info_copied, Toast.LENGTH_SHORT).show();
        }
    }
}
