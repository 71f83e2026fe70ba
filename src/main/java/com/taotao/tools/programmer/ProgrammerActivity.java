/*
 * Drives a programmer-calculator screen. Digit keys build a text buffer in the selected input
 * radix, and while that buffer is non-empty it is the source of truth: currentValue parses it
 * through BitMath, and value is only a fallback. A binary operator stores the left operand and the
 * operator; the next operator or equals combines them in computePending, so results chain. Every
 * action ends in refreshDisplay, which re-derives value from the buffer and shows it in all four
 * radixes. Spoken key feedback runs only while the voice preference is on, and that preference is
 * re-read on resume.
 */
package com.taotao.tools.programmer;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.taotao.base.BaseActivity;
import com.taotao.calculator.R;
import com.taotao.tools.calculator.voice.AppVoice;
import com.taotao.tools.calculator.voice.CalculatorSpeak;
import com.taotao.tools.calculator.voice.VoicePrefs;
import com.taotao.tools.env.AdEnv;
import com.taotao.tools.unit.ui.UnitActivity;

public class ProgrammerActivity extends BaseActivity {

    /**
     * Radix used to parse the buffer, validate digits and reformat results; the default is 16.
     */
    private int inputRadix = 16;
    private long value;
    /**
     * Starts empty, so the first currentValue falls back to value (0).
     */
    private String buffer = "";
    /**
     * When true, the next digit replaces the buffer instead of appending. It is set after
     * operators, results, radix switches and clears.
     */
    private boolean freshInput = true;

    /**
     * NONE means no left operand is waiting for a right one.
     */
    private BitMath.Op pendingOp = BitMath.Op.NONE;
    private long pendingLeft;
    private String exprHint = "";

    private TextView tvExpr;
    private TextView tvHex, tvDec, tvOct, tvBin;
    private Button chipHex, chipDec, chipOct, chipBin;

    private boolean voiceOpened;

    /**
     * Parallel to digitChars by index; key_c_hex sits at index 12 and maps to 'C', which is
     * separate from the clear key key_c.
     */
    private final int[] digitIds = {
            R.id.key_0, R.id.key_1, R.id.key_2, R.id.key_3,
            R.id.key_4, R.id.key_5, R.id.key_6, R.id.key_7,
            R.id.key_8, R.id.key_9,
            R.id.key_a, R.id.key_b, R.id.key_c_hex, R.id.key_d,
            R.id.key_e, R.id.key_f
    };

