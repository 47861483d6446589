/*
 * Samples a registered player once a minute on the main thread and only writes what it finds to
 * the diagnostic log. attach posts attachInternal, which stores the owner, player, type and
 * source. It also records a baseline of time, position and frame counters, logs the player type
 * with media info, and schedules the sampler. Each sampler run calls sample, which compares new
 * readings with the baseline, replaces it, and logs a frame-rate line for ExoMediaPlayer or
 * IjkPlayerImpl, flagged when playback falls behind the source. detach and reset cancel the
 * schedule and drop the player, which also ends rescheduling.
 */
package com.zenvaria.xplayer.player;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import app.player.PlayerType;
import com.zenvaria.xplayer.core.PlayerControl;

import java.util.Locale;

/**
 * 画面健康监测：登记播放器后每隔一分钟取样一回，
 * 看看眼下是「硬解」还是「软解」，每秒显示多少帧、丢了多少帧，跟不跟得上片源，
 * 只写日志，不弹窗、不改画面。
 */
public final class PlaybackMonitor {

    public static final String logTag = "画面"; // 日志主题
    private static final long pollIntervalMs = 60 * 1000L; // 我们自己看画面的间隔：一分钟
    private static final int reportEvery = 10; // 一切正常也每 10 个周期说一嗓子（约 10 分钟）

    /**
     * All static state is touched on the main looper: attach posts there, detach runs or posts
     * there, and the sampler is queued through this handler.
     */
    private static final Handler handler = new Handler(Looper.getMainLooper()); // 定时取样也全在主线程
    private static Object owner; // 当前挂着的播放器组件（比较身份用）
    private static PlayerControl player; // 看画面用的引用：只做取样读操作
    private static PlayerType playerType; // 登记时传入的播放器类型（硬解/软解/系统）
    private static String dataSource; // 当前视频地址；切了视频赶紧重新探测（源变了）
    private static long lastSampleTime; // 上次取样的时间戳
    private static long lastPosition; // 上次采下来的播放位置（算这一分钟实际播了多久）
    private static int lastDecodedFrames = -1; // 硬解帧计数 [0]：已显示帧累计
    private static int lastRenderedFrames = -1; // 硬解帧计数 [1]：丢帧累计
    private static int tickCount; // 第几次取样了（攒多少报个平安用）

    private static final Runnable sampler = new Runnable() { // 每隔一分钟悄默默看一回画面
        @Override
        public void run() {
            try {
                sample(); // 看一回，该不该记下来由 sample 自己定
            } catch (Throwable ignored) {
                // 万一崩了就悄悄躺下，绝不能把主线程一起扯下来
            }
            // reset sets player to null, so a run already under way after detach queues nothing
            // further.
            if (PlaybackMonitor.player != null) { // 还挂着播放器就继续排下一回
                handler.postDelayed(this, pollIntervalMs);
            }
        }
    };

    private PlaybackMonitor() {
    }

    /**
     * 登记要监测的播放器，派到主线程生效；owner 或 player 为空时不理会。
     * 同一组件、同一播放器、同一地址重复登记不会重新开始。
     */
    public static void attach(Object owner, PlayerControl player, PlayerType playerType) {
        // Null inputs are dropped before posting, so attachInternal can assume both are non-null.
        if (owner == null || player == null) {
            return;
        }
        handler.post(new Runnable() { // 统一派到主线程生效，免得调用方多嘴问线程
            @Override
            public void run() {
                try {
                    attachInternal(owner, player, playerType);
                } catch (Throwable ignored) {
                    // 绝不让监测自己把播放器牵连下来
                }
            }
        });
    }

    private static long safePosition(PlayerControl target) { // 取播放位置；出错就当作 0
        try {
            return target.getCurrentPosition();
        } catch (Throwable ignored) {
            return 0L;
        }
    }

    private static boolean equalsNullable(String left, String right) {
        return left == null ? right == null : left.equals(right);
    }

    private static void reset() {
        handler.removeCallbacks(sampler); // 停掉后续取样
        owner = null;
        player = null;
        playerType = null;
        dataSource = null;
    }

