/*
 * Frame layout view that adds nothing to GonFrameLayout; its three constructors pass code
 * creation, XML inflation and default-style cases straight to the superclass.
 */
package app.ui;

import android.content.Context;
import android.util.AttributeSet;

import com.zenvaria.support.gonzalez.layout.GonFrameLayout;

/**
 * 基础布局视图
 */
public class AppFrameLayout extends GonFrameLayout {

    public AppFrameLayout(Context context) {
        super(context);
    }

    public AppFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AppFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
