/*
 * Extends MediaPlayer so that a VideoSurfaceView shows the video, attaching the display through
 * the surface holder callbacks and forwarding playback events to a single SERIPlayerListener. The
 * constructor hides the view and resets the player. prepareVideo then sets the source and prepares
 * asynchronously. onPrepared sizes and reveals the view and starts playback, and onCompletion
 * hides the view again. isPrepared gates playVideo and seekToPosition, while isSurfaceDestroyed
 * blocks view visibility changes while no surface exists.
 */
package org.cydavio.player;

import android.content.Context;
import android.media.MediaPlayer;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;

import java.io.IOException;

import org.cydavio.log.DebugLogger;
import org.cydavio.network.data.PlayItem;
import org.cydavio.view.VideoSurfaceView;

public class SERIPlayer extends MediaPlayer implements
		SurfaceHolder.Callback, MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
		MediaPlayer.OnBufferingUpdateListener {

	private static final String TAG = SERIPlayer.class.getSimpleName();

	// properties
	private ViewGroup parent;
	private Context context;
	/**
	 * Set true only by onPrepared and false only by clear.
	 */
	private boolean isPrepared = false;
	/**
	 * Starts false, so before any surface callback the view is treated as usable.
	 */
	private boolean isSurfaceDestroyed = false;

	private PlayItem playItem;

	private VideoSurfaceView surfaceView = null;
	private SurfaceHolder surfaceHolder = null;

	private SERIPlayerListener mSERIPlayerListener;

	public interface SERIPlayerListener {
		void onVideoStarted();

		void onVideoStopped();

		void onVideoPaused();

		void onVideoPrepared();

		void onVideoFinished();

		void onVolumeChanged(int volume);

		void onBufferingUpdate(int percent);

		void onError(int what);
	}

	public void setSERIPlayerListener(SERIPlayerListener listener) {
		mSERIPlayerListener = listener;
	}

	public SERIPlayer(Context context, VideoSurfaceView surfaceView,
			PlayItem item) {
		super();

		this.context = context;
		this.surfaceView = surfaceView;
		this.playItem = item;

		// The view starts hidden, and a SurfaceView creates its surface when it becomes visible.
		// surfaceCreated, and so setDisplay, therefore normally follow showSurfaceView in
		// onPrepared.
		surfaceView.setVisibility(View.GONE);
		surfaceHolder = surfaceView.getHolder();
		surfaceHolder.addCallback(this);
		surfaceHolder.setKeepScreenOn(true);

		initPlayer();
	}

	private void initPlayer() {

		// On a fresh player nothing is playing, so this only resets it to the idle state that
		// setDataSource needs.
		clear();

		setOnPreparedListener(this);
		setOnCompletionListener(this);
		setOnErrorListener(this);
		setOnBufferingUpdateListener(this);
	}

	/**
	 * A path that can't be opened goes to the listener's onError; a failed prepareAsync is only
	 * logged. On success, onPrepared runs later and starts playback itself.
	 */
	public void prepareVideo(String videoPath) {
		try {
			// setDataSource needs the idle state, so reusing the player means calling clear()
			// first. The IllegalStateException it throws otherwise is not caught here.
			setDataSource(videoPath);
		} catch (IOException e) {
			e.printStackTrace();
			DebugLogger.e(TAG, "setDataSource error: " + e.getMessage());
			// Reports the failure through the same path as MediaPlayer errors, with
			// MEDIA_ERROR_UNKNOWN as the code the listener receives.
			onError(this, MEDIA_ERROR_UNKNOWN, MEDIA_ERROR_IO);
			return;
		}

		try {
			prepareAsync();
		} catch (Exception e) {
			DebugLogger.e(TAG, "prepareAsync error: " + e.getMessage());
		}
	}

	public void clear() {

		if (this.isPlaying()) {
			stop();
		}

		if (isPrepared) {
			isPrepared = false;
		}

		reset();
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		DebugLogger.e(TAG, "onPrepared");
		isPrepared = true;

		if (surfaceView != null && !isSurfaceDestroyed) {

			surfaceView.setVideoSize(getVideoWidth(), getVideoHeight());
			showSurfaceView();
		}

		if (mSERIPlayerListener != null) {
			mSERIPlayerListener.onVideoPrepared();
		}

		// Playback starts as soon as preparation finishes; callers do not need to call playVideo
		// themselves.
		playVideo();
	}

	public void playVideo() {
		if (isPrepared) {
			start();
			if (mSERIPlayerListener != null) {
				mSERIPlayerListener.onVideoStarted();
			}
		}
	}

	public void pauseVideo() {
		if (isPlaying()) {
			pause();
			if (mSERIPlayerListener != null) {
				mSERIPlayerListener.onVideoPaused();
			}
		}
	}

	/**
	 * Pauses rather than stopping, so the player stays prepared and playVideo can resume from the
	 * start. The listener is told even if nothing was playing.
	 */
	public void stopVideo() {
		if (isPlaying()) {
			pause();
		}

		if (mSERIPlayerListener != null) {
			mSERIPlayerListener.onVideoStopped();
		}

		// Runs whether or not the player is prepared, unlike seekToPosition.
		seekTo(0);
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		DebugLogger.e(TAG, "onCompletion");
		if (mSERIPlayerListener != null) {
			mSERIPlayerListener.onVideoFinished();
		}

		if (!isSurfaceDestroyed) {
			hideSurfaceView();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		DebugLogger.e(TAG, "onError");
		if (mSERIPlayerListener != null) {
			mSERIPlayerListener.onError(what);
		}

		// Returning false makes MediaPlayer call onCompletion next, so the listener also gets
		// onVideoFinished after an error.
		return false;
	}

	public void seekToPosition(int position) {
		if (isPrepared) {
			seekTo(position);
		}
	}

	/**
	 * An int overload beside MediaPlayer's two-float setVolume. Callers pass the volume bar's
	 * progress value.
	 */
	public void setVolume(int volume) {
		float v = 0F;
		if (volume != 0) {
			v = (float) Math.pow(2.4, volume);
		}
		// Linear mapping onto the 0 to 1 range of MediaPlayer volume: 19 gives 0.5 and 38 gives
		// 1.0 on both channels.
		v = (float) volume / 38;
		setVolume(v, v);

		if (mSERIPlayerListener != null) {
			mSERIPlayerListener.onVolumeChanged(volume);
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		DebugLogger.e(TAG, "surfaceCreated");
		// The display is attached, and the screen kept on, only while a surface exists;
		// surfaceDestroyed undoes both.
		isSurfaceDestroyed = false;
		surfaceHolder.setKeepScreenOn(true);
		this.setDisplay(surfaceHolder);
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		DebugLogger.e(TAG, "surfaceChanged");

		// Resizes the view whenever the surface's size or format changes; before preparation the
		// video size reported is 0 by 0.
		surfaceView.setVideoSize(getVideoWidth(), getVideoHeight());
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		DebugLogger.e(TAG, "surfaceDestroyed");
		isSurfaceDestroyed = true;

		surfaceHolder.setKeepScreenOn(false);
		// Detaching the display stops the player from drawing to a surface that no longer exists;
		// playback itself is not paused.
		this.setDisplay(null);
	}

	public void hideSurfaceView() {
		if (isSurfaceDestroyed)
			return;

		if (surfaceView.getVisibility() == View.VISIBLE)
			surfaceView.setVisibility(View.GONE);
	}

	public void showSurfaceView() {

		if (isSurfaceDestroyed)
			return;

		if (surfaceView.getVisibility() != View.VISIBLE)
			surfaceView.setVisibility(View.VISIBLE);

	}

	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) {
		if (mSERIPlayerListener != null) {
			mSERIPlayerListener.onBufferingUpdate(percent);
		}
	}

}