    /**
     * Examples: 1,500,000 gives "1.5M"; 2,500 gives "2K" because integer division truncates; 999
     * gives "0K".
     */
    static String formatCount(long count) { // <=0 返回 null
        if (count <= 0) {
            return null;
        }
        if (count >= 1000000L) { // 百万以上按 M 显示
            return String.format(Locale.US, "%.1fM", count / 1000000f);
        }
        return (count / 1000L) + "K"; // 其余按千取整
    }

    static String formatCodecName(String raw) {
        if (raw == null || raw.length() == 0) {
            return "编码未知";
        }
        String mime = raw.toLowerCase(Locale.US); // 统一小写再比对，各家叫法都认得
        if (mime.contains("hevc") || mime.contains("h265")) {
            return "H.265";
        }
        if (mime.contains("avc") || mime.contains("h264")) {
            return "H.264";
        }
        if (mime.contains("mpeg2")) {
            return "MPEG-2";
        }
        if (mime.contains("vp9")) {
            return "VP9";
        }
        if (mime.contains("av01") || mime.equals("av1")) {
            return "AV1";
        }
        if (mime.contains("mp4v") || mime.equals("mpeg4")) {
            return "MPEG-4";
        }
        if (mime.contains("mp4a") || mime.equals("aac")) {
            return "AAC";
        }
        // eac3 is tested before ac3 because any name containing "eac3" also contains "ac3".
        if (mime.contains("eac3")) {
            return "E-AC3";
        }
        if (mime.contains("ac3")) {
            return "AC3";
        }
        if (mime.contains("dts")) {
            return "DTS";
        }
        if (mime.contains("mpeg-l2") || mime.equals("mp2")) {
            return "MP2";
        }
        if (mime.equals("audio/mpeg") || mime.equals("mp3")) {
            return "MP3";
        }
        int slash = mime.indexOf('/'); // 没认出来的：去掉 MIME 类型前缀原样报
        return slash >= 0 ? mime.substring(slash + 1) : mime;
    }

    /**
     * 解码器名：系统自带的软件解码器后面加个注，其余原样返回。
     */
    static String describeDecoder(String name) {
        if (name == null || name.length() == 0) {
            return null;
        }
        String lower = name.toLowerCase(Locale.US);
        // The prefix match ignores case, so "OMX.google.h264.decoder" gets the note appended; any
        // other name comes back unchanged.
        if (lower.startsWith("omx.google.") || lower.startsWith("c2.android.") || lower.startsWith("omx.ffmpeg.")) {
            return name + "（系统的软件解码，不是芯片硬解）";
        }

        return name;
    }

    // 帧率：接近整数就按整数显示，否则保留两位小数
    static String formatFloat(float value) {
        if (value <= 0f) {
            return "?";
        }
        // Values within 0.05 of a whole number print as that integer, so 23.976 prints "24" and
        // 29.97 prints "30", while 29.5 prints "29.50".
        if (Math.abs(value - Math.round(value)) < 0.05f) {
            return String.valueOf(Math.round(value));
        }
        return String.format(Locale.US, "%.2f", value);
    }

    private static int[] getFrameCounts(PlayerControl target) { // 只有硬解给得出帧计数：[0] 显示帧、[1] 丢帧
        if (target instanceof ExoMediaPlayer) {
            return ((ExoMediaPlayer) target).getDecoderCounters();
        }
        return null;
    }

    private static String describeResolution(PlayerControl target) { // 播放器给的媒体信息；拿不到就报分辨率
        String info = null;
        if (target instanceof ExoMediaPlayer) {
            info = ((ExoMediaPlayer) target).getMediaInfo();
        } else if (target instanceof IjkPlayerImpl) {
            info = ((IjkPlayerImpl) target).getMediaInfoText();
        }
        // Falls back when the player gives no text or is neither of these types, e.g. "1920×1080",
        // or "resolution unknown" when either side is zero.
        if (info == null || info.length() == 0) {
            int width = target.getVideoWidth();
            int height = target.getVideoHeight();
            String resolution = (width > 0 && height > 0) ? width + "×" + height : "分辨率未知";
            info = resolution + (target instanceof SystemPlayer ? "（系统播放器看不到编码和帧率）" : ""); // 系统播放器给不出编码和帧率，注明一声
        }
        return info;
    }

