/*
 * Android screen with two tabs: a color-vision self-test quiz and a design color picker. The quiz
 * runs startQuiz, which resets the counters, then showCurrentPlate and onChoice alternate until
 * showResult picks a summary. In the picker, setSwatchCategory leads to renderSwatches, which
 * builds the tiles; tile taps and RGB slider drags both go through applySelectedColor, the one
 * place that updates selectedColor and every readout. onCreate must bind all views before starting
 * either flow, because both flows write to them immediately.
 */
package com.taotao.tools.colortools;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.taotao.base.BaseActivity;
import com.taotao.calculator.R;
import com.taotao.tools.env.AdEnv;

import java.util.Locale;

/**
 * 适老色觉自测 + 设计色板（取色器式：自定义 / Material / 时尚 / 印刷）。
 */
public class ColorToolsActivity extends BaseActivity {

    private Button chipColorblind;
    private Button chipPicker;
    private View panelColorblind;
    private View panelPicker;

    // 色觉自测
    private View panelBlindQuiz;
    private View panelBlindResult;
    private IshiharaPlateView plateView;
    private TextView tvBlindProgress;
    private TextView tvBlindScore;
    private TextView tvBlindSummary;
    /**
     * Fixed at four to match the four choice labels each plate carries.
     */
    private final Button[] choiceButtons = new Button[4];

    private ColorBlindPlate[] plates;
    /**
     * Index of the next plate to show; it reaches plates.length once every plate has been
     * answered.
     */
    private int plateIndex;
    private int correctCount;
    /**
     * These two count only control plates and stay 0/0 if none is answered.
     */
    private int controlCorrect;
    private int controlTotal;
    /**
     * Cleared on a tap and set again only when the next plate is shown, so taps during the 180 ms
     * delay cannot score twice or skip a plate.
     */
    private boolean answering;

    // 设计色板
    private Button chipMat;
    private Button chipFashion;
    private Button chipPrint;
    private GridLayout swatchGrid;
    private View colorPreview;
    private TextView tvColorName;
    private TextView tvColorHex;
    private TextView tvColorRgb;
    private TextView tvColorHsv;
    private SeekBar seekR;
    private SeekBar seekG;
    private SeekBar seekB;

    private int swatchCategory = ColorSwatchData.CAT_MATERIAL;
    /**
     * Opaque starting color, equal to the last MATERIAL swatch.
     */
    private int selectedColor = 0xFFC941F7;
    private String selectedName = "自定义";

    /**
     * 0 shows the quiz panel and 1 shows the picker; no other value is set.
     */
    private int tab;

