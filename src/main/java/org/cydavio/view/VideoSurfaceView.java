/*
 * Keeps the video's size as set by the player and, on measure, shrinks one side of the given
 * bounds so the surface matches the video's aspect ratio.
 */
package org.cydavio.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

/**
 * The surface SERIPlayer draws on. It measures itself to the video's aspect within its bounds.
 */
public class VideoSurfaceView extends SurfaceView {

    private int videoWidth;
    private int videoHeight;

    public VideoSurfaceView(Context context) {
        super(context);
    }

    public VideoSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setVideoSize(int width, int height) {
        videoWidth = width;
        videoHeight = height;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(videoWidth, widthMeasureSpec);
        int height = getDefaultSize(videoHeight, heightMeasureSpec);
        // Until a size is set both values are 0 and the view keeps its default size.
        if (videoWidth > 0 && videoHeight > 0) {
            // Cross-multiplying compares the ratios without division: a 1280 by 720 video in 1080
            // by 1920 bounds gives 2457600 > 777600, so height becomes 1080 * 720 / 1280 = 607.
            if (videoWidth * height > width * videoHeight) {
                height = width * videoHeight / videoWidth;
            } else {
                width = height * videoWidth / videoHeight;
            }
        }
        setMeasuredDimension(width, height);
    }
}
