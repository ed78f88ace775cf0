/*
 * Stand-in for PhotoView (com.github.chrisbanes), which no registry serves: an ImageView that
 * zooms by a double tap (1x, then 2x, then back).
 */
package com.github.chrisbanes.photoview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * A double tap toggles the whole view between 1x and 2x, with no pinch or drag, whereas PhotoView
 * zooms the image through three scales.
 */
public class PhotoView extends ImageView {
    private float scale = 1f;
    private final GestureDetector detector;

    public PhotoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PhotoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                setScale(scale == 1f ? 2f : 1f);
                return true;
            }
        });
    }

    private void setScale(float scale) {
        this.scale = scale;
        setScaleX(scale);
        setScaleY(scale);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return detector.onTouchEvent(event) || super.onTouchEvent(event);
    }
}
