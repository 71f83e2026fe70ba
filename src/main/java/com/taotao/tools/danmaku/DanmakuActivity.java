/*
 * Edits and launches a full-screen text board. Text and style are loaded from DanmakuPrefs, and
 * rows of colour dots and option chips are rendered to show the current choice. On start, all
 * settings are saved back and DanmakuDisplayActivity is launched with the same values as extras.
 * The current choice lives in the six state fields; each chip click writes one field and rebuilds
 * its row from scratch. The mirror button toggles a flag in place. Settings are persisted only
 * when start is pressed with non-empty text.
 */
package com.taotao.tools.danmaku;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.taotao.base.BaseActivity;
import com.taotao.calculator.R;
import com.taotao.tools.env.AdEnv;

/** 弹幕牌：编辑文字与样式后全屏展示，可左移/右移/静止 */
public class DanmakuActivity extends BaseActivity {

    /** 常用文字色 */
    private static final int[] TEXT_COLORS = {
            Color.WHITE, Color.parseColor("#FFEB3B"), Color.parseColor("#FF5252"),
            Color.parseColor("#40C4FF"), Color.parseColor("#69F0AE"),
            Color.parseColor("#FF80AB"), Color.parseColor("#C941F7")
    };

    /** 常用背景色 */
    private static final int[] BG_COLORS = {
            Color.BLACK, Color.parseColor("#B71C1C"), Color.parseColor("#0D47A1"),
            Color.parseColor("#1B5E20"), Color.parseColor("#4A148C"),
            Color.parseColor("#212121"), Color.WHITE
    };

    private EditText etContent;
    /**
     * Container rows whose children are removed and regenerated on each refresh.
     */
    private LinearLayout textColorHost;
    private LinearLayout bgColorHost;
    private LinearLayout sizeHost;
    private LinearLayout speedHost;
    private LinearLayout modeHost;
    private Button btnMirror;

