package com.zenvaria.fairy.control.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Forwards the three standard View constructors to ImageView and adds no behaviour of its own.
 */
public class ZuiImageView extends ImageView {

    public ZuiImageView(Context context) {
        super(context);
    }

    public ZuiImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ZuiImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
