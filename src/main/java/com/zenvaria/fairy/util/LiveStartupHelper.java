/*
 * Runs startup steps for live playback: starts the ForceTV server, copies the device IP, MAC
 * address and stored access token into P2pHelper's static fields, and clears the cached live
 * channel tree on the first run guarded by a preference flag.
 */
package com.zenvaria.fairy.util;

import android.content.Context;
import android.util.Log;

import com.drarilin.android.ForceTV;
import com.zenvaria.bll.application.info.DeviceInfo;
import com.zenvaria.bll.application.info.DeviceUtils;
import com.zenvaria.dal.prefs.SpUtils;
import com.zenvaria.dal.utils.P2pHelper;
import com.zenvaria.fairy.application.FairyApplication;

public final class LiveStartupHelper {

    private static final String TAG = "LiveStartupHelper";

    private LiveStartupHelper() {
    }

    public static void initialize(Context context) {
        // Server start and P2pHelper setup each have their own catch, so one failing does not stop
        // the other; failures are only logged.
        try {
            ForceTV.startServer();
        } catch (Throwable throwable) {
            Log.e(TAG, "ForceTV.initForceClient-->", throwable);
        }
        try {
            P2pHelper.localIp = DeviceInfo.getInstance().getIpAddress(FairyApplication.instance);
            P2pHelper.macAddress = DeviceUtils.getMacAddress();
            P2pHelper.extraParam = SpUtils.getInstance().getStringOr("accessToken", "");
        } catch (Throwable throwable) {
            Log.e(TAG, "init FairUrlUtils-->", throwable);
        }

        // The flag is set after clearing, so the cached tree is blanked only while the flag is
        // absent.
        if (!SpUtils.getInstance().getBooleanOr("isClearLiveTv", false)) {
            SpUtils.getInstance().putString("ChannelLiveTreeResponse", "");
            SpUtils.getInstance().putBoolean("isClearLiveTv", true);
        }
    }
}
