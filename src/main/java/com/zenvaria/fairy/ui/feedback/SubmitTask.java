/*
 * Finishes a feedback submission off the main thread. With diagnostics it runs the network probe,
 * builds and uploads the summary, and puts only a hint text into the form. It then validates the
 * form and either returns the validation errors or sends the fields through submitFeedback without
 * a video. It reaches the dialog only through dialog.handler: ShowSendingTask before the upload
 * and SubmitDoneTask at the end.
 */
package com.zenvaria.fairy.ui.feedback;

import android.content.Context;

import com.zenvaria.fairy.util.NetProbe;
import com.zenvaria.support.util.DiagLog;

import java.util.LinkedHashMap;
import java.util.List;

/**
 * 后台提交任务: 生成诊断报告、校验, 再调 {@link FeedbackOptionsLoader#submitFeedback}，
 * 完成后回到主线程给 UI 结论。
 */
class SubmitTask implements Runnable {
    final FeedbackDialog dialog;
    final boolean withDiagnostics;
    final Context context;
    final FeedbackTarget target;
    final FeedbackUtils.FeedbackConfig config;
    final int type;
    final FeedbackUtils.FeedbackForm form;

    SubmitTask(FeedbackDialog dialog, boolean withDiagnostics, Context context, FeedbackTarget target, FeedbackUtils.FeedbackConfig config, int type, FeedbackUtils.FeedbackForm form) {
        this.dialog = dialog;
        this.withDiagnostics = withDiagnostics;
        this.context = context;
        this.target = target;
        this.config = config;
        this.type = type;
        this.form = form;
    }

    @Override
    public void run() {
        FeedbackUtils.SubmitResult result;
        try {
            if (withDiagnostics) {
                NetProbe.ProbeReport probe = FeedbackDiagnostics.runNetworkTestQuietly();
                String diagnostics = FeedbackDiagnostics.buildReport(context, target, probe);
                // The full report goes out through the uploader, not the form. The form carries
                // only the hint, cut to config.diagMaxChars.
                FeedbackDiagnostics.reportSummary(context, config.typeLabel(type), diagnostics);
                form.diagnostics = FeedbackUtils.truncate(FeedbackDiagnostics.getDiagnosticCenterHint(context), config.diagMaxChars);
            }
            List<FeedbackUtils.ValidationError> errors = FeedbackUtils.collectErrors(form, config);
            if (!errors.isEmpty()) {
                result = new FeedbackUtils.SubmitResult();
                result.code = "VALIDATION_FAILED";
                // The dialog builds the validation message, and no request is sent in this case.
                result.errors.add(dialog.validationMessageSync(errors));
            } else {
                LinkedHashMap<String, String> parts = FeedbackUtils.buildFormFields(form, config);
                dialog.handler.post(new ShowSendingTask(this));
                result = FeedbackOptionsLoader.submitFeedback(parts, null, null, null);
            }
        } catch (Throwable t) {
            // Any Throwable becomes APP_BAD_RESPONSE, so execution still reaches the final post
            // and the dialog's button gets unlocked.
            DiagLog.log("feedback", "提交反馈出错 " + DiagLog.describe(t));
            result = new FeedbackUtils.SubmitResult();
            result.code = "APP_BAD_RESPONSE";
        }
        final FeedbackUtils.SubmitResult finalResult = result;
        dialog.handler.post(new SubmitDoneTask(this, finalResult));
    }
}
