package com.zenvaria.dal.utils;

import android.text.TextUtils;

import com.zenvaria.dal.prefs.SpUtils;
import com.zenvaria.support.request.LegacyTlsCompat;
import com.zenvaria.support.request.net.AppDns;
import com.zenvaria.support.util.DiagLog;
import com.zenvaria.support.util.Md5Utils;
import com.zenvaria.support.util.RsaUtils;
import com.zenvaria.support.util.StringUtils;
import com.zenvaria.support.xlog.XLog;

import java.io.IOException;
import java.net.ConnectException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * P2P control shim that talks to the local P2P service on 127.0.0.1.
 */
public class P2pHelper {

    /**
     * The check is a plain startsWith, so any string beginning with "p2p" is treated as a P2P URL.
     */
    public static final String P2P_PREFIX = "p2p";
    public static final String FILE_SUFFIX = ".4";
    public static final String LOCAL_SERVER_URL = "http://127.0.0.1:9906";
    /** 最近一次发给本机 P2P 的服务器地址 */
    public static volatile String lastServer;
    /** 最近一次 switch_chan 命令的频道 id */
    public static volatile String lastChannelId;
    /** 本机 IP，随 cmd.xml 的 ip 字段发送 */
    public static String localIp;
    /** 本机 MAC，随 cmd.xml 的 mac 字段发送 */
    public static String macAddress;
    public static String extraParam;
    /** 重新拉起本机 P2P 服务的回调，连接失败时使用。 */
    public static volatile P2pRecovery restartHandler;
    /** 解析源服务器地址时的校验回调，其结果决定传给 DNS 解析的模式。 */
    public static volatile Callable<Boolean> fallbackCheck;

    /** 本机 P2P 服务重启回调。 */
    public interface P2pRecovery {
        /** 本机 P2P 服务是否在跑 */
        boolean isRunning();

        /**
         * 重启本机 P2P 服务。
         *
         * @return "ok" 表示已重启成功
         */
        String restart(String why);
    }

    public static final int RESULT_OK = 0;
    public static final int RESULT_FAILED = 1;
    /** 源服务器地址解析失败 */
    public static final int RESULT_DNS_ERROR = 2;
    public static final String DNS_ERROR_TAG = "p2p dns error";

    /**
     * Parses a P2P play URL. Returns [resourceId, server] or empty when it is not a P2P URL.
     */
    public static List<String> splitP2pUrl(String playUrl) {
        List<String> result = new ArrayList<>();
        if (TextUtils.isEmpty(playUrl)) return result;
        if (playUrl.startsWith(P2P_PREFIX)) {
            int lastSlash = playUrl.length() - 1;
            while (lastSlash >= 0) {
                if ("/".equals("" + playUrl.charAt(lastSlash))) break;
                lastSlash--;
            }
            // With no slash at all, lastSlash becomes 0 and the whole string after the first
            // character is taken as the resource.
            if (lastSlash < 0) lastSlash = 0;
            result.add(playUrl.substring(lastSlash + 1));
            int firstSlash = 0;
            while (playUrl.length() > firstSlash) {
                if ("/".equals("" + playUrl.charAt(firstSlash))) break;
                firstSlash++;
            }
            if (firstSlash >= playUrl.length()) firstSlash = 0;
            // The server starts two characters past the first slash, skipping the "//". In the
            // example the first slash is at index 4, so the substring runs from 6 up to the last
            // slash, giving "host:9000".
            result.add(playUrl.substring(firstSlash + 2, lastSlash));
        }
        XLog.info("zxh", "getParams :" + result.toString());
        return result;
    }

    /**
     * Rewrites a p2p:// URL to http://127.0.0.1:9906/&lt;resource&gt;.4.
     */
    public static String toLocalUrl(String rawUrl) {
        if (TextUtils.isEmpty(rawUrl)) return "";
        if (rawUrl.startsWith(P2P_PREFIX)) {
            int lastSlash = rawUrl.length() - 1;
            while (lastSlash >= 0) {
                if ("/".equals("" + rawUrl.charAt(lastSlash))) break;
                lastSlash--;
            }
            if (lastSlash < 0) lastSlash = 0;
            return LOCAL_SERVER_URL + rawUrl.substring(lastSlash) + FILE_SUFFIX;
        }
        return rawUrl;
    }

    /** 本机 P2P 的回应里是否带 server_addr_error。 */
    static boolean isServerAddrError(String body) {
        // Matches anywhere in the body, so it also catches an HTTP 200 reply that carries this
        // reason.
        return body != null && body.contains("reason=\"server_addr_error");
    }

