/*
 * Static helpers that read device, package and network state from Android system services and
 * java.net interfaces. Package and version lookups go through AppContext's Application, so
 * AppContext.init must have run first; the other methods take a Context. MAC lookups try the eth0
 * interface first and then Wi-Fi, and a static cache shared across calls keeps the result from
 * eth0 or from WifiInfo. Network helpers map the active connection to integer codes, and
 * getActiveNetworkType builds on getNetworkTypeCode. Most failures are logged and turned into
 * fallback values rather than thrown.
 */
package com.zenvaria.bll.application.info;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.zenvaria.bll.application.AppContext;
import com.zenvaria.support.util.SystemInfo;
import com.zenvaria.support.xlog.XLog;

import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

/**
 * get time,pkg,...
 */
public final class DeviceUtils {

    private static final String logTag = "c";

    private DeviceUtils() {
    }

    /**
     * 缓存设备mac地址
     */
    private static String cachedMacAddress;

    /**
     * Joins the bytes as lowercase hex pairs separated by colons. Negative bytes are shifted by
     * 0x100, so -1 becomes 255 and prints "ff". 0x0a is zero-padded to "0a", so {0x0a, -1} gives
     * "0a:ff".
     */
    private static String bytesToHex(byte[] bytes) {

        StringBuilder buf = new StringBuilder();

        for (int i = 0; i < bytes.length; i++) {

            int macByte = bytes[i];

            if (macByte >= 0x00 && macByte <= 0x10) {
                buf.append('0').append(Integer.toHexString(macByte));
            } else if (macByte > 0x10) {
                buf.append(Integer.toHexString(macByte));
            } else {
                buf.append(Integer.toHexString(0x100 + macByte));
            }

            if (i != bytes.length - 1) {
                buf.append(':');
            }
        }
        return buf.toString();
    }

    /**
     * Keeps PackageManager's order. With noSystem true, packages whose application flags include
     * FLAG_SYSTEM are skipped. Any name in noInclude is left out, and a null noInclude excludes
     * nothing.
     */
    public static List<String> getInstalledPackageNames(boolean noSystem, List<String> noInclude) {

        PackageManager pm = AppContext.getInstance().getApplication().getPackageManager();// 获得PackageManager对象

        List<PackageInfo> packinfos = pm.getInstalledPackages(0);

        List<String> packNames = new ArrayList<>();

        if (packinfos != null) {

            int len = packinfos.size();

            for (int i = 0; i < len; i++) {

                if (noSystem && (packinfos.get(i).applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                    continue;
                }

                String pkgName = packinfos.get(i).packageName;

                if (noInclude == null || !noInclude.contains(pkgName)) {
                    packNames.add(pkgName);
                }
            }
        }

        return packNames;
    }

    /**
     * Before Lollipop this returns Build.CPU_ABI; later it returns the first entry of
     * SUPPORTED_ABIS, which lists ABIs in order of preference.
     */
    public static String getCpuAbi() {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return Build.CPU_ABI;
        } else {
            return Build.SUPPORTED_ABIS[0];
        }

    }

    /**
     * Returns the telephony device id, or the ANDROID_ID if the device id is unusable, or
     * "Unknown" as the last resort, and logs the chosen value at debug level.
     */
    @SuppressLint("HardwareIds")
    public static String getImei(Context context) {

        String deviceImei = null;

        try {

            TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

            deviceImei = manager.getDeviceId();

            // A null id, or one of at most one character, is replaced by ANDROID_ID.
            if (deviceImei == null || deviceImei.length() <= 1) {

                String secure = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

                deviceImei = secure;

            }

        } catch (Throwable e) {

            // An exception, such as a denied permission, skips the rest of the try block, so
            // ANDROID_ID is not tried and only the "Unknown" fallback below can apply.
            XLog.warn(logTag, e);
        }

        if (deviceImei == null) {
            deviceImei = "Unknown";
        }

        XLog.debug(logTag, "当前设备IMEI码: " + deviceImei);

        return deviceImei;
    }

