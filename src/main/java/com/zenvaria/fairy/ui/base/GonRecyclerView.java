/*
 * A RecyclerView that implements GonView2 by passing every size, margin and padding getter and
 * setter to a GonLayoutDelegate. The one- and two-argument constructors chain to the
 * three-argument one, so every instance creates its delegate and reads its XML attributes in that
 * one place. setLayoutParams also forwards the new params to the delegate after the superclass
 * stores them.
 */
package com.zenvaria.fairy.ui.base;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.ViewGroup;

import com.zenvaria.support.gonzalez.delegate.GonLayoutDelegate;

import com.zenvaria.support.gonzalez.GonView2;

public class GonRecyclerView extends RecyclerView implements GonView2 {

	/**
	 * Assigned only in the three-argument constructor, after super returns, and used by every
	 * GonView2 method below.
	 */
	private GonLayoutDelegate delegate;

	private void initDelegate() {
		this.delegate = new GonLayoutDelegate(this);
	}

	public GonRecyclerView(Context context) {
		// Passes null attributes on, so initAttributes also receives null.
		this(context, null);
	}

	public GonRecyclerView(Context context, AttributeSet attrs) {
		// A default style of 0 means no theme attribute supplies default values.
		this(context, attrs, 0);
	}

	public GonRecyclerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// The delegate has to exist before initAttributes is called on it, which is why this order
		// is required.
		initDelegate();
		delegate.initAttributes(context, attrs);
	}


	// delegate methods

	@Override
	public void setGonPaddings(int paddingLeft, int paddingTop, int paddingRight, int paddingBottom) {
		// This method and the ones after it pass their arguments unchanged to the delegate and
		// return its result. The view keeps no values of its own apart from the delegate.
		delegate.setGonPaddings(paddingLeft, paddingTop, paddingRight, paddingBottom);
	}
	@Override
	public void setGonSize(int width, int height) {
		delegate.setGonSize(width, height);
	}
	@Override
	public int getGonHeight() {
		return delegate.getGonHeight();
	}
	@Override
	public int getGonMarginBottom() {
		return delegate.getGonMarginBottom();
	}
	@Override
	public int getGonMarginLeft() {
		return delegate.getGonMarginLeft();
	}
	@Override
	public int getGonMarginRight() {
		return delegate.getGonMarginRight();
	}
	@Override
	public int getGonMarginTop() {
		return delegate.getGonMarginTop();
	}
	@Override
	public int getGonPaddingBottom() {
		return delegate.getGonPaddingBottom();
	}
	@Override
	public int getGonPaddingLeft() {
		return delegate.getGonPaddingLeft();
	}
	@Override
	public int getGonPaddingRight() {
		return delegate.getGonPaddingRight();
	}
	@Override
	public int getGonPaddingTop() {
		return delegate.getGonPaddingTop();
	}
	@Override
	public int getGonWidth() {
		return delegate.getGonWidth();
	}
	@Override
	public void setGonMargins(int leftMargin, int topMargin, int rightMargin, int bottomMargin) {
		delegate.setGonMargins(leftMargin, topMargin, rightMargin, bottomMargin);
	}

	@Override
	public void setGonHeight(int height) {
		delegate.setGonHeight(height);
	}
	@Override
	public void setGonMargin(int margin) {
		delegate.setGonMargin(margin);
	}
	@Override
	public void setGonMarginBottom(int bottomMargin) {
		delegate.setGonMarginBottom(bottomMargin);
	}
	@Override
	public void setGonMarginLeft(int leftMargin) {
		delegate.setGonMarginLeft(leftMargin);
	}
	@Override
	public void setGonMarginRight(int rightMargin) {
		delegate.setGonMarginRight(rightMargin);
	}
	@Override
	public void setGonMarginTop(int topMargin) {
		delegate.setGonMarginTop(topMargin);
	}
	@Override
	public void setGonPadding(int padding) {
		delegate.setGonPadding(padding);
	}
	@Override
	public void setGonPaddingBottom(int paddingBottom) {
		delegate.setGonPaddingBottom(paddingBottom);
	}
	@Override
	public void setGonPaddingLeft(int paddingLeft) {
		delegate.setGonPaddingLeft(paddingLeft);
	}
	@Override
	public void setGonPaddingRight(int paddingRight) {
		delegate.setGonPaddingRight(paddingRight);
	}
	@Override
	public void setGonPaddingTop(int paddingTop) {
		delegate.setGonPaddingTop(paddingTop);
	}
	@Override
	public void setGonWidth(int width) {
		delegate.setGonWidth(width);
	}




	@Override
	public void setLayoutParams(ViewGroup.LayoutParams params) {
		// The superclass stores the params first, and then the same object is handed to the
		// delegate.
		super.setLayoutParams(params);
		delegate.applyLayoutParams(params);
	}



}
