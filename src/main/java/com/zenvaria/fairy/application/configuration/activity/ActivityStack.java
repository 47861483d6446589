/*
 * Keeps one shared, ordered list of weak references to BaseActivity instances, oldest first, so
 * the last entry is the top. push appends, remove drops a matching entry, and the lookups match by
 * identity with indexOf, which scans from the newest end. The weak references do not keep a
 * destroyed activity alive. An entry whose referent has been cleared stays in the list and reads
 * back as null.
 */
package com.zenvaria.fairy.application.configuration.activity;

import com.zenvaria.fairy.ui.base.BaseActivity;
import com.zenvaria.support.util.CollectionUtils;

import android.support.annotation.Nullable;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class ActivityStack
{

	/**
	 * Index 0 is the oldest push and the last index is the top; there is no locking.
	 */
	private List<WeakReference<BaseActivity>> activities = new ArrayList<>();

	/**
	 * Scanning backwards means a duplicate push resolves to its newest copy: for [A, B, A] it
	 * returns 2. Cleared references never match, and it returns -1 when nothing matches.
	 */
	private int indexOf(BaseActivity activity)
	{
		for(int i = activities.size() - 1; i >= 0; i--)
		{
			WeakReference<BaseActivity> ref = activities.get(i);
			BaseActivity temp = ref.get();
			if(temp != null && temp == activity)
			{
				return i;
			}
		}
		return -1;
	}

	public static ActivityStack getInstance()
	{
		return InstanceHolder.instance;
	}

	/**
	 * Identity predicate passed to CollectionUtils.find by remove; it takes a raw WeakReference to
	 * fit that call.
	 */
	private static boolean isSameActivity(BaseActivity activity, WeakReference it)
	{
		return activity == it.get();
	}

	@Nullable
	public BaseActivity getPrevious(BaseActivity activity)
	{
		// If the activity is missing, index goes from -1 to -2. If it is at the bottom, index goes
		// from 0 to -1. Both fail the range check and return null.
		int index = indexOf(activity);
		index--;
		if(index >= 0 && index < activities.size())
		{
			WeakReference<BaseActivity> ref = activities.get(index);
			return ref.get();
		}
		return null;
	}

	@Nullable
	public BaseActivity find(BaseActivity activity)
	{
		int index = indexOf(activity);
		// The caller's own argument holds the referent strongly, so this returns that same
		// instance or null, which makes it a membership test.
		if(index >= 0 && index < activities.size())
		{
			WeakReference<BaseActivity> ref = activities.get(index);
			return ref.get();
		}
		return null;
	}

	@Nullable
	public BaseActivity getTop()
	{
		int count = activities.size();
		if(count > 0)
		{
			// Can be null even when the list is not empty, if the newest reference has been
			// cleared.
			WeakReference<BaseActivity> ref = activities.get(count - 1);
			return ref.get();
		}
		return null;
	}

	public void push(BaseActivity activity)
	{
		activities.add(new WeakReference<>(activity));
	}

	public void remove(BaseActivity activity)
	{
		WeakReference ref = CollectionUtils.find(activity, activities, ActivityStack::isSameActivity);
		if(ref != null)
		{
			activities.remove(ref);
		}
	}

	/**
	 * The holder is initialised on the first getInstance call, and class initialisation creates
	 * exactly one instance.
	 */
	private static class InstanceHolder
	{
		private static ActivityStack instance = new ActivityStack();
	}
}
