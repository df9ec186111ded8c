/*
 * ImageView driven by its own Matrix. reset fits the whole drawable, centred, and stores that
 * scale as baseScale. Pinch and double tap scale around the touch point between baseScale and four
 * times baseScale, and a drag moves the image. After each change, fit re-centres any axis where
 * the image is smaller than the view and closes gaps at the edges where it is larger.
 */
package com.misanix.family.view;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * 可缩放的图片：图片先按整屏居中显示，双指缩放（1..4 倍），放大后可拖动，双击在原大和两倍间切换
 */
public class ZoomView extends ImageView {

    private static final float MAX_SCALE = 4f;
    private final Matrix matrix = new Matrix();
    /**
     * The scale at which the whole drawable just fits, which is also the lower zoom bound.
     */
    private float baseScale = 1f;
    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;

    public ZoomView(Context context) {
        this(context, null);
    }

    public ZoomView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoom(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                matrix.postTranslate(-dx, -dy);
                fit();
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // When zoomed in, the factor goes back to baseScale; at baseScale the image
                // doubles, so a base of 0.5 becomes 1.0.
                zoom(getScale() > baseScale ? baseScale / getScale() : 2f, e.getX(), e.getY());
                return true;
            }
        });
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Runs only on size changes, so a relayout at the same size keeps the user's zoom.
        if (changed) {
            reset();
        }
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        reset();
    }

    // 整张图居中放进控件
    private void reset() {
        Drawable d = getDrawable();
        // Skips the work until the view is measured and the drawable has a size; onLayout calls it
        // again later.
        if (d == null || getWidth() == 0 || d.getIntrinsicWidth() <= 0) {
            return;
        }
        // For a 1080x1920 view and a 2160x1440 image, min(0.5, 1.333) = 0.5, and the offset (0,
        // 600) centres the image.
        baseScale = Math.min((float) getWidth() / d.getIntrinsicWidth(), (float) getHeight() / d.getIntrinsicHeight());
        matrix.setScale(baseScale, baseScale);
        matrix.postTranslate((getWidth() - d.getIntrinsicWidth() * baseScale) / 2, (getHeight() - d.getIntrinsicHeight() * baseScale) / 2);
        setImageMatrix(matrix);
    }

    public float getScale() {
        float[] v = new float[9];
        matrix.getValues(v);
        // Reads only the x scale; it equals the y scale because every scale applied here is
        // uniform and there is no rotation.
        return v[Matrix.MSCALE_X];
    }

    private void zoom(float factor, float x, float y) {
        float scale = getScale() * factor;
        // Clamps the factor, not the result; with a base of 0.5, a scale of 1.8 and a factor of
        // 1.5, the result would be 2.7, which exceeds 2.0, so the factor becomes 2.0/1.8.
        if (scale < baseScale) {
            factor = baseScale / getScale();
        } else if (scale > baseScale * MAX_SCALE) {
            factor = baseScale * MAX_SCALE / getScale();
        }
        matrix.postScale(factor, factor, x, y);
        fit();
    }

    // 图比控件小时居中，大时不留白边
    private void fit() {
        Drawable d = getDrawable();
        if (d == null) {
            return;
        }
        RectF r = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        matrix.mapRect(r);
        float dx = 0, dy = 0;
        if (r.width() <= getWidth()) {
            // For a view 1080 wide and a mapped width of 800 with left at 50, dx = 140 - 50 = 90,
            // which centres the image.
            dx = (getWidth() - r.width()) / 2 - r.left;
        } else if (r.left > 0) {
            dx = -r.left;
        } else if (r.right < getWidth()) {
            dx = getWidth() - r.right;
        }
        if (r.height() <= getHeight()) {
            dy = (getHeight() - r.height()) / 2 - r.top;
        } else if (r.top > 0) {
            dy = -r.top;
        } else if (r.bottom < getHeight()) {
            dy = getHeight() - r.bottom;
        }
        matrix.postTranslate(dx, dy);
        setImageMatrix(matrix);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        // 放大后自己处理拖动，不让 ViewPager 翻页
        if (getParent() != null) {
            // The parent can take touches again once the scale is back at baseScale.
            getParent().requestDisallowInterceptTouchEvent(getScale() > baseScale);
        }
        // The event is always consumed, so both detectors see the whole gesture.
        return true;
    }
}
