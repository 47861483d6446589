/*
 * Picks the player core and aspect ratio for live channels and stores them in preferences. When
 * automatic live decoding is off, each channel uses its PlayMemory entry or the global default.
 * When it is on, the core comes from an in-memory cache for one channel, then from a
 * comma-separated record string with a 3-day expiry, then from the default. The cache is shared
 * static state: only cacheChannel fills it, and clearCache, resetDecoders and switchPlayerType
 * empty it.
 */
package com.zenvaria.fairy.ui.live;

import android.text.TextUtils;

import com.zenvaria.dal.prefs.SpUtils;
import com.zenvaria.fairy.application.FairyApplication;
import com.zenvaria.fairy.ui.player.PlayMemory;
import com.zenvaria.fairy.ui.player.PlayerDecoderSettings;
import com.zenvaria.fairy.util.PlayerTypeUtil;

import app.player.PlayerType;

/**
 * 直播播放器配置：
 *  - 每频道独立记忆播放器内核（liveChannelDecoders）
 *  - 默认播放器内核与画面比例
 *  - 当前频道的内核缓存
 */
public final class LivePlayerSettings {

    public static final String PREF_PLAYER_TYPE = "livePlayerType";

    public static final String PREF_PLAYER_SIZE = "livePlayerSize";

    /** 每频道独立内核记忆数据（格式 "channelId:decoder:time,channelId:decoder:time,..."） */
    private static final String PREF_CHANNEL_DECODERS = "liveChannelDecoders";

    /** 当前频道的内核缓存（避免频繁解析偏好存储） */
    private static int cachedChannel = -1;
    private static int cachedDecoder = -1;

    public static final int[] PLAYER_TYPES = {
            PlayerType.EXO_PLAYER.ordinal(),
            PlayerType.IJK_PLAYER_SOFT.ordinal(),
            PlayerType.SYSTEM_PLAYER.ordinal(),
    };

    public static final int[] SIZE_ORDER = {3, 0, 1, 2};

    private LivePlayerSettings() {}

    /** 根据频道应用内核/比例。 */
    public static void applyForChannel(int channelId) {
        // The call does nothing when the application instance is not set.
        FairyApplication app = FairyApplication.instance;
        if (app == null) return;
        app.configurePlayer(getPlayerType(channelId), getChannelPlayerSize(channelId));
    }

    /** 清空频道内核缓存。 */
    public static void clearCache() {
        cachedChannel = -1;
        cachedDecoder = -1;
    }

    public static int getChannelPlayerSize(int channelId) {
        // A negative value from PlayMemory means no per-channel size is stored, so the default
        // applies.
        int saved = PlayMemory.getSavedSize(PlayMemory.buildLiveKey(channelId));
        return saved >= 0 ? saved : getDefaultSize();
    }

    /** 直接读取某频道的内核记忆（无缓存）；过期或无效返回 -1。 */
    public static int getChannelDecoder(int channelId) {
        if (!PlayerDecoderSettings.isLiveAutoDecodeEnabled()) return -1;
        SpUtils sp = SpUtils.getInstance();
        String data = sp.getStringOr(PREF_CHANNEL_DECODERS, "");
        if (TextUtils.isEmpty(data)) return -1;
        String key = channelId + ":";
        // Matching the prefix on a whole comma-separated part means "12:" does not match an entry
        // for channel 112. The first matching part decides the result.
        for (String part : data.split(",")) {
            if (part.startsWith(key)) {
                try {
                    // For a part "12:1:T", removing "12:" and splitting on ':' gives kv = ["1",
                    // "T"], so the type is 1 and the time is T.
                    String[] kv = part.substring(key.length()).split(":");
                    int type = Integer.parseInt(kv[0]);
                    long time = kv.length > 1 ? Long.parseLong(kv[1]) : 0L;
                    // An entry with no timestamp gets time 0 and always counts as expired. Expiry
                    // is checked before the type is validated.
                    if (System.currentTimeMillis() - time > DECODER_TTL_MS) return -1;
                    return isValidPlayerType(type) ? type : -1;
                } catch (NumberFormatException ignore) {}
                return -1;
            }
        }
        return -1;
    }

    /**
     * 取频道应使用的内核（优先频道记忆）。
     */
    public static int getPlayerType(int channelId) {
        // With automatic decoding off, the per-channel records and the cache are both ignored.
        if (!PlayerDecoderSettings.isLiveAutoDecodeEnabled()) {
            int saved = PlayMemory.getSavedType(PlayMemory.buildLiveKey(channelId));
            return isValidPlayerType(saved) ? saved : getDefaultPlayerType();
        }

        // 优先使用缓存（同一频道的多次访问不读 SharedPreferences）
        if (cachedDecoder >= 0 && cachedChannel == channelId) return cachedDecoder;

        // A cache miss reads the stored record without filling the cache. Only cacheChannel fills
        // it.
        int decoder = getChannelDecoder(channelId);
        return decoder < 0 ? getDefaultPlayerType() : decoder;
    }

