/*
 * A RadioGroup whose size, margins and paddings are managed by a GonLayoutDelegate wrapping the
 * group. Unlike the other widgets here, it has just two constructors. The two-argument one calls
 * RadioGroup directly, then creates the delegate and lets it read the XML attributes. The
 * interface methods then forward to the delegate, and setLayoutParams hands params to the delegate
 * before the group stores them.
 */
package app.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RadioGroup;

import com.zenvaria.support.gonzalez.delegate.GonLayoutDelegate;

import com.zenvaria.support.gonzalez.GonView2;

/**
 * 尺寸与边距由代理设置的RadioGroup。
 */
public class GonRadioGroup extends RadioGroup implements GonView2 {

	/**
	 * Assigned once during construction; all forwarding calls below need it.
	 */
	private GonLayoutDelegate delegate;

	private void initDelegate() {
		delegate = new GonLayoutDelegate(this);
	}

	/**
	 * Values are forwarded untouched, and their interpretation belongs to the delegate.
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
	 * Getters report the delegate's values as is.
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
	 * The single-value padding setter uses the delegate's setGonPadding.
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

	@Override
	public void setLayoutParams(android.view.ViewGroup.LayoutParams params) {
		// Delegate first, so its changes are already on the params when RadioGroup stores them.
		delegate.applyLayoutParams(params);
		super.setLayoutParams(params);
	}

	/**
	 * @see RadioGroup#RadioGroup(Context)
	 */
	public GonRadioGroup(Context context) {
		// Null attributes continue into the two-argument constructor and on to initAttributes.
		this(context, null);
	}

	/**
	 * @see RadioGroup#RadioGroup(Context, AttributeSet)
	 */
	public GonRadioGroup(Context context, AttributeSet attrs) {
		// Calls the two-argument RadioGroup constructor, so no default style attribute is passed
		// from here.
		super(context, attrs);
		// The delegate is built after super returns and before initAttributes, which needs the
		// field set.
		initDelegate();
		delegate.initAttributes(context, attrs);
	}
}
