/*
 * Chooses which built-in API base URL the client talks to by timing a GET of each node's /api/ip
 * and checking that the reply names a matching host. Timing runs on background threads, and the
 * results go to applyNodeRanking. applyNodeRanking stores a comma-separated index order and, in
 * auto mode, the fastest index in the SpUtils preference store, which getRankedNodes and
 * getCurrentNode read back. A stored mode of 0 or more pins a node and overrides the stored
 * current node. selectNodeAtStartup tries the primary node first, then races all nodes over arrays
 * guarded by a shared lock, and reports a fallback through listeners.
 */
package com.zenvaria.dal.http.webapi;

import com.zenvaria.dal.prefs.SpUtils;
import com.zenvaria.dal.utils.PublicIp;
import com.zenvaria.support.request.core.XHttpClient;
import com.zenvaria.support.request.net.DnsMessage;
import com.zenvaria.support.util.DiagLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 接口节点自动测速优选，客户端内置 5 个接口节点。
 * 启动时后台并发测速，按延迟排序。
 */
public final class ApiNodeManager {

    private static final String LOG_TAG = "ApiNodes";

    private static final String KEY_MODE = "apiNodeMode";     //用户选择：-1=自动测速，0-4=固定某个节点
    /**
     * Loaded lazily into currentNode; an out-of-range stored value is read as node 0.
     */
    private static final String KEY_CURRENT = "apiNodeCurrent";//自动模式下最快的节点
    private static final String KEY_RANK = "apiNodeRank";      //自动模式的优先顺序（逗号分隔下标，最快在前）

    /**
     * -1=自动测速
     */
    public static final int NO_NODE = -1;

    /**
     * 自动模式下当前选用的节点下标，-1 表示尚未读取。
     */
    private static volatile int currentNode = -1;

    /**
     * 启动时的定时测速是否正在跑，防止重复触发。
     */
    private static volatile boolean startupTestRunning = false;

    /**
     * 测速请求的 tag。
     */
    public static final Object REQUEST_TAG = new Object();

    /**
     * 客户端内置的 5 个接口节点。
     */
    public static final String[] NODE_URLS = new String[]{
            "https://api-one.example",
            "https://api-two.example",
            "https://203.0.113.10",
            "https://203.0.113.20",
            "https://203.0.113.30"
    };

    /**
     * 各节点 /api/ip 回包里的 IP 和两段附加信息。
     */
    private static final String[][] nodeInfos = new String[NODE_URLS.length][];

    private ApiNodeManager() {
    }

    /**
     * 按保存的排名返回全部节点下标，最快在前，未排名的补在后面。
     */
    static List<Integer> getRankedNodes() {
        List<Integer> ranked = new ArrayList<Integer>();
        String stored = "";
        try {
            // If the read fails, stored stays empty, and "".split(",") yields one empty part whose
            // parse throws and is skipped.
            stored = SpUtils.getInstance().getStringOr(KEY_RANK, "");
        } catch (Throwable ignored) {
        }
        String[] parts = stored.split(",");
        for (String p : parts) {
            try {
                int i = Integer.parseInt(p.trim());
                // Out-of-range and repeated indexes are dropped, so with 5 nodes "3,x,3,9,1" gives
                // [3,1], and the fill loop below makes it [3,1,0,2,4].
                if (i >= 0 && i < NODE_URLS.length && !ranked.contains(i)) {
                    ranked.add(i);
                }
            } catch (NumberFormatException ignored) {
            }
        }
        //补上还没测过的节点
        for (int i = 0; i < NODE_URLS.length; i++) {
            if (!ranked.contains(i)) {
                ranked.add(i);
            }
        }
        // Always a new mutable list holding every index exactly once, which is what
        // getRankedNodesWithFirst relies on when it edits it.
        return ranked;
    }

    /**
     * 排名里把指定节点放到最前。
     */
    static List<Integer> getRankedNodesWithFirst(int node) {
        List<Integer> ranked = getRankedNodes();
        // Integer.valueOf makes this remove by value, not by position: [3,1,0,2,4] with node 0
        // becomes [0,3,1,2,4]. The node is not range-checked, so an invalid index would simply be
        // inserted.
        ranked.remove(Integer.valueOf(node));
        ranked.add(0, Integer.valueOf(node));
        return ranked;
    }

