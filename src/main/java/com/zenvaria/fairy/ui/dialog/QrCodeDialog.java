/*
 * Shows a dialog with a QR code that encodes a login URL built from a change code and timestamp,
 * plus a verification code and a five-minute countdown. The caller builds it with a response, may
 * set a refresh listener and a verify code, and later passes new data through updateResponse. A
 * main-looper handler runs the countdown task once per second, measured from startTime. When time
 * runs out, or the refresh button is pressed, refresh clears the code and asks the listener for
 * new data; updateResponse then redraws the QR and restarts the countdown. The static
 * createQrBitmap renders a QR code, with an optional centered logo, independently of the dialog.
 */
package com.zenvaria.fairy.ui.dialog;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.zenvaria.dal.http.response.ChangeCodeResponse;
import com.zenvaria.dal.http.webapi.ApiConfig;
import com.zenvaria.dal.http.webapi.ApiNodeManager;
import com.zenvaria.dal.http.webapi.ServerUrls;
import com.zenvaria.fairy.ui.base.BaseDialog;
import com.zenvaria.fairy.ui.widget.ImageViewUtils;
import com.zenvaria.support.xlog.XLog;
import com.newsunshine.turbo.R;

import java.util.Hashtable;
import java.util.Locale;

public class QrCodeDialog extends BaseDialog implements View.OnClickListener {
    /**
     * Lifetime of one QR code: 5 * 60 * 1000 = 300000 ms, shown by the countdown as 5:00 at the
     * start.
     */
    public static final long EXPIRE_MS = 5 * 60 * 1000L;

    public interface RefreshListener {
        void onRefresh();
    }

    ChangeCodeResponse response;
    ImageView qrImage;
    TextView codeText;
    View dotView;
    String verifyCode = "";

    private TextView exitText;
    private TextView expireText;
    private TextView refreshText;
    /**
     * Set from elapsedRealtime, so the countdown is unaffected by wall-clock changes; reset
     * whenever a new code is shown.
     */
    private long startTime;
    /**
     * Blocks repeated refresh calls until updateResponse delivers data or ten seconds pass.
     */
    private boolean refreshing;
    private RefreshListener refreshListener;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable countdownTask = new Runnable() {
        @Override
        public void run() {
            if (expireText == null) {
                return;
            }
            // Time left is the lifetime minus the time elapsed since startTime; at or below zero
            // the code is treated as expired and a refresh is started instead of re-posting the
            // tick.
            long remain = EXPIRE_MS - (SystemClock.elapsedRealtime() - startTime);
            if (remain <= 0) {
                expireText.setText(R.string.scan3_expired_refreshing);
                refresh();
                return;
            }
            // Rounds up to whole seconds so the display reaches 0:00 only at expiry, e.g. remain
            // 61000 ms gives 61 s, shown as 1:01, and remain 1 ms gives 0:01.
            long totalSeconds = (remain + 999) / 1000;
            long minutes = totalSeconds / 60;
            long seconds = totalSeconds % 60;
            expireText.setText(getContext().getString(R.string.scan3_valid_left,
                    String.format(Locale.US, "%d:%02d", minutes, seconds)));
            // Re-posts itself, so one call to run keeps ticking until callbacks are removed or the
            // code expires.
            handler.postDelayed(this, 1000);
        }
    };

    public QrCodeDialog(Context context, ChangeCodeResponse response) {
        super(context);
        this.response = response;
    }

    private void updateQrCode() {
        if (qrImage == null) {
            return;
        }
        if (response != null && response.getData() != null) {
            // Uses the configured custom server when present, otherwise the current API node plus
            // the default base path, then appends the change code and ts as query parameters.
            String qrCodeUrl = (ServerUrls.hasCustomServer()
                    ? ApiConfig.buildApiUrl("/user/login")
                    : (ApiNodeManager.getApiBaseUrl() + ServerUrls.defaultBasePath + "/user/login"))
                    + "?changeCode=" + response.getData().getChangeCode() + "&ts=" + response.getData().getTs();
            XLog.error("zxh", "qrCodeUrl-->" + qrCodeUrl);
            // The bitmap is at least 300 px square, or 372 dp converted to pixels if that is
            // larger.
            int qrSize = Math.max(300, ImageViewUtils.dpToPx(372));
            Bitmap bitmap = createQrBitmap(qrCodeUrl, qrSize, qrSize, null);
            qrImage.setImageBitmap(bitmap);
        }
    }

