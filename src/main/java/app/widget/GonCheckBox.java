/*
 * A CheckBox that hands its size, margins, paddings, maximum size, text size and four side
 * drawables to one GonDrawableDelegate built around the view itself. Construction runs the
 * CheckBox setup first, then creates the delegate and lets it read the XML attributes. After that,
 * every interface method is a single forwarding call. setLayoutParams is the only override that
 * also keeps the platform step: the delegate sees the params before CheckBox stores them.
 */
package app.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;

import com.zenvaria.support.gonzalez.delegate.GonDrawableDelegate;

import com.zenvaria.support.gonzalez.GonDrawableView;
import com.zenvaria.support.gonzalez.GonView2;

/**
 * 尺寸、边距与四边图片由代理设置的CheckBox。
 */
public class GonCheckBox extends CheckBox implements GonView2, GonDrawableView {

	/**
	 * Assigned once, in the constructor, and never replaced. It wraps this same view, so every Gon
	 * call acts on this widget.
	 */
	private GonDrawableDelegate delegate;

	private void initDelegate() {
		delegate = new GonDrawableDelegate(this);
	}

	/**
	 * Each side-drawable setter passes the drawable, its width, its height and its gravity
	 * unchanged to the matching side on the delegate.
	 */
	@Override
	public void
			setGonLeftDrawable(android.graphics.drawable.Drawable bg, int w, int h, int gravity) {
		delegate.setGonLeftDrawable(bg, w, h, gravity);
	}

	@Override
	public void
			setGonTopDrawable(android.graphics.drawable.Drawable bg, int w, int h, int gravity) {
		delegate.setGonTopDrawable(bg, w, h, gravity);
	}

	@Override
	public void
			setGonRightDrawable(android.graphics.drawable.Drawable bg, int w, int h, int gravity) {
		delegate.setGonRightDrawable(bg, w, h, gravity);
	}

	@Override
	public void
			setGonBottomDrawable(android.graphics.drawable.Drawable bg, int w, int h, int gravity) {
		delegate.setGonBottomDrawable(bg, w, h, gravity);
	}

	/**
	 * Dimension arguments here and below are forwarded as given; reading or converting them is
	 * left to the delegate.
	 */
	@Override
	public void setGonPaddings(int leftDimen, int topDimen, int rightDimen, int bottomDimen) {
		delegate.setGonPaddings(leftDimen, topDimen, rightDimen, bottomDimen);
	}

	@Override
	public void setGonSize(int widthDimen, int heightDimen) {
		delegate.setGonSize(widthDimen, heightDimen);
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
	 * Only the drawable-capable widgets in this package offer maximum width and height setters.
	 */
	@Override
	public void setGonMaxHeight(int maxHeightDimen) {
		delegate.setGonMaxHeight(maxHeightDimen);
	}

	@Override
	public void setGonMaxWidth(int maxWidthDimen) {
		delegate.setGonMaxWidth(maxWidthDimen);
	}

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
	public void setGonTextSize(int dimen) {
		delegate.setGonTextSize(dimen);
	}

	@Override
	public void setGonWidth(int widthDimen) {
		delegate.setGonWidth(widthDimen);
	}

	/**
	 * Order matters here: the delegate handles the params first, so anything it sets on them is
	 * already there when CheckBox stores them.
	 */
	@Override
	public void setLayoutParams(android.view.ViewGroup.LayoutParams params) {
		delegate.applyLayoutParams(params);
		super.setLayoutParams(params);
	}

	/**
	 * @see CheckBox#CheckBox(Context)
	 */
	public GonCheckBox(Context context) {
		// A null attribute set flows on through the three-argument constructor into the delegate's
		// initAttributes.
		this(context, null);
	}

	/**
	 * @see CheckBox#CheckBox(Context, AttributeSet)
	 */
	public GonCheckBox(Context context, AttributeSet attrs) {
		// A default style attribute of 0 tells Android not to look up any theme attribute for
		// default styling.
		this(context, attrs, 0);
	}

	/**
	 * @see CheckBox#CheckBox(Context, AttributeSet, int)
	 */
	public GonCheckBox(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// The delegate can only be built after super returns. initAttributes must come after it,
		// because the field is null until this line.
		initDelegate();
		delegate.initAttributes(context, attrs);
	}
}
