/*
 * Leanback VerticalGridView that implements GonView2 through a GonDrawableDelegate, in the same
 * way as the horizontal variant, and adds three key and focus behaviours. Key-down events arriving
 * sooner than intervalMs after the last accepted one are swallowed before IME dispatch. With
 * keepVerticalFocus, an up or down focus search that would leave the list keeps the current view.
 * With redirectFocus, the list blocks its children and takes focus itself once a child is focused.
 * A later requestFocus then reopens the children and, after a short posted delay, focuses the
 * selected row or a neighbour.
 */
package com.zenvaria.fairy.control.view;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.zenvaria.support.gonzalez.delegate.GonDrawableDelegate;
import com.zenvaria.support.gonzalez.delegate.GonLayoutDelegate;
import com.zenvaria.support.leanback.widget.VerticalGridView;

import com.zenvaria.support.gonzalez.GonView2;

public class ZuiVerticalRecyclerView extends VerticalGridView implements GonView2
{
	/**
	 * Created in every constructor and used by every Gon method and by setLayoutParams.
	 */
	private GonLayoutDelegate gonDelegate;
	/**
	 * Time of the last accepted key-down from System.currentTimeMillis. Starting at 0 lets the
	 * first key pass.
	 */
	private long lastKeyTime = 0L;

	//按键间隔，默认100ms
	private int intervalMs = 100;

	//是否KeepFocus
	private boolean redirectFocus = false;

	//是否保持垂直焦点
	private boolean keepVerticalFocus = false;

	public ZuiVerticalRecyclerView(Context context)
	{
		super(context);
		initDelegate();
	}

