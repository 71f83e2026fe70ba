/*
 * Runs the screen-ruler page: it loads the stored calibration scale into the ruler view and shows
 * the finger's distance from the ruler origin in a readout. It also offers a calibration dialog.
 * The dialog takes its reference length from the view. Saving multiplies the stored scale by the
 * reference over the measured length and writes the result both to RulerPrefs and to the view, so
 * the two stay in step. Reset puts both back to 1.
 */
package com.taotao.tools.ruler;

import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.taotao.base.BaseActivity;
import com.taotao.calculator.R;

import java.util.Locale;

/**
 * Screen ruler with an optional calibration: the user enters the length they
 * actually measured for the highlighted reference length, and the resulting
 * scale is stored in SharedPreferences.
 */
public class RulerActivity extends BaseActivity {

    private RulerView rulerView;
    private TextView readout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ruler);
        showToolbar(getString(R.string.tool_ruler), false, getString(R.string.ruler_calibrate),
                v -> showCalibrate());

        rulerView = findViewById(R.id.ruler);
        readout = findViewById(R.id.tv_ruler_readout);

        // The measure listener is not set yet at this point, so the callback that setScale fires
        // is skipped; the readout shows nothing from the view until the first touch.
        rulerView.setScale(RulerPrefs.getScale(this));
        rulerView.setOnMeasureListener((visible, cmX, cmY) -> {
            // Negative distances mean the finger is left of or above the ruler origin, so the hint
            // is shown instead of a reading.
            if (!visible || cmX < 0 || cmY < 0) {
                readout.setText(R.string.ruler_hint);
            } else {
                readout.setText(getString(R.string.ruler_readout, formatCm(cmX), formatCm(cmY)));
            }
        });
    }

    private void showCalibrate() {
        // Read once when the dialog opens, so the message and the later correction use the same
        // reference length.
        final int reference = rulerView.getReferenceCm();
        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        input.setHint(getString(R.string.ruler_calibrate_hint));
        input.setBackgroundResource(R.drawable.bg_input_field);
        // 12 dp converted to pixels with the display density, e.g. 33 px at density 2.75.
        int pad = (int) (12 * getResources().getDisplayMetrics().density);
        input.setPadding(pad, pad, pad, pad);

        // Give the input some margin so it does not hug the dialog edges.
        FrameLayout holder = new FrameLayout(this);
        int margin = (int) (20 * getResources().getDisplayMetrics().density);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        lp.leftMargin = margin;
        lp.rightMargin = margin;
        lp.topMargin = margin / 2;
        holder.addView(input, lp);

        // Save parses and checks the entry, Reset writes a scale of 1 to both the preferences and
        // the view, and Cancel only dismisses.
        new AlertDialog.Builder(this)
                .setTitle(R.string.ruler_calibrate)
                .setMessage(getString(R.string.ruler_calibrate_msg, reference))
                .setView(holder)
                .setPositiveButton(R.string.ruler_save, (d, w) -> applyCalibration(reference,
                        input.getText().toString().trim()))
                .setNeutralButton(R.string.ruler_reset, (d, w) -> {
                    RulerPrefs.setScale(this, 1f);
                    rulerView.setScale(1f);
                    Toast.makeText(this, R.string.ruler_reset_done, Toast.LENGTH_SHORT).show();
                })
                .setNegativeButton(R.string.ruler_cancel, null)
                .show();
    }

    private void applyCalibration(int reference, String text) {
        float measuredCm;
        try {
            measuredCm = Float.parseFloat(text);
        } catch (NumberFormatException e) {
            Toast.makeText(this, R.string.ruler_calibrate_invalid, Toast.LENGTH_SHORT).show();
            return;
        }
        // Entries outside 0.5 to 30 cm get the same toast as unparseable text and leave the scale
        // unchanged.
        if (measuredCm < 0.5f || measuredCm > 30f) {
            Toast.makeText(this, R.string.ruler_calibrate_invalid, Toast.LENGTH_SHORT).show();
            return;
        }
        // Correction factor between the shown reference length and the measured one.
        float correction = reference / measuredCm;
        float newScale = RulerPrefs.getScale(this) * correction;
        // The result is held between 0.4 and 2.5, so repeated calibrations cannot push the tick
        // spacing to extremes.
        newScale = Math.max(0.4f, Math.min(2.5f, newScale));
        RulerPrefs.setScale(this, newScale);
        rulerView.setScale(newScale);
        Toast.makeText(this, R.string.ruler_calibrate_done, Toast.LENGTH_SHORT).show();
    }

    private static String formatCm(float v) {
        // The fixed locale always gives a dot decimal separator with two places, e.g. 3.14159
        // becomes "3.14".
        return String.format(Locale.CHINA, "%.2f", v);
    }
}
