/*
 * A ProgressBar whose size, margins and paddings go through a GonLayoutDelegate wrapping the bar.
 * Both the three- and four-argument constructors run the ProgressBar setup, then create the
 * delegate and have it read the XML attributes; the shorter constructors chain into the
 * three-argument form. Every interface method then forwards to the delegate. setLayoutParams lets
 * the delegate handle the params before the bar stores them.
 */
package app.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import android.support.annotation.NonNull;

import com.zenvaria.support.gonzalez.delegate.GonLayoutDelegate;

import com.zenvaria.support.gonzalez.GonView2;

/**
 * 尺寸与边距由代理设置的ProgressBar。
 */
public class GonProgressBar extends ProgressBar implements GonView2 {

	/**
	 * Filled in by initDelegate from either full constructor; the forwarding methods depend on it.
	 */
	private GonLayoutDelegate delegate;

	private void initDelegate() {
		delegate = new GonLayoutDelegate(this);
	}

	@Override
	public void setGonPaddings(int leftDimen, int topDimen, int rightDimen, int bottomDimen) {
		delegate.setGonPaddings(leftDimen, topDimen, rightDimen, bottomDimen);
	}

	@Override
	public void setGonSize(int widthDimen, int heightDimen) {
		delegate.setGonSize(widthDimen, heightDimen);
	}

	/**
	 * Each getter hands back the delegate's current value unchanged.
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
	 * Sets all four sides at once by passing the one value to setGonPaddings four times. For
	 * example, 8 gives left, top, right and bottom each the value 8.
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

	@Override
	public void setGonWidth(int widthDimen) {
		delegate.setGonWidth(widthDimen);
	}

	/**
	 * The delegate handles the params before ProgressBar stores them, so its changes are already
	 * on them when the superclass receives them.
	 */
	@Override
	public void setLayoutParams(android.view.ViewGroup.LayoutParams params) {
		delegate.applyLayoutParams(params);
		super.setLayoutParams(params);
	}

	/**
	 * @see ProgressBar#ProgressBar(Context)
	 */
	public GonProgressBar(Context context) {
		// Null attributes travel on to the delegate's initAttributes.
		this(context, null);
	}

	/**
	 * @see ProgressBar#ProgressBar(Context, AttributeSet)
	 */
	public GonProgressBar(Context context, AttributeSet attrs) {
		// A default style attribute of 0 stops Android from looking up a theme attribute for
		// defaults.
		this(context, attrs, 0);
	}

	/**
	 * @see ProgressBar#ProgressBar(Context, AttributeSet, int)
	 */
	public GonProgressBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// The delegate must exist before initAttributes, and it can only be built once super has
		// returned.
		initDelegate();
		delegate.initAttributes(context, attrs);
	}

	/**
	 * @see #GonProgressBar(Context, AttributeSet, int)
	 */
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public GonProgressBar(@NonNull Context context, @NonNull AttributeSet attrs,
			int defStyle, int defStyleRes) {
		// The four-argument ProgressBar constructor exists only from Lollipop on. @TargetApi only
		// quiets lint, so callers must pick this constructor only on such devices.
		super(context, attrs, defStyle, defStyleRes);
		// Same two steps as the three-argument constructor, so both paths end with a delegate that
		// has read the attributes.
		initDelegate();
		delegate.initAttributes(context, attrs);
	}
}
