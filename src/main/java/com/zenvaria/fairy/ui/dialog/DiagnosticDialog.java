/*
 * Shows a full-screen dialog, built entirely in code, for collecting diagnostics: a scrolling
 * result pane on the left, a LAN QR-code panel on the right and a row of buttons below. Work runs
 * on daemon background threads. These threads never touch views directly; they post results back
 * through mainHandler. Every posted callback checks dismissed, so nothing is written to views
 * after the dialog has closed. The encrypted report comes from DiagnosticLogBuilder, and two paths
 * use the same builder: the share button (phones only), which writes it to a cache file and opens
 * the system chooser, and LogShareServer, which serves it to whoever scans the QR code.
 */
package com.zenvaria.fairy.ui.dialog;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.zenvaria.fairy.application.FairyApplication;
import com.zenvaria.fairy.ui.base.BaseDialog;
import com.zenvaria.fairy.util.DiagnosticLogBuilder;
import com.zenvaria.fairy.util.DiagnosticInfoProvider;
import com.zenvaria.fairy.util.Diagnostics;
import com.zenvaria.fairy.util.LogShareServer;
import com.zenvaria.fairy.ui.widget.ImageViewUtils;
import com.zenvaria.support.util.DiagLog;
import com.zenvaria.support.util.DiagnosticUploader;
import com.zenvaria.support.util.OperationLog;
import com.zenvaria.support.util.UiErrorTracker;
import com.newsunshine.turbo.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;

/**
 * “导出日志”弹窗：生成加密日志文件并通过系统分享发送；
 * 可一键检测网络并实时显示结果；右侧显示局域网二维码，扫码即可下载日志。
 */
public class DiagnosticDialog extends BaseDialog implements View.OnClickListener {

    /**
     * Horizontal padding of the card, run through getScaledSize before use.
     */
    private static final int PAD = 56;
    /** 二维码外框尺寸 */
    private static final int QR_BOX = 320;
    /** 窗口圆角 */
    private static final int CORNER = 24;

    /**
     * Caller label that goes into log lines and into both report builds; the constructor turns
     * null into an empty string.
     */
    private final String tag;
    /**
     * Trimmed text of the most recent UI error, passed into every report build; never null.
     */
    private final String note;
    /**
     * Bound to the main looper, so worker threads use it for all view updates; dismiss removes
     * whatever is still queued.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private TextView diagButton;
    private TextView clearButton;
    private TextView shareButton;
    private TextView closeButton;
    /**
     * Created by loadQrCode during onCreate and stopped in dismiss.
     */
    private LogShareServer logServer;
    private TextView resultText;
    private TextView statusText;
    private TextView tipText;
    private TextView urlText;
    private ImageView qrImage;

    /**
     * Read only in onCreate, so it must be set before show() for it to take effect.
     */
    private boolean autoRun;
    /**
     * Prevents a second diagnosis from starting while one is running; set on the UI thread and
     * cleared by the worker's final posted callback.
     */
    private volatile boolean running;
    /**
     * Set first thing in dismiss; worker threads can still post after removeCallbacksAndMessages
     * has run, and those late callbacks check this flag before touching views.
     */
    private volatile boolean dismissed;
    /** 导出文件异步构建中，防重复点击（UI 线程读写） */
    private boolean exporting;
    /** 是否已跑过一次检测；true 时按钮展示为"再次检测" */
    private boolean hasRun;

    public DiagnosticDialog(Context context, String tag, CharSequence note) {
        super(context);
        this.tag = tag == null ? "" : tag;
        this.note = note == null ? "" : note.toString().trim();
    }

    public static String buildReportText(Context context, String tag, String note) {
        return DiagnosticLogBuilder.buildReportBody(context, tag, note);
    }

    public static void showExportDialog(Context context, String tag) {
        showExportDialogWithAuto(context, tag, false);
    }

