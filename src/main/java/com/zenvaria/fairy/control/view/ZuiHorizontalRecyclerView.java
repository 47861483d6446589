/*
 * Leanback HorizontalGridView that also implements GonView2 by passing every Gon size, margin and
 * padding getter and setter to a GonDrawableDelegate. Every constructor creates the delegate. The
 * constructors that take an AttributeSet also let it read the XML attributes. setLayoutParams
 * hands new params to the delegate before the grid stores them. The grid's own scrolling and focus
 * handling is unchanged.
 */
package com.zenvaria.fairy.control.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

import com.zenvaria.support.gonzalez.delegate.GonDrawableDelegate;
import com.zenvaria.support.gonzalez.delegate.GonLayoutDelegate;
import com.zenvaria.support.leanback.widget.HorizontalGridView;

import com.zenvaria.support.gonzalez.GonView2;

public class ZuiHorizontalRecyclerView extends HorizontalGridView implements GonView2
{

	/**
	 * Assigned in every constructor before anything else uses it; the forwarding methods below
	 * dereference it without a null check.
	 */
	private GonLayoutDelegate gonDelegate;

	public ZuiHorizontalRecyclerView(Context context)
	{
		super(context);
		// There is no AttributeSet here, so initAttributes is skipped and the delegate keeps its
		// own defaults.
		initDelegate();
	}

	public ZuiHorizontalRecyclerView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		// initDelegate must run first because initAttributes is called on the object it creates.
		initDelegate();
		gonDelegate.initAttributes(context, attrs);
	}

	public ZuiHorizontalRecyclerView(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
		initDelegate();
		gonDelegate.initAttributes(context, attrs);
	}

	private void initDelegate()
	{
		gonDelegate = new GonDrawableDelegate(this);
	}

	@Override
	public void setGonPaddings(int left, int top, int right, int bottom)
	{
		// All four paddings go to the delegate in one call.
		gonDelegate.setGonPaddings(left, top, right, bottom);
	}

	@Override
	public void setGonSize(int width, int height)
	{
		gonDelegate.setGonSize(width, height);
	}

	@Override
	public int getGonHeight()
	{
		// Gon values come from the delegate, not from View's getWidth, getHeight or padding
		// getters.
		return gonDelegate.getGonHeight();
	}

	@Override
	public int getGonMarginBottom()
	{
		return gonDelegate.getGonMarginBottom();
	}

	@Override
	public int getGonMarginLeft()
	{
		return gonDelegate.getGonMarginLeft();
	}

	@Override
	public int getGonMarginRight()
	{
		return gonDelegate.getGonMarginRight();
	}

	@Override
	public int getGonMarginTop()
	{
		return gonDelegate.getGonMarginTop();
	}

	@Override
	public int getGonPaddingBottom()
	{
		return gonDelegate.getGonPaddingBottom();
	}

	@Override
	public int getGonPaddingLeft()
	{
		return gonDelegate.getGonPaddingLeft();
	}

	@Override
	public int getGonPaddingRight()
	{
		return gonDelegate.getGonPaddingRight();
	}

	@Override
	public int getGonPaddingTop()
	{
		return gonDelegate.getGonPaddingTop();
	}

	@Override
	public int getGonWidth()
	{
		return gonDelegate.getGonWidth();
	}

	@Override
	public void setGonMargins(int left, int top, int right, int bottom)
	{
		gonDelegate.setGonMargins(left, top, right, bottom);
	}

	@Override
	public void setGonHeight(int height)
	{
		gonDelegate.setGonHeight(height);
	}

	@Override
	public void setGonMargin(int margin)
	{
		// The single value is handed to the delegate as is; it decides how to spread it over the
		// four sides.
		gonDelegate.setGonMargin(margin);
	}

	@Override
	public void setGonMarginBottom(int marginBottom)
	{
		gonDelegate.setGonMarginBottom(marginBottom);
	}

	@Override
	public void setGonMarginLeft(int marginLeft)
	{
		gonDelegate.setGonMarginLeft(marginLeft);
	}

	@Override
	public void setGonMarginRight(int marginRight)
	{
		gonDelegate.setGonMarginRight(marginRight);
	}

	@Override
	public void setGonMarginTop(int marginTop)
	{
		gonDelegate.setGonMarginTop(marginTop);
	}

	@Override
	public void setGonPadding(int padding)
	{
		gonDelegate.setGonPadding(padding);
	}

	@Override
	public void setGonPaddingBottom(int paddingBottom)
	{
		gonDelegate.setGonPaddingBottom(paddingBottom);
	}

	@Override
	public void setGonPaddingLeft(int paddingLeft)
	{
		gonDelegate.setGonPaddingLeft(paddingLeft);
	}

	@Override
	public void setGonPaddingRight(int paddingRight)
	{
		gonDelegate.setGonPaddingRight(paddingRight);
	}

	@Override
	public void setGonPaddingTop(int paddingTop)
	{
		gonDelegate.setGonPaddingTop(paddingTop);
	}

	@Override
	public void setGonWidth(int width)
	{
		gonDelegate.setGonWidth(width);
	}

	@Override
	public void setLayoutParams(ViewGroup.LayoutParams params)
	{
		// The delegate sees the params before super.setLayoutParams stores them and requests a
		// layout, so its changes apply in that same layout pass.
		gonDelegate.applyLayoutParams(params);
		super.setLayoutParams(params);
	}


}
