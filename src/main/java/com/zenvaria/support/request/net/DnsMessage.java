/*
 * Builds and parses raw DNS wire-format messages for both the UDP and the DoH resolver. query
 * encodes a single recursive A question, and base64Url turns it into the form a DoH GET parameter
 * needs. parse walks the response header, the question section and the answer records, collecting
 * IN-class A addresses and their lowest TTL into a Result. skipName and u16 are the small readers
 * parse relies on. isIpLiteral and isIpv4 let callers skip DNS entirely for literal addresses.
 */
package com.zenvaria.support.request.net;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * DNS 报文构造 + 解析，UDP 与 DoH 两种传输共用。
 *
 * <p>只取应答里的 A 记录（IN 类）。
 */
public final class DnsMessage {
    private DnsMessage() {}

    /** URL 安全、不带填充的 base64。 */
    public static String base64Url(byte[] in) {
        final char[] A = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_".toCharArray();
        // Capacity is the unpadded output length: four characters per three bytes, rounded up, so
        // 5 bytes gives (20+2)/3 = 7 characters.
        StringBuilder sb = new StringBuilder((in.length * 4 + 2) / 3);
        int i = 0;
        // Each full 3-byte group is packed into 24 bits and split into four 6-bit indices into A.
        for (; i + 3 <= in.length; i += 3) {
            int v = ((in[i] & 0xff) << 16) | ((in[i + 1] & 0xff) << 8) | (in[i + 2] & 0xff);
            sb.append(A[(v >> 18) & 63]).append(A[(v >> 12) & 63]).append(A[(v >> 6) & 63]).append(A[v & 63]);
        }
        int rem = in.length - i;
        // A trailing single byte yields 2 characters and two bytes yield 3. No '=' padding is ever
        // appended.
        if (rem == 1) {
            int v = (in[i] & 0xff) << 16;
            sb.append(A[(v >> 18) & 63]).append(A[(v >> 12) & 63]);
        } else if (rem == 2) {
            int v = ((in[i] & 0xff) << 16) | ((in[i + 1] & 0xff) << 8);
            sb.append(A[(v >> 18) & 63]).append(A[(v >> 12) & 63]).append(A[(v >> 6) & 63]);
        }
        return sb.toString();
    }

    /** 是 IP 字面量就别查 DNS。 */
    public static boolean isIpLiteral(String host) {
        // Any host containing a colon is treated as an IPv6 literal without further checks.
        return isIpv4(host) || (host != null && host.indexOf(':') >= 0); // ipv6 字面量带冒号
    }

    public static boolean isIpv4(String h) {
        // split drops trailing empty strings, so "1.2.3.4." still gives four parts and passes.
        // "1.2.3" fails the count, and "1..2.3" fails on its empty part.
        String[] p = h == null ? new String[0] : h.split("\\.");
        if (p.length != 4) return false;
        for (String s : p) {
            // Limiting each part to three digits keeps parseInt in range. Each value must then be
            // at most 255, so 256 fails while a zero-padded part like 010 passes.
            if (s.isEmpty() || s.length() > 3 || !s.chars().allMatch(Character::isDigit)) return false;
            if (Integer.parseInt(s) > 255) return false;
        }
        return true;
    }

    /**
     * Locale.US keeps lowercasing independent of the device locale's special case rules.
     */
    static String lower(String s) {
        return s == null ? null : s.toLowerCase(Locale.US);
    }

    /** 编码一条查 A 记录的递归查询（RD=1），id 为事务 ID。 */
    public static byte[] query(String host, int id) throws IOException {
        ByteArrayOutputStream os = new ByteArrayOutputStream(64);
        // Only the low 16 bits of id are written, so id 0x12345 goes out as 0x2345.
        os.write((id >> 8) & 0xff); os.write(id & 0xff);
        os.write(0x01); os.write(0x00); // flags: RD
        os.write(0); os.write(1);       // QDCOUNT=1
        for (int i = 0; i < 6; i++) os.write(0); // AN/NS/AR = 0
        // One trailing dot is removed before splitting, so a fully qualified name does not produce
        // an empty last label. An empty label (as in "a..b") or one over 63 bytes fails with
        // IOException.
        for (String label : (host.endsWith(".") ? host.substring(0, host.length() - 1) : host).split("\\.")) {
            byte[] b = label.getBytes("US-ASCII");
            if (b.length == 0 || b.length > 63) throw new IOException("bad host: " + host);
            os.write(b.length); os.write(b, 0, b.length);
        }
        os.write(0); // 根
        os.write(0); os.write(1); // QTYPE=A
        os.write(0); os.write(1); // QCLASS=IN
        return os.toByteArray();
    }

