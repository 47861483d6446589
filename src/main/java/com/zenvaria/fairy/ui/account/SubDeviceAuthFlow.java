/*
 * Runs the add-sub-device flow on one Activity: an explanation dialog, an authorization-status
 * request, a QR code dialog kept up to date, and login checks that start once that dialog is
 * visible. Each instance owns the state for a single run. Every asynchronous callback checks
 * canContinue, so results that arrive after finish, or after the Activity starts finishing, are
 * ignored. finish is the only teardown path and runs once, whether it is triggered by declining
 * the first dialog, dismissing the QR dialog or a failed status query.
 */
package com.zenvaria.fairy.ui.account;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.widget.Toast;

import app.api.ApiService;
import com.zenvaria.bll.interactor.impl.ApiInteractorImpl;
import com.zenvaria.bll.rxevents.MarkerEvent;
import com.zenvaria.dal.http.response.ChangeCodeResponse;
import com.zenvaria.dal.http.response.CheckResponse;
import com.zenvaria.dal.prefs.AuthRole;
import com.zenvaria.dal.prefs.SpUtils;
import com.zenvaria.fairy.ui.dialog.ExitDialog;
import com.zenvaria.fairy.ui.dialog.QrCodeDialog;
import com.zenvaria.fairy.ui.dialog.TransferConfirmDialog;
import com.zenvaria.support.rxbus.RxBus;
import com.zenvaria.support.util.DiagLog;
import com.zenvaria.support.util.StringUtils;
import com.zenvaria.support.util.ToastCompat;
import com.newsunshine.turbo.R;

import com.zenvaria.support.request.util.ApiException;
import io.reactivex.functions.Consumer;
import io.reactivex.Observable;
import com.zenvaria.support.request.observer.ApiObserver;
import app.schedule.Schedulers;

import java.util.concurrent.TimeUnit;

/**
 * “新增子设备”流程：说明窗口 → 查询授权状态 → 二维码弹窗 → 弹窗显示后定时检查登录状态并保存 Token。
 */
public final class SubDeviceAuthFlow {

    final Activity activity;
    private final Runnable onFinished;
    private final ApiService interactor;
    /**
     * Collects the handle of every request made by this flow through onSubscribed; finish calls m
     * on it once.
     */
    private final io.reactivex.disposables.CompositeDisposable disposables = new io.reactivex.disposables.CompositeDisposable();
    /**
     * Handle of the running check timer, or null when no timer is running.
     */
    private io.reactivex.disposables.Disposable pollTimer;
    /**
     * The QR code dialog. It stays null until the first status response with data, then is reused
     * for later refreshes.
     */
    private QrCodeDialog dialog;
    /**
     * Set once by finish; canContinue and the poll-failure path read it.
     */
    private boolean finished;

    private SubDeviceAuthFlow(Activity activity, Runnable onFinished) {
        this.activity = activity;
        this.onFinished = onFinished;
        this.interactor = new ApiInteractorImpl();
    }

    /** 沿 ContextWrapper 链查找 Activity，找不到返回 null */
    public static Activity findActivity(Context c) {
        // Unwraps getBaseContext until an Activity is found; the first context that is not a
        // ContextWrapper ends the walk and returns null.
        Context x = c;
        while (x instanceof ContextWrapper) {
            if (x instanceof Activity) return (Activity) x;
            x = ((ContextWrapper) x).getBaseContext();
        }
        return null;
    }

    private boolean canContinue() {
        // Gate for every async callback: false after finish or while the Activity is finishing.
        return !finished && !activity.isFinishing();
    }