    private static String playerTypeName(PlayerType type) {
        if (type == PlayerType.EXO_PLAYER) {
            return "硬解";
        }
        if (type == PlayerType.IJK_PLAYER_SOFT) {
            return "软解";
        }
        if (type == PlayerType.IJK_PLAYER_HARD) {
            return "IJK 硬解";
        }
        if (type == PlayerType.SYSTEM_PLAYER) {
            return "系统";
        }
        return String.valueOf(type);
    }

    private static void log(String s) {
        try {
            com.zenvaria.support.util.DiagLog.log(logTag, s);
        } catch (Throwable ignored) {
        }
    }

    private static void attachInternal(Object owner, PlayerControl player,
                                       PlayerType type) {
        String source = player.getDataSource();
        // Re-attaching the same owner and player with an unchanged data source keeps the running
        // schedule and baseline; a changed source, even null to non-null, restarts with fresh
        // counters.
        if (owner == PlaybackMonitor.owner && player == PlaybackMonitor.player
                && equalsNullable(source, dataSource)) {
            return;
        }
        // Removing first keeps a single pending sampler; without it a re-attach would queue a
        // second copy and sampling would run twice a minute.
        handler.removeCallbacks(sampler); // 先撤掉旧的取样
        PlaybackMonitor.owner = owner;
        PlaybackMonitor.player = player;
        playerType = type;
        dataSource = source;
        // tickCount restarts at 0 so the first playing sample after attach is reported.
        tickCount = 0;
        lastSampleTime = SystemClock.elapsedRealtime();
        lastPosition = safePosition(player);
        int[] frames = getFrameCounts(player);
        // -1 marks missing counters, which sample treats as no baseline and skips the Exo report.
        lastDecodedFrames = frames == null ? -1 : frames[0];
        lastRenderedFrames = frames == null ? -1 : frames[1];
        log(playerTypeName(type) + " · " + describeResolution(player));
        handler.postDelayed(sampler, pollIntervalMs); // 看画面的主动取样，一分钟一回
    }

