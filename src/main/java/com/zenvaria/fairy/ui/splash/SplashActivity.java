/*
 * Runs the app's startup screen: it reports and shows any crash log left by the previous run,
 * makes sure ACCESS_WIFI_STATE is granted, then walks a staged connection before opening
 * MainActivity or LiveActivity. The stages are a network check, then public IP and node selection
 * on an io thread, then device status through the presenter, then a status request. The presenter
 * answers through the View2 callbacks, and the progress bar only moves forward, using the targets
 * 40, 48, 62, 82 and 100. A 20-second timeout posted on the main handler becomes an error page
 * unless navigateToMain or showMessage cancels it first. While the splash image gate is showing,
 * startActivity and finish are held back and replayed when it closes; the static error-page
 * helpers build a button row under an anchor TextView and can also be called with other
 * activities.
 */
package com.zenvaria.fairy.ui.splash;

import android.Manifest;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.drawable.StateListDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvaria.bll.application.info.DeviceInfo;
import com.zenvaria.bll.application.info.DeviceUtils;
import com.zenvaria.dal.entity.IpInfo;
import com.zenvaria.dal.http.response.UpdateResponse;
import com.zenvaria.dal.http.webapi.ApiNodeManager;
import com.zenvaria.dal.prefs.SpUtils;
import com.zenvaria.dal.utils.LocaleManager;
import com.zenvaria.dal.utils.PublicIp;
import com.zenvaria.fairy.application.FairyApplication;
import com.zenvaria.fairy.control.view.ZuiTextView;
import com.zenvaria.fairy.ui.base.BaseActivity;
import com.zenvaria.fairy.ui.dialog.CrashDialog;
import com.zenvaria.fairy.ui.dialog.DiagnosticDialog;
import com.zenvaria.fairy.ui.dialog.UpdateDialog;
import com.zenvaria.fairy.ui.live.LiveActivity;
import com.zenvaria.fairy.ui.main.MainActivity;
import com.zenvaria.fairy.ui.register.RegisterActivity;
import com.zenvaria.fairy.ui.setting.NetworkDialogs;
import com.zenvaria.fairy.ui.widget.ImageViewUtils;
import com.zenvaria.fairy.util.BackgroundUpdateChecker;
import com.zenvaria.fairy.util.CrashLogger;
import com.zenvaria.fairy.util.DeviceIdUtils;
import com.zenvaria.fairy.util.ErrorMessages;
import com.zenvaria.fairy.util.LineIpMonitor;
import com.zenvaria.fairy.util.NetErrorClassifier;
import com.zenvaria.fairy.util.PrefsUtils;
import com.zenvaria.support.request.net.DiagInterceptors;
import com.zenvaria.support.request.util.ErrorConstants;
import com.zenvaria.support.util.DiagLog;
import com.zenvaria.support.util.DiagnosticUploader;
import com.zenvaria.support.util.OperationLog;
import com.zenvaria.support.util.StatsReporter;
import com.zenvaria.support.util.StringUtils;
import com.zenvaria.support.util.ToastCompat;
import com.newsunshine.turbo.R;

import android.support.annotation.NonNull;

import com.zenvaria.support.request.observer.SimpleObserver;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;


import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

/**
 * Holds the state of one startup attempt; error-page retries start a fresh SplashActivity rather
 * than resetting these fields in place.
 */
public class SplashActivity extends BaseActivity implements SplashContract.View2 {

    public static final String TAG = "SplashActivity";
    /**
     * Injected in onCreate by createViewerComponent().inject(this), which must run before
     * attachView or that call would hit a null presenter.
     */
    @Inject
    SplashPresenter presenter;
    /**
     * Wall-clock start taken in onCreate; showLoading subtracts it to keep the screen up for at
     * least 700 ms.
     */
    long startTime;
    /**
     * Step-by-step trace of this launch, together with buildDeviceInfo output; within this class
     * it is only appended to.
     */
    StringBuffer log =new StringBuffer();
    /**
     * Collects every string passed to showError; buildDeviceInfo appends it as the FromNet field.
     */
    StringBuffer fromNetLog;
    /**
     * Subscription of the 700 ms delay timer in showLoading, kept so onDestroy can dispose it and
     * stop a late goToMain.
     */
    private Disposable disposable;
    ZuiTextView statusText;
    ZuiTextView versionText;
    Button resetButton;
    boolean ready = true;

    /** 进度条相关 */
    View progressTrack;
    /**
     * Its width is set to a percentage of progressTrack's width by updateProgressWidth.
     */
    View progressFill;
    TextView statusLabel;
    private ValueAnimator progressAnimator;
    /**
     * Last target percentage; setProgress ignores any value at or below it, so the bar never moves
     * backward.
     */
    private int progressValue;

    /** 开屏图闸门 — 显示期间 finish() 延后，startActivity() 缓存 */
    private SplashImage splashGate;
    /**
     * Set when finish() is called while the gate is showing; flushPendingStarts performs the real
     * finish afterwards.
     */
    private boolean finishPending;
    /**
     * Intents deferred by startActivity while the gate shows, replayed in the order they were
     * queued.
     */
    private final ArrayList<Intent> pendingIntents = new ArrayList<>();

    /**
     * The only permission checked at startup; it is requested with code 33333, which
     * onRequestPermissionsResult routes back to startConnect.
     */
    private static final String[] PERMISSIONS = {
            Manifest.permission.ACCESS_WIFI_STATE
    };

