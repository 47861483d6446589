/*
 * Runs a small HTTP/1.0 server on the device's LAN IPv4 address so a phone browser can send search
 * text, raw byte uploads and streamed files to the app. start binds a port and starts an accept
 * thread. Each connection gets its own thread in handleClient, which reads the header block,
 * checks the per-instance token in the k query parameter, dispatches by method and path, and
 * closes the socket at the end. Listener callbacks are posted to the main looper and skipped once
 * running is false. Uploads get a sequence number whose state lives in the shared responses map;
 * setResult fills it and GET /r reads it.
 */
package com.zenvaria.fairy.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 小型内置 HTTP 服务器：手机扫码打开网页，输入文字后回传给电视端。
 *
 * 除 /favicon.ico 外，所有请求都要带 k=令牌，否则回 403「已失效」提示页。
 * 接口：
 *   GET  / 或 /index.html  首页（设置了自定义 HTML 时返回它）
 *   POST /q         表单提交 q=搜索词；带 X-Requested-With 请求头时回 JSON，否则回带提示的首页
 *   POST /up        原始字节上传（需先 setUploadHandler）
 *   POST /upf       大文件上传并写盘（需先 setTransferConfig）
 *   GET  /r         按 seq 查询处理结果
 *   GET  /favicon.ico  回 404
 *
 * 线程模型：一个监听线程，每个客户端单独一个线程处理；用户回调一律 post 到主线程。
 */
public final class PhoneInputServer {

    private static final String TAG = "PhoneInput";

    /**
     * First port tried; start walks upward from here before falling back to a port chosen by the
     * OS.
     */
    private static final int DEFAULT_PORT = 8686;
    /**
     * With 10 tries, start attempts ports 8686 through 8695 inclusive.
     */
    private static final int MAX_PORT_TRIES = 10;
    /**
     * Caps both the request header block read by readHeaderBlock and the number of POST /q body
     * bytes read, at 8192 bytes each.
     */
    private static final int BUFFER_SIZE = 8 * 1024;

    private static final int DEFAULT_TIMEOUT = 60;

    /** 网页文案 */
    public static final class InputStrings {
        public String hintText = "输入片名，按「搜索」后电视上会显示搜索结果";
        public String placeholder = "片名 / 演员";
        public String buttonText = "搜 索";
        /** 输入框的 type 属性 */
        public String inputType = "search";
        /**
         * Used twice: as the page input's maxlength attribute and as the server-side cut on the
         * trimmed query in POST /q.
         */
        public int maxLength = 60;
        /** 页脚提示，可含 HTML */
        public String tipHtml =
                "· 手机和电视需要连同一个 Wi-Fi（或同一个路由器）<br>"
                        + "· 支持中文、拼音、英文<br>"
                        + "· 电视离开搜索页后这个页面就不能用了";
        /** 过期页上「请在电视上重新扫码」文案 */
        public String expiredText = "二维码已失效，请在电视的搜索页重新扫码。";
        /** 异步发送失败时提示 */
        public String failText = "发送失败：请确认电视停在搜索页，并且和手机连的是同一个 Wi-Fi";
    }

    /** 网页搜索回调 */
    public interface PhoneInputListener {
        /** 网页用户提交了搜索；已在主线程回调 */
        void onSearch(String text);
        /** 网页请求了首页（手机扫码打开页面）；已在主线程回调 */
        void onIndexOpened();
    }

    /** 上传回调：已在主线程回调；数据已全部读入内存 */
    public interface UploadListener {
        /**
         * seq is the key whose /r state starts as wait until setResult is called for it; data
         * holds exactly the declared Content-Length bytes.
         */
        void onUpload(int seq, String kind, byte[] data);
    }

    /**
     * 文件传输监听：
     * 所有回调均在主线程投递。服务端先读请求头拿到 name/size 并回调 {@code onUploadStart}，
     * 再把字节流写入 saveDir 下的文件，每至少传输 1 MiB 回调 {@code onUploadProgress},
     * 读完后回调 {@code onUploadDone}。name 已剥去路径分隔符，但**未**校验扩展名，由接收方决定白名单。
     */
    public interface TransferListener {
        void onUploadStart(int seq, String kind, String name, long size);
        void onUploadProgress(int seq, long received, long total);
        /**
         * When the transfer is incomplete or fails, file is null and size is the byte count
         * actually received rather than the declared size.
         */
        void onUploadDone(int seq, String kind, File file, String name, long size);
    }

