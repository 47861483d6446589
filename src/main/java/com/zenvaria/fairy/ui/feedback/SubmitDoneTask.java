/*
 * Runs on the dialog's handler after SubmitTask ends. It clears the submitting flag, resets the
 * validator and re-enables the button, then passes the result on only if the dialog is not
 * dismissed.
 */
package com.zenvaria.fairy.ui.feedback;

/**
 * 提交结束回到主线程: 解锁按钮, 把最终结果交给 UI 结论逻辑。
 */
class SubmitDoneTask implements Runnable {
    final SubmitTask task;
    final FeedbackUtils.SubmitResult result;

    SubmitDoneTask(SubmitTask task, FeedbackUtils.SubmitResult result) {
        this.task = task;
        this.result = result;
    }

    @Override
    public void run() {
        task.dialog.submitting = false;
        task.dialog.validator.reset();
        if (task.dialog.submitButton != null) task.dialog.submitButton.setEnabled(true);
        if (!task.dialog.dismissed) task.dialog.onSubmitResult(result);
    }
}
