/*
 * Resolves host names for OkHttp through one shared singleton. The resolver depends on the mode:
 * plain system lookup, the preset picked by the auto speed test, a custom resolver spec, or any
 * other mode string, which is used as a preset id. lookup returns IP literals directly. Otherwise
 * it fails fast while the network is judged down, and tries the primary resolver in resolveBase,
 * which keeps a TTL cache and falls back to system lookup. If that throws, or every IP it returns
 * is marked bad, alternates queries the backup resolvers in parallel. Healthy IPs are ordered
 * ahead of bad ones. Settings persist to SharedPreferences only after init has run.
 */
package com.zenvaria.support.request.net;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.Dns;

/** Single DNS source for OkHttp clients and P2P. Default mode = SYSTEM (plain system lookup). */
public final class AppDns implements Dns {

    /**
     * These three mode values have special handling. activeResolver treats any other mode string
     * as a preset id.
     */
    public static final String MODE_SYSTEM = "system";
    public static final String MODE_AUTO   = "auto";
    public static final String MODE_CUSTOM = "custom";

    /**
     * markBad applies this window, and re-marking an IP extends it. An IP marked at t=0 counts as
     * bad until t=600000 ms.
     */
    private static final long BAD_IP_MS      = 10 * 60 * 1000L;   // 坏 IP 标记 10 分钟内排到后面
    private static final long FAIL_BACKOFF_MS = 30 * 1000L;        // 解析失败熔断 30 秒后再试
    private static final long AUTO_RETEST_MS = 24 * 60 * 60 * 1000L; // 自动模式结果缓存 24 小时
    private static final long ALT_CACHE_MS   = 5 * 60 * 1000L;       // 备用解析结果缓存 5 分钟
    private static final long ALT_RETRY_MS   = 60 * 1000L;           // 同一域名备用解析 60 秒内只尝试一次
    private static final long SYSTEM_WAIT_MS = 5 * 1000L;            // 系统解析最长等待
    /**
     * The limit covers the whole parallel round, not each resolver separately.
     */
    private static final long ALT_WAIT_MS    = 5 * 1000L;            // 整个备用解析总等待上限（并发查询）
    // 连续两次不同域名都"慢失败"则判定网络异常断开，熔断此时间内一律报错（秒失败，免得每次白等）。
    private static final long SLOW_FAIL_MS   = 3 * 1000L;            // 单次解析超过此耗时才算"慢"
    private static final long FAIL_WINDOW_MS = 30 * 1000L;           // 慢解析记录的有效窗口
    /**
     * Example: host a fails slowly at t=100 s and host b fails slowly at t=120 s. The gap is under
     * the 30 s window, so every non-literal lookup fails fast until t=135 s. Two slow failures of
     * the same host never trip this.
     */
    private static final long NET_DOWN_MS    = 15 * 1000L;           // 触发后网络异常断开熔断时长
    private static final int  CONNECT_TEST_MS = 3000;            // 测速: TCP 连通超时

    /**
     * Each id is built through resolverFor. An id equal to the current primary resolver is skipped
     * during a round.
     */
    private static final String[] ALTERNATES =
            {"ali_doh", "cloudflare_doh", "tencent"};            // 备用补救源，并发查询

    private static final AppDns INSTANCE = new AppDns();

    public static AppDns get() { return INSTANCE; }

    /**
     * An empty autoPick means auto mode has no pick yet, so activeResolver returns null and
     * lookups use the system resolver.
     */
    private volatile String mode = MODE_SYSTEM;
    private volatile String custom = "";
    private volatile String autoPick = "";
    private volatile long autoAt;
    /**
     * Stops autoTestAsync from starting a second test while one is still running. The test thread
     * clears it when it finishes.
     */
    private volatile boolean autoTesting;

    // 测速用的测试域名（init 时传入，由使用方提供）
    private volatile String[] testHosts = new String[0];

