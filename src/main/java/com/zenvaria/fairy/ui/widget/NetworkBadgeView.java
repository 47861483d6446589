/*
 * Draws a square status icon for the current network connection: an Ethernet socket, Wi-Fi arcs,
 * mobile signal bars, or a dimmed Wi-Fi icon with a red slash when offline. refresh() runs
 * detectNetwork on one shared background thread, posts the [type, level] pair back to the view,
 * and applyState redraws only when the pair changed. Until the first result arrives type stays -1
 * and onDraw draws nothing. The probing flag keeps a view from queuing a second probe while one is
 * still running.
 */
package com.zenvaria.fairy.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.support.annotation.Nullable;
import android.util.AttributeSet;

import com.zenvaria.support.gonzalez.view.GonView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * 网络状态指示器。用 Canvas 画出有线 / Wi-Fi / 移动网络图标，无网络时画带红色斜线的 Wi-Fi 图标。
 *  判定优先级（由上到下）：
 * 1. {@link ConnectivityManager#TYPE_ETHERNET} → 有线
 * 2. {@link ConnectivityManager#TYPE_WIFI} → Wi-Fi
 * 3. {@link ConnectivityManager#TYPE_MOBILE} → 移动网络
 * 4. 当前活动网络：Wi-Fi 或有线
 * 5. 以上都不满足 → TYPE_NONE
 * {@link #refresh()} 在后台线程探测，结果回到 UI 线程绘制。
 */
public class NetworkBadgeView extends GonView {

    public static final int TYPE_NONE = 0;
    public static final int TYPE_ETHERNET = 1;
    public static final int TYPE_WIFI = 2;
    public static final int TYPE_MOBILE = 3;

    // 图标配色：亮色、暗色与离线警示色。
    private static final int COLOR_ENABLED = 0xE6FFFFFF;
    /**
     * The dim colour draws unlit bars and arcs and the offline icon; the warning colour is used
     * only for the offline slash.
     */
    private static final int COLOR_DISABLED = 0x40FFFFFF;
    private static final int COLOR_WARNING = 0xFFE5483D;

    // 所有 ConnectivityManager / WifiManager 调用都在单个后台线程执行，避免阻塞主线程。
    private static final ExecutorService PROBE_EXECUTOR = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "net-badge");
            t.setDaemon(true);
            return t;
        }
    });

    /**
     * -1 means no probe result has arrived yet; level is 0 to 3 for Wi-Fi, 4 for mobile and 0
     * otherwise once set.
     */
    private int type = -1;
    private int level = -1;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();

    /**
     * Written on the background thread's caller and reset on the UI thread, so it is volatile; it
     * does not stop a probe already queued by another instance from running.
     */
    private volatile boolean probing;

    public NetworkBadgeView(Context context) {
        super(context);
    }

    public NetworkBadgeView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public NetworkBadgeView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private void applyState(int type, int level) {
        // Skipping an unchanged pair avoids redundant redraws when refresh() is called repeatedly.
        if (type == this.type && level == this.level) return;
        this.type = type;
        this.level = level;
        // 把连接类型写入 contentDescription。
        setContentDescription(String.valueOf(type));
        invalidate();
    }

    private void drawMobileBars(Canvas canvas, float ox, float oy, float s, int level) {
        paint.setStyle(Paint.Style.FILL);
        // Four bars fill the centre of the square. Example with s = 100: bars 14 wide with gaps of
        // 7 span 77, start 11.5 from the left, and grow 22, 38, 54, 70 tall from a baseline at 84.
        float bw = s * 0.14f;
        float gap = s * 0.07f;
        float totalW = (bw * 4) + (gap * 3);
        float startX = ox + (s - totalW) / 2f;
        float bottom = oy + s * 0.84f;
        for (int i = 0; i < 4; i++) {
            float h = s * (0.22f + 0.16f * i);
            float left = startX + i * (bw + gap);
            bounds.set(left, bottom - h, left + bw, bottom);
            // Bar i is lit when level is at least i + 1; detectNetwork always reports 4 for
            // mobile, so all four bars are lit.
            paint.setColor((level >= i + 1) ? COLOR_ENABLED : COLOR_DISABLED);
            canvas.drawRoundRect(bounds, bw * 0.3f, bw * 0.3f, paint);
        }
    }

    private void drawEthernetIcon(Canvas canvas, float ox, float oy, float s) {
        // Ethernet 插孔：描边圆角矩形。
        float sw = s * 0.075f;
        paint.setColor(COLOR_ENABLED);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(sw);
        float left = ox + s * 0.16f;
        float right = ox + s * 0.84f;
        float top = oy + s * 0.16f;
        float bottom = oy + s * 0.66f;
        bounds.set(left, top, right, bottom);
        canvas.drawRoundRect(bounds, s * 0.06f, s * 0.06f, paint);
        // 下方的插头轮廓。
        float lx = ox + s * 0.34f;
        float rx = ox + s * 0.66f;
        float ny = oy + s * 0.84f;
        canvas.drawLine(lx, bottom, lx, ny, paint);
        canvas.drawLine(lx, ny, rx, ny, paint);
        canvas.drawLine(rx, ny, rx, bottom, paint);
        // 三条细竖线表示触点。
        paint.setStrokeWidth(sw * 0.8f);
        for (int i = 0; i < 3; i++) {
            // The three contacts sit at 0.36, 0.50 and 0.64 of the width and hang from 0.12 to
            // 0.26 of the size below the socket's top edge.
            float px = ox + s * (0.36f + i * 0.14f);
            float py = s * 0.12f + top;
            canvas.drawLine(px, py, px, top + s * 0.26f, paint);
        }
    }

    private void drawWifiIcon(Canvas canvas, float ox, float oy, float s, int level, boolean offline) {
        float cx = ox + s / 2f;
        float cy = oy + s * 0.8f;
        float sw = s * 0.085f;

        // 底部圆点：离线时为暗色。
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(offline ? COLOR_DISABLED : COLOR_ENABLED);
        canvas.drawCircle(cx, cy, s * 0.065f, paint);

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(sw);
        // Three concentric arcs share the dot's centre near the bottom of the square.
        float[] radii = {s * 0.22f, s * 0.38f, s * 0.54f};
        for (int i = 0; i < radii.length; i++) {
            float r = radii[i];
            bounds.set(cx - r, cy - r, cx + r, cy + r);
            boolean on = !offline && level >= i + 1;
            paint.setColor(on ? COLOR_ENABLED : COLOR_DISABLED);
            // In Android arc angles, -135 to -45 degrees is the quarter circle straight above the
            // centre; arc i is lit when level is at least i + 1, so level 0 lights none and level
            // 3 lights all three.
            canvas.drawArc(bounds, -135f, 90f, false, paint);
        }

        // 离线：叠加红色斜线。
        if (offline) {
            paint.setColor(COLOR_WARNING);
            paint.setStrokeWidth(sw);
            // The slash runs from the upper left to the lower right across the whole icon.
            canvas.drawLine(ox + s * 0.18f, oy + s * 0.14f, ox + s * 0.82f, oy + s * 0.86f, paint);
        }
    }

    // ---------- 状态探测（在后台线程调用）----------

    private static boolean isNetworkConnected(ConnectivityManager cm, int netType) {
        try {
            NetworkInfo info = cm.getNetworkInfo(netType);
            // Any failure of the lookup counts as not connected, so detection moves on to the next
            // type.
            return info != null && info.isConnected();
        } catch (Throwable ignored) {
        }
        return false;
    }

    /**
     * 返回当前网络状态：
     * [0] = type（TYPE_NONE / TYPE_ETHERNET / TYPE_WIFI / TYPE_MOBILE）
     * [1] = 信号等级：Wi-Fi 为 0~3，移动网络固定为 4，其余为 0。
     */
    private static int[] detectNetwork(Context ctx) {
        try {
            ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) return new int[]{TYPE_NONE, 0};

            // Each type is checked in turn, so Ethernet wins over Wi-Fi and Wi-Fi over mobile when
            // several report connected.
            if (isNetworkConnected(cm, ConnectivityManager.TYPE_ETHERNET)) return new int[]{TYPE_ETHERNET, 0};
            if (isNetworkConnected(cm, ConnectivityManager.TYPE_WIFI)) return new int[]{TYPE_WIFI, wifiSignalLevel(ctx)};
            if (isNetworkConnected(cm, ConnectivityManager.TYPE_MOBILE)) return new int[]{TYPE_MOBILE, 4};

            // 上面都未连接时，再看当前活动网络。
            NetworkInfo active = cm.getActiveNetworkInfo();
            if (active != null && active.isConnected()) {
                int t = active.getType();
                // Any connected active network that is not Wi-Fi is shown with the Ethernet icon
                // and level 0.
                int type = (t == ConnectivityManager.TYPE_WIFI) ? TYPE_WIFI : TYPE_ETHERNET;
                return new int[]{type, type == TYPE_WIFI ? wifiSignalLevel(ctx) : 0};
            }
        } catch (Throwable ignored) {
        }
        return new int[]{TYPE_NONE, 0};
    }

    private static int wifiSignalLevel(Context ctx) {
        try {
            WifiManager wm = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = wm == null ? null : wm.getConnectionInfo();
            // Without a WifiManager or connection info, or if the lookup throws, the full
            // three-arc level is reported.
            if (info == null) return 3;
            // Bucketing the RSSI into 4 levels yields 0 to 3, which matches the three arcs
            // drawWifiIcon lights.
            return WifiManager.calculateSignalLevel(info.getRssi(), 4);
        } catch (Throwable ignored) {
            return 3;
        }
    }

    public int getType() {
        return type;
    }

    /** 异步刷新：后台探测网络状态，自动回到 UI 线程绘图。处于探测中时忽略重复调用。 */
    public void refresh() {
        // A probe already in flight for this view makes the call a no-op.
        if (probing) return;
        probing = true;
        final Context appCtx = getContext().getApplicationContext();
        try {
            PROBE_EXECUTOR.execute(new Runnable() {
                @Override
                public void run() {
                    final int[] result = detectNetwork(appCtx);
                    // View.post hands the result to the UI thread, where probing is cleared and
                    // the state applied.
                    post(new Runnable() {
                        @Override
                        public void run() {
                            probing = false;
                            applyState(result[0], result[1]);
                        }
                    });
                }
            });
        } catch (Throwable ignored) {
            // If the task cannot be queued, the flag is reset so a later refresh() can try again.
            probing = false;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // 离开窗口后允许下次重新探测。
        probing = false;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float w = getWidth();
        float h = getHeight();
        // A zero size or a type of -1 (no probe result yet) leaves the view blank.
        if (w <= 0 || h <= 0 || type < 0) return;
        // The icon is drawn in the largest centred square; for example a 120×80 view gives s = 80,
        // ox = 20 and oy = 0.
        float s = Math.min(w, h);
        float ox = (w - s) / 2f;
        float oy = (h - s) / 2f;

        // Round caps and joins apply to every stroked line, arc and outline the icon helpers draw.
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);

        switch (type) {
            case TYPE_ETHERNET:
                drawEthernetIcon(canvas, ox, oy, s);
                break;
            case TYPE_MOBILE:
                drawMobileBars(canvas, ox, oy, s, level);
                break;
            case TYPE_WIFI:
                drawWifiIcon(canvas, ox, oy, s, level, false);
                break;
            default:
                // TYPE_NONE, and any other value, is drawn as the offline Wi-Fi icon, with level
                // -1 so no arc is lit.
                drawWifiIcon(canvas, ox, oy, s, -1, true);
                break;
        }

    }
}