    public static final class Result {
        public final List<InetAddress> addresses;
        public final long ttlSeconds;
        Result(List<InetAddress> a, long t) { addresses = a; ttlSeconds = t; }
    }

    /** 解析响应。expectedId 小于 0 时不校验事务 ID。 */
    public static Result parse(String host, byte[] buf, int len, int expectedId) throws IOException {
        // The 12-byte header must be present. A response without the QR bit, or with a nonzero
        // rcode such as 3, fails the whole parse instead of returning an empty Result.
        if (len < 12) throw new IOException("dns response too short");
        int id = u16(buf, 0);
        if (expectedId >= 0 && id != expectedId) throw new IOException("dns id mismatch");
        int flags = u16(buf, 2);
        if ((flags & 0x8000) == 0) throw new IOException("not a dns response");
        int rcode = flags & 0xf;
        if (rcode != 0) throw new IOException("dns rcode " + rcode);
        int qd = u16(buf, 4), an = u16(buf, 6);

        int p = 12;
        // Each question is skipped as its name plus 4 bytes of QTYPE and QCLASS.
        for (int i = 0; i < qd; i++) { p = skipName(buf, len, p); p += 4; } // QTYPE+QCLASS

        List<InetAddress> out = new ArrayList<>();
        long minTtl = Long.MAX_VALUE;
        for (int i = 0; i < an; i++) {
            p = skipName(buf, len, p);
            if (p + 10 > len) throw new IOException("dns truncated");
            int type = u16(buf, p);
            int klass = u16(buf, p + 2);
            // The TTL is assembled from two unsigned halves into a long, so a 32-bit value with
            // the top bit set stays positive.
            long ttl = ((long) u16(buf, p + 4) << 16) | u16(buf, p + 6);
            int rdlen = u16(buf, p + 8);
            int rd = p + 10;
            if (rd + rdlen > len) throw new IOException("dns truncated");
            // Only type 1, class 1 records with exactly 4 data bytes are kept. CNAME and other
            // records are stepped over using rdlen. Each InetAddress carries the queried host
            // name.
            if (type == 1 && klass == 1 && rdlen == 4) { // A + IN
                out.add(InetAddress.getByAddress(host, new byte[] {
                        buf[rd], buf[rd + 1], buf[rd + 2], buf[rd + 3] }));
                minTtl = Math.min(minTtl, ttl);
            }
            p = rd + rdlen;
        }
        // ttlSeconds is the smallest TTL among the kept A records, or 0 when none were found. For
        // example, TTLs 300 and 60 give 60.
        return new Result(out, out.isEmpty() ? 0 : minTtl);
    }

    /** 跳过一个名字；遇压缩指针直接停。有界，畸形报文不会死循环。 */
    private static int skipName(byte[] b, int len, int p) throws IOException {
        // At most 129 labels are examined. Running past len also ends the loop with an
        // IOException.
        for (int safety = 0; p < len && safety++ <= 128; ) {
            int l = b[p] & 0xff;
            if (l == 0) return p + 1;
            // A length byte with both top bits set starts a 2-byte compression pointer, which ends
            // the name; the pointer target is never followed.
            if ((l & 0xc0) == 0xc0) return p + 2;
            p += 1 + l;
        }
        throw new IOException("dns bad name");
    }

    /**
     * Reads a big-endian unsigned 16-bit value starting at p.
     */
    private static int u16(byte[] b, int p) {
        return ((b[p] & 0xff) << 8) | (b[p + 1] & 0xff);
    }
}
