package com.zenvaria.fairy.util;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.zenvaria.bll.application.info.DeviceInfo;
import com.zenvaria.bll.application.info.DeviceUtils;
import com.zenvaria.dal.prefs.SpUtils;

import org.json.JSONObject;

/**
 * The device identity the app shows and sends: the MAC kept when the device was activated, and the
 * identity JSON of the request headers.
 */
public final class DeviceIdUtils {
    private static final String AUTH_MAC_KEY = "authMac";

    /** The last identity JSON built for a request header (shown in the splash log). */
    public static volatile String requestJson;

    private DeviceIdUtils() {}

    /** Keeps the device's MAC at the moment the activation is stored (SpUtils "isok" listener). */
    public static void saveAuthMac(Context context) {
        SpUtils.getInstance().putString(AUTH_MAC_KEY, DeviceUtils.getWifiMacAddress(context));
    }

    /** The MAC kept at activation; before any activation, the device's MAC now. */
    public static String getStoredAuthMac(Context context) {
        String mac = SpUtils.getInstance().getString(AUTH_MAC_KEY);
        return TextUtils.isEmpty(mac) ? DeviceUtils.getWifiMacAddress(context) : mac;
    }

    /** The identity sent in the "secret" header (its MD5 is the "appkey" header). */
    public static String buildRequestJson(Context context) {
        JSONObject json = new JSONObject();
        try {
            json.put("mac", getStoredAuthMac(context));
            json.put("cpu", DeviceInfo.getInstance().getCpuAbi());
            json.put("model", Build.MODEL);
            json.put("ip", DeviceInfo.getInstance().getIpAddress(context));
            json.put("deviceId", DeviceInfo.getInstance().getDeviceUniqueId());
        } catch (Exception e) {
            e.printStackTrace();
        }
        requestJson = json.toString();
        return requestJson;
    }
}
