/*
 * Shows a prompt for a new app version, downloads the package into the cache download folder and
 * hands it to the system installer. Showing the dialog clicks the confirm view, which starts the
 * download. The listener callbacks then move the dialog between the downloading, retry and
 * ready-to-install states through the downloading and readyToInstall flags. Once the installer is
 * launched, a focus change or a ten-second delayed task treats the install as not done; a forced
 * update (type 0) then gets a skip button. Static helpers read shared preferences so callers can
 * decide whether to prompt automatically.
 */
package com.zenvaria.fairy.ui.dialog;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;

import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;

import com.zenvaria.dal.http.response.UpdateResponse;
import com.zenvaria.dal.http.util.FileDownloader;
import com.zenvaria.fairy.application.FairyApplication;
import com.zenvaria.fairy.control.view.ZuiGonSeekBar;
import com.zenvaria.fairy.control.view.ZuiTextView;
import com.zenvaria.fairy.ui.base.BaseDialog;
import com.zenvaria.fairy.util.ApkChecker;
import com.zenvaria.fairy.util.ApkInstaller;
import com.zenvaria.support.gonzalez.view.GonTextView;
import com.zenvaria.support.util.DiagLog;
import com.zenvaria.support.util.StringUtils;
import com.zenvaria.support.xlog.XLog;
import com.newsunshine.turbo.R;

import java.io.File;
import java.io.IOException;

/**
 * 负责应用程序软件更新
 */
public class UpdateDialog extends BaseDialog implements View.OnClickListener, View.OnFocusChangeListener {

    private ZuiTextView confirmView;
    private ZuiTextView cancelView;
    private ZuiGonSeekBar progressBar;
    private GonTextView progressText;
    private GonTextView contentText;
    /**
     * Built once from the application cache directory and ends with a separator, so a file name
     * can be appended directly.
     */
    public String downloadDir = FairyApplication.instance.getCacheDir() + File.separator + "download" + File.separator;
    /**
     * onCreate, show and onKeyDown all call response.getData(), so the dialog has to be built with
     * the constructor that sets this.
     */
    UpdateResponse response;

    /**
     * Set only after the downloaded file passes ApkChecker; while true, a confirm click installs
     * the existing file instead of downloading again.
     */
    boolean readyToInstall;
    /**
     * Keeps a second confirm click from starting another download while one is running; cleared on
     * completion, on error and on an install click.
     */
    boolean downloading;
    String apkPath; // 存储apk路径

    private FileDownloader.DownloadHandle downloadTask;
    /** 已尝试交给系统安装，下次回到焦点时检查是否真的装上了 */
    private boolean installStarted;
    /**
     * Set when the window loses focus after an install was launched; focus coming back while it is
     * set means the user returned from the installer.
     */
    private boolean waitingForFocus;
    /**
     * Becomes true once a forced update has shown its skip exit; after that the back key works
     * again and the skip setup is not repeated.
     */
    private boolean skipShown;

    public UpdateDialog(Context context, UpdateResponse response) {
        super(context);
        this.response = response;
    }

