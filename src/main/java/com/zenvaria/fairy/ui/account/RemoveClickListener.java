/*
 * Starts removing one sub-device when the confirmation's OK button is clicked, using the shared
 * busy flag so each confirmation runs only one request at a time.
 */
package com.zenvaria.fairy.ui.account;

import android.view.View;
import android.widget.TextView;

import com.zenvaria.dal.http.response.DeviceListResponse;
import com.newsunshine.turbo.R;

class RemoveClickListener implements View.OnClickListener {
    final AccountDialog2 dialog;
    final boolean[] busy;
    final TextView okButton;
    final TextView errorView;
    final DeviceListResponse.Device device;

    RemoveClickListener(AccountDialog2 dialog, boolean[] busy, TextView okButton, TextView errorView,
                        DeviceListResponse.Device device) {
        this.dialog = dialog;
        this.busy = busy;
        this.okButton = okButton;
        this.errorView = errorView;
        this.device = device;
    }

    @Override
    public void onClick(View view) {
        // busy stays true until RemoveCallback clears it, so further clicks during the request do
        // nothing.
        if (busy[0]) {
            return;
        }
        busy[0] = true;
        okButton.setText(R.string.acct_busy);
        // Hides any earlier failure text before the new attempt.
        errorView.setVisibility(View.GONE);
        AccountRequests.removeSubDevice(device.getDeviceId(), new RemoveCallback(this));
    }
}
