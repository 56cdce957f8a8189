/*
 * Callback contract for receiving a video's duration, playback position, buffering percentage and
 * start and pause events.
 */
package org.cydavio.player;

public interface IVideoListener {

	public void updateProgress(int currentPosition);

	public void setProgressMax(int duration);

	public void setSecondaryProgress(int percent);

	public void onVideoStart();

	public void onVideoPause();
}