    /**
     * 初始化直播偏好（仅在缺失时补默认；不清空各频道记忆）。
     */
    public static void initDefaults() {
        SpUtils sp = SpUtils.getInstance();
        // Live keys are filled in only when they are missing. The general "playerType" key is
        // tried first, then the platform default, then EXO_PLAYER.
        if (sp.getIntOr(PREF_PLAYER_TYPE, -1) < 0) {
            int defaultType = sp.getIntOr("playerType", -1);
            if (!isValidPlayerType(defaultType)) {
                PlayerType dt = PlayerTypeUtil.getDefaultPlayerType();
                defaultType = dt.ordinal();
                if (!isValidPlayerType(defaultType)) defaultType = PlayerType.EXO_PLAYER.ordinal();
            }
            sp.putInt(PREF_PLAYER_TYPE, defaultType);
        }
        if (sp.getIntOr(PREF_PLAYER_SIZE, -1) < 0) {
            // 沿用通用的比例设置，缺省为 3
            sp.putInt(PREF_PLAYER_SIZE, sp.getIntOr("playerSize", 3));
        }
    }

    public static int getDefaultSize() {
        SpUtils sp = SpUtils.getInstance();
        int s = sp.getIntOr(PREF_PLAYER_SIZE, 3);
        // Sizes outside 0 to 3 fall back to 3. setDefaultSize rejects the same out-of-range
        // values.
        return (s >= 0 && s <= 3) ? s : 3;
    }

    /** 内核记忆有效期（3 天），超过即失效。 */
    private static final long DECODER_TTL_MS = 3L * 24 * 60 * 60 * 1000;

    public static int getDefaultPlayerType() {
        SpUtils sp = SpUtils.getInstance();
        int t = sp.getIntOr(PREF_PLAYER_TYPE, PlayerType.EXO_PLAYER.ordinal());
        return isValidPlayerType(t) ? t : PlayerType.EXO_PLAYER.ordinal();
    }

    /** 读取当前频道缓存的内核（无副作用）；未缓存返回 -1。 */
    public static int getCachedDecoder(int channelId) {
        return (cachedChannel == channelId) ? cachedDecoder : -1;
    }

    public static boolean isValidPlayerType(int type) {
        // Only the three ordinals in PLAYER_TYPES count as valid.
        for (int t : PLAYER_TYPES) if (t == type) return true;
        return false;
    }

    public static void setDefaultSize(int size) {
        if (size < 0 || size > 3) return;
        SpUtils sp = SpUtils.getInstance();
        sp.putInt(PREF_PLAYER_SIZE, size);
    }

    // ============== 每频道内核记忆 ==============

    /** 重置所有频道的内核记忆，并把默认内核设为推荐内核。 */
    public static void resetDecoders() {
        PlayerDecoderSettings.setLiveDecoderAuto(true);
        int type = PlayerTypeUtil.getDefaultPlayerType().ordinal();
        if (!isValidPlayerType(type)) type = PlayerType.EXO_PLAYER.ordinal();
        setDefaultPlayerType(type);
        // Blanking the record string drops every channel's entry, and clearing the cache makes the
        // next lookup go to the new default.
        SpUtils.getInstance().putString(PREF_CHANNEL_DECODERS, "");
        clearCache();
    }

    /** 设定某频道使用指定内核并持久化；传负数表示清除。 */
    public static void saveChannelDecoder(int channelId, int decoderType) {
        SpUtils sp = SpUtils.getInstance();
        String data = sp.getStringOr(PREF_CHANNEL_DECODERS, "");
        String key = channelId + ":";

        StringBuilder sb = new StringBuilder();
        if (!TextUtils.isEmpty(data)) {
            for (String part : data.split(",")) {
                // Existing entries for this channel and empty fragments are dropped, so each
                // channel keeps at most one entry. The new entry goes at the end with the current
                // time.
                if (part.length() == 0 || part.startsWith(key)) continue;
                if (sb.length() > 0) sb.append(',');
                sb.append(part);
            }
        }
        // A negative type writes the filtered string only, which removes the channel. The cache is
        // not touched here.
        if (decoderType >= 0) {
            if (sb.length() > 0) sb.append(',');
            sb.append(key).append(decoderType).append(':').append(System.currentTimeMillis());
        }
        sp.putString(PREF_CHANNEL_DECODERS, sb.toString());
    }

    public static void setDefaultPlayerType(int type) {
        if (!isValidPlayerType(type)) return;
        SpUtils sp = SpUtils.getInstance();
        sp.putInt(PREF_PLAYER_TYPE, type);
    }

    /**
     * 手动切换内核：关闭自动选择，设为默认内核并清空缓存。
     */
    public static void switchPlayerType(int type) {
        PlayerDecoderSettings.setLiveDecoderAuto(false);
        // Clearing the cache stops a stale cached core from being returned once automatic mode is
        // turned back on.
        setDefaultPlayerType(type);
        clearCache();
    }

    /** 记录当前频道及其内核缓存。 */
    public static void cacheChannel(int channelId, int type) {
        cachedChannel = channelId;
        cachedDecoder = type;
    }
}
