/*
 * Plays a short page-turn sample through a SoundPool, only once loading has succeeded and only
 * while VoicePrefs reports that sound is enabled. It is created with the activity and must be
 * released with it.
 */
package com.taotao.tools.answerbook;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.SoundPool;

import com.taotao.calculator.R;
import com.taotao.tools.calculator.voice.VoicePrefs;

final class PageFlipSound {
    private final Context appContext;
    private final SoundPool soundPool;
    private int soundId;
    private int streamId;
    private boolean loaded;

    PageFlipSound(Context context) {
        appContext = context.getApplicationContext();
        soundPool = new SoundPool.Builder()
                .setMaxStreams(2)
                .setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .build())
                .build();
        soundPool.setOnLoadCompleteListener((pool, sampleId, status) ->
                loaded = status == 0 && sampleId == soundId);
        soundId = soundPool.load(appContext, R.raw.page_flip, 1);
    }

    void play() {
        try {
            if (!VoicePrefs.isEnabled(appContext) || !loaded || soundId == 0) return;
            // Stops the previous stream first, so rapid flips restart the sound instead of
            // layering it.
            if (streamId != 0) soundPool.stop(streamId);
            // Plays at 0.55 volume on both channels, at priority 1, with no loop and at normal
            // rate.
            streamId = soundPool.play(soundId, 0.55f, 0.55f, 1, 0, 1f);
        } catch (Exception ignored) {
        }
    }

    void release() {
        try {
            if (streamId != 0) soundPool.stop(streamId);
            soundPool.release();
        } catch (Exception ignored) {
        }
        // Reset so that any later play call returns early instead of using the released pool.
        loaded = false;
        soundId = 0;
        streamId = 0;
    }
}
