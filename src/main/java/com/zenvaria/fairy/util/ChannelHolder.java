/*
 * Reads the channel once through the Walle reader for the application instance and caches it in a
 * static field, falling back to "test" when none is found.
 */
package com.zenvaria.fairy.util;

import com.zenvaria.fairy.application.FairyApplication;
import com.meituan.android.walle.WalleChannelReader;

/**
 * 全局渠道号缓存。
 */
public final class ChannelHolder {

    private static String cachedChannel;

    /**
     * 获取渠道号。首次调用时读取并缓存，读取不到时回退为 "test"。
     */
    public static String getChannel() {
        if (cachedChannel != null) {
            return cachedChannel;
        }
        cachedChannel = WalleChannelReader.getChannel(FairyApplication.instance);
        if (cachedChannel == null) {
            cachedChannel = "test";
        }
        return cachedChannel;
    }
}