    private void showVerifyCode() {
        if (codeText == null || TextUtils.isEmpty(verifyCode)) {
            return;
        }
        StringBuilder builder = new StringBuilder();
        // Puts a space between characters, e.g. "1234" is shown as "1 2 3 4".
        for (int i = 0; i < verifyCode.length(); i++) {
            if (i > 0) {
                builder.append(' ');
            }
            builder.append(verifyCode.charAt(i));
        }
        codeText.setText(builder.toString());
    }

    /**
     * Encodes the text as a QR code; an optional logo is drawn centered, with its
     * transparent pixels showing the QR modules beneath.
     */
    public static Bitmap createQrBitmap(String text, int widthPix, int heightPix, Bitmap logoBm) {
        if (TextUtils.isEmpty(text)) {
            return null;
        }

        try {
            Bitmap thumb = scaleLogo(logoBm, widthPix, heightPix);
            // Without a logo the thumb width and height stay 0, so the logo test below never
            // matches and every pixel comes from the matrix.
            int deltaStartX = widthPix / 2;
            int deltaStartY = heightPix / 2;
            int deltaThumbWidth = 0;
            int deltaThumbHeight = 0;
            if (thumb != null) {
                deltaThumbWidth = thumb.getWidth();
                deltaThumbHeight = thumb.getHeight();
                deltaStartX = (widthPix - deltaThumbWidth) / 2;
                deltaStartY = (heightPix - deltaThumbHeight) / 2;
            }

            Hashtable<EncodeHintType, Object> hints = new Hashtable<EncodeHintType, Object>();
            hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
            // Level H is ZXing's highest error correction, which leaves the most room for modules
            // hidden under the logo; margin 0 drops the quiet zone so the code fills the bitmap.
            hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);
            hints.put(EncodeHintType.MARGIN, 0);
            BitMatrix bitMatrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, widthPix, heightPix, hints);
            int[] pixels = new int[widthPix * heightPix];
            for (int y = 0; y < heightPix; y++) {
                for (int x = 0; x < widthPix; x++) {
                    if (x >= deltaStartX && x < deltaStartX + deltaThumbWidth
                            && y >= deltaStartY && y < deltaStartY + deltaThumbHeight) {
                        int color = thumb.getPixel(x - deltaStartX, y - deltaStartY);
                        // Only a fully transparent pixel with value exactly 0 shows the QR module
                        // beneath; any other logo pixel is drawn as is.
                        if (color == 0x00000000) {
                            color = bitMatrix.get(x, y) ? 0xFF000000 : 0xFFFFFFFF;
                        }
                        pixels[y * widthPix + x] = color;
                    } else {
                        // Set modules become opaque black and unset modules opaque white.
                        pixels[y * widthPix + x] = bitMatrix.get(x, y) ? 0xFF000000 : 0xFFFFFFFF;
                    }
                }
            }

