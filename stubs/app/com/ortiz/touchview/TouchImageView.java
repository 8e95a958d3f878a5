// Small replacement for MikeOrtiz's TouchImageView (no registry serves it): an ImageView that pinch-zooms up to setMaxZoom and pans.
package com.ortiz.touchview;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.AppCompatImageView;

public class TouchImageView extends AppCompatImageView {
    private float zoom = 1f, maxZoom = 3f, left, top, width, height;
    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector gestureDetector;

    /**
     * This stub has only the Context constructor, so unlike the library, which also has a Context
     * and AttributeSet constructor, it can't be inflated from a layout.
     */
    public TouchImageView(Context context) {
        super(context);
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float ratio = Math.max(1f, Math.min(maxZoom, zoom * detector.getScaleFactor())) / zoom;
                zoom *= ratio;
                left = detector.getFocusX() - (detector.getFocusX() - left) * ratio;
                top = detector.getFocusY() - (detector.getFocusY() - top) * ratio;
                fitImage();
                return true;
            }
        });
        // This stub handles only single taps and drags: unlike the library, a double tap does not
        // zoom and a fling does not keep the image moving.
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) { return performClick(); }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                left -= dx;
                top -= dy;
                fitImage();
                return true;
            }
        });
    }

    public void setMaxZoom(float max) { maxZoom = max; }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        zoom = 1f;
        left = top = Float.NaN;
        fitImage();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitImage();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        return true;
    }

    /** Lets a pager take the swipe only once the zoomed image is panned to that edge. */
    @Override
    public boolean canScrollHorizontally(int direction) {
        return direction < 0 ? left < -0.5f : left + width > getWidth() + 0.5f;
    }

    /** Scales the image to fit the view times the zoom, keeps it centred where smaller than the view and its edges on the view's. */
    private void fitImage() {
        Drawable d = getDrawable();
        if (d == null || getWidth() == 0 || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0) return;
        float scale = Math.min(getWidth() / (float) d.getIntrinsicWidth(), getHeight() / (float) d.getIntrinsicHeight()) * zoom;
        width = d.getIntrinsicWidth() * scale;
        height = d.getIntrinsicHeight() * scale;
        left = place(left, width, getWidth());
        top = place(top, height, getHeight());
        Matrix matrix = new Matrix();
        matrix.setScale(scale, scale);
        matrix.postTranslate(left, top);
        setImageMatrix(matrix);
    }

    private static float place(float position, float size, float viewSize) {
        return size <= viewSize || Float.isNaN(position) ? (viewSize - size) / 2 : Math.max(viewSize - size, Math.min(0, position));
    }
}
