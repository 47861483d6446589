/*
 * Supplies the diagnostic uploader with device, network, account and build details, mostly read
 * fresh on each call. Two values are cached in volatile fields once found: the short hash from
 * getDeviceId and the stored MAC from getMacAddress. Empty results are not cached, so a later call
 * retries. getSecretValues gathers the raw token, the DHCP value and several spellings of each MAC
 * for the uploader.
 */
package com.zenvaria.fairy.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import com.zenvaria.bll.application.info.DeviceUtils;
import com.zenvaria.dal.prefs.SpUtils;
import com.zenvaria.fairy.application.FairyApplication;
import com.zenvaria.fairy.ui.dialog.AboutDialog;
import com.zenvaria.support.util.DiagnosticUploader;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 为 DiagnosticUploader 提供当前进程的实时环境信息。
 */
public final class DiagnosticInfoProvider implements DiagnosticUploader.DeviceInfoProvider {

    private final Context appContext;
    /**
     * Holds the stored auth MAC that getMacAddress caches, not the hash.
     */
    private volatile String cachedDeviceId;
    /**
     * 设备哈希缓存，只在成功计算后写入；失败不缓存，下次调用会重算。
     */
    private volatile String cachedDeviceHash;

    public DiagnosticInfoProvider(Context context) {
        appContext = context.getApplicationContext();
    }

    /**
     * 从 MAC 地址派生的短设备哈希（SHA-256 前 6 字节 hex 大写）；拿不到 MAC 或出错时返回空串。
     */
    public static String computeDeviceHash(Context context) {
        try {
            String mac = DeviceIdUtils.getStoredAuthMac(context);
            if (mac != null && mac.length() != 0) {
                MessageDigest md = MessageDigest.getInstance("SHA-256");
                // The MAC is lowercased and stripped of colons before hashing, so
                // "AA:BB:CC:DD:EE:FF" and "aabbccddeeff" give the same result. The fixed prefix
                // keeps the digest from being the plain hash of the MAC.
                String raw = "qingtian-diag:" + mac.toLowerCase(Locale.US).replace(":", "");
                byte[] digest = md.digest(raw.getBytes("UTF-8"));
                StringBuilder sb = new StringBuilder();
                // Six bytes become twelve uppercase hex digits. Masking with 0xff keeps a negative
                // byte from printing as a long run of F digits.
                for (int i = 0; i < 6; i++) {
                    sb.append(String.format(Locale.US, "%02X", digest[i] & 0xff));
                }
                return sb.toString();
            }
        } catch (Throwable ignore) {
        }
        return "";
    }

    @Override
    public String getDeviceId() {
        String cached = cachedDeviceHash;
        // An empty hash is returned but not stored, so a MAC saved later is picked up on the next
        // call.
        if (cached == null || cached.length() == 0) {
            cached = computeDeviceHash(appContext);
            if (cached.length() > 0) {
                cachedDeviceHash = cached;
            }
        }
        return cached;
    }

    @Override
    public String getNetworkType() {
        try {
            ConnectivityManager cm = (ConnectivityManager) appContext.getSystemService(
                    Context.CONNECTIVITY_SERVICE);
            NetworkInfo active = cm.getActiveNetworkInfo();
            if (active == null || !active.isConnected()) {
                return "none";
            }
            String base;
            int type = active.getType();
            if (type == ConnectivityManager.TYPE_WIFI) {
                base = "wifi";
            }
            else if (type == ConnectivityManager.TYPE_ETHERNET) {
                base = "ethernet";
            }
            else if (type == ConnectivityManager.TYPE_MOBILE) {
                base = "mobile";
            }
            else {
                // Other types use the platform type name. String.valueOf turns a null name into
                // "null".
                base = String.valueOf(active.getTypeName()).toLowerCase(Locale.US);
            }
            // VPN 开启时追加后缀
            boolean vpn = NetworkProxyBinder.hasVpnInterface(appContext);
            // An active Wi-Fi network with a VPN interface gives "wifi+vpn".
            return vpn ? base + "+vpn" : base;
        } catch (Throwable t) {
            return "";
        }
    }

    @Override
    public String getAccount() {
        try {
            String token = SpUtils.getInstance().getStringOr("accessToken", "");
            return token == null ? "" : token.trim();
        } catch (Throwable t) {
            return "";
        }
    }

    @Override
    public String getMacAddress() {
        String cached = cachedDeviceId;
        if (cached == null || cached.length() == 0) {
            cached = "";
            try {
                cached = DeviceIdUtils.getStoredAuthMac(appContext);
            } catch (Throwable ignore) {
            }
            // A null from DeviceIdUtils is returned as an empty string, and nothing is cached.
            if (cached != null && cached.length() > 0) {
                cachedDeviceId = cached;
            }
        }
        return cached != null ? cached : "";
    }

    @Override
    public String getBuildNumber() {
        // Fixed literals, not read from the installed package.
        return "2270 b40";
    }

    @Override
    public String getAppVersion() {
        return "2.2.7.0";
    }

    @Override
    public String getOsVersion() {
        // For example "Android 9 (API 28)".
        return "Android " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")";
    }

    @Override
    public List<String> getSecretValues() {
        List<String> out = new ArrayList<String>();
        try {
            // The token and the DHCP value are added even when empty.
            out.add(SpUtils.getInstance().getStringOr("accessToken", ""));
            out.add(SpUtils.getInstance().getStringOr("dhcpRandom", ""));
            String[] candidates = {
                    DeviceIdUtils.getStoredAuthMac(appContext),
                    DeviceUtils.getMacAddress()
            };
            for (String mac : candidates) {
                // MACs shorter than 8 characters are skipped. Each other MAC adds five spellings,
                // duplicates kept: "aa:bb:cc:dd:ee:ff" adds itself, "AA:BB:CC:DD:EE:FF", itself
                // again, "AABBCCDDEEFF" and "aabbccddeeff".
                if (mac == null || mac.length() < 8) {
                    continue;
                }
                String compact = mac.replace(":", "");
                out.add(mac);
                out.add(mac.toUpperCase(Locale.US));
                out.add(mac.toLowerCase(Locale.US));
                out.add(compact.toUpperCase(Locale.US));
                out.add(compact.toLowerCase(Locale.US));
            }
        } catch (Throwable ignore) {
        }
        // An exception stops collection but keeps the values already added.
        return out;
    }

    @Override
    public String getPlatform() {
        try {
            // If isPhone throws, the generic "android" platform is reported.
            return FairyApplication.isPhone()
                    ? "android-phone"
                    : "android-tv";
        } catch (Throwable e) {
            return "android";
        }
    }

    @Override
    public String getDeviceModel() {
        return AboutDialog.getDeviceName();
    }
}
