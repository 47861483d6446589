package com.zenvaria.fairy.control.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * Forwards the three standard View constructors to View and adds no behaviour of its own.
 */
public class ZuiView extends View {

    public ZuiView(Context context) {
        super(context);
    }

    public ZuiView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ZuiView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
