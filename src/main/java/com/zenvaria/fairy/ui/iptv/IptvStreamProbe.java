package com.zenvaria.fairy.ui.iptv;

import android.content.Context;
import android.net.Uri;
import android.net.wifi.WifiManager;

import com.zenvaria.fairy.util.PhoneInputServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Locale;

/**
 * 组播（rtp/udp/igmp）地址的处理：经 udpxy 代理改写成 http 地址、直连时的组播锁，以及连通性与码率探测。
 */
final class IptvStreamProbe {

    private IptvStreamProbe() {}

    /** 探测时统计码率的时长 */
    private static final long MEASURE_MS = 2000;

    private static WifiManager.MulticastLock multicastLock;

    static final class ProbeResult {
        boolean reachable;
        /** "noproxy"、"proxyhttp:<状态码>" 或 "nodata" */
        String error;
        private double bitrate;

        /** 码率（Mbit/s） */
        double getBitrate() {
            return bitrate;
        }
    }

    static String stripHttpPrefix(String value) {
        if (value == null) return "";
        String v = value.trim();
        return v.toLowerCase(Locale.US).startsWith("http://") ? v.substring(7) : v;
    }

    /** 空输入返回 ""；无法识别返回 null；否则返回 http://主机:端口。 */
    static String normalizeProxyAddress(String input) {
        String v = stripHttpPrefix(input);
        while (v.endsWith("/")) v = v.substring(0, v.length() - 1);
        if (v.length() == 0) return "";
        int colon = v.lastIndexOf(':');
        if (colon <= 0 || v.contains("/") || v.contains(" ")) return null;
        try {
            int port = Integer.parseInt(v.substring(colon + 1));
            if (port <= 0 || port > 65535) return null;
        } catch (NumberFormatException e) {
            return null;
        }
        return "http://" + v;
    }

    private static String multicastScheme(String url) {
        if (url == null) return null;
        int end = url.indexOf("://");
        if (end <= 0) return null;
        String scheme = url.substring(0, end).trim().toLowerCase(Locale.US);
        return "rtp".equals(scheme) || "udp".equals(scheme) || "igmp".equals(scheme) ? scheme : null;
    }

    /** 组播地址中的“组:端口”部分（去掉 @ 与路径）。 */
    private static String groupAddress(String url) {
        String rest = url.substring(url.indexOf("://") + 3);
        if (rest.startsWith("@")) rest = rest.substring(1);
        int slash = rest.indexOf('/');
        return slash < 0 ? rest : rest.substring(0, slash);
    }

    static Channel findRtpChannel(Playlist playlist) {
        if (playlist == null) return null;
        for (Channel channel : playlist.channels) {
            if (findRtpUrl(channel) != null) return channel;
        }
        return null;
    }

    static String findRtpUrl(Channel channel) {
        for (String url : channel.aliases) {
            if (multicastScheme(url) != null) return url;
        }
        return null;
    }

    /**
     * 设置了 udpxy 时组播地址改写为 http://代理/rtp|udp/组:端口；直连时 igmp 按 rtp 打开，
     * 软解（ffmpeg）另外带上本机地址，让它在局域网网卡上加入组播。
     */
    static String buildStreamUrl(Context context, String url, boolean softDecoder) {
        String scheme = multicastScheme(url);
        if (scheme == null) return url;
        String proxy = IptvManager.getUdpxy(context);
        if (proxy.length() > 0) {
            return proxy + ("udp".equals(scheme) ? "/udp/" : "/rtp/") + groupAddress(url);
        }
        String direct = ("igmp".equals(scheme) ? "rtp" : scheme) + "://" + groupAddress(url);
        String localIp = softDecoder ? PhoneInputServer.getLocalIp() : null;
        return localIp == null ? direct : direct + "?localaddr=" + localIp;
    }

    /** 直连组播（没有 udpxy）时需要本机网卡收组播包。 */
    static boolean needsLocalAddress(Context context, String url) {
        return multicastScheme(url) != null && IptvManager.getUdpxy(context).length() == 0;
    }

