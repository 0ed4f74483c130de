package com.eltanor.aspectratio.video;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

/**
 * This class implements a {@link VideoView} which is shown according to its parent size and video size. It will not be
 * stretched
 */
public class AspectRatioVideoView extends VideoView {
    private int mVideoWidth = 0;
    private int mVideoHeight = 0;

    public AspectRatioVideoView(Context context) {
        this(context, null);
    }

    public AspectRatioVideoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioVideoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Until a positive video size is set, VideoView's own measuring applies.
        if (mVideoWidth > 0 && mVideoHeight > 0) {
            int measureWidth = 0;
            int measureHeight = 0;

            // The ratios use the size the measure specs give, so they hold before the first layout.
            float ratioWidth = (float) mVideoWidth / MeasureSpec.getSize(widthMeasureSpec);
            float ratioHeight = (float) mVideoHeight / MeasureSpec.getSize(heightMeasureSpec);

            // Divides both sides by the larger ratio, so the video fits inside the view's width
            // and height without stretching. For example, a 1920x1080 video in a 960x960 view
            // gives ratios 2 and 1.125, so it measures 960x540.
            if (ratioHeight > ratioWidth) {
                measureHeight = (int) Math.ceil((float) mVideoHeight / ratioHeight);
                measureWidth = (int) Math.ceil((float) mVideoWidth / ratioHeight);
            } else {
                measureHeight = (int) Math.ceil((float) mVideoHeight / ratioWidth);
                measureWidth = (int) Math.ceil((float) mVideoWidth / ratioWidth);
            }

            setMeasuredDimension(measureWidth, measureHeight);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    /**
     * Set video's width and height, this method must be called before use, otherwise aspect ration would not be same
     *
     * @param videoWidth the width you specified
     * @param videoHeight the height you specified
     */
    public void setVideoSize(int videoWidth, int videoHeight) {
        mVideoWidth = videoWidth;
        mVideoHeight = videoHeight;

        getHolder().setFixedSize(mVideoWidth, mVideoHeight);

        // Makes onMeasure run again with the new video size.
        requestLayout();
        invalidate();
    }
}
