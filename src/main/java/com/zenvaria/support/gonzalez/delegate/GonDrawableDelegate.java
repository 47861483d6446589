/*
 * Provides the operations of GonDrawableView on top of GonLayoutDelegate's view. Each drawable
 * setter scales the drawable's bounds and the padding with ScreenScaler, then replaces one slot of
 * the TextView's compound drawables and keeps the other three.
 */
package com.zenvaria.support.gonzalez.delegate;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.TextView;

import com.zenvaria.fairy.util.ScreenScaler;

/**
 * GonLayoutDelegate for text views: compound drawables, text size and max size in design pixels.
 * On a view that is not a TextView these do nothing.
 */
public class GonDrawableDelegate extends GonLayoutDelegate {

    public GonDrawableDelegate(View view) {
        super(view);
    }

    /**
     * index is the slot in getCompoundDrawables order: 0 left, 1 top, 2 right, 3 bottom.
     */
    private void setDrawable(int index, Drawable drawable, int width, int height, int padding) {
        if (!(view instanceof TextView)) {
            return;
        }
        TextView textView = (TextView) view;
        if (drawable != null) {
            // setCompoundDrawables draws with the bounds already on each drawable, so they must be
            // set first; a null drawable simply clears its slot.
            drawable.setBounds(0, 0, ScreenScaler.scaleWidth(width), ScreenScaler.scaleHeight(height));
        }
        Drawable[] drawables = textView.getCompoundDrawables();
        drawables[index] = drawable;
        textView.setCompoundDrawables(drawables[0], drawables[1], drawables[2], drawables[3]);
        // The padding is one value shared by all four drawables, so the last setter called decides
        // it for every side.
        textView.setCompoundDrawablePadding(ScreenScaler.scaleWidth(padding));
    }

    public void setGonLeftDrawable(Drawable drawable, int width, int height, int padding) {
        setDrawable(0, drawable, width, height, padding);
    }

    public void setGonTopDrawable(Drawable drawable, int width, int height, int padding) {
        setDrawable(1, drawable, width, height, padding);
    }

    public void setGonRightDrawable(Drawable drawable, int width, int height, int padding) {
        setDrawable(2, drawable, width, height, padding);
    }

    public void setGonBottomDrawable(Drawable drawable, int width, int height, int padding) {
        setDrawable(3, drawable, width, height, padding);
    }

    public void setGonTextSize(int size) {
        // Unlike the setters around it, this has no TextView check of its own here.
        ScreenScaler.setScaledTextSize(view, size);
    }

    public void setGonMaxWidth(int width) {
        if (view instanceof TextView) {
            ((TextView) view).setMaxWidth(ScreenScaler.scaleWidth(width));
        }
    }

    public void setGonMaxHeight(int height) {
        if (view instanceof TextView) {
            ((TextView) view).setMaxHeight(ScreenScaler.scaleHeight(height));
        }
    }
}
