/*
 * Handles the result of a sub-device removal started by RemoveClickListener, updating the
 * confirmation through the listener's shared views and busy flag.
 */
package com.zenvaria.fairy.ui.account;

import android.view.View;
import android.widget.Toast;

import com.newsunshine.turbo.R;

class RemoveCallback implements AccountRequests.ResultCallback<Boolean> {
    final RemoveClickListener listener;

    RemoveCallback(RemoveClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onResult(Boolean result, String error) {
        // After dismissal nothing is touched, including the busy flag.
        if (listener.dialog.dismissed) {
            return;
        }
        listener.busy[0] = false;
        listener.okButton.setText(R.string.acct_rm_ok);
        // A null result is a failure; the error text is shown and the overlay stays open for
        // another try.
        if (result == null) {
            listener.errorView.setText(error);
            listener.errorView.setVisibility(View.VISIBLE);
            return;
        }
        listener.dialog.hideRemoveConfirm();
        Toast.makeText(listener.dialog.getContext(), R.string.acct_rm_done, Toast.LENGTH_SHORT).show();
        listener.dialog.loadAccounts();
    }
}
