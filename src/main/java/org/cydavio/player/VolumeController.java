/*
 * Shows a volume slider in a popup window. The slider is a vertical seek bar inflated from the
 * volume_controller layout, and its progress value is the volume. The background drawable's
 * intrinsic size is reported as the popup's width and height, so callers can size or position the
 * window from it. Callers push the current level in and read it back through getVolume.
 */
package org.cydavio.player;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.PopupWindow;

import org.cydavio.R;
import org.cydavio.view.VerticalSeekBar;

public class VolumeController extends PopupWindow {

	private View controller;
	private Drawable drawable;
	private VerticalSeekBar volumeBar = null;
	private SERIPlayer player = null;

	public VolumeController(Context context) {
		super(context);

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		controller = inflater.inflate(R.layout.volume_controller, null);
		volumeBar = controller.findViewById(R.id.volume_bar);

		setContentView(controller);

		// The same drawable is both the window background and the source of getViewWidth and
		// getViewHeight.
		drawable = context.getResources().getDrawable(R.drawable.volume_bg);
		volumeBar.setThumbOffset(4);
		// The slider uses a default range of 0 to 38 until setMaxVolume replaces it.
		volumeBar.setMax(38);

		setBackgroundDrawable(drawable);
	}

	public void setMaxVolume(int maxVolume) {
		volumeBar.setMax(maxVolume);
	}

	/**
	 * Same effect as setCurVol; both set the slider progress.
	 */
	public void setCurVolume(int curVol) {
		volumeBar.setProgress(curVol);
	}

	public int getViewWidth() {
		return drawable.getIntrinsicWidth();
	}

	public int getViewHeight() {
		return drawable.getIntrinsicHeight();
	}

	public void setCurVol(int curVol) {
		volumeBar.setProgress(curVol);
	}

	/**
	 * Returns the slider position, which changes when the user drags it.
	 */
	public int getVolume() {
		return volumeBar.getProgress();
	}

	public VerticalSeekBar getVolumeBar() {
		return volumeBar;
	}
}
