/*
 * Gives a LinearLayout the GonView2 size, margin and padding accessors, and each of them only
 * forwards to a GonLayoutDelegate built around this view. Construction always reaches a
 * constructor that creates the delegate right after the superclass constructor and then gives it
 * the context and attributes. The layout keeps no copies of the values, so each read returns what
 * the delegate holds. When layout params are replaced, the delegate handles them before
 * LinearLayout stores them.
 */
package com.zenvaria.support.gonzalez.layout;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.zenvaria.support.gonzalez.GonView2;

import com.zenvaria.support.gonzalez.delegate.GonLayoutDelegate;

public class GonLinearLayout extends LinearLayout implements GonView2 {

	/**
	 * Stays null until the superclass constructor has returned; calling any forwarding method
	 * before then would fail on this field.
	 */
	private GonLayoutDelegate delegate;

	public GonLinearLayout(Context context) {
		// Supplies null attributes, so no XML values reach the delegate from this path.
		this(context, null);
	}

	public GonLinearLayout(Context context, AttributeSet attrs) {
		// Passes 0, meaning no default style attribute, and ends in the three-argument
		// constructor.
		this(context, attrs, 0);
	}

	public GonLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);

		// The order matters: initAttributes is called on the delegate, so the delegate must be
		// created first.
		this.initDelegate();
		this.delegate.initAttributes(context, attrs);
	}

	/**
	 * LinearLayout gained this four-argument constructor in API level 21; the annotation only
	 * quiets lint and does not check the running version, so callers on older devices must avoid
	 * it.
	 */
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public GonLinearLayout(@NonNull Context context, @Nullable
			AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);

		this.initDelegate();
		this.delegate.initAttributes(context, attrs);
	}

	/**
	 * Both constructors that call the superclass use this, so the delegate is always built with
	 * this view as its target.
	 */
	private void initDelegate() {
		this.delegate = new GonLayoutDelegate(this);
	}

	/**
	 * Like every accessor that follows, it adds no logic of its own and simply passes through to
	 * the delegate.
	 */
	@Override
	public void setGonWidth(int width) {
		this.delegate.setGonWidth(width);
	}

	@Override
	public void setGonHeight(int height) {
		this.delegate.setGonHeight(height);
	}

	@Override
	public void setGonMargin(int size) {
		this.delegate.setGonMargin(size);
	}

	@Override
	public void setGonMarginLeft(int size) {
		this.delegate.setGonMarginLeft(size);
	}

	@Override
	public void setGonMarginRight(int size) {
		this.delegate.setGonMarginRight(size);
	}

	@Override
	public void setGonMarginTop(int size) {
		this.delegate.setGonMarginTop(size);
	}

	@Override
	public void setGonMarginBottom(int size) {
		this.delegate.setGonMarginBottom(size);
	}

	@Override
	public void setGonPadding(int size) {
		this.delegate.setGonPadding(size);
	}

	@Override
	public void setGonPaddingLeft(int size) {
		this.delegate.setGonPaddingLeft(size);
	}

	@Override
	public void setGonPaddingRight(int size) {
		this.delegate.setGonPaddingRight(size);
	}

	@Override
	public void setGonPaddingTop(int size) {
		this.delegate.setGonPaddingTop(size);
	}

	@Override
	public void setGonPaddingBottom(int size) {
		this.delegate.setGonPaddingBottom(size);
	}

	@Override
	public int getGonWidth() {
		return this.delegate.getGonWidth();
	}

	@Override
	public int getGonHeight() {
		return this.delegate.getGonHeight();
	}

	@Override
	public int getGonMarginLeft() {
		return this.delegate.getGonMarginLeft();
	}

	@Override
	public int getGonMarginRight() {
		return this.delegate.getGonMarginRight();
	}

	@Override
	public int getGonMarginTop() {
		return this.delegate.getGonMarginTop();
	}

	@Override
	public int getGonMarginBottom() {
		return this.delegate.getGonMarginBottom();
	}

	@Override
	public int getGonPaddingLeft() {
		return this.delegate.getGonPaddingLeft();
	}

	@Override
	public int getGonPaddingRight() {
		return this.delegate.getGonPaddingRight();
	}

	@Override
	public int getGonPaddingTop() {
		return this.delegate.getGonPaddingTop();
	}

	@Override
	public int getGonPaddingBottom() {
		return this.delegate.getGonPaddingBottom();
	}

	@Override
	public void setGonMargins(int left, int top, int right, int bottom) {
		this.delegate.setGonMargins(left, top, right, bottom);
	}

	/**
	 * Padding sides arrive in left, top, right, bottom order and are passed to the delegate in
	 * that same order.
	 */
	@Override
	public void setGonPaddings(int left, int top, int right, int bottom) {
		this.delegate.setGonPaddings(left, top, right, bottom);
	}

	@Override
	public void setGonSize(int width, int height) {
		this.delegate.setGonSize(width, height);
	}

	@Override
	public void setLayoutParams(ViewGroup.LayoutParams params) {
		// The delegate sees the params first; the superclass call then stores them and requests
		// layout, so any change the delegate makes to this params object takes effect in that
		// pass.
		this.delegate.applyLayoutParams(params);

		super.setLayoutParams(params);
	}
}
