package com.zenvaria.fairy.ui.dialog;

import android.app.Activity;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;

import com.zenvaria.fairy.ui.base.BaseDialog;
import com.newsunshine.turbo.R;

/**
 * Input box for a custom DNS server (IP, IP:port or a DoH URL). OK hands the trimmed text to the
 * callback and closes; an empty entry keeps the box open.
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
        ((TextView) findViewById(R.id.dialog_input_sub)).setText(R.string.dns_input_hint);
        final EditText edit = findViewById(R.id.dialog_input_edit);
        findViewById(R.id.dialog_input_cancel).setOnClickListener(v -> dismiss());
        findViewById(R.id.dialog_input_ok).setOnClickListener(v -> {
            String value = edit.getText().toString().trim();
            if (value.isEmpty()) return;
            dismiss();
            callback.onInput(value);
        });
        edit.requestFocus();
    }
}
