package com.zenvaria.fairy.ui.dialog;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvaria.dal.http.webapi.ServerUrls;
import com.zenvaria.fairy.ui.base.BaseDialog;
import com.zenvaria.fairy.ui.splash.SplashActivity;
import com.zenvaria.support.util.ToastCompat;
import com.newsunshine.turbo.R;

/**
 * Custom server entry. OK saves the typed address through ServerUrls (an empty entry clears the
 * custom server) and restarts the app from the splash; an address ServerUrls cannot parse is
 * refused in place.
 */
public class ServerConfigDialog extends BaseDialog {
    private final Activity activity;

    public ServerConfigDialog(Activity activity) {
        super(activity);
        this.activity = activity;
    }

    /** Starts the splash on a fresh task and closes the calling screen. */
    public static void restart(Activity activity) {
        Intent intent = new Intent(activity, SplashActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
        activity.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.dialog_input);
        super.onCreate(savedInstanceState);
        ((TextView) findViewById(R.id.dialog_input_title)).setText(R.string.node_custom_server);
        final TextView sub = findViewById(R.id.dialog_input_sub);
        sub.setText(R.string.node_custom_server_sub);
        final EditText edit = findViewById(R.id.dialog_input_edit);
        edit.setHint("http://127.0.0.1:8080");
        if (ServerUrls.hasCustomServer()) edit.setText(ServerUrls.getCustomServerBase());
        findViewById(R.id.dialog_input_cancel).setOnClickListener(v -> dismiss());
        findViewById(R.id.dialog_input_ok).setOnClickListener(v -> {
            String value = edit.getText().toString().trim();
            if (value.isEmpty()) {
                ServerUrls.setCustomServerBase(null);
            } else if (ServerUrls.parseServerUrl(value) == null) {
                sub.setText(R.string.server_bad_url);
                return;
            } else {
                ServerUrls.setCustomServerBase(value);
            }
            dismiss();
            ToastCompat.makeToast(activity.getApplicationContext(), R.string.server_saved_restart, Toast.LENGTH_SHORT).show();
            new Handler(Looper.getMainLooper()).postDelayed(() -> restart(activity), 600);
        });
        edit.requestFocus();
    }
}
