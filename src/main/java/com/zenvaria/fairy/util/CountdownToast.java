/*
 * Shows a long-duration toast built from a custom text view. showCountdown also keeps re-showing
 * that toast while a CountDownTimer rewrites its text each second with the seconds remaining. The
 * idle flag ties these together: showCountdown clears it, keepShowing re-posts itself while it is
 * false, and the timer's onFinish cancels the toast and sets it back to true. show displays the
 * toast once, without the loop.
 */
package com.zenvaria.fairy.util;

import android.content.Context;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvaria.support.util.ToastCompat;
import com.zenvaria.support.util.UiErrorTracker;
import com.newsunshine.turbo.R;

public class CountdownToast {

    /**
     * True while no countdown is running; it stops showCountdown from starting a second re-show
     * loop.
     */
    private boolean          idle;
    private Handler          handler;
    private Toast            toast;
    private String           message;
    private CountdownTimer   countDownTimer;
    private TextView         messageView;

    public CountdownToast(Context context, String message) {
        this.idle = true;
        this.handler = new Handler();
        this.message = message;

        LayoutInflater inflater =
                (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.toast_tv, null);
        messageView = (TextView) view.findViewById(R.id.tv);
        messageView.setText(message);

        // The message is also handed to UiErrorTracker before the toast is built.
        UiErrorTracker.showErrorPrompt(message);
        
        if (toast == null) {
            toast = new Toast(context);
            // The instance returned by patchToast replaces the field, so it is the one later shown
            // and cancelled.
            toast = ToastCompat.patchToast(toast);
        }

        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(view);
    }

    private void cancelToast() {
        if (toast != null) {
            toast.cancel();
        }

        idle = true;
    }

    /**
     * Shows the toast, then posts itself again after 1 ms on the handler's looper, so the toast
     * keeps being re-shown for the whole countdown. The loop stops at the first run after idle
     * becomes true.
     */
    private void keepShowing() {
        if (idle) {
            return;
        }

        toast.show();
        handler.postDelayed(new Runnable() {
            public void run() {
                keepShowing();
            }
        }, 1);
    }

    public void show() {
        toast.show();
    }

    /**
     * A new timer is created on every call but started only when idle. During a running countdown
     * the call just replaces the countDownTimer field and does nothing visible.
     */
    public void showCountdown(int duration) {
        countDownTimer = new CountdownTimer(duration, 1000);

        if (idle) {
            countDownTimer.start();
            idle = false;
            keepShowing();
        }
    }

    private class CountdownTimer extends CountDownTimer {

        public CountdownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        public void onTick(long millisUntilFinished) {
            // Integer division truncates: with 4999 ms left the text reads "message: 4s后消失".
            messageView.setText(message + ": " + millisUntilFinished / 1000 + "s后消失");
        }

        /**
         * Resetting idle here both ends the keepShowing loop and lets a later showCountdown start
         * again.
         */
        public void onFinish() {
            cancelToast();
        }
    }
}
