/*
 * A RadioButton that hands its size, margins, paddings, maximum size, text size and four side
 * drawables to one GonDrawableDelegate wrapping the button. The constructors finish the
 * RadioButton setup, then create the delegate and let it read the XML attributes. From then on,
 * each interface method is a direct forwarding call. setLayoutParams is the one override that also
 * runs the platform step, after the delegate has seen the params.
 */
package app.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RadioButton;

import com.zenvaria.support.gonzalez.delegate.GonDrawableDelegate;

import com.zenvaria.support.gonzalez.GonDrawableView;
import com.zenvaria.support.gonzalez.GonView2;

/**
 * 尺寸、边距与四边图片由代理设置的RadioButton。
 */
public class GonRadioButton extends RadioButton implements GonView2, GonDrawableView {

	/**
	 * Assigned once by initDelegate in the constructor and never replaced; it wraps this same
	 * view.
	 */
	private GonDrawableDelegate delegate;

	private void initDelegate() {
		delegate = new GonDrawableDelegate(this);
	}

	/**
	 * Each side-drawable setter hands the drawable with its width, height and gravity to the
	 * matching side on the delegate, unchanged.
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
	 * Dimension values here and below are passed on as given, and the delegate decides how to
	 * apply them.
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
	 * The getters report the delegate's value for each measure without change.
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
	 * Maximum width and height setters appear only on the drawable-capable widgets in this
	 * package.
	 */
	@Override
	public void setGonMaxHeight(int maxHeightDimen) {
		delegate.setGonMaxHeight(maxHeightDimen);
	}

	@Override
	public void setGonMaxWidth(int maxWidthDimen) {
		delegate.setGonMaxWidth(maxWidthDimen);
	}

	/**
	 * Passes the one value to setGonPaddings for all four sides. For example, 12 sets left, top,
	 * right and bottom each to 12.
	 */
	@Override
	public void setGonPadding(int leftRightDimen) {
		delegate.setGonPaddings(leftRightDimen, leftRightDimen, leftRightDimen, leftRightDimen);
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

	/**
	 * Text size is forwarded like the other dimensions; the layout-only widgets here have no such
	 * setter.
	 */
	@Override
	public void setGonTextSize(int dimen) {
		delegate.setGonTextSize(dimen);
	}

	@Override
	public void setGonWidth(int widthDimen) {
		delegate.setGonWidth(widthDimen);
	}

	/**
	 * Delegate first, then RadioButton, so any change the delegate makes to the params is in place
	 * when the superclass stores them.
	 */
	@Override
	public void setLayoutParams(android.view.ViewGroup.LayoutParams params) {
		delegate.applyLayoutParams(params);
		super.setLayoutParams(params);
	}

	/**
	 * @see RadioButton#RadioButton(Context)
	 */
	public GonRadioButton(Context context) {
		// A null attribute set is carried through to the delegate's initAttributes.
		this(context, null);
	}

	/**
	 * @see RadioButton#RadioButton(Context, AttributeSet)
	 */
	public GonRadioButton(Context context, AttributeSet attrs) {
		// 0 as the default style attribute means Android looks up no theme attribute for defaults.
		this(context, attrs, 0);
	}

	/**
	 * @see RadioButton#RadioButton(Context, AttributeSet, int)
	 */
	public GonRadioButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// Built only after super returns, and before initAttributes, which reads through this
		// field.
		initDelegate();
		delegate.initAttributes(context, attrs);
	}
}