    public UpdateDialog(@NonNull Context context, int themeResId) {
        super(context, themeResId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.dialog_update);
        super.onCreate(savedInstanceState);

        makeExecutable(downloadDir);
        confirmView = (ZuiTextView) findViewById(R.id.dialog_sure_ftv);
        cancelView = (ZuiTextView) findViewById(R.id.dialog_cancel_ftc);
        progressBar = (ZuiGonSeekBar) findViewById(R.id.dialog_sure_seb);
        progressText = (GonTextView) findViewById(R.id.pb);
        contentText = (GonTextView) findViewById(R.id.dialog_update_content_tv);

        progressBar.setMax(100);
        confirmView.setOnFocusChangeListener(this);
        confirmView.setOnClickListener(this);
        cancelView.setOnFocusChangeListener(this);
        cancelView.setOnClickListener(this);

        File dir = new File(downloadDir);
        if (!dir.exists())
            dir.mkdir();
        // Repeated after mkdir so the mode change reaches a directory that may not have existed at
        // the first call.
        makeExecutable(dir.getPath());
        // The file is named by version code, e.g. version code 312 gives ".../download/312.apk",
        // so each version keeps its own file.
        apkPath = downloadDir + response.getData().getVersionCode() + ".apk";
        XLog.info("zxh", "filename:" + apkPath);
        try {
            // 判断存储文件.apk是否存在
            File apkFile = new File(apkPath);
            long apkSize = response.getData().getFileSize();
            if (apkFile.exists()) {
                // 大小未知或文件已不小于服务器 fileSize 时删除，只保留未下完的文件
                if (apkSize <= 0 || apkFile.length() >= apkSize) {
                    apkFile.delete();
                }
            }

            if (!apkFile.exists()) {
                // An empty file is created so the path exists before the chmod call below and
                // before the download writes to it.
                apkFile.createNewFile();
            }
            makeExecutable(apkFile.getPath());
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    private static final String PREFS_NAME = "update_dialog";
    private static final String KEY_AUTO_PROMPT = "autoPrompt";
    private static final String KEY_NOT_INSTALLED_VC = "notInstalledVc";
    private static final boolean DEBUG = false;

    /**
     * The switch defaults to on when it was never set, and any failure while reading it also
     * counts as on.
     */
    public static boolean isAutoPromptEnabled() {
        try {
            return FairyApplication.instance.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                    .getBoolean(KEY_AUTO_PROMPT, true);
        } catch (Throwable ignore) {
        }
        return true;
    }

    /** 是否为最近一次"没装成功"的版本（自动更新不再为它弹框） */
    public static boolean wasNotInstalledVersion(UpdateResponse response) {
        // True only when a stored version code exists and equals this response's version code; a
        // null response or null data gives false.
        try {
            return response != null && response.getData() != null
                    && FairyApplication.instance.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                    .getInt(KEY_NOT_INSTALLED_VC, 0) == response.getData().getVersionCode();
        } catch (Throwable ignore) {
        }
        return false;
    }

    /**
     * 这次响应是否不该自动弹框。
     */
    public static boolean shouldSuppressAutoPrompt(UpdateResponse response) {
        // Suppressed when the user turned the prompt off, or when this exact version already
        // failed to install.
        return !isAutoPromptEnabled() || wasNotInstalledVersion(response);
    }

    /** 切换自动弹更新框 */
    public static void setAutoPrompt(boolean enabled) {
        // apply() writes in the background; the change is also written to the diagnostic log.
        try {
            FairyApplication.instance.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                    .edit().putBoolean(KEY_AUTO_PROMPT, enabled).apply();
            DiagLog.log("update", "自动提示更新：" + (enabled ? "开" : "关"));
        } catch (Throwable ignore) {
        }
    }

    @Override
    public void onClick(View v) {
        // Any other clicked view, which here is the cancel view, dismisses the dialog and with it
        // cancels a running download.
        if (v == confirmView) {
            if (readyToInstall) {
                // 安装包已下载并通过校验——点击/遥控确认直接触发系统安装器
                installApk(new File(apkPath));
                downloading = false;
            } else if (!downloading) {
                downloading = true;
                progressText.setText("0%");
                progressBar.setProgress(0);
                confirmView.setText(R.string.dialog_update_progress);
                final UpdateResponse.UpdateInfo data = response.getData();
                XLog.info("update", "download " + data.getVersionCode()
                        + " from " + data.getSource()
                        + " urls=" + data.getOrderedUrls()
                        + (data.isTestChannel() ? " (test)" : ""));
                // Mirrors are tried in the order the response gives, with the expected size and
                // SHA-256 passed along; the handle is kept so dismiss can cancel the download.
                downloadTask = FileDownloader.downloadFromMirrorsChecked(
                        data.getOrderedUrls(),
                        new File(apkPath),
                        null,
                        data.getFileSize(),
                        data.getSha256(),
                        new FileDownloader.DownloadListener() {
                    @Override
                    public void onProgress(long downloadedBytes, long totalBytes) {
                        if (totalBytes > 0) {
                            // Example: 2,500,000 of 10,000,000 bytes gives 25; min caps the value
                            // at 100 if more bytes arrive than the stated total.
                            int percent = (int) Math.min(100L, downloadedBytes * 100L / totalBytes);
                            progressText.setText(percent + "%");
                            progressBar.setProgress(percent);
                        } else {
                            // With no known total only whole megabytes are shown, e.g. 5,767,168
                            // bytes shows "5MB" through integer division.
                            progressText.setText((downloadedBytes / (1024 * 1024)) + "MB");
                        }
                    }

                    @Override
                    public void onComplete(File apkFile) {
                        downloading = false;
                        // 安装前校验升级包，不通过则删除
                        String check = com.zenvaria.fairy.util.ApkChecker.checkApkUpdate(FairyApplication.instance, apkFile);
                        if (!"ok".equals(check)) {
                            apkFile.delete();
                            progressText.setText("");
                            progressBar.setProgress(0);
                            confirmView.setText(R.string.dialog_update_retry);
                            showToast(getContext().getString(getInstallErrorRes(check)));
                            DiagLog.reportError("warn", "update_apk_rejected",
                                    "升级包没通过检查：" + check, null,
                                    DiagLog.mapOf("check", check,
                                            "version_code", data.getVersionCode(),
                                            "source", String.valueOf(data.getSource())),
                                    check);
                            return;
                        }
                        // 校验通过后直接调起安装
                        readyToInstall = true;
                        progressText.setText("100%");
                        progressBar.setProgress(100);
                        confirmView.setText(R.string.dialog_update_install);
                        installApk(apkFile);
                    }

                    @Override
                    public void onError(String message) {
                        downloading = false;
                        progressText.setText("");
                        progressBar.setProgress(0);
                        confirmView.setText(R.string.dialog_update_retry);
                        // Size or hash mismatches get their own message; any other error shows its
                        // text, or an empty string when the message is null.
                        if (message != null && (message.startsWith("sha256 mismatch")
                                || message.startsWith("size mismatch"))) {
                            showToast(getContext().getString(R.string.dialog_update_bad_hash));
                        } else {
                            showToast(getContext().getString(R.string.dialog_update_failed,
                                    message != null ? message : ""));
                        }
                        DiagLog.reportError("warn", "update_download_failed",
                                "升级包下载失败：" + message, null,
                                DiagLog.mapOf("reason", String.valueOf(message),
                                        "version_code", data.getVersionCode(),
                                        "urls", String.valueOf(data.getMirrorUrls())),
                                "fail");
                    }
                });
            }
        } else {
            dismiss();
        }
    }

    /** 调起系统安装器 */
    private void installApk(File apkFile) {
        Context appCtx = FairyApplication.instance;
        // 8.0+：未授予"安装未知应用"时先引导开权限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && !appCtx.getPackageManager().canRequestPackageInstalls()) {
            try {
                Intent perm = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + appCtx.getPackageName()));
                perm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // When no screen handles the per-package page, the general unknown-sources page is
                // tried; if neither resolves, the install is attempted anyway.
                if (perm.resolveActivity(appCtx.getPackageManager()) == null) {
                    // 没有按包的页面时退到总的"安装未知应用"页面
                    perm = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
                    perm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                if (perm.resolveActivity(appCtx.getPackageManager()) != null) {
                    showToast(getContext().getString(R.string.dialog_update_allow_install));
                    appCtx.startActivity(perm);
                    return;
                }
            } catch (Throwable e) {
                XLog.error("update", "open unknown sources settings failed: " + e);
            }
        }
        // A null result means the installer was launched; any other value is the error text shown
        // in the toast.
        String sysError = ApkInstaller.install(appCtx, apkFile);
        if (sysError == null) {
            // 系统安装器已拉起；焦点一直不回来时，延时后按没装上处理
            confirmView.removeCallbacks(notInstalledHide);
            confirmView.postDelayed(notInstalledHide, 10_000);
            // installStarted enables the focus tracking in onWindowFocusChanged; waitingForFocus
            // is reset so an earlier focus loss is not counted.
            installStarted = true;
            waitingForFocus = false;
        } else {
            XLog.error("update", "install failed: " + sysError);
            showToast(getContext().getString(R.string.dialog_update_install_failed, sysError));
        }
    }

