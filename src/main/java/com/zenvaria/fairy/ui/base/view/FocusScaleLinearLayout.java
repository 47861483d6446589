package com.zenvaria.fairy.ui.base.view;

import android.content.Context;
import android.graphics.Rect;
import android.support.v4.view.t0_2;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import android.support.annotation.Nullable;

/**
 * A LinearLayout made focusable by every constructor, which restyles itself on each focus change.
 */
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
     * This is public and overridable, and it is called from the constructors. An override runs
     * before the subclass's own fields are set.
     */
    public void makeFocusable(){
        setFocusable(true);
    }



    private void animateFocused() {
        t0_2.b(this)
                .q(200)
                .m(1.08f)
                .o(1.08f)
                .a(1f)
                .w();
    }

    private void animateUnfocused() {
        t0_2.b(this)
                .q(200)
                .m(1f)
                .o(1f)
                .a(0.6f)
                .w();
    }

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        // super runs first so focus state and any OnFocusChangeListener are handled before the
        // restyle starts.
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
        if (gainFocus) {
            animateFocused();
        } else {
            animateUnfocused();
        }
    }

}