    /**
     * Until this time, resolveBase skips the active resolver and uses system lookup. Both setMode
     * and applyAutoResults reset it.
     */
    private volatile long failUntil;          // 解析失败熔断截止时间
    private volatile String lastSlowFailHost;     // 上一次"慢失败"的域名
    private volatile long lastSlowFailAt;         // 上一次慢失败的时刻
    private volatile long netDownUntil;           // 网络异常断开熔断截止（命中后秒失败）

    /**
     * Stays null until init. Until then mode changes work in memory but are not saved.
     */
    private SharedPreferences prefs;
    /**
     * Memoizes built resolvers by key. The custom entry is dropped whenever the custom spec
     * changes, so it is reparsed on next use.
     */
    private final Map<String, DnsResolver> resolvers = new ConcurrentHashMap<>();
    /**
     * Primary-resolver results, keyed by lowercase host. Expired entries stay in the map and are
     * ignored.
     */
    private final Map<String, CacheEntry> cache = new ConcurrentHashMap<>();
    private final Map<String, Long> badIps = new ConcurrentHashMap<>();   // "host|ip" -> 失效截止

    // 备用补救的独立缓存：不写 cache、不触发 change listener
    private final Map<String, CacheEntry> altCache = new ConcurrentHashMap<>();
    private final Map<String, Long> altTriedAt = new ConcurrentHashMap<>(); // host -> 上次备用解析时刻