    /**
     * Returns the hardware address of the interface whose display name is exactly "eth0",
     * formatted by bytesToHex. It returns null when there is no such interface or when any step
     * throws, and the error is logged.
     */
    public static String getMacAddress() {

        String macAddress = null;

        try {

            Enumeration<NetworkInterface> localNetworkFaces = NetworkInterface.getNetworkInterfaces();

            while (localNetworkFaces != null && localNetworkFaces.hasMoreElements()) {

                NetworkInterface face = localNetworkFaces.nextElement();

                String interfaceName = face.getDisplayName();

                if (interfaceName == null) {
                    continue;
                }

                // The loop stops at the first eth0 match, so later interfaces are never examined.
                if ("eth0".equals(interfaceName)) {

                    byte[] addr = face.getHardwareAddress();

                    macAddress = bytesToHex(addr);

                    if (macAddress.startsWith("0:")) {
                        macAddress = "0" + macAddress;
                    }

                    break;
                }
            }

        } catch (Throwable e) {
            XLog.error(logTag, e);
        }
        return macAddress;
    }

    /**
     * 获取设备的mac地址,缓存在内存中，如果返回"",就是出错
     */
    @SuppressLint({"NewApi", "HardwareIds"})
    public static String getWifiMacAddress(Context context) {
        // 这里先取缓存
        if (!TextUtils.isEmpty(cachedMacAddress)) {
            return cachedMacAddress;
        }
        // 优先取 eth0 的 mac 地址，取不到再取 wifi 的
        cachedMacAddress = getMacAddress();
        // A non-empty eth0 address is returned and stays cached. A null or empty result falls
        // through to the Wi-Fi lookups and is left in the cache, so the next call tries eth0
        // again.
        if (!TextUtils.isEmpty(cachedMacAddress)) {
            return cachedMacAddress;
        } else {
            try {
                // The wlan0 branch runs only on Android M or later, and only when
                // SystemInfo.getNetworkType does not return "0". Otherwise the address comes from
                // WifiManager's connection info.
                if (!"0".equals(SystemInfo.getNetworkType(context)) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    NetworkInterface networkInterface = NetworkInterface.getByName("wlan0");
                    // With no wlan0 interface, control leaves this branch and reaches the final
                    // empty-string return.
                    if (networkInterface != null) {
                        byte[] Mac = networkInterface.getHardwareAddress();
                        if (Mac == null || Mac.length <= 0) {
                            return "";
                        }
                        StringBuilder buf = new StringBuilder();
                        // Each byte prints as two uppercase hex digits and a colon, with negative
                        // bytes shown unsigned. So {0x0a, -1} builds "0A:FF:", and removing the
                        // trailing colon gives "0A:FF". Unlike the eth0 path, this result is
                        // uppercase and is not cached.
                        for (byte b : Mac) {
                            buf.append(String.format("%02X:", b));
                        }
                        if (buf.length() > 0) {
                            buf.deleteCharAt(buf.length() - 1);
                        }
                        return buf.toString();
                    }
                } else {
                    WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                    WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                    if (wifiInfo == null) return "";
                    // Only this branch stores a Wi-Fi address in the cache, and later calls serve
                    // it only when it is non-empty.
                    cachedMacAddress = wifiInfo.getMacAddress();
                    if (cachedMacAddress != null && cachedMacAddress.length() > 0) {
                        return cachedMacAddress;
                    } else {
                        return "";
                    }
                }
            } catch (Throwable throwable) {
                // An exception from either branch is logged, and the method returns an empty
                // string, which is its documented error value.
                XLog.error(logTag, throwable);
            }
        }
        return "";
    }

