/*
 * GonSeekBar subclass with no added behaviour; its three constructors pass straight to the parent,
 * so it inflates from XML the same way.
 */
package com.zenvaria.fairy.control.view;

import android.content.Context;
import android.util.AttributeSet;

import app.widget.GonSeekBar;

public class ZuiGonSeekBar extends GonSeekBar
{

	public ZuiGonSeekBar(Context context)
	{
		super(context);
	}

	public ZuiGonSeekBar(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public ZuiGonSeekBar(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
	}

}