    /**
     * 当前优选的接口节点根地址（自动模式下是最快的；固定模式下是用户选的）。
     */
    public static String getCurrentBaseUrl() {
        // Safe to index because getCurrentNode only returns an in-range index.
        return NODE_URLS[getCurrentNode()];
    }

    /**
     * A pinned mode wins outright. Otherwise the cached auto-mode node is used, loaded from the
     * store on first use.
     */
    public static int getCurrentNode() {
        int mode = getNodeMode();
        if (mode >= 0) {
            return mode;
        }
        if (currentNode < 0) {
            int stored = 0;
            try {
                stored = SpUtils.getInstance().getIntOr(KEY_CURRENT, 0);
            } catch (Throwable ignored) {
            }
            currentNode = (stored >= 0 && stored < NODE_URLS.length) ? stored : 0;
        }
        return currentNode;
    }

    /**
     * 内置节点里的域名（跳过 IPv4 地址）。
     */
    public static String[] getNodeHostnames() {
        List<String> hostnames = new ArrayList<String>();
        for (String baseUrl : NODE_URLS) {
            // Keeps NODE_URLS order and returns only hosts that are not IPv4 literals.
            String host = HttpUrl.parse(baseUrl).host();
            if (!DnsMessage.isIpv4(host)) {
                hostnames.add(host);
            }
        }
        return hostnames.toArray(new String[0]);
    }

    /**
     * Does nothing in fixed mode or when the node is already current. Otherwise it updates both
     * the cache and the stored value, so the choice survives a restart.
     */
    static void switchNode(int node) {
        if (!isAutoMode() || node == getCurrentNode()) {
            return;
        }
        new StringBuilder().append("switch to node ").append(node + 1).toString();
        currentNode = node;
        // A failed write is ignored, and the in-memory choice still applies for this process.
        try {
            SpUtils.getInstance().putInt(KEY_CURRENT, node);
        } catch (Throwable ignored) {
        }
    }

    /**
     * 把请求地址的 scheme、host、port 换成指定节点的。
     */
    public static HttpUrl withNodeHost(HttpUrl url, int node) {
        // Path, query and fragment of url are kept; only scheme, host and port are replaced.
        // HttpUrl reports the scheme's default port when none is written, for example 443 for
        // https.
        HttpUrl target = HttpUrl.parse(NODE_URLS[node]);
        return url.newBuilder()
                .scheme(target.scheme())
                .host(target.host())
                .port(target.port())
                .build();
    }

    /**
     * newBuilder keeps method, headers, body and tag; only the URL is rewritten.
     */
    static Request withNodeUrl(Request request, int node) {
        return request.newBuilder().url(withNodeHost(request.url(), node)).build();
    }

    /**
     * 固定节点拨不通、切到其他节点时通知上层。
     */
    public interface FallbackListener {
        void onFallback(int node);
    }

    /**
     * Read into a local before use, so a concurrent setFallbackListener(null) cannot null it
     * between the check and the call.
     */
    private static volatile FallbackListener fallbackListener;
    /**
     * Last node reported through onNodeFallback, -1 until then. In fixed mode selectNodeAtStartup
     * tries it first.
     */
    private static volatile int selectedNode = -1;

    public static void setFallbackListener(FallbackListener listener) {
        fallbackListener = listener;
    }

    /**
     * 用户选的节点模式：-1=自动测速；0-N=手动固定那个。
     */
    public static int getNodeMode() {
        // A read error or a stored value outside 0..length-1 is treated as auto: with 5 nodes, a
        // stored 7 yields -1.
        int mode = -1;
        try {
            mode = SpUtils.getInstance().getIntOr(KEY_MODE, NO_NODE);
        } catch (Throwable ignored) {
        }
        return (mode >= 0 && mode < NODE_URLS.length) ? mode : -1;
    }

    /**
     * Out-of-range values are stored as -1 (auto). Unlike the getters, a store failure here is not
     * caught.
     */
    public static void setNodeMode(int mode) {
        if (mode < 0 || mode >= NODE_URLS.length) {
            mode = -1;
        }
        SpUtils.getInstance().putInt(KEY_MODE, mode);
    }

