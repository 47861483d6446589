package com.zenvaria.fairy.ui.dialog;

import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

import com.zenvaria.fairy.ui.base.BaseDialog;
import com.newsunshine.turbo.R;

/**
 * Shows the log of the crash or freeze that ended the previous run; OK or BACK closes it.
 */
public class CrashDialog extends BaseDialog {
    private final String crashLog;

    public CrashDialog(Context context, String crashLog) {
        super(context);
        this.crashLog = crashLog;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.dialog_message);
        super.onCreate(savedInstanceState);
        ((TextView) findViewById(R.id.dialog_message_title)).setText(R.string.crash_title);
        ((TextView) findViewById(R.id.dialog_message_text)).setText(crashLog);
        TextView ok = findViewById(R.id.dialog_message_ok);
        ok.setOnClickListener(v -> dismiss());
        ok.requestFocus();
    }
}
