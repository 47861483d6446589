/*
 * RelativeLayout variant from the Gon layout package that satisfies ReparentableContainer by
 * widening two protected ViewGroup methods to public. Outside code can then attach or detach a
 * child at an index directly instead of using addView or removeView.
 */
package com.zenvaria.fairy.control.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.zenvaria.support.gonzalez.layout.GonRelativeLayout;

import app.view.reparent.ReparentableContainer;

public class ZuiRelativeLayout extends GonRelativeLayout implements ReparentableContainer
{

	public ZuiRelativeLayout(Context context)
	{
		super(context);
	}

	public ZuiRelativeLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public ZuiRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
	}

	/**
	 * ViewGroup declares this protected, and overriding it as public lets ReparentableContainer callers
	 * attach a child without going through addView.
	 */
	@Override
	public void attachViewToParent(View child, int index, ViewGroup.LayoutParams layoutParams)
	{
		super.attachViewToParent(child, index, layoutParams);
	}

	/**
	 * A child detached this way is still owned by the caller. It must be reattached or passed to
	 * removeDetachedView before the next layout.
	 */
	@Override
	public void detachViewFromParent(int index)
	{
		super.detachViewFromParent(index);
	}
}
