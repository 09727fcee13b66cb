/*
 * Image view that clips its drawing to a rectangle with separately rounded corners. Radii are read
 * from the RoundCornerImageView styleable at construction, width and height are cached in
 * onLayout, and onDraw uses both to clip the canvas before the image is drawn. Until the first
 * layout the cached height is 0, so no clipping happens.
 */
package com.callatra.scala.extenders;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Path;
import android.os.Build;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.View;

import com.callatra.scala.R;

public class RoundImageView extends AppCompatImageView {

    private float width;
    private float height;
    /**
     * 0 marks a corner radius as unset; such corners take the general radius.
     */
    private int defaultOffset = 0;
    private int defaultRadius;
    private int topLeft;
    private int topRight;
    private int bottomRight;
    private int bottomLeft;

    /**
     * Chains to the two-argument constructor, which chains to the three-argument one, so
     * initAttributes runs three times here and twice in the two-argument form; each run reads the
     * same attributes and sets the same fields.
     */
    public RoundImageView(Context context) {
        this(context, null);
        initAttributes(context, null);
    }

    public RoundImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        initAttributes(context, attrs);
    }

    public RoundImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttributes(context, attrs);
    }

    private void initAttributes(Context context, AttributeSet attrs) {
        // Below API 18, clipPath is not supported on hardware-accelerated canvases, so there the
        // view draws in a software layer.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            this.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.RoundCornerImageView);
        defaultRadius = array.getDimensionPixelOffset(R.styleable.RoundCornerImageView_radius, defaultOffset);
        topLeft = array.getDimensionPixelOffset(R.styleable.RoundCornerImageView_left_top_radius, defaultOffset);
        topRight = array.getDimensionPixelOffset(R.styleable.RoundCornerImageView_right_top_radius, defaultOffset);
        bottomRight = array.getDimensionPixelOffset(R.styleable.RoundCornerImageView_right_bottom_radius, defaultOffset);
        bottomLeft = array.getDimensionPixelOffset(R.styleable.RoundCornerImageView_left_bottom_radius, defaultOffset);
        // A per-corner radius of 0, whether unset or written as 0, falls back to radius: a radius
        // of 16px with only left_top_radius set to 4px gives corners of 4, 16, 16 and 16.
        if (defaultOffset == topLeft) { topLeft = defaultRadius; }
        if (defaultOffset == topRight) { topRight = defaultRadius; }
        if (defaultOffset == bottomRight) { bottomRight = defaultRadius; }
        if (defaultOffset == bottomLeft) { bottomLeft = defaultRadius; }
        array.recycle();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // topSpace is the horizontal room the corners need and is compared with width; leftSpace
        // is the vertical room and is compared with height. With topLeft 20, topRight 10,
        // bottomRight 0 and bottomLeft 5 they are 30 and 25, so a 100×100 view clips and a view 28
        // wide draws unclipped.
        int topSpace = Math.max(topLeft, bottomLeft) + Math.max(topRight, bottomRight);
        int leftSpace = Math.max(topLeft, topRight) + Math.max(bottomLeft, bottomRight);
        if (width >= topSpace && height > leftSpace) {
            Path path = new Path();
            // Top left
            path.moveTo(topLeft, 0);
            // Top right
            path.lineTo(width - topRight, 0);
            // Each corner is a quadratic curve whose control point is the corner itself, which
            // gives a rounded curve rather than an exact circular arc.
            path.quadTo(width, 0, width, topRight);
            // Bottom right
            path.lineTo(width, height - bottomRight);
            path.quadTo(width, height, width - bottomRight, height);
            // Bottom left
            path.lineTo(bottomLeft, height);
            path.quadTo(0, height, 0, height - bottomLeft);
            // Return to the start
            path.lineTo(0, topLeft);
            path.quadTo(0, 0, topLeft, 0);

            // Clipping before super.onDraw keeps the image drawing inside the path.
            canvas.clipPath(path);
        }
        super.onDraw(canvas);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Cached for onDraw, and refreshed only when layout runs.
        width = this.getWidth();
        height = this.getHeight();
    }
}