    /** 十六进制 C 键对应字符 'C' */
    private final char[] digitChars = {
            '0', '1', '2', '3', '4', '5', '6', '7',
            '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_programmer);
        showToolbar(getString(R.string.tool_programmer));

        voiceOpened = VoicePrefs.isEnabled(this);
        if (voiceOpened) {
            AppVoice.warmUp(this);
        }

        tvExpr = findViewById(R.id.tv_expr);
        tvHex = findViewById(R.id.tv_hex);
        tvDec = findViewById(R.id.tv_dec);
        tvOct = findViewById(R.id.tv_oct);
        tvBin = findViewById(R.id.tv_bin);

        chipHex = findViewById(R.id.chip_hex);
        chipDec = findViewById(R.id.chip_dec);
        chipOct = findViewById(R.id.chip_oct);
        chipBin = findViewById(R.id.chip_bin);

        chipHex.setOnClickListener(v -> {
            setRadix(16);
            speakKey("HEX");
        });
        chipDec.setOnClickListener(v -> {
            setRadix(10);
            speakKey("DEC");
        });
        chipOct.setOnClickListener(v -> {
            setRadix(8);
            speakKey("OCT");
        });
        chipBin.setOnClickListener(v -> {
            setRadix(2);
            speakKey("BIN");
        });

        findViewById(R.id.btn_open_radix).setOnClickListener(v ->
                startActivity(new Intent(this, UnitActivity.class)));

        for (int i = 0; i < digitIds.length; i++) {
            final int idx = i;
            final char d = digitChars[idx];
            findViewById(digitIds[idx]).setOnClickListener(v -> {
                onDigit(d);
                // The hex digit C is spoken as "C_HEX" so it is not confused with the AC clear
                // key.
                speakKey(d == 'C' ? "C_HEX" : String.valueOf(d));
            });
        }

        findViewById(R.id.key_c).setOnClickListener(v -> {
            clearAll();
            speakKey("AC");
        });
        findViewById(R.id.key_back).setOnClickListener(v -> {
            onBackspace();
            speakKey("⌫");
        });

        findViewById(R.id.key_not).setOnClickListener(v -> {
            applyUnary(BitMath.not(currentValue()), "NOT");
            speakKey("NOT");
        });
        findViewById(R.id.key_shl).setOnClickListener(v -> {
            applyUnary(BitMath.shl(currentValue()), "<<");
            speakKey("<<");
        });
        findViewById(R.id.key_shr).setOnClickListener(v -> {
            applyUnary(BitMath.shr(currentValue()), ">>");
            speakKey(">>");
        });

        findViewById(R.id.key_and).setOnClickListener(v -> onBinaryOp(BitMath.Op.AND));
        findViewById(R.id.key_or).setOnClickListener(v -> onBinaryOp(BitMath.Op.OR));
        findViewById(R.id.key_xor).setOnClickListener(v -> onBinaryOp(BitMath.Op.XOR));
        findViewById(R.id.key_add).setOnClickListener(v -> onBinaryOp(BitMath.Op.ADD));
        findViewById(R.id.key_sub).setOnClickListener(v -> onBinaryOp(BitMath.Op.SUB));
        findViewById(R.id.key_mul).setOnClickListener(v -> onBinaryOp(BitMath.Op.MUL));
        findViewById(R.id.key_div).setOnClickListener(v -> onBinaryOp(BitMath.Op.DIV));

        findViewById(R.id.key_eq).setOnClickListener(v -> onEqual());

        AdEnv.initBannerAd(this);

        // Runs after the listeners are set up; it enables the digits for radix 16 and shows 0 from
        // the empty buffer.
        refreshDigitEnabled();
        refreshDisplay();
        highlightRadixChip();
    }

    private void setRadix(int radix) {
        // Reads the value before inputRadix changes, because currentValue parses the buffer with
        // the current radix. Switching first would reread hex "10" (16) as decimal 10.
        long keep = currentValue();
        inputRadix = radix;
        buffer = BitMath.format(keep, radix);
        freshInput = true;
        value = keep;
        refreshDigitEnabled();
        highlightRadixChip();
        refreshDisplay();
    }

    private void highlightRadixChip() {
        styleChip(chipHex, inputRadix == 16);
        styleChip(chipDec, inputRadix == 10);
        styleChip(chipOct, inputRadix == 8);
        styleChip(chipBin, inputRadix == 2);
    }

    private void styleChip(Button chip, boolean selected) {
        chip.setAlpha(selected ? 1f : 0.45f);
        chip.setTextColor(Color.parseColor(selected ? "#C941F7" : "#8A9099"));
    }

    /**
     * Digits at or above the radix are disabled and dimmed, so in binary only 0 and 1 stay active.
     */
    private void refreshDigitEnabled() {
        for (int i = 0; i < digitIds.length; i++) {
            View v = findViewById(digitIds[i]);
            boolean ok = BitMath.isDigitValid(digitChars[i], inputRadix);
            v.setEnabled(ok);
            v.setAlpha(ok ? 1f : 0.3f);
        }
    }

    private long currentValue() {
        if (buffer != null && !buffer.isEmpty()) {
            return BitMath.parse(buffer, inputRadix);
        }
        return value;
    }

    /**
     * A fresh input starts a new buffer, and a lone "0" is replaced to avoid leading zeros.
     * Otherwise the digit is appended only if the result still fits in 32 bits. Hex example:
     * "FFFFFFFF" + 'F' parses to 0xFFFFFFFFF, which exceeds MASK, so the key is ignored.
     */
    private void onDigit(char d) {
        if (!BitMath.isDigitValid(d, inputRadix)) return;
        if (freshInput) {
            buffer = String.valueOf(d);
            freshInput = false;
        } else if ("0".equals(buffer)) {
            buffer = String.valueOf(d);
        } else {
            String next = buffer + d;
            try {
                long v = Long.parseLong(next, inputRadix);
                if (v > BitMath.MASK) return;
                buffer = next;
            } catch (NumberFormatException ignored) {
                return;
            }
        }
        value = currentValue();
        refreshDisplay();
    }

