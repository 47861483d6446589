/*
 * Base for MVP views that hold their context only through a weak reference and quietly skip
 * feedback calls once that context is gone or its activity is finishing or destroyed. The id-based
 * helpers resolve a string resource and hand the text to the subclass's showToast or showProgress.
 * Lifecycle events are fanned out to registered callbacks. onDestroy notifies callbacks first,
 * then destroy listeners, and then drops the context reference and both lists, so later alive
 * checks fail.
 */
package com.zenvaria.support.mvp.viewer;

import android.app.Activity;
import android.content.Context;

import android.support.annotation.NonNull;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import com.zenvaria.support.mvp.viewer.DestroyListener;
import com.zenvaria.support.mvp.viewer.LifecycleCallback;

public abstract class BaseViewer implements MvpViewer, LifecycleCallback {

	/**
	 * Set to null by onDestroy, so isViewAlive and getContext2 check it before calling get().
	 */
	protected WeakReference<Context> contextRef;
	/**可为空*/
	private List<DestroyListener> listeners;
	/**可为空*/
	private List<LifecycleCallback> lifecycleCallbacks;

	public BaseViewer(Context context) {
		contextRef = new WeakReference<Context>(context);
	}

	@Override
	public MvpViewer addListener(DestroyListener listener) {
		// The list is created lazily on the first add. contains() uses equals, so adding the same
		// listener twice keeps one entry and the call still returns this for chaining.
		if (null == listeners) {
			listeners = new ArrayList<DestroyListener>();
			listeners.add(listener);
		} else if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
		return this;
	}

	@Override
	public void showProgressById(int resId) {
		if (!isViewAlive()) {
			return;
		}

		// The resource is resolved only after the alive check, because the weakly held context may
		// already have been collected.
		String msgStr = contextRef.get().getString(resId);
		showProgress(msgStr);
	}

	@Override
	public void showToastById(int resId) {
		if (!isViewAlive()) {
			return;
		}
		
		String msgStr = contextRef.get().getString(resId);
		showToast(msgStr);
	}
	
    @NonNull
    @Override
    public Context getContext2() {
    	return contextRef == null ? null : contextRef.get();
    }

	protected boolean isViewAlive() {
		if (null == contextRef) {
			return false;
		}
		Context context = contextRef.get();
		if (null == context) {
			return false;
		}
		// A non-activity context counts as alive as long as it is still reachable. An activity
		// counts only while it is neither finishing nor destroyed.
		return !(context instanceof Activity) || !isActivityFinished((Activity) context);
	}

	protected boolean isActivityFinished(Activity context) {
		return context.isFinishing() || context.isDestroyed();
	}

	@Override
	public void onStart() {
		if (null != lifecycleCallbacks) {
			for (LifecycleCallback callback : lifecycleCallbacks) {
				callback.onStart();
			}
		}
	}

	@Override
	public void onDestroy() {
		// Callbacks and listeners run before the reference is cleared, so they can still read the
		// context through getContext2.
		if (null != lifecycleCallbacks) {
			for (LifecycleCallback callback : lifecycleCallbacks) {
				callback.onDestroy();
			}
		}
		if (null != listeners) {
			for (DestroyListener listener : listeners) {
				listener.onDestroy();
			}
		}

		// Clearing the reference and then nulling the field makes every later isViewAlive call
		// return false at its first check.
		if (null != contextRef) {
			Context context = contextRef.get();
			if (null != context) {
				contextRef.clear();
			}
			contextRef = null;
		}
		listeners = null;
		lifecycleCallbacks = null;
	}

	@Override
	public void onStop() {
		if (null != lifecycleCallbacks) {
			for (LifecycleCallback callback : lifecycleCallbacks) {
				callback.onStop();
			}
		}
	}

	@Override
	public MvpViewer addLifecycleCallback(LifecycleCallback callback) {
		if (null == lifecycleCallbacks) {
			lifecycleCallbacks = new ArrayList<LifecycleCallback>();
			lifecycleCallbacks.add(callback);
		} else if (!lifecycleCallbacks.contains(callback)) {
			lifecycleCallbacks.add(callback);
		}
		return this;
	}
	
}