    /**
     * 这次 IOException 像不像「本机 P2P 服务进程死了」——链里某一层是连接被拒、连接被重置、
     * 或流突然结束。只有这种情形才尝试重启本机服务。
     */
    static boolean isConnectionLost(IOException e) {
        // Walks the whole cause chain. A ConnectException wrapped several levels deep still
        // counts, as does any layer whose message mentions a reset, a refusal or a truncated
        // stream.
        for (Throwable t = e; t != null; t = t.getCause()) {
            if (t instanceof ConnectException) return true;
            String m = t.getMessage();
            if (m != null && (m.contains("Connection reset") || m.contains("ECONNRESET")
                    || m.contains("ECONNREFUSED") || m.contains("unexpected end of stream"))) {
                return true;
            }
        }
        return false;
    }

    /**
     * 上报源服务器地址解析失败：服务器、频道 id、失败原因与耗时。
     */
    private static void reportDnsFailure(String server, String channelId, String why, long ms) {
        // A null server is reported as an empty string in the details map.
        DiagLog.reportError("error", "p2p_dns_failed", "P2P 服务器域名解析失败 " + server + "（" + why + "）", null,
                DiagLog.mapOf("server", server == null ? "" : server, "channel_id", channelId, "why", why, "ms", ms), server);
    }

    /**
     * 把 "host:port" 里的 host 解析成 IP，返回 "ip:port"；解析出错或无结果时原样返回。
     *
     * @throws UnknownHostException 该地址解析不出来
     */
    static String resolveServerHost(String server) throws UnknownHostException {
        if (server == null) return null;
        // Example: "example.com:8080" gives host "example.com" and port ":8080", with the colon
        // kept. With no colon, or a colon at index 0, the whole string is the host and the port is
        // empty.
        int colon = server.lastIndexOf(':');
        String host = colon > 0 ? server.substring(0, colon) : server;
        String port = colon > 0 ? server.substring(colon) : "";
        // Stays true when the callback throws. It only becomes false when a callback is set and
        // returns TRUE.
        boolean ipv4Only = true;
        try {
            Callable<Boolean> check = P2pHelper.fallbackCheck;
            ipv4Only = check == null || !Boolean.TRUE.equals(check.call());
        } catch (Exception ignored) {}
        String resolved;
        try {
            resolved = AppDns.get().p2pServerIpv4(host, ipv4Only);
        } catch (java.net.UnknownHostException dnsFail) {
            // Rethrown so the caller can report it as RESULT_DNS_ERROR. Any other failure falls
            // back to sending the unresolved address.
            throw dnsFail;
        } catch (Exception e) {
            XLog.warn("zxh", "p2p server " + host + " 解析出错，原样发域名：" + e);
            return server;
        }
        // A null lookup result also falls back to the original "host:port".
        if (resolved == null) return server;
        DiagLog.log("p2p", "p2p server " + host + " -> " + resolved);
        return resolved + port;
    }

    /**
     * Sends a P2P control command to the local P2P service.
     *
     * @return {@link #RESULT_OK} 成功 / {@link #RESULT_DNS_ERROR} 服务器地址解析失败 /
     *     {@link #RESULT_FAILED} 其它失败。
     */
    public static int sendCommand(String channel, String server, String ff, String command, String id_new) {
        return sendCommandWithRetry(channel, server, ff, command, id_new, true);
    }

