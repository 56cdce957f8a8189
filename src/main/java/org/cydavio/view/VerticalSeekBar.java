/*
 * Lays out, draws and takes touches as a SeekBar turned a quarter turn: measuring and size changes
 * swap width and height, drawing rotates the canvas, and touches map the vertical position to
 * progress here. Touch handling reports only to the listener set through the overload taking this
 * class's own interface.
 */
package org.cydavio.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

/**
 * A SeekBar drawn and dragged bottom to top. Drags go to its own OnSeekBarChangeListener with
 * fromUser true.
 */
public class VerticalSeekBar extends SeekBar {

    public interface OnSeekBarChangeListener {
        void onProgressChanged(VerticalSeekBar seekBar, int progress, boolean fromUser);

        void onStartTrackingTouch(VerticalSeekBar seekBar);

        void onStopTrackingTouch(VerticalSeekBar seekBar);
    }

    private OnSeekBarChangeListener onSeekBarChangeListener;

    public VerticalSeekBar(Context context) {
        super(context);
    }

    public VerticalSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnSeekBarChangeListener(OnSeekBarChangeListener listener) {
        onSeekBarChangeListener = listener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The parent is told the swapped size, so it lays out the track along the view's height.
        super.onSizeChanged(h, w, oldh, oldw);
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        // The parent measures with the specs swapped, and the result is swapped back so the view
        // is tall where the bar is long.
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        // Rotating by -90 degrees and shifting by the height puts the bar's start at the bottom
        // and its end at the top.
        canvas.rotate(-90);
        canvas.translate(-getHeight(), 0);
        super.onDraw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (onSeekBarChangeListener != null) {
                    onSeekBarChangeListener.onStartTrackingTouch(this);
                }
                // falls through: the touch point sets the progress too
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                // Progress counts up from the bottom: with max 100 and a height of 200, a touch at
                // y 50 gives 100 - 100 * 50 / 200 = 75.
                setProgress(getMax() - (int) (getMax() * event.getY() / getHeight()));
                // Re-runs the size handling with the current size so the bar is laid out again for
                // the new progress.
                onSizeChanged(getWidth(), getHeight(), 0, 0);
                if (onSeekBarChangeListener != null) {
                    onSeekBarChangeListener.onProgressChanged(this, getProgress(), true);
                }
                if (event.getAction() == MotionEvent.ACTION_UP && onSeekBarChangeListener != null) {
                    onSeekBarChangeListener.onStopTrackingTouch(this);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                if (onSeekBarChangeListener != null) {
                    onSeekBarChangeListener.onStopTrackingTouch(this);
                }
                break;
        }
        // Every touch is consumed while enabled, cancels included.
        return true;
    }
}