    /**
     * owner 仍是当前登记的那个时停止监测；不在主线程调用时派到主线程处理。
     */
    public static void detach(final Object owner) {
        // Off the main thread the check is posted, so it runs after any attach already posted.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            // Identity comparison means a late detach from an owner that has since been replaced
            // leaves monitoring of the new one running.
            if (owner != null && owner == PlaybackMonitor.owner) {
                reset();
            }
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (owner != null && owner == PlaybackMonitor.owner) {
                    reset();
                }
            }
        });
    }

    private static float getSourceFps(PlayerControl target) {
        if (target instanceof ExoMediaPlayer) {
            return ((ExoMediaPlayer) target).getVideoFrameRate();
        }

        if (target instanceof IjkPlayerImpl) {
            return ((IjkPlayerImpl) target).getVideoFrameRate();
        }

        return -1f;
    }

    private static float getPlaybackSpeed(PlayerControl target) {
        if (target instanceof ExoMediaPlayer) {
            return ((ExoMediaPlayer) target).getPlaybackSpeed();
        }

        if (target instanceof IjkPlayerImpl) {
            return ((IjkPlayerImpl) target).getSpeed();
        }

        return 1f;
    }

    private static String formatSourceFps(float fps) {
        return fps > 0f ? String.format(Locale.US, "（片源 %s 帧）", formatFloat(fps)) : "";
    }

    private static void sample() {
        PlayerControl target = player;
        if (target == null) {
            return;
        }

        long now = SystemClock.elapsedRealtime();
        // dt is clamped to at least 1 ms so the frames-per-second division below cannot divide by
        // zero.
        long dt = Math.max(1L, now - lastSampleTime);
        long position = safePosition(target);
        // progress can be negative after a backward seek, or far larger than dt after a forward
        // one.
        long progress = position - lastPosition;

        int[] frames = getFrameCounts(target);
        boolean playing = false;
        try {
            playing = target.isPlaying();
        } catch (Throwable ignored) {
        }

        int decodedFrames = frames == null ? -1 : frames[0];
        int renderedFrames = frames == null ? -1 : frames[1];

        int lastDecoded = lastDecodedFrames;
        int lastRendered = lastRenderedFrames;

        // The baseline is replaced before the playing check, so a paused minute becomes the
        // starting point for the next sample instead of being counted into it.
        lastSampleTime = now;
        lastPosition = position;
        lastDecodedFrames = decodedFrames;
        lastRenderedFrames = renderedFrames;

        // Paused samples neither log nor advance tickCount.
        if (!playing) {
            return;
        }

        tickCount++;

        float sourceFps = getSourceFps(target);
        float speed = getPlaybackSpeed(target);

        // 原速播放，且这段时间的进度和实际流逝的时间差不多（没在缓冲、没跳转）
        boolean positionAdvancing = Math.abs(speed - 1f) < 0.01f
                && progress >= dt * 8 / 10
                && progress <= dt * 12 / 10;

        float renderFps = -1f;
        boolean renderStuttering = false;
        String modeDetail = null;
        // With dt 60,000 ms, a progress of 59,000 ms prints 59 seconds; positionAdvancing above
        // needed it within 48,000 to 72,000 ms at 1x speed.
        String progressInfo = (progress >= 0 && progress <= dt * 3)
                ? "，这一分钟播了 " + (progress / 1000) + " 秒"
                : "";

        if (target instanceof ExoMediaPlayer) {
            // A negative value means no counters now or last time; a decrease means the counters
            // restarted. Either way the sample is skipped, and since the baseline was already
            // replaced the next minute compares against the new counters.
            if (decodedFrames < 0 || lastDecoded < 0 || decodedFrames < lastDecoded || renderedFrames < lastRendered) {
                return;
            }

            // frames[1] is a running total of dropped frames, so the difference is the drops in
            // this interval.
            int droppedDelta = renderedFrames - lastRendered;

            // Displayed-frame delta per second: 1,200 frames over dt 60,000 ms gives 20.0.
            float decodeFps = (decodedFrames - lastDecoded) * 1000f / dt;
            renderFps = decodeFps;
            modeDetail = String.format(Locale.US, "硬解 每秒显示 %.1f 帧%s，丢了 %d 帧%s",
                    renderFps,
                    formatSourceFps(sourceFps),
                    droppedDelta,
                    progressInfo);

            // Any drop marks stuttering; otherwise, at steady 1x with a known source rate, falling
            // below 85% does, e.g. source 25 fps gives 21.25, so 20.0 is flagged.
            if (droppedDelta > 0 || (positionAdvancing && sourceFps > 0f && decodeFps < sourceFps * 0.85f)) {
                renderStuttering = true;
            }
        } else if (target instanceof IjkPlayerImpl) {
            // IjkPlayerImpl reports rates directly, [0] decoded and [1] displayed, so no baseline
            // is used; a null array skips the sample.
            float[] ijkFrameRates = ((IjkPlayerImpl) target).getFrameRates();
            if (ijkFrameRates == null) {
                return;
            }

            renderFps = ijkFrameRates[1];
            modeDetail = String.format(Locale.US, "软解 每秒解出 %.1f 帧、显示 %.1f 帧%s%s",
                    ijkFrameRates[0],
                    ijkFrameRates[1],
                    formatSourceFps(sourceFps),
                    progressInfo);

            if (positionAdvancing && sourceFps > 0f && renderFps < sourceFps * 0.85f) {
                renderStuttering = true;
            }
        }

        // Other types, such as SystemPlayer, produce no detail and are logged only once at attach.
        if (modeDetail == null) {
            return;
        }

        // 跟不上时每回都记；正常时只记第一回和每 10 回
        if (!renderStuttering && tickCount != 1 && tickCount % reportEvery != 0) {
            return;
        }

        // While normal, ticks 1, 10, 20, 30 log; a stuttering tick logs whatever its number, with
        // the falling-behind marker appended.
        log(modeDetail + (renderStuttering ? "（跟不上）" : ""));
    }
}
