/*
 * Shows an error screen. The text from the launching intent's "error" extra goes through
 * ErrorMessages.highlightVersionSuffix before it is displayed. SplashActivity.showErrorPage is
 * then applied to this activity and the message view, and a footer lists the app version and the
 * Ethernet and Wi-Fi MAC addresses.
 */
package com.zenvaria.fairy.ui.splash;

import android.content.Intent;
import android.os.Bundle;

import android.support.annotation.Nullable;

import com.zenvaria.bll.application.info.DeviceInfo;
import com.zenvaria.bll.application.info.DeviceUtils;
import com.zenvaria.fairy.control.view.ZuiTextView;
import com.zenvaria.fairy.ui.base.BaseActivity;
import com.zenvaria.fairy.util.ErrorMessages;
import com.newsunshine.turbo.R;

public class ErrorActivity extends BaseActivity {
    ZuiTextView versionView,messageView;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_error);
        versionView = findViewById(R.id.version_tv);
        messageView = findViewById(R.id.tv);

        Intent intent = getIntent();
        // getStringExtra returns null when the intent carries no "error" extra.
        String stringExtra = intent.getStringExtra("error");
        messageView.setText(ErrorMessages.highlightVersionSuffix(stringExtra));
        SplashActivity.showErrorPage(this,messageView);
        versionView.setText("version:" + DeviceInfo.getInstance().getVersionName() + "  EthernetMac:" + DeviceUtils.getMacAddress() + " WifiMac:" + DeviceUtils.getWifiMacAddress(this));
    }
}