    private static int getInstallErrorRes(String check) {
        // Any other code, including unknown ones, falls through to the generic bad-package
        // message.
        if ("not_newer".equals(check)) return R.string.dialog_update_not_newer;
        if ("signature".equals(check)) return R.string.dialog_update_bad_sign;
        return R.string.dialog_update_bad_apk;
    }

    /**
     * 8.0+ 需要允许此源的安装权限
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    public static boolean checkInstallPermission(Context context){
        // Returns true only when the permission is already granted; otherwise it tries to open the
        // general settings page and returns false whether or not that page opened.
        if(context == null){
            return false;
        }
        boolean hasInstallPermission = false;
        hasInstallPermission = context.getPackageManager().canRequestPackageInstalls();
        if(!hasInstallPermission){
            try {
                Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);//注意这个是8.0新API
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                PackageManager pm = context.getPackageManager();
                boolean dialogImpl = pm.queryIntentActivities(intent,0).size() > 0;
                if (!dialogImpl) return false;
                context.startActivity(intent);
            }catch (Throwable e){
                e.printStackTrace();
            }
        }else {
            XLog.info("zxh","checkInstallPermission true");
            return true;
        }
        return false;
    }

    public static void makeExecutable(String destDir) {
        try {
            // Runs chmod as a separate process and waits for it to finish. A failure to
            // start the process is only logged.
            Process process = Runtime.getRuntime().exec(new String[]{"chmod", "755", destDir});
            try {
                process.waitFor();
            } catch (InterruptedException e) {
                // Restores the interrupt flag so code further up can still see the interruption.
                Thread.currentThread().interrupt();
            } finally {
                process.destroy();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Called by the ten-second timeout with setSkip false and by the return from the installer
     * with setSkip true; only the second saves the version and shows a toast.
     */
    private void showNotInstalledState(boolean setSkip) {
        DiagLog.reportError("info", "update_not_installed",
                "交给系统安装后回到升级框（没装上）", null,
                DiagLog.mapOf("version_code", response.getData().getVersionCode(),
                        "force", response.getData().getUpdateType() == 0),
                "update_not_installed" + response.getData().getVersionCode());
        // Cancels a pending timeout so the focus path and the timeout do not both run for one
        // install.
        confirmView.removeCallbacks(notInstalledHide);
        if (setSkip) {
            // 记下这次没装上，自动弹框不再为这个版本重复打扰
            saveNotInstalledVersion();
        }
        // 强制更新本不可跳过；装没起来时也给出出口
        if (response.getData().getUpdateType() == 0 && !skipShown) {
            skipShown = true;
            try {
                setCancelable(true);
                cancelView.setText(R.string.dialog_update_skip);
                cancelView.setVisibility(android.view.View.VISIBLE);
                // Narrows the wider left margin that show gives the confirm view when the cancel
                // view is hidden, now that both views are visible.
                confirmView.setGonMarginLeft(80);
                // Focus moves to the skip view so a remote-control user can leave with one press.
                cancelView.requestFocus();
                if (setSkip) {
                    showToast(getContext().getString(R.string.dialog_update_not_installed));
                }
            } catch (Throwable t) {
                XLog.error("update", "show skip failed: " + t);
            }
        }
    }

