package com.zenvaria.fairy.control.view;

import android.content.Context;
import android.util.AttributeSet;

import com.zenvaria.support.gonzalez.view.GonTextView;

/**
 * Forwards the three standard View constructors to GonTextView and adds no behaviour of its own.
 */
public class ZuiTextView extends GonTextView
{

	public ZuiTextView(Context context)
	{
		super(context);
	}

	public ZuiTextView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public ZuiTextView(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
	}

}