    /**
     * Current selections. For size, speed and mode, the level equals the chip index in its row.
     */
    private int textColor;
    private int bgColor;
    private int sizeLevel;
    private int speedLevel;
    private int mode;
    private boolean mirror;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_danmaku);
        showToolbar(getString(R.string.tool_danmaku));

        etContent = findViewById(R.id.et_content);
        textColorHost = findViewById(R.id.text_color_host);
        bgColorHost = findViewById(R.id.bg_color_host);
        sizeHost = findViewById(R.id.size_host);
        speedHost = findViewById(R.id.speed_host);
        modeHost = findViewById(R.id.mode_host);
        btnMirror = findViewById(R.id.btn_mirror);

        // Loaded before the first refresh so the chips open on the saved selection.
        textColor = DanmakuPrefs.getTextColor(this);
        bgColor = DanmakuPrefs.getBgColor(this);
        sizeLevel = DanmakuPrefs.getSize(this);
        speedLevel = DanmakuPrefs.getSpeed(this);
        mode = DanmakuPrefs.getMode(this);
        mirror = DanmakuPrefs.isMirror(this);

        String lastText = DanmakuPrefs.getText(this);
        if (!TextUtils.isEmpty(lastText)) {
            etContent.setText(lastText);
            // Puts the cursor after the restored text.
            etContent.setSelection(lastText.length());
        }

        refreshColorChips();
        refreshSizeChips();
        refreshSpeedChips();
        refreshModeChips();
        updateMirrorButton();

        btnMirror.setOnClickListener(v -> {
            mirror = !mirror;
            updateMirrorButton();
        });

        findViewById(R.id.btn_start).setOnClickListener(v -> startDisplay());

        AdEnv.initBannerAd(this);
    }

    private void refreshColorChips() {
        renderColorChips(textColorHost, TEXT_COLORS, textColor, true);
        renderColorChips(bgColorHost, BG_COLORS, bgColor, false);
    }

    private void refreshSizeChips() {
        // Label order matters: the chip index becomes the stored level, so it must match SIZE_S
        // through SIZE_XL (0 to 3).
        renderOptionChips(sizeHost, new String[]{
                getString(R.string.danmaku_size_s),
                getString(R.string.danmaku_size_m),
                getString(R.string.danmaku_size_l),
                getString(R.string.danmaku_size_xl)
        }, sizeLevel, level -> {
            sizeLevel = level;
            refreshSizeChips();
        });
    }

    private void refreshSpeedChips() {
        // Order must match SPEED_SLOW, SPEED_NORMAL and SPEED_FAST (0 to 2).
        renderOptionChips(speedHost, new String[]{
                getString(R.string.danmaku_speed_slow),
                getString(R.string.danmaku_speed_normal),
                getString(R.string.danmaku_speed_fast)
        }, speedLevel, level -> {
            speedLevel = level;
            refreshSpeedChips();
        });
    }

    private void refreshModeChips() {
        // Order must match MODE_SCROLL_LEFT, MODE_SCROLL_RIGHT and MODE_STATIC (0 to 2).
        renderOptionChips(modeHost, new String[]{
                getString(R.string.danmaku_mode_left),
                getString(R.string.danmaku_mode_right),
                getString(R.string.danmaku_mode_static)
        }, mode, m -> {
            mode = m;
            refreshModeChips();
        });
    }

    /**
     * Adds one 36dp oval per colour, with a 10dp gap before every chip after the first. textPick
     * decides whether a click writes textColor or bgColor; any click re-renders both rows.
     */
    private void renderColorChips(LinearLayout host, int[] colors, int selected, boolean textPick) {
        host.removeAllViews();
        int dotSize = dp(36);
        for (int i = 0; i < colors.length; i++) {
            final int color = colors[i];
            View chip = new View(this);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dotSize, dotSize);
            if (i > 0) {
                lp.leftMargin = dp(10);
            }
            chip.setLayoutParams(lp);
            GradientDrawable dot = new GradientDrawable();
            dot.setShape(GradientDrawable.OVAL);
            dot.setColor(color);
            // The white chip and the #FFEB3B chip get a 1dp grey border.
            if (color == Color.WHITE || color == Color.parseColor("#FFEB3B")) {
                dot.setStroke(dp(1), Color.parseColor("#D0D4DB"));
            }
            // The selected chip gets a 3dp accent border, which replaces any border set just
            // above. Selection is matched by colour value, so a saved colour missing from the list
            // highlights no chip.
            if (color == selected) {
                dot.setStroke(dp(3), getResources().getColor(com.taotao.ads.R.color.colorAccent));
            }
            chip.setBackground(dot);
            chip.setOnClickListener(v -> {
                if (textPick) {
                    textColor = color;
                } else {
                    bgColor = color;
                }
                refreshColorChips();
            });
            host.addView(chip);
        }
    }

    /**
     * Builds one Button per label, with the label index as its value. The minimum sizes are zeroed
     * so the padding alone sets the chip size. The active chip is fully opaque and the others are
     * drawn at 45%.
     */
    private void renderOptionChips(LinearLayout host, String[] labels, int selectedValue, ChipPick pick) {
        host.removeAllViews();
        for (int i = 0; i < labels.length; i++) {
            final int value = i;
            Button chip = new Button(this);
            chip.setText(labels[i]);
            chip.setAllCaps(false);
            chip.setTextSize(13);
            chip.setMinHeight(0);
            chip.setMinimumHeight(0);
            chip.setMinWidth(0);
            chip.setPadding(dp(14), dp(8), dp(14), dp(8));
            chip.setBackgroundResource(R.drawable.mode_chip_bg);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            if (i > 0) {
                lp.leftMargin = dp(8);
            }
            chip.setLayoutParams(lp);
            boolean active = value == selectedValue;
            chip.setAlpha(active ? 1f : 0.45f);
            chip.setTextColor(Color.parseColor(active ? "#C941F7" : "#8A9099"));
            // The callback receives the index; each caller stores it and re-renders its own row.
            chip.setOnClickListener(v -> pick.onPick(value));
            host.addView(chip);
        }
    }

    private interface ChipPick {
        void onPick(int value);
    }

    /**
     * Shows the flag through alpha, text colour and label, in the same style as the option chips.
     */
    private void updateMirrorButton() {
        btnMirror.setAlpha(mirror ? 1f : 0.45f);
        btnMirror.setTextColor(Color.parseColor(mirror ? "#C941F7" : "#8A9099"));
        btnMirror.setText(mirror ? R.string.danmaku_mirror_on : R.string.danmaku_mirror_off);
    }

    private void startDisplay() {
        // The text is trimmed. Empty text shows a toast, and nothing is saved or launched.
        String content = etContent.getText() == null ? "" : etContent.getText().toString().trim();
        if (TextUtils.isEmpty(content)) {
            Toast.makeText(this, R.string.danmaku_need_text, Toast.LENGTH_SHORT).show();
            return;
        }
        // Saved before launching so the next visit restores these choices.
        DanmakuPrefs.setText(this, content);
        DanmakuPrefs.setTextColor(this, textColor);
        DanmakuPrefs.setBgColor(this, bgColor);
        DanmakuPrefs.setSize(this, sizeLevel);
        DanmakuPrefs.setSpeed(this, speedLevel);
        DanmakuPrefs.setMode(this, mode);
        DanmakuPrefs.setMirror(this, mirror);

        // Extra keys come from the display activity, so both sides agree on names.
        Intent intent = new Intent(this, DanmakuDisplayActivity.class);
        intent.putExtra(DanmakuDisplayActivity.EXTRA_TEXT, content);
        intent.putExtra(DanmakuDisplayActivity.EXTRA_TEXT_COLOR, textColor);
        intent.putExtra(DanmakuDisplayActivity.EXTRA_BG_COLOR, bgColor);
        intent.putExtra(DanmakuDisplayActivity.EXTRA_SIZE, sizeLevel);
        intent.putExtra(DanmakuDisplayActivity.EXTRA_SPEED, speedLevel);
        intent.putExtra(DanmakuDisplayActivity.EXTRA_MODE, mode);
        intent.putExtra(DanmakuDisplayActivity.EXTRA_MIRROR, mirror);
        startActivity(intent);
    }

    /**
     * Rounds to the nearest pixel; e.g. 36dp at density 2.75 is 99px.
     */
    private int dp(int value) {
        float density = getResources().getDisplayMetrics().density;
        return Math.round(value * density);
    }
}
