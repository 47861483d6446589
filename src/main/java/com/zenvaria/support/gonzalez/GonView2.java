/*
 * Setters and getters for a view's size, margins and padding in design pixels; GonLayoutDelegate
 * has methods with the same signatures that store these values and apply them scaled.
 */
package com.zenvaria.support.gonzalez;

/**
 * A view whose size, margins and padding are given in design pixels (1920x1080) and scaled to the
 * screen.
 */
public interface GonView2 {

    void setGonWidth(int width);

    void setGonHeight(int height);

    void setGonSize(int width, int height);

    void setGonMargin(int margin);

    void setGonMargins(int left, int top, int right, int bottom);

    void setGonMarginLeft(int left);

    void setGonMarginTop(int top);

    void setGonMarginRight(int right);

    void setGonMarginBottom(int bottom);

    void setGonPadding(int padding);

    void setGonPaddings(int left, int top, int right, int bottom);

    void setGonPaddingLeft(int left);

    void setGonPaddingTop(int top);

    void setGonPaddingRight(int right);

    void setGonPaddingBottom(int bottom);

    /**
     * The getters report design values, not scaled pixels; in GonLayoutDelegate an unset size or
     * margin reads as 0.
     */
    int getGonWidth();

    int getGonHeight();

    int getGonMarginLeft();

    int getGonMarginTop();

    int getGonMarginRight();

    int getGonMarginBottom();

    int getGonPaddingLeft();

    int getGonPaddingTop();

    int getGonPaddingRight();

    int getGonPaddingBottom();
}
