/*
 * An ImageButton whose size, margins and paddings are set through a GonLayoutDelegate that wraps
 * the button. The constructors chain down to the three-argument form, which finishes the
 * ImageButton setup, creates the delegate and has it read the XML attributes. After that, each
 * interface method forwards straight to the delegate. setLayoutParams passes the params to the
 * delegate before the button stores them.
 */
package app.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

import com.zenvaria.support.gonzalez.delegate.GonLayoutDelegate;

import com.zenvaria.support.gonzalez.GonView2;

/**
 * 尺寸与边距由代理设置的ImageButton。
 */
public class GonImageButton extends ImageButton implements GonView2 {

	/**
	 * Set only by initDelegate during construction; every forwarding method below relies on it
	 * being present.
	 */
	private GonLayoutDelegate delegate;

	private void initDelegate() {
		delegate = new GonLayoutDelegate(this);
	}

	/**
	 * Sizes and paddings pass through unchanged, and the delegate decides how the values are
	 * applied.
	 */
	@Override
	public void setGonPaddings(int leftDimen, int topDimen, int rightDimen, int bottomDimen) {
		delegate.setGonPaddings(leftDimen, topDimen, rightDimen, bottomDimen);
	}

	@Override
	public void setGonSize(int widthDimen, int heightDimen) {
		delegate.setGonSize(widthDimen, heightDimen);
	}

	/**
	 * The getters return the delegate's value for each measure as is.
	 */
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
	public void setGonMargins(int leftDimen, int topDimen, int rightDimen, int bottomDimen) {
		delegate.setGonMargins(leftDimen, topDimen, rightDimen, bottomDimen);
	}

	@Override
	public void setGonHeight(int heightDimen) {
		delegate.setGonHeight(heightDimen);
	}

	@Override
	public void setGonMargin(int leftRightDimen) {
		delegate.setGonMargin(leftRightDimen);
	}

	@Override
	public void setGonMarginBottom(int bottomDimen) {
		delegate.setGonMarginBottom(bottomDimen);
	}

	@Override
	public void setGonMarginLeft(int leftDimen) {
		delegate.setGonMarginLeft(leftDimen);
	}

	@Override
	public void setGonMarginRight(int rightDimen) {
		delegate.setGonMarginRight(rightDimen);
	}

	@Override
	public void setGonMarginTop(int topDimen) {
		delegate.setGonMarginTop(topDimen);
	}

	/**
	 * The single-value padding setter uses the delegate's own setGonPadding.
	 */
	@Override
	public void setGonPadding(int leftRightDimen) {
		delegate.setGonPadding(leftRightDimen);
	}

	@Override
	public void setGonPaddingBottom(int bottomDimen) {
		delegate.setGonPaddingBottom(bottomDimen);
	}

	@Override
	public void setGonPaddingLeft(int leftDimen) {
		delegate.setGonPaddingLeft(leftDimen);
	}

	@Override
	public void setGonPaddingRight(int rightDimen) {
		delegate.setGonPaddingRight(rightDimen);
	}

	@Override
	public void setGonPaddingTop(int topDimen) {
		delegate.setGonPaddingTop(topDimen);
	}

	@Override
	public void setGonWidth(int widthDimen) {
		delegate.setGonWidth(widthDimen);
	}

	/**
	 * The delegate sees the params first, so its changes are in place before ImageButton keeps
	 * them.
	 */
	@Override
	public void setLayoutParams(android.view.ViewGroup.LayoutParams params) {
		delegate.applyLayoutParams(params);
		super.setLayoutParams(params);
	}

	/**
	 * @see ImageButton#ImageButton(Context)
	 */
	public GonImageButton(Context context) {
		// Null attributes continue down to the delegate's initAttributes.
		this(context, null);
	}

	/**
	 * @see ImageButton#ImageButton(Context, AttributeSet)
	 */
	public GonImageButton(Context context, AttributeSet attrs) {
		// Passing 0 as the default style attribute means no theme attribute supplies default
		// styling.
		this(context, attrs, 0);
	}

	/**
	 * @see ImageButton#ImageButton(Context, AttributeSet, int)
	 */
	public GonImageButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// Created after super returns, so it wraps a constructed view, and before initAttributes,
		// which needs it.
		initDelegate();
		delegate.initAttributes(context, attrs);
	}
}