    // 解析查询线程池（守护线程，空闲回收）
    private static final java.util.concurrent.ExecutorService LOOKUP_POOL =
            java.util.concurrent.Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "app-dns-lookup");
                t.setDaemon(true);
                return t;
            });

    /**
     * Only setMode runs this; applyAutoResults does not.
     */
    private volatile Runnable changeListener;

    /** Initialize once. testHosts: caller-provided host names for speed test. */
    public synchronized void init(Context context, String[] testHosts) {
        // Uses the application context so the stored preferences do not hold a reference to an
        // Activity.
        prefs = context.getApplicationContext().getSharedPreferences("net_config", Context.MODE_PRIVATE);
        mode = prefs.getString("dns_mode", MODE_SYSTEM);
        custom = prefs.getString("dns_custom", "");
        autoPick = prefs.getString("dns_auto_pick", "");
        autoAt = prefs.getLong("dns_auto_at", 0);
        // A null argument becomes an empty array, and with no test hosts test() reports every
        // resolver as unavailable (-1).
        this.testHosts = testHosts != null ? testHosts : new String[0];
    }

    public void setChangeListener(Runnable listener) { this.changeListener = listener; }
    public String getMode() { return mode; }
    public String getCustom() { return custom; }
    public String getAutoPick() { return autoPick; }
    public boolean isActive() { return activeResolver() != null; }

    public synchronized void setMode(String newMode, String newCustom) {
        // A null mode falls back to system. A null newCustom keeps the previous custom spec and
        // its cached resolver.
        mode = newMode == null ? MODE_SYSTEM : newMode;
        if (newCustom != null) {
            custom = newCustom.trim();
            resolvers.remove(MODE_CUSTOM);
        }
        // The cache and backoff are cleared so the new resolver is used on the very next lookup,
        // not after old entries expire.
        cache.clear();
        failUntil = 0;
        if (prefs != null) {
            prefs.edit().putString("dns_mode", mode).putString("dns_custom", custom).apply();
        }
        if (changeListener != null) changeListener.run();
        // A test is forced only when nothing has been picked yet. Otherwise autoTestAsync retests
        // only if the last pick is older than 24 h.
        if (MODE_AUTO.equals(mode)) autoTestAsync(autoPick.isEmpty());
    }

    /**
     * Returns null to mean system lookup, both in system mode and in auto mode before any pick
     * exists.
     */
    private DnsResolver activeResolver() {
        String m = mode;
        if (MODE_SYSTEM.equals(m)) return null;
        if (MODE_AUTO.equals(m)) return autoPick.isEmpty() ? null : resolverFor(autoPick);
        return resolverFor(m); // custom -> CUSTOM, preset -> id
    }

    /**
     * Builds a resolver lazily and memoizes it. A null result is not stored, so an unknown or
     * unparsable key is retried on every call.
     */
    public DnsResolver resolverFor(String key) {
        if (key == null) return null;
        DnsResolver r = resolvers.get(key);
        if (r != null) return r;
        if (MODE_CUSTOM.equals(key)) {
            r = DnsPresets.parseCustom(custom, dohBuilder());
        } else {
            DnsPresets.Preset p = DnsPresets.byId(key);
            r = (p != null) ? DnsPresets.create(p, dohBuilder()) : null;
        }
        if (r != null) resolvers.put(key, r);
        return r;
    }

    @Override
    public List<InetAddress> lookup(String host) throws UnknownHostException {
        List<InetAddress> result = lookupInner(host);
        RouterProxy.note(host, result); // 记录最近解析结果
        return result;
    }

    private List<InetAddress> lookupInner(String host) throws UnknownHostException {
        if (host == null) throw new UnknownHostException("null");
        // IP literals skip caches, bad-IP ordering and the network-down check entirely.
        if (DnsMessage.isIpLiteral(host)) return Collections.singletonList(InetAddress.getByName(host));

        String key = DnsMessage.lower(host);
        long now = System.currentTimeMillis();
        // While the network is judged down, only unexpired entries in the primary cache or the
        // alternate cache are served. Anything else throws at once.
        if (now < netDownUntil) { // 网络异常断开熔断期内：秒失败（优先复用已有缓存）
            CacheEntry ce = cache.get(key);
            if (ce != null && ce.expireAt > now) return order(key, ce.addresses);
            CacheEntry ae = altCache.get(key);
            if (ae != null && ae.expireAt > now) return order(key, ae.addresses);
            throw new UnknownHostException(host + ": network looks down");
        }
        List<InetAddress> result;
        try {
            result = resolveBase(host); // 主解析（系统/用户，内部缓存+失败熔断）
            // Any successful primary resolution clears the network-down state.
            netDownUntil = 0;           // 主 DNS 解析成功：网络恢复，清除异常断开标志
        } catch (UnknownHostException e) {
            // 主 DNS 失败 -> 走备用补救
            List<InetAddress> alt = alternates(key, host);
            if (!alt.isEmpty()) {
                netDownUntil = 0;       // 主 DNS 异常但走备用解析成功：不算网络断开
                new StringBuilder().append(host).append(": current dns failed, use alternate ").append(alt).toString();
                return alt;
            }
            // 备用补救也失败 -> 真解析失败。慢失败累计判风暴
            long t1 = System.currentTimeMillis();
            // Slowness is measured from the start of this lookup, so it includes both the primary
            // attempt and the alternate round.
            if (t1 - now >= SLOW_FAIL_MS) {
                if (lastSlowFailHost != null && !lastSlowFailHost.equals(key)
                        && (t1 - lastSlowFailAt) < FAIL_WINDOW_MS) { // 30s 内第二个域名也慢失败：判风暴
                    netDownUntil = t1 + NET_DOWN_MS;
                    new StringBuilder().append(host).append(": all dns timed out, treat network as down for ")
                            .append(NET_DOWN_MS / 1000).append("s").toString();
                }
                lastSlowFailHost = key;
                lastSlowFailAt = t1;
            }
            // The primary resolver's exception is rethrown, not any error from the alternates.
            throw e;
        }

        // An empty result is returned as is. Only a non-empty result whose IPs are all marked bad
        // triggers the alternate round.
        if (!result.isEmpty() && allBad(key, result)) {
            // 全部 IP 已失效：走备用补救拿到新候选，原结果留在末尾兜底
            List<InetAddress> alt = alternates(key, host);
            List<InetAddress> merged = new ArrayList<>();
            // Alternate addresses go first and duplicates are dropped. The bad original IPs stay
            // at the end as a last resort when the alternates return nothing.
            for (InetAddress a : alt) if (!merged.contains(a)) merged.add(a);
            for (InetAddress a : result) if (!merged.contains(a)) merged.add(a); // 补救失败/已失效：本地兜底
            result = merged;
        }
        return order(key, result);
    }

    /** 主解析失败或全部 IP 失效时的备用补救：并发查询备用源（跳过当前主模式所用源），
     *  结果独立短缓存(altCache)，同一域名 60s 内只尝试一次；不改 failUntil、不触发 listener。 */
    private List<InetAddress> alternates(String key, String host) {
        long now = System.currentTimeMillis();
        CacheEntry alive = altCache.get(key);
        // A cached alternate result is filtered again, so IPs marked bad since it was cached are
        // left out. The result can even be empty.
        if (alive != null && alive.expireAt > now) return goodOnly(key, alive.addresses);
        Long triedAt = altTriedAt.get(key);
        // The attempt time is recorded even when the round succeeds. Within 60 s of an attempt,
        // only an unexpired cached result prevents an immediate empty return.
        if (triedAt != null && now - triedAt < ALT_RETRY_MS) return Collections.emptyList();
        altTriedAt.put(key, now);
        // 并行查所有备用源，整体限时 5s，第一个拿到可用结果即返回。
        String pref = MODE_AUTO.equals(mode) ? autoPick : mode; // 主模式，仅用于从备用列表中剔除
        List<String> names = new ArrayList<>();
        List<java.util.concurrent.Future<List<InetAddress>>> futs = new ArrayList<>();
        for (String id : ALTERNATES) {
            if (id.equals(pref)) continue;
            DnsResolver r = resolverFor(id);
            if (r == null) continue;
            names.add(id);
            futs.add(LOOKUP_POOL.submit(() -> r.resolve(host).addresses));
        }
        // 轮询所有 future，第一个"返回非空且可用"的立即采纳；超时前没人这样就放弃。
        long endAt = System.currentTimeMillis() + ALT_WAIT_MS;
        // Completed futures are checked in list order, so when several are finished in the same
        // pass, the first in ALTERNATES order wins.
        boolean[] done = new boolean[futs.size()];
        int remaining = futs.size();
        while (remaining > 0 && System.currentTimeMillis() < endAt) {
            for (int i = 0; i < futs.size(); i++) {
                if (done[i] || !futs.get(i).isDone()) continue;
                done[i] = true; remaining--;
                try {
                    List<InetAddress> got = futs.get(i).get();
                    List<InetAddress> ok = goodOnly(key, got);
                    if (!ok.isEmpty()) {
                        // The unfiltered list is cached, and goodOnly is applied again on each
                        // read.
                        altCache.put(key, new CacheEntry(got, System.currentTimeMillis() + ALT_CACHE_MS));
                        new StringBuilder().append(host).append(": alternate dns ").append(names.get(i))
                                .append(" -> ").append(ok).toString();
                        return ok; // 第一个成功即采纳，剩余任务不再等（守护池，不阻塞进程）
                    }
                } catch (Exception e) {
                    new StringBuilder().append("alternate ").append(names.get(i))
                            .append(" for ").append(host).append(" failed: ").append(e).toString();
                }
            }
            // The loop polls every 30 ms. An interrupt restores the thread's flag and ends the
            // round with no result.
            if (remaining > 0) { try { Thread.sleep(30); } catch (InterruptedException ie) { Thread.currentThread().interrupt(); break; } }
        }
        if (remaining > 0) new StringBuilder().append("alternate dns for ").append(host).append(" timed out").toString();
        // An empty list covers a timeout, every resolver failing or returning only bad IPs, and
        // having no eligible resolvers. Unfinished futures are left running.
        return Collections.emptyList();
    }

    private List<InetAddress> resolveBase(String host) throws UnknownHostException {
        DnsResolver r = activeResolver();
        // System lookup is used when no resolver is active or while the failure backoff is in
        // effect.
        if (r == null || System.currentTimeMillis() < failUntil) return systemLookup(host);
        String key = DnsMessage.lower(host);
        CacheEntry ce = cache.get(key);
        long now = System.currentTimeMillis();
        if (ce != null && ce.expireAt > now) return ce.addresses;
        try {
            DnsMessage.Result res = r.resolve(host);
            if (!res.addresses.isEmpty()) {
                // The TTL is clamped to 60–1800 s. For example, 30 becomes 60 s, 300 stays 300 s,
                // and 86400 becomes 1800 s.
                long ttl = Math.max(60, Math.min(1800, res.ttlSeconds)) * 1000L;
                cache.put(key, new CacheEntry(res.addresses, now + ttl));
                return res.addresses;
            }
            // An empty answer falls back to system lookup without starting the backoff.
            new StringBuilder().append("no A record for ").append(host).append(", use system dns").toString();
        } catch (Exception e) {
            // An exception from the resolver sends this lookup, and all lookups for the next 30 s,
            // to system lookup.
            failUntil = System.currentTimeMillis() + FAIL_BACKOFF_MS;
            new StringBuilder().append("resolve ").append(host).append(" failed (").append(e)
                    .append("), use system dns").toString();
        }
        return systemLookup(host);
    }

    /**
     * Runs Dns.SYSTEM on the pool and waits at most 5 s for it. Every failure is reported as
     * UnknownHostException.
     */
    private static List<InetAddress> systemLookup(String host) throws UnknownHostException {
        // 系统解析也可能不响应：放线程池里等，最多 SYSTEM_WAIT_MS 就放弃
        java.util.concurrent.Future<List<InetAddress>> f = LOOKUP_POOL.submit(() -> Dns.SYSTEM.lookup(host));
        try {
            return f.get(SYSTEM_WAIT_MS, java.util.concurrent.TimeUnit.MILLISECONDS);
        } catch (java.util.concurrent.ExecutionException e) {
            Throwable c = e.getCause();
            // An UnknownHostException from the worker is rethrown as is. Any other cause is
            // wrapped, with the original kept as its cause.
            if (c instanceof UnknownHostException) throw (UnknownHostException) c;
            UnknownHostException ex = new UnknownHostException(host + ": " + c);
            ex.initCause(c);
            throw ex;
        } catch (java.util.concurrent.TimeoutException e) {
            // cancel(true) interrupts the worker thread; the blocking lookup itself may keep
            // going.
            f.cancel(true);
            throw new UnknownHostException(host + ": system dns timeout");
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new UnknownHostException(host + ": interrupted");
        }
    }

    // ---------- bad-IP blacklist & ordering ----------

    /** 把 host 上出错的 IP 标记为失效，后续解析排到后面、全坏触发备用补救 */
    public void markBad(String host, InetAddress ip) {
        // A bad-IP key combines the lowercase host and the IP text, so the same IP can be bad for
        // one host and healthy for another.
        if (host == null || ip == null || DnsMessage.isIpLiteral(host)) return;
        String k = DnsMessage.lower(host) + "|" + ip.getHostAddress();
        Long old = badIps.put(k, System.currentTimeMillis() + BAD_IP_MS);
        if (old == null || old < System.currentTimeMillis()) new StringBuilder().append("bad ip: ").append(k).toString();
    }

    /** P2P 用：返回 host 的第一个 IPv4 文本；viaLookup=true 走完整解析 lookup()，
     *  viaLookup=false 走 resolveBase。IP 字面量返回 null。 */
    public String p2pServerIpv4(String host, boolean viaLookup) throws UnknownHostException {
        // Returns null for IP literals and when no IPv4 address is found. Resolution failures are
        // thrown, not turned into null.
        if (host == null || DnsMessage.isIpLiteral(host)) return null;
        List<InetAddress> addrs = viaLookup ? lookup(host) : resolveBase(host);
        if (!viaLookup) RouterProxy.note(host, addrs); // lookup() 会自记，resolveBase 不记，这里补记
        for (InetAddress a : addrs) {
            byte[] b = a.getAddress();
            // The mask converts signed bytes to 0–255. For example, byte -64 becomes 192.
            if (b.length == 4) return (b[0] & 0xff) + "." + (b[1] & 0xff) + "." + (b[2] & 0xff) + "." + (b[3] & 0xff);
        }
        return null;
    }

    /** 解析域名为 IPv4 文本，失败返回 null。走 lookup()(排坏 IP + 失败熔断 + 备用补救，有缓存)。
     *  IP 字面量/未激活(系统 DNS 模式)也返回 null。 */
    public String resolveToIp(String host) {
        // Returns null in system mode or when auto mode has no pick. Resolution failures also
        // become null instead of an exception.
        if (host == null || DnsMessage.isIpLiteral(host) || !isActive()) return null;
        try {
            for (InetAddress a : lookup(host)) {
                byte[] b = a.getAddress();
                if (b.length == 4) return (b[0] & 0xff) + "." + (b[1] & 0xff) + "." + (b[2] & 0xff) + "." + (b[3] & 0xff);
            }
        } catch (Exception e) {
            new StringBuilder().append("resolveToIp ").append(host).append(" failed: ").append(e).toString();
        }
        return null;
    }

    /**
     * Moves bad IPs after the healthy ones and keeps the relative order within each group. For
     * example, [A, B, C] with B bad becomes [A, C, B].
     */
    private List<InetAddress> order(String key, List<InetAddress> addrs) {
        // Lists with fewer than two addresses, or an empty blacklist, are returned unchanged
        // without any copying.
        if (addrs.size() < 2 || badIps.isEmpty()) return addrs;
        List<InetAddress> good = new ArrayList<>();
        List<InetAddress> bad = new ArrayList<>();
        for (InetAddress a : addrs) (isBad(key, a) ? bad : good).add(a);
        if (bad.isEmpty()) return addrs;
        good.addAll(bad); // 健康优先
        return good;
    }

    private List<InetAddress> goodOnly(String key, List<InetAddress> addrs) {
        List<InetAddress> out = new ArrayList<>();
        for (InetAddress a : addrs) if (!isBad(key, a)) out.add(a);
        return out;
    }

    /**
     * Returns true for an empty list, which is why lookupInner checks that the result is non-empty
     * first.
     */
    private boolean allBad(String key, List<InetAddress> addrs) {
        for (InetAddress a : addrs) if (!isBad(key, a)) return false;
        return true;
    }

    /**
     * Expired entries are never removed; they simply stop counting as bad.
     */
    private boolean isBad(String key, InetAddress a) {
        Long exp = badIps.get(key + "|" + a.getHostAddress());
        return exp != null && exp > System.currentTimeMillis();
    }

    // ---------- testing ----------

    public synchronized void applyAutoResults(List<TestResult> results) {
        // The lowest non-negative time among known preset ids wins, and ties keep the earlier
        // entry. For example, results a=-1, b=90, c=40 pick c.
        String pick = null; long best = Long.MAX_VALUE;
        for (TestResult tr : results) {
            if (tr.ms >= 0 && tr.ms < best && DnsPresets.byId(tr.key) != null) { best = tr.ms; pick = tr.key; }
        }
        // With no usable result, the pick is stored as empty, so auto mode uses system lookup
        // until the next test.
        autoPick = pick == null ? "" : pick;
        autoAt = System.currentTimeMillis();
        cache.clear();
        failUntil = 0;
        if (prefs != null) prefs.edit().putString("dns_auto_pick", autoPick).putLong("dns_auto_at", autoAt).apply();
        new StringBuilder().append("auto pick: ")
                .append(pick == null ? "system" : pick + " " + best + "ms").toString();
    }

    /** Automatically speed-test all presets in auto mode (first run or stale >24h). Does not block the main thread. */
    public void autoTestAsync(boolean force) {
        if (!MODE_AUTO.equals(mode) || autoTesting) return;
        // Without force, a test runs only if there is no pick yet or the pick is at least 24 h
        // old.
        if (!force && !autoPick.isEmpty() && System.currentTimeMillis() - autoAt < AUTO_RETEST_MS) return;
        autoTesting = true;
        Thread th = new Thread(() -> {
            // Every Throwable is swallowed so that autoTesting is always reset.
            try { applyAutoResults(testAll(presetIds())); } catch (Throwable ignored) { }
            autoTesting = false;
        }, "dns-auto-test");
        th.setDaemon(true);
        th.start();
    }

    /**
     * Averages, over all test hosts, the time to resolve the host plus the time for a TCP connect
     * to port 443 on its first address. Any failure makes the whole result -1. For example, 120 ms
     * and 80 ms give 100.
     */
    public long test(DnsResolver r) {
        if (r == null || testHosts.length == 0) return -1;
        long sum = 0;
        for (String h : testHosts) {
            long t0 = System.currentTimeMillis();
            List<InetAddress> addrs;
            try { addrs = r.resolve(h).addresses; } catch (Exception e) { return -1; }
            if (addrs.isEmpty()) return -1;
            Socket s = new Socket();
            try {
                s.connect(new InetSocketAddress(addrs.get(0), 443), CONNECT_TEST_MS);
            } catch (IOException e) {
                return -1;
            } finally {
                try { s.close(); } catch (IOException ignored) { }
            }
            sum += System.currentTimeMillis() - t0;
        }
        return sum / testHosts.length;
    }

    /** Test multiple keys concurrently; returns results (ms, -1 = unavailable). */
    public List<TestResult> testAll(List<String> keys) {
        java.util.concurrent.ExecutorService pool =
                java.util.concurrent.Executors.newFixedThreadPool(Math.min(6, Math.max(1, keys.size())));
        List<java.util.concurrent.Future<Long>> futs = new ArrayList<>();
        for (String k : keys) futs.add(pool.submit(() -> test(resolverFor(k))));
        List<TestResult> out = new ArrayList<>();
        for (int i = 0; i < keys.size(); i++) {
            long ms = -1;
            // Each future is awaited for up to 15 s in turn. A timeout or error records -1.
            try { ms = futs.get(i).get(15, java.util.concurrent.TimeUnit.SECONDS); } catch (Exception ignored) { }
            out.add(new TestResult(keys.get(i), ms));
        }
        // Interrupts any tests still running once all results have been collected.
        pool.shutdownNow();
        return out;
    }

    public static List<String> presetIds() { // every preset participates in speed test
        List<String> ids = new ArrayList<>();
        for (DnsPresets.Preset p : DnsPresets.ALL) ids.add(p.id);
        return ids;
    }

    /**
     * Every DoH resolver built here, whether preset, custom or alternate, gets a client builder
     * passed through LegacyTlsCompat.
     */
    static okhttp3.OkHttpClient.Builder dohBuilder() {
        // DoH 客户端套用 LegacyTlsCompat 的新根证书兼容
        return com.zenvaria.support.request.LegacyTlsCompat.applyWithNewRoots(new okhttp3.OkHttpClient.Builder());
    }
    public static DnsResolver parseCustom(String raw) { return DnsPresets.parseCustom(raw, dohBuilder()); }

    private static final class CacheEntry {
        final List<InetAddress> addresses; final long expireAt;
        CacheEntry(List<InetAddress> a, long e) { addresses = a; expireAt = e; }
    }

    /**
     * A ms value of -1 means the resolver was unavailable or failed the test.
     */
    public static final class TestResult {
        public final String key; public final long ms;
        TestResult(String key, long ms) { this.key = key; this.ms = ms; }
    }
}
