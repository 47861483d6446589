/*
 * Gathers device and app details lazily and caches them in one singleton, handing the lookups to
 * DeviceUtils, AppContext's Application, PublicIp and NetConstants. Each instance getter fills its
 * field on first use and returns the cached value afterwards, so values reflect the state at the
 * first call and are not refreshed. There is no synchronisation, so concurrent first calls may
 * each compute the value. Two static helpers read ANDROID_ID and a local interface address
 * directly.
 */
package com.zenvaria.bll.application.info;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import com.zenvaria.bll.application.AppContext;
import com.zenvaria.dal.entity.IpInfo;
import com.zenvaria.fairy.util.PhoneInputServer;
import com.zenvaria.dal.utils.PublicIp;
import com.zenvaria.support.util.Md5Utils;
import com.zenvaria.support.util.StringUtils;
import com.zenvaria.support.xlog.XLog;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * 设备信息获取工具类，包括应用当前版本，设备唯一 Id 等。
 */
public class DeviceInfo {

    @SuppressLint({"NewApi", "HardwareIds"})
    public static String getAndroidId(Context context) {

        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

    }

    public static DeviceInfo getInstance() {
        return DeviceInfoHolder.instance;
    }
    /**
     * Returns the first address that is neither loopback nor link-local, in interface enumeration
     * order, whether IPv4 or IPv6. It returns null when there is none or when listing the
     * interfaces throws SocketException.
     */
    public static String getLocalIpAddress() {
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface
                         .getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf
                             .getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress() && !inetAddress.isLinkLocalAddress()) {
                        return inetAddress.getHostAddress();
                    }
                }
            }
        } catch (SocketException ex) {

        }
        return null;
    }

    /**
     * -1 means not loaded yet. The first getVersionCode call replaces it, and a failed lookup
     * stores 0, which is never retried.
     */
    private int versionCode = -1;

    private String versionName;

    private String deviceUniqueId;

    private String cpuAbi;

    private String localIpAddress;

    public String getCpuAbi() {

        if (cpuAbi == null) {
            cpuAbi = DeviceUtils.getCpuAbi();
        }

        return cpuAbi;
    }

    /**
     * Hashes the eth0 MAC, the primary ABI and ANDROID_ID concatenated in that order. A null MAC
     * or ANDROID_ID becomes the text "null" in the key, so a hash is still produced. A value
     * already cached, or set through setDeviceUniqueId, is returned instead.
     */
    public String getDeviceUniqueId() {

        if (deviceUniqueId == null) {
            String network = DeviceUtils.getMacAddress();

            String cpu = DeviceUtils.getCpuAbi();

            String androidId = getAndroidId(AppContext.getInstance().getApplication());

            String key = network + cpu + androidId;

            deviceUniqueId = Md5Utils.stringMd5(key);
        }

        return deviceUniqueId;
    }

    public String getIpAddress(Context context) {
            if(StringUtils.isEmpty(localIpAddress)) {
                IpInfo ipInfo = PublicIp.ipInfo;
                if(ipInfo!=null&&!StringUtils.isEmpty(ipInfo.addr)){
                    localIpAddress = ipInfo.addr;
                }
            }

        if(StringUtils.isEmpty(localIpAddress))
            localIpAddress = PhoneInputServer.getLocalIp();
        XLog.info("netlog", "getLocalIpAddress :" + localIpAddress);
        return StringUtils.isEmpty(localIpAddress) ? "0.0.0.0" : localIpAddress ;
    }

    /**
     * Returns "wifi" when the active network is Wi-Fi. Otherwise it returns the telephony
     * generation as text: "2", "3", "4", or "0" for unknown radio types.
     */
    public String getNetworkType() {

        Application context = AppContext.getInstance().getApplication();

        if (DeviceUtils.isWifiConnected(context)) {
            return "wifi";
        }

        int code = DeviceUtils.getNetworkTypeCode(context);

        return String.valueOf(code);
    }

    public String getOsVersion() {

        return Build.VERSION.RELEASE;
    }

    public int getVersionCode() {

        if (-1 == versionCode) {
            versionCode = DeviceUtils.getAppVersionCode();
        }

        return versionCode;
    }

    public String getVersionName() {

        // null means not loaded yet. Whatever DeviceUtils returns, including its fallback "0", is
        // kept from then on.
        if (versionName == null) {
            versionName = DeviceUtils.getAppVersionName();
        }

        return versionName;
    }

    /**
     * Replaces the cached id, so getDeviceUniqueId returns this value instead of hashing. Passing
     * null makes the next call compute the hash again.
     */
    public void setDeviceUniqueId(String deviceId) {
        this.deviceUniqueId = deviceId;
    }

    /**
     * 静态内部类实现的单例
     */
    private static class DeviceInfoHolder {
        private static DeviceInfo instance = new DeviceInfo();
    }
}
