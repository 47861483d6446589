/*
 * Makes a LinearLayout a focusable remote-control target that grows and brightens when it gains
 * focus, and shrinks back and dims when it loses it. Each constructor ends by enabling focus, and
 * onFocusChanged picks one of two 200 ms ViewCompat animations that run on the view itself.
 */
package com.zenvaria.fairy.ui.base.view;

import android.content.Context;
import android.graphics.Rect;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import android.support.annotation.Nullable;

public class FocusScaleLinearLayout extends LinearLayout{

    public FocusScaleLinearLayout(Context context) {
        super(context);
        makeFocusable();
    }

    public FocusScaleLinearLayout(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        makeFocusable();
    }

    public FocusScaleLinearLayout(Context context, @Nullable AttributeSet attrs,
                                  int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        makeFocusable();
    }

    public FocusScaleLinearLayout(Context context, AttributeSet attrs,
                                 int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        makeFocusable();
    }

    /**
     * Public so callers can turn focus back on; every constructor calls it, so the layout can take
     * focus without an XML attribute.
     */
    public void makeFocusable(){
        setFocusable(true);
    }



    /**
     * Scales to 108% and full opacity; a new animation on the same properties replaces one still
     * running, so quick focus changes reverse smoothly.
     */
    private void animateFocused() {
        ViewCompat.animate(this)
                .setDuration(200)
                .scaleX(1.08f)
                .scaleY(1.08f)
                .alpha(1f)
                .start();
    }

    /**
     * Restores 1x scale but leaves alpha at 0.6, so the view stays fully opaque until it first
     * loses focus.
     */
    private void animateUnfocused() {
        ViewCompat.animate(this)
                .setDuration(200)
                .scaleX(1f)
                .scaleY(1f)
                .alpha(0.6f)
                .start();
    }

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
        if (gainFocus) {
            animateFocused();
        } else {
            animateUnfocused();
        }
    }

}