    static void onNodeFallback(int node) {
        // The listener is notified only when the node differs from the last one reported, so
        // repeated calls for the same node notify once.
        boolean changed = selectedNode != node;
        selectedNode = node;
        if (changed) {
            new StringBuilder().append("selected server unreachable, fallback to node ").append(node + 1).toString();
            FallbackListener l = fallbackListener;
            if (l != null) {
                try {
                    // Listener exceptions are swallowed so they cannot break node selection.
                    l.onFallback(node);
                } catch (Throwable ignored) {
                }
            }
        }
    }

    /**
     * 等待已启动的预检结果，返回延迟最低的节点；grace 小于 0 时一有结果就返回，
     * 否则拿到第一个结果后再等 grace 毫秒；到 deadline 返回当前最优，全部失败返回 -1。
     */
    private static int awaitResults(long[] latencies, boolean[] done,
                                    boolean[] started, Object lock,
                                    long deadline, long grace) {
        // Every check and wait happens under the same lock that startPreflight threads use to
        // publish results.
        synchronized (lock) {
            long firstAt = -1;
            while (true) {
                boolean allDone = true;
                int bestNode = -1;
                for (int i = 0; i < latencies.length; i++) {
                    // A node counts as pending only if it was started and has not finished, so
                    // unstarted nodes never hold up allDone.
                    allDone &= !(started[i] && !done[i]);
                    // Failed nodes carry -1 and are skipped. The strict < keeps the lower index on
                    // a tie.
                    if (done[i] && latencies[i] >= 0 && (bestNode < 0 || latencies[i] < latencies[bestNode])) {
                        bestNode = i;
                    }
                }
                long now = System.currentTimeMillis();
                // firstAt marks when the first success was seen, and the grace period runs from
                // there.
                if (bestNode >= 0 && firstAt < 0) {
                    firstAt = now;
                }
                // Example: with grace 600 and a first success at t=1000, the method returns at
                // t≥1600, or earlier once every started node is done. A faster node that finishes
                // at 1300 wins.
                if (bestNode >= 0 && (grace < 0 || now - firstAt >= grace || allDone)) {
                    return bestNode;
                }
                if (allDone && bestNode < 0) {
                    return -1;
                }
                // Reached with a best node only when grace ≥ 0, because grace < 0 has already
                // returned above. The wake-up time is the earlier of the deadline and the end of
                // grace.
                long fire = bestNode >= 0
                        ? Math.min(deadline, firstAt + grace)
                        : deadline;
                // Past the deadline it returns the best so far, or -1 if nothing has succeeded
                // yet.
                if (now >= fire) {
                    return bestNode;
                }
                long waitMs = fire - now;
                try {
                    // wait releases the lock so preflight threads can record results and
                    // notifyAll. Math.max(1, …) avoids wait(0), which would block until notified.
                    lock.wait(Math.max(1, waitMs));
                } catch (InterruptedException e) {
                    // Restores the interrupt flag for the caller and returns the best node so far.
                    Thread.currentThread().interrupt();
                    return bestNode;
                }
            }
        }
    }

