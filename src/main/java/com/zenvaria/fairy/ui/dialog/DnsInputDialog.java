package com.zenvaria.fairy.ui.dialog;

import android.app.Activity;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;

import com.zenvaria.fairy.ui.base.BaseDialog;
import com.zenvaria.support.request.net.AppDns;
import com.newsunshine.turbo.R;

/**
 * Input box for a custom DNS server (IPv4 addresses or a DoH URL). OK hands the trimmed text to the
 * callback and closes; an entry AppDns cannot parse is refused in place.
 */
public class DnsInputDialog extends BaseDialog {

    public interface Callback {
        void onInput(String value);
    }

    private final Callback callback;

    public DnsInputDialog(Activity activity, Callback callback) {
        super(activity);
        this.callback = callback;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.dialog_input);
        super.onCreate(savedInstanceState);
        ((TextView) findViewById(R.id.dialog_input_title)).setText(R.string.dns_custom);
        final TextView sub = findViewById(R.id.dialog_input_sub);
        sub.setText(R.string.dns_input_hint);
        final EditText edit = findViewById(R.id.dialog_input_edit);
        findViewById(R.id.dialog_input_cancel).setOnClickListener(v -> dismiss());
        findViewById(R.id.dialog_input_ok).setOnClickListener(v -> {
            String value = edit.getText().toString().trim();
            if (AppDns.parseCustom(value) == null) {
                sub.setText(R.string.dns_bad_input);
                return;
            }
            dismiss();
            callback.onInput(value);
        });
        edit.requestFocus();
    }
}
