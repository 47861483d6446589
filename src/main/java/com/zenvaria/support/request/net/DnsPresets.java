/*
 * Holds a fixed table of named DNS presets and turns a preset or a user-typed string into a
 * DnsResolver. The constructor used decides whether a Preset is UDP, with only servers set, or
 * DoH, with url and optional bootstrap IPs set. byId looks a preset up by id. create picks
 * DohResolver or UdpResolver from the doh flag. parseCustom accepts either an https URL or a list
 * of IPv4 addresses.
 */
package com.zenvaria.support.request.net;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import okhttp3.OkHttpClient;

/**
 * DNS 预设：国内/国外的 UDP 与 DoH 服务器。
 */
public final class DnsPresets {
    private DnsPresets() {}

    public static final class Preset {
        public final String id;
        public final boolean doh;
        /** 是否为境外服务器。 */
        public final boolean intl;
        final String[] servers;   // udp 预设用
        final String url;         // doh 预设用
        final String[] bootstrap; // doh 预设用

        /** UDP 预设。 */
        Preset(String id, boolean intl, String[] servers) {
            this.id = id; this.doh = false; this.intl = intl; this.servers = servers;
            this.url = null; this.bootstrap = null;
        }

        /** DOH 预设。 */
        Preset(String id, boolean intl, String url, String[] bootstrap) {
            this.id = id; this.doh = true; this.intl = intl; this.servers = null;
            this.url = url; this.bootstrap = bootstrap;
        }
    }

    /**
     * byId scans this array in order and returns the first exact match, so each id must appear
     * only once.
     */
    public static final Preset[] ALL = {
            new Preset("ali", false, ips("223.5.5.5", "223.6.6.6")),
            new Preset("tencent", false, ips("119.29.29.29", "182.254.116.116")),
            new Preset("114", false, ips("114.114.114.114", "114.114.115.115")),
            new Preset("baidu", false, ips("180.76.76.76")),
            new Preset("ali_doh", false, "https://dns.alidns.com/dns-query", ips("223.5.5.5", "223.6.6.6")),
            new Preset("tencent_doh", false, "https://doh.pub/dns-query", ips("1.12.12.12", "120.53.53.53")),
            // 没有引导 IP：DoH 主机名靠系统 DNS 解析
            new Preset("360_doh", false, "https://doh.360.cn/dns-query", null),
            new Preset("cloudflare", true, ips("1.1.1.1", "1.0.0.1")),
            new Preset("google", true, ips("8.8.8.8", "8.8.4.4")),
            new Preset("quad9", true, ips("9.9.9.9", "149.112.112.112")),
            new Preset("cloudflare_doh", true, "https://cloudflare-dns.com/dns-query", ips("1.1.1.1", "1.0.0.1")),
            new Preset("google_doh", true, "https://dns.google/dns-query", ips("8.8.8.8", "8.8.4.4")),
            new Preset("quad9_doh", true, "https://dns.quad9.net/dns-query", ips("9.9.9.9", "149.112.112.112")),
    };

    /**
     * Varargs helper that returns the very array it receives; it is used only to write the server
     * lists above.
     */
    private static String[] ips(String... s) {
        return s;
    }

    /**
     * Ids are compared exactly and case-sensitively. A null or unknown id yields null.
     */
    public static Preset byId(String id) {
        if (id == null) return null;
        for (Preset p : ALL) if (p.id.equals(id)) return p;
        return null;
    }

    /** 按预设建具体 resolver；DoH 用传入的 builder 建自己的 client。 */
    public static DnsResolver create(Preset p, OkHttpClient.Builder okb) {
        // For a DoH preset, DohResolver sets its own Dns and timeouts on the given builder before
        // building its client.
        return p.doh ? new DohResolver(p.url, p.bootstrap, okb) : new UdpResolver(p.servers);
    }

    /**
     * 解析用户自填方案。格式：
     * <ul>
     *   <li>{@code https://host/path} → DOH 方案，无引导 IP。</li>
     *   <li>IPv4 列表（逗号、全角逗号、分号或空白分隔）→ UDP 方案。</li>
     * </ul>
     * 无法解析时返 {@code null}；列表里有一个不是 IPv4 就整串作废。
     */
    public static DnsResolver parseCustom(String raw, OkHttpClient.Builder okb) {
        if (raw == null) return null;
        String s = raw.trim();
        if (s.isEmpty()) return null;
        // The scheme check ignores case. A URL that HttpUrl cannot parse makes the DohResolver
        // constructor throw IllegalArgumentException, which becomes null here.
        if (s.toLowerCase(Locale.US).startsWith("https://")) {
            try { return new DohResolver(s, null, okb); } catch (IllegalArgumentException e) { return null; }
        }
        List<String> ips = new ArrayList<>();
        // Input is split on runs of ASCII comma, full-width comma, semicolon or whitespace, so "a,
        // b;c" gives three tokens.
        for (String tok : s.split("[,，;\\s]+")) {
            // A leading full-width comma or semicolon survives trim and yields an empty first
            // token, which is skipped.
            if (tok.isEmpty()) continue;
            if (!DnsMessage.isIpv4(tok)) return null;
            ips.add(tok);
        }
        // Input made only of separators leaves ips empty, and the method returns null.
        return ips.isEmpty() ? null : new UdpResolver(ips.toArray(new String[0]));
    }
}
