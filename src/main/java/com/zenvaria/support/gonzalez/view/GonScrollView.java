package com.zenvaria.support.gonzalez.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * Vertical scroll view of the Gon family; its only subclass (the home's HomeScrollView) uses
 * plain ScrollView members.
 */
public class GonScrollView extends ScrollView {

    public GonScrollView(Context context) {
        super(context);
    }

    public GonScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GonScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