    /**
     * True only while applySelectedColor moves the sliders itself, so the listener ignores those
     * changes.
     */
    private boolean updatingSeekers;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_color_tools);
        showToolbar(getString(R.string.tool_color_tools));

        chipColorblind = findViewById(R.id.chip_colorblind);
        chipPicker = findViewById(R.id.chip_picker);
        panelColorblind = findViewById(R.id.panel_colorblind);
        panelPicker = findViewById(R.id.panel_picker);

        panelBlindQuiz = findViewById(R.id.panel_blind_quiz);
        panelBlindResult = findViewById(R.id.panel_blind_result);
        plateView = findViewById(R.id.plate_view);
        tvBlindProgress = findViewById(R.id.tv_blind_progress);
        tvBlindScore = findViewById(R.id.tv_blind_score);
        tvBlindSummary = findViewById(R.id.tv_blind_summary);
        choiceButtons[0] = findViewById(R.id.btn_choice_0);
        choiceButtons[1] = findViewById(R.id.btn_choice_1);
        choiceButtons[2] = findViewById(R.id.btn_choice_2);
        choiceButtons[3] = findViewById(R.id.btn_choice_3);

        chipMat = findViewById(R.id.chip_mat);
        chipFashion = findViewById(R.id.chip_fashion);
        chipPrint = findViewById(R.id.chip_print);
        swatchGrid = findViewById(R.id.swatch_grid);
        colorPreview = findViewById(R.id.color_preview);
        tvColorName = findViewById(R.id.tv_color_name);
        tvColorHex = findViewById(R.id.tv_color_hex);
        tvColorRgb = findViewById(R.id.tv_color_rgb);
        tvColorHsv = findViewById(R.id.tv_color_hsv);
        seekR = findViewById(R.id.seek_r);
        seekG = findViewById(R.id.seek_g);
        seekB = findViewById(R.id.seek_b);

        chipColorblind.setOnClickListener(v -> setTab(0));
        chipPicker.setOnClickListener(v -> setTab(1));

        findViewById(R.id.btn_blind_retry).setOnClickListener(v -> startQuiz());
        findViewById(R.id.btn_copy_hex).setOnClickListener(v -> copyHex());

        for (int i = 0; i < choiceButtons.length; i++) {
            final int idx = i;
            choiceButtons[i].setOnClickListener(v -> onChoice(idx));
        }

        chipMat.setOnClickListener(v -> setSwatchCategory(ColorSwatchData.CAT_MATERIAL));
        chipFashion.setOnClickListener(v -> setSwatchCategory(ColorSwatchData.CAT_FASHION));
        chipPrint.setOnClickListener(v -> setSwatchCategory(ColorSwatchData.CAT_PRINT));

        SeekBar.OnSeekBarChangeListener rgbListener = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Reacts only to user drags; without this check, syncing the sliders would
                // re-enter applySelectedColor with the custom name and overwrite the swatch name.
                if (!fromUser || updatingSeekers) {
                    return;
                }
                // Rebuilds the color from all three sliders rather than only the moved one, then
                // applies it without re-syncing so the bar being dragged is not rewritten.
                int color = Color.rgb(seekR.getProgress(), seekG.getProgress(), seekB.getProgress());
                applySelectedColor(getString(R.string.color_picker_custom_name), color, false);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        };
        seekR.setOnSeekBarChangeListener(rgbListener);
        seekG.setOnSeekBarChangeListener(rgbListener);
        seekB.setOnSeekBarChangeListener(rgbListener);

        // Order matters: plates must exist before any choice tap; the initial applySelectedColor
        // call syncs the sliders to the starting color; and the quiz tab is shown first.
        startQuiz();
        setSwatchCategory(ColorSwatchData.CAT_MATERIAL);
        applySelectedColor(selectedName, selectedColor, true);
        setTab(0);
        AdEnv.initBannerAd(this);
    }

    private void setTab(int index) {
        tab = index;
        panelColorblind.setVisibility(tab == 0 ? View.VISIBLE : View.GONE);
        panelPicker.setVisibility(tab == 1 ? View.VISIBLE : View.GONE);
        styleChip(chipColorblind, tab == 0);
        styleChip(chipPicker, tab == 1);
    }

    private void styleChip(Button chip, boolean selected) {
        chip.setTextColor(getResources().getColor(selected ? R.color.keyImp : R.color.text_secondary));
        chip.setAlpha(selected ? 1f : 0.75f);
    }

    // ---------- 适老色觉自测 ----------

    private void startQuiz() {
        // A fresh array on every start or retry.
        plates = ColorBlindPlate.all();
        plateIndex = 0;
        correctCount = 0;
        controlCorrect = 0;
        controlTotal = 0;
        answering = true;
        panelBlindQuiz.setVisibility(View.VISIBLE);
        panelBlindResult.setVisibility(View.GONE);
        showCurrentPlate();
    }

    private void showCurrentPlate() {
        // Once past the last plate, the result panel replaces the quiz.
        if (plateIndex >= plates.length) {
            showResult();
            return;
        }
        ColorBlindPlate plate = plates[plateIndex];
        tvBlindProgress.setText(getString(R.string.colorblind_progress, plateIndex + 1, plates.length));
        plateView.setPlate(plate);
        for (int i = 0; i < choiceButtons.length; i++) {
            // Labels map by position, so button i always submits plate.choices[i].
            choiceButtons[i].setText(plate.choices[i]);
            choiceButtons[i].setEnabled(true);
        }
        answering = true;
    }

    private void onChoice(int choiceIndex) {
        // Also guards against a stale tap after the last plate, when plateIndex equals
        // plates.length.
        if (!answering || plateIndex >= plates.length) {
            return;
        }
        answering = false;
        ColorBlindPlate plate = plates[plateIndex];
        String picked = plate.choices[choiceIndex];
        // The "can't see" label never equals an answer, so picking it always counts as wrong.
        boolean ok = plate.answer.equals(picked);
        if (ok) {
            correctCount++;
        }
        if (plate.control) {
            controlTotal++;
            if (ok) {
                controlCorrect++;
            }
        }
        // Advanced before the delay, so the delayed call already sees the next index or the end of
        // the quiz.
        plateIndex++;
        // After 180 ms, showCurrentPlate either shows the next plate or falls through to
        // showResult.
        plateView.postDelayed(this::showCurrentPlate, 180);
    }

    private void showResult() {
        panelBlindQuiz.setVisibility(View.GONE);
        panelBlindResult.setVisibility(View.VISIBLE);
        int total = plates.length;
        tvBlindScore.setText(getString(R.string.colorblind_score, correctCount, total));

        String summary;
        // A missed control plate takes priority over the score. Otherwise, with total 8: 7 or 8
        // correct is good, 5 or 6 is mild, and 4 or fewer suggests a check. For example, 6 correct
        // with the control plate right gives the mild summary.
        if (controlTotal > 0 && controlCorrect < controlTotal) {
            summary = getString(R.string.colorblind_summary_screen);
        } else if (correctCount >= total - 1) {
            summary = getString(R.string.colorblind_summary_good);
        } else if (correctCount >= total - 3) {
            summary = getString(R.string.colorblind_summary_mild);
        } else {
            summary = getString(R.string.colorblind_summary_check);
        }
        tvBlindSummary.setText(summary);
    }

    // ---------- 设计色板 ----------

    private void setSwatchCategory(int category) {
        swatchCategory = category;
        styleChip(chipMat, category == ColorSwatchData.CAT_MATERIAL);
        styleChip(chipFashion, category == ColorSwatchData.CAT_FASHION);
        styleChip(chipPrint, category == ColorSwatchData.CAT_PRINT);
        renderSwatches();
    }

    private void renderSwatches() {
        // Clears the previous category's tiles before adding new ones; otherwise tiles would pile
        // up across category switches.
        swatchGrid.removeAllViews();
        ColorSwatchData.Swatch[] swatches = ColorSwatchData.forCategory(swatchCategory);
        // Cell size fills the width left after the outer and card padding. Example: 1080 px at
        // density 3 gives gap 18, pad 36 and cardPad 48, so avail = 1080 - 72 - 96 = 912 and cell
        // = (912 - 4*18)/5 = 168, well above the 36 dp (108 px) floor.
        final int cols = 5;
        int gap = dp(6);
        int screenW = getResources().getDisplayMetrics().widthPixels;
        int pad = dp(12);
        int cardPad = dp(16);
        int avail = screenW - pad * 2 - cardPad * 2;
        int cellSize = Math.max(dp(36), (avail - gap * (cols - 1)) / cols);

        for (int i = 0; i < swatches.length; i++) {
            final ColorSwatchData.Swatch sw = swatches[i];
            View dot = new View(this);
            GridLayout.LayoutParams lp = new GridLayout.LayoutParams();
            lp.width = cellSize;
            lp.height = cellSize;
            // Row-major placement: index 7 goes to row 1, column 2.
            int col = i % cols;
            int row = i / cols;
            lp.columnSpec = GridLayout.spec(col);
            lp.rowSpec = GridLayout.spec(row);
            // The last column gets no right margin, so one row spans five cells plus four gaps,
            // which equals avail.
            if (col < cols - 1) {
                lp.rightMargin = gap;
            }
            lp.bottomMargin = gap;
            dot.setLayoutParams(lp);

            GradientDrawable bg = new GradientDrawable();
            bg.setCornerRadius(dp(8));
            bg.setColor(sw.color);
            bg.setStroke(dp(1), 0x33000000);
            dot.setBackground(bg);

            // Tapping a tile syncs the sliders so they match the chosen swatch.
            dot.setOnClickListener(v -> applySelectedColor(sw.name, sw.color, true));
            swatchGrid.addView(dot);
        }
    }

    private void applySelectedColor(String name, int color, boolean syncSeekers) {
        selectedName = name;
        // Forces full alpha, so the preview and hex never show a translucent color even if one is
        // passed in.
        selectedColor = color | 0xFF000000;
        tvColorName.setText(name);
        tvColorHex.setText(getString(R.string.color_picker_hex_fmt, toHex(selectedColor)));
        int r = Color.red(selectedColor);
        int g = Color.green(selectedColor);
        int b = Color.blue(selectedColor);
        tvColorRgb.setText(getString(R.string.color_picker_rgb_fmt, r, g, b));
        float[] hsv = new float[3];
        Color.RGBToHSV(r, g, b, hsv);
        // RGBToHSV gives hue in degrees and saturation and value in 0..1; the latter two are shown
        // as percentages. Example: (255, 0, 0) displays as 0, 100, 100.
        tvColorHsv.setText(getString(R.string.color_picker_hsv_fmt,
                Math.round(hsv[0]), Math.round(hsv[1] * 100), Math.round(hsv[2] * 100)));

        GradientDrawable bg = new GradientDrawable();
        bg.setCornerRadius(dp(10));
        bg.setColor(selectedColor);
        bg.setStroke(dp(1), 0x33000000);
        colorPreview.setBackground(bg);

        if (syncSeekers) {
            // The flag brackets the programmatic setProgress calls; it must be reset afterwards,
            // or later user drags would be ignored.
            updatingSeekers = true;
            seekR.setProgress(r);
            seekG.setProgress(g);
            seekB.setProgress(b);
            updatingSeekers = false;
        }
    }

    private void copyHex() {
        // Copies "#RRGGBB" without alpha. If the clipboard service is null, nothing is copied and
        // no toast appears.
        String hex = toHex(selectedColor);
        ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        if (cm != null) {
            cm.setPrimaryClip(ClipData.newPlainText("color_hex", hex));
            Toast.makeText(this, R.string.color_picker_copied, Toast.LENGTH_SHORT).show();
        }
    }

    private static String toHex(int color) {
        // Masks out alpha and prints uppercase two-digit channels; Locale.US keeps ASCII digits.
        // Example: 0xFFC941F7 becomes "#C941F7".
        return String.format(Locale.US, "#%02X%02X%02X",
                Color.red(color), Color.green(color), Color.blue(color));
    }

    private int dp(int value) {
        // Rounds to the nearest pixel. Example: 6 dp at density 2.75 is 16.5, which rounds to 17.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