    /**
     * Picks up the recent UI error message from the last 10 minutes (10 * 60 * 1000 = 600000 ms)
     * as the note. Any Throwable thrown while building or showing the dialog is logged and
     * swallowed, so a caller never sees a failure.
     */
    public static void showExportDialogWithAuto(Context context, String tag, boolean autoRun) {
        try {
            CharSequence note = UiErrorTracker.getRecentMessage(10 * 60 * 1000L);
            new DiagnosticDialog(context, tag, note)
                    .setAutoRun(autoRun)
                    .show();
        } catch (Throwable t) {
            DiagLog.logWithThrowable("diag", "打开导出日志失败", t);
        }
    }

    /** 打开时是否自动跑一次网络检测 */
    public DiagnosticDialog setAutoRun(boolean autoRun) {
        this.autoRun = autoRun;
        return this;
    }

    /**
     * Builds the whole layout in code and then sets the default focus. It finishes by starting the
     * LAN server and, if autoRun is set, a diagnosis.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Context context = getContext();
        boolean isPhone = FairyApplication.isPhone();
        int scaledPad = ImageViewUtils.getScaledSize(PAD);

        // The root covers the whole window and paints its own backdrop; that is why the window's
        // dim amount is set to zero further down.
        FrameLayout root = new FrameLayout(context);
        root.setBackgroundColor(0xB3000000);

        LinearLayout card = new LinearLayout(context);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackgroundDrawable(ImageViewUtils.createRoundedBackground(0xF21C222B, CORNER));
        card.setPadding(scaledPad, ImageViewUtils.dpToPx(44), scaledPad, ImageViewUtils.dpToPx(40));
        // Card width is scaled from 1560 and height is 900dp, centred in the root.
        FrameLayout.LayoutParams cardLp = new FrameLayout.LayoutParams(
                ImageViewUtils.getScaledSize(1560), ImageViewUtils.dpToPx(900), Gravity.CENTER);
        root.addView(card, cardLp);

        TextView title = createTipView(context, 42, Color.WHITE);
        title.getPaint().setFakeBoldText(true);
        title.setText(R.string.logx_title);
        card.addView(title);

        TextView subtitle = createTipView(context, 26, 0xA6FFFFFF);
        String deviceId = DiagnosticInfoProvider.computeDeviceHash(context);
        subtitle.setText(context.getString(R.string.logx_subtitle) + "  "
                + context.getString(R.string.diag_id, deviceId));
        LinearLayout.LayoutParams subLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        subLp.topMargin = ImageViewUtils.dpToPx(10);
        card.addView(subtitle, subLp);

        // Zero height with weight 1 makes the content row take whatever vertical space the title,
        // subtitle and button row leave over.
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams contentLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f);
        contentLp.topMargin = ImageViewUtils.dpToPx(28);
        card.addView(content, contentLp);

        ScrollView resultScroll = new ScrollView(context);
        resultScroll.setBackgroundDrawable(
                ImageViewUtils.createRoundedBackground(0x14FFFFFF, 16));
        resultScroll.setPadding(ImageViewUtils.getScaledSize(28), ImageViewUtils.dpToPx(20),
                ImageViewUtils.getScaledSize(28), ImageViewUtils.dpToPx(20));
        // Not focusable, so D-pad focus stays on the buttons.
        resultScroll.setFocusable(false);

        resultText = createTipView(context, 24, 0xE6FFFFFF);
        resultText.setLineSpacing(ImageViewUtils.dpToPx(6), 1.0f);
        resultText.setText(R.string.logx_diag_hint);
        resultScroll.addView(resultText);
        // Zero width with weight 1 fills the width left over beside the fixed-width QR panel.
        content.addView(resultScroll, new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.MATCH_PARENT, 1f));

        LinearLayout qrPanel = new LinearLayout(context);
        qrPanel.setOrientation(LinearLayout.VERTICAL);
        qrPanel.setGravity(Gravity.CENTER_HORIZONTAL);
        LinearLayout.LayoutParams panelLp = new LinearLayout.LayoutParams(
                ImageViewUtils.getScaledSize(440), LinearLayout.LayoutParams.MATCH_PARENT);
        panelLp.leftMargin = ImageViewUtils.getScaledSize(36);
        content.addView(qrPanel, panelLp);

        // 二维码白底，四边留 14dp 内边距
        qrImage = new ImageView(context);
        qrImage.setBackgroundColor(Color.WHITE);
        int qrPad = ImageViewUtils.dpToPx(14);
        qrImage.setPadding(qrPad, qrPad, qrPad, qrPad);
        // loadQrCode renders the bitmap at dpToPx(320) minus twice dpToPx(14), roughly 292dp. The
        // ImageView's default scale type then fits it inside the padded 300dp box.
        qrPanel.addView(qrImage, new LinearLayout.LayoutParams(
                ImageViewUtils.dpToPx(300),
                ImageViewUtils.dpToPx(300)));

        tipText = createTipView(context, 24, 0xCCFFFFFF);
        tipText.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams tipLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        tipLp.topMargin = ImageViewUtils.dpToPx(16);
        qrPanel.addView(tipText, tipLp);

        urlText = createTipView(context, 22, 0x99FFFFFF);
        urlText.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams urlLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        urlLp.topMargin = ImageViewUtils.dpToPx(8);
        qrPanel.addView(urlText, urlLp);

        statusText = createTipView(context, 24, ImageViewUtils.colorAccent);
        statusText.setGravity(Gravity.CENTER);
        // Reuses urlLp, so the status line gets the same 8dp top margin as the URL line.
        qrPanel.addView(statusText, urlLp);

        LinearLayout buttons = new LinearLayout(context);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        buttons.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams buttonsLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        buttonsLp.topMargin = ImageViewUtils.dpToPx(28);
        card.addView(buttons, buttonsLp);

        // List order sets the left-to-right order of the buttons, and every button after the first
        // gets a left margin. The share button exists only on phones and is wider (scaled 320
        // rather than 280).
        ArrayList<TextView> buttonList = new ArrayList<>();
        if (isPhone) {
            shareButton = createButton(context, R.string.logx_share);
            buttonList.add(shareButton);
        }
        diagButton = createButton(context, R.string.logx_diag_btn);
        clearButton = createButton(context, R.string.diag_clear);
        closeButton = createButton(context, R.string.account_ok);
        buttonList.add(diagButton);
        buttonList.add(clearButton);
        buttonList.add(closeButton);
        for (int i = 0; i < buttonList.size(); i++) {
            TextView button = buttonList.get(i);
            int width = button == shareButton
                    ? ImageViewUtils.getScaledSize(320)
                    : ImageViewUtils.getScaledSize(280);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    width, ImageViewUtils.dpToPx(84));
            if (i > 0) {
                lp.leftMargin = ImageViewUtils.getScaledSize(32);
            }
            buttons.addView(button, lp);
        }

        setContentView(root);
        super.onCreate(savedInstanceState);
        if (getWindow() != null) {
            getWindow().setDimAmount(0f);
        }

        // Focus goes to share when it exists. Otherwise it goes to close when autoRun is set,
        // because a diagnosis is already running, and to the diagnose button in every other case.
        TextView defaultFocus = (shareButton != null) ? shareButton
                : (autoRun ? closeButton : diagButton);
        defaultFocus.requestFocus();
        DiagLog.log("diag", "打开导出日志（" + tag + (autoRun ? "，自动检测" : "") + "）");
        OperationLog.logOpenDetail("导出日志", tag);

        // Starts the server synchronously on the UI thread before the optional auto diagnosis
        // begins.
        loadQrCode();
        if (autoRun) runNetworkDiagnosis();
    }

    @Override
    public void dismiss() {
        dismissed = true;
        if (logServer != null) logServer.stopServer();
        mainHandler.removeCallbacksAndMessages(null);
        super.dismiss();
    }

    @Override
    public void onClick(View v) {
        if (v == shareButton) {
            exportLog();
        } else if (v == diagButton) {
            OperationLog.logTap(hasRun ? "重新检测" : "检测网络");
            runNetworkDiagnosis();
        } else if (v == clearButton) {
            OperationLog.logTap("从这里开始重现");
            DiagLog.log("diag", "==================== 用户从这里开始重现问题 ====================");
            Diagnostics.logAppStart(getContext());
            resultText.setText(R.string.diag_cleared);
            statusText.setText("");
        } else if (v == closeButton) {
            dismiss();
        }
    }

    /**
     * The worker collects each reported line into one StringBuilder and posts a String snapshot of
     * it after every line. The pane therefore always shows every line so far, and the main thread
     * never reads the builder while it is still growing. Once done, the report is uploaded and any
     * failure there is ignored. The final post always clears running and sets hasRun, even after
     * dismissal; it touches views only while the dialog is open.
     */
    private void runNetworkDiagnosis() {
        if (running) return;
        running = true;
        resultText.setText(R.string.diag_running);
        DiagLog.log("diag", "开始检测网络（" + tag + "）");
        // The application context is captured so the worker thread holds no reference to the
        // dialog's context.
        final Context appContext = getContext().getApplicationContext();
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                final StringBuilder builder = new StringBuilder();
                Diagnostics.DiagnosticListener listener = new Diagnostics.DiagnosticListener() {
                    @Override
                    public void onLine(String line) {
                        builder.append(line).append('\n');
                        final String text = builder.toString();
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (!dismissed) resultText.setText(text);
                            }
                        });
                    }
                };
                final String result = Diagnostics.buildDiagnosticReport(appContext, listener);
                // 同时上报检测结果
                try {
                    DiagnosticUploader.report("info", "diag_report", result, null, null, null);
                    DiagnosticUploader.resetBackoffAndWake();
                } catch (Throwable ignore) {}
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        running = false;
                        hasRun = true;
                        if (!dismissed) {
                            diagButton.setText(R.string.diag_again);
                            statusText.setText(R.string.logx_diag_done);
                        }
                    }
                });
            }
        }, "diag-run");
        // Daemon, so a long-running diagnosis does not keep the process alive.
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * 每次点击构建一份新的加密日志报告写到 cache/diag/，再交给系统分享。
     */
    private void exportLog() {
        // exporting is read and written only on the UI thread: here and in the posted result
        // callback.
        if (exporting) return; // 构建中不重复导出
        exporting = true;
        statusText.setText(R.string.logx_exporting);
        final Context appContext = getContext().getApplicationContext();
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                File file = null;
                Throwable error = null;
                try {
                    File dir = new File(appContext.getCacheDir(), "diag");
                    if (!dir.exists()) {
                        dir.mkdirs();
                    }
                    // 清掉之前导出的文件
                    File[] old = dir.listFiles();
                    // Deleting everything in cache/diag first means at most one exported report
                    // stays on disk.
                    if (old != null) for (File f : old) f.delete();
                    byte[] encrypted = DiagnosticLogBuilder.buildEncryptedReport(appContext, tag, note);
                    // A null report is turned into an exception, so it follows the same failure
                    // path as an I/O error.
                    if (encrypted == null) throw new IOException("encrypt failed");
                    File f = new File(dir, DiagnosticLogBuilder.buildFileName());
                    FileOutputStream fos = new FileOutputStream(f);
                    try {
                        fos.write(encrypted);
                    } finally {
                        fos.close();
                    }
                    // file is assigned only after the write and close succeed; a partial write
                    // leaves it null and the status shows failure.
                    file = f;
                } catch (Throwable t) {
                    error = t;
                }
                final File result = file;
                final Throwable err = error;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Reset before the dismissed check, so the flag is always released
                        // whatever happens to the dialog.
                        exporting = false;
                        if (dismissed) return;
                        if (result == null) {
                            DiagLog.logWithThrowable("diag", "导出日志文件失败", err);
                            statusText.setText(R.string.logx_failed);
                        } else {
                            shareLogFile(result);
                        }
                    }
                });
            }
        }, "log-export");
        thread.setDaemon(true);
        thread.start();
    }

    /** 构造分享意图把文件交给系统选择器 */
    private void shareLogFile(File file) {
        Context context = getContext();
        try {
            Uri uri = FileProvider.getUriForFile(context,
                    context.getPackageName() + ".utilcode.provider", file);
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("application/octet-stream");
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            intent.putExtra(Intent.EXTRA_SUBJECT, file.getName());
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Intent chooser = Intent.createChooser(intent, context.getString(R.string.logx_share));
            // NEW_TASK lets the chooser start even when the dialog's context is not an Activity.
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(chooser);
            statusText.setText(context.getString(R.string.logx_exported, (int) (file.length() / 1024)));
            DiagLog.log("diag", "导出日志文件 " + file.getName()
                    + "（" + (file.length() / 1024) + " KB，已加密），打开系统分享");
        } catch (Throwable t) {
            DiagLog.logWithThrowable("diag", "打开系统分享失败", t);
            statusText.setText(R.string.logx_failed);
        }
    }

    /**
     * 启动局域网日志页面并渲染二维码；启动失败时隐藏二维码并给出提示。
     */
    private void loadQrCode() {
        final Context appContext = getContext().getApplicationContext();
        logServer = new LogShareServer(new LogShareServer.LogExporter() {
            @Override
            public byte[] export() {
                // 与分享发送同一份加密日志报告
                return DiagnosticLogBuilder.buildEncryptedReport(appContext, tag, note);
            }
        });
        String url = null;
        try {
            url = logServer.startServer();
        } catch (Throwable t) {
            DiagLog.logWithThrowable("diag", "导出日志网页打不开", t);
        }
        if (url == null) {
            // 无法启动局域网页面：隐藏二维码，显示提示
            qrImage.setVisibility(View.GONE);
            tipText.setText(FairyApplication.isPhone()
                    ? R.string.logx_no_lan_phone : R.string.diag_no_lan);
            urlText.setText("");
            return;
        }
        Bitmap bitmap = createQrCode(url, ImageViewUtils.dpToPx(QR_BOX) - ImageViewUtils.dpToPx(14) * 2);
        if (bitmap != null) {
            qrImage.setImageBitmap(bitmap);
        }
        tipText.setText(R.string.diag_qr_tip);
        urlText.setText(url);
    }

    /**
     * If the colour state list cannot be loaded, the text falls back to white. Every button shares
     * this dialog as click listener and gets the common scale-on-focus listener.
     */
    private TextView createButton(Context context, int textRes) {
        TextView button = new TextView(context);
        button.setText(textRes);
        button.setGravity(Gravity.CENTER);
        button.setSingleLine(true);
        button.setTextSize(TypedValue.COMPLEX_UNIT_PX, ImageViewUtils.dpToPx(30));
        button.setBackgroundResource(R.drawable.exit2_btn_bg);
        button.setTag("skin:btn");
        try {
            button.setTextColor(context.getResources().getColorStateList(R.color.register2_key_text));
        } catch (Throwable t) {
            button.setTextColor(Color.WHITE);
        }
        button.setFocusable(true);
        button.setClickable(true);
        button.setOnClickListener(this);
        button.setOnFocusChangeListener(DialogUtils.SCALE_ON_FOCUS);
        return button;
    }

    /**
     * The size is given in dp but applied in pixels, after dpToPx.
     */
    private static TextView createTipView(Context context, int sizeDp, int color) {
        TextView textView = new TextView(context);
        textView.setTextColor(color);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ImageViewUtils.dpToPx(sizeDp));
        return textView;
    }

    /**
     * Margin 0 is used because the ImageView's white background and padding already surround the
     * code. Level L keeps the module count low for a short URL. Each matrix cell is copied into
     * one ARGB pixel; for example, size 580 needs 336,400 ints. Any encoding failure returns null.
     */
    private static Bitmap createQrCode(String content, int size) {
        try {
            Hashtable<EncodeHintType, Object> hints = new Hashtable<EncodeHintType, Object>();
            hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
            hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.L);
            hints.put(EncodeHintType.MARGIN, 0);
            QRCodeWriter writer = new QRCodeWriter();
            BitMatrix matrix = writer.encode(content, BarcodeFormat.QR_CODE, size, size, hints);
            int[] pixels = new int[size * size];
            for (int y = 0; y < size; y++) {
                for (int x = 0; x < size; x++) {
                    pixels[y * size + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
                }
            }
            Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, size, 0, 0, size, size);
            return bitmap;
        } catch (Throwable t) {
            return null;
        }
    }
}
