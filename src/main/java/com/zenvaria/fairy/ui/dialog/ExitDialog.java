package com.zenvaria.fairy.ui.dialog;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

import com.zenvaria.fairy.ui.base.BaseDialog;
import com.newsunshine.turbo.R;

/**
 * A notice with a title, a message and one button. The button closes the dialog and then runs the
 * confirm listener when one is set; BACK only closes it.
 */
public class ExitDialog extends BaseDialog {
    private int titleRes;
    private int messageRes;
    private int okRes = R.string.acct_ok;
    private Runnable onConfirm;

    public ExitDialog(Context context) {
        super(context);
    }

    public static ExitDialog create(Activity activity, int titleRes, int messageRes, int okRes) {
        ExitDialog dialog = new ExitDialog(activity);
        dialog.setTexts(titleRes, messageRes, okRes);
        return dialog;
    }

    public void setTexts(int titleRes, int messageRes, int okRes) {
        this.titleRes = titleRes;
        this.messageRes = messageRes;
        this.okRes = okRes;
    }

    public void setOnConfirmListener(Runnable onConfirm) {
        this.onConfirm = onConfirm;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.dialog_message);
        super.onCreate(savedInstanceState);
        if (titleRes != 0) ((TextView) findViewById(R.id.dialog_message_title)).setText(titleRes);
        if (messageRes != 0) ((TextView) findViewById(R.id.dialog_message_text)).setText(messageRes);
        TextView ok = findViewById(R.id.dialog_message_ok);
        ok.setText(okRes);
        ok.setOnClickListener(v -> {
            dismiss();
            if (onConfirm != null) onConfirm.run();
        });
        ok.requestFocus();
    }
}
