/*
 * Stores player-type preferences through SpUtils and runs one-time migrations of them. Each
 * migrate method checks its own done-flag key and returns early if it is set. Otherwise it
 * rewrites playerType, livePlayerType or liveChannelDecoders and then sets the flag.
 * migrateNoAutoDecoderV2243 reads the auto-decoder flags that migrateAutoDecoderV2148 writes and
 * then sets both to false, so the result depends on which of the two runs first.
 */
package com.zenvaria.fairy.ui.player;

import app.player.PlayerType;
import com.zenvaria.dal.prefs.SpUtils;
import com.zenvaria.fairy.util.PlayerTypeUtil;
import com.zenvaria.support.util.DiagLog;

/**
 * 解码设置持久化辅助类。
 */
public final class PlayerDecoderSettings {

    private static final String KEY_VOD_DECODER_AUTO = "vodDecoderAuto";
    private static final String KEY_LIVE_DECODER_AUTO = "liveDecoderAuto";
    private static final String KEY_DECODER_AUTO_V2148 = "decoderAutoV2148";
    private static final String KEY_DECODER_NO_AUTO_V2243 = "decoderNoAutoV2243";
    private static final String KEY_VOD_SYSTEM_HISI_V2254 = "vodSystemHisiV2254";

    private PlayerDecoderSettings() {
    }

    public static boolean isVodAutoDecodeEnabled() {
        return false;
    }

    public static boolean isLiveAutoDecodeEnabled() {
        return false;
    }

    public static void setVodDecoderAuto(boolean enabled) {
        SpUtils.getInstance().putBoolean(KEY_VOD_DECODER_AUTO, enabled);
    }

    public static void setLiveDecoderAuto(boolean enabled) {
        SpUtils.getInstance().putBoolean(KEY_LIVE_DECODER_AUTO, enabled);
    }

    // 一次性迁移
    public static void migrateHisiDecoderV2254() {
        SpUtils sp = SpUtils.getInstance();
        if (sp.getBooleanOr(KEY_VOD_SYSTEM_HISI_V2254, false)) return;

        // 海思 4.4 设备
        if (PlayerTypeUtil.isHisiliconDevice()) {
            int currentType = sp.getIntOr("playerType", -1);
            // 点播当前为 EXO 时改为系统播放器
            if (currentType == PlayerType.EXO_PLAYER.ordinal()) {
                sp.putInt("playerType", PlayerType.SYSTEM_PLAYER.ordinal());
                DiagLog.log("decoder", "海思安卓 4.4：点播解码改成系统播放器");
            }
        }
        // The flag is set even on devices that are not Hisilicon, so the device check runs only
        // once.
        sp.putBoolean(KEY_VOD_SYSTEM_HISI_V2254, true);
    }

    public static void migrateNoAutoDecoderV2243() {
        SpUtils sp = SpUtils.getInstance();
        if (sp.getBooleanOr(KEY_DECODER_NO_AUTO_V2243, false)) return;

        int defaultType = PlayerTypeUtil.getDefaultPlayerType().ordinal();
        // An unset flag reads as true, so when no earlier migration has run, both playerType and
        // livePlayerType are overwritten.
        if (sp.getBooleanOr(KEY_VOD_DECODER_AUTO, true)) {
            sp.putInt("playerType", PlayerTypeUtil.getPlayerType().ordinal());
        }
        if (sp.getBooleanOr(KEY_LIVE_DECODER_AUTO, true)) {
            sp.putInt("livePlayerType", defaultType);
        }
        sp.putString("liveChannelDecoders", "");
        sp.putBoolean(KEY_VOD_DECODER_AUTO, false);
        sp.putBoolean(KEY_LIVE_DECODER_AUTO, false);

        sp.putBoolean(KEY_DECODER_NO_AUTO_V2243, true);
    }

    public static void migrateAutoDecoderV2148() {
        SpUtils sp = SpUtils.getInstance();
        if (sp.getBooleanOr(KEY_DECODER_AUTO_V2148, false)) return;

        final int exoOrdinal = PlayerType.EXO_PLAYER.ordinal();
        int vCur = sp.getIntOr("playerType", -1);
        int lCur = sp.getIntOr("livePlayerType", -1);
        sp.putBoolean(KEY_VOD_DECODER_AUTO, !isSoftwarePlayer(vCur));
        sp.putBoolean(KEY_LIVE_DECODER_AUTO, !isSoftwarePlayer(lCur));
        // For example, with no saved playerType, vCur is -1 and isSoftwarePlayer(-1) is false, so
        // the VOD auto flag becomes true and playerType is set to the unknown type. A saved IJK
        // soft value keeps its type and gets a false flag.
        if (vCur == exoOrdinal || vCur < 0) {
            sp.putInt("playerType", PlayerType.UNKNOWN_PLAYER.ordinal());
        }
        sp.putString("liveChannelDecoders", "");
        sp.putBoolean(KEY_DECODER_AUTO_V2148, true);
    }

    /**
     * Only soft IJK and the system player count here; any other value, including -1 for unset,
     * returns false.
     */
    private static boolean isSoftwarePlayer(int playerType) {
        return playerType == PlayerType.IJK_PLAYER_SOFT.ordinal()
                || playerType == PlayerType.SYSTEM_PLAYER.ordinal();
    }
}
