/*
 * Contract a presenter uses to drive its view: show or dismiss feedback by text or string resource
 * id, register destroy listeners and lifecycle callbacks (both return the viewer for chaining),
 * and read the view's context.
 */
package com.zenvaria.support.mvp.viewer;

import android.content.Context;

import android.support.annotation.NonNull;

import com.zenvaria.support.mvp.viewer.DestroyListener;
import com.zenvaria.support.mvp.viewer.LifecycleCallback;

public interface MvpViewer {
	
	public void showToast(String msg);
	
	public void showToastById(int resId);
	
	public void showProgress(String msg);
	
	public void showProgressById(int resId);
	
	public void dismissProgress();
	
	public MvpViewer addListener(DestroyListener listener);
	
	public MvpViewer addLifecycleCallback(LifecycleCallback callback);
	
    @NonNull
    public Context getContext2();
}
