/*
 * Resolves A records over DNS-over-HTTPS GET, using an OkHttp client built once in the
 * constructor. The constructor parses the endpoint URL and installs a Dns on the given builder.
 * That Dns answers IP literals directly, maps the DoH host to its bootstrap IPs, and otherwise
 * tries system DNS with a UDP fallback. The constructor then sets 4-second timeouts and builds the
 * client. resolve encodes a query with DnsMessage, sends it as the dns parameter and parses the
 * binary reply.
 */
package com.zenvaria.support.request.net;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Dns;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * DoH (RFC 8484) GET 变体：{@code url?dns=<base64url(DNS 报文)>}，
 * {@code Accept: application/dns-message}。
 *
 * <p>DoH 主机名优先用引导 IP；其余主机名走系统 DNS，失败再用 UDP 兜底。
 */
public final class DohResolver implements DnsResolver {
    /** 系统 DNS 解析失败时的兜底 UDP 解析。 */
    private static final UdpResolver BOOTSTRAP_FALLBACK = new UdpResolver("223.5.5.5", "8.8.8.8");

    private final HttpUrl url;
    private final OkHttpClient client;

    public DohResolver(String dohUrl, String[] bootstrap, OkHttpClient.Builder okb) {
        this.url = HttpUrl.parse(dohUrl);
        // HttpUrl.parse returns null for anything it cannot read as an http or https URL.
        // DnsPresets.parseCustom turns the resulting exception into null.
        if (this.url == null) throw new IllegalArgumentException("bad doh url: " + dohUrl);
        final String dohHost = this.url.host();
        // This replaces any Dns already set on okb. Because the builder itself is changed, any
        // other client later built from it gets this Dns as well.
        okb.dns(new Dns() {
            @Override public List<InetAddress> lookup(String host) throws UnknownHostException {
                if (DnsMessage.isIpLiteral(host)) {
                    List<InetAddress> out = new ArrayList<>();
                    out.add(InetAddress.getByName(host));
                    return out;
                }
                // Bootstrap IPs apply only to the DoH host, compared ignoring case. With null or
                // empty bootstrap, as for custom URLs, that host falls through to system DNS.
                if (host.equalsIgnoreCase(dohHost) && bootstrap != null && bootstrap.length > 0) {
                    // 保留原始 hostname：SNI 和证书名校验仍按它来
                    List<InetAddress> out = new ArrayList<>();
                    for (String ip : bootstrap)
                        out.add(InetAddress.getByAddress(host, InetAddress.getByName(ip).getAddress()));
                    return out;
                }
                try {
                    return Dns.SYSTEM.lookup(host);
                } catch (UnknownHostException e) {
                    try {
                        // The UDP fallback runs only after system DNS throws. An empty answer or
                        // an IOException from it rethrows the original UnknownHostException.
                        List<InetAddress> alt = BOOTSTRAP_FALLBACK.resolve(host).addresses;
                        if (!alt.isEmpty()) return alt;
                    } catch (IOException ignore) {}
                    throw e;
                }
            }
        });
        this.client = okb
                .connectTimeout(4, TimeUnit.SECONDS)
                .readTimeout(4, TimeUnit.SECONDS)
                .writeTimeout(4, TimeUnit.SECONDS)
                .build();
    }

    @Override
    public DnsMessage.Result resolve(String host) throws IOException {
        byte[] query = DnsMessage.query(host, 0); // 事务 ID 固定 0，解析时不校验
        HttpUrl u = url.newBuilder().addQueryParameter("dns", DnsMessage.base64Url(query)).build();
        Request req = new Request.Builder()
                .url(u)
                .header("Accept", "application/dns-message")
                .build();
        Response resp = client.newCall(req).execute();
        ResponseBody body = resp.body();
        // The finally block closes the body on every path, including the non-200 throw and a parse
        // failure.
        try {
            if (resp.code() != 200) throw new IOException("doh http " + resp.code());
            byte[] buf = body.bytes();
            return DnsMessage.parse(host, buf, buf.length, -1);
        } finally {
            try { body.close(); } catch (Exception ignore) {}
        }
    }
}
