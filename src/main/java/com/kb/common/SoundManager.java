package com.kb.common;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Build;
import android.os.Vibrator;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Plays the core's sounds from the app's assets: music streams through a MediaPlayer each, effects
 * are short samples in one SoundPool. Music ids are negative, so they never meet SoundPool's
 * positive sample ids.
 */
public class SoundManager {
    /**
     * At most eight effects sound at once. SoundPool decides which stream gives way when a ninth
     * starts.
     */
    private static final String TAG = "SoundManager";
    private static final int MAX_STREAMS = 8;

    /**
     * Set by the constructor, so the manager built last is the one reached through here.
     */
    public static SoundManager Instance = null;

    private final Activity mActivity;
    final SoundPool mSoundPool;
    final Map<Integer, MediaPlayer> mMusic = new HashMap<>();
    /** The stream each sample last played on, so stop can find it. */
    private final Map<Integer, Integer> mStreams = new HashMap<>();
    /** Music that suspend paused, and only that, goes on in resume. */
    private final List<MediaPlayer> mSuspended = new ArrayList<>();
    /**
     * Counts down from 0, so the first music id is -1 and the next is -2. A failed load's 0 never
     * collides with either kind of id.
     */
    private int mLastMusicId = 0;

    public SoundManager(Activity activity) {
        mActivity = activity;
        // The builder with AudioAttributes needs API 21. Older releases take a stream type
        // instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mSoundPool = new SoundPool.Builder()
                    .setMaxStreams(MAX_STREAMS)
                    .setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_GAME).build())
                    .build();
        } else {
            mSoundPool = new SoundPool(MAX_STREAMS, AudioManager.STREAM_MUSIC, 0);
        }
        Instance = this;
    }

    /**
     * Returns the sound's id, or 0 when the asset cannot be read.
     */
    public synchronized int loadSound(String filePath, boolean isMusic) {
        try {
            // openFd throws for an asset stored compressed, and that load then returns 0.
            AssetFileDescriptor afd = mActivity.getAssets().openFd(filePath);
            try {
                if (!isMusic)
                    return mSoundPool.load(afd, 1);
                MediaPlayer player = new MediaPlayer();
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                player.prepare();
                mMusic.put(--mLastMusicId, player);
                return mLastMusicId;
            } finally {
                // Closed on every path: after loading, after a failed prepare, and on the early
                // return for effects.
                afd.close();
            }
        } catch (IOException e) {
            Log.e(TAG, "Sound " + filePath + " not loaded", e);
            return 0;
        }
    }

    public synchronized void play(int soundID, float leftVolume, float rightVolume, boolean looping) {
        MediaPlayer player = mMusic.get(soundID);
        if (player != null) {
            player.setVolume(leftVolume, rightVolume);
            player.setLooping(looping);
            player.start();
        } else {
            // A loop count of -1 repeats until stopped and 0 plays once; the rate of 1f is normal
            // speed. Playing the same sample again replaces its stored stream, so stop reaches
            // only the latest one.
            mStreams.put(soundID, mSoundPool.play(soundID, leftVolume, rightVolume, 1, looping ? -1 : 0, 1f));
        }
    }

    public synchronized void stop(int soundID) {
        MediaPlayer player = mMusic.get(soundID);
        if (player != null) {
            // A stopped MediaPlayer must be prepared again; pausing at the start keeps it ready.
            if (player.isPlaying())
                player.pause();
            player.seekTo(0);
            // Stopped music must not restart in resume.
            mSuspended.remove(player);
        } else {
            // Removed, so a second stop of the same sample does nothing.
            Integer stream = mStreams.remove(soundID);
            if (stream != null)
                mSoundPool.stop(stream);
        }
    }

    public void vibrate() {
        Vibrator vibrator = (Vibrator) mActivity.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null)
            vibrator.vibrate(100);
    }

    public synchronized void suspend() {
        // autoResume later restarts only the streams this paused.
        mSoundPool.autoPause();
        for (MediaPlayer player : mMusic.values()) {
            if (player.isPlaying()) {
                player.pause();
                // Only music that was actually playing is recorded, so resume never starts a track
                // that was idle.
                mSuspended.add(player);
            }
        }
    }

    public synchronized void resume() {
        mSoundPool.autoResume();
        for (MediaPlayer player : mSuspended)
            player.start();
        // Emptied so that a second resume without a suspend starts nothing.
        mSuspended.clear();
    }
}
