package com.zenvaria.support.mvp.viewer;

import android.app.ProgressDialog;
import android.content.Context;
import android.view.Gravity;
import android.widget.Toast;

import com.zenvaria.support.util.ToastCompat;
import com.zenvaria.support.util.UiErrorTracker;

/**
 * The toast and the progress dialog are each created once per viewer and then reused, so repeated
 * calls replace the text instead of stacking.
 */
public class ToastViewer extends BaseViewer {
	/**可为空*/
	private Toast toast;
	/**可为空*/
	private ProgressDialog progressDialog;
	
	public ToastViewer(Context context) {
		super(context);
	}

	@Override
	public void showToast(String msg) {
		if (!isViewAlive()) {
			return;
		}
		
		if (null == toast) {
			toast = ToastCompat.makeToast(contextRef.get(), "", Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0);
		}
		
		toast.setText(msg);
		toast.show();

		UiErrorTracker.showErrorPrompt(msg);
	}

	@Override
	public void showProgress(String msg) {
		if (!isViewAlive()) {
			return;
		}
		
		if (null == progressDialog) {
			progressDialog = new ProgressDialog(contextRef.get());
			// Touches outside the dialog leave it open.
			progressDialog.setCanceledOnTouchOutside(false);
		}
		
		progressDialog.setMessage(msg);
		progressDialog.show();
	}
	
	@Override
	public void dismissProgress() {
		// After the view is gone an open dialog is still cancelled before returning, while the
		// viewer still holds its context; once destroyed, the dialog's window is already gone.
		if (!isViewAlive()) {
			if (null != getContext2() && null != progressDialog && progressDialog.isShowing()) {
				progressDialog.cancel();
			}
			return;
		}
		
		if (null != progressDialog) {
			progressDialog.cancel();
		}
	}

	@Override
	public void onDestroy() {
		// Both were made with the context, so a destroyed viewer drops them to keep no hold on it.
		toast = null;
		progressDialog = null;
		super.onDestroy();
	}

}