    @Override
    protected void onCreate(@NonNull Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        // Injection and attachView come before the connection steps that end up calling the
        // presenter.
        createViewerComponent().inject(this);
        presenter.attachView(this);
        startTime = System.currentTimeMillis();
        statusText = findViewById(R.id.tv);
        versionText = findViewById(R.id.version_tv);
        resetButton = findViewById(R.id.resetv);

        // 重置按钮样式
        StateListDrawable sld = new StateListDrawable();
        // StateListDrawable uses the first matching state set, so focused and pressed come before
        // the empty set that acts as the default; focus matters because showMessage gives this
        // button focus.
        sld.addState(new int[]{android.R.attr.state_focused},
                ImageViewUtils.createRoundedBackground(ImageViewUtils.colorAccent, 36));
        sld.addState(new int[]{android.R.attr.state_pressed},
                ImageViewUtils.createRoundedBackground(ImageViewUtils.colorAccent, 36));
        sld.addState(new int[]{},
                ImageViewUtils.createRoundedBackground(0x33FFFFFF, 36));
        resetButton.setBackgroundDrawable(sld);
        resetButton.setPadding(0, 0, 0, 0);
        // Text colours follow the same order: colorSurfaceHigh on the accent background when
        // focused or pressed, white otherwise.
        resetButton.setTextColor(new ColorStateList(
                new int[][]{{android.R.attr.state_focused}, {android.R.attr.state_pressed}, {}},
                new int[]{ImageViewUtils.colorSurfaceHigh, ImageViewUtils.colorSurfaceHigh, 0xFFFFFFFF}));

        progressTrack = findViewById(R.id.splash_progress_track);
        progressFill = findViewById(R.id.splash_progress_fill);
        statusLabel = findViewById(R.id.splash_status);

        progressTrack.setBackgroundDrawable(
                ImageViewUtils.createRoundedBackground(0x24FFFFFF, 3));
        progressFill.setBackgroundDrawable(
                ImageViewUtils.createRoundedBackground(ImageViewUtils.colorAccent, 3));
        // fromNetLog must exist before updateVersionText, because buildDeviceInfo reads it and
        // would throw on null.
        fromNetLog = new StringBuffer();
        updateVersionText();

        // 崩溃日志检查（在显示开屏图之前）
        String crashLog = CrashLogger.consumeCrashLog(this);
        // A non-null log means the previous run ended abnormally; this path reports it, shows
        // CrashDialog and skips the splash gate entirely.
        if (crashLog != null) {
            // A FREEZE marker switches every label: stats key freeze, level error and tag
            // app_freeze instead of crash, fatal and app_crash.
            boolean isFreeze = crashLog.contains("FREEZE");
            StatsReporter.increment(isFreeze ? "freeze" : "crash");
            DiagLog.log("crash", "上次异常退出（已上传）");
            DiagnosticUploader.report(isFreeze ? "error" : "fatal",
                    isFreeze ? "app_freeze" : "app_crash",
                    crashLog.length() > 300 ? crashLog.substring(0, 300) : crashLog,
                    crashLog, null, null);
            CrashDialog crashDialog = new CrashDialog(this, crashLog);
            // Startup continues only once the dialog is dismissed, through onCrashDialogDismissed.
            crashDialog.setOnDismissListener(dialog -> onCrashDialogDismissed(dialog));
            crashDialog.show();
            // The image is still preloaded, but returning here skips SplashImage.show and the
            // permission check.
            SplashImage.preload(this);
            return;
        }

        // 启动开屏图闸门
        splashGate = SplashImage.show(this, new Runnable() {
            @Override
            public void run() {
                flushPendingStarts();
            }
        });
        // 预加载开屏图
        SplashImage.preload(this);

        // Normal path: the connection starts now while the gate shows; any navigation it triggers
        // is held by the overrides below.
        checkPermissionsThenStart();
    }

    private void onCrashDialogDismissed(DialogInterface dialog) {
        // Skips the restart when the activity is already finishing, for example after the user
        // exited.
        if (isFinishing()) return;
        checkPermissionsThenStart();
    }

    private void checkPermissionsThenStart() {
        // Missing permission: request it and return; the code 33333 result resumes through
        // startConnect.
        if (!hasPermissions(PERMISSIONS)) {
            ActivityCompat.requestPermissions(this, PERMISSIONS, 33333);
            return;
        }
        startConnect();
    }

    @Override
    protected void onDestroy() {
        // Removing the pending timeout keeps connectTimeoutTask from running for a destroyed
        // screen, and disposing the timer keeps goToMain from being reached.
        cancelConnectTimeout();
        if (splashGate != null) splashGate.release();
        if (disposable != null)disposable.dispose();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }


