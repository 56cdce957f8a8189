/*
 * Builds the playback controls from the video_controller layout and drives a SERIPlayer from them
 * with a play/pause toggle, a stop button, a time seek bar and a pop-up vertical volume bar. The
 * inflated layout returned by getView is what gets shown, and this View is passed as the parent
 * for the pop-up's showAtLocation. Controls do nothing until setPlayer is called. The owner pushes
 * duration and position in through initSeekBar and updateSeekBar, both in milliseconds.
 * ControllerListener is told true while a seek drag or the volume bar needs the controls kept
 * visible, and false afterwards.
 */
package org.cydavio.player;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Formatter;
import java.util.Locale;

import org.cydavio.R;
import org.cydavio.log.DebugLogger;
import org.cydavio.view.VerticalSeekBar;

public class SERIPlayerController extends View implements
		SeekBar.OnSeekBarChangeListener, View.OnClickListener {

	// properties
	private Context context;
	private SERIPlayer player;

	/**
	 * True from the start to the end of a touch drag on the seek bar.
	 */
	private boolean isSeekbarDrag = false;

	private View controller;
	private ImageButton playButton;
	private ImageButton stopButton;
	private ImageButton volumeButton;
	private TextView currentTimeTextView;
	private TextView durationTimeTextView;
	private SeekBar seekBar;

	private VolumeController volumeController;
	/**
	 * Whether this controller last showed the volume pop-up; the button's selected state is kept
	 * in step with it.
	 */
	private boolean isShowVolumeBar = false;
	/**
	 * Cached pop-up position in pixels, where 0 means not computed yet.
	 */
	private int volumeViewX = 0;
	private int volumeViewY = 0;

	private StringBuilder timeStringBuilder;
	/**
	 * Writes into timeStringBuilder, which timeToString empties before each call so results don't
	 * pile up.
	 */
	private Formatter timeFormatter;

	private ControllerListener controllerListener;

	public interface ControllerListener {
		public void setControllerVisibility(boolean visible);
	}

	public void setControllerListener(ControllerListener listener) {
		controllerListener = listener;
	}

	public SERIPlayerController(Context context) {
		super(context);

		this.context = context;
		initView(context);
	}

	private void initView(Context context) {

		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated with no root, so it is attached nowhere until the owner adds getView() to a
		// parent.
		controller = inflater.inflate(R.layout.video_controller, null);

		// play button
		playButton = controller
				.findViewById(R.id.player_play_btn);
		playButton.setOnClickListener(this);

		// stop button
		stopButton = controller
				.findViewById(R.id.player_stop_btn);
		stopButton.setOnClickListener(this);

		// volume button
		volumeButton = controller
				.findViewById(R.id.player_volume_btn);
		volumeButton.setOnClickListener(this);
		volumeButton.setSelected(isShowVolumeBar);

		// currenttime textview
		currentTimeTextView = controller
				.findViewById(R.id.player_currenttime_txt);

		// totaltime textview
		durationTimeTextView = controller
				.findViewById(R.id.player_totaltime_txt);

		// seekbar
		seekBar = controller.findViewById(R.id.player_seekbar);
		seekBar.setOnSeekBarChangeListener(this);

		// volume controller
		volumeController = new VolumeController(context);

		VerticalSeekBar.OnSeekBarChangeListener volumeSeekBarChangeListener = new VerticalSeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(VerticalSeekBar arg0) {
			}

			@Override
			public void onStartTrackingTouch(VerticalSeekBar arg0) {
			}

			@Override
			public void onProgressChanged(VerticalSeekBar a, int progress,
					boolean fromUser) {

				// Only user drags change the volume, and the raw progress goes to
				// SERIPlayer.setVolume, which divides it by 38.
				if (fromUser && player != null) {
					player.setVolume(progress);
				}
			}
		};

		volumeController.getVolumeBar().setOnSeekBarChangeListener(
				volumeSeekBarChangeListener);

		// time formatter
		timeStringBuilder = new StringBuilder();
		timeFormatter = new Formatter(timeStringBuilder, Locale.getDefault());
	}

	public View getView() {
		return controller;
	}

	public void setPlayer(SERIPlayer player) {
		this.player = player;
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.player_play_btn:
			togglePlayButton();
			break;
		case R.id.player_stop_btn:
			stop();
			break;
		case R.id.player_volume_btn:
			toggleVolumeButton();
			break;
		}
	}

	public void togglePlayButton() {
		if (player != null) {
			// The icon shows the next action: the play icon while paused and the pause icon while
			// playing.
			if (player.isPlaying()) {
				player.pauseVideo();
				showPlayButton(true);
			} else {
				player.playVideo();
				showPlayButton(false);
			}
		}
	}

	public void showPlayButton(boolean show) {
		if (show) {
			playButton.setBackgroundResource(R.drawable.play_btn);
		} else {
			playButton.setBackgroundResource(R.drawable.pause_btn);
		}
	}

	public void stop() {
		if (player != null) {
			player.stopVideo();

			// Matches the seekTo(0) done by stopVideo so the bar and the player agree.
			seekBar.setProgress(0);
			showPlayButton(true);
		}
	}

	private void toggleVolumeButton() {
		// Hides only when the flag and the button state agree; otherwise the pop-up is shown, or
		// shown again.
		if (isShowVolumeBar && volumeButton.isSelected()) {
			hideVolumeBar();
		} else {
			showVolumeBar();
		}

		volumeButton.setSelected(isShowVolumeBar);
		if (controllerListener != null) {
			// Passing true while the volume bar is open keeps the controls on screen until it
			// closes.
			controllerListener.setControllerVisibility(isShowVolumeBar);
		}
	}

	private void setVolumeLocation() {
		if (volumeButton == null) {
			return;
		}

		// Computed once, on first show, so later layout changes are not picked up. Example: 15 dp
		// at density 2.0 is 30 px, and a button left of 100 gives x = 130.
		if (volumeViewX == 0) {
			int size = (int) TypedValue.applyDimension(
					TypedValue.COMPLEX_UNIT_DIP, 15, context.getResources()
							.getDisplayMetrics());
			volumeViewX = volumeButton.getLeft() + size;
		}
		DebugLogger.e("song", "volumeButton.getLeft(): "
				+ volumeButton.getLeft());

		if (volumeViewY == 0) {
			int size = (int) TypedValue.applyDimension(
					TypedValue.COMPLEX_UNIT_DIP, 20, context.getResources()
							.getDisplayMetrics());
			volumeViewY = volumeButton.getTop() + size;
		}
	}

	private void showVolumeBar() {
		isShowVolumeBar = true;

		setVolumeLocation();

		DebugLogger.e("song", "volume: " + getHeight());
		DebugLogger.e("song", "volume: " + getMeasuredHeight());

		// NO_GRAVITY makes x and y offsets from the window's top-left corner.
		volumeController.showAtLocation(this, Gravity.NO_GRAVITY, volumeViewX,
				volumeViewY);
	}

	public void hideVolumeBar() {
		isShowVolumeBar = false;

		// The selected state is reset here too, because clearPlayController calls this without
		// going through toggleVolumeButton.
		volumeButton.setSelected(isShowVolumeBar);

		if (volumeController.isShowing()) {
			volumeController.dismiss();
		}
	}

	public boolean isShowVolumeBar() {
		return isShowVolumeBar;
	}

	public void clearPlayController() {
		if (isShowVolumeBar) {
			hideVolumeBar();
		}
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		// Ignoring changes not made by the user stops updateSeekBar's own setProgress calls from
		// seeking the player back.
		if (fromUser && player != null) {
			player.seekToPosition(progress);
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		isSeekbarDrag = true;
		if (controllerListener != null) {
			controllerListener.setControllerVisibility(isSeekbarDrag);
		}
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		isSeekbarDrag = false;
		if (controllerListener != null) {
			controllerListener.setControllerVisibility(isSeekbarDrag);
		}
	}

	public void setSecondaryProgress(int percent) {
		if (seekBar != null) {
			seekBar.setSecondaryProgress(percent);
		}
	}

	/**
	 * max is the video duration in milliseconds, the same unit that seekToPosition receives from
	 * drags.
	 */
	public void initSeekBar(int max, int currentPosition) {

		if (seekBar != null) {
			seekBar.setMax(max);
			seekBar.setProgress(currentPosition);
		}

		if (durationTimeTextView != null) {
			// The leading slash lets this read as the second half of "current/total".
			durationTimeTextView.setText("/" + timeToString(max));
		}
	}

	public void updateSeekBar(int currentPosition) {

		if (seekBar != null) {
			seekBar.setProgress(currentPosition);
		}

		if (currentTimeTextView != null) {
			currentTimeTextView.setText(timeToString(currentPosition));
		}
	}

	private String timeToString(int milliSeconds) {
		// Example: 125500 ms is 125 s, giving "02:05". Minutes don't wrap into hours, so 3700000
		// ms gives "61:40".
		int seconds = (milliSeconds / 1000) % 60;
		int min = (milliSeconds / 1000) / 60;

		timeStringBuilder.setLength(0);

		// Formatter returns itself, and its toString is the builder's text, emptied just above.
		return timeFormatter.format("%02d:%02d", min, seconds).toString();
	}

	public VolumeController getVolumeController() {
		return volumeController;
	}

}
