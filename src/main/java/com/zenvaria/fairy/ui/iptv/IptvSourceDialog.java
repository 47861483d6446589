/*
 * Builds an on-screen form for three IPTV settings (a playlist url, a multicast list url and a
 * udpxy proxy) and lets a phone fill them over the network. onCreate builds the views in code,
 * loads stored values, then starts a PhoneInputServer whose address is drawn as a QR code. Its
 * uploads reach onPhoneUpload, which stores proxies directly and hands url fetches and file parses
 * to worker threads. Workers and the Test probe post results through the main-looper handler,
 * where requestSeq decides whether a result may still write the status line. Save stores the form;
 * dismiss stops the server and notifies the listener once if anything was stored.
 */
package com.zenvaria.fairy.ui.iptv;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.zenvaria.fairy.ui.base.BaseDialog;
import com.zenvaria.fairy.ui.widget.ImageViewUtils;
import com.zenvaria.fairy.util.PhoneInputServer;
import com.newsunshine.turbo.R;

import java.nio.charset.Charset;
import java.util.Hashtable;

/**
 * Source/URL management panel: edits the playlist url, the multicast list
 * url and the udpxy proxy. A QR code starts a small HTTP server so urls can
 * be entered, or playlist files uploaded, from a phone.
 *
 * <p>Test fetches every entered source on a worker thread and probes a
 * multicast sample, without persisting anything; Save stores the form and
 * dismisses the panel.
 */
public class IptvSourceDialog extends BaseDialog implements View.OnClickListener {

    /**
     * Time limit in milliseconds handed to IptvStreamProbe.probeStream for the multicast sample,
     * bounding how long a Test or a phone proxy submission waits before the report is posted.
     */
    private static final int TIMEOUT_MS = 5000;

    /**
     * Receives the stored playlist url once per dismiss when sourceChanged is set; the value is
     * read from IptvManager at that moment, so it can be the local:m3u marker or an empty string.
     */
    public interface SourceChangeListener {
        /** Called on the UI thread after a URL change is stored. */
        void onSourceChanged(String newM3uUrl);
    }

    /**
     * May be null; dismiss checks it before calling.
     */
    private final SourceChangeListener listener;

    /** Any change persisted since open fires {@link SourceChangeListener}. */
    private boolean sourceChanged;

    /**
     * Form fields; their text is stored only on Save, except where a phone submission or its
     * background fetch writes a value directly.
     */
    private EditText m3uInput;
    private EditText mcInput;
    private EditText udpxyInput;

    /**
     * Lines under each field, filled by refreshLabels from stored values, or by Clear from the
     * cleared form.
     */
    private TextView m3uLabel;
    private TextView mcLabel;
    private TextView udpxyLabel;
    /**
     * Shared result line for validation errors, Test reports and phone submissions; setStatus
     * picks its colour.
     */
    private TextView statusText;
    private TextView saveButton;
    private TextView testButton;
    private TextView clearButton;
    private TextView cancelButton;

    private ImageView qrImage;
    /** QR square — hidden when the server can't start or the QR can't be made. */
    private View qrContainer;
    private TextView phoneHintText;
    private TextView phoneStatusText;

    /**
     * Created in startPhoneServer during onCreate and stopped in dismiss; background results call
     * setResult on it to answer the phone page for a given requestId.
     */
    private PhoneInputServer server;

    /** Current source already loaded from disk rather than a pasted url. */
    private boolean m3uLocal;
    /**
     * Same meaning as m3uLocal for the multicast list, set when the stored value equals local:mc
     * or after an uploaded file is saved.
     */
    private boolean mcLocal;

    /** Bumped per probe/fetch request; stale background callbacks no-op. */
    private int requestSeq;

