/*
 * Fetches the device's public IP and location as JSON over OkHttp and caches them in static
 * volatile fields that any thread can read. fetchAsync runs fetchPublicIp once on a daemon thread,
 * guarded by the fetching flag. waitForIp blocks on a shared lock until loaded turns true, no
 * fetch is running, or its timeout passes. fetchPublicIp sets loaded and notifies before it builds
 * the location string, so a woken waiter may still see location unset. setManualIp fills the same
 * cache without setting loaded, and describe, maskIp and isChineseMainland format or classify what
 * is cached.
 */
package com.zenvaria.dal.utils;

import com.zenvaria.dal.entity.IpInfo;
import com.zenvaria.support.request.LegacyTlsCompat;
import com.zenvaria.support.util.P2pMonitor;
import com.zenvaria.support.util.StringUtils;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.ResponseBody;

import org.json.JSONObject;

/**
 * 公网 IP + 所在地（根据 IP 解析）。
 *
 * <p>调用 bilibili 公开接口 {@code /x/web-interface/zone}，从 data 里拿到
 * addr(IP)、country、province、city、isp，缓存结果供展示与诊断使用。
 */
public class PublicIp {

    public static final String ZONE_URL = "https://api.bilibili.com/x/web-interface/zone";

    /**
     * Replaced as a whole object by fetchPublicIp or setManualIp; isChineseMainland copies it to a
     * local first so one check reads one object.
     */
    public static volatile IpInfo ipInfo;
    public static volatile String isp; // 运营商
    public static volatile String ip;       // 公网 IP
    public static volatile String location; // 所在地描述（省市已去重）

    /** 已成功拿到 IP 后为 true。 */
    public static volatile boolean loaded;

    /** 是否正在异步拉 IP（防重入）。 */
    private static volatile boolean fetching;

    /** 拉 IP 完成（成功/失败）时在此 notifyAll —— waitForIp 在此上等待。 */
    private static final Object lock = new Object();

