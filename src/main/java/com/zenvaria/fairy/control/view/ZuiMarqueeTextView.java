/*
 * ZuiTextView that always shows its text on one line and scrolls any overflow as a marquee that
 * repeats without end.
 */
package com.zenvaria.fairy.control.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;

public class ZuiMarqueeTextView extends ZuiTextView
{

	public ZuiMarqueeTextView(Context context)
	{
		super(context);
		setupMarquee();
	}

	public ZuiMarqueeTextView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setupMarquee();
	}

	public ZuiMarqueeTextView(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
		setupMarquee();
	}

	/**
	 * TextView runs a marquee only while the view is focused or selected. Always reporting focus
	 * keeps it scrolling when real focus is elsewhere.
	 */
	@Override
	public boolean isFocused()
	{
		return true;
	}

	private void setupMarquee()
	{
		setEllipsize(TextUtils.TruncateAt.MARQUEE);
		setSingleLine(true);
		// -1 is TextView's value for repeating forever.
		setMarqueeRepeatLimit(-1);
	}
}