    /**
     * Ten lowercase hex chars built from 5 random bytes in the constructor; every route except
     * /favicon.ico compares the k query parameter with it, so a URL from another instance gets the
     * expired page.
     */
    private final String token;
    private final InputStrings strings;
    private final String title;
    private final PhoneInputListener searchListener;
    /**
     * Bound to the main looper so listener callbacks run on the UI thread; stop empties its queue.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private volatile ServerSocket serverSocket;
    private int port;
    /**
     * Checked by the accept loop, the file copy loop and every posted callback, so clearing it in
     * stop suppresses callbacks that have not yet run.
     */
    private volatile boolean running;
    private volatile String customHtml;

    private volatile UploadListener uploadListener;
    private volatile int uploadMaxSize;
    private volatile TransferListener transferListener;
    private volatile File saveDir;
    private volatile long maxFileSize;

    /**
     * Only incremented inside synchronized(responses), which keeps sequence numbers unique across
     * client threads.
     */
    private int requestSeq;
    /**
     * Results per sequence as {state, message}, where state is wait, ok or fail; every access goes
     * through synchronized(responses).
     */
    private final LinkedHashMap<Integer, String[]> responses =
            new LinkedHashMap<Integer, String[]>() {
                @Override
                protected boolean removeEldestEntry(Map.Entry<Integer, String[]> eldest) {
                    // Keeps at most the 20 newest insertions: the 21st put evicts the oldest seq,
                    // after which /r reports gone for it.
                    return size() > 20;
                }
            };

    /** 同一时刻只允许一路文件上传 */
    private final AtomicBoolean uploading = new AtomicBoolean(false);

    public PhoneInputServer(String title, PhoneInputListener searchListener) {
        this(title, new InputStrings(), searchListener);
    }

    /**
     * A null strings argument falls back to the default texts and a null title to an empty one;
     * the listener is stored as given.
     */
    public PhoneInputServer(String title, InputStrings strings, PhoneInputListener searchListener) {
        this.strings = strings != null ? strings : new InputStrings();
        this.title = title != null ? title : "";
        this.searchListener = searchListener;
        // Each byte becomes two hex digits through the 0xFF mask, e.g. byte -1 gives "ff" rather
        // than a sign-extended value, so the token is always 10 chars.
        byte[] rnd = new byte[5];
        new SecureRandom().nextBytes(rnd);
        StringBuilder sb = new StringBuilder();
        for (byte b : rnd) {
            sb.append(String.format(Locale.US, "%02x", b & 0xFF));
        }
        this.token = sb.toString();
    }

