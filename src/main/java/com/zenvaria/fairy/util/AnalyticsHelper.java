/*
 * Starts the Umeng MobclickAgent analytics SDK and forwards named events to it. The SDK is
 * configured with the app key read through ResourceUtil under UMENG_APPKEY and with the channel
 * from ChannelHolder. trackEvent relies on the SDK that startAnalytics sets up.
 */
package com.zenvaria.fairy.util;

import android.content.Context;

import com.zenvaria.support.util.StringUtils;
import com.zenvaria.support.xlog.XLog;
import com.umeng.analytics.MobclickAgent;

public final class AnalyticsHelper {

    private static final String LOG_TAG = "t1";

    private AnalyticsHelper() {
    }

    public static void startAnalytics(Context context) {
        String channel = ChannelHolder.getChannel();
        MobclickAgent.UMAnalyticsConfig config =
            new MobclickAgent.UMAnalyticsConfig(context, ResourceUtil.getMetaDataString("UMENG_APPKEY"), channel, MobclickAgent.EScenarioType.E_UM_NORMAL, true);
        MobclickAgent.startWithConfigure(config);
        // Turns off the SDK's automatic activity duration tracking.
        MobclickAgent.openActivityDurationTrack(false);
        MobclickAgent.setDebugMode(false);
    }

    public static void trackEvent(Context context, String event) {
        // A null context or an empty event name is dropped silently. Each accepted event is also
        // logged at error level under the tag t1.
        if (context != null && !StringUtils.isEmpty(event)) {
            XLog.error(LOG_TAG, "onEvent:" + event);

            MobclickAgent.onEvent(context, event);
        }
    }
}
