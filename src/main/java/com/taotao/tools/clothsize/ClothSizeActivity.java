/*
 * Clothing size helper with two tabs: a size chart listing CN, US, EU and UK sizes for the chosen
 * gender and category, and an advice panel that turns height and weight into size and colour
 * suggestions. Gender, tab, category and the last inputs are loaded from ClothSizePrefs on create
 * and written back on each change. The chart is rebuilt from SizeChartData.table on every gender,
 * category or row selection change. The advice path validates the input, calls
 * ClothSizeAdvisor.advise, and fills the text and palette views from the returned ClothSizeAdvice.
 */
package com.taotao.tools.clothsize;

import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.taotao.base.BaseActivity;
import com.taotao.calculator.R;
import com.taotao.tools.env.AdEnv;

import java.util.Locale;

/** 服装尺码：尺码对照表 + 身高体重尺码与搭配建议 */
public class ClothSizeActivity extends BaseActivity {
    private Button chipChart, chipAdvise, chipMale, chipFemale;
    private Button chipTop, chipPants, chipShoes;
    private View panelChart, panelAdvise;
    private LinearLayout sizeHost;
    private EditText etHeight, etWeight;
    private TextView tvAdvice;
    private LinearLayout paletteHost;

    /**
     * Defaults used only until onCreate loads the saved values.
     */
    private boolean male = true;
    private int category = SizeChartData.CAT_TOP;
    /**
     * 0 shows the chart panel, 1 the advice panel.
     */
    private int tab;
    /**
     * Index of the highlighted chart row, -1 for none; reset whenever gender or category changes
     * the table.
     */
    private int selectedRow = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cloth_size);
        showToolbar(getString(R.string.tool_cloth_size));

        chipChart = findViewById(R.id.chip_chart);
        chipAdvise = findViewById(R.id.chip_advise);
        chipMale = findViewById(R.id.chip_male);
        chipFemale = findViewById(R.id.chip_female);
        chipTop = findViewById(R.id.chip_top);
        chipPants = findViewById(R.id.chip_pants);
        chipShoes = findViewById(R.id.chip_shoes);
        panelChart = findViewById(R.id.panel_chart);
        panelAdvise = findViewById(R.id.panel_advise);
        sizeHost = findViewById(R.id.size_host);
        etHeight = findViewById(R.id.et_height);
        etWeight = findViewById(R.id.et_weight);
        tvAdvice = findViewById(R.id.tv_advice);
        paletteHost = findViewById(R.id.palette_host);

        male = ClothSizePrefs.isMale(this);
        tab = ClothSizePrefs.getTab(this);
        category = ClothSizePrefs.getCategory(this);
        etHeight.setText(ClothSizePrefs.getHeight(this));
        etWeight.setText(ClothSizePrefs.getWeight(this));

        chipChart.setOnClickListener(v -> setTab(0));
        chipAdvise.setOnClickListener(v -> setTab(1));
        chipMale.setOnClickListener(v -> setMale(true));
        chipFemale.setOnClickListener(v -> setMale(false));
        chipTop.setOnClickListener(v -> setCategory(SizeChartData.CAT_TOP));
        chipPants.setOnClickListener(v -> setCategory(SizeChartData.CAT_PANTS));
        chipShoes.setOnClickListener(v -> setCategory(SizeChartData.CAT_SHOES));
        findViewById(R.id.btn_calc).setOnClickListener(v -> calcAdvice());

        refreshGenderChips();
        refreshCategoryChips();
        // Runs setTab with the restored value so panel visibility and chip styles match it; this
        // also writes the same value back.
        setTab(tab);
        renderChart();
        AdEnv.initBannerAd(this);
    }

    private void setTab(int value) {
        tab = value;
        ClothSizePrefs.setTab(this, tab);
        panelChart.setVisibility(tab == 0 ? View.VISIBLE : View.GONE);
        panelAdvise.setVisibility(tab == 1 ? View.VISIBLE : View.GONE);
        styleChip(chipChart, tab == 0);
        styleChip(chipAdvise, tab == 1);
    }

    private void setMale(boolean value) {
        male = value;
        ClothSizePrefs.setMale(this, male);
        // Row indexes belong to the old table, so the highlight is cleared.
        selectedRow = -1;
        refreshGenderChips();
        renderChart();
    }

    private void setCategory(int value) {
        category = value;
        ClothSizePrefs.setCategory(this, category);
        selectedRow = -1;
        refreshCategoryChips();
        renderChart();
    }

    private void refreshGenderChips() {
        styleChip(chipMale, male);
        styleChip(chipFemale, !male);
    }

    private void refreshCategoryChips() {
        styleChip(chipTop, category == SizeChartData.CAT_TOP);
        styleChip(chipPants, category == SizeChartData.CAT_PANTS);
        styleChip(chipShoes, category == SizeChartData.CAT_SHOES);
    }

    private void styleChip(Button chip, boolean on) {
        chip.setTextColor(getResources().getColor(on ? R.color.keyImp : R.color.text_secondary));
        chip.setAlpha(on ? 1f : 0.75f);
    }

    private void renderChart() {
        // Rebuilds every row from scratch, so any selection change redraws the whole list.
        sizeHost.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(this);
        SizeRow[] rows = SizeChartData.table(male, category);
        for (int i = 0; i < rows.length; i++) {
            SizeRow row = rows[i];
            View itemView = inflater.inflate(R.layout.item_size_row, sizeHost, false);
            TextView tvCn = itemView.findViewById(R.id.tv_cn);
            TextView tvUs = itemView.findViewById(R.id.tv_us);
            TextView tvEu = itemView.findViewById(R.id.tv_eu);
            TextView tvUk = itemView.findViewById(R.id.tv_uk);
            tvCn.setText(row.cn);
            tvUs.setText(row.us);
            tvEu.setText(row.eu);
            tvUk.setText(row.uk);
            // Copy of i, because the click lambda needs an effectively final value.
            int rowIndex = i;
            // Only the selected row gets a tinted background; the rest stay transparent.
            itemView.setBackgroundColor(rowIndex == selectedRow ? 0x22C941F7 : 0x00000000);
            itemView.setOnClickListener(v -> {
                // Tapping a row highlights it and re-renders the list; tapping another row moves
                // the highlight.
                selectedRow = rowIndex;
                renderChart();
            });
            sizeHost.addView(itemView);
        }
    }

    private void calcAdvice() {
        String heightText = etHeight.getText().toString().trim();
        String weightText = etWeight.getText().toString().trim();
        if (TextUtils.isEmpty(heightText) || TextUtils.isEmpty(weightText)) {
            Toast.makeText(this, R.string.cloth_size_input_empty, Toast.LENGTH_SHORT).show();
            return;
        }
        double cm;
        double kg;
        try {
            cm = Double.parseDouble(heightText);
            kg = Double.parseDouble(weightText);
        } catch (Exception e) {
            Toast.makeText(this, R.string.cloth_size_input_invalid, Toast.LENGTH_SHORT).show();
            return;
        }
        // Accepts 100 to 230 cm and 30 to 250 kg inclusive; for example 175 and 70 pass, while 95
        // cm is rejected with the same message as unparsable text.
        if (cm < 100 || cm > 230 || kg < 30 || kg > 250) {
            Toast.makeText(this, R.string.cloth_size_input_invalid, Toast.LENGTH_SHORT).show();
            return;
        }
        // Saves the trimmed text as typed, not the parsed number, so the fields refill exactly on
        // the next launch; only input that passed validation is stored.
        ClothSizePrefs.setHeight(this, heightText);
        ClothSizePrefs.setWeight(this, weightText);
        ClothSizePrefs.setMale(this, male);
        ClothSizeAdvice advice = ClothSizeAdvisor.advise(male, cm, kg);
        // BMI is formatted to one decimal with a fixed locale, so 22.857 shows as 22.9 with a dot.
        tvAdvice.setText(getString(R.string.cloth_size_advice_result,
                String.format(Locale.CHINA, "%.1f", advice.bmi),
                advice.bodyLabel,
                advice.topSize,
                advice.pantsSize,
                advice.shoeSize,
                advice.sizeTip));
        renderPalettes(advice.palettes);
    }

    private void renderPalettes(ColorPalette[] palettes) {
        // Clears earlier palettes so repeated calculations do not stack up.
        paletteHost.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(this);
        for (ColorPalette palette : palettes) {
            View itemView = inflater.inflate(R.layout.item_color_palette, paletteHost, false);
            TextView tvTitle = itemView.findViewById(R.id.tv_palette_title);
            TextView tvTip = itemView.findViewById(R.id.tv_palette_tip);
            LinearLayout swatchHost = itemView.findViewById(R.id.swatch_host);
            tvTitle.setText(palette.title);
            tvTip.setText(palette.tip);
            // Clears whatever the inflated layout placed in the swatch row before adding one
            // swatch per colour.
            swatchHost.removeAllViews();
            for (int color : palette.colors) {
                View swatch = new View(this);
                // Each swatch is a 36dp rounded square with an 8dp gap to its right and a faint
                // 1dp outline.
                int size = dp(36);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
                params.rightMargin = dp(8);
                swatch.setLayoutParams(params);
                GradientDrawable drawable = new GradientDrawable();
                drawable.setCornerRadius(dp(8));
                drawable.setColor(color);
                drawable.setStroke(dp(1), 0x22000000);
                swatch.setBackground(drawable);
                swatchHost.addView(swatch);
            }
            paletteHost.addView(itemView);
        }
    }

    private int dp(int value) {
        // Converts dp to pixels with rounding; at density 2.75, 36 becomes 99 and 8 becomes 22.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
