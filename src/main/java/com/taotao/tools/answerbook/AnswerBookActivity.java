/*
 * Runs the answer-book screen: tapping the book card or the open button picks a random answer and
 * plays a flip sound, then asks the book view to animate to it. When the flip finishes, the
 * activity stores the answer, changes the hint, vibrates briefly and speaks the answer. The sound
 * player is created in onCreate and released in onDestroy, which also stops speech.
 */
package com.taotao.tools.answerbook;

import android.os.Build;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.view.View;
import android.widget.TextView;

import com.taotao.base.BaseActivity;
import com.taotao.calculator.R;
import com.taotao.tools.calculator.voice.AppVoice;
import com.taotao.tools.env.AdEnv;

import java.util.List;
import java.util.Random;

public class AnswerBookActivity extends BaseActivity {
    private final Random random = new Random();
    private final List<String> answers = AnswerBookData.answers();
    /**
     * Set only when a flip completes; pick compares against it so the same answer is not shown
     * twice in a row.
     */
    private String lastAnswer = "";

    private AnswerBookView bookView;
    private TextView tvHint;
    private PageFlipSound flipSound;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_answer_book);
        showToolbar(getString(R.string.tool_answer_book));

        bookView = findViewById(R.id.book_card);
        tvHint = findViewById(R.id.tv_hint);
        flipSound = new PageFlipSound(this);
        View.OnClickListener open = v -> openBook();
        bookView.setOnClickListener(open);
        findViewById(R.id.btn_open).setOnClickListener(open);

        AdEnv.initBannerAd(this);
    }

    private void openBook() {
        // Taps during an animation are dropped, so only one flip runs at a time. The empty check
        // protects the nextInt call in pick, which throws on a bound of zero.
        if (bookView.isFlipping() || answers.isEmpty()) return;
        String answer = pick();
        tvHint.setText(R.string.answer_book_opening);
        flipSound.play();
        bookView.flipTo(answer, finalAnswer -> {
            lastAnswer = finalAnswer;
            tvHint.setText(R.string.answer_book_again);
            vibrate();
            AppVoice.speak(this, finalAnswer);
        });
    }

    private String pick() {
        String value = answers.get(random.nextInt(answers.size()));
        if (answers.size() > 1) {
            int attempts = 0;
            // attempts++ is compared before it increments, so at most six redraws happen and after
            // that a repeat is kept. With a single answer the loop is skipped, because every draw
            // would match.
            while (value.equals(lastAnswer) && attempts++ < 6) {
                value = answers.get(random.nextInt(answers.size()));
            }
        }
        return value;
    }

    private void vibrate() {
        try {
            Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            if (vibrator == null || !vibrator.hasVibrator()) return;
            // A 28 ms one-shot at the default strength; older releases use the plain millisecond
            // overload.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrator.vibrate(VibrationEffect.createOneShot(28, VibrationEffect.DEFAULT_AMPLITUDE));
            } else {
                vibrator.vibrate(28);
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    protected void onDestroy() {
        flipSound.release();
        AppVoice.stop();
        super.onDestroy();
    }
}