    /**
     * Main-looper handler through which every worker posts its result, so view updates run on the
     * UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    public IptvSourceDialog(Context context, SourceChangeListener listener) {
        super(context);
        this.listener = listener;
    }

    @Override
    public void dismiss() {
        // Drops queued worker results first so none touches the views after closing; results
        // posted later still run, but each checks isShowing.
        handler.removeCallbacksAndMessages(null);
        // Guards the case where dismiss runs before onCreate has created the server.
        if (server != null) server.stop();
        super.dismiss();
        // The flag is cleared before notifying so a second dismiss does not notify twice; the url
        // is read from storage, not from the input field.
        if (sourceChanged && listener != null) {
            sourceChanged = false;
            listener.onSourceChanged(IptvManager.getM3uUrl(getContext()));
        }
    }

    // ---------------------------------------------------------------
    // UI construction
    // ---------------------------------------------------------------

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The view tree must exist before loadSettings and startPhoneServer, which write into the
        // fields buildLayout assigns.
        setContentView(buildLayout());
        super.onCreate(savedInstanceState);
        // Removes the window dim because the layout's root paints its own background colour.
        if (getWindow() != null) getWindow().setDimAmount(0f);
        loadSettings();
        m3uInput.requestFocus();
        // Started last, after the fields hold their stored values, so phone submissions meet a
        // filled form.
        startPhoneServer();
    }

    /**
     * Builds the two-column panel, with the form, status line and actions on the left and the QR
     * column on the right, and assigns every view field the rest of the class uses, so it must run
     * before anything reads them.
     */
    private View buildLayout() {
        Context ctx = getContext();
        android.widget.FrameLayout root = new android.widget.FrameLayout(ctx);
        root.setBackgroundColor(0xB3000000);

        // Screen width caps the panel: if dpToPx returned its input unchanged and the screen were
        // 1920 px wide, the width would be min(1560, 1920 - 48 = 1872) = 1560.
        int screenW = ctx.getResources().getDisplayMetrics().widthPixels;

        // Floating panel, centered, never wider than the screen allows.
        LinearLayout panel = new LinearLayout(ctx);
        panel.setOrientation(LinearLayout.HORIZONTAL);
        panel.setBackgroundDrawable(ImageViewUtils.createRoundedBackground(
                ImageViewUtils.colorSurfaceAlt, 28));
        panel.setPadding(ImageViewUtils.dpToPx(52), ImageViewUtils.dpToPx(40),
                ImageViewUtils.dpToPx(52), ImageViewUtils.dpToPx(40));
        android.widget.FrameLayout.LayoutParams panelLp =
                new android.widget.FrameLayout.LayoutParams(
                        Math.min(ImageViewUtils.dpToPx(1560),
                                screenW - ImageViewUtils.dpToPx(48)),
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        Gravity.CENTER);
        root.addView(panel, panelLp);

        // ---- left: sources + actions ----
        LinearLayout form = new LinearLayout(ctx);
        form.setOrientation(LinearLayout.VERTICAL);
        // Width 0 with weight 1 gives the form all the horizontal space the fixed-width phone
        // column leaves.
        panel.addView(form, new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

        TextView title = createTextView(ctx, 42, Color.WHITE);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setText(R.string.iptv_src_title);
        form.addView(title);

        // The last argument of addRow is the top gap in dp above each row's title, larger for the
        // first row to separate it from the heading.
        m3uInput = createInput(ctx, R.string.iptv_src_m3u_hint, true);
        m3uLabel = createLabel(ctx);
        addRow(form, ctx, R.string.iptv_src_m3u, m3uInput, m3uLabel, 22);

        mcInput = createInput(ctx, R.string.iptv_src_mc_hint, true);
        mcLabel = createLabel(ctx);
        addRow(form, ctx, R.string.iptv_src_mc, mcInput, mcLabel, 14);

        udpxyInput = createInput(ctx, R.string.iptv_src_udpxy_hint, false);
        udpxyLabel = createLabel(ctx);
        addRow(form, ctx, R.string.iptv_src_udpxy, udpxyInput, udpxyLabel, 14);

        // Status line doubles as the probe result sheet, so it gets room
        // for several lines.
        statusText = createTextView(ctx, 24, Color.WHITE);
        statusText.setMinHeight(ImageViewUtils.dpToPx(96));
        statusText.setGravity(Gravity.CENTER_VERTICAL);
        statusText.setMaxLines(4);
        statusText.setLineSpacing(ImageViewUtils.dpToPx(4), 1f);
        form.addView(statusText, rowParams(10));

        // Actions — equal-width row across the full column, Test first;
        // the gaps keep the focus backgrounds apart.
        LinearLayout actions = new LinearLayout(ctx);
        actions.setOrientation(LinearLayout.HORIZONTAL);
        testButton = createButton(ctx, R.string.iptv_url_test);
        saveButton = createButton(ctx, R.string.iptv_url_save);
        clearButton = createButton(ctx, R.string.iptv_url_clear);
        cancelButton = createButton(ctx, R.string.iptv_url_cancel);
        // Only the first button omits the left margin, so the four weighted cells fill the row
        // with three equal gaps.
        actions.addView(testButton, buttonParams(false));
        actions.addView(saveButton, buttonParams(true));
        actions.addView(clearButton, buttonParams(true));
        actions.addView(cancelButton, buttonParams(true));
        form.addView(actions, rowParams(8));

        // All four buttons share onClick, which tells them apart by identity.
        testButton.setOnClickListener(this);
        saveButton.setOnClickListener(this);
        clearButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

        // ---- right: phone upload (QR + hint, serving starts while the
        // panel is open) ----
        LinearLayout phonePanel = new LinearLayout(ctx);
        phonePanel.setOrientation(LinearLayout.VERTICAL);
        phonePanel.setGravity(Gravity.CENTER_HORIZONTAL);
        LinearLayout.LayoutParams phoneLp = new LinearLayout.LayoutParams(
                ImageViewUtils.dpToPx(320), ViewGroup.LayoutParams.WRAP_CONTENT);
        phoneLp.leftMargin = ImageViewUtils.dpToPx(44);
        phoneLp.gravity = Gravity.CENTER_VERTICAL;
        // Fixed 320 dp column; its left margin separates it from the weighted form.
        panel.addView(phonePanel, phoneLp);

        TextView phoneTitle = createTextView(ctx, 28, Color.WHITE);
        phoneTitle.setTypeface(Typeface.DEFAULT_BOLD);
        phoneTitle.setGravity(Gravity.CENTER);
        phoneTitle.setText(R.string.iptv_src_phone);
        phonePanel.addView(phoneTitle);

        android.widget.FrameLayout qrWrap = new android.widget.FrameLayout(ctx);
        qrWrap.setBackgroundDrawable(ImageViewUtils.createRoundedBackground(Color.WHITE, 12));
        qrWrap.setPadding(ImageViewUtils.dpToPx(10), ImageViewUtils.dpToPx(10),
                ImageViewUtils.dpToPx(10), ImageViewUtils.dpToPx(10));
        qrImage = new ImageView(ctx);
        qrImage.setScaleType(ImageView.ScaleType.FIT_XY);
        qrWrap.addView(qrImage, new android.widget.FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // The 240 dp frame minus 10 dp padding on each side leaves about 220 dp for the image, the
        // size startPhoneServer renders the bitmap at, so FIT_XY barely rescales it.
        LinearLayout.LayoutParams qrLp = new LinearLayout.LayoutParams(
                ImageViewUtils.dpToPx(240), ImageViewUtils.dpToPx(240));
        qrLp.topMargin = ImageViewUtils.dpToPx(16);
        phonePanel.addView(qrWrap, qrLp);
        // Kept so startPhoneServer can hide the whole white frame, not just the image.
        qrContainer = qrWrap;

        phoneHintText = createTextView(ctx, 22, 0x99FFFFFF);
        phoneHintText.setGravity(Gravity.CENTER);
        phoneHintText.setLineSpacing(ImageViewUtils.dpToPx(4), 1f);
        phoneHintText.setText(R.string.iptv_src_phone_sub);
        phonePanel.addView(phoneHintText, rowParams(14));

        phoneStatusText = createTextView(ctx, 22, 0x73FFFFFF);
        phoneStatusText.setGravity(Gravity.CENTER);
        phonePanel.addView(phoneStatusText, rowParams(8));

        return root;
    }

    /**
     * Adds a bold title, the input at a fixed 64 dp height with an 8 dp gap above, and the info
     * label below; gap is the top margin above the title.
     */
    private void addRow(LinearLayout form, Context ctx, int titleRes,
                        EditText input, TextView infoLabel, int gap) {
        TextView label = createTextView(ctx, 26, Color.WHITE);
        label.setTypeface(Typeface.DEFAULT_BOLD);
        label.setText(titleRes);
        form.addView(label, rowParams(gap));

        // Double-brace initializer sets the margin inside an anonymous LayoutParams subclass.
        form.addView(input, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ImageViewUtils.dpToPx(64)) {{
            topMargin = ImageViewUtils.dpToPx(8);
        }});
        form.addView(infoLabel, rowParams(6));
    }

    /** Action cell: weighted so the row divides evenly; all but the first
     *  get a gap on the left. */
    private static LinearLayout.LayoutParams buttonParams(boolean withGap) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                0, ImageViewUtils.dpToPx(68), 1f);
        if (withGap) lp.leftMargin = ImageViewUtils.dpToPx(18);
        return lp;
    }

    /**
     * Full-width, wrap-height params with only a top margin in dp; used for every stacked row.
     */
    private static LinearLayout.LayoutParams rowParams(int topMargin) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = ImageViewUtils.dpToPx(topMargin);
        return lp;
    }

    // ---------------------------------------------------------------
    // State
    // ---------------------------------------------------------------

    private void loadSettings() {
        Context ctx = getContext();
        // The markers local:m3u and local:mc mean an uploaded file is in use; they are never shown
        // in the field, which stays blank while the flag records the local source.
        String m3u = IptvManager.getM3uUrl(ctx);
        m3uLocal = "local:m3u".equals(m3u);
        m3uInput.setText(m3uLocal ? "" : m3u);
        // Puts the cursor after the existing url so editing continues at its end.
        m3uInput.setSelection(m3uInput.getText().length());

        String mc = IptvManager.getMcUrl(ctx);
        mcLocal = "local:mc".equals(mc);
        mcInput.setText(mcLocal ? "" : mc);

        // The field shows the proxy without its http prefix; onClick normalizes it again before
        // saving.
        udpxyInput.setText(IptvStreamProbe.stripHttpPrefix(IptvManager.getUdpxy(ctx)));

        refreshLabels();
    }

    /** Describe whatever is currently in storage, without touching the
     *  network — cheap enough to redo on every change. */
    private void refreshLabels() {
        Context ctx = getContext();
        if (m3uLocal) {
            // For local sources the label shows the stored upload's channel count; the boolean
            // given to getLocalCount is true for the multicast list.
            m3uLabel.setText(ctx.getString(R.string.iptv_src_local,
                    IptvManager.getLocalCount(ctx, false)));
        } else {
            m3uLabel.setText(IptvManager.isEnabled()
                    ? R.string.iptv_src_m3u_default : R.string.iptv_src_m3u_none);
        }
        if (mcLocal) {
            mcLabel.setText(ctx.getString(R.string.iptv_src_local,
                    IptvManager.getLocalCount(ctx, true)));
        } else {
            mcLabel.setText(R.string.iptv_src_mc_none);
        }
        // An empty stored proxy selects the none text; otherwise the address is shown without its
        // http prefix.
        String udpxy = IptvManager.getUdpxy(ctx);
        udpxyLabel.setText(udpxy.length() > 0
                ? ctx.getString(R.string.iptv_src_udpxy_set,
                        IptvStreamProbe.stripHttpPrefix(udpxy))
                : ctx.getString(R.string.iptv_src_udpxy_none));
    }

    @Override
    public void onClick(View v) {
        Context ctx = getContext();
        // Cancel discards form edits, but values a phone submission already stored stay stored and
        // still trigger the listener through sourceChanged.
        if (v == cancelButton) {
            dismiss();
            return;
        }
        // Clear only resets the form and the local flags; with the flags false, a following Save
        // stores empty strings in place of local:m3u and local:mc.
        if (v == clearButton) {
            m3uInput.setText("");
            mcInput.setText("");
            udpxyInput.setText("");
            m3uLocal = false;
            mcLocal = false;
            // Labels describe the cleared form; nothing is stored until Save.
            m3uLabel.setText(IptvManager.isEnabled()
                    ? R.string.iptv_src_m3u_default : R.string.iptv_src_m3u_none);
            mcLabel.setText(R.string.iptv_src_mc_none);
            udpxyLabel.setText(R.string.iptv_src_udpxy_none);
            statusText.setTextColor(0x99FFFFFF);
            statusText.setText(R.string.iptv_src_cleared);
            m3uInput.requestFocus();
            return;
        }

        // Validate everything before any network work or persisting.
        String m3uText = m3uInput.getText().toString().trim();
        String mcText = mcInput.getText().toString().trim();
        // Empty fields pass; a non-empty field must satisfy isHttpUrl. The playlist field is
        // checked first, so with both invalid only its error shows.
        if (m3uText.length() > 0 && !IptvManager.isHttpUrl(m3uText)) {
            setStatus(ctx.getString(R.string.iptv_src_m3u_fail,
                    ctx.getString(R.string.iptv_err_invalid)), false);
            m3uInput.requestFocus();
            return;
        }
        if (mcText.length() > 0 && !IptvManager.isHttpUrl(mcText)) {
            setStatus(ctx.getString(R.string.iptv_src_mc_fail,
                    ctx.getString(R.string.iptv_err_invalid)), false);
            mcInput.requestFocus();
            return;
        }
        // Normalize the proxy once; null means it could not be parsed.
        String proxy = IptvStreamProbe.normalizeProxyAddress(
                udpxyInput.getText().toString());
        // Only null aborts here; any other result, including an empty one, passes and Save stores
        // it as is.
        if (proxy == null) {
            setStatus(ctx.getString(R.string.iptv_src_bad_proxy), false);
            udpxyInput.requestFocus();
            return;
        }

        // Validation above applies to both Save and Test; a click that is not Save falls through
        // to Test.
        if (v == saveButton) {
            // Commit exactly what the panel holds; a blank field keeps an
            // uploaded local source if one is active.
            String m3uStore = m3uText.length() > 0 ? m3uText
                    : (m3uLocal ? "local:m3u" : "");
            IptvManager.setM3uUrl(ctx, m3uStore);
            String mcStore = mcText.length() > 0 ? mcText
                    : (mcLocal ? "local:mc" : "");
            IptvManager.setMcUrl(ctx, mcStore);
            IptvManager.setUdpxy(ctx, proxy);
            // Marks the change so dismiss, called next, notifies the listener.
            sourceChanged = true;
            dismiss();
            return;
        }

        // Test: persist nothing, just report.
        startProbe(-1, null);
    }

    /**
     * Fetches every entered source and probes a multicast sample on a
     * worker thread; nothing is persisted. A non-negative {@code requestId}
     * also reports the result back to the phone page, prefixed with
     * {@code requestLabel}.
     */
    private void startProbe(final int requestId, final String requestLabel) {
        final Context ctx = getContext();
        String m3uText = m3uInput.getText().toString().trim();
        final String mcText = mcInput.getText().toString().trim();
        // A blank field with an active local source means the stored upload is tested instead of a
        // url.
        final boolean previewM3u = m3uText.length() == 0 && m3uLocal;
        final boolean previewMc = mcText.length() == 0 && mcLocal;
        if (m3uText.length() <= 0) m3uText = "";
        String normalizedProxy =
                IptvStreamProbe.normalizeProxyAddress(udpxyInput.getText().toString());
        // An unparsable proxy is tested as no proxy instead of stopping the probe.
        final String proxy = normalizedProxy != null ? normalizedProxy : "";

        // With no url and no local source on either list there is nothing to fetch; a phone
        // request (requestId 0 or more) is still answered, with success and its label.
        if (m3uText.length() == 0 && !previewM3u
                && mcText.length() == 0 && !previewMc) {
            setStatus(ctx.getString(R.string.iptv_src_nothing), false);
            if (requestId >= 0) server.setResult(requestId, true, requestLabel);
            return;
        }

        // Incrementing requestSeq makes every older fetch or probe stale; only callbacks carrying
        // the latest seq may write the status line.
        final int seq = ++requestSeq;
        statusText.setTextColor(0x99FFFFFF);
        statusText.setText(R.string.iptv_url_testing);
        // All form values were captured above on the UI thread; the worker never reads the views.
        new Thread(new ProbeTask(this, previewM3u, m3uText, ctx, previewMc, mcText, seq, proxy, requestId, requestLabel), "iptv-test").start();
    }

    /** Human-readable outcome of a multicast reachability probe. */
    private static String probeMessage(Context ctx, String channelName,
                                       IptvStreamProbe.ProbeResult result,
                                       String proxy) {
        // Bitrate is formatted with one decimal in Locale.US, so the decimal point does not follow
        // the device locale; 4.56 becomes 4.6.
        if (result.reachable) {
            return ctx.getString(R.string.iptv_src_probe_ok, channelName,
                    String.format(java.util.Locale.US, "%.1f", result.getBitrate()));
        }
        // A missing error counts as nodata. noproxy names the proxy address, a proxyhttp: code
        // shows the text after the colon (proxyhttp:404 shows 404), and anything else falls back
        // to a no-data message worded for proxy or direct access.
        String err = result.error != null ? result.error : "nodata";
        if ("noproxy".equals(err)) {
            return ctx.getString(R.string.iptv_src_probe_noproxy,
                    IptvStreamProbe.stripHttpPrefix(proxy));
        }
        if (err.startsWith("proxyhttp:")) {
            return ctx.getString(R.string.iptv_src_probe_http,
                    err.substring("proxyhttp:".length()));
        }
        return ctx.getString(proxy.length() > 0
                        ? R.string.iptv_src_probe_nodata_proxy
                        : R.string.iptv_src_probe_nodata_direct,
                channelName);
    }

    private void setStatus(String text, boolean positive) {
        // Success text is green; failures use the accent colour.
        statusText.setTextColor(positive ? 0xFF6FCF97 : ImageViewUtils.colorAccent);
        statusText.setText(text);
    }

    // ---------------------------------------------------------------
    // Phone upload server
    // ---------------------------------------------------------------

    private void startPhoneServer() {
        Context ctx = getContext();
        // The app name serves as the access label for both the server and the page loader.
        String accessLabel = ctx.getString(R.string.app_name);
        server = new PhoneInputServer(accessLabel, new PhoneInputServer.PhoneInputListener() {
            @Override
            public void onSearch(String query) { /* not used here */ }
            // Fires when the phone loads the page, switching the phone status to connected.
            @Override
            public void onIndexOpened() {
                setPhoneStatus(getContext().getString(R.string.iptv_url_phone_connected), true);
            }
        });
        // A bundled iptv.html page replaces the server's default page when loadPage returns one.
        String customHtml = PhoneInputServer.loadPage(ctx, "iptv.html", accessLabel);
        if (customHtml != null) server.setCustomHtml(customHtml);
        // Uploads are capped at 2 * 1024 * 1024 = 2097152 bytes by the second argument;
        // submissions arriving after the dialog closed are dropped.
        server.setUploadHandler(new PhoneInputServer.UploadListener() {
            @Override
            public void onUpload(int requestId, String name, byte[] data) {
                if (isShowing()) onPhoneUpload(requestId, name, data);
            }
        }, 2 * 1024 * 1024);
        // A null address means the server did not start; the QR frame is hidden and the hint
        // explains there is no network.
        String url = server.start();
        if (url == null) {
            qrContainer.setVisibility(View.GONE);
            phoneHintText.setText(R.string.iptv_url_phone_no_network);
            return;
        }
        int size = ImageViewUtils.dpToPx(220);
        // The server address is encoded into the QR; if that fails only the frame is hidden and
        // the hint text stays.
        Bitmap qr = createQrBitmap(url, size);
        if (qr == null) {
            qrContainer.setVisibility(View.GONE);
            return;
        }
        qrImage.setImageBitmap(qr);
        // Unfilled style until onIndexOpened reports a connected phone.
        setPhoneStatus(ctx.getString(R.string.iptv_url_phone_wait), false);
    }

    /**
     * Handles a phone-side submission: a udpxy proxy, a playlist url or an
     * uploaded playlist file.
     */
    private void onPhoneUpload(int requestId, String name, byte[] data) {
        Context ctx = getContext();
        // Names decide routing: udpxy is the proxy, a name ending in _url is a url, anything else
        // is a file, and an mc_ prefix targets the multicast list, so mc_url fetches a multicast
        // url.
        boolean mc = name.startsWith("mc_");
        if ("udpxy".equals(name)) {
            String value = new String(data, Charset.forName("UTF-8")).trim();
            // A single dash clears the stored proxy at once, unlike the form, which waits for
            // Save.
            if ("-".equals(value)) {
                IptvManager.setUdpxy(ctx, "");
                udpxyInput.setText("");
                sourceChanged = true;
                refreshLabels();
                String message = ctx.getString(R.string.iptv_src_cleared_proxy);
                setStatus(message, true);
                server.setResult(requestId, true, message);
                return;
            }
            String normalized = IptvStreamProbe.normalizeProxyAddress(value);
            // Here an empty normalized value is rejected too, so clearing from the phone needs the
            // dash.
            if (normalized == null || normalized.length() == 0) {
                String message = ctx.getString(R.string.iptv_src_bad_proxy);
                setStatus(message, false);
                server.setResult(requestId, false, message);
                return;
            }
            // A valid proxy is stored at once, then the current sources are probed through it; the
            // phone's answer starts with this message as its first line.
            IptvManager.setUdpxy(ctx, normalized);
            udpxyInput.setText(IptvStreamProbe.stripHttpPrefix(normalized));
            sourceChanged = true;
            refreshLabels();
            String message = ctx.getString(R.string.iptv_src_saved_proxy,
                    IptvStreamProbe.stripHttpPrefix(normalized));
            setPhoneStatus(message, true);
            startProbe(requestId, message);
            return;
        }
        if (name.endsWith("_url")) {
            String url = new String(data, Charset.forName("UTF-8")).trim();
            (mc ? mcInput : m3uInput).setText(url);
            if (!IptvManager.isHttpUrl(url)) {
                String message = ctx.getString(R.string.iptv_err_invalid);
                setStatus(message, false);
                server.setResult(requestId, false, message);
                return;
            }
            setStatus(ctx.getString(R.string.iptv_src_got_url), true);
            setPhoneStatus(ctx.getString(R.string.iptv_src_got_url), true);
            // The fetch takes a new seq, so a later Test or submission takes over the status line;
            // the phone still gets its own result.
            int seq = ++requestSeq;
            new Thread(new UrlFetchTask(this, mc, ctx, url, seq, requestId), "iptv-phone-url").start();
        } else {
            setStatus(ctx.getString(R.string.iptv_src_got_file), true);
            setPhoneStatus(ctx.getString(R.string.iptv_src_got_file), true);
            // File uploads take no seq, so their result always writes the status line.
            new Thread(new FileUploadTask(this, ctx, data, mc, requestId), "iptv-phone-file").start();
        }
    }

    /** Phone-column status line; a leading dot marks a received submission. */
    private void setPhoneStatus(String text, boolean filled) {
        phoneStatusText.setText((filled ? "● " : "") + text);
        phoneStatusText.setTextColor(filled ? 0xFF4ADE80 : 0x73FFFFFF);
    }

    /** Renders the content as a square QR code bitmap; null on failure. */
    private static Bitmap createQrBitmap(String content, int sizePx) {
        // Non-positive sizes return null before encoding.
        if (sizePx <= 0) return null;
        try {
            Hashtable<EncodeHintType, Object> hints = new Hashtable<>();
            // UTF-8, lowest error correction and zero margin; the white padded frame around the
            // image surrounds the code instead.
            hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
            hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.L);
            hints.put(EncodeHintType.MARGIN, 0);
            BitMatrix matrix = new QRCodeWriter().encode(
                    content, BarcodeFormat.QR_CODE, sizePx, sizePx, hints);
            // Each set module becomes an opaque black pixel and every other one opaque white,
            // written row by row; a 220-pixel bitmap needs 48400 ints.
            int[] pixels = new int[sizePx * sizePx];
            for (int y = 0; y < sizePx; y++) {
                for (int x = 0; x < sizePx; x++) {
                    pixels[y * sizePx + x] = matrix.get(x, y) ? 0xFF000000 : 0xFFFFFFFF;
                }
            }
            Bitmap bitmap = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, sizePx, 0, 0, sizePx, sizePx);
            return bitmap;
        } catch (Throwable t) {
            return null;
        }
    }

    // ---------------------------------------------------------------
    // Widget factories
    // ---------------------------------------------------------------

    private static TextView createTextView(Context c, int textSizeDp, int color) {
        TextView tv = new TextView(c);
        tv.setTextColor(color);
        // Sizes go through dpToPx and are applied as raw pixels, so text scales with the layout
        // rather than with the system font scale.
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ImageViewUtils.dpToPx(textSizeDp));
        return tv;
    }

    private static TextView createLabel(Context c) {
        TextView tv = createTextView(c, 21, 0x99FFFFFF);
        // Single line with an end ellipsis keeps long urls or addresses from growing the row.
        tv.setSingleLine(true);
        tv.setEllipsize(TextUtils.TruncateAt.END);
        return tv;
    }

    private static TextView createButton(Context c, int labelRes) {
        TextView btn = createTextView(c, 28, Color.WHITE);
        btn.setText(labelRes);
        btn.setGravity(Gravity.CENTER);
        btn.setSingleLine(true);
        btn.setFocusable(true);
        btn.setClickable(true);
        android.graphics.drawable.StateListDrawable bg =
                new android.graphics.drawable.StateListDrawable();
        // Focused and pressed share the accent background; the empty state set is the default and
        // must come last, because StateListDrawable uses the first matching entry.
        bg.addState(new int[]{android.R.attr.state_focused},
                ImageViewUtils.createRoundedBackground(ImageViewUtils.colorAccent, 38));
        bg.addState(new int[]{android.R.attr.state_pressed},
                ImageViewUtils.createRoundedBackground(ImageViewUtils.colorAccent, 38));
        bg.addState(new int[]{},
                ImageViewUtils.createRoundedBackground(0x26FFFFFF, 38));
        btn.setBackgroundDrawable(bg);
        // Same order as the background, so focused or pressed buttons show surface-coloured text
        // on the accent fill.
        btn.setTextColor(new android.content.res.ColorStateList(
                new int[][]{
                        {android.R.attr.state_focused},
                        {android.R.attr.state_pressed},
                        {}
                },
                new int[]{ImageViewUtils.colorSurfaceHigh,
                        ImageViewUtils.colorSurfaceHigh, Color.WHITE}));
        return btn;
    }

    /** Single-line rounded input; URL rows use the URI input type, the
     *  proxy row turns off suggestions. */
    private static EditText createInput(Context c, int hintRes, boolean url) {
        EditText et = new EditText(c);
        et.setSingleLine(true);
        et.setTextColor(Color.WHITE);
        et.setHintTextColor(0x66FFFFFF);
        et.setTextSize(TypedValue.COMPLEX_UNIT_PX, ImageViewUtils.dpToPx(26));
        et.setHint(hintRes);
        int pad = ImageViewUtils.dpToPx(22);
        et.setPadding(pad, 0, pad, 0);
        et.setGravity(Gravity.CENTER_VERTICAL);
        et.setInputType(InputType.TYPE_CLASS_TEXT
                | (url ? InputType.TYPE_TEXT_VARIATION_URI
                        : InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS));
        // NO_EXTRACT_UI keeps the keyboard from replacing the layout with a full-screen editor;
        // ACTION_NEXT moves focus onward.
        et.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI
                | EditorInfo.IME_ACTION_NEXT);
        et.setFocusableInTouchMode(true);
        android.graphics.drawable.StateListDrawable bg =
                new android.graphics.drawable.StateListDrawable();
        // Focused inputs get an accent-stroked outline; the default state is a plain translucent
        // fill.
        bg.addState(new int[]{android.R.attr.state_focused},
                ImageViewUtils.createStrokedBackground(ImageViewUtils.colorOutline,
                        ImageViewUtils.colorAccent, 3, 14));
        bg.addState(new int[]{},
                ImageViewUtils.createRoundedBackground(0x1FFFFFFF, 14));
        et.setBackgroundDrawable(bg);
        return et;
    }

    /**
     * Worker that fetches a phone-submitted url off the UI thread and posts the outcome back; it
     * holds the dialog to reach its handler and fields.
     */
    private static final class UrlFetchTask implements Runnable {
        private final IptvSourceDialog dialog;
        private final boolean mc;
        private final Context ctx;
        private final String url;
        private final int seq;
        private final int requestId;

        UrlFetchTask(IptvSourceDialog dialog, boolean mc, Context ctx, String url, int seq, int requestId) {
            this.dialog = dialog;
            this.mc = mc;
            this.ctx = ctx;
            this.url = url;
            this.seq = seq;
            this.requestId = requestId;
        }

        @Override
        public void run() {
            String code = null;
            Playlist pl = null;
            try {
                // On IptvException pl stays null and code carries the error key; other exceptions
                // are not caught here.
                pl = mc ? IptvManager.fetchMc(ctx, url) : IptvManager.fetchM3u(ctx, url);
            } catch (IptvManager.IptvException e) {
                code = e.code;
            }
            dialog.handler.post(new UrlFetchResult(this, pl, code));
        }

        /**
         * Runs on the main looper; the url is stored only after a successful fetch.
         */
        private static final class UrlFetchResult implements Runnable {
            private final UrlFetchTask task;
            private final Playlist pl;
            private final String code;

            UrlFetchResult(UrlFetchTask task, Playlist pl, String code) {
                this.task = task;
                this.pl = pl;
                this.code = code;
            }

            @Override
            public void run() {
                // After the dialog closed nothing is stored and the phone gets no answer from this
                // path.
                if (!task.dialog.isShowing()) return;
                String message;
                if (pl == null) {
                    message = task.ctx.getString(
                            task.mc ? R.string.iptv_src_mc_fail : R.string.iptv_src_m3u_fail,
                            IptvManager.getErrorMessage(task.ctx, code));
                    // The status line changes only if no newer request started, but the phone is
                    // always answered for its own requestId.
                    if (task.seq == task.dialog.requestSeq) {
                        task.dialog.setStatus(message, false);
                    }
                    task.dialog.server.setResult(task.requestId, false, message);
                    return;
                }
                // A fetched url replaces any local source for that list, so its local flag is
                // cleared.
                if (task.mc) {
                    IptvManager.setMcUrl(task.ctx, task.url);
                    task.dialog.mcLocal = false;
                } else {
                    IptvManager.setM3uUrl(task.ctx, task.url);
                    task.dialog.m3uLocal = false;
                }
                task.dialog.sourceChanged = true;
                task.dialog.refreshLabels();
                message = savedMessage(task.ctx, pl, task.mc);
                if (task.seq == task.dialog.requestSeq) task.dialog.setStatus(message, true);
                task.dialog.server.setResult(task.requestId, true, message);
            }
        }
    }

    /**
     * Worker that parses uploaded playlist bytes, saves them as the local source and posts the
     * outcome.
     */
    private static final class FileUploadTask implements Runnable {
        private final IptvSourceDialog dialog;
        private final Context ctx;
        private final byte[] data;
        private final boolean mc;
        private final int requestId;

        FileUploadTask(IptvSourceDialog dialog, Context ctx, byte[] data, boolean mc, int requestId) {
            this.dialog = dialog;
            this.ctx = ctx;
            this.data = data;
            this.mc = mc;
            this.requestId = requestId;
        }

        @Override
        public void run() {
            String code = null;
            boolean saved = false;
            Playlist pl = null;
            try {
                // Parse first; the upload is only saved once it parsed.
                pl = IptvManager.parseUploadBytes(ctx, data, mc);
                // If parsing throws, saveUpload is skipped and saved stays false; the parsed
                // channel count is passed with the bytes.
                saved = IptvManager.saveUpload(ctx, data, mc, pl.channels.size());
            } catch (IptvManager.IptvException e) {
                code = e.code;
            }
            dialog.handler.post(new FileUploadResult(this, pl, code, saved));
        }

        private static final class FileUploadResult implements Runnable {
            private final FileUploadTask task;
            private final Playlist pl;
            private final String code;
            private final boolean saved;

            FileUploadResult(FileUploadTask task, Playlist pl, String code, boolean saved) {
                this.task = task;
                this.pl = pl;
                this.code = code;
                this.saved = saved;
            }

            @Override
            public void run() {
                if (!task.dialog.isShowing()) return;
                String message;
                // Three outcomes: parse failure (the empty code gets its own upload wording), save
                // failure, or success, which switches the list to its local source and blanks the
                // field so Save keeps the local marker.
                if (pl == null) {
                    message = task.ctx.getString(
                            task.mc ? R.string.iptv_src_mc_fail : R.string.iptv_src_m3u_fail,
                            "empty".equals(code)
                                    ? task.ctx.getString(R.string.iptv_src_upload_empty)
                                    : IptvManager.getErrorMessage(task.ctx, code));
                } else if (!saved) {
                    message = task.ctx.getString(R.string.iptv_src_save_failed);
                } else {
                    if (task.mc) {
                        task.dialog.mcLocal = true;
                        task.dialog.mcInput.setText("");
                    } else {
                        task.dialog.m3uLocal = true;
                        task.dialog.m3uInput.setText("");
                    }
                    task.dialog.sourceChanged = true;
                    task.dialog.refreshLabels();
                    message = savedMessage(task.ctx, pl, task.mc);
                }
                // ok is true only for a parsed and saved upload; the status line and the phone
                // answer share the same message and flag.
                boolean ok = pl != null && saved;
                task.dialog.setStatus(message, ok);
                task.dialog.server.setResult(task.requestId, ok, message);
            }
        }
    }

    /**
     * Worker for Test and phone proxy submissions: loads or fetches each given source, adds one
     * report line per source, then probes one multicast channel through the proxy.
     */
    private static final class ProbeTask implements Runnable {
        private final IptvSourceDialog dialog;
        private final boolean m3uLocalFlag;
        private final String m3uUrl;
        private final Context ctx;
        private final boolean mcLocalFlag;
        private final String mcUrl;
        private final int seq;
        private final String proxy;
        private final int requestId;
        private final String requestLabel;

        ProbeTask(IptvSourceDialog dialog, boolean m3uLocalFlag, String m3uUrl,
                  Context ctx, boolean mcLocalFlag, String mcUrl, int seq,
                  String proxy, int requestId, String requestLabel) {
            this.dialog = dialog;
            this.m3uLocalFlag = m3uLocalFlag;
            this.m3uUrl = m3uUrl;
            this.ctx = ctx;
            this.mcLocalFlag = mcLocalFlag;
            this.mcUrl = mcUrl;
            this.seq = seq;
            this.proxy = proxy;
            this.requestId = requestId;
            this.requestLabel = requestLabel;
        }

        @Override
        public void run() {
            StringBuilder report = new StringBuilder();
            boolean ok = true;

            Playlist main = null;
            // The local flag wins over the url; it was only set when the field was blank.
            if (m3uLocalFlag || m3uUrl.length() > 0) {
                try {
                    main = m3uLocalFlag
                            ? IptvManager.loadUpload(ctx, false)
                            : IptvManager.fetchM3u(ctx, m3uUrl);
                    // A null playlist is turned into the empty error so it reports like any other
                    // failure.
                    if (main == null) {
                        throw new IptvManager.IptvException("empty");
                    }
                    report.append(ctx.getString(R.string.iptv_src_m3u_ok,
                            main.channels.size(),
                            main.getGroupNames().size()));
                } catch (IptvManager.IptvException ex) {
                    report.append(ctx.getString(R.string.iptv_src_m3u_fail,
                            IptvManager.getErrorMessage(ctx, ex.code)));
                    ok = false;
                }
            }

            Playlist mc = null;
            if (mcLocalFlag || mcUrl.length() > 0) {
                // Newlines go only between lines, so with both lists the report reads playlist
                // line, newline, multicast line.
                if (report.length() > 0) report.append('\n');
                try {
                    mc = mcLocalFlag
                            ? IptvManager.loadUpload(ctx, true)
                            : IptvManager.fetchMc(ctx, mcUrl);
                    if (mc == null) {
                        throw new IptvManager.IptvException("empty");
                    }
                    report.append(ctx.getString(R.string.iptv_src_mc_ok,
                            mc.channels.size()));
                } catch (IptvManager.IptvException ex) {
                    report.append(ctx.getString(R.string.iptv_src_mc_fail,
                            IptvManager.getErrorMessage(ctx, ex.code)));
                    ok = false;
                }
            }

            // Sample a multicast channel, preferring the multicast list.
            Channel probe = IptvStreamProbe.findRtpChannel(mc);
            // Falls back to the main playlist when the multicast list holds no such channel; a
            // list that was not loaded or failed is passed as null.
            if (probe == null) probe = IptvStreamProbe.findRtpChannel(main);
            if (probe != null) {
                String finalReport = report.toString();
                // Shows the lines so far plus a probing notice while probeStream blocks with
                // TIMEOUT_MS as its limit.
                dialog.handler.post(new ProbingStatusUpdate(this, finalReport));
                IptvStreamProbe.ProbeResult result = IptvStreamProbe.probeStream(ctx,
                        IptvStreamProbe.findRtpUrl(probe), proxy, TIMEOUT_MS);
                // A failed probe makes the whole report negative even when both lists loaded.
                ok = ok && result.reachable;
                report.append('\n').append(probeMessage(ctx, probe.name, result, proxy));
            }

            // Without a sample channel the report holds only the list lines and ok reflects them
            // alone.
            dialog.handler.post(new ProbeResultUpdate(this, report, ok));
        }

        private static final class ProbingStatusUpdate implements Runnable {
            private final ProbeTask task;
            private final String report;

            ProbingStatusUpdate(ProbeTask task, String report) {
                this.task = task;
                this.report = report;
            }

            @Override
            public void run() {
                // Skipped when a newer request started or the dialog closed.
                if (task.seq == task.dialog.requestSeq && task.dialog.isShowing()) {
                    task.dialog.setStatus(report + "\n" + task.ctx.getString(R.string.iptv_src_probing), true);
                }
            }
        }

        private static final class ProbeResultUpdate implements Runnable {
            private final ProbeTask task;
            private final StringBuilder report;
            private final boolean ok;

            ProbeResultUpdate(ProbeTask task, StringBuilder report, boolean ok) {
                this.task = task;
                this.report = report;
                this.ok = ok;
            }

            @Override
            public void run() {
                // The phone is answered regardless of seq, with the label as first line and a
                // success flag of true; the status line uses ok and only for the latest request.
                if (task.requestId >= 0 && task.dialog.server != null) {
                    task.dialog.server.setResult(task.requestId, true,
                            (task.requestLabel == null ? "" : task.requestLabel + "\n") + report);
                }
                if (task.seq == task.dialog.requestSeq && task.dialog.isShowing()) {
                    task.dialog.setStatus(report.toString(), ok);
                }
            }
        }
    }

    /**
     * Multicast messages give only the channel count; playlist messages add the number of groups.
     */
    private static String savedMessage(Context ctx, Playlist pl, boolean mc) {
        return mc
                ? ctx.getString(R.string.iptv_src_saved_mc, pl.channels.size())
                : ctx.getString(R.string.iptv_src_saved_m3u,
                        pl.channels.size(), pl.getGroupNames().size());
    }
}
