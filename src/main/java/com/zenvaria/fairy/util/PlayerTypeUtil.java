/*
 * Picks a player engine and render view type from the device's build fields. getPlayerType gives
 * SYSTEM_PLAYER to matching hardware on API 20 or lower. Otherwise getDefaultPlayerType maps three
 * exact model strings to IJK_PLAYER_SOFT and everything else to EXO_PLAYER. applyPlayerOptions
 * rewrites PlayerManager's global options with a render type, and playerTypeFromOrdinal restores a
 * type from a stored ordinal.
 */
package com.zenvaria.fairy.util;

import android.os.Build;

import app.player.PlayerType;
import app.player.RenderType;

import com.zenvaria.xplayer.PlayerManager;
import com.zenvaria.xplayer.options.PlayerOptions;

import java.util.Locale;

public class PlayerTypeUtil {
    private PlayerTypeUtil() {
    }

    public static PlayerType getDefaultPlayerType() {
        // An exact, case-sensitive match on Build.MODEL; any other spelling gets EXO_PLAYER.
        switch (android.os.Build.MODEL) {
            case "MiTV4":
                return PlayerType.IJK_PLAYER_SOFT;
            case "MiTV2-40":
                return PlayerType.IJK_PLAYER_SOFT;
            case "MiTV3S":
                return PlayerType.IJK_PLAYER_SOFT;
            default:
                return PlayerType.EXO_PLAYER;
        }
    }

    public static PlayerType getPlayerType() {
        // The hardware check comes first, so a matching device gets SYSTEM_PLAYER even if its
        // model is in the table.
        return isHisiliconDevice() ? PlayerType.SYSTEM_PLAYER : getDefaultPlayerType();
    }

    public static boolean isHisiliconDevice() {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
            // 高于 4.4W 的直接返回 false
            return false;
        }
        // Joins four build fields and lowercases them with Locale.US, so the substring test
        // ignores case without locale-specific letter rules; any listed substring in any field
        // counts.
        String hardware = (Build.MANUFACTURER + " " + Build.HARDWARE + " " + Build.BOARD + " " + Build.BRAND).toLowerCase(Locale.US);
        if (hardware.contains("hisilicon") || hardware.contains("bigfish")
                || hardware.contains("hi37") || hardware.contains("hi35")) {
            return true;
        } else {
            return false;
        }
    }

    public static PlayerType playerTypeFromOrdinal(int ordinal) {
        // Only the SYSTEM_PLAYER and IJK_PLAYER_SOFT ordinals are recognised; any other value,
        // out-of-range ones included, falls back to EXO_PLAYER. Stored values depend on the enum's
        // declaration order.
        PlayerType defaultType = PlayerType.EXO_PLAYER;
        if (ordinal == PlayerType.SYSTEM_PLAYER.ordinal()) {
            defaultType = PlayerType.SYSTEM_PLAYER;
        } else if (ordinal == PlayerType.IJK_PLAYER_SOFT.ordinal()) {
            defaultType = PlayerType.IJK_PLAYER_SOFT;
        }
        return defaultType;
    }

    public static void applyPlayerOptions(PlayerType playerType) {
        // Other types, such as IJK_PLAYER_SOFT, leave the options unchanged.
        if (playerType == PlayerType.EXO_PLAYER || playerType == PlayerType.SYSTEM_PLAYER) {
            // 这几款小米设备用 SurfaceView，其余用 TextureView
            switch (android.os.Build.MODEL) {
                case "MiTV4":
                    // Each branch copies the current options and changes only the render type, so
                    // other settings survive: SURFACE_VIEW for the three listed models and
                    // TEXTURE_VIEW for the rest.
                    PlayerManager.getInstance().setOptions(new PlayerOptions.Builder()
                            .copyFrom(PlayerManager.getInstance().getOptions())
                            .withRenderType(RenderType.SURFACE_VIEW)
                            .build());
                    break;
                case "MiTV2-40":
                    PlayerManager.getInstance().setOptions(new PlayerOptions.Builder()
                            .copyFrom(PlayerManager.getInstance().getOptions())
                            .withRenderType(RenderType.SURFACE_VIEW)
                            .build());
                    break;
                case "MiTV3S":
                    PlayerManager.getInstance().setOptions(new PlayerOptions.Builder()
                            .copyFrom(PlayerManager.getInstance().getOptions())
                            .withRenderType(RenderType.SURFACE_VIEW)
                            .build());
                    break;
                default:
                    PlayerManager.getInstance().setOptions(new PlayerOptions.Builder()
                            .copyFrom(PlayerManager.getInstance().getOptions())
                            .withRenderType(RenderType.TEXTURE_VIEW)
                            .build());
                    break;
            }
        }
    }

}