    private void saveNotInstalledVersion() {
        try {
            FairyApplication.instance.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                    .edit().putInt(KEY_NOT_INSTALLED_VC, response.getData().getVersionCode()).apply();
        } catch (Throwable ignore) {
        }
    }

    /** 交给系统安装后焦点一直没回来时，到点按没装上处理 */
    private final Runnable notInstalledHide = new Runnable() {
        @Override
        public void run() {
            // A timeout that fires after the dialog closed does nothing; dismiss also removes the
            // callback.
            if (isShowing()) {
                showNotInstalledState(false);
            }
        }
    };

    @Override
    public void dismiss() {
        // Views are null if dismiss runs before onCreate has found them.
        if (confirmView != null) {
            confirmView.removeCallbacks(notInstalledHide);
        }
        if (downloadTask != null) {
            // Stops the download owned by this dialog and drops the handle so it is not cancelled
            // twice.
            downloadTask.cancel();
            downloadTask = null;
        }
        super.dismiss();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Before any install launch, focus changes are ignored. Trace: the installer comes to the
        // front (focus lost, waitingForFocus true), the user backs out, focus returns, and the
        // not-installed state is shown with setSkip true.
        if (!installStarted) return;
        if (!hasFocus) {
            // 系统安装器到了前台
            waitingForFocus = true;
        } else if (waitingForFocus) {
            // 从安装器回到本框，说明没装上
            waitingForFocus = false;
            showNotInstalledState(true);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, @NonNull KeyEvent event) {
        // 强制更新没跳过出口前，遥控/返回键都按不掉
        if (response.getData().getUpdateType() == 0 && !skipShown) {
            // Consumes every key, back included, until the skip exit appears.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void show() {
        super.show();
        // 强制更新（type=0）不可取消
        setCancelable(!(response.getData().getUpdateType() == 0));
        setCanceledOnTouchOutside(false);
        String content = response.getData().getDetailInfo();
        String versionName = response.getData().getVersionName();
        String testPrefix = "";
        if (StringUtils.isBlank(versionName)) {
            versionName = "";
        } else {
            versionName = getContext().getString(R.string.dialog_update_new_version, versionName);
        }
        if (response.getData().isTestChannel()) {
            testPrefix = getContext().getString(R.string.dialog_update_test);
        }
        versionName = testPrefix + versionName;
        // Example: a test-channel response with version name and details shows the test prefix,
        // the formatted version line, a newline, then the details; when both are blank, the
        // layout's own text stays.
        if (!(StringUtils.isBlank(content) && StringUtils.isBlank(versionName))) {
            String shown = StringUtils.isBlank(content)
                    ? versionName
                    : (StringUtils.isBlank(versionName) ? content : (versionName + "\n" + content));
            contentText.setText(shown);
        }
        XLog.info("zxh", "updateResponse.getData().getUpdateUrl():" + response.getData().getUpdateUrl());
        if (response.getData().getUpdateType() == 0) {
            // A forced update hides cancel and widens the confirm view's left margin.
            cancelView.setVisibility(View.GONE);
            confirmView.setGonMarginLeft(240);
        }
        // 出现时自动开始下载
        confirmView.performClick();
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Only ZuiTextView views are styled: bold black text on the focus colour when focused,
        // white text on the normal colour otherwise.
        if (!(v instanceof ZuiTextView))
            return;
        ZuiTextView view = (ZuiTextView) v;
        view.getPaint().setFakeBoldText(hasFocus);
        view.setTextColor(hasFocus ? Color.BLACK : Color.WHITE);
        view.setBackgroundResource(hasFocus ? R.color.titleFoc : R.color.titleNor);
    }

}
