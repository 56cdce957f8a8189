/*
 * Wraps one MediaPlayer for audio items, gating every playback call on isPrepared so calls made
 * before preparation finishes, or after an error or reset, do nothing or return 0. A caller sets
 * the item, calls init to reset the player, then prepare; play works once the prepared broadcast
 * has gone out. Bound clients get the service itself through AudioServiceBinder, while the
 * notification's buttons arrive through onStartCommand.
 */
package org.cydavio.player.audio;

import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.IBinder;

import java.io.IOException;

import org.cydavio.log.DebugLogger;

/**
 * Plays one AudioItem at a time in the background. What the player does is broadcast as
 * CYDAVIO_BROADCAST_AUDIO_*, and NotificationPlayer shows it; the notification's buttons come
 * back as the actions CYDAVIO_AUDIO_TOGGLE_PLAY and CYDAVIO_AUDIO_CLOSE.
 */
public class SERIAudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    private static final String TAG = SERIAudioService.class.getSimpleName();

    private final IBinder mBinder = new AudioServiceBinder();
    private MediaPlayer mMediaPlayer;
    /**
     * True only from onPrepared until the next reset or error; every method below that needs a
     * prepared player checks it.
     */
    private boolean isPrepared = false;
    private AudioItem mAudioItem;
    private NotificationPlayer mNotificationPlayer;

    public class AudioServiceBinder extends Binder {
        public SERIAudioService getService() {
            return SERIAudioService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mMediaPlayer = new MediaPlayer();
        mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mMediaPlayer.setOnPreparedListener(this);
        mMediaPlayer.setOnCompletionListener(this);
        mMediaPlayer.setOnErrorListener(this);
        mNotificationPlayer = new NotificationPlayer(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is ignored; START_NOT_STICKY keeps the system from restarting the service
        // with no pending command.
        if (intent != null) {
            if ("CYDAVIO_AUDIO_TOGGLE_PLAY".equals(intent.getAction())) {
                // Toggle reads the live state, so a press before preparation tries play, which
                // does nothing until onPrepared.
                if (isPlaying()) {
                    pause();
                } else {
                    play();
                }
            } else if ("CYDAVIO_AUDIO_CLOSE".equals(intent.getAction())) {
                // Close resets the player and drops the notification before telling the app, so
                // receivers see a stopped service.
                clear();
                sendAudioBroadcast(new Intent("CYDAVIO_BROADCAST_AUDIO_CLOSE"));
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        mMediaPlayer.release();
        super.onDestroy();
    }

    public void setAudioItem(AudioItem audioItem) {
        mAudioItem = audioItem;
    }

    public AudioItem getAudioItem() {
        return mAudioItem;
    }

    /**
     * reset returns the MediaPlayer to its idle state, which setDataSource needs; preparing a used
     * player without init throws and is reported as an error.
     */
    public void init() {
        isPrepared = false;
        mMediaPlayer.reset();
    }

    /**
     * Prepares the item's audioPlayUrl asynchronously; CYDAVIO_BROADCAST_AUDIO_PREPARED follows.
     */
    public void prepare() {
        try {
            mMediaPlayer.setDataSource(mAudioItem.getAudioPlayUrl());
            mMediaPlayer.prepareAsync();
        } catch (IOException | IllegalStateException e) {
            DebugLogger.e(TAG, "prepare error: " + e.getMessage());
            onError(mMediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        }
    }

    public void play() {
        if (isPrepared) {
            mMediaPlayer.start();
            sendAudioBroadcast(new Intent("CYDAVIO_BROADCAST_AUDIO_PLAY"));
            // Each state change refreshes the notification as well as broadcasting it.
            mNotificationPlayer.updateNotificationPlayer();
        }
    }

    public void pause() {
        if (isPrepared) {
            mMediaPlayer.pause();
            sendAudioBroadcast(new Intent("CYDAVIO_BROADCAST_AUDIO_PAUSE"));
            mNotificationPlayer.updateNotificationPlayer();
        }
    }

    public boolean isPlaying() {
        return isPrepared && mMediaPlayer.isPlaying();
    }

    public void seekToPosition(int position) {
        if (isPrepared) {
            mMediaPlayer.seekTo(position);
        }
    }

    /**
     * Reports 0 until prepared, and again after a reset or error.
     */
    public int getDuration() {
        return isPrepared ? mMediaPlayer.getDuration() : 0;
    }

    public int getCurrentPosition() {
        return isPrepared ? mMediaPlayer.getCurrentPosition() : 0;
    }

    public void clear() {
        init();
        mNotificationPlayer.removeNotificationPlayer();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Preparation only marks the player ready and announces it; starting playback is left to
        // whoever receives the broadcast.
        isPrepared = true;
        sendAudioBroadcast(new Intent("CYDAVIO_BROADCAST_AUDIO_PREPARED"));
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        sendAudioBroadcast(new Intent("CYDAVIO_BROADCAST_AUDIO_COMPLETION"));
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        isPrepared = false;
        sendAudioBroadcast(new Intent("CYDAVIO_BROADCAST_AUDIO_ERROR")
                .putExtra("what", String.valueOf(what))
                .putExtra("extra", String.valueOf(extra)));
        // Handled here, so MediaPlayer does not report a completion as well.
        return true;
    }

    private void sendAudioBroadcast(Intent intent) {
        // Limiting the broadcast to this package keeps it inside the app.
        sendBroadcast(intent.setPackage(getPackageName()));
    }
}
