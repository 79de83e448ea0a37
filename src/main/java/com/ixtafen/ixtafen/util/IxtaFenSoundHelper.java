/*
 * Plays short interface sounds from one shared static SoundPool on the music stream, at a volume
 * that follows the device's current music volume. init() must run before any play method, since
 * each one uses the pool directly. Every play method follows the same path: the first call loads
 * its raw resource and plays it from the load-complete callback, and later calls play the stored
 * sample ID at once. The six sample-ID fields are the only state besides the pool and are shared
 * by every caller in the process.
 */
package com.ixtafen.ixtafen.util;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import com.ixtafen.ixtafen.R;

public class IxtaFenSoundHelper {

    /**
     * Created by init() with room for 10 streams playing at the same time on the music stream.
     */
    public static SoundPool soundPool;
    /**
     * Each ID stays -1 until its play method first runs, and then holds the value load() returned;
     * a negative value is the sign that the resource has not been loaded yet.
     */
    public static int soundIntroId = -1;
    public static int soundButtonsId = -1;
    public static int soundMessageId = -1;
    public static int soundBubbleId = -1;
    public static int soundBlockedId = -1;
    public static int soundTopTabsId = -1;

    /**
     * Calling it again replaces the pool, while the sample-ID fields keep their old values.
     */
    public static void init() {
        soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC,0);
    }

    public static void playIntroSound(final Context cxt) {
        final float volume = getSoundVolume(cxt);

        // On first use the sample cannot play until loading finishes, so playback moves into the
        // load-complete callback. The pool keeps a single listener, so this replaces whatever
        // listener another play method set; each listener plays the sample that finished loading.
        if (soundIntroId < 0) {
            soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
                @Override
                public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                    // The volume is the one captured at this call.
                    soundPool.play(sampleId, volume, volume, 1, 0, 1.0f);
                }
            });
            soundIntroId = soundPool.load(cxt, R.raw.intro, 1);
        }
        else {
            // Plays once (loop 0) at normal rate (1.0) with priority 1, at the same volume on both
            // channels.
            soundPool.play(soundIntroId, volume, volume, 1, 0, 1.0f);
        }
    }

    /**
     * Same load-then-play path as playIntroSound, for the button sound; the popup and other
     * callers trigger it.
     */
    public static void playButtonSound(final Context cxt) {
        final float volume = getSoundVolume(cxt);

        if (soundButtonsId < 0) {
            soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
                @Override
                public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                    soundPool.play(sampleId, volume, volume, 1, 0, 1.0f);
                }
            });
            soundButtonsId = soundPool.load(cxt, R.raw.buttons, 1);
        }
        else {
            soundPool.play(soundButtonsId, volume, volume, 1, 0, 1.0f);
        }
    }

    public static void playMessageSound(final Context cxt) {
        final float volume = getSoundVolume(cxt);

        if (soundMessageId < 0) {
            soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
                @Override
                public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                    soundPool.play(sampleId, volume, volume, 1, 0, 1.0f);
                }
            });
            soundMessageId = soundPool.load(cxt, R.raw.msg, 1);
        }
        else {
            soundPool.play(soundMessageId, volume, volume, 1, 0, 1.0f);
        }
    }

    public static void playBubbleSound(final Context cxt) {
        final float volume = getSoundVolume(cxt);

        if (soundBubbleId < 0) {
            soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
                @Override
                public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                    soundPool.play(sampleId, volume, volume, 1, 0, 1.0f);
                }
            });
            soundBubbleId = soundPool.load(cxt, R.raw.bubble, 1);
        }
        else {
            soundPool.play(soundBubbleId, volume, volume, 1, 0, 1.0f);
        }
    }

    public static void playBlockedSound(final Context cxt) {
        final float volume = getSoundVolume(cxt);

        if (soundBlockedId < 0) {
            soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
                @Override
                public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                    soundPool.play(sampleId, volume, volume, 1, 0, 1.0f);
                }
            });
            soundBlockedId = soundPool.load(cxt, R.raw.blocked, 1);
        }
        else {
            soundPool.play(soundBlockedId, volume, volume, 1, 0, 1.0f);
        }
    }

    /**
     * Same load-then-play path, for the sound IxtaFenTopTabs plays on every tab tap.
     */
    public static void playTopTabsSound(final Context cxt) {
        final float volume = getSoundVolume(cxt);

        if (soundTopTabsId < 0) {
            soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
                @Override
                public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                    soundPool.play(sampleId, volume, volume, 1, 0, 1.0f);
                }
            });
            soundTopTabsId = soundPool.load(cxt, R.raw.toptabs, 1);
        }
        else {
            soundPool.play(soundTopTabsId, volume, volume, 1, 0, 1.0f);
        }
    }

    /**
     * Returns the music stream's current level as a fraction of its maximum, in the 0 to 1 range
     * that SoundPool.play expects. For example, level 5 of a maximum of 15 gives 5 / 15 ≈ 0.33.
     */
    public static float getSoundVolume(Context cxt) {
        AudioManager audioManager = (AudioManager) cxt.getSystemService(Context.AUDIO_SERVICE);
        // Both values are read as floats so the division is not integer division, which would give
        // 0 for anything below the maximum.
        float actualVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        float maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        return actualVolume / maxVolume;
    }
}
