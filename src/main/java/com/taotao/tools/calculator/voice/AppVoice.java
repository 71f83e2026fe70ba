package com.taotao.tools.calculator.voice;

import android.content.Context;
import android.speech.tts.TextToSpeech;
import android.text.TextUtils;

import java.util.Locale;

/**
 * Speaks short Chinese texts through one app-wide {@link TextToSpeech} engine, created on the
 * application context. Every call is silent while {@link VoicePrefs} is off, so callers need not
 * check the switch themselves.
 */
public final class AppVoice {

    private static final String UTTERANCE_ID = "app_voice";

    private static TextToSpeech tts;
    /** The application context the engine was created on. */
    private static Context engineContext;
    private static boolean ready;
    /** The latest text asked for before the engine was ready; spoken once it initialises. */
    private static String pending;

    private AppVoice() {
    }

    /** Creates the engine ahead of the first {@link #speak} so the first words are not late. */
    public static synchronized void warmUp(Context context) {
        if (context != null) {
            ensureEngine(context.getApplicationContext());
        }
    }

    /** Speaks {@code text} in Chinese, replacing whatever is being spoken. */
    public static synchronized void speak(Context context, String text) {
        if (context == null || TextUtils.isEmpty(text) || !VoicePrefs.isEnabled(context)) {
            return;
        }
        ensureEngine(context.getApplicationContext());
        // Before initialisation a real engine refuses the text (ERROR); it is then kept and spoken
        // from onInit. Only the latest such text is kept.
        if (say(text) != TextToSpeech.SUCCESS && !ready) {
            pending = text;
        } else {
            pending = null;
        }
    }

    /** Stops the current utterance and drops any text still waiting for the engine. */
    public static synchronized void stop() {
        pending = null;
        if (tts != null) {
            tts.stop();
        }
    }

    private static void ensureEngine(Context appContext) {
        // A new application context (a restarted process, or a new test) gets a new engine.
        if (tts != null && engineContext == appContext) {
            return;
        }
        if (tts != null) {
            tts.shutdown();
        }
        ready = false;
        pending = null;
        engineContext = appContext;
        final TextToSpeech[] created = new TextToSpeech[1];
        created[0] = new TextToSpeech(appContext, status -> onInit(created[0], status));
        tts = created[0];
    }

    private static synchronized void onInit(TextToSpeech engine, int status) {
        if (engine == null || engine != tts || status != TextToSpeech.SUCCESS) {
            return;
        }
        ready = true;
        String text = pending;
        pending = null;
        if (text != null && VoicePrefs.isEnabled(engineContext)) {
            say(text);
        }
    }

    private static int say(String text) {
        tts.setLanguage(Locale.CHINA);
        return tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, UTTERANCE_ID);
    }
}
