/*
 * Shows the chosen cities, each with time, date and offset from a reference city, all computed
 * from one shared epoch instant. That instant is the system clock while live is true, or
 * customLocal's date and time read as wall time in the reference zone after the user edits them.
 * Every change ends in render, which rebuilds all rows; a one-second main-thread tick, started in
 * onResume and stopped in onPause, re-renders only in live mode. Reference and city list are
 * persisted through WorldClockPrefs on each change.
 */
package com.taotao.tools.worldclock;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.taotao.base.BaseActivity;
import com.taotao.calculator.R;
import com.taotao.tools.env.AdEnv;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * 世界时钟：以参考城市统一设定日期与时间，其它城市按各自时区自动换算。
 *
 * <p>两种模式：
 * <ul>
 *   <li>实时模式：参考城市跟随当前真实时间</li>
 *   <li>自定义模式：修改日期/时间后，视为“参考城市当地钟表时间”，各城由此换算</li>
 * </ul>
 */
public class WorldClockActivity extends BaseActivity {

    /**
     * Zone ID of the reference city; onCreate and pickReference keep it inside selected, and
     * removeCity replaces it when it is removed.
     */
    private String referenceId;
    /**
     * True means the instant follows the system clock; the date and time pickers set it false and
     * backToNow sets it back.
     */
    private boolean live = true;
    /**
     * Zone IDs in display order; a newly chosen reference goes to the front, added cities to the
     * end.
     */
    private final List<String> selected = new ArrayList<>();

    private TextView tvRefCity;
    private TextView tvRefTime;
    private TextView tvCustomHint;
    private LinearLayout clockHost;

    /** 自定义模式下参考城市的钟表时刻（仅用到 Y-M-D H:M）。 */
    private final Calendar customLocal = Calendar.getInstance();

