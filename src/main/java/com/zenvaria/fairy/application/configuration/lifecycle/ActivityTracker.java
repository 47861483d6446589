/*
 * Lifecycle callback that copies BaseActivity creation and destruction into the shared
 * ActivityStack, so the stack follows creation order rather than resume order. Only the created
 * and destroyed callbacks do anything. The tracker has an effect only after it is registered as
 * the Application's lifecycle callback.
 */
package com.zenvaria.fairy.application.configuration.lifecycle;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.zenvaria.fairy.application.configuration.activity.ActivityStack;
import com.zenvaria.fairy.ui.base.BaseActivity;

import android.support.annotation.Nullable;

public class ActivityTracker implements Application.ActivityLifecycleCallbacks
{
	public static ActivityTracker getInstance()
	{
		return InstanceHolder.instance;
	}

	@Nullable
	public String getTopActivityName()
	{
		String result = null;
		// Returns the fully qualified class name, or null when the stack is empty or its top
		// reference has been cleared.
		BaseActivity top = ActivityStack.getInstance().getTop();
		if(top != null)
		{
			result = top.getClass().getName();
		}
		return result;
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle bundle)
	{
		// Activities that are not BaseActivity are ignored, so they never show up as the top.
		if(activity instanceof BaseActivity)
		{
			ActivityStack.getInstance().push((BaseActivity)activity);
		}
	}

	@Override
	public void onActivityStarted(Activity activity)
	{

	}

	@Override
	public void onActivityResumed(Activity activity)
	{
	}

	@Override
	public void onActivityPaused(Activity activity)
	{
	}

	@Override
	public void onActivityStopped(Activity activity)
	{
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle bundle)
	{
	}

	@Override
	public void onActivityDestroyed(Activity activity)
	{
		if(activity instanceof BaseActivity)
		{
			// Removing on destroy stops a destroyed activity lingering as a cleared entry that
			// would make getTop return null.
			ActivityStack.getInstance().remove((BaseActivity)activity);
		}
	}

	/**
	 * Private, so the holder's instance is the only tracker.
	 */
	private ActivityTracker()
	{

	}

	private static class InstanceHolder
	{
		private static ActivityTracker instance = new ActivityTracker();
	}
}
