/*
 * Keeps a list of named dates as one JSON array string in the private prefs file "days_matter".
 * The list is read into events once in onCreate. Each add or delete changes events in memory and
 * then calls save, which writes the whole array back and rebuilds every row through showEvents. A
 * row's status comes from CalendarUtil.daysFromToday on its stored date text.
 */
package com.taotao.tools.daysmatter;

import android.app.DatePickerDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.taotao.base.BaseActivity;
import com.taotao.calculator.R;
import com.taotao.tools.env.AdEnv;
import com.taotao.utils.CalendarUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Calendar;
import java.util.Date;

/**
 * Named dates kept in preferences, each shown with the days left until it or passed since it. A
 * long press on a row deletes it.
 */
public class DaysMatterActivity extends BaseActivity {

    private static final String PREFS = "days_matter";
    private static final String KEY_EVENTS = "events";

    private EditText etTitle;
    private TextView tvDate;
    private LinearLayout llEvents;
    /** Objects {title, date}, the date as yyyy-MM-dd, in the order added. */
    private JSONArray events;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_days_matter);
        showToolbar(getString(R.string.tool_days_matter));

        etTitle = findViewById(R.id.et_event_title);
        tvDate = findViewById(R.id.tv_event_date);
        llEvents = findViewById(R.id.ll_events);
        tvDate.setText(CalendarUtil.convertDateToString(new Date()));
        tvDate.setOnClickListener(v -> pickDate());
        findViewById(R.id.btn_add_event).setOnClickListener(v -> addEvent());

        try {
            // If the stored text is not valid JSON, the screen starts from an empty list. The bad
            // text stays in prefs until the next save overwrites it.
            events = new JSONArray(prefs().getString(KEY_EVENTS, "[]"));
        } catch (JSONException e) {
            events = new JSONArray();
        }
        showEvents();
        AdEnv.initBannerAd(this);
    }

    private void pickDate() {
        Calendar c = Calendar.getInstance();
        // The picker opens on the date currently shown, parsed back from tvDate's text. The
        // listener below changes this same Calendar c.
        c.setTime(CalendarUtil.strToDate(tvDate.getText().toString()));
        new DatePickerDialog(this, (view, y, m, d) -> {
            // DatePickerDialog gives a zero-based month, as Calendar.MONTH expects, so m passes
            // through unchanged.
            c.set(y, m, d);
            tvDate.setText(CalendarUtil.convertDateToString(c.getTime()));
        }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)).show();
    }

    private void addEvent() {
        String title = etTitle.getText().toString().trim();
        if (TextUtils.isEmpty(title)) {
            Toast.makeText(this, R.string.days_title_required, Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            // The date is stored as the shown text, not as a Date. showEvents later parses it with
            // CalendarUtil.strToDate. If put fails, nothing is stored and the typed title stays.
            events.put(new JSONObject().put("title", title).put("date", tvDate.getText().toString()));
        } catch (JSONException e) {
            return;
        }
        // The title is cleared only after a successful add. The chosen date is kept for the next
        // event.
        etTitle.setText("");
        save();
    }

    private void save() {
        // apply writes in the background, so the rows are rebuilt without waiting for the disk.
        prefs().edit().putString(KEY_EVENTS, events.toString()).apply();
        showEvents();
    }

    private void showEvents() {
        // All rows are dropped and rebuilt, so each row's captured index matches its current
        // position in events.
        llEvents.removeAllViews();
        for (int i = 0; i < events.length(); i++) {
            JSONObject e = events.optJSONObject(i);
            String date = e.optString("date");
            int days = CalendarUtil.daysFromToday(CalendarUtil.strToDate(date));
            // If the event is tomorrow, days is 1 and days_left gets 1. If it was yesterday, days
            // is -1 and days_since gets 1.
            String status = days > 0 ? getString(R.string.days_left, days)
                    : days < 0 ? getString(R.string.days_since, -days)
                    : getString(R.string.days_today);

            TextView row = (TextView) getLayoutInflater().inflate(R.layout.item_days_event, llEvents, false);
            row.setText(getString(R.string.days_row, e.optString("title"), date, status));
            // Each delete calls save, which rebuilds every row. After removing index 1 of 3, the
            // row that held index 2 is rebuilt with index 1.
            final int index = i;
            row.setOnLongClickListener(v -> {
                // JSONArray.remove shifts the later entries down by one.
                events.remove(index);
                save();
                Toast.makeText(this, R.string.days_deleted, Toast.LENGTH_SHORT).show();
                return true;
            });
            llEvents.addView(row);
        }
    }

    private SharedPreferences prefs() {
        return getSharedPreferences(PREFS, MODE_PRIVATE);
    }
}