            Bitmap bitmap = Bitmap.createBitmap(widthPix, heightPix, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, widthPix, 0, 0, widthPix, heightPix);
            return bitmap;
        } catch (WriterException e) {
            // An encoding failure yields null, the same result as empty text, so callers must
            // handle a null bitmap.
            e.printStackTrace();
            return null;
        }
    }

    private static Bitmap scaleLogo(Bitmap logoBm, int widthPix, int heightPix) {
        if (logoBm == null) {
            return null;
        }
        Matrix matrix = new Matrix();
        // Scales uniformly so the logo fits within one fifth of each side, e.g. a 500x500 QR and a
        // 200x100 logo give sx 0.5 and sy 1.0, so min 0.5 yields a 100x50 logo.
        float sx = (1.0F * widthPix / 5) / logoBm.getWidth();
        float sy = (1.0F * heightPix / 5) / logoBm.getHeight();
        matrix.postScale(Math.min(sx, sy), Math.min(sx, sy));
        return Bitmap.createBitmap(logoBm, 0, 0, logoBm.getWidth(), logoBm.getHeight(), matrix, true);
    }

    private void refresh() {
        if (refreshing || refreshListener == null) {
            return;
        }
        refreshing = true;
        // Stops the countdown so an expired tick cannot call refresh again while the request is
        // pending.
        handler.removeCallbacks(countdownTask);
        if (expireText != null) {
            expireText.setText(R.string.scan3_refreshing);
        }
        if (codeText != null) {
            codeText.setText(R.string.scan2_code_loading);
        }
        verifyCode = "";
        refreshListener.onRefresh();
        // Clears the guard after ten seconds so a refresh can be retried if no updateResponse
        // arrives.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                refreshing = false;
            }
        }, 10000L);
    }

    public void updateResponse(ChangeCodeResponse newResponse) {
        this.response = newResponse;
        refreshing = false;
        updateQrCode();
        startTime = SystemClock.elapsedRealtime();
        // Removing pending ticks before running one keeps only a single countdown chain active;
        // otherwise each update would add another per-second tick.
        handler.removeCallbacks(countdownTask);
        countdownTask.run();
    }

    @Override
    public void dismiss() {
        // Drops the countdown and the pending ten-second reset, so neither runs after the dialog
        // closes.
        handler.removeCallbacksAndMessages(null);
        if (dotView != null) {
            dotView.clearAnimation();
        }
        super.dismiss();
    }

    @Override
    public void onClick(View v) {
        dismiss();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout is set before any findViewById lookup below; each lookup needs it.
        setContentView(R.layout.dialog_scan);
        super.onCreate(savedInstanceState);
        if (getWindow() != null) {
            // Turns off the dim behind the dialog.
            getWindow().setDimAmount(0f);
        }
        Context ctx = getContext();
        exitText = findViewById(R.id.dialog_about_exit_ftv);
        qrImage = findViewById(R.id.iv);
        codeText = findViewById(R.id.tv_verify_code);
        dotView = findViewById(R.id.dialog_scan_dot);
        findViewById(R.id.dialog_scan_qr_box)
                .setBackgroundDrawable(ImageViewUtils.createRoundedBackground(0xFFFFFFFF, 18));
        findViewById(R.id.dialog_scan_code_box)
                .setBackgroundDrawable(ImageViewUtils.createRoundedBackground(0x14FFFFFF, 18));
        ((TextView) findViewById(R.id.dialog_scan_step1_tv))
                .setText(ctx.getString(R.string.scan2_step1, ctx.getString(R.string.app_name)));
        ((TextView) findViewById(R.id.dialog_scan_step2_tv)).setText(R.string.scan2_step2);
        ((TextView) findViewById(R.id.dialog_scan_step3_tv)).setText(R.string.scan2_step3);
        exitText.setOnClickListener(this);
        exitText.setOnFocusChangeListener(DialogUtils.SCALE_ON_FOCUS);
        View rootView = findViewById(R.id.dialog_scan_root);
        if (rootView != null) {
            // Clicks on the root area, like the exit text, dismiss the dialog through onClick.
            rootView.setOnClickListener(this);
        }
        dotView.setBackgroundDrawable(ImageViewUtils.createRoundedBackground(ImageViewUtils.colorAccent, 7));
        // The dot fades between full and 20% opacity every 700 ms, back and forth forever, until
        // dismiss clears the animation.
        AlphaAnimation animation = new AlphaAnimation(1, 0.2f);
        animation.setDuration(700);
        animation.setRepeatMode(Animation.REVERSE);
        animation.setRepeatCount(Animation.INFINITE);
        dotView.startAnimation(animation);
        expireText = findViewById(R.id.dialog_scan_expire_tv);
        refreshText = findViewById(R.id.dialog_scan_refresh_ftv);
        if (refreshText != null) {
            refreshText.setOnFocusChangeListener(DialogUtils.SCALE_ON_FOCUS);
            refreshText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    refresh();
                }
            });
        }
        updateQrCode();
        startTime = SystemClock.elapsedRealtime();
        // Runs the first tick at once, so the remaining time appears immediately instead of after
        // one second.
        countdownTask.run();
        showVerifyCode();
        DialogUtils.fadeScaleIn(findViewById(R.id.dialog_scan_card));
        exitText.requestFocus();
    }

    @Override
    public void show() {
        super.show();
        // Focus is requested again after showing, so the exit text holds focus once the window is
        // visible.
        if (exitText != null) {
            exitText.requestFocus();
        }
    }

    public void setRefreshListener(RefreshListener refreshListener) {
        this.refreshListener = refreshListener;
    }

    public void setVerifyCode(String verifyCode) {
        this.verifyCode = verifyCode;
        // Shows the code at once if the views already exist; otherwise onCreate shows it later.
        showVerifyCode();
    }
}