    /**
     * 打开说明窗口，用户确认后查询授权状态；未确认就关闭时结束本流程。
     */
    private void showAuthDialog() {
        // A one-element array lets the anonymous listeners change the flag.
        final boolean[] confirmed = {false};
        TransferConfirmDialog dialog = new TransferConfirmDialog(activity, new Runnable() {
            @Override
            public void run() {
                confirmed[0] = true;
                queryAuthStatus();
            }
        });
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // 延后到下一帧再判断是否已确认
                activity.getWindow().getDecorView().post(new Runnable() {
                    @Override
                    public void run() {
                        if (!confirmed[0]) finish();
                    }
                });
            }
        });

        dialog.show();
    }

    private void queryAuthStatus() {
        if (!canContinue()) return;
        // The response from fetchCategories is what builds or updates the QR dialog.
        interactor.fetchCategories().observeOn(Schedulers.getScheduler()).subscribe(new ApiObserver<ChangeCodeResponse>() {
            @Override
            public void onSubscribe(io.reactivex.disposables.Disposable d) {
                disposables.add(d);
            }

            @Override
            public void onNext(ChangeCodeResponse resp) {
                if (!canContinue()) return;
                // Empty data ends the flow only before any QR dialog exists; during a refresh the
                // open dialog is left as it is.
                if (resp.getData() == null) {
                    if (dialog == null) finish();
                    return;
                }
                // The verify-code request starts before the dialog is built or updated, and its
                // result applies only if a dialog exists when it arrives.
                refreshDialogStatus();
                showStatusDialog(resp);
            }

            @Override
            public void onError(ApiException e) {
                if (!canContinue()) return;
                // 错误码 144500：标记为子设备并弹出提示
                if (e.getCode() == 144500
                        || !StringUtils.isEmpty(e.getMessage()) && e.getMessage().contains("144500")) {
                    AuthRole.setSubRole();
                    ExitDialog.create(activity, R.string.auth_sub_title, R.string.auth_sub_tip, R.string.auth_sub_ok).show();
                } else {
                    showMessage(e.getMessage());
                }
                // 没有二维码弹窗在显示时结束本流程
                if (dialog == null || !dialog.isShowing()) finish();
            }
        });
    }

    private void refreshDialogStatus() {
        interactor.changeDeviceKey().observeOn(Schedulers.getScheduler()).subscribe(new ApiObserver<ChangeCodeResponse>() {
            @Override
            public void onSubscribe(io.reactivex.disposables.Disposable d) {
                disposables.add(d);
            }

            @Override
            public void onNext(ChangeCodeResponse resp) {
                // Only the verify code changes here; a failure just shows a toast.
                if (canContinue() && dialog != null && resp.getData() != null) {
                    dialog.setVerifyCode(resp.getData().getChangeCode());
                }
            }

            @Override
            public void onError(ApiException e) {
                if (canContinue()) showMessage(e.getMessage());
            }
        });
    }

    private void showStatusDialog(ChangeCodeResponse resp) {
        // A dialog that is already showing is updated in place, so refreshes neither stack dialogs
        // nor restart polling.
        if (dialog != null && dialog.isShowing()) {
            dialog.updateResponse(resp);
            return;
        }
        dialog = new QrCodeDialog(activity, resp);
        // Refresh reruns the status query, which comes back here and updates the open dialog.
        dialog.setRefreshListener(new QrCodeDialog.RefreshListener() {
            @Override
            public void onRefresh() { queryAuthStatus(); }
        });
        // Checks start only once the dialog is on screen.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface d) { startPolling(); }
        });
        // Closing the QR dialog always ends the whole flow.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) { finish(); }
        });
        dialog.show();
    }

    /** 结束本流程：停止定时器、释放订阅、关闭弹窗并回调 onFinished；重复调用无效果。 */
    final void finish() {
        // finished is set before the dialog is dismissed, so when the QR dialog's dismiss listener
        // calls finish again it returns at once. onFinished is skipped if the Activity is already
        // finishing.
        if (finished) return;
        finished = true;
        cancelPolling();
        disposables.dispose();
        if (dialog != null && dialog.isShowing()) {
            try { dialog.dismiss(); } catch (Throwable ignored) {}
        }
        if (onFinished != null && !activity.isFinishing()) {
            onFinished.run();
        }
    }

    /** 打开“新增子设备”流程；已是子设备时只弹提示。
     * @param activity 发起的 Activity
     * @param onFinished 流程结束回调，可为 null
     * */
    public static void start(Activity activity, Runnable onFinished) {
        // Null or finishing activities are ignored. An account already marked as a sub account
        // only gets the notice, and no flow object is created.
        if (activity == null || activity.isFinishing()) return;
        if (AuthRole.isSubAccount()) {
            ExitDialog.create(activity, R.string.auth_sub_title, R.string.auth_sub_tip,
                    R.string.auth_sub_ok).show();
            return;
        }
        // Failures while building or showing the first dialog are logged, not thrown.
        try {
            SubDeviceAuthFlow flow = new SubDeviceAuthFlow(activity, onFinished);
            flow.showAuthDialog();
        } catch (Throwable t) {
            DiagLog.logWithThrowable("account", "打开新增子设备失败", t);
        }
    }

    /** 定时检查登录状态：成功时保存 Token；失败时提示并发出 MarkerEvent。 */
    private void startPolling() {
        // Cancels any earlier timer first, so a repeated onShow never leaves two timers running.
        cancelPolling();
        // Each tick of the timer, built from 15 and TimeUnit.SECONDS, sends one checkLogin
        // request.
        pollTimer = Observable.interval(15, TimeUnit.SECONDS)
                .observeOn(Schedulers.getScheduler())
                .subscribe(new Consumer<Long>() {
                    @Override
                    public void accept(Long tick) {
                        // A tick that arrives after finish, or while the Activity is finishing,
                        // stops the timer instead of sending a request.
                        if (!canContinue()) { cancelPolling(); return; }
                        interactor.isDeviceRegistered("").observeOn(Schedulers.getScheduler()).subscribe(new ApiObserver<CheckResponse>() {
                            @Override
                            public void onSubscribe(io.reactivex.disposables.Disposable d) { disposables.add(d); }

                            @Override
                            public void onNext(CheckResponse item) {
                                // Success leaves the timer running and stores isok and the
                                // returned token; the new token also changes the hash that
                                // PasswordSetMarker compares.
                                SpUtils.getInstance().putBoolean("isok", true);
                                SpUtils.getInstance().putString("accessToken", item.getData());
                            }

                            @Override
                            public void onError(ApiException e) {
                                // Failure stops the timer even after finish, but only a live flow
                                // records isok as false, shows the message and posts MarkerEvent.
                                cancelPolling();
                                if (finished) return;
                                SpUtils.getInstance().putBoolean("isok", false);

                                showMessage(e.getMessage());
                                RxBus.getInstance().post(new MarkerEvent());
                            }
                        });
                    }
                });
    }

    private void cancelPolling() {
        // Safe to call repeatedly; clearing the field lets startPolling and later ticks see that
        // no timer is running.
        if (pollTimer != null) { pollTimer.dispose(); pollTimer = null; }
    }

    private void showMessage(String message) {
        // Null or empty messages show no toast.
        if (StringUtils.isEmpty(message)) return;
        ToastCompat.makeToast(activity, message, Toast.LENGTH_SHORT).show();
    }
}
