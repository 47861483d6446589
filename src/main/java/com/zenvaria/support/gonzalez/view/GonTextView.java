/*
 * Gives a TextView explicit width, height, margin, padding, max size and text size values, plus
 * sized drawables on each of its four sides. The view keeps no sizing state: each Gon call
 * forwards to a GonDrawableDelegate bound to this view. The constructors first build the delegate
 * and then hand it the XML attributes. When layout params change, the delegate sees them before
 * the framework stores them.
 */
package com.zenvaria.support.gonzalez.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenvaria.support.gonzalez.delegate.GonDrawableDelegate;

import com.zenvaria.support.gonzalez.GonDrawableView;
import com.zenvaria.support.gonzalez.GonView2;

/**
 * {@link TextView} compatible with gonzalez
 */

public class GonTextView extends TextView implements GonView2, GonDrawableView {
    /**
     * A GonDrawableDelegate, so it covers the drawable, text size and max size calls as well as
     * the layout values; it is null until the constructor body runs initDelegate.
     */
    private GonDrawableDelegate delegate;

    /**
     * Passes null attrs and then a default style attribute of 0, so code creation and inflation
     * end in the same setup.
     */
    public GonTextView(Context context) {
        this(context, null);
    }


    /**
     * Each side setter passes the drawable with its width, height and padding unchanged; the four
     * setters differ only in which delegate method they call.
     */
    @Override
    public void setGonLeftDrawable(Drawable drawable, int width, int height, int padding) {
        delegate.setGonLeftDrawable(drawable, width, height, padding);
    }

    @Override
    public void setGonTopDrawable(Drawable drawable, int width, int height, int padding) {
        delegate.setGonTopDrawable(drawable, width, height, padding);
    }

    @Override
    public void setGonRightDrawable(Drawable drawable, int width, int height, int padding) {
        delegate.setGonRightDrawable(drawable, width, height, padding);
    }

    @Override
    public void setGonBottomDrawable(Drawable drawable, int width, int height, int padding) {
        delegate.setGonBottomDrawable(drawable, width, height, padding);
    }

    @Override
    public int getGonWidth() {
        return delegate.getGonWidth();
    }

    @Override
    public int getGonHeight() {
        return delegate.getGonHeight();
    }

    @Override
    public void setGonPaddings(int left, int top, int right, int bottom) {
        delegate.setGonPaddings(left, top, right, bottom);
    }

    @Override
    public void setGonSize(int width, int height){
        delegate.setGonSize(width, height);
    }

    public void setGonHeight(int height) {
        delegate.setGonHeight(height);
    }

    @Override
    public int getGonMarginLeft() {
        return delegate.getGonMarginLeft();
    }

    @Override
    public int getGonMarginTop() {
        return delegate.getGonMarginTop();
    }

    @Override
    public int getGonMarginRight() {
        return delegate.getGonMarginRight();
    }

    @Override
    public int getGonMarginBottom() {
        return delegate.getGonMarginBottom();
    }

    public void setGonMargin(int margin) {
        delegate.setGonMargin(margin);
    }

    public void setGonMarginBottom(int marginBottom) {
        delegate.setGonMarginBottom(marginBottom);
    }

    public void setGonMarginLeft(int marginLeft) {
        delegate.setGonMarginLeft(marginLeft);
    }

    public void setGonMargins(int left, int top, int right, int bottom) {
        delegate.setGonMargins(left, top, right, bottom);
    }

    public void setGonMarginRight(int marginRight) {
        delegate.setGonMarginRight(marginRight);
    }

    public void setGonMarginTop(int marginTop) {
        delegate.setGonMarginTop(marginTop);
    }

    @Override
    public int getGonPaddingLeft() {
        return delegate.getGonPaddingLeft();
    }

    @Override
    public int getGonPaddingTop() {
        return delegate.getGonPaddingTop();
    }

    @Override
    public int getGonPaddingRight() {
        return delegate.getGonPaddingRight();
    }

    @Override
    public int getGonPaddingBottom() {
        return delegate.getGonPaddingBottom();
    }

    /**
     * Only forwards the limit; the delegate decides how it is turned into a size.
     */
    public void setGonMaxHeight(int maxHeight) {
        delegate.setGonMaxHeight(maxHeight);
    }

    public void setGonMaxWidth(int maxWidth) {
        delegate.setGonMaxWidth(maxWidth);
    }

    /**
     * One value is applied to all four sides by calling the four-side delegate setter with the
     * same argument in left, top, right, bottom positions.
     */
    public void setGonPadding(int padding) {
        delegate.setGonPaddings(padding, padding, padding, padding);
    }

    public void setGonPaddingBottom(int paddingBottom) {
        delegate.setGonPaddingBottom(paddingBottom);
    }

    public void setGonPaddingLeft(int paddingLeft) {
        delegate.setGonPaddingLeft(paddingLeft);
    }

    public void setGonPaddingRight(int paddingRight) {
        delegate.setGonPaddingRight(paddingRight);
    }

    public void setGonPaddingTop(int paddingTop) {
        delegate.setGonPaddingTop(paddingTop);
    }

    /**
     * The int is passed as is to the delegate, which owns its conversion into the TextView's text
     * size.
     */
    public void setGonTextSize(int textSize) {
        delegate.setGonTextSize(textSize);
    }

    public void setGonWidth(int width) {
        delegate.setGonWidth(width);
    }

    /**
     * The delegate is given the params before the framework stores them, so the framework receives
     * them only after the delegate has seen them.
     */
    public void setLayoutParams(ViewGroup.LayoutParams params) {
        delegate.applyLayoutParams(params);
        super.setLayoutParams(params);
    }

    public GonTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Unlike the scroll view, this class has no four-argument constructor, so every path ends
     * here. The delegate must exist before initAttributes is called on it.
     */
    public GonTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initDelegate();
        delegate.initAttributes(context, attrs);
    }

    /**
     * Binds the delegate to this view, so its drawable and size calls act on this TextView.
     */
    private void initDelegate() {
        delegate = new GonDrawableDelegate(this);
    }

}