    static synchronized void acquireMulticastLock(Context context) {
        if (multicastLock != null) return;
        WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifi == null) return;
        multicastLock = wifi.createMulticastLock("iptv");
        multicastLock.setReferenceCounted(false);
        multicastLock.acquire();
    }

    static synchronized void releaseMulticastLock() {
        if (multicastLock == null) return;
        multicastLock.release();
        multicastLock = null;
    }

    /** 阻塞探测：经代理时走 http，否则直接加入组播；收到数据即可达，并按收到的字节估算码率。 */
    static ProbeResult probeStream(Context context, String url, String proxy, int timeoutMs) {
        ProbeResult result = new ProbeResult();
        long deadline = System.currentTimeMillis() + timeoutMs;
        if (proxy != null && proxy.length() > 0) {
            HttpURLConnection conn = null;
            try {
                String scheme = multicastScheme(url);
                conn = (HttpURLConnection) new URL(proxy + ("udp".equals(scheme) ? "/udp/" : "/rtp/")
                        + groupAddress(url)).openConnection();
                conn.setConnectTimeout(timeoutMs);
                conn.setReadTimeout(timeoutMs);
                try {
                    conn.connect();
                } catch (IOException e) {
                    result.error = "noproxy";
                    return result;
                }
                int status;
                try {
                    status = conn.getResponseCode();
                } catch (SocketTimeoutException e) {
                    result.error = "nodata";
                    return result;
                } catch (IOException e) {
                    result.error = "noproxy";
                    return result;
                }
                if (status != HttpURLConnection.HTTP_OK) {
                    result.error = "proxyhttp:" + status;
                    return result;
                }
                InputStream in = conn.getInputStream();
                byte[] buffer = new byte[16 * 1024];
                long first = 0;
                long bytes = 0;
                while (System.currentTimeMillis() < deadline) {
                    int n = in.read(buffer);
                    if (n < 0) break;
                    if (first == 0) first = System.currentTimeMillis();
                    bytes += n;
                    if (System.currentTimeMillis() - first >= MEASURE_MS) break;
                }
                measure(result, bytes, first);
            } catch (IOException e) {
                result.error = "nodata";
            } finally {
                if (conn != null) conn.disconnect();
            }
            return result;
        }
        Uri uri = Uri.parse(("igmp".equals(multicastScheme(url)) ? "rtp" : "udp") + "://" + groupAddress(url));
        MulticastSocket socket = null;
        InetAddress group = null;
        // The probe holds a lock of its own, so playback's lock stays held whichever starts first.
        WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiManager.MulticastLock probeLock = wifi == null ? null : wifi.createMulticastLock("iptv-probe");
        if (probeLock != null) probeLock.acquire();
        try {
            socket = new MulticastSocket(uri.getPort());
            socket.setSoTimeout(timeoutMs);
            InetAddress address = InetAddress.getByName(uri.getHost());
            if (address.isMulticastAddress()) {
                socket.joinGroup(address);
                group = address;
            }
            DatagramPacket packet = new DatagramPacket(new byte[64 * 1024], 64 * 1024);
            long first = 0;
            long bytes = 0;
            while (System.currentTimeMillis() < deadline) {
                socket.receive(packet);
                if (first == 0) first = System.currentTimeMillis();
                bytes += packet.getLength();
                if (System.currentTimeMillis() - first >= MEASURE_MS) break;
            }
            measure(result, bytes, first);
        } catch (IOException | IllegalArgumentException e) {
            result.error = "nodata";
        } finally {
            if (socket != null) {
                try {
                    if (group != null) socket.leaveGroup(group);
                } catch (IOException ignored) {}
                socket.close();
            }
            if (probeLock != null) probeLock.release();
        }
        return result;
    }

    private static void measure(ProbeResult result, long bytes, long first) {
        if (bytes <= 0) {
            result.error = "nodata";
            return;
        }
        long elapsed = Math.max(1, System.currentTimeMillis() - first);
        result.reachable = true;
        result.bitrate = bytes * 8.0 / elapsed / 1000.0;
    }
}
