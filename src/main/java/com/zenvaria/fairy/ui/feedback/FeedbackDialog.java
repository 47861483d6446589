package com.zenvaria.fairy.ui.feedback;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvaria.dal.utils.LocaleManager;
import com.zenvaria.dal.utils.PublicIp;
import com.zenvaria.fairy.ui.base.BaseDialog;
import com.zenvaria.fairy.util.DiagnosticInfoProvider;
import com.zenvaria.support.util.ToastCompat;
import com.newsunshine.turbo.R;

import java.util.List;

/**
 * Feedback form for a fault at the given position (e.g. the live channel playing). It loads the
 * form options from the feedback service, and OK runs a SubmitTask on a worker thread; the task
 * reports back through the handler with the sending state and the result.
 */
public class FeedbackDialog extends BaseDialog {

    /** Clears the error mark that a failed validation left on the text field. */
    final class Validator {
        void reset() {
            if (issueEdit != null) issueEdit.setError(null);
        }
    }

    final Handler handler = new Handler(Looper.getMainLooper());
    final Validator validator = new Validator();
    boolean submitting;
    boolean dismissed;
    View submitButton;

    private final String position;
    private final boolean withDiagnostics;
    private FeedbackUtils.FeedbackConfig config;
    private TextView statusText;
    private EditText issueEdit;

    public FeedbackDialog(Context context, String position, boolean withDiagnostics) {
        super(context);
        this.position = position;
        this.withDiagnostics = withDiagnostics;
    }

    public static FeedbackDialog show(Context context, String position, boolean withDiagnostics) {
        FeedbackDialog dialog = new FeedbackDialog(context, position, withDiagnostics);
        dialog.show();
        return dialog;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.dialog_input);
        super.onCreate(savedInstanceState);
        ((TextView) findViewById(R.id.dialog_input_title)).setText(R.string.fb_title);
        statusText = findViewById(R.id.dialog_input_sub);
        statusText.setText(position);
        issueEdit = findViewById(R.id.dialog_input_edit);
        issueEdit.setHint(R.string.fb_hint);
        issueEdit.setSingleLine(false);
        submitButton = findViewById(R.id.dialog_input_ok);
        ((TextView) submitButton).setText(R.string.fb_submit);
        findViewById(R.id.dialog_input_cancel).setOnClickListener(v -> dismiss());
        submitButton.setOnClickListener(v -> submit());
        FeedbackOptionsLoader.loadOptions(getContext(), (cfg, error) -> {
            config = cfg;
            if (error != null) setStatusText(getContext().getString(R.string.fb_status_error, error));
        });
        issueEdit.requestFocus();
    }

    private void submit() {
        if (submitting) return;
        submitting = true;
        submitButton.setEnabled(false);
        FeedbackUtils.FeedbackForm form = new FeedbackUtils.FeedbackForm();
        form.type = FeedbackUtils.TYPE_LIVE_FAULT;
        form.issue = issueEdit.getText().toString();
        FeedbackTarget target = FeedbackTarget.loadLast(getContext());
        form.channelId = target != null ? target.id : -1;
        form.account = new DiagnosticInfoProvider(getContext()).getAccount();
        FeedbackUtils.FeedbackConfig cfg = config != null ? config : new FeedbackUtils.FeedbackConfig();
        // Without loaded options the four fixed regions apply, as parseConfig falls back to them.
        if (cfg.userRegions.isEmpty()) cfg.userRegions.addAll(FeedbackUtils.REGIONS);
        form.userRegion = FeedbackUtils.detectRegion(PublicIp.toCountryName(
                LocaleManager.getUserLocale(getContext()).getCountry()), null, cfg.userRegions);
        new Thread(new SubmitTask(this, withDiagnostics, getContext().getApplicationContext(),
                target != null ? target : FeedbackTarget.empty(), cfg, form.type, form),
                "feedback-submit").start();
    }

    /** Called on the worker thread: the errors as one line of text. */
    String validationMessageSync(List<FeedbackUtils.ValidationError> errors) {
        StringBuilder sb = new StringBuilder();
        for (FeedbackUtils.ValidationError e : errors) {
            if (sb.length() > 0) sb.append(", ");
            sb.append(e.name().toLowerCase());
        }
        return getContext().getString(R.string.fb_invalid, sb.toString());
    }

    void onSubmitResult(FeedbackUtils.SubmitResult result) {
        if (result.ok) {
            ToastCompat.makeToast(getContext(), R.string.fb_done, Toast.LENGTH_SHORT).show();
            dismiss();
            return;
        }
        if (FeedbackUtils.CODE_VALIDATION_FAILED.equals(result.code) && !result.errors.isEmpty()) {
            setStatusText(result.errors.get(0));
            issueEdit.setError(result.errors.get(0));
        } else {
            setStatusText(getContext().getString(R.string.fb_status_error, result.code));
        }
    }

    void setStatusText(String text) {
        if (statusText != null) statusText.setText(text);
    }

    @Override
    public void dismiss() {
        dismissed = true;
        super.dismiss();
    }
}
