/*
 * Clips a FrameLayout and everything it draws to a rounded rectangle inset by its padding. The
 * radius, in dp, comes from the roundCorner attribute or from setRoundCorner. onSizeChanged turns
 * it into a clip path, and draw applies that path around the normal drawing. Set the radius before
 * the view is sized, because the path is rebuilt only on a size change.
 */
package com.zenvaria.xplayer.round;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.newsunshine.turbo.R;

public class RoundCornerLayout extends FrameLayout {

    private Path clipPath;
    private float cornerRadius;
    private RectF clipRect;


    public RoundCornerLayout(Context context) {
        this(context, null);
    }

    public RoundCornerLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RoundCornerLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The radius defaults to 0, which leaves drawing unclipped and allocates nothing.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.RoundCornerLayout);
        setRoundCorner(typedArray.getFloat(R.styleable.RoundCornerLayout_roundCorner, 0.0F));
        typedArray.recycle();
    }

    @Override
    public void draw(Canvas canvas) {
        if (cornerRadius > 0) {
            canvas.save();
            // Intersects the padded rectangle with the rounded path; restore then drops both clips
            // so drawing after this view is unaffected.
            canvas.clipRect(clipRect);
            canvas.clipPath(clipPath);
            super.draw(canvas);
            canvas.restore();
        } else {
            super.draw(canvas);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (cornerRadius > 0) {
            clipRect.left = getPaddingLeft();
            clipRect.top = getPaddingTop();
            clipRect.right = w - getPaddingRight();
            clipRect.bottom = h - getPaddingBottom();

            clipPath.reset();
            clipPath.addRoundRect(clipRect, cornerRadius, cornerRadius, Path.Direction.CW);
        }
    }

    public void setRoundCorner(float roundCorner) {
        // Converts dp to pixels, e.g. 8 at density 2.0 gives 16. The rectangle and path are
        // created once, on the first positive radius, and kept if the radius later returns to 0.
        cornerRadius = roundCorner * getResources().getDisplayMetrics().density;
        if (cornerRadius > 0 && clipPath == null) {
            setWillNotDraw(false);
            clipRect = new RectF();
            clipPath = new Path();
        }
    }
}
