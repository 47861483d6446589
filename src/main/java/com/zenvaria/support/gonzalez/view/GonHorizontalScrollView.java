/*
 * Gives a HorizontalScrollView explicit width, height, margin and padding values that are handled
 * by a GonLayoutDelegate bound to this view. Every Gon getter and setter forwards straight to that
 * delegate, so the delegate holds the sizing state and the view itself keeps none. The
 * constructors build the delegate and then hand it the XML attributes. Layout params are passed to
 * the delegate before the framework stores them.
 */
package com.zenvaria.support.gonzalez.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.zenvaria.support.gonzalez.delegate.GonLayoutDelegate;

import com.zenvaria.support.gonzalez.GonView2;

public class GonHorizontalScrollView extends HorizontalScrollView implements GonView2{
    /**
     * Created in each two- and three-argument constructor body after the superclass constructor
     * returns, so until then it is null; every Gon method depends on it being set.
     */
    private GonLayoutDelegate delegate;

    /**
     * Chains to the attribute constructor with null attrs, which chains on with a default style
     * attribute of 0, so code creation and XML inflation go through the same delegate setup.
     */
    public GonHorizontalScrollView(Context context) {
        this(context, null);
    }

    @Override
    public int getGonHeight() {
        return delegate.getGonHeight();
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

    @Override
    public int getGonWidth() {
        return delegate.getGonWidth();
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

    public void setGonMargin(int margin) {
        delegate.setGonMargin(margin);
    }

    public void setGonMarginBottom(int marginBottom) {
        delegate.setGonMarginBottom(marginBottom);
    }

    public void setGonMarginLeft(int marginLeft) {
        delegate.setGonMarginLeft(marginLeft);
    }

    /**
     * Sets all four margins in one call, in left, top, right, bottom order, as the padding setter
     * does.
     */
    public void setGonMargins(int left, int top, int right, int bottom) {
        delegate.setGonMargins(left, top, right, bottom);
    }

    @Override
    public void setGonMarginRight(int marginRight) {
        delegate.setGonMarginRight(marginRight);
    }

    public void setGonMarginTop(int marginTop) {
        delegate.setGonMarginTop(marginTop);
    }

    public void setGonPadding(int padding) {
        delegate.setGonPadding(padding);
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

    public void setGonWidth(int width) {
        delegate.setGonWidth(width);
    }

    /**
     * The delegate is given the params first, and the framework receives them afterwards, so the
     * stored params are whatever the delegate has left in that object.
     */
    public void setLayoutParams(ViewGroup.LayoutParams params) {
        delegate.applyLayoutParams(params);
        super.setLayoutParams(params);
    }

    public GonHorizontalScrollView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * initDelegate must come before initAttributes, because initAttributes is called on the
     * delegate field that initDelegate assigns.
     */
    public GonHorizontalScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initDelegate();
        delegate.initAttributes(context, attrs);
    }

    /**
     * The superclass constructor that takes a default style resource exists only from API level
     * 21, and the annotation only tells lint that this constructor targets that level. The
     * delegate setup after it matches the three-argument constructor.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public GonHorizontalScrollView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initDelegate();
        delegate.initAttributes(context, attrs);
    }

    /**
     * Passes this view to the delegate so that its getters and setters act on this instance.
     */
    private void initDelegate() {
        delegate = new GonLayoutDelegate(this);
    }

}