    private static void startPreflight(final int n, final long[] latencies,
                                       final boolean[] done, final boolean[] started,
                                       final Object lock) {
        synchronized (lock) {
            // The started flag is claimed under the lock, so a node is measured at most once per
            // set of arrays, even when the all-nodes loop runs after the primary was started.
            if (started[n]) {
                return;
            }
            started[n] = true;
        }
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                long l = measureNodeLatency(n);
                synchronized (lock) {
                    // Results are published under the lock, and notifyAll wakes awaitResults to
                    // re-evaluate.
                    latencies[n] = l;
                    done[n] = true;
                    lock.notifyAll();
                }
            }
        }, "node-preflight-" + n);
        // As a daemon thread it does not keep the JVM alive. It may still finish and write after
        // awaitResults has returned.
        t.setDaemon(true);
        t.start();
    }

    /**
     * 从 /api/ip 回包里取出 host（小写），格式不对或 host 不含 '.' 时返回 null。
     */
    public static String parseApiIpHost(String body) {
        if (body == null) {
            return null;
        }
        // matches() requires the whole trimmed body to fit the pattern, not just a prefix.
        Matcher m = API_IP_PATTERN.matcher(body.trim());
        if (!m.matches()) {
            return null;
        }
        String host = m.group(1);
        // Requires a dot after the first character, so "localhost" and ".x" both give null.
        return host.indexOf('.') > 0 ? host.toLowerCase(Locale.US) : null;
    }

    /**
     * 回包里的 host 是否对得上该节点：与节点域名相同，或节点是 IP 时与任一内置域名相同。
     */
    static boolean hostMatches(int n, String host) {
        // The host from parseApiIpHost is already lowercase, so equals compares like with like.
        String expect = HttpUrl.parse(NODE_URLS[n]).host().toLowerCase(Locale.US);
        if (expect.equals(host)) {
            return true;
        }
        // 节点是 IP 地址时，回包 host 为任一内置域名即可。
        if (DnsMessage.isIpv4(expect)) {
            for (String ip : getNodeHostnames()) {
                if (ip.equalsIgnoreCase(host)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 返回与 url 的 scheme、host、port 都相同的内置节点下标，没有则 -1。
     */
    public static int indexOfNode(HttpUrl url) {
        // The port check uses HttpUrl's effective port, so an explicit :443 on an https URL
        // matches a node written without a port.
        for (int i = 0; i < NODE_URLS.length; i++) {
            HttpUrl node = HttpUrl.parse(NODE_URLS[i]);
            if (node.scheme().equals(url.scheme()) && node.host().equalsIgnoreCase(url.host())
                    && node.port() == url.port()) {
                return i;
            }
        }
        return -1;
    }

    /**
     * 还没有排名时同步并发测速：最多等 maxWaitMs，有节点通后再等 600ms 收集结果，然后保存排名。
     */
    public static void runFirstLaunchTest(long maxWaitMs) {
        // Runs only in auto mode, without a custom server, and when no ranking is stored yet.
        if (!isAutoMode() || ServerUrls.hasCustomServer() || hasRankedNodes()) {
            return;
        }
        // These arrays are shared with the measuring threads; latencies also serves as their
        // monitor in measureNodeInto.
        final long[] latencies = new long[NODE_URLS.length];
        final boolean[] done = new boolean[NODE_URLS.length];
        for (int i = 0; i < NODE_URLS.length; i++) {
            final int n = i;
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    measureNodeInto(n, latencies, done);
                }
            }, "node-first-test-" + i);
            // Daemon threads keep running after this method stops waiting, and their late writes
            // are not used.
            t.setDaemon(true);
            t.start();
        }
        long t0 = System.currentTimeMillis();
        final long graceMs = 600;
        long[] best = new long[NODE_URLS.length];
        long firstAt = -1;
        // Polls every 50 ms under the latencies monitor instead of using wait/notify.
        while (true) {
            boolean allDone;
            boolean anyOk;
            synchronized (latencies) {
                allDone = true;
                anyOk = false;
                for (int i = 0; i < NODE_URLS.length; i++) {
                    allDone &= done[i];
                    // Snapshot of results: unfinished nodes are recorded as -1 and so left out of
                    // the ranking.
                    best[i] = done[i] ? latencies[i] : -1;
                    anyOk |= done[i] && latencies[i] >= 0;
                }
            }
            long now = System.currentTimeMillis();
            if (anyOk && firstAt < 0) {
                firstAt = now;
            }
            if (allDone) {
                break;
            }
            if (now - t0 >= maxWaitMs) {
                break;
            }
            // Example: with maxWaitMs 3000 and a first success at 400 ms, the loop ends near 1000
            // ms unless every node finishes sooner.
            if (firstAt >= 0 && now - firstAt >= graceMs) {
                break;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        long used = System.currentTimeMillis() - t0;
        // A ranking is saved only if some node succeeded; otherwise nothing is stored, and the
        // next call tests again.
        if (firstAt >= 0) {
            new StringBuilder().append("first launch test done in ").append(used).append("ms").toString();
            applyNodeRanking(best);
        } else {
            new StringBuilder().append("first launch test: no node reachable in ").append(maxWaitMs).append("ms").toString();
        }
    }

    /**
     * 并发测速所有节点，返回各节点延迟（失败为 -1）。
     */
    public static long[] testAllNodes() {
        long[] latencies = new long[NODE_URLS.length];
        // 没测完的节点按失败（-1）处理
        Arrays.fill(latencies, -1);
        Thread[] threads = new Thread[latencies.length];
        for (int i = 0; i < latencies.length; i++) {
            final int n = i;
            threads[n] = new Thread(new Runnable() {
                @Override
                public void run() {
                    measureIntoArray(latencies, n);
                }
            }, "node-test-" + n);
            threads[n].start();
        }
        // 连接和读取超时各 5s，另加 7 秒余量
        for (Thread t : threads) {
            try {
                // Each join waits at most 12 s; a thread that finished has its write visible after
                // join.
                t.join(5000 + 7000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                // Stops waiting on interrupt and returns whatever has been filled in.
                break;
            }
        }
        return latencies;
    }

    public static int getSelectedNode() {
        return selectedNode;
    }

    /**
     * 按测速延迟保存节点排名；自动模式下切到最快的节点（已有排名且当前节点可用时保持不变）。
     */
    public static void applyNodeRanking(long[] latencies) {
        // Checked before this method writes a new ranking, so it reflects the state before this
        // call.
        boolean firstRanking = !hasRankedNodes();
        List<Integer> ranked = new ArrayList<Integer>();
        for (int i = 0; i < latencies.length; i++) {
            // Failed nodes are left out; getRankedNodes later appends them after the ranked ones.
            if (latencies[i] >= 0) {
                ranked.add(i);
            }
        }
        // Sorts by ascending latency; Collections.sort is stable, so equal latencies keep index
        // order.
        Collections.sort(ranked, new java.util.Comparator<Integer>() {
            @Override
            public int compare(Integer a, Integer b) {
                return compareLatency(latencies, a, b);
            }
        });
        StringBuilder sb = new StringBuilder();
        for (int n : ranked) {
            // Example: latencies [120,-1,80,300,-1] give ranked [2,0,3] and the stored string
            // "2,0,3". If every node failed, an empty string is stored, which hasRankedNodes reads
            // as no ranking.
            sb.append(sb.length() == 0 ? "" : ",").append(n);
        }
        try {
            SpUtils.getInstance().putString(KEY_RANK, sb.toString());
        } catch (Throwable ignored) {
        }
        if (!ranked.isEmpty() && isAutoMode()) {
            int current = getCurrentNode();
            // On a re-ranking, a current node that still answered is kept: current 0 at 120 ms
            // stays even though node 2 answered in 80 ms.
            if (!firstRanking && current >= 0 && current < latencies.length
                    && latencies[current] >= 0) {
                new StringBuilder().append("keep node ").append(current + 1).append(" ").append(latencies[current]).append("ms").toString();
                return;
            }
            int fastest = ranked.get(0);
            new StringBuilder().append("fastest node ").append(fastest + 1).append(" ").append(latencies[fastest]).append("ms").toString();
            // Sets the cache and the store directly instead of going through switchNode.
            currentNode = fastest;
            try {
                SpUtils.getInstance().putInt(KEY_CURRENT, fastest);
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * 应用启动时延迟一小会儿重新测速，刷新排序下标，不阻塞调用方。
     */
    public static void scheduleStartupTest(final long initialDelayMs) {
        // The flag prevents overlapping runs; it is set here and cleared by the worker thread.
        if (startupTestRunning || !isAutoMode() || ServerUrls.hasCustomServer()) {
            return;
        }
        startupTestRunning = true;
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // testAllNodes may block for several seconds; this runs on its own daemon
                    // thread, so the caller is not held up.
                    Thread.sleep(initialDelayMs);
                    long[] latencies = testAllNodes();
                    applyNodeRanking(latencies);
                } catch (Throwable ignored) {
                }
                // Cleared after success or any Throwable, so a later call can schedule again.
                startupTestRunning = false;
            }
        }, "node-startup-test");
        t.setDaemon(true);
        t.start();
    }

    public static int getNodeCount() {
        return NODE_URLS.length;
    }

    public static boolean isAutoMode() {
        return getNodeMode() == NO_NODE;
    }

    public static String[] getNodeInfo(int n) {
        // Returns null for an out-of-range index, and also for a node that has never answered in
        // the expected format.
        if (n < 0 || n >= nodeInfos.length) {
            return null;
        }
        return nodeInfos[n];
    }

    // 域名-IP-两段附加信息
    private static final Pattern API_IP_PATTERN = Pattern.compile(
            "^([A-Za-z0-9.\\-]+)-((?:\\d{1,3}\\.){3}\\d{1,3}|[0-9A-Fa-f:]*:[0-9A-Fa-f:.]+)"
                    + "-([^-\\r\\n]*)-([^\\r\\n]*)$");

    /**
     * 请求节点的 /api/ip 测速，并把返回的 IP 信息交给 PublicIp。
     * 失败返回 -1，成功返回延迟毫秒。
     */
    public static long measureNodeLatency(int n) {
        // Derived from the shared XHttpClient with 5 s timeouts. Redirects are off, so a 3xx reply
        // counts as a failure through the code check below.
        OkHttpClient client = XHttpClient.get().newBuilder()
                .connectTimeout(5, TimeUnit.SECONDS)
                .readTimeout(5, TimeUnit.SECONDS)
                .followRedirects(false)
                .followSslRedirects(false)
                .build();
        Request request = new Request.Builder()
                .url(NODE_URLS[n] + "/api/ip")
                .header("Cache-Control", "no-cache")
                .tag(REQUEST_TAG)
                .build();
        // execute() returns once response headers arrive, so latency covers connect plus time to
        // headers, not reading the body.
        long t = System.currentTimeMillis();
        Response r = null;
        try {
            r = client.newCall(request).execute();
            int code = r.code();
            long latency = System.currentTimeMillis() - t;
            if (code != 200) {
                logNodeFailure(n, "HTTP " + code);
                return -1;
            }
            String body = r.body() == null ? "" : r.body().string();
            // Only the first 512 characters are parsed.
            if (body.length() > 512) {
                body = body.substring(0, 512);
            }
            String trimmed = body.trim();
            String host = parseApiIpHost(trimmed);
            if (host == null) {
                // Logs at most 80 characters of the unexpected body.
                logNodeFailure(n, "内容不是 /api/ip 格式: " + trimmed.substring(0, Math.min(80, trimmed.length())));
                return -1;
            }
            if (!hostMatches(n, host)) {
                logNodeFailure(n, "域名对不上: 返回 " + host + "，节点 " + HttpUrl.parse(NODE_URLS[n]).host());
                return -1;
            }
            try {
                // Matched again to pull out groups 2 to 4, the IP and the two extra fields;
                // parseApiIpHost returns only group 1.
                Matcher m = API_IP_PATTERN.matcher(trimmed);
                if (m.matches()) {
                    // With several nodes measured at once, the last successful node to reach this
                    // line sets PublicIp.
                    PublicIp.setManualIp(m.group(2), m.group(3), m.group(4));
                    nodeInfos[n] = new String[]{m.group(2).trim(),
                            m.group(3).trim(), m.group(4).trim()};
                }
            } catch (Throwable ignored) {
            }
            return latency;
        } catch (Exception e) {
            new StringBuilder().append("node ").append(n + 1).append(" test failed: ").append(e).toString();
            logNodeFailure(n, e.toString());
            return -1;
        } finally {
            // The body is closed on every path that produced a response, including non-200 codes.
            if (r != null) {
                try {
                    r.body().close();
                } catch (Exception ignored) {
                }
            }
        }
    }

    private static void logNodeFailure(int n, String reason) {
        // Nodes are numbered from 1 in log text.
        int number = n + 1;
        new StringBuilder().append("node ").append(number).append(" test failed: ").append(reason);
        DiagLog.log("node", "节点" + number + " 测速不通：" + reason);
    }

    private static void measureIntoArray(long[] latencies, int n) {
        latencies[n] = measureNodeLatency(n);
    }

    private static void measureNodeInto(int n, long[] latencies, boolean[] done) {
        long l = measureNodeLatency(n);
        // Synchronizes on latencies, the same monitor runFirstLaunchTest polls under.
        synchronized (latencies) {
            latencies[n] = l;
            done[n] = true;
        }
    }

    private static int compareLatency(long[] latencies, Integer a, Integer b) {
        // Compares instead of subtracting, which orders latencies ascending.
        return latencies[a] < latencies[b] ? -1 : (latencies[a] == latencies[b] ? 0 : 1);
    }

    static boolean hasRankedNodes() {
        try {
            // A stored string that is blank or whitespace-only counts as no ranking, as does a
            // read error.
            String rank = SpUtils.getInstance().getStringOr(KEY_RANK, "");
            return rank != null && rank.trim().length() > 0;
        } catch (Throwable ignored) {
            return false;
        }
    }

    public interface TimeoutListener {
        void onTimeout();
    }

    /**
     * 启动时选节点：已有排名或固定模式时先试当前节点，deadline 毫秒内不通就回调 onTimeout
     * 并同时试所有节点，grace 毫秒内选延迟最低的；都不通返回 -1。
     */
    public static int selectNodeAtStartup(long deadline, long grace,
                                           TimeoutListener onTimeout) {
        // With a custom server, no node is tested and -1 is returned.
        if (ServerUrls.hasCustomServer()) {
            return -1;
        }
        boolean auto = isAutoMode();
        // In auto mode the primary is the current fastest node. In fixed mode it is the last
        // fallback node if there was one, otherwise the pinned node.
        int primary = auto ? getCurrentNode() : (selectedNode >= 0 ? selectedNode : getNodeMode());
        boolean hasRank = hasRankedNodes();
        int n = NODE_URLS.length;
        long[] latencies = new long[n];
        boolean[] done = new boolean[n];
        boolean[] started = new boolean[n];
        Object lock = new Object();
        long start = System.currentTimeMillis();
        // The primary node is tried alone first only when a ranking exists or a node is pinned. A
        // first launch in auto mode goes straight to testing every node.
        if (hasRank || !auto) {
            startPreflight(primary, latencies, done, started, lock);
            // Passing grace -1 returns as soon as the primary answers. It returns -1 if the
            // primary fails or start+deadline passes.
            int firstNode = awaitResults(latencies, done, started, lock,
                    start + deadline, -1);
            if (firstNode >= 0) {
                return firstNode;
            }
            DiagLog.log("node","启动预检：节点"+(primary+1)+" "+deadline+"ms 内没回应，同时试其他节点");
            if (onTimeout != null) {
                try {
                    onTimeout.onTimeout();
                } catch (Throwable ignored) {
                }
            }

        }
        // The primary is skipped here because it is already started, but its result still counts
        // in the race.
        for (int i = 0; i < n; i++) {
            startPreflight(i, latencies, done, started, lock);
        }
        // Both limits count from start, not from the timeout. Example: with deadline 1500 and
        // grace 4000, the primary has 1.5 s alone, then all nodes have until 4 s. Without a
        // ranking, the wait continues 600 ms past the first success to compare nodes.
        int nodeNode = awaitResults(latencies, done, started, lock,
                start + grace, hasRank ? -1 : 600);
        if (nodeNode < 0) {
            DiagLog.log("node","启动预检："+grace+"ms 内没有能用的节点");
            return -1;
        }
        if (!hasRank && auto) {
            // 首次排序直接用这轮预检结果。
            long[] snap = new long[n];
            synchronized (lock) {
                for (int i = 0; i < n; i++) {
                    // Unfinished nodes go in as -1, so the first ranking holds only nodes that
                    // answered.
                    snap[i] = done[i] ? latencies[i] : -1;
                }
            }
            applyNodeRanking(snap);
            // Re-read because applyNodeRanking chose the fastest node, which may differ from
            // nodeNode.
            nodeNode = getCurrentNode();
        } else if (auto) {
            // Makes the winner the persisted current node for auto mode.
            switchNode(nodeNode);
        } else if (nodeNode != getNodeMode()) {
            // A different node answered in fixed mode: the listener is told, but the pinned mode
            // is left unchanged.
            onNodeFallback(nodeNode);
        }
        DiagLog.log("node","启动预检：用节点"+(nodeNode+1)+"，"+(System.currentTimeMillis()-start)+"ms");
        return nodeNode;
    }

    public static String getApiBaseUrl() {
        // Example: if the current node's host is an IPv4 literal, NODE_URLS[0] is returned
        // instead; otherwise the current node's URL is returned.
        String url = getCurrentBaseUrl();
        final String domain = NODE_URLS[0];
        // 当前节点是 IP 地址时改用第一个内置节点。
        return DnsMessage.isIpv4(HttpUrl.parse(url).host()) ? domain : url;
    }
}