    /**
     * 发本机 P2P 的内部入口：连不通时按需重启一次本机 P2P 服务再重发。
     * 重启判据见 {@link #isConnectionLost}；重发时 allowRestart=false，不会循环。
     */
    private static int sendCommandWithRetry(String channel, String server, String ff, String command, String id_new,
                                            boolean allowRestart) {
        // One timestamp fills playkey, key and ts alike.
        long t0 = System.currentTimeMillis(); // 跟 URL 的 playkey/key/ts 共用同一时刻
        // Recorded before resolution, so the failure report in the IOException branch shows this
        // server even when the request never got through.
        P2pHelper.lastServer = server;
        if ("switch_chan".equals(command)) P2pHelper.lastChannelId = channel;
        // 把源服务器域名解析成 IP 后写进命令（见 resolveServerHost）
        long tDns = System.currentTimeMillis();
        String serverForCmd;
        try {
            serverForCmd = resolveServerHost(server);
        } catch (java.net.UnknownHostException dnsOnly) {
            reportDnsFailure(server, channel, "app: " + dnsOnly.getMessage(), System.currentTimeMillis() - tDns);
            return RESULT_DNS_ERROR;
        }
        try {
            // Any exception here is only printed, and the command is still built from whatever the
            // StringUtils fields hold.
            RsaUtils.decryptWithPublicKey(macAddress);
            StringUtils.secondaryText = RsaUtils.decryptWithPublicKey(SpUtils.getInstance().getStringOr("dhcpRandom", ""));
        } catch (Exception e) {
            e.printStackTrace();
        }
        String tk = Md5Utils.stringMd5(StringUtils.tertiaryText);
        // Sub-fields after userid are joined by '$', and the parts of username by '*'. Values are
        // concatenated as they are, without encoding.
        String cmd_string = LOCAL_SERVER_URL + "/cmd.xml?cmd=" + command
                + "&id=" + channel
                + "&server=" + serverForCmd
                + "&link="
                + "&userid=$username=dc=" + StringUtils.secondaryText + "*dt=" +
                StringUtils.primaryText + "*rk=" + tk + "$mac=" + macAddress + "$ip=" + localIp + "$filmid="
                + channel
                + "$playkey=" + t0
                + "$key=" + t0
                + "$ts=" + t0;
        XLog.info("zxh", "xrequest sendHttpRequest " + command + " id=" + channel + " server=" + serverForCmd);

        // A new client is built for each command, with a 15-second read timeout.
        OkHttpClient OK_HTTP_CLIENT = LegacyTlsCompat.newClient().newBuilder()
                .readTimeout(15, TimeUnit.SECONDS).build();
        Request request = new Request.Builder().url(cmd_string).build();
        long tReq = System.currentTimeMillis();
        try {
            boolean isOk = false;
            Response response = OK_HTTP_CLIENT.newCall(request).execute();
            String body = "";
            // A non-2xx reply leaves the body empty and ends in RESULT_FAILED, as does an
            // IOException.
            if (response.isSuccessful()) {
                // The body is read before the response is closed. A non-2xx reply is closed
                // without its body being read.
                body = response.body().string();
                isOk = true;
            }
            response.close();
            // Logs at most the first 200 characters of the body, with newlines flattened to
            // spaces.
            DiagLog.log("p2p", command + " -> HTTP " + response.code() + " " + (System.currentTimeMillis() - tReq) + "ms, "
                    + (body == null ? 0 : body.length()) + " 字节"
                    + (body == null || body.length() <= 0 ? "" : ": " + body.substring(0, Math.min(200, body.length())).replace('\n', ' ')));
            if (!isOk) return RESULT_FAILED;
            // An HTTP 200 carrying server_addr_error is turned into a DNS error and reported with
            // the resolved address that was sent.
            if (isOk && isServerAddrError(body)) {
                reportDnsFailure(serverForCmd, channel, "p2p: server_addr_error", System.currentTimeMillis() - tReq);
                return RESULT_DNS_ERROR;
            }
        } catch (IOException e) {
            e.printStackTrace();
            XLog.info("zxh", "xrequest sendHttpRequest :false");
            long ms = System.currentTimeMillis() - tReq;
            // 只有「像服务进程死了」的连接故障才尝试重启本机 P2P 服务
            String restart = "none";
            P2pRecovery r = restartHandler;
            // A restart is tried only on the first attempt, with a handler registered and a
            // failure that looks like a lost connection; otherwise restart stays "none".
            if (allowRestart && r != null && isConnectionLost(e)) {
                try {
                    // If the service still reports running, it is not restarted and the command is
                    // not resent.
                    restart = r.isRunning() ? "running" : r.restart(command);
                } catch (Throwable t) {
                    restart = "error:" + t.getClass().getSimpleName();
                }
            }
            DiagLog.reportError("error", "p2p_cmd_failed", "本机 P2P 服务没回应 " + command + " " + ms + "ms", e,
                    DiagLog.mapOf("cmd", command, "server", lastServer != null ? lastServer : "", "channel_id", channel, "ms", ms, "restart", restart), command);
            // Only the exact reply "ok" from restart leads to a resend.
            if ("ok".equals(restart)) {
                DiagLog.log("p2p", "P2P 服务已重启，重发 " + command);
                // The resend passes allowRestart=false, so a command makes at most two requests.
                return sendCommandWithRetry(channel, server, ff, command, id_new, false);
            }
            return RESULT_FAILED;
        }
        XLog.info("zxh", "xrequest sendHttpRequest :true");
        return RESULT_OK;
    }

    /** 布尔视图：只要不是「发送成功」都算没发出去 */
    public static boolean isCommandSent(String channel, String server, String ff, String command, String id_new) {
        // RESULT_DNS_ERROR also counts as not sent.
        return sendCommand(channel, server, ff, command, id_new) == RESULT_OK;
    }
}