	public ZuiVerticalRecyclerView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initDelegate();
		gonDelegate.initAttributes(context, attrs);
	}

	public ZuiVerticalRecyclerView(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
		initDelegate();
		gonDelegate.initAttributes(context, attrs);
	}

	//选中项无法获取焦点时，尝试选中相邻的可获取焦点的项
	private void focusAdjacentItem(final int selected, final int count)
	{
		// With one item, the unfocusable selected row has no neighbour to move to.
		if(count == 1)
		{
			//不处理
		}
		else if(selected + 1 == count)
		{
			// The last row (selected 4 of count 5) falls back to position 3; any other row tries
			// the next position. Only that one neighbour is tried, and only if its view is laid
			// out and focusable.
			View itemView = getLayoutManager().findViewByPosition(selected - 1);
			if(itemView != null && itemView.isFocusable())
			{
				setSelectedPosition(selected - 1);
			}
		}
		else
		{
			View itemView = getLayoutManager().findViewByPosition(selected + 1);
			if(itemView != null && itemView.isFocusable())
			{
				setSelectedPosition(selected + 1);
			}
		}
	}

	private void initDelegate()
	{
		gonDelegate = new GonDrawableDelegate(this);
	}

	private boolean isInside(View parent)
	{
		// Walks up from the candidate view. It returns true on reaching this list, and false on
		// null or on a parent that is not a View, such as the view root.
		while(parent != null)
		{
			if(parent == this)
			{
				return true;
			}
			else if(parent.getParent() instanceof View)
			{
				parent = (View)parent.getParent();
			}
			else
			{
				return false;
			}
		}
		return false;
	}

	@Override
	public boolean dispatchKeyEventPreIme(KeyEvent event)
	{
		// Only ACTION_DOWN is throttled, so key-ups always pass. With an interval of 100: 1000 is
		// accepted, 1050 is swallowed, and 1100 is accepted because 100 is not below 100.
		if(event.getAction() == KeyEvent.ACTION_DOWN)
		{
			long current = System.currentTimeMillis();
			if(current - lastKeyTime < intervalMs)
			{
				// Returning true consumes the event, so neither the IME nor the grid sees it.
				return true;
			}
			lastKeyTime = System.currentTimeMillis();
		}
		return super.dispatchKeyEventPreIme(event);
	}

	@Override
	public void setGonPaddings(int left, int top, int right, int bottom)
	{
		gonDelegate.setGonPaddings(left, top, right, bottom);
	}

	@Override
	public View focusSearch(View focused, int direction)
	{
		// The normal search runs first and is only overridden below.
		View nextFocus = super.focusSearch(focused, direction);
		if(keepVerticalFocus && focused != null)
		{
			boolean found = direction == FOCUS_UP || direction == FOCUS_DOWN;
			if(found)
			{
				// A null result or a view outside this list on up or down is replaced with the
				// currently focused view, so focus stays put. Left and right moves are untouched.
				if(!isInside(nextFocus))
				{
					nextFocus = focused;
				}
			}
		}
		return nextFocus;
	}

	@Override
	public void setGonSize(int width, int height)
	{
		gonDelegate.setGonSize(width, height);
	}

	@Override
	public int getGonHeight()
	{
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
	public void requestChildFocus(View child, View focused)
	{
		super.requestChildFocus(child, focused);
		// Once a row gains focus, the list itself becomes focusable and blocks its children. Later
		// focus then lands on the list and goes through requestFocus below.
		if(redirectFocus)
		{
			getLayoutManager().getPosition(child);

			setFocusable(true);
			setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS); //设置recyclerView子项没有焦点
		}
	}

	@Override
	public boolean requestFocus(final int direction, Rect previouslyFocusedRect)
	{
		if(redirectFocus)
		{
			final RecyclerView.Adapter adapter = getAdapter();
			if(adapter == null)
			{
				// Without an adapter there are no rows to redirect to, so normal focus handling
				// applies.
				return super.requestFocus(direction, previouslyFocusedRect);
			}
			final int count = adapter.getItemCount();
			final int selected = getSelectedPosition();
			if(-1 != selected)
			{
				// The row focus is posted 5 ms later on the calling thread's looper. requestFocus
				// returns true at once, including when nothing is selected and nothing is posted.
				new Handler().postDelayed(new Runnable()
				{
					@Override
					public void run()
					{
						// This reverses the state set in requestChildFocus so the selected row can
						// take focus again. The selection is read again when the runnable runs.
						setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS); //设置recyclerView子项可获取焦点
						setFocusable(false); //设置recyclerView本身没有焦点
						View itemView = getLayoutManager().findViewByPosition(getSelectedPosition());
						// A ViewGroup row is asked to focus even if it is not focusable itself,
						// because it may pass focus to a child. A plain View row is focused only
						// if it is focusable; otherwise a neighbour is selected.
						if(itemView != null && itemView instanceof ViewGroup)
						{
							itemView.requestFocus();
						}
						else if(itemView != null && itemView instanceof View)
						{
							if(itemView.isFocusable())
							{
								itemView.requestFocus();
							}
							else
							{
								focusAdjacentItem(selected, count);

							}
						}

					}
				}, 5);
			}
			return true;
		}
		return super.requestFocus(direction, previouslyFocusedRect);
	}

	@Override
	public void setGonHeight(int height)
	{
		gonDelegate.setGonHeight(height);
	}

	@Override
	public void setGonMargin(int margin)
	{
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

	public void setInterval(int interval)
	{
		// This is the minimum gap in milliseconds between accepted key-downs. A value of 0 or less
		// lets every key through, because the elapsed time is never negative.
		intervalMs = interval;
	}

	//保持垂直方向焦点，上下移动时焦点不离开列表
	public void setKeepVerticalFocus(boolean keepFocus)
	{
		// focusSearch reads this on each search, so a change applies from the next directional
		// key.
		this.keepVerticalFocus = keepFocus;
	}

	@Override
	public void setLayoutParams(ViewGroup.LayoutParams params)
	{
		// Same order as the horizontal list: the delegate gets the params before the grid stores
		// them and lays out again.
		gonDelegate.applyLayoutParams(params);
		super.setLayoutParams(params);
	}

}
