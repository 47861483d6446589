/*
 * Posted on the dialog's handler by SubmitTask just before the upload, it sets the dialog status
 * to the sending string.
 */
package com.zenvaria.fairy.ui.feedback;

import com.newsunshine.turbo.R;

class ShowSendingTask implements Runnable {
    final SubmitTask task;

    ShowSendingTask(SubmitTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        SubmitTask task = this.task;
        task.dialog.setStatusText(task.context.getString(R.string.fb_r_sending));
    }
}