    /**
     * Set when a permission request is refused; onResume uses it to restart once the permission is
     * held, for example after it was granted in system settings.
     */
    private boolean permissionDenied;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Code 111 comes from showPermissionWarningDialog; on grant it goes straight to the
        // device-status step, arming a fresh timeout window but skipping the IP step.
        if (requestCode == 111) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                scheduleConnectTimeout();
                setProgress(62, R.string.splash2_step_device);
                presenter.requestDeviceStatus();
                log.append("SplashActivity requestDeviceStatus333333").append("\n");
            } else {
                permissionDenied = true;
                // The request code is passed on so the grant button knows whether a plain
                // re-request is acceptable.
                showPermissionError(requestCode);
            }
        } else if (requestCode == 33333) {
            // Code 33333 is the PERMISSIONS request; on grant the storage check and version text
            // are refreshed before the normal connection path.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                SpUtils.getInstance().checkMmkvWorks();
                updateVersionText();
                startConnect();
            } else {
                permissionDenied = true;
                showPermissionError(requestCode);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A refused permission that is now held triggers a full relaunch instead of continuing in
        // place; while the gate shows, both calls are deferred.
        if (permissionDenied && hasPermissions(PERMISSIONS)) {
            permissionDenied = false;
            startActivity(new Intent(this, SplashActivity.class));
            finish();
        }
    }

    // ===== 开屏图闸门：显示期间 finish() 延后、startActivity() 缓存 =====

    @Override
    public void startActivity(Intent intent) {
        // While the gate shows, intents are queued rather than started; this also catches calls
        // made by the static error-page helpers when they are given this activity.
        if (isGateActive()) {
            pendingIntents.add(intent);
            return;
        }
        super.startActivity(intent);
    }

    @Override
    public void finish() {
        // finish is deferred the same way by flagging it; flushPendingStarts calls super.finish
        // later.
        if (isGateActive()) {
            finishPending = true;
            return;
        }
        super.finish();
    }

    private boolean isGateActive() {
        // Active only when a gate exists and reports itself as showing.
        return splashGate != null && splashGate.isShowing();
    }

    private void flushPendingStarts() {
        // On a destroyed activity nothing is started and the queue is left untouched.
        if (isDestroyed()) return;
        // Takes a snapshot and then clears it, so the loop works on a copy and the field is empty
        // before any start is attempted.
        ArrayList<Intent> list = new ArrayList<>(pendingIntents);
        pendingIntents.clear();
        for (Intent intent : list) {
            try {
                // super.startActivity bypasses the override, so replayed intents are never queued
                // again.
                super.startActivity(intent);
            } catch (Throwable t) {
                // A failing intent is logged and the remaining ones are still started.
                DiagLog.logWithThrowable("splash", "开屏图后跳转出错", t);
            }
        }
        // The deferred finish runs after all queued starts, so the next screen is launched before
        // this one closes.
        if (finishPending) {
            finishPending = false;
            super.finish();
        }
    }

    /** 进度条更新带平滑动画，步骤 key 可选：0 表示不更新文字 */
    private void setProgress(int value, int stepTextResId) {
        // The label updates even when the bar cannot advance: with the bar at 62, setProgress(48,
        // id) changes the text but starts no animation.
        if (statusLabel != null && stepTextResId != 0) {
            statusLabel.setText(stepTextResId);
        }
        // Without the progress views only the label is touched.
        if (progressTrack == null) return;
        int fromValue = progressValue;
        if (value <= fromValue) return;
        progressValue = value;
        // A running animation is cancelled and the new one starts from the previous target, not
        // from its current frame: a 40-to-48 run cut off at 44 followed by a call for 62 jumps the
        // bar from 44 to 48 and then animates to 62.
        if (progressAnimator != null) progressAnimator.cancel();
        progressAnimator = ValueAnimator.ofInt(fromValue, value);
        // Each advance animates over 350 ms.
        progressAnimator.setDuration(350);
        progressAnimator.addUpdateListener(anim -> updateProgressWidth(anim));
        progressAnimator.start();
    }

    private void updateProgressWidth(ValueAnimator anim) {
        int trackW = progressTrack.getWidth();
        // Before layout the track reports width 0, so the scaled size of 420 is used instead.
        if (trackW <= 0) trackW = ImageViewUtils.getScaledSize(420);
        int term = (int) anim.getAnimatedValue();
        ViewGroup.LayoutParams lp = progressFill.getLayoutParams();
        // Multiplying before dividing keeps integer precision: a 600 px track at 62 gives
        // 600*62/100 = 372 px, whereas computing 62/100 first would give 0.
        lp.width = trackW * term / 100;
        progressFill.setLayoutParams(lp);
    }

    /**
     * Static and volatile because UpdateCheckTask writes it on a background thread, while later
     * error pages, even in a new SplashActivity, read it on the UI thread and skip the fetch.
     */
    static volatile com.zenvaria.dal.http.response.UpdateResponse pendingUpdate;
    /**
     * elapsedRealtime of the last started background check; 0 means none has started in this
     * process.
     */
    private static volatile long lastUpdateCheckAt;

    /** 连接超时兜底：20 秒后未成功则展示错误页 */
    private static final long CONNECT_TIMEOUT_MS = 20_000;
    /**
     * Bound to the main looper so connectTimeoutTask runs on the UI thread and can touch views.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * elapsedRealtime when step 1 began; buildTimeoutMessage treats a recorded interceptor failure
     * at or after it as belonging to this attempt.
     */
    private long requestStartAt;
    /**
     * 0 before the IP step, 1 during IP and node selection, 2 once device status is requested; the
     * timeout message reports it.
     */
    private int step;
    /**
     * Once true, showMessage, navigateToMain, requestDeviceStatus and showSearchStep return early,
     * and scheduleConnectTimeout no longer posts.
     */
    private boolean timedOut;
    /**
     * Shows the timeout error page: it hides the progress, builds the diagnostic code, then adds
     * the MAC and the error buttons through showErrorPage.
     */
    private final Runnable connectTimeoutTask = new Runnable() {
        @Override
        public void run() {
            // Skipped when the screen is already closing.
            if (isFinishing()) return;
            timedOut = true;
            log.append("SplashActivity connect timeout").append("\n");
            dismissProgress();
            updateVersionText();
            hideProgressViews();
            statusText.setVisibility(View.VISIBLE);
            String timeoutMsg = buildTimeoutMessage();
            // The text is the localized timeout message with a code such as T2 E-SLOW appended by
            // appendDiagnostic.
            statusText.setText(ErrorMessages.highlightVersionSuffix(ErrorMessages.appendDiagnostic(
                    getString(R.string.splash_connect_timeout), timeoutMsg)));
            showErrorPage(SplashActivity.this, statusText);
        }
    };

    private void scheduleConnectTimeout() {
        // Removing first makes repeated calls restart the 20 s window instead of stacking several
        // tasks.
        mainHandler.removeCallbacks(connectTimeoutTask);
        if (!timedOut) {
            mainHandler.postDelayed(connectTimeoutTask, CONNECT_TIMEOUT_MS);
        }
    }

    private String buildTimeoutMessage() {
        // A server failure counts only if step 1 has started (requestStartAt > 0) and the last
        // interceptor failure is no older than that start.
        boolean serverFailed = DiagInterceptors.lastFailureAt >= requestStartAt && requestStartAt > 0;
        boolean netOk = NetErrorClassifier.isNetworkConnected(this);
        String reason;
        Throwable t = null;
        int http = 0;
        String host = "";
        // Precedence: no connectivity gives E-NET, then a recorded failure gives E-HTTP or a
        // classified error, and otherwise the request was just slow, giving E-SLOW.
        if (!netOk) {
            reason = "E-NET";
        } else if (serverFailed) {
            t = DiagInterceptors.lastFailure;
            http = DiagInterceptors.lastFailureHttp;
            host = String.valueOf(DiagInterceptors.lastFailureHost);
            // An HTTP status wins over the throwable, so status 503 yields E-HTTP 503; with status
            // 0 the throwable is classified, and a null result falls back to E-OTHER.
            reason = http > 0 ? "E-HTTP " + http : NetErrorClassifier.classifyThrowable(this, t);
            if (reason == null) reason = "E-OTHER";
        } else {
            reason = "E-SLOW";
        }
        // The step is clamped to at least 1: step 0 with no network gives T1 E-NET, and step 2
        // with status 502 gives T2 E-HTTP 502.
        String msg = "T" + Math.max(1, step) + " " + reason;
        try {
            DiagLog.reportError("warn", "splash_timeout", "启动页连接超时 " + msg, t,
                    DiagLog.mapOf("step", step, "reason", reason, "host", host, "http", http,
                            "node", ApiNodeManager.getCurrentBaseUrl()), msg);
        } catch (Throwable ignored) {}
        return msg;
    }

    @Override
    public void showError(String error) {
        // Only records the error text for buildDeviceInfo; the screen does not change.
        fromNetLog.append(error);
    }

    @Override
    public void showMessage(String msg) {
        // Ignored after a timeout, since the error page is already showing.
        if (timedOut) return;
        // Any message ends the connection attempt: the timeout is cancelled, the progress hidden
        // and the status text shown before the branches decide what to display.
        cancelConnectTimeout();
        dismissProgress();
        updateVersionText();
        hideProgressViews();
        statusText.setVisibility(View.VISIBLE);
        // Null is turned into an empty string so the contains checks below cannot throw.
        if (msg == null) msg = "";
        log.append("SplashActivity onDeviceFail  " +msg).append("\n");
        // Branch order matters: marker substrings are checked before the numeric code, and these
        // two markers open RegisterActivity without extras.
        if (!StringUtils.isEmpty(msg) && (msg.contains("234234") || msg.contains("664543"))) {
            startActivity(new Intent(this, RegisterActivity.class));
            finish();
            return;
        }
        // This marker also opens RegisterActivity, but with the boolean extra haha set.
        if (!StringUtils.isEmpty(msg) && msg.contains("545684")) {
            Intent intent = new Intent(this, RegisterActivity.class);
            intent.putExtra("haha", true);
            startActivity(intent);
            finish();
        } else if (parseErrorCode(msg) == -200 || msg.contains("ttpCode not 200")) {
            Intent intent = new Intent(this, ErrorActivity.class);
            intent.putExtra("error", parseErrorMessage(msg));
            startActivity(intent);
            finish();
        } else if (msg.contains("489556")) {
            // These two markers show their looked-up text with a contact hint and the code, plus
            // the MAC, but no error-page buttons.
            statusText.setText(ErrorMessages.highlightVersionSuffix(ErrorMessages.appendDiagnostic(ErrorMessages.appendContactHint(ErrorMessages.lookupMessage(489556)), "489556")));
            showMacAddress(this, statusText);
        } else if (msg.contains("489545")) {
            statusText.setText(ErrorMessages.highlightVersionSuffix(ErrorMessages.appendDiagnostic(ErrorMessages.appendContactHint(ErrorMessages.lookupMessage(489545)), "489545")));
            showMacAddress(this, statusText);
        } else if (msg.contains("489558")) {
            // 重置 DHCP 标识
            statusText.setText(ErrorMessages.highlightVersionSuffix(ErrorMessages.appendDiagnostic(ErrorMessages.lookupMessage(489558) + "\n" + getString(R.string.err_reset_hint), "489558")));
            showMacAddress(this, statusText);
            // The reset button takes the place of the error-page buttons; clicking it clears the
            // stored dhcpRandom value and refreshes the version line without restarting the
            // connection.
            resetButton.setVisibility(View.VISIBLE);
            resetButton.requestFocus();
            resetButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SpUtils.getInstance().putString("dhcpRandom", "");
                    updateVersionText();
                    ToastCompat.makeToast(SplashActivity.this, "Success", Toast.LENGTH_LONG).show();
                }
            });
        } else if (parseErrorCode(msg) == ErrorConstants.EXISTDM.code()) {
            startActivity(new Intent(this, RegisterActivity.class));
            finish();
        } else {
            // Fallback: the text after --- (or the whole trimmed message) is shown with the full
            // error page, and an empty result shows the generic message instead.
            String shortMsg = parseErrorMessage(msg);
            statusText.setText(ErrorMessages.highlightVersionSuffix(StringUtils.isEmpty(shortMsg) ? ErrorMessages.genericMessage() : shortMsg));
            showErrorPage(this, statusText);
        }
    }

    /** 解析 "---" 之前的数字错误码，无法解析时返回 -1 */
    private static int parseErrorCode(String msg) {
        if (StringUtils.isEmpty(msg)) return -1;
        int idx = msg.indexOf("---");
        // idx <= 0 rejects both a missing separator and one at the very start: "489556---x" gives
        // 489556, while "---x" and "abc---x" give -1.
        if (idx <= 0) return -1;
        try {
            return Integer.parseInt(msg.substring(0, idx).trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** 提取 "---" 之后（跳过连续的 '-' 与 ':'）的描述部分 */
    private static String parseErrorMessage(String msg) {
        if (StringUtils.isEmpty(msg)) return "";
        int idx = msg.indexOf("---");
        // Without a separator the whole message is returned trimmed.
        if (idx < 0) return msg.trim();
        int start = idx;
        while (start < msg.length() && (msg.charAt(start) == '-' || msg.charAt(start) == ':')) start++;
        return msg.substring(start).trim();
    }

    /** 向错误页按钮行添加"导出日志"按钮 */
    private static void addExportLogButton(final Activity activity, final View anchor) {
        // Needs the row tagged errorActions that showErrorActions builds, so it must run after
        // that call; otherwise nothing is added.
        if (anchor == null || !(anchor.getParent() instanceof RelativeLayout)) return;
        RelativeLayout parent = (RelativeLayout) anchor.getParent();
        View actions = parent.findViewWithTag("errorActions");
        if (!(actions instanceof LinearLayout)) return;
        // 幂等：已存在则不再添加
        if (actions.findViewWithTag("exportLog") != null) return;

        TextView btn = createErrorButton(activity, activity.getString(R.string.logx_entry));
        btn.setTag("exportLog");
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The anchor's text is read at click time, so it includes the MAC line and any
                // later changes.
                CharSequence error = anchor instanceof TextView
                        ? ((TextView) anchor).getText() : null;
                // The scene label tells a SplashActivity error page apart from pages of other
                // activities, which are labelled with their class name.
                String scene = activity instanceof SplashActivity
                        ? "启动出错页"
                        : "出错页（" + activity.getClass().getSimpleName() + "）";
                try {
                    new DiagnosticDialog(activity, scene, error).show();
                } catch (Throwable t) {
                    DiagLog.logWithThrowable("diag", "打开导出日志失败", t);
                }
            }
        });
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ImageViewUtils.getScaledSize(260), ImageViewUtils.getScaledSize(80));
        // The left margin separates it from the buttons already in the row, to which it is
        // appended last.
        lp.leftMargin = ImageViewUtils.getScaledSize(28);
        ((LinearLayout) actions).addView(btn, lp);
    }

    /** 错误页触发升级检查：先用缓存 pendingUpdate，没缓存则后台查 OSS（最小间隔 60 秒防抖） */
    private static void checkUpdateOnError(final Activity activity, final View anchor) {
        // Nothing happens when auto prompts are disabled, not even with a cached result.
        if (!UpdateDialog.isAutoPromptEnabled()) return;
        com.zenvaria.dal.http.response.UpdateResponse cached = pendingUpdate;
        if (cached != null) {
            addUpdateButton(activity, anchor, cached);
            return;
        }
        long now = SystemClock.elapsedRealtime();
        // The lastUpdateCheckAt > 0 test lets the first call through; after a check at 10 s, a
        // call at 40 s is skipped and a call at 75 s runs.
        if (now - lastUpdateCheckAt < 60_000L && lastUpdateCheckAt > 0) return;
        // The time is stored before the thread starts, so a failed fetch still counts toward the
        // 60 s spacing.
        lastUpdateCheckAt = SystemClock.elapsedRealtime();
        Thread t = new Thread(new UpdateCheckTask(activity, anchor), "error-update-check");
        // Daemon thread, so a pending fetch does not keep the JVM alive; its result reaches the UI
        // through UpdateCheckTask.
        t.setDaemon(true);
        t.start();
    }

    /** 在错误页中添加升级按钮（加在主按钮之前）并可自动弹升级框 */
    static void addUpdateButton(final Activity activity, final View anchor,
                                        final com.zenvaria.dal.http.response.UpdateResponse info) {
        if (activity.isFinishing() || anchor == null || !(anchor.getParent() instanceof RelativeLayout)) return;
        RelativeLayout parent = (RelativeLayout) anchor.getParent();
        View actions = parent.findViewWithTag("errorActions");
        if (!(actions instanceof LinearLayout)) return;
        // The update tag keeps a second result, cached or fetched, from adding another button.
        if (actions.findViewWithTag("update") != null) return;

        String version = info.getData().getVersionName();
        // An empty version name falls back to the numeric version code for the label.
        if (StringUtils.isEmpty(version)) version = String.valueOf(info.getData().getVersionCode());
        TextView btn = createErrorButton(activity, activity.getString(R.string.splash_btn_update, version));
        btn.setTag("update");
        StateListDrawable sld = new StateListDrawable();
        sld.addState(new int[]{android.R.attr.state_focused},
                ImageViewUtils.createRoundedBackground(ImageViewUtils.colorAccent, 40));
        sld.addState(new int[]{android.R.attr.state_pressed},
                ImageViewUtils.createRoundedBackground(ImageViewUtils.colorAccent, 40));
        // Unlike the other buttons, its idle state is an accent outline, so it stands out before
        // it has focus.
        sld.addState(new int[]{}, ImageViewUtils.createStrokedBackground(0x26FFFFFF, ImageViewUtils.colorAccent, 3, 40));
        btn.setBackgroundDrawable(sld);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OperationLog.logTap("升级到 " + info.getData().getVersionName());
                try {
                    new UpdateDialog(activity, info).show();
                } catch (Throwable t) {
                    DiagLog.logWithThrowable("update", "打开升级框失败", t);
                }
            }
        });

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ImageViewUtils.getScaledSize(300), ImageViewUtils.getScaledSize(80));
        lp.rightMargin = ImageViewUtils.getScaledSize(28);
        ((LinearLayout) actions).addView(btn, 0, lp);
        btn.requestFocus();

        // 强制升级：自动弹出升级框
        if (info.getData().getUpdateType() == 0 && !activity.isFinishing() && !UpdateDialog.shouldSuppressAutoPrompt(info)) {
            try {
                new UpdateDialog(activity, info).show();
                DiagLog.log("update", "启动出错页自动弹强制升级 " + info.getData().getVersionName());
            } catch (Throwable t) {
                DiagLog.logWithThrowable("update", "启动出错页自动弹强制升级失败", t);
            }
        }
        // An info event carrying the version code is reported each time the button is added.
        DiagLog.reportError("info", "update_on_error", "启动出错时显示升级按钮 "
                        + info.getData().getVersionName(), null,
                DiagLog.mapOf("version_code", info.getData().getVersionCode()),
                "update_on_error" + info.getData().getVersionCode());
    }

    /** 在错误页标题下方显示设备 MAC */
    public static void showMacAddress(Activity activity, View anchor) {
        // Needs a TextView anchor; the line is skipped when no MAC is stored or the text already
        // contains it, so repeated calls do not duplicate it.
        if (activity == null || !(anchor instanceof TextView)) return;
        try {
            String mac = DeviceIdUtils.getStoredAuthMac(activity);
            if (TextUtils.isEmpty(mac)) return;

            // Locale.US keeps the upper-casing independent of the device language.
            String macLine = activity.getString(R.string.about_label_mac, mac.toUpperCase(Locale.US));
            TextView textView = (TextView) anchor;
            CharSequence original = textView.getText();
            if (original != null && original.toString().contains(macLine)) return;

            SpannableStringBuilder builder = new SpannableStringBuilder();
            if (original != null && original.length() > 0) builder.append(original).append('\n');
            int start = builder.length();
            builder.append(macLine);
            // Alpha 0x80 makes the line half-transparent white and 0.68 shrinks it; both spans
            // cover only the appended range.
            builder.setSpan(new ForegroundColorSpan(0x80FFFFFF), start, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            builder.setSpan(new RelativeSizeSpan(0.68f), start, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            textView.setText(builder);
        } catch (Throwable t) {
            // Failures are only logged, and the error text stays as it was.
            DiagLog.log("splash", "启动出错页显示 MAC 失败：" + t);
        }
    }

    /** 错误页按钮：主按钮获取焦点 */
    public static void showErrorActions(final Activity activity, final View anchor,
            String primaryText, final Runnable primaryAction,
            String secondaryText, final Runnable secondaryAction) {
        // Requires the anchor to sit directly in a RelativeLayout, because the row is placed below
        // it with RelativeLayout rules.
        if (anchor == null || !(anchor.getParent() instanceof RelativeLayout)) return;
        RelativeLayout parent = (RelativeLayout) anchor.getParent();

        // 移除旧按钮
        View oldButtons = parent.findViewWithTag("errorActions");
        // Removing the previous row makes the call repeatable; it also drops any export-log or
        // update buttons that were added to that row.
        if (oldButtons != null) parent.removeView(oldButtons);

        // RelativeLayout.BELOW needs an id, so one is generated for anchors that have none.
        if (anchor.getId() == View.NO_ID) anchor.setId(View.generateViewId());

        // 水平按钮行
        LinearLayout row = new LinearLayout(activity);
        row.setTag("errorActions");
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setGravity(Gravity.CENTER);

        TextView primary = createErrorButton(activity, primaryText);
        TextView secondary = createErrorButton(activity, secondaryText);

        LinearLayout.LayoutParams primaryParams = new LinearLayout.LayoutParams(
                ImageViewUtils.getScaledSize(260), ImageViewUtils.getScaledSize(80));
        row.addView(primary, primaryParams);

        LinearLayout.LayoutParams secondaryParams = new LinearLayout.LayoutParams(
                ImageViewUtils.getScaledSize(260), ImageViewUtils.getScaledSize(80));
        secondaryParams.leftMargin = ImageViewUtils.getScaledSize(28);
        row.addView(secondary, secondaryParams);

        primary.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap is logged with the button text before its action runs.
                OperationLog.logTap(primaryText);
                primaryAction.run();
            }
        });
        secondary.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OperationLog.logTap(secondaryText);
                secondaryAction.run();
            }
        });

        RelativeLayout.LayoutParams rowParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rowParams.addRule(RelativeLayout.BELOW, anchor.getId());
        rowParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        rowParams.topMargin = ImageViewUtils.getScaledSize(48);
        parent.addView(row, rowParams);
        // Focus starts on the primary button.
        primary.requestFocus();
    }

    /** 创建错误页按钮（圆角背景 + 焦点/按下高亮） */
    private static TextView createErrorButton(Context ctx, String text) {
        TextView btn = new TextView(ctx);
        btn.setText(text);
        btn.setGravity(Gravity.CENTER);
        btn.setSingleLine(true);
        btn.setFocusable(true);
        btn.setClickable(true);
        // Text size is given in pixels from the scaled 32, so it follows ImageViewUtils scaling
        // rather than the user's font scale.
        btn.setTextSize(TypedValue.COMPLEX_UNIT_PX, ImageViewUtils.getScaledSize(32));
        StateListDrawable sld = new StateListDrawable();
        sld.addState(new int[]{android.R.attr.state_focused},
                ImageViewUtils.createRoundedBackground(ImageViewUtils.colorAccent, 40));
        sld.addState(new int[]{android.R.attr.state_pressed},
                ImageViewUtils.createRoundedBackground(ImageViewUtils.colorAccent, 40));
        sld.addState(new int[]{},
                ImageViewUtils.createRoundedBackground(0x26FFFFFF, 40));
        btn.setBackgroundDrawable(sld);
        btn.setTextColor(new ColorStateList(
                new int[][]{{android.R.attr.state_focused}, {android.R.attr.state_pressed}, {}},
                new int[]{ImageViewUtils.colorSurfaceHigh, ImageViewUtils.colorSurfaceHigh, 0xFFFFFFFF}));
        return btn;
    }

    /** 显示错误页：MAC + 重试/服务器按钮 + 导出日志 + 升级检查 */
    public static void showErrorPage(final Activity activity, final View anchor) {
        // Order matters: the MAC line changes the anchor text first, then the row is built, and
        // the export-log and update buttons need that row to exist.
        showMacAddress(activity, anchor);
        showErrorActions(activity, anchor,
                activity.getString(R.string.splash_btn_retry),
                new Runnable() { @Override public void run() {
                    // Retry starts a fresh SplashActivity and finishes this one; on a
                    // SplashActivity both calls go through the gate overrides.
                    activity.startActivity(new Intent(activity, SplashActivity.class)); activity.finish();
                }},
                activity.getString(R.string.splash_btn_server),
                new Runnable() { @Override public void run() {
                    // The server button opens the node dialog, whose callback restarts the splash
                    // screen the same way.
                    NetworkDialogs.showNodeDialog(activity, new Runnable() { @Override public void run() {
                        // 切换节点后重启启动页
                        activity.startActivity(new Intent(activity, SplashActivity.class)); activity.finish();
                    }});
                }});
        addExportLogButton(activity, anchor);
        checkUpdateOnError(activity, anchor);

    }

    private void showPermissionError(int requestCode) {
        // Replaces the progress with a permission message and two buttons, grant and exit.
        hideProgressViews();
        statusText.setVisibility(View.VISIBLE);
        statusText.setText(R.string.perm_startup_needed);
        showErrorActions(this, statusText,
                getString(R.string.perm_btn_grant),
                new Runnable() { @Override public void run() {
                    // 如果用户已勾选"不再询问"，弹系统权限对话框不会显示，需要引导到系统设置
                    boolean canAsk = false;
                    // canAsk becomes true if any permission that is still missing may show a
                    // rationale.
                    for (String perm : PERMISSIONS) {
                        if (ContextCompat.checkSelfPermission(SplashActivity.this, perm) != PackageManager.PERMISSION_GRANTED
                                && ActivityCompat.shouldShowRequestPermissionRationale(SplashActivity.this, perm)) {
                            canAsk = true;
                        }
                    }
                    // A refusal from the code 111 request always re-requests PERMISSIONS;
                    // otherwise, with no rationale allowed, the app details settings screen opens
                    // and onResume later notices the grant.
                    if (canAsk || requestCode == 111) {
                        ActivityCompat.requestPermissions(SplashActivity.this, PERMISSIONS, 33333);
                    } else {
                        try {
                            Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                    Uri.parse("package:" + getPackageName()));
                            startActivity(intent);
                        } catch (Throwable t) {
                            // If the settings screen cannot be opened, the request is tried again
                            // instead.
                            ActivityCompat.requestPermissions(SplashActivity.this, PERMISSIONS, 33333);
                        }
                    }
                }},
                getString(R.string.perm_btn_exit),
                new Runnable() { @Override public void run() { finish(); }});
    }

    private void showPermissionWarningDialog() {
        // Confirming the dialog requests READ_PHONE_STATE with code 111, whose result goes
        // straight to device status.
        log.append("SplashActivity showWaringDialog  ").append("\n");
        new AlertDialog.Builder(this)
                .setTitle("警告！")
                .setMessage("请前往设置->应用->PermissionDemo->权限中打开相关权限，否则功能无法正常运行！")
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ActivityCompat.requestPermissions(SplashActivity.this, new String[]{Manifest.permission.READ_PHONE_STATE}, 111);

                    }
                }).show();
    }

    private boolean hasPermissions(String... permissions) {
        // An empty argument list counts as granted; the first missing permission ends the check
        // with false.
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this, permission)
                    != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // While the gate shows, every key event is logged, passed to the gate and consumed, so
        // nothing underneath reacts to it.
        if (isGateActive()) {
            OperationLog.onKeyEvent(event);
            splashGate.onKey(event);
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void showLoading() {
        // Final callback: sets the bar to 100 and opens the next screen no sooner than 700 ms
        // after onCreate.
        log.append("SplashActivity requestInitSuccess  ").append("\n");
        setProgress(100, R.string.splash2_step_done);
        long elapsedTime = System.currentTimeMillis() - startTime;

        // Success at 250 ms waits another 450 ms; success at 900 ms runs goToMain at once.
        if (elapsedTime < 700) {
            Observable.timer(700 - elapsedTime, TimeUnit.MILLISECONDS)
                    .observeOn(app.schedule.Schedulers.mainThread())
                    .subscribe(new SimpleObserver<Long>() {
                        @Override
                        public void onSubscribe(Disposable d) {
                            // Kept so onDestroy can cancel the wait.
                            disposable = d;
                        }

                        @Override
                        public void onComplete() {
                            goToMain();
                        }
                    });
        } else {
            goToMain();
        }
    }

    private void goToMain() {
        // Schedules the background update check, then opens LiveActivity with is_jump_live when
        // the jump_to_live preference is set, and MainActivity otherwise.
        dismissProgress();
        BackgroundUpdateChecker.scheduleUpdateCheck();
        boolean isJumpLive = PrefsUtils.getBoolean("jump_to_live", false, getApplicationContext());
        if (isJumpLive) {
            Intent intent = new Intent(this, LiveActivity.class);
            intent.putExtra("is_jump_live", true);
            startActivity(intent);
        } else {
            startActivity(new Intent(this, MainActivity.class));
        }
        // finish comes after startActivity, so while the gate shows the start is queued first and
        // the finish is deferred behind it.
        finish();
    }

    private void hideProgressViews() {
        // INVISIBLE rather than GONE keeps their space, so the surrounding layout does not shift.
        if (progressTrack != null) progressTrack.setVisibility(View.INVISIBLE);
        if (statusLabel != null) statusLabel.setVisibility(View.INVISIBLE);
    }

    @Override
    public void hideLoading() {
        // Starts step 1 after the network check or the update dialog; the timeout is armed before
        // any work.
        if (isFinishing()) return;
        scheduleConnectTimeout();
        // 第 1 步：外网 IP
        step = 1;
        requestStartAt = SystemClock.elapsedRealtime();
        setProgress(40, R.string.splash2_step_connect);
        // The IP lookup runs on an io thread with results on the main thread; success and error
        // both continue to step 2, so a failed lookup only changes the logged line.
        Observable.<IpInfo>create(emitter -> fetchPublicIp(emitter))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new DisposableObserver<IpInfo>() {
                    @Override
                    public void onError(@NonNull Throwable e) {
                        log.append("SplashActivity ip  onError"+  Log.getStackTraceString(e)).append("\n");
                        Log.e(TAG, "SplashActivity ip onError：");
                        requestDeviceStatus(false);
                    }

                    @Override
                    public void onComplete() {
                        log.append("SplashActivity ip  onComplete").append("\n");
                        Log.e("jdoe", "SplashActivity ip onComplete：");
                    }

                    @Override
                    public void onNext(@NonNull IpInfo ipInfo) {
                        log.append("SplashActivity ip  onNext").append("\n");
                        Log.e(TAG, "SplashActivity ip  onNext："+ ipInfo);
                        requestDeviceStatus(true);
                    }
                });
    }

    /** 第 2 步：请求设备状态 */
    private void requestDeviceStatus(boolean hasIpAddress) {
        // Guards against IP results that arrive after the screen closed or timed out.
        if (isFinishing() || timedOut) return;
        log.append(hasIpAddress ? "SplashActivity requestDeviceStatus22222" : "SplashActivity onError requestDeviceStatus22222").append("\n");
        step = 2;
        setProgress(62, R.string.splash2_step_device);
        presenter.requestDeviceStatus();
    }

    private void showSearchStep() {
        // The move to 48 is skipped after a timeout; if step 2 has already reached 62, only the
        // label changes.
        if (!timedOut && !isFinishing()) {
            setProgress(48, R.string.splash2_step_search);
        }
    }

    private void showSearchStepOnUi() {
        // The node-selection callback may run off the UI thread, so the update is posted to it.
        runOnUiThread(this::showSearchStep);
    }

    /** 节点预选 + 外网 IP */
    private void fetchPublicIp(ObservableEmitter<IpInfo> emitter) throws Exception {
        // Starts the IP fetch in the background, runs node selection meanwhile, then waits once
        // more only if the IP is still missing.
        PublicIp.fetchAsync();
        LineIpMonitor.checkLineIp(ApiNodeManager.selectNodeAtStartup(2500L, 7000L, this::showSearchStepOnUi));
        if (!PublicIp.isLoaded()) {
            PublicIp.waitForIp(1000);
        }
        IpInfo ipInfo = PublicIp.ipInfo;
        // Emits the loaded IpInfo followed by completion, or an error when none was loaded.
        if (ipInfo != null) {
            emitter.onNext(ipInfo);
            emitter.onComplete();
        } else {
            emitter.onError(new Exception("PublicIpUtils fetch failed"));
        }
    }

    @Override
    public void navigateToMain() {
        // Step 3: ignored after a timeout; the timeout is cancelled here, so this last request
        // runs without one.
        if (timedOut) return;
        cancelConnectTimeout();
        updateVersionText();
        // 第 3 步：请求状态
        setProgress(82, R.string.splash2_step_content);
        log.append("SplashActivity onRequestDeviceStatus").append("\n");
        presenter.requestStatus(0);
    }

    private void cancelConnectTimeout() {
        mainHandler.removeCallbacks(connectTimeoutTask);
    }

    public void updateVersionText() {
        buildDeviceInfo();
        // Writes the installed version name into versionText.
        versionText.setText(getString(R.string.splash_fix_version, DeviceInfo.getInstance().getVersionName()) + " (b40)");
    }


    private String buildDeviceInfo() {
        // One-line diagnostic of the version, both MAC addresses, the stored path and dhcpRandom,
        // the MMKV check, the Android release and the collected network errors.
        return "version:" + DeviceInfo.getInstance().getVersionName()
                + "  EthernetMac:" + DeviceUtils.getMacAddress()
                + " WifiMac:" + DeviceUtils.getWifiMacAddress(this)
                + " root:" + SpUtils.getInstance().getString("path")
                + " dc:" + SpUtils.getInstance().getString("dhcpRandom")
                + " permission:" + SpUtils.getInstance().checkMmkvWorks()
                + " android:" + Build.VERSION.RELEASE
                +" FromNet:"+fromNetLog.toString();
    }

    private void initDeviceId() {
        // 同步语言设置
        Locale locale = LocaleManager.getUserLocale(this);
        LocaleManager.updateLocale(this, locale);
    }

    private void startConnect() {
        // Records device info and DeviceIdUtils.requestJson in the trace before anything else.
        log.append(buildDeviceInfo() + "-----------AresTool:" + DeviceIdUtils.requestJson + "-------------").append("\n");
        initDeviceId();
        // The phone flag is the inverse of shouldBlockBack.
        FairyApplication.setIsPhone(!shouldBlockBack());
        // Without connectivity, the blocking network dialog repeats until the network returns or
        // the user exits.
        if (!isNetworkAvailable()) {
            showNetworkDialog();
        } else {
            hideLoading();
        }
    }

    private boolean isNetworkAvailable() {
        try {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            // No ConnectivityManager counts as unavailable, but if the query throws the network is
            // assumed available and startup proceeds.
            if (cm == null) return false;
            NetworkInfo netInfo = cm.getActiveNetworkInfo();
            return netInfo != null && netInfo.isConnected();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    void showNetworkDialog() {
        if (isFinishing()) return;
        // Not cancelable, so the only ways out are exit, which finishes, and retry, which
        // re-checks and shows the dialog again while offline.
        new AlertDialog.Builder(this)
                .setTitle("Notice")
                .setMessage("Please check your network connection!")
                .setCancelable(false)
                .setNegativeButton("exit", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        finish();

                    }
                })
                .setPositiveButton("retry", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        if (!isNetworkAvailable()) {
                            showNetworkDialog();
                        } else {
                            hideLoading();
                        }

                    }
                })
                .show();
    }


    @Override
    public void showInfo(UpdateResponse info) {
        // A suppressed prompt goes straight to step 1; otherwise step 1 starts only when the
        // update dialog is dismissed.
        if (UpdateDialog.shouldSuppressAutoPrompt(info)) {
            // 已展示过，跳过弹窗
            hideLoading();
            return;
        }
        UpdateDialog updateDialog = new UpdateDialog(SplashActivity.this, info);
        updateDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                SplashActivity.this.hideLoading();
            }
        });
        updateDialog.show();
    }




}