    /**
     * Each formatter is shared by every row, so the format methods set its time zone right before
     * each use.
     */
    private final SimpleDateFormat timeFmt = new SimpleDateFormat("HH:mm:ss", Locale.CHINA);
    private final SimpleDateFormat dateFmt = new SimpleDateFormat("M月d日 EEE", Locale.CHINA);
    private final SimpleDateFormat fullFmt = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA);

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Keeps reposting itself every second in custom mode too, so after backToNow updates resume
     * with no restart; render is skipped while custom so the fixed time stays.
     */
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (live) {
                render();
            }
            handler.postDelayed(this, 1000L);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_world_clock);
        showToolbar(getString(R.string.tool_world_clock));

        tvRefCity = findViewById(R.id.tv_ref_city);
        tvRefTime = findViewById(R.id.tv_ref_time);
        tvCustomHint = findViewById(R.id.tv_custom_hint);
        clockHost = findViewById(R.id.clock_host);

        referenceId = WorldClockPrefs.getReference(this);
        selected.clear();
        selected.addAll(WorldClockPrefs.getSelected(this));
        // A stored reference absent from the stored list is put first so its row is shown.
        if (!selected.contains(referenceId)) {
            selected.add(0, referenceId);
        }

        findViewById(R.id.btn_ref).setOnClickListener(v -> pickReference());
        findViewById(R.id.btn_pick_date).setOnClickListener(v -> pickDate());
        findViewById(R.id.btn_pick_time).setOnClickListener(v -> pickTime());
        findViewById(R.id.btn_now).setOnClickListener(v -> backToNow());
        findViewById(R.id.btn_add_city).setOnClickListener(v -> addCity());

        render();
        AdEnv.initBannerAd(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Removing first keeps a single tick loop if a tick is already queued when onResume runs.
        handler.removeCallbacks(tick);
        handler.post(tick);
    }

    @Override
    protected void onPause() {
        handler.removeCallbacks(tick);
        super.onPause();
    }

    private void backToNow() {
        live = true;
        render();
    }

    private void pickReference() {
        List<WorldCity> cities = WorldCityCatalog.all();
        String[] names = new String[cities.size()];
        // Stays 0, the first catalog city, when the current reference is not in the catalog.
        int checked = 0;
        for (int i = 0; i < cities.size(); i++) {
            names[i] = cities.get(i).name;
            if (cities.get(i).zoneId.equals(referenceId)) {
                checked = i;
            }
        }
        new AlertDialog.Builder(this)
                .setTitle(R.string.world_clock_pick_ref)
                .setSingleChoiceItems(names, checked, (d, which) -> {
                    // In custom mode the same customLocal wall time is now read in the new zone,
                    // so the instant shifts: 09:00 with Beijing as reference becomes 09:00 Tokyo,
                    // and the Beijing row then shows 08:00.
                    referenceId = cities.get(which).zoneId;
                    WorldClockPrefs.setReference(this, referenceId);
                    if (!selected.contains(referenceId)) {
                        selected.add(0, referenceId);
                        WorldClockPrefs.setSelected(this, selected);
                    }
                    d.dismiss();
                    render();
                })
                .setNegativeButton(R.string.ruler_cancel, null)
                .show();
    }

    private void pickDate() {
        // Must run before wallClock: while still live it copies the current reference wall time
        // into customLocal, so only the date fields change and the time of day is kept; months are
        // 0-based in both Calendar and the picker.
        ensureCustomFromNow();
        Calendar refNow = wallClock(referenceId);
        DatePickerDialog dp = new DatePickerDialog(
                this,
                (view, year, month, day) -> {
                    customLocal.set(Calendar.YEAR, year);
                    customLocal.set(Calendar.MONTH, month);
                    customLocal.set(Calendar.DAY_OF_MONTH, day);
                    live = false;
                    render();
                },
                refNow.get(Calendar.YEAR),
                refNow.get(Calendar.MONTH),
                refNow.get(Calendar.DAY_OF_MONTH));
        dp.show();
    }

    private void pickTime() {
        ensureCustomFromNow();
        Calendar refNow = wallClock(referenceId);
        TimePickerDialog tp = new TimePickerDialog(
                this,
                (view, hour, minute) -> {
                    customLocal.set(Calendar.HOUR_OF_DAY, hour);
                    customLocal.set(Calendar.MINUTE, minute);
                    customLocal.set(Calendar.SECOND, 0);
                    live = false;
                    render();
                },
                refNow.get(Calendar.HOUR_OF_DAY),
                refNow.get(Calendar.MINUTE),
                true);
        tp.show();
    }

    /** 切换到自定义前，用当前参考城市钟表时间初始化 customLocal。 */
    private void ensureCustomFromNow() {
        // Already custom: earlier edits are kept, so picking a time after a date keeps the chosen
        // date.
        if (!live) {
            return;
        }
        Calendar wall = wallClock(referenceId);
        customLocal.set(Calendar.YEAR, wall.get(Calendar.YEAR));
        customLocal.set(Calendar.MONTH, wall.get(Calendar.MONTH));
        customLocal.set(Calendar.DAY_OF_MONTH, wall.get(Calendar.DAY_OF_MONTH));
        customLocal.set(Calendar.HOUR_OF_DAY, wall.get(Calendar.HOUR_OF_DAY));
        customLocal.set(Calendar.MINUTE, wall.get(Calendar.MINUTE));
        customLocal.set(Calendar.SECOND, 0);
    }

    private void addCity() {
        // Captured by the dialog callback below, so which indexes this snapshot, not the catalog.
        List<WorldCity> left = WorldCityCatalog.notIn(selected);
        if (left.isEmpty()) {
            Toast.makeText(this, R.string.world_clock_all_added, Toast.LENGTH_SHORT).show();
            return;
        }
        String[] names = new String[left.size()];
        for (int i = 0; i < left.size(); i++) {
            names[i] = left.get(i).name;
        }
        new AlertDialog.Builder(this)
                .setTitle(R.string.world_clock_add)
                .setItems(names, (d, which) -> {
                    selected.add(left.get(which).zoneId);
                    WorldClockPrefs.setSelected(this, selected);
                    render();
                })
                .show();
    }

    private void removeCity(String zoneId) {
        // At least one city must remain, since a removed reference is replaced by the first
        // remaining entry.
        if (selected.size() <= 1) {
            Toast.makeText(this, R.string.world_clock_keep_one, Toast.LENGTH_SHORT).show();
            return;
        }
        // zoneId is a String, so this is remove(Object) and drops the entry by value, not by
        // index.
        selected.remove(zoneId);
        if (zoneId.equals(referenceId)) {
            referenceId = selected.get(0);
            WorldClockPrefs.setReference(this, referenceId);
        }
        WorldClockPrefs.setSelected(this, selected);
        render();
    }

    private void render() {
        // One instant for all rows keeps every city consistent within a render even if the clock
        // moves mid-loop.
        long instant = currentInstant();
        // An ID unknown to TimeZone yields GMT rather than an error.
        TimeZone refTz = TimeZone.getTimeZone(referenceId);

        tvRefCity.setText(WorldCityCatalog.nameOf(referenceId));
        tvRefTime.setText(formatFull(instant, refTz));
        tvCustomHint.setText(live ? R.string.world_clock_live : R.string.world_clock_custom);

        // All rows are rebuilt on every call, which in live mode is once per second.
        clockHost.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(this);
        for (String zoneId : selected) {
            View item = inflater.inflate(R.layout.item_world_clock, clockHost, false);
            TimeZone tz = TimeZone.getTimeZone(zoneId);
            TextView city = item.findViewById(R.id.tv_city);
            TextView time = item.findViewById(R.id.tv_time);
            TextView date = item.findViewById(R.id.tv_date);
            TextView offset = item.findViewById(R.id.tv_offset);

            city.setText(WorldCityCatalog.nameOf(zoneId));
            time.setText(formatTime(instant, tz));
            date.setText(formatDate(instant, tz));
            offset.setText(offsetLabel(instant, refTz, tz, zoneId.equals(referenceId)));

            // 参考城市完全不透明，其它城市略淡
            item.setAlpha(zoneId.equals(referenceId) ? 1f : 0.96f);
            View btnRemove = item.findViewById(R.id.btn_remove);
            btnRemove.setOnClickListener(v -> removeCity(zoneId));
            clockHost.addView(item);
        }
    }

    /** 参考城市对应的“统一日期时刻”，以纪元毫秒表示。 */
    private long currentInstant() {
        if (live) {
            return System.currentTimeMillis();
        }
        // customLocal's fields are read as local wall time in the reference zone: 09:00 in
        // Asia/Shanghai (UTC+8) gives 01:00 UTC, which the Tokyo row shows as 10:00.
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone(referenceId));
        c.set(Calendar.YEAR, customLocal.get(Calendar.YEAR));
        c.set(Calendar.MONTH, customLocal.get(Calendar.MONTH));
        c.set(Calendar.DAY_OF_MONTH, customLocal.get(Calendar.DAY_OF_MONTH));
        c.set(Calendar.HOUR_OF_DAY, customLocal.get(Calendar.HOUR_OF_DAY));
        c.set(Calendar.MINUTE, customLocal.get(Calendar.MINUTE));
        c.set(Calendar.SECOND, 0);
        // getInstance fills in the current time, so milliseconds are cleared or the instant would
        // carry the real clock's fraction of a second.
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    /** 给定时区在同一绝对时刻下的钟表读数。 */
    private Calendar wallClock(String zoneId) {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone(zoneId));
        // Goes through currentInstant, so in custom mode this is the custom time, not the real
        // clock.
        c.setTimeInMillis(currentInstant());
        return c;
    }

    private String formatTime(long instant, TimeZone tz) {
        timeFmt.setTimeZone(tz);
        return timeFmt.format(instant);
    }

    private String formatDate(long instant, TimeZone tz) {
        dateFmt.setTimeZone(tz);
        return dateFmt.format(instant);
    }

    private String formatFull(long instant, TimeZone tz) {
        fullFmt.setTimeZone(tz);
        return fullFmt.format(instant);
    }

    private String offsetLabel(long instant, TimeZone refTz, TimeZone tz, boolean isRef) {
        if (isRef) {
            return getString(R.string.world_clock_ref_tag);
        }
        // getOffset at this instant includes daylight saving, so the gap can vary over the year;
        // e.g. Kolkata (+5:30) against Shanghai (+8:00) is -150 minutes, giving h=2, m=30 and the
        // behind label with the hour-minute format.
        int diffMin = (tz.getOffset(instant) - refTz.getOffset(instant)) / 60000;
        int abs = Math.abs(diffMin);
        int h = abs / 60;
        int m = abs % 60;
        // Equal offsets in different zones, such as Shanghai and Hong Kong, land here.
        if (diffMin == 0) {
            return getString(R.string.world_clock_same);
        }
        String dir = diffMin > 0 ? getString(R.string.world_clock_ahead)
                : getString(R.string.world_clock_behind);
        // Whole-hour gaps, e.g. Tokyo versus Shanghai at 60 minutes, use the shorter hour-only
        // string.
        if (m == 0) {
            return getString(R.string.world_clock_offset_hour, dir, h);
        }
        return getString(R.string.world_clock_offset_hm, dir, h, m);
    }
}
