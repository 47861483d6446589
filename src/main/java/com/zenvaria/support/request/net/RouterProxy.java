/*
 * Detects name resolutions that return addresses from the fake-ip range used by router-side
 * proxies. It keeps the first such host and address for the life of the process. note scans a
 * lookup result, records the first fake address it sees, and logs and reports it once. detected
 * and verdict read that record.
 */
package com.zenvaria.support.request.net;

import com.zenvaria.support.util.DiagLog;

import java.net.InetAddress;
import java.util.List;

/**
 * 识别路由器开着 Clash 类 fake-ip 代理：域名被解析成 {@code 198.18.0.0/15} 的假地址。
 *
 * <p>进程内只记第一次见到的 host 和 ip。</p>
 */
public final class RouterProxy {
    private RouterProxy() {}

    private static volatile String host;
    private static volatile String ip;

    /** 是否见到过假地址。 */
    public static boolean detected() {
        return host != null;
    }

    /** {@code 198.18.0.0/15}，Clash fake-ip 所用网段。 */
    public static boolean isFakeIp(InetAddress a) {
        if (a == null) return false;
        byte[] b = a.getAddress();
        if (b == null || b.length != 4) return false;
        // The first two octets must fall in the /15 range. IPv6 addresses, with 16 bytes, always
        // return false.
        return (b[0] & 0xff) == 198 && ((b[1] & 0xff) == 18 || (b[1] & 0xff) == 19);
    }

    /** 首次见到假地址的解析：记下 host+ip，打日志并上报一次。 */
    public static void note(String h, List<InetAddress> addrs) {
        // Once host is set, later calls return at once, so only the first fake-ip resolution is
        // logged and reported.
        if (host != null || addrs == null) return;
        for (InetAddress a : addrs) {
            if (!isFakeIp(a)) continue;
            host = h;
            ip = a.getHostAddress();
            // Any failure while logging or reporting is swallowed, so note never throws because of
            // DiagLog.
            try {
                DiagLog.log("net", "路由器开着代理（Clash 类 fake-ip）：" + h + " 解析成 " + ip);
                DiagLog.reportError("warn", "router_proxy",
                        "路由器开着代理（域名解析成 198.18.x.x）", null,
                        DiagLog.mapOf("host", h, "ip", ip),
                        "fakeip");
            } catch (Throwable ignore) {}
            return;
        }
    }

    /** 给用户看的结论文本。 */
    public static String verdict() {
        // Before detected() returns true, host and ip are null and show up as "null" in this text.
        return "路由器开着代理（Clash 类，" + host + " 被解析成假地址 " + ip
                + "）：请在路由器里把这台电视设成直连 / 不走代理，或者先关掉代理试试";
    }
}
