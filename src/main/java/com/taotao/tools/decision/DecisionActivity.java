/*
 * Runs a decision picker: a row of template chips loaded from DecisionStore, an editable option
 * list, and a spin that reveals a random winner. Selecting a template either copies its options
 * into workingOptions or, for specialty ids, restores the saved filters, draws up to two filter
 * rows and asks DecisionSpecialty to sample a candidate pool. decide() picks the winner first,
 * then animates through a snapshot of the options before showing it, its note and spoken text.
 * current, workingOptions, specialtyFilters and spinning are shared by every handler, and saving
 * or deleting a custom template reloads the list from the store and reselects.
 */
package com.taotao.tools.decision;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.taotao.base.BaseActivity;
import com.taotao.calculator.R;
import com.taotao.tools.calculator.voice.AppVoice;
import com.taotao.tools.env.AdEnv;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class DecisionActivity extends BaseActivity {

    private LinearLayout chipHost;
    private LinearLayout optionHost;
    private LinearLayout specialtyPanel;
    private LinearLayout filter1Host;
    private LinearLayout filter2Host;
    private TextView tvSpecialtyTitle;
    private TextView tvSpecialtyTip;
    private TextView tvFilter1Label;
    private TextView tvFilter2Label;
    private TextView tvOptionsLabel;
    private EditText etOption;
    private TextView tvResult;
    private TextView tvResultNote;
    private Button btnDecide;
    private Button btnDeleteTemplate;
    private Button btnRefreshPool;

    /**
     * Stays null until reloadTemplates finds at least one template; the handlers that read it
     * check for null before use.
     */
    private DecisionTemplate current;
    private final List<DecisionTemplate> templates = new ArrayList<>();
    /** 当前工作选项池（专项工具为动态抽样结果） */
    private final List<String> workingOptions = new ArrayList<>();
    /**
     * Maps each filter group key to the chosen chip id for the current specialty template;
     * insertion order follows the defaults returned by DecisionSpecialty.
     */
    private final Map<String, String> specialtyFilters = new LinkedHashMap<>();
    private final Random random = new Random();
    /**
     * Set while the spin animation runs, so a second tap on decide is ignored until the end
     * listener clears it.
     */
    private boolean spinning;

    /**
     * Number of candidates requested from DecisionSpecialty.buildCandidates for each sampled pool.
     */
    private static final int SPECIALTY_POOL_SIZE = 8;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_decision);
        showToolbar(getString(R.string.tool_decision));

        chipHost = findViewById(R.id.chip_host);
        optionHost = findViewById(R.id.option_host);
        specialtyPanel = findViewById(R.id.specialty_panel);
        filter1Host = findViewById(R.id.filter1_host);
        filter2Host = findViewById(R.id.filter2_host);
        tvSpecialtyTitle = findViewById(R.id.tv_specialty_title);
        tvSpecialtyTip = findViewById(R.id.tv_specialty_tip);
        tvFilter1Label = findViewById(R.id.tv_filter1_label);
        tvFilter2Label = findViewById(R.id.tv_filter2_label);
        tvOptionsLabel = findViewById(R.id.tv_options_label);
        etOption = findViewById(R.id.et_option);
        tvResult = findViewById(R.id.tv_result);
        tvResultNote = findViewById(R.id.tv_result_note);
        btnDecide = findViewById(R.id.btn_decide);
        btnDeleteTemplate = findViewById(R.id.btn_delete_template);
        btnRefreshPool = findViewById(R.id.btn_refresh_pool);

        findViewById(R.id.btn_add_option).setOnClickListener(v -> addOption());
        findViewById(R.id.btn_save_template).setOnClickListener(v -> saveAsCustom());
        btnDecide.setOnClickListener(v -> decide());
        btnDeleteTemplate.setOnClickListener(v -> deleteCurrentCustom());
        btnRefreshPool.setOnClickListener(v -> refreshSpecialtyPool(true));

        // Selects the first stored template; if the store returns nothing, no template is selected
        // and current stays null.
        reloadTemplates(0);
        AdEnv.initBannerAd(this);
    }

    private void reloadTemplates(int selectIndex) {
        templates.clear();
        templates.addAll(DecisionStore.loadAll(this));
        // With no templates, the method returns before any rendering, leaving current and the
        // views unchanged.
        if (templates.isEmpty()) return;
        // An out-of-range index falls back to the first template, e.g. -1 from indexOfId on an
        // empty list becomes 0.
        if (selectIndex < 0 || selectIndex >= templates.size()) selectIndex = 0;
        renderChips(selectIndex);
        selectTemplate(templates.get(selectIndex));
    }

    /**
     * Rebuilds every chip from templates; only the chip at selectedIndex gets full opacity and the
     * accent colour, and a tap redraws the row before selecting that template.
     */
    private void renderChips(int selectedIndex) {
        chipHost.removeAllViews();
        for (int i = 0; i < templates.size(); i++) {
            DecisionTemplate t = templates.get(i);
            final int idx = i;
            Button chip = new Button(this);
            chip.setText(t.title);
            chip.setAllCaps(false);
            chip.setTextSize(12f);
            chip.setMinHeight(0);
            chip.setMinimumHeight(0);
            chip.setMinWidth(0);
            chip.setPadding(dp(12), dp(6), dp(12), dp(6));
            chip.setBackgroundResource(R.drawable.mode_chip_bg);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            if (i > 0) lp.leftMargin = dp(8);
            chip.setLayoutParams(lp);
            boolean selected = i == selectedIndex;
            chip.setAlpha(selected ? 1f : 0.45f);
            chip.setTextColor(android.graphics.Color.parseColor(selected ? "#C941F7" : "#8A9099"));
            chip.setOnClickListener(v -> {
                renderChips(idx);
                selectTemplate(templates.get(idx));
            });
            chipHost.addView(chip);
        }
    }

    /**
     * Resets the result area, then takes one of two paths: specialty ids get filters and a sampled
     * pool, and other templates use their stored options directly.
     */
    private void selectTemplate(DecisionTemplate t) {
        current = t;
        tvResult.setText(R.string.decision_result_hint);
        tvResultNote.setVisibility(View.GONE);
        btnDeleteTemplate.setVisibility(t.custom ? View.VISIBLE : View.GONE);
        btnDecide.setText(R.string.decision_go);

        if (DecisionSpecialty.isSpecialty(t.id)) {
            // Filters must be loaded before renderSpecialtyFilters, because the filter rows read
            // specialtyFilters to decide which chip is highlighted.
            loadSpecialtyFilters(t.id);
            specialtyPanel.setVisibility(View.VISIBLE);
            tvSpecialtyTitle.setText(DecisionSpecialty.title(t.id));
            renderSpecialtyFilters();
            // Passing false suppresses the empty-pool toast on plain selection; the toast is shown
            // only when the user changes a filter or taps refresh.
            refreshSpecialtyPool(false);
            updateSpecialtyTip();
        } else {
            specialtyPanel.setVisibility(View.GONE);
            // Clearing the filters and copying the options into the separate workingOptions list
            // means later adds and removals do not change the list held by the template.
            specialtyFilters.clear();
            workingOptions.clear();
            workingOptions.addAll(t.options);
            tvOptionsLabel.setText(R.string.decision_options);
            renderOptions();
        }
    }

    /**
     * Each default filter key takes its stored value, or the default when nothing was saved; keys
     * not in the defaults are dropped by the clear.
     */
    private void loadSpecialtyFilters(String templateId) {
        specialtyFilters.clear();
        Map<String, String> defaults = DecisionSpecialty.defaultFilters(templateId);
        for (Map.Entry<String, String> e : defaults.entrySet()) {
            specialtyFilters.put(e.getKey(),
                    DecisionStore.loadFilter(this, templateId, e.getKey(), e.getValue()));
        }
    }

    private void renderSpecialtyFilters() {
        List<DecisionSpecialty.FilterGroup> groups = DecisionSpecialty.filterGroups(current.id);
        bindFilterRow(groups, 0, tvFilter1Label, filter1Host);
        bindFilterRow(groups, 1, tvFilter2Label, filter2Host);
    }

    /**
     * Shows one filter group as a chip row, or hides and empties the row when the template has
     * fewer groups than index, so only the first two groups ever appear.
     */
    private void bindFilterRow(List<DecisionSpecialty.FilterGroup> groups, int index,
                                TextView label, LinearLayout host) {
        if (index >= groups.size()) {
            label.setVisibility(View.GONE);
            host.setVisibility(View.GONE);
            host.removeAllViews();
            return;
        }
        DecisionSpecialty.FilterGroup group = groups.get(index);
        label.setVisibility(View.VISIBLE);
        host.setVisibility(View.VISIBLE);
        label.setText(group.label);
        host.removeAllViews();
        String currentValue = specialtyFilters.get(group.key);
        // A group with no stored choice is treated as DecisionSpecialty.ALL for highlighting.
        if (currentValue == null) currentValue = DecisionSpecialty.ALL;
        for (int i = 0; i < group.chips.size(); i++) {
            final DecisionSpecialty.FilterChip fc = group.chips.get(i);
            Button chip = new Button(this);
            chip.setText(fc.label);
            chip.setAllCaps(false);
            chip.setTextSize(12f);
            chip.setMinHeight(0);
            chip.setMinimumHeight(0);
            chip.setMinWidth(0);
            chip.setPadding(dp(12), dp(6), dp(12), dp(6));
            chip.setBackgroundResource(R.drawable.mode_chip_bg);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            if (i > 0) lp.leftMargin = dp(8);
            chip.setLayoutParams(lp);
            boolean selected = fc.id.equals(currentValue);
            chip.setAlpha(selected ? 1f : 0.45f);
            chip.setTextColor(android.graphics.Color.parseColor(selected ? "#C941F7" : "#8A9099"));
            final String groupKey = group.key;
            // A tap stores the choice in memory and through DecisionStore, redraws both rows so
            // the highlight moves, resamples the pool with the empty toast enabled, and refreshes
            // the tip text.
            chip.setOnClickListener(v -> {
                specialtyFilters.put(groupKey, fc.id);
                DecisionStore.saveFilter(this, current.id, groupKey, fc.id);
                renderSpecialtyFilters();
                refreshSpecialtyPool(true);
                updateSpecialtyTip();
            });
            host.addView(chip);
        }
    }

    /**
     * Does nothing unless the current template is a specialty; otherwise replaces workingOptions
     * with a fresh sample built from the current filters and resets the result area.
     */
    private void refreshSpecialtyPool(boolean resetResult) {
        if (current == null || !DecisionSpecialty.isSpecialty(current.id)) return;
        List<String> sampled = DecisionSpecialty.buildCandidates(
                current.id, specialtyFilters, random, SPECIALTY_POOL_SIZE);
        workingOptions.clear();
        workingOptions.addAll(sampled);
        if (workingOptions.isEmpty()) {
            tvOptionsLabel.setText(R.string.decision_options);
            if (resetResult) {
                Toast.makeText(this, R.string.decision_specialty_empty, Toast.LENGTH_SHORT).show();
            }
        } else {
            // The label shows the pool size, e.g. 8 after a full sample, and is kept in step by
            // the add and remove handlers.
            tvOptionsLabel.setText(getString(R.string.decision_specialty_pool_hint, workingOptions.size()));
        }
        tvResult.setText(R.string.decision_result_hint);
        tvResultNote.setVisibility(View.GONE);
        btnDecide.setText(R.string.decision_go);
        renderOptions();
    }

    private void updateSpecialtyTip() {
        if (current == null || !DecisionSpecialty.isSpecialty(current.id)) return;
        tvSpecialtyTip.setText(DecisionSpecialty.tip(current.id, specialtyFilters));
    }

    /**
     * Rebuilds the whole option list; each remove button captures the index it had at render time,
     * so the list must be redrawn after every removal to keep indices matched.
     */
    private void renderOptions() {
        optionHost.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(this);
        for (int i = 0; i < workingOptions.size(); i++) {
            final int idx = i;
            View item = inflater.inflate(R.layout.item_decision_option, optionHost, false);
            TextView tv = item.findViewById(R.id.tv_option);
            tv.setText(workingOptions.get(i));
            View remove = item.findViewById(R.id.btn_remove);
            remove.setOnClickListener(v -> {
                // Removing index 0 from [A, B, C] leaves [B, C]; the following renderOptions gives
                // B the index 0 again.
                workingOptions.remove(idx);
                // Only specialty templates show a count in the label, so plain templates keep the
                // fixed options label.
                if (current != null && DecisionSpecialty.isSpecialty(current.id)) {
                    tvOptionsLabel.setText(workingOptions.isEmpty()
                            ? getString(R.string.decision_options)
                            : getString(R.string.decision_specialty_pool_hint, workingOptions.size()));
                }
                renderOptions();
            });
            optionHost.addView(item);
        }
        // An empty list shows a hint line in place of option rows.
        if (workingOptions.isEmpty()) {
            TextView hint = new TextView(this);
            hint.setText(R.string.decision_empty_options);
            hint.setTextColor(android.graphics.Color.parseColor("#8A9099"));
            hint.setTextSize(13f);
            optionHost.addView(hint);
        }
    }

    /**
     * Appends a trimmed entry to workingOptions only; nothing is stored until the user saves a
     * custom template.
     */
    private void addOption() {
        String text = etOption.getText() == null ? "" : etOption.getText().toString().trim();
        if (TextUtils.isEmpty(text)) {
            Toast.makeText(this, R.string.decision_input_option, Toast.LENGTH_SHORT).show();
            return;
        }
        // Duplicates are found with String.equals, so entries that differ only in case are both
        // accepted.
        if (workingOptions.contains(text)) {
            Toast.makeText(this, R.string.decision_option_exists, Toast.LENGTH_SHORT).show();
            return;
        }
        workingOptions.add(text);
        etOption.setText("");
        if (current != null && DecisionSpecialty.isSpecialty(current.id)) {
            tvOptionsLabel.setText(getString(R.string.decision_specialty_pool_hint, workingOptions.size()));
        }
        renderOptions();
    }

    /**
     * Needs at least two options; the spinning flag and the disabled button together stop a second
     * spin from starting while one runs.
     */
    private void decide() {
        if (spinning) return;
        if (workingOptions.size() < 2) {
            Toast.makeText(this, R.string.decision_need_two, Toast.LENGTH_SHORT).show();
            return;
        }
        spinning = true;
        btnDecide.setEnabled(false);

        boolean specialty = current != null && DecisionSpecialty.isSpecialty(current.id);
        String winner;
        if (specialty) {
            // Specialty templates pick through DecisionSpecialty.pickWeighted using the active
            // filters, while plain templates draw uniformly, e.g. each of 4 options with chance
            // 1/4.
            winner = DecisionSpecialty.pickWeighted(current.id, specialtyFilters, workingOptions, random);
        } else {
            winner = workingOptions.get(random.nextInt(workingOptions.size()));
        }

        // Spins through 18 to 25 steps; each step shows option step % size of the options as they
        // were at the start, which later edits do not change. With 3 options and an end value of
        // 20, the last frame shows index 2, then the end listener replaces it with the winner.
        List<String> spun = new ArrayList<>(workingOptions);
        ValueAnimator anim = ValueAnimator.ofInt(0, 18 + random.nextInt(8));
        // With the decelerate interpolator over 1200 ms, early steps flash quickly and the last
        // steps slow down before the winner appears.
        anim.setDuration(1200);
        anim.setInterpolator(new DecelerateInterpolator());
        anim.addUpdateListener(a -> {
            int step = (int) a.getAnimatedValue();
            String shown = spun.get(step % spun.size());
            tvResult.setText(shown);
            tvResultNote.setVisibility(View.GONE);
        });
        anim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // The winner was fixed before the animation started, so the frames shown during
                // the spin do not affect the outcome.
                tvResult.setText(winner);
                if (specialty) {
                    String note = DecisionSpecialty.resultNote(current.id, winner);
                    // A note appears only when DecisionSpecialty returns a non-empty one;
                    // otherwise the note view stays hidden from the update listener.
                    if (!TextUtils.isEmpty(note)) {
                        tvResultNote.setText(note);
                        tvResultNote.setVisibility(View.VISIBLE);
                    }
                    btnDecide.setText(R.string.decision_again);
                } else {
                    tvResultNote.setVisibility(View.GONE);
                    btnDecide.setText(R.string.decision_go);
                }
                // Pulses the result text to 112% and back over 280 ms to mark the final answer.
                ObjectAnimator sx = ObjectAnimator.ofFloat(tvResult, "scaleX", 1f, 1.12f, 1f);
                ObjectAnimator sy = ObjectAnimator.ofFloat(tvResult, "scaleY", 1f, 1.12f, 1f);
                sx.setDuration(280);
                sy.setDuration(280);
                sx.start();
                sy.start();
                AppVoice.speak(DecisionActivity.this, getString(R.string.decision_speak, winner));
                // Cleared only here at the end, so decide stays blocked for the whole spin.
                spinning = false;
                btnDecide.setEnabled(true);
            }
        });
        anim.start();
    }

    /**
     * Saves the current working options, including a sampled specialty pool with any edits, as a
     * new custom template named in a dialog.
     */
    private void saveAsCustom() {
        if (workingOptions.size() < 2) {
            Toast.makeText(this, R.string.decision_need_two, Toast.LENGTH_SHORT).show();
            return;
        }
        Dialog dialog = new Dialog(this, R.style.BmCustomDialog);
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_decision_save, null);
        dialog.setContentView(view);
        dialog.setCanceledOnTouchOutside(true);

        TextView hint = view.findViewById(R.id.tv_save_hint);
        EditText etTitle = view.findViewById(R.id.et_template_name);
        hint.setText(getString(R.string.decision_save_hint, workingOptions.size()));
        // The title is prefilled from the current template unless its id is "blank", and the
        // cursor is placed at the end of the text.
        if (current != null && !"blank".equals(current.id)) {
            etTitle.setText(current.title);
            etTitle.setSelection(etTitle.getText().length());
        }

        view.findViewById(R.id.btn_dialog_cancel).setOnClickListener(v -> dialog.dismiss());
        view.findViewById(R.id.btn_dialog_save).setOnClickListener(v -> {
            String title = etTitle.getText() == null ? "" : etTitle.getText().toString().trim();
            if (TextUtils.isEmpty(title)) {
                Toast.makeText(this, R.string.decision_need_title, Toast.LENGTH_SHORT).show();
                return;
            }
            // The store receives workingOptions as they are when the save button is tapped, not as
            // they were when the dialog opened.
            DecisionTemplate saved = DecisionStore.addCustom(this, title, workingOptions);
            Toast.makeText(this, R.string.decision_saved, Toast.LENGTH_SHORT).show();
            dialog.dismiss();
            // Reloads from the store, then selects the new template by its id.
            templates.clear();
            templates.addAll(DecisionStore.loadAll(this));
            // indexOfId finds the new template in the reloaded list; if the id is absent it
            // returns the last index.
            reloadTemplates(indexOfId(saved.id));
        });

        Window w = dialog.getWindow();
        if (w != null) {
            WindowManager.LayoutParams lp = w.getAttributes();
            // The dialog is 86% of the screen width, e.g. 1080 px gives 928 after the cast
            // truncates 928.8.
            lp.width = (int) (getResources().getDisplayMetrics().widthPixels * 0.86f);
            w.setAttributes(lp);
            // Requests that the soft keyboard be shown so the title can be typed right away.
            w.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }
        dialog.show();
        etTitle.requestFocus();
    }

    /**
     * Only custom templates can be deleted, and only after confirmation; afterwards the list
     * reloads and the first template is selected.
     */
    private void deleteCurrentCustom() {
        if (current == null || !current.custom) return;
        new AlertDialog.Builder(this)
                .setTitle(R.string.decision_delete_title)
                .setMessage(getString(R.string.decision_delete_msg, current.title))
                .setPositiveButton(R.string.decision_delete, (d, w) -> {
                    DecisionStore.deleteCustom(this, current.id);
                    Toast.makeText(this, R.string.decision_deleted, Toast.LENGTH_SHORT).show();
                    reloadTemplates(0);
                })
                .setNegativeButton(R.string.ruler_cancel, null)
                .show();
    }

    /**
     * Returns the position of the template with this id, or the last position when none matches,
     * which is -1 for an empty list.
     */
    private int indexOfId(String id) {
        for (int i = 0; i < templates.size(); i++) {
            if (id.equals(templates.get(i).id)) return i;
        }
        return templates.size() - 1;
    }

    /**
     * Converts dp to pixels with rounding, e.g. 12 dp at density 2.75 gives 33 px.
     */
    private int dp(int v) {
        return Math.round(v * getResources().getDisplayMetrics().density);
    }

    @Override
    protected void onDestroy() {
        // Stops any speech started by the end of a spin so it does not continue after the screen
        // closes.
        AppVoice.stop();
        super.onDestroy();
    }
}
