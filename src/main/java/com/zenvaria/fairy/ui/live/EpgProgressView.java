/*
 * Draws a rounded progress bar made of a full-width track and a fill whose width is the progress
 * fraction of the view's width, with colours switched by the focused drawable state. setProgress
 * stores the fraction and toggles visibility; a negative value hides the bar and skips drawing.
 */
package com.zenvaria.fairy.ui.live;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.zenvaria.fairy.ui.widget.ImageViewUtils;
import com.zenvaria.support.gonzalez.view.GonView;

/** Rounded EPG progress bar whose track and fill colours depend on focus. */
public class EpgProgressView extends GonView {
    private float progressPer = -1f;
    private final Paint paint = new Paint(1);
    private final RectF rect = new RectF();
    public EpgProgressView(Context c) { super(c); }
    public EpgProgressView(Context c, AttributeSet a) { super(c, a); }
    public EpgProgressView(Context c, AttributeSet a, int d) { super(c, a, d); }

    private boolean isFocusedState() {
        for (int s : getDrawableState())
            if (s == android.R.attr.state_focused) return true;
        return false;
    }

    @Override
    protected void drawableStateChanged() { super.drawableStateChanged(); invalidate(); }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (progressPer < 0) return;
        float w = getWidth(), h = getHeight(), r = h / 2f;
        boolean focused = isFocusedState();
        // Track
        paint.setColor(focused ? 0x33141618 : 0x26FFFFFF);
        rect.set(0, 0, w, h);
        canvas.drawRoundRect(rect, r, r, paint);
        // Fill
        paint.setColor(focused ? ImageViewUtils.colorSurfaceHigh : ImageViewUtils.colorAccent);
        // The fill is never narrower than the height, so small progress still draws a circle: on a
        // 200x10 view, 0.03 gives 6px, which is widened to 10px.
        rect.set(0, 0, Math.max(h, w * progressPer), h);
        canvas.drawRoundRect(rect, r, r, paint);
    }

    public void setProgress(float p) {
        progressPer = p;
        setVisibility(p < 0 ? INVISIBLE : VISIBLE);
        invalidate();
    }
}
