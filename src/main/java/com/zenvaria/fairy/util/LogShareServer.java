/*
 * Serves the diagnostic log over plain HTTP on the local network. startServer binds the first free
 * port from 8696 upward and returns a URL that carries a random token, made once per instance. An
 * accept thread hands each connection to its own daemon thread. That thread reads the request head
 * and answers 403 when the token is missing, the exported bytes for /log.qtlog, and otherwise a
 * small page linking to that download. stopServer clears the running flag and closes the socket,
 * which ends the accept loop.
 */
package com.zenvaria.fairy.util;

import com.zenvaria.support.util.DiagLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.SecureRandom;
import java.util.Locale;

/**
 * 局域网日志下载服务：单独开一个端口，手机打开网页即可下载加密后的诊断日志。
 *
 * 链接里带随机 token，不带 token 的请求一律返回 403。
 */
public final class LogShareServer {
    /**
     * The ports tried are 8696 through 8705, one per attempt.
     */
    private static final int BASE_PORT = 8696;
    private static final int MAX_PORT_TRIES = 10;

    /** 随机访问令牌，URL 里带上才能访问。 */
    private final String token;

    public LogShareServer(LogExporter exporter) {
        this.exporter = exporter;
        // 每个实例生成一个新的随机 token
        byte[] b = new byte[5];
        // Five random bytes become ten lowercase hex characters.
        new SecureRandom().nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte v : b) {
            // Masking with 0xff turns a negative byte such as -1 into 255, so it prints as "ff"
            // rather than a sign-extended value.
            sb.append(String.format(Locale.US, "%02x", v & 0xff));
        }
        token = sb.toString();
    }

    /** 导出一份日志文件内容。每次下载调用一次，返回 null 表示导出失败。 */
    public interface LogExporter {
        byte[] export();
    }

    private final LogExporter exporter;

    private volatile boolean running;
    private volatile ServerSocket serverSocket;
    private int port;

    /** 下载时使用的文件名。 */
    private String getFileName() {
        return DiagnosticLogBuilder.buildFileName();
    }

    /**
     * 启动服务（已在运行则直接返回当前地址）。
     * 返回完整 URL，失败返回 null。
     */
    public synchronized String startServer() {
        // Repeated calls while running reuse the bound port and token instead of binding again.
        if (running && serverSocket != null) return getUrl();
        String ip = PhoneInputServer.getLocalIp();
        // Without a local IP no usable URL can be built, so nothing is bound.
        if (ip == null) return null;

        ServerSocket ss = null;
        // A port that fails to bind, for example because it is in use, is skipped; if all ten
        // fail, the method returns null and leaves the state unchanged.
        for (int i = 0; i < MAX_PORT_TRIES; i++) {
            try {
                ss = new ServerSocket(BASE_PORT + i);
                break;
            } catch (IOException ignored) {
            }
        }
        if (ss == null) return null;
        serverSocket = ss;
        port = ss.getLocalPort();
        running = true;

        final ServerSocket server = ss;
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                // The loop runs until stopServer clears the flag or closes the socket; closing
                // makes accept throw, which breaks the loop.
                while (running && !server.isClosed()) {
                    try {
                        Socket client = server.accept();
                        // Each client gets its own thread, so a slow download does not hold up
                        // accepting other connections.
                        Thread wt = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                handleClient(client);
                            }
                        }, "LogShareClient");
                        wt.setDaemon(true);
                        wt.start();
                    } catch (IOException e) {
                        break;
                    }
                }
            }
        }, "LogShareServer");
        t.setDaemon(true);
        t.start();

        DiagLog.log("diag",
                "导出日志网页已打开，端口 " + port);

        return getUrl();
    }

    public synchronized void stopServer() {
        running = false;
        ServerSocket s = serverSocket;
        serverSocket = null;
        if (s != null) try { s.close(); } catch (IOException ignored) {}
    }

    /**
     * Re-reads the local IP on each call, so the URL follows an address change while the port and
     * token stay fixed.
     */
    public String getUrl() {
        String ip = PhoneInputServer.getLocalIp();
        if (ip == null) return null;
        return "http://" + ip + ":" + port + "/?k=" + token;
    }

    private void handleClient(Socket client) {
        try {
            // With an 8 second read timeout, a silent client throws and is closed instead of
            // holding its thread.
            client.setSoTimeout(8000);
            InputStream in = client.getInputStream();
            String head = readRequestHead(in);
            if (head == null) { close(client); return; }
            // Only the request line is used; for example, "GET /log.qtlog?k=abc HTTP/1.1" gives
            // the path "/log.qtlog?k=abc".
            String firstLine = head.split("\r\n")[0];
            String[] parts = firstLine.split(" ");
            if (parts.length < 2) { close(client); return; }
            String path = parts[1];

            OutputStream out = client.getOutputStream();
            // The token is matched anywhere in the path, not only as the value of the k parameter.
            if (!path.contains("k=" + token)) {
                writeResponse(out, 403, "text/plain; charset=utf-8",
                        "403".getBytes("UTF-8"), null);
                close(client); return;
            }

            if (path.startsWith("/log.qtlog")) {
                byte[] data = exporter == null ? null : exporter.export();
                if (data == null) {
                    writeResponse(out, 500, "text/plain; charset=utf-8",
                            "export failed".getBytes("UTF-8"), null);
                } else {
                    String fileName = getFileName();
                    // Size is shown in whole KB by integer division, so 5000 bytes shows as 4 KB.
                    DiagLog.log("diag",
                            "手机扫码下载日志 " + fileName + "（" + data.length / 1024 + " KB，已加密）");
                    writeResponse(out, 200, "application/octet-stream", data, fileName);
                }
            } else {
                // The page's download link repeats the token, so the follow-up request passes the
                // check above.
                String html =
                        "<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
                                + "<meta name=\"viewport\" content=\"width=device-width,initial-scale=1\">"
                                + "<title>晴天TV 诊断日志</title>"
                                + "<style>body{margin:0;font-family:sans-serif;background:#111;color:#eee}"
                                + "header{position:sticky;top:0;background:#222;padding:12px 14px}"
                                + "a.b{display:inline-block;background:#f5c04a;color:#111;padding:10px 16px;"
                                + "border-radius:20px;text-decoration:none;font-weight:bold;margin:4px 8px 4px 0}"
                                + "p{margin:6px 0;font-size:13px;color:#aaa}"
                                + "pre{white-space:pre-wrap;word-break:break-all;font-size:11px;padding:10px 14px;margin:0}"
                                + "</style></head><body><header>"
                                + "<a class=\"b\" href=\"/log.qtlog?k=" + token + "\" download=\"" + getFileName()
                                + "\">下载日志文件</a>"
                                + "<p>下载后把文件原样发给客服。</p>"
                                + "<p>文件已加密，只有客服能打开，手机上打不开是正常的。</p></header></body></html>";
                writeResponse(out, 200, "text/html; charset=utf-8",
                        html.getBytes("UTF-8"), null);
            }
        } catch (Throwable ignored) {
        } finally {
            // Any failure, including a read timeout, is swallowed above, and the socket is closed
            // here either way.
            close(client);
        }
    }

    private static void close(Socket s) {
        try { s.close(); } catch (IOException ignored) {}
    }

    /**
     * Reads byte by byte up to the blank line that ends the headers. It returns null past 8192
     * bytes, or when the stream ends before any byte arrives. crlf counts consecutive CR or LF
     * bytes, so "\r\n\r\n" reaches 4. A client using bare LF stops once the buffer ends with
     * "\n\n".
     */
    private static String readRequestHead(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        int ch, crlf = 0;
        while ((ch = in.read()) != -1) {
            buf.write(ch);
            if (buf.size() > 8192) return null;
            if (ch == '\r' || ch == '\n') crlf++; else crlf = 0;
            if (crlf >= 4) break;
            if (crlf >= 2 && ch == '\n') {
                String s = new String(buf.toByteArray(), "ISO-8859-1");
                if (s.endsWith("\n\n")) break;
            }
        }
        if (buf.size() == 0) return null;
        return new String(buf.toByteArray(), "ISO-8859-1");
    }

    private static void writeResponse(OutputStream out, int code, String ct,
                                      byte[] body, String filename) throws IOException {
        // Any code other than 200 and 403 gets the text Error, so 500 is sent as "500 Error".
        String status = code == 200 ? " OK" : (code == 403 ? " Forbidden" : " Error");
        StringBuilder h = new StringBuilder();
        // HTTP/1.0 with Connection: close matches the one-response-per-connection handling.
        // Content-Length comes from the byte array, not from the string.
        h.append("HTTP/1.0 ").append(code).append(status).append("\r\n");
        h.append("Content-Type: ").append(ct).append("\r\n");
        h.append("Content-Length: ").append(body.length).append("\r\n");
        h.append("Cache-Control: no-store\r\n");
        if (filename != null) {
            h.append("Content-Disposition: attachment; filename=\"").append(filename).append("\"\r\n");
        }
        h.append("Connection: close\r\n\r\n");
        // Headers are written as ISO-8859-1, then the raw body follows.
        out.write(h.toString().getBytes("ISO-8859-1"));
        out.write(body);
        out.flush();
    }
}