    /**
     * Maps the telephony radio type to a generation number. GPRS, EDGE, CDMA, 1xRTT and iDEN give
     * 2; UMTS, the EVDO and HSPA families and eHRPD give 3; LTE gives 4; unknown or unlisted types
     * give 0. It does not check which connection is active.
     */
    public static int getNetworkTypeCode(Context context) {
        TelephonyManager telephonyManager =
                (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        switch (telephonyManager.getNetworkType()) {
            case TelephonyManager.NETWORK_TYPE_1xRTT:
                return 2;
            case TelephonyManager.NETWORK_TYPE_CDMA:
                return 2;
            case TelephonyManager.NETWORK_TYPE_EDGE:
                return 2;
            case TelephonyManager.NETWORK_TYPE_EHRPD:
                return 3;
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
                return 3;
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
                return 3;
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
                return 3;
            case TelephonyManager.NETWORK_TYPE_GPRS:
                return 2;
            case TelephonyManager.NETWORK_TYPE_HSDPA:
                return 3;
            case TelephonyManager.NETWORK_TYPE_HSPA:
                return 3;
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                return 3;
            case TelephonyManager.NETWORK_TYPE_HSUPA:
                return 3;
            case TelephonyManager.NETWORK_TYPE_LTE:
                return 4;
            case TelephonyManager.NETWORK_TYPE_UMTS:
                return 3;
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return 2;
            case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                return 0;
            default:
                return 0;
        }
    }

    /**
     * Returns 13125 when the active network is Wi-Fi and 13124 for any other active type. It
     * returns 13126 when there is no active network, or when that network is neither connected nor
     * connecting.
     */
    public static int getNetworkTypeId(Context context) {
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();

        if (netInfo != null && netInfo.isConnectedOrConnecting()) {        //有网络
            if ((cm.getActiveNetworkInfo().getType() == ConnectivityManager.TYPE_WIFI)) {        //WIFI状态
                return 13125;
            } else {    //手机网络
                return 13124;
            }
        }
        return 13126;
    }

    /**
     * 获取当前活跃的网络类型
     * <p>
     * 0, 未连接网络
     * <p>
     * 1, 连接WIFI
     * <p>
     * 2, 2G网络接入
     * <p>
     * 3, 3G网络接入
     * <p>
     * 4, 4G网络接入
     */
    public static int getActiveNetworkType(Context context) {

        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo networkInfo = cm.getActiveNetworkInfo();

        // Unlike isNetworkConnected, a network that is still connecting counts as not connected
        // here and yields 0.
        if (networkInfo == null || !networkInfo.isConnected()) {
            return 0;
        }

        int netWorkType = networkInfo.getType();

        if (netWorkType == ConnectivityManager.TYPE_WIFI) {
            return 1;
        }

        if (netWorkType == ConnectivityManager.TYPE_MOBILE) {
            return getNetworkTypeCode(context);
        }

        // Active networks that are neither Wi-Fi nor mobile, such as Ethernet, also yield 0.
        return 0;
    }

    /**
     * Looks up the package with no extra flags. If the package is not installed, it prints the
     * stack trace and returns null.
     */
    public static PackageInfo getPackageInfo(String packageName) {

        PackageManager manager = AppContext.getInstance().getApplication().getPackageManager();

        PackageInfo appInfo = null;

        try {
            appInfo = manager.getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return appInfo;
    }

    /**
     * 获得该应用的版本号
     */
    public static int getAppVersionCode() {

        // Stays 0 when the lookup of the app's own package fails. DeviceInfo caches whatever comes
        // back, including this 0.
        int version = 0;

        try {
            Context context = AppContext.getInstance().getApplication();

            PackageInfo pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);

            version = pinfo.versionCode;

        } catch (PackageManager.NameNotFoundException e) {

            e.printStackTrace();
            XLog.error(logTag, "getAppVersion", e);
        }

        XLog.debug(logTag, "该应用的版本号: " + version);
        return version;
    }

    /**
     * 获得该应用的版本名字
     */
    public static String getAppVersionName() {

        // Starts as "0" so a failed lookup still returns a string; a successful lookup replaces it
        // with the manifest versionName.
        String version = "0";

        try {

            Context context = AppContext.getInstance().getApplication();

            PackageInfo pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);

            version = pinfo.versionName;

        } catch (PackageManager.NameNotFoundException e) {

            e.printStackTrace();

            XLog.error(logTag, "getAppVersion", e);

        }

        XLog.debug(logTag, "该应用的版本号: " + version);

        return version;
    }

    /**
     * True for an active network that is connected or still connecting. Unlike isNetworkAvailable,
     * it does not need isAvailable or a finished connection.
     */
    public static boolean isNetworkConnected(Context context) {

        NetworkInfo networkInfo =

                ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();

        return networkInfo != null && networkInfo.isConnectedOrConnecting();
    }

    /**
     * Check if there is any connectivity
     */
    public static boolean isNetworkAvailable(Context context) {

        // A null ConnectivityManager counts as no connectivity instead of throwing.
        ConnectivityManager manger = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (manger == null) {
            return false;
        }

        NetworkInfo info = manger.getActiveNetworkInfo();

        return (info != null && info.isAvailable() && info.isConnected());

    }

    /**
     * Builds the full package list, system packages included, and searches it linearly, so every
     * call asks PackageManager for all installed packages.
     */
    public static boolean isPackageInstalled(String pkgName) {

        List<String> installedList = getInstalledPackageNames(false, null);

        return installedList.contains(pkgName);
    }

    /**
     * Check if there is any connectivity to wifi network
     */
    public static boolean isWifiConnected(Context context) {

        // Checks only the type of the active network, not its connection state.
        NetworkInfo networkinfo =

                ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();

        return networkinfo != null && networkinfo.getType() == ConnectivityManager.TYPE_WIFI;
    }
}
