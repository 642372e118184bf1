/*
 * A FrameLayout that clips its own drawing to a rectangle whose four corners each have their own
 * radius. setRadii stores the radii, copies them into the eight-value array that Path.addRoundRect
 * expects and requests a redraw. onDraw builds the rounded path from the measured size and clips
 * the canvas before drawing.
 */
package cashier.popup;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;

/**
 * 四个角可分别设置圆角的布局
 */

public class RoundCornerLayout extends FrameLayout {

    public float radiusTopLeft = 0;
    public float radiusTopRight = 0;
    public float radiusBottomLeft = 0;
    public float radiusBottomRight = 0;
    public final Path clipPath = new Path();
    public final RectF bounds = new RectF();
    /**
     * Four x/y pairs in clockwise order from top-left, as Path.addRoundRect reads them. Each x
     * equals its y, so every corner is a circular arc.
     */
    public final float[] radii = new float[8];

    public RoundCornerLayout(Context context) {
        this(context, null);
    }

    public RoundCornerLayout(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RoundCornerLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // All radius fields are still 0 here, so radii starts zeroed.
        applyRadii();
    }

    @Override
    public final void onDraw(Canvas canvas) {
        // With every radius at 0, no clip is set and the layout draws as a plain rectangle.
        if ((radiusTopLeft > 0) || (radiusTopRight > 0) || (radiusBottomLeft > 0) || (radiusBottomRight > 0)) {
            clipPath.reset();
            bounds.left = 0;
            // Example: a measured size of 300×200 with setRadii(16, 16, 0, 0) clips to 0..300 by
            // 0..200, rounded only at the top corners.
            bounds.right = getMeasuredWidth();
            bounds.top = 0;
            bounds.bottom = getMeasuredHeight();
            clipPath.addRoundRect(bounds, radii, Path.Direction.CW);
            canvas.clipPath(clipPath);
        }
        super.onDraw(canvas);
    }

    public final void setRadii(float topLeft, float topRight, float bottomRight, float bottomLeft) {
        radiusTopLeft = topLeft;
        radiusTopRight = topRight;
        radiusBottomRight = bottomRight;
        radiusBottomLeft = bottomLeft;
        radii[0] = topLeft;
        radii[1] = topLeft;
        radii[2] = topRight;
        radii[3] = topRight;
        radii[4] = bottomRight;
        radii[5] = bottomRight;
        radii[6] = bottomLeft;
        radii[7] = bottomLeft;
        invalidate();
    }

    public final void applyRadii() {
        radii[0] = radiusTopLeft;
        radii[1] = radiusTopLeft;
        radii[2] = radiusTopRight;
        radii[3] = radiusTopRight;
        radii[4] = radiusBottomRight;
        radii[5] = radiusBottomRight;
        radii[6] = radiusBottomLeft;
        radii[7] = radiusBottomLeft;
        // ViewGroups skip onDraw by default. Clearing willNotDraw makes onDraw, and so the clip,
        // run.
        setWillNotDraw(false);
    }
}