    private void onBackspace() {
        // After a result or an operator, backspace resets the whole entry to "0" rather than
        // trimming the shown digits.
        if (freshInput || buffer.isEmpty()) {
            buffer = "0";
            freshInput = true;
        } else if (buffer.length() == 1) {
            buffer = "0";
            freshInput = true;
        } else {
            buffer = buffer.substring(0, buffer.length() - 1);
        }
        value = currentValue();
        refreshDisplay();
    }

    /**
     * Also drops any pending operator, so the next binary op starts from 0.
     */
    private void clearAll() {
        value = 0;
        buffer = "0";
        freshInput = true;
        pendingOp = BitMath.Op.NONE;
        pendingLeft = 0;
        exprHint = "";
        refreshDisplay();
    }

    /**
     * The unary result replaces the entry and cancels a pending binary operator; pendingLeft is
     * left unchanged.
     */
    private void applyUnary(long result, String opName) {
        value = BitMath.mask(result);
        buffer = BitMath.format(value, inputRadix);
        freshInput = true;
        exprHint = opName;
        pendingOp = BitMath.Op.NONE;
        refreshDisplay();
    }

    private void onBinaryOp(BitMath.Op op) {
        // If an operator is pending and a right operand has been typed, it is evaluated first, so
        // 2 + 3 × gives 5 and then waits for ×. Pressing a second operator right after the first
        // keeps the left operand and just swaps the operator. If evaluation fails, for example on
        // divide by zero, the old operator stays pending.
        if (pendingOp != BitMath.Op.NONE && !freshInput) {
            if (!computePending()) return;
        } else {
            pendingLeft = currentValue();
        }
        pendingOp = op;
        freshInput = true;
        exprHint = BitMath.format(pendingLeft, inputRadix) + " " + BitMath.opLabel(op);
        refreshDisplay();
        speakKey(BitMath.opLabel(op));
    }

    private void onEqual() {
        // With nothing pending, equals only rewrites the buffer in canonical form, so "007"
        // becomes "7".
        if (pendingOp == BitMath.Op.NONE) {
            value = currentValue();
            buffer = BitMath.format(value, inputRadix);
            freshInput = true;
            refreshDisplay();
            speakResult(value);
            return;
        }
        if (!computePending()) return;
        exprHint = "";
        refreshDisplay();
        speakResult(value);
    }

    /**
     * The result becomes both the displayed buffer and the next left operand, which lets a
     * following operator continue from it. On division by zero no state changes; a toast is shown
     * and false is returned, so callers stop.
     */
    private boolean computePending() {
        try {
            long right = currentValue();
            value = BitMath.apply(pendingLeft, right, pendingOp);
            buffer = BitMath.format(value, inputRadix);
            pendingLeft = value;
            pendingOp = BitMath.Op.NONE;
            freshInput = true;
            return true;
        } catch (ArithmeticException e) {
            Toast.makeText(this, R.string.programmer_div_zero, Toast.LENGTH_SHORT).show();
            return false;
        }
    }

    private void refreshDisplay() {
        // Re-deriving value from the buffer keeps all four radix views consistent with what was
        // typed.
        value = currentValue();
        tvHex.setText(BitMath.format(value, 16));
        tvDec.setText(BitMath.format(value, 10));
        tvOct.setText(BitMath.format(value, 8));
        tvBin.setText(BitMath.format(value, 2));
        tvExpr.setText(exprHint != null ? exprHint : "");
    }

    private void speakKey(String key) {
        if (!voiceOpened) return;
        // Silent when the voice preference is off or the key has no spoken label.
        String utt = CalculatorSpeak.programmerKeyLabel(key);
        if (!TextUtils.isEmpty(utt)) {
            AppVoice.speak(this, utt);
        }
    }

    private void speakResult(long result) {
        if (!voiceOpened) return;
        AppVoice.speak(this, CalculatorSpeak.programmerResultUtterance(result));
    }

    @Override
    protected void onResume() {
        super.onResume();
        voiceOpened = VoicePrefs.isEnabled(this);
        if (voiceOpened) {
            AppVoice.warmUp(this);
        }
    }

    @Override
    protected void onDestroy() {
        // Voice output is stopped before the activity is torn down, so speech does not continue
        // after the screen closes.
        AppVoice.stop();
        super.onDestroy();
    }
}