    /**
     * 阻塞等到 IP 拉好（loaded）或最多等 {@code timeoutMs}，返回最终 loaded。
     * 没有正在进行的拉取时立即返回。
     */
    public static boolean waitForIp(long timeoutMs) {
        // The deadline is taken before entering the lock, so time spent waiting for the lock
        // counts against timeoutMs.
        long deadline = System.currentTimeMillis() + timeoutMs;
        synchronized (lock) {
            // The loop rechecks after every wake, because notifyAll fires both on success and when
            // the fetch thread ends, and wait may return early.
            while (!loaded) {
                long remaining = deadline - System.currentTimeMillis();
                // With nothing loaded and no fetch running, no notify would ever come. For
                // example, with timeoutMs 2000 and fetchAsync never called, this returns false at
                // once.
                if (remaining <= 0 || !fetching) break; // 超时，或没有在拉
                try {
                    lock.wait(remaining);
                } catch (InterruptedException ie) {
                    // Restores the interrupt flag for the caller, stops waiting and reports
                    // whatever loaded is now.
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }
        return loaded;
    }

    /** 国家代码 → 国家名；未收录的原样返回（已 trim）。 */
    public static String toCountryName(String code) {
        if (code == null) return "";
        String v = code.trim();
        // Linear, case-insensitive scan after trimming. " hk " becomes "hk", matches HK and
        // returns its name; an unknown "XX" comes back as "XX"; null gives "".
        for (String[] p : COUNTRY_NAMES) if (p[0].equalsIgnoreCase(v)) return p[1];
        return v;
    }

    /**
     * Read only by toCountryName; each row is {code, display name}.
     */
    private static final String[][] COUNTRY_NAMES = {
            {"CN", "中国"}, {"HK", "中国香港"}, {"MO", "中国澳门"}, {"TW", "中国台湾"},
            {"MY", "马来西亚"}, {"SG", "新加坡"}, {"TH", "泰国"}, {"ID", "印度尼西亚"},
            {"PH", "菲律宾"}, {"VN", "越南"}, {"KH", "柬埔寨"}, {"MM", "缅甸"},
            {"LA", "老挝"}, {"BN", "文莱"}, {"JP", "日本"}, {"KR", "韩国"},
            {"IN", "印度"}, {"US", "美国"}, {"CA", "加拿大"}, {"GB", "英国"},
            {"AU", "澳大利亚"}, {"NZ", "新西兰"}, {"DE", "德国"}, {"FR", "法国"},
            {"NL", "荷兰"}, {"IT", "意大利"}, {"ES", "西班牙"}, {"AE", "阿联酋"},
            {"SA", "沙特阿拉伯"}, {"RU", "俄罗斯"}, {"BR", "巴西"},
    };

    /** 同步拉一次公网 IP 与所在地。失败返回 null 并保持已有缓存。 */
    public static IpInfo fetchPublicIp() {
        try {
            // A fresh client is built per call with a 3 s connect and 4 s read timeout, so a
            // stalled endpoint fails this call instead of holding the fetch thread.
            OkHttpClient client = LegacyTlsCompat.apply(new OkHttpClient.Builder())
                    .connectTimeout(3, TimeUnit.SECONDS)
                    .readTimeout(4, TimeUnit.SECONDS)
                    .build();

            Request request = new Request.Builder()
                    .url(ZONE_URL)
                    .build();
            // Synchronous call. The response status is not inspected, so whatever body arrives is
            // parsed. A network or JSON failure falls to the catch below and returns null.
            okhttp3.Response response = client.newCall(request).execute();
            ResponseBody body = response.body();
            if (body == null) return null;
            String json = body.string();

            JSONObject root = new JSONObject(json);
            JSONObject data = root.optJSONObject("data");
            // No data object means null is returned before any cached field is touched.
            if (data == null) return null;

            // org.json optString yields "" for a missing key, so none of these five locals is
            // null.
            String addr = data.optString("addr");
            String country = data.optString("country");
            String province = data.optString("province");
            String city = data.optString("city");
            String isp = data.optString("isp"); // 运营商

            // Qualified because the local isp shadows the static field.
            PublicIp.isp = isp;
            ip = addr;
            // 没有城市时用省份代替
            if (StringUtils.isEmpty(city)) city = province;
            ipInfo = new IpInfo(addr, country, province, city);
            // loaded is written before the notify, so the waitForIp loop sees true when it wakes.
            loaded = true;
            synchronized (lock) { lock.notifyAll(); } // 唤醒 waitForIp 上等待的线程

            // 拼接所在地：省市相同（直辖市）时只留一个
            String loc = (StringUtils.isEmpty(country) ? "" : country)
                    + (StringUtils.isEmpty(province) ? "" : province)
                    + (StringUtils.isEmpty(city) || city.equals(province) ? "" : city);
            location = loc;
            P2pMonitor.setStatus(loc, isp);

            return ipInfo;
        } catch (Exception e) {
            // The error is printed and swallowed. Static fields written before the failure keep
            // their values.
            e.printStackTrace();
            return null;
        }
    }

    /** 子线程异步拉 IP + 所在地；已拿到或正在拉时直接返回。 */
    public static void fetchAsync() {
        // fetching is set before the thread starts, so a waitForIp right after this call waits
        // instead of returning at once.
        if (loaded || fetching) return;
        fetching = true;
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    fetchPublicIp();
                } finally {
                    // Runs whether the fetch succeeded, returned null or threw, so waiters still
                    // blocked with loaded false leave their loop.
                    fetching = false;
                    synchronized (lock) { lock.notifyAll(); } // 放行在 fetching 上等待的 waitForIp
                }
            }
        }, "public-ip");
        // As a daemon, the thread does not keep the JVM alive.
        t.setDaemon(true);
        t.start();
    }

    /** 尚未拿到 IP 时手动设定 IP、国家与附加地区信息（不标记为已拿到）。 */
    public static void setManualIp(String ip, String country, String isp) {
        // A manual value only fills in before a real fetch. loaded stays false, so a later
        // fetchAsync still runs and overwrites these fields.
        if (loaded || StringUtils.isEmpty(ip)) return;
        String country2 = toCountryName(country);
        String isp2 = isp == null ? "" : isp.trim();
        PublicIp.ip = ip.trim();
        ipInfo = new IpInfo(PublicIp.ip, country2, "", isp2);
        // For example, country "cn" and isp "  " give country2 "中国" and isp2 "", so location is
        // "中国" after the trim.
        location = (country2 + " " + isp2).trim();
        P2pMonitor.setStatus(location, PublicIp.isp);
    }

    public static boolean isLoaded() { return loaded; }

    /**
     * 是否在中国大陆：
     *   - true：国家为"中国"/"CN" 且省市不含港澳台；
     *   - false：其他国家或港澳台；
     *   - null：还没有所在地信息。
     */
    public static Boolean isChineseMainland() {
        IpInfo ipInfo2 = ipInfo;
        // null means no classification yet: nothing is cached, or the country is empty.
        if (ipInfo2 == null || StringUtils.isEmpty(ipInfo2.country)) return null;
        String cc = ipInfo2.country.trim();
        // Province and city are joined so one contains check covers both; a null part becomes "".
        String place = (ipInfo2.province == null ? "" : ipInfo2.province) + " " + (ipInfo2.city == null ? "" : ipInfo2.city);
        // Accepts either a display name, as the API or toCountryName gives, or the raw code.
        boolean isCN = "中国".equals(cc) || "CN".equalsIgnoreCase(cc);
        if (!isCN) return false;
        // 港澳台归非大陆
        return !(place.contains("香港") || place.contains("澳门") || place.contains("台湾"));
    }

    /**
     * 隐私打码：
     *   "1.2.3.4" → "1.2.3.*"；"2408:8262::1" → "2408:8262:*"
     */
    public static String maskIp(String raw) {
        if (raw == null) return "";
        int dot = raw.lastIndexOf('.');
        if (dot > 0 && raw.indexOf(':') < 0) return raw.substring(0, dot) + ".*";
        String[] seg = raw.split(":");
        // "2408:8262::1" splits into four segments and gives "2408:8262:*". A string with two or
        // fewer segments, such as "a:b" or "abc", is returned unmasked.
        if (seg.length > 2) return seg[0] + ":" + seg[1] + ":*";
        return raw;
    }

    /**
     * 可读的公网网络状态：
     *   "公网 1.2.3.* · 中国某省某市 · 电信"
     * 拿不到 IP 返回 ""。
     */
    public static String describe() {
        String current = ip;
        // ip is read once into a local, so the check and the mask use the same value.
        if (StringUtils.isEmpty(current)) return "";
        return "公网 " + maskIp(current) + " · " + (location != null ? location : "")
                + " · " + (StringUtils.isEmpty(isp) ? "运营商未知" : isp);
    }
}
