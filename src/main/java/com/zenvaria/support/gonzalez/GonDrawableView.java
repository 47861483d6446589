package com.zenvaria.support.gonzalez;

import android.graphics.drawable.Drawable;

/**
 * A text view whose compound drawables, text size and max size are given in design pixels.
 */
public interface GonDrawableView {

    void setGonLeftDrawable(Drawable drawable, int width, int height, int padding);

    void setGonTopDrawable(Drawable drawable, int width, int height, int padding);

    void setGonRightDrawable(Drawable drawable, int width, int height, int padding);

    void setGonBottomDrawable(Drawable drawable, int width, int height, int padding);

    void setGonTextSize(int size);

    void setGonMaxWidth(int width);

    void setGonMaxHeight(int height);
}