    /** 依次尝试 8686 起的端口，都不行则用任意空闲端口。服务启动/已启动成功返回完整地址（含令牌），失败返回 null。 */
    public synchronized String start() {
        // Repeated calls while running reuse the existing socket and port.
        if (running && serverSocket != null) {
            return buildUrl();
        }
        // Without a LAN address no usable URL can be built, so no socket is opened.
        if (getLocalIp() == null) {
            return null;
        }
        ServerSocket ss = null;
        for (int i = 0; i < MAX_PORT_TRIES && ss == null; i++) {
            try {
                // A bind failure, such as a port already in use, just moves on to the next port.
                ss = new ServerSocket(DEFAULT_PORT + i);
            } catch (IOException ignored) {
                ss = null;
            }
        }
        if (ss == null) {
            try {
                // Port 0 lets the OS pick any free port; the real number is read back through
                // getLocalPort.
                ss = new ServerSocket(0);
            } catch (IOException e) {
                return null;
            }
        }
        this.serverSocket = ss;
        this.port = ss.getLocalPort();
        this.running = true;
        // The accept thread holds this socket rather than the field, so it ends when this socket
        // closes even if a later start installs another.
        final ServerSocket onSocket = ss;
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                acceptLoop(onSocket);
            }
        }, "PhoneInputServer");
        // Daemon threads do not keep the process alive.
        t.setDaemon(true);
        t.start();
        return buildUrl();
    }

    /** 设置自定义首页 HTML；其中的 {{K}} 会替换为令牌 */
    public void setCustomHtml(String html) {
        // The replacement happens per request in the GET / handler, so the page's own requests can
        // carry the token through {{K}}.
        customHtml = html;
    }

    /** 设置大文件上传配置；不调用则 POST /upf 返回 404。线程安全，可在 start 前/后调用 */
    public void setTransferConfig(TransferListener listener, File saveDir, long maxFileBytes) {
        this.transferListener = listener;
        this.saveDir = saveDir;
        this.maxFileSize = maxFileBytes;
    }

    /** 设置处理结果（供 /r 轮询）；线程安全，可在 start 前/后调用 */
    public void setResult(int seq, boolean ok, String text) {
        synchronized (responses) {
            // Overwrites the wait entry created when the upload got its seq; null text is stored
            // as empty so /r always emits a msg string. A seq that was evicted or never issued is
            // simply inserted as a new entry.
            responses.put(seq, new String[] { ok ? "ok" : "fail", text == null ? "" : text });
        }
    }

    /** 设置上传回调并启用 POST /up（否则该路由返回 404） */
    public void setUploadHandler(UploadListener listener, int maxBytes) {
        this.uploadListener = listener;
        // maxBytes is compared with the declared Content-Length, and larger bodies are refused
        // with 413 before any body byte is read.
        this.uploadMaxSize = maxBytes;
    }

    private String buildUrl() {
        // Looked up again at URL-building time, so the address reflects the current network state.
        String ip = getLocalIp();
        if (ip == null) {
            return null;
        }
        return "http://" + ip + ":" + port + "/?k=" + token;
    }

    public synchronized void stop() {
        // Cleared first so client threads and posted callbacks see the stop before the socket
        // closes.
        running = false;
        ServerSocket ss = serverSocket;
        serverSocket = null;
        if (ss != null) {
            try {
                // Closing makes the blocked accept throw, which ends acceptLoop.
                ss.close();
            } catch (IOException ignored) {
            }
        }
        // Drops callbacks still queued through mainHandler; callbacks posted through other
        // handlers, such as the upload-done one, are untouched.
        mainHandler.removeCallbacksAndMessages(null);
    }

    /** 取一个可用的局域网 IPv4（优先站内地址与常见 wlan/eth，排除蜂窝/隧道/虚拟网卡） */
    public static String getLocalIp() {
        // Non-site-local, non-link-local IPv4 on a wlan or eth interface, used only if no
        // site-local address turns up.
        String fallback = null;
        // First site-local IPv4 on any interface that passed the name filter but is not wlan or
        // eth.
        String plainFallback = null;
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (ni == null || !ni.isUp() || ni.isLoopback()) {
                    continue;
                }
                String name = ni.getName() == null ? "" : ni.getName().toLowerCase(Locale.US);
                // Interfaces with these name prefixes are skipped entirely, so their addresses
                // never become a result or a fallback.
                if (name.startsWith("rmnet") || name.startsWith("ccmni") || name.startsWith("p2p")
                        || name.startsWith("tun") || name.startsWith("dummy")) {
                    continue;
                }
                for (InetAddress addr : Collections.list(ni.getInetAddresses())) {
                    if (!(addr instanceof Inet4Address) || addr.isLoopbackAddress()) {
                        continue;
                    }
                    String ip = addr.getHostAddress();
                    if (addr.isSiteLocalAddress()
                            && (name.startsWith("wlan") || name.startsWith("eth"))) {
                        return ip;
                    }
                    if (addr.isSiteLocalAddress() && plainFallback == null) {
                        plainFallback = ip;
                    } else if (fallback == null && !addr.isLinkLocalAddress()) {
                        if (name.startsWith("wlan") || name.startsWith("eth")) {
                            fallback = ip;
                        }
                    }
                }
            }
        } catch (Throwable e) {
            // 枚举网卡失败时返回已找到的候选
        }
        // A site-local address on another interface beats a non-site-local one on wlan or eth;
        // null when neither was seen.
        if (plainFallback != null) {
            return plainFallback;
        }
        return fallback;
    }

    private void acceptLoop(ServerSocket on) {
        // Ends when stop clears running or closes this socket.
        while (running && !on.isClosed()) {
            final Socket client;
            try {
                client = on.accept();
            } catch (IOException e) {
                // accept throws once the socket is closed, which is how stop ends this loop.
                break;
            }
            Thread ct = new Thread(new Runnable() {
                @Override
                public void run() {
                    handleClient(client);
                }
            }, "PhoneInputClient");
            ct.setDaemon(true);
            ct.start();
        }
    }

    private void handleClient(Socket client) {
        try {
            // Short 8-second read timeout while reading headers; the upload routes raise it before
            // reading large bodies.
            client.setSoTimeout(8000);
            InputStream in = client.getInputStream();
            // null means the connection closed before sending a byte; the finally block still
            // closes the socket.
            String headBlock = readHeaderBlock(in);
            if (headBlock == null) {
                return;
            }
            String[] lines = headBlock.split("\r\n");
            // A request line such as "POST /q?k=... HTTP/1.1" splits into method, target and
            // version; the version is ignored.
            String[] reqLine = lines[0].split(" ");
            if (reqLine.length < 2) {
                return;
            }
            String method = reqLine[0];
            String pathQ = reqLine[1];
            long contentLength = 0;
            boolean ajax = false;
            // Header names match case-insensitively because the whole line is lowercased; a later
            // Content-Length line overrides an earlier one.
            for (int i = 1; i < lines.length; i++) {
                String low = lines[i].toLowerCase(Locale.US);
                if (low.startsWith("content-length:")) {
                    try {
                        // An unparsable value falls back to 0, which the body routes treat as
                        // empty.
                        contentLength = Long.parseLong(low.substring("content-length:".length()).trim());
                    } catch (NumberFormatException ignored) {
                        contentLength = 0;
                    }
                } else if (low.startsWith("x-requested-with:")) {
                    // Only the presence of the header matters; any value switches POST /q to a
                    // JSON reply.
                    ajax = true;
                }
            }
            // Clamps to int for the in-memory routes; a negative declared length stays negative
            // and is handled as empty downstream, while /upf gets the unclamped long.
            int bodyLen = (int) Math.min(Integer.MAX_VALUE, contentLength);
            String path = pathQ, query = "";
            // Only the first '?' splits; everything after it, including further '?', belongs to
            // the query.
            int qi = pathQ.indexOf('?');
            if (qi >= 0) {
                path = pathQ.substring(0, qi);
                query = pathQ.substring(qi + 1);
            }
            OutputStream out = client.getOutputStream();

            // Answered before the token check because browsers request it without the query
            // string.
            if ("/favicon.ico".equals(path)) {
                writeResponse(out, 404, "text/plain", "");
                return;
            }

            // A missing or undecodable k yields null, which never equals the token, so such
            // requests also get the expired page.
            if (!token.equals(getQueryParam(query, "k"))) {
                writeResponse(out, 403, "text/html; charset=utf-8", buildPage(null, true));
                return;
            }

            // 上传：原始二进制字节，无 multipart；kind 走 query
            if ("POST".equals(method) && "/up".equals(path)) {
                final UploadListener listener = uploadListener;
                if (listener == null) {
                    writeResponse(out, 404, "text/plain", "not found");
                    return;
                }
                // Checked before reading, so an oversized declaration is refused without consuming
                // the body; zero or negative lengths answer "empty".
                if (bodyLen <= 0 || bodyLen > uploadMaxSize) {
                    writeResponse(out, 413, "application/json; charset=utf-8",
                            bodyLen <= 0 ? "{\"ok\":false,\"err\":\"empty\"}" : "{\"ok\":false,\"err\":\"large\"}");
                    return;
                }
                // Allows a slower body transfer than the 8-second header timeout.
                client.setSoTimeout(30000);
                byte[] bytes = readBytes(in, bodyLen);
                // The stream ended early, so the partial data is dropped and no seq is issued.
                if (bytes.length < bodyLen) {
                    writeResponse(out, 400, "application/json; charset=utf-8", "{\"ok\":false,\"err\":\"short\"}");
                    return;
                }
                String kv = getQueryParam(query, "kind");
                final String kind = kv == null ? "" : kv;
                final int seq;
                // Issuing the seq and storing its wait entry under one lock means a /r poll for it
                // sees wait, not gone, until setResult or eviction.
                synchronized (responses) {
                    seq = ++requestSeq;
                    responses.put(seq, new String[] { "wait", "" });
                }
                final byte[] payload = bytes;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (running) {
                            listener.onUpload(seq, kind, payload);
                        }
                    }
                });
                // Replied right after posting; the client then polls /r?seq=N for the state the
                // listener reports through setResult.
                writeResponse(out, 200, "application/json; charset=utf-8",
                        "{\"ok\":true,\"seq\":" + seq + "}");
                return;
            }

            // 大文件上传：原始二进制，文件名走 query（UTF-8）
            if ("POST".equals(method) && "/upf".equals(path)) {
                handleFileUpload(client, in, out, query, contentLength);
                return;
            }

            // 结果轮询：/r?seq=N，无记录返回 state:gone
            if ("GET".equals(method) && "/r".equals(path)) {
                int seqQ = -1;
                String[] res = null;
                try {
                    // A missing seq makes parseInt throw on null and a non-number throws too; both
                    // land in the catch and report gone.
                    seqQ = Integer.parseInt(getQueryParam(query, "seq"));
                    synchronized (responses) {
                        res = responses.get(seqQ);
                    }
                } catch (Exception ignored) {
                    res = null;
                }
                // Example: after setResult(3, false, "bad"), a poll for seq 3 returns
                // {"state":"fail","msg":"bad"}.
                String json = res == null
                        ? "{\"state\":\"gone\"}"
                        : "{\"state\":\"" + res[0] + "\",\"msg\":\"" + escapeJson(res[1]) + "\"}";
                writeResponse(out, 200, "application/json; charset=utf-8", json);
                return;
            }

            if ("POST".equals(method) && "/q".equals(path)) {
                // At most 8192 body bytes are read as ISO-8859-1, keeping percent escapes intact
                // for getQueryParam to decode as UTF-8, e.g. q=caf%C3%A9 becomes café.
                String body = readBodyText(in, Math.min(bodyLen, BUFFER_SIZE));
                String qv = getQueryParam(body, "q");
                String q = qv == null ? "" : qv.trim();
                // Length counts UTF-16 chars of the trimmed text; e.g. with maxLength 60 a 75-char
                // query keeps its first 60.
                if (q.length() > strings.maxLength) {
                    q = q.substring(0, strings.maxLength);
                }
                // Blank or whitespace-only queries reach no listener but still get a reply.
                if (q.length() > 0) {
                    final String query0 = q;
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (running) {
                                searchListener.onSearch(query0);
                            }
                        }
                    });
                }
                if (ajax) {
                    writeResponse(
                            out,
                            200,
                            "application/json; charset=utf-8",
                            q.length() > 0 ? "{\"ok\":true}" : "{\"ok\":false}");
                } else {
                    // The path without script re-renders the page with the sent text filled in and
                    // confirmed.
                    writeResponse(out, 200, "text/html; charset=utf-8", buildPage(q, false));
                }
                return;
            }

            if ("GET".equals(method) && ("/".equals(path) || "/index.html".equals(path))) {
                // Posted before the page is written, so the listener hears of the page load even
                // if writing then fails.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (running) {
                            searchListener.onIndexOpened();
                        }
                    }
                });
                // Read once into a local so the null check and the replacement use the same value
                // even if setCustomHtml runs concurrently.
                String html = customHtml;
                writeResponse(
                        out,
                        200,
                        "text/html; charset=utf-8",
                        html != null ? html.replace("{{K}}", token) : buildPage(null, false));
                return;
            }

            // Also reached by known paths with the wrong method, e.g. GET /q.
            writeResponse(out, 404, "text/plain", "not found");
        } catch (Throwable e) {
            // 出错时直接关闭连接
        } finally {
            try {
                // Every route ends here, matching the Connection: close header that writeResponse
                // sends.
                client.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * lastSent is null for the plain page and holds the submitted text after a POST without
     * script; tokenExpired produces a short page with no form.
     */
    private String buildPage(String lastSent, boolean tokenExpired) {
        // Escaped once and used both in the title element and in the heading.
        String esc = escapeHtml(title);
        StringBuilder sb = new StringBuilder(3000);
        sb.append("<!DOCTYPE html><html><head><meta charset=\"utf-8\">");
        sb.append("<meta name=\"viewport\" content=\"width=device-width,initial-scale=1,");
        sb.append("maximum-scale=1,user-scalable=no\">");
        sb.append("<title>").append(esc).append("</title><style>");
        sb.append("*{box-sizing:border-box;-webkit-box-sizing:border-box}");
        sb.append("body{margin:0;background:#0E1116;color:#fff;font-family:sans-serif;")
                .append("padding:28px 20px}");
        sb.append("h1{font-size:22px;margin:0 0 6px}");
        sb.append(".sub{font-size:14px;color:rgba(255,255,255,.55);margin-bottom:22px}");
        sb.append("input{width:100%;height:52px;border:0;border-radius:12px;padding:0 14px;")
                .append("font-size:20px;color:#111;background:#fff;-webkit-appearance:none}");
        sb.append("button{width:100%;height:52px;margin-top:14px;border:0;border-radius:26px;")
                .append("background:#F5C451;color:#1A1405;font-size:19px;font-weight:bold;")
                .append("-webkit-appearance:none}");
        sb.append("#msg{margin-top:16px;font-size:15px;min-height:20px;color:#4ADE80}");
        sb.append(".err{color:#FF8A80 !important}");
        sb.append(".tip{margin-top:26px;font-size:13px;line-height:1.7;")
                .append("color:rgba(255,255,255,.45)}");
        sb.append("</style></head><body>");
        sb.append("<h1>").append(esc).append(" · 手机输入</h1>");
        if (tokenExpired) {
            // 二维码过期页：不给输入框，请用户回电视重新扫码
            return sb.append("<div class=\"sub\">").append(escapeHtml(strings.expiredText)).append("</div>")
                    .append("</body></html>").toString();
        }
        // The form action that follows carries the token, so both the full-page POST and the
        // script's request, which reads that attribute, send k.
        sb.append("<div class=\"sub\">").append(escapeHtml(strings.hintText)).append("</div>");
        // 表单直接 POST 到 /q（带令牌），无脚本时整页提交
        sb.append("<form id=\"f\" method=\"post\" action=\"/q?k=").append(token).append("\">")
                .append("<input id=\"q\" name=\"q\" type=\"").append(escapeHtml(strings.inputType))
                .append("\" maxlength=\"").append(strings.maxLength)
                .append("\" autocomplete=\"off\" autocapitalize=\"off\" placeholder=\"")
                .append(escapeHtml(strings.placeholder))
                .append("\" value=\"");
        // escapeHtml turns null into an empty string, so the plain page shows an empty field.
        sb.append(escapeHtml(lastSent)).append("\">");
        sb.append("<button type=\"submit\">").append(escapeHtml(strings.buttonText))
                .append("</button></form>");
        sb.append("<div id=\"msg\">");
        if (lastSent != null && lastSent.length() > 0) {
            sb.append("已发送到电视：").append(escapeHtml(lastSent));
        }
        sb.append("</div>");
        // Appended without escaping so tipHtml can carry markup such as br tags.
        sb.append("<div class=\"tip\">").append(strings.tipHtml).append("</div>");
        // 支持 XMLHttpRequest 时改为异步提交，结果显示在 #msg
        sb.append("<script>(function(){var f=document.getElementById('f'),")
                .append("q=document.getElementById('q'),m=document.getElementById('msg');")
                .append("if(!window.XMLHttpRequest)return;")
                .append("f.onsubmit=function(){var t=q.value.replace(/^\\s+|\\s+$/g,'');")
                .append("if(!t){q.focus();return false;}")
                .append("var x=new XMLHttpRequest();")
                .append("x.open('POST',f.getAttribute('action'),true);")
                .append("x.setRequestHeader('Content-Type','application/x-www-form-urlencoded');")
                .append("x.setRequestHeader('X-Requested-With','XMLHttpRequest');")
                .append("x.onreadystatechange=function(){")
                .append("if(x.readyState!=4)return;")
                .append("if(x.status==200){m.className='';m.innerHTML='';")
                .append("m.appendChild(document.createTextNode('已发送到电视：'+t));")
                .append("q.blur();}else{m.className='err';m.innerHTML='';")
                .append("m.appendChild(document.createTextNode(")
                .append("x.status==403?'二维码已失效，请在电视上重新扫码':'")
                .append(escapeJs(strings.failText))
                .append("'));}};")
                .append("x.send('q='+encodeURIComponent(t));return false;};")
                .append("})();</script>");
        // The script renders replies through createTextNode so typed text is not parsed as HTML; a
        // 403 shows a fixed expired message and any other non-200 status shows failText.
        sb.append("</body></html>");
        return sb.toString();
    }

    private static String escapeHtml(String s) {
        if (s == null) {
            return "";
        }
        // & is replaced first; otherwise the & of an inserted &lt; would become &amp;lt;.
        return s.replace("&", "&amp;").replace("<", "&lt;")
                .replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String escapeJs(String s) {
        if (s == null) {
            return "";
        }
        // Backslash goes first so backslashes added before quotes are not doubled; the result sits
        // in a single-quoted script literal, and < becomes \x3c so the text cannot form a closing
        // script tag.
        return s.replace("\\", "\\\\").replace("'", "\\'")
                .replace("<", "\\x3c");
    }

    /** 最小只 JSON 字符串转义 */
    private static String escapeJson(String s) {
        if (s == null) {
            return "";
        }
        StringBuilder b = new StringBuilder(s.length() + 8);
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            if (ch == '"' || ch == '\\') {
                b.append('\\').append(ch);
            } else if (ch == '\n') {
                b.append("\\n");
            } else if (ch < 0x20 || ch == '<' || ch == '>' || ch == '&') {
                b.append(String.format(Locale.US, "\\u%04x", (int) ch));
            } else {
                b.append(ch);
            }
        }
        return b.toString();
    }

    /** 系统语言简化为 zh/tw/en，跟随 APP 界面语言 */
    public static String getLanguage(Context context) {
        // Reads the configuration's primary locale field.
        Locale loc = context.getResources().getConfiguration().locale;
        if (loc == null) {
            return "zh";
        }
        // English wins regardless of country; other languages fall through to the country check.
        if ("en".equals(loc.getLanguage())) {
            return "en";
        }
        final String country = loc.getCountry();
        // Decided by country alone, e.g. zh_TW and fr_HK both give tw, while ja_JP gives zh.
        if ("TW".equals(country) || "HK".equals(country) || "MO".equals(country)) {
            return "tw";
        }
        return "zh";
    }

    private static String getQueryParam(String q, String key) {
        if (TextUtils.isEmpty(q)) {
            return null;
        }
        // The first matching pair wins, e.g. in "k=a&k=b" the key k gives a; a bare key with no
        // '=' yields the empty string.
        for (String pair : q.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq >= 0 ? pair.substring(0, eq) : pair;
            if (key.equals(name)) {
                try {
                    String v = eq >= 0 ? pair.substring(eq + 1) : "";
                    // URLDecoder turns '+' into a space and %XX runs into UTF-8 chars; a malformed
                    // escape such as "%G1" throws and yields null.
                    return URLDecoder.decode(v, "UTF-8");
                } catch (Exception e) {
                    return null;
                }
            }
        }
        return null;
    }

    /**
     * 读 assets/phone/{@code name} 并替换 {{APP}}、{{LANG}} 占位符；读失败返回 null。
     */
    public static String loadPage(Context context, String name, String appName) {
        String raw = readAsset(context, "phone/" + name);
        if (raw == null) {
            return null;
        }
        // Every {{APP}} gets the HTML-escaped app name and every {{LANG}} the zh, tw or en code.
        return raw.replace("{{APP}}", escapeHtml(appName)).replace("{{LANG}}", getLanguage(context));
    }

    /** 读取 assets 下原始文本；读不到/异常返回 null。 */
    public static String readAsset(Context context, String path) {
        InputStream in = null;
        try {
            in = context.getAssets().open(path);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[8 * 1024];
            int n;
            // The whole asset is buffered before decoding so multi-byte UTF-8 sequences split
            // across reads still decode correctly.
            while ((n = in.read(buf)) > 0) {
                bos.write(buf, 0, n);
            }
            return new String(bos.toByteArray(), "UTF-8");
        } catch (IOException e) {
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /** 按 Content-Length 从 body 读文本；length 为 header 声明字节数。 */
    private static String readBodyText(InputStream in, int length) throws IOException {
        // Zero or negative lengths read nothing, so the caller finds no q.
        if (length <= 0) {
            return "";
        }
        byte[] b = new byte[length];
        int n = 0;
        while (n < length) {
            int r = in.read(b, n, length - n);
            // End of stream before length bytes keeps only what arrived.
            if (r < 0) {
                break;
            }
            n += r;
        }
        return new String(b, 0, n, "ISO-8859-1");
    }

    /** 按 length 精确读 body（用于 /up 的二进制字节）；不足则返回已读部分 */
    private static byte[] readBytes(InputStream in, int length) throws IOException {
        // The caller has already bounded length by uploadMaxSize, so this allocation is limited by
        // that setting.
        byte[] b = new byte[length];
        int n = 0;
        while (n < length) {
            int r = in.read(b, n, length - n);
            if (r < 0) {
                break;
            }
            n += r;
        }
        // A short read returns a trimmed copy whose length the caller compares with the declared
        // size.
        if (n == length) {
            return b;
        }
        byte[] t = new byte[n];
        System.arraycopy(b, 0, t, 0, n);
        return t;
    }

    /** 读到 \r\n\r\n 为止的头部（含末尾空行），上限 BUFFER_SIZE */
    private static String readHeaderBlock(InputStream in) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // state counts how much of CR LF CR LF has matched: 0 none, 1 CR, 2 CR LF, 3 CR LF CR, 4
        // complete.
        int state = 0;
        // If 8192 bytes pass without a blank line, the partial block is returned and parsed like a
        // full header.
        while (bos.size() < BUFFER_SIZE) {
            int b = in.read();
            if (b < 0) {
                break;
            }
            bos.write(b);
            if (state == 0 || state == 2) {
                // Any other byte resets the match, e.g. "\r\nX" moves state to 1, 2, then back to
                // 0.
                state = (b == '\r') ? state + 1 : 0;
            } else if (state == 1 || state == 3) {
                state = (b == '\n') ? state + 1 : 0;
                if (state == 4) {
                    // Stops right at the blank line so body bytes stay in the stream for the route
                    // handlers.
                    break;
                }
            }
        }
        if (bos.size() == 0) {
            return null;
        }
        // Bytes map one-to-one to chars; non-ASCII path bytes stay percent-encoded until
        // getQueryParam.
        return new String(bos.toByteArray(), "ISO-8859-1");
    }

    /**
     * 处理大文件上传 {@code POST /upf?kind=&name=&k=}：name 为 UTF-8 urlencoded。
     * 字节流分块直接写到 saveDir/phone_&lt;seq&gt;_&lt;ts&gt;.part；未收满 Content-Length 时删除该文件。
     */
    private void handleFileUpload(Socket client, InputStream in, OutputStream out,
            String query, long contentLength) throws IOException {
        final TransferListener listener = transferListener;
        final File dir = saveDir;
        // Both must be set through setTransferConfig; until then the route answers like an unknown
        // path.
        if (listener == null || dir == null) {
            writeResponse(out, 404, "text/plain", "not found");
            return;
        }
        // The unclamped long length is compared here, so sizes beyond the int range pass when
        // maxFileSize allows them.
        if (contentLength <= 0 || contentLength > maxFileSize) {
            writeResponse(out, 413, "application/json; charset=utf-8",
                    contentLength <= 0 ? "{\"ok\":false,\"err\":\"empty\"}"
                            : "{\"ok\":false,\"err\":\"large\"}");
            return;
        }
        // Only the thread that flips the flag from false to true proceeds; a concurrent /upf gets
        // 409 busy until the finally block clears it.
        if (!uploading.compareAndSet(false, true)) {
            writeResponse(out, 409, "application/json; charset=utf-8",
                    "{\"ok\":false,\"err\":\"busy\"}");
            return;
        }

        String kv = getQueryParam(query, "kind");
        final String kind = kv == null ? "" : kv;
        // A name such as a%2Fb.mp4 decodes to a/b.mp4 and becomes a_b.mp4, and a missing name
        // becomes video; the name is only reported to the listener.
        String nv = getQueryParam(query, "name");
        // 文件名剥去路径分隔符
        final String name = (nv == null ? "video" : nv)
                .replace('/', '_').replace('\\', '_').trim();

        final int seq;
        // Shares the sequence counter and wait state with /up, so the client can poll /r with the
        // returned seq.
        synchronized (responses) {
            seq = ++requestSeq;
            responses.put(seq, new String[] { "wait", "" });
        }
        mainHandler.post(new Runnable() {
            @Override public void run() {
                if (running) {
                    listener.onUploadStart(seq, kind, name, contentLength);
                }
            }
        });

        File file = null;
        long received = 0;
        boolean ok = false;
        FileOutputStream fos = null;
        try {
            dir.mkdirs();
            // The name on disk comes from the seq and the current time, never from the client's
            // name.
            file = new File(dir, "phone_" + seq + "_" + System.currentTimeMillis() + ".part");
            fos = new FileOutputStream(file);
            client.setSoTimeout(30000);
            byte[] buf = new byte[64 * 1024];
            long last = 0;
            final long total = contentLength;
            // Stops early when stop clears running; received then falls short and the partial file
            // is deleted below.
            while (received < total && running) {
                // Never asks for more than the remaining declared bytes, so nothing past the body
                // is consumed.
                int n = in.read(buf, 0, (int) Math.min(buf.length, total - received));
                if (n < 0) {
                    break;
                }
                fos.write(buf, 0, n);
                received += n;
                // Example: with 64 KiB reads, the 16th read brings received to 1048576, which
                // posts progress and moves last there; the next post comes at 2097152 or later.
                if (received - last >= 1024 * 1024) {
                    last = received;
                    final long snapshot = received;
                    mainHandler.post(new Runnable() {
                        @Override public void run() {
                            if (running) {
                                listener.onUploadProgress(seq, snapshot, total);
                            }
                        }
                    });
                }
            }
            fos.close();
            // The file counts as complete only if exactly the declared bytes arrived.
            ok = (received == contentLength);
        } catch (IOException e) {
            // 读写出错：按未传完处理
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException ignored) {
                }
            }
            // Cleared in finally so any exit from the copy, including an exception, frees the slot
            // for the next upload.
            uploading.set(false);
        }

        final File fileFinal = ok ? file : null;
        // An incomplete transfer leaves no file behind; onUploadDone then receives null with the
        // received count.
        if (!ok && file != null) {
            file.delete();
        }
        final long recv = received;
        // If the server has stopped by the time this runs, no one receives the file, so it is
        // deleted. A separate handler is used so stop does not drop this callback.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override public void run() {
                if (running) {
                    listener.onUploadDone(seq, kind, fileFinal, name, recv);
                } else if (fileFinal != null) {
                    // 服务已停止，无人接收，删除文件
                    fileFinal.delete();
                }
            }
        });

        // The HTTP reply reflects only the transfer; the listener's verdict comes later through
        // setResult and /r.
        if (ok) {
            writeResponse(out, 200, "application/json; charset=utf-8",
                    "{\"ok\":true,\"seq\":" + seq + "}");
        } else {
            writeResponse(out, 400, "application/json; charset=utf-8",
                    "{\"ok\":false,\"err\":\"short\",\"seq\":" + seq + "}");
        }
    }

    private static void writeResponse(OutputStream out, int code, String contentType, String body)
            throws IOException {
        // Content-Length counts UTF-8 bytes, e.g. a body of 3 Chinese chars is 9 bytes, not 3.
        byte[] data = body.getBytes("UTF-8");
        String status;
        // Codes without a case, including 404, get the Not Found reason phrase.
        switch (code) {
            case 200:
                status = "OK";
                break;
            case 403:
                status = "Forbidden";
                break;
            case 413:
                status = "Payload Too Large";
                break;
            case 400:
                status = "Bad Request";
                break;
            case 409:
                status = "Conflict";
                break;
            default:
                status = "Not Found";
                break;
        }
        // With HTTP/1.0 and Connection: close the client reads the body up to Content-Length, and
        // handleClient closes the socket afterwards.
        String head = "HTTP/1.0 " + code + " " + status + "\r\n"
                + "Content-Type: " + contentType + "\r\n"
                + "Content-Length: " + data.length + "\r\n"
                + "Cache-Control: no-store\r\n"
                + "Connection: close\r\n\r\n";
        out.write(head.getBytes("ISO-8859-1"));
        out.write(data);
        out.flush();
    }
}
