/*
 * Keeps a diagnostic log on disk and in memory, watches the app's download traffic during
 * playback, and builds masked error reports. Each line goes through append, which stamps and
 * truncates it, queues it for a daemon writer thread that batches it into diag.log, and keeps the
 * latest report-worthy lines in memory. A second daemon thread polls TrafficStats every 10
 * seconds; it reads the activity and playback flags set by markActivity, onPlayStart and
 * onPlaybackStarted to decide when to measure and when to warn of a stall. init must run first,
 * because until then append drops every line and buildReport and logSnapshot return an empty
 * string. buildReport, recentLines and redact mask credential-looking pairs and known secret
 * values.
 */
package com.zenvaria.support.util;

import android.content.Context;
import android.net.TrafficStats;
import android.os.SystemClock;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class DiagLog {
  /**
   * Set by onPlayStart; baseExtras derives play_age_s from it, and the watchdog fires onSample at
   * most once per value.
   */
  private static volatile long playStartTime;

  private static volatile boolean enabled;
  /**
   * Once playbackReported is true, the watchdog counts as active only while prefetching is true
   * and fullyBuffered is false.
   */
  private static volatile boolean prefetching;
  private static volatile boolean fullyBuffered;
  /**
   * -1 means no current measurement; the watchdog writes -1 whenever it finds playback inactive.
   */
  private static volatile long trafficKbps = -1;
  /**
   * Activity time of the last "playing from cache" note, so each activity value logs that note at
   * most once; only the watchdog thread touches it.
   */
  private static long lastStallMark = -1;
  /**
   * Bounded at 5000 lines; append uses offer, so a full queue drops the line instead of blocking
   * the caller.
   */
  private static final LinkedBlockingQueue<String> lineQueue = new LinkedBlockingQueue<String>(5000);

  public interface DumpProvider { String dump(); }

  private static volatile DumpProvider dumpProvider;
  /**
   * diag.log is rotated once it grows past this size, so disk use stays near twice this plus one
   * batch.
   */
  private static final long maxLogBytes = 400L * 1024;
  private static volatile File logDir;
  /**
   * SimpleDateFormat is not thread-safe, so each logging thread gets its own instance.
   */
  private static final ThreadLocal<SimpleDateFormat> timeFormat =
      new ThreadLocal<SimpleDateFormat>() {
        @Override protected SimpleDateFormat initialValue() {
          return new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US);
        }
      };

  /**
   * Taken when the class loads; baseExtras reports up_s relative to it.
   */
  private static final long startTime = SystemClock.elapsedRealtime();

  /**
   * Filled by putExtra and merged into every baseExtras map.
   */
  private static final Map<String, Object> extras = new ConcurrentHashMap<String, Object>();
  private static volatile SecretSource secretSource;
  /**
   * append cuts longer text to this length and appends the original length in parentheses.
   */
  private static final int maxLineChars = 1500;

  private static final int maxUrlChars = 300;

  private static volatile ExtraFiller extraFiller;

  public interface ExtraFiller {
    void fill(Map<String, Object> into);
  }

  /**
   * Cached result of secretSource.values(); redact refetches it when null or older than 60
   * seconds.
   */
  private static volatile java.util.List<String> secretValues;
  private static volatile long lastSecretsRefresh;
  // Matches key=value / "key":"value" pairs whose key looks like a credential.
  private static final Pattern secretPattern = Pattern.compile(
      "((?:^|[?&*$;,=/\\s\"{])(?:token|access_token|accesstoken|devicetoken|dt|rk|dc|key|"
      + "playkey|sign|signature|password|pwd|secret|authorization|cookie|"
      + "changecode|changekey|randomkey|authcode|auth_code)\"?\\s*[=:]\\s*\"?)"
      + "([^&*$;,\\s\"}]+)",
      Pattern.CASE_INSENSITIVE);
  /**
   * recentLines keeps at most 40 entries, each cut to 240 characters; every access synchronizes on
   * the deque itself.
   */
  private static final int maxRecentLines = 40;
  private static final int maxRecentLineChars = 240;
  private static final ArrayDeque<String> recentLines = new ArrayDeque<String>();

  public interface SecretSource { java.util.List<String> values(); }

  /**
   * onStall gets the last nonzero rate before a stall warning; onSample gets the rate once six
   * polls in a row reach 16 KB/s.
   */
  public interface TrafficListener {
    void onSample(long kbps);

    void onStall(long lastKbps);
  }

  private static volatile TrafficListener trafficListener;

  /**
   * isStalled reads index 0 and index 1 of the returned array; a null or shorter array disables
   * that check.
   */
  public interface TrafficSampler { long[] sample(); }

  private static volatile TrafficSampler trafficSampler;

  /**
   * The last three samples, shifted on each zero-traffic poll and cleared on any other poll.
   */
  private static long[] sampleOldest, sampleOlder, sampleNewest;
  private static final long trafficPollMs = 10000;
  /**
   * Before any playback report, activity older than 3 minutes counts as inactive.
   */
  private static final long trafficStaleMs = 180000;

  /**
   * Also serves as the identity of the current activity: a stall warning or cache note fires at
   * most once per value.
   */
  private static volatile long lastActivityTime;

  /**
   * Cache for readMemAvailable, refreshed at most every 30 seconds; -1 means unknown.
   */
  private static volatile long memAvailMb = -1;
  private static volatile long memCheckTime;

  private DiagLog() {
  }

  public static void setDumpProvider(DumpProvider provider) {
    dumpProvider = provider;
  }

  public static void setTrafficListener(TrafficListener listener) {
    trafficListener = listener;
  }

  public static void setTrafficSampler(TrafficSampler sampler) {
    trafficSampler = sampler;
  }

  public static void setSecretSource(SecretSource src) {
    secretSource = src;
    // Clearing the cache makes the next redact call fetch from the new source.
    secretValues = null;
  }

  public static void setExtraFiller(ExtraFiller filler) {
    extraFiller = filler;
  }

  /**
   * Reads the whole file as UTF-8; a missing file or any read error gives an empty string.
   */
  private static String readFile(File f) {
    if (f == null || !f.exists()) return "";
    FileInputStream in = null;
    try {
      in = new FileInputStream(f);
      // The initial capacity is capped at 800 KB; the buffer still grows if the file is larger.
      ByteArrayOutputStream out = new ByteArrayOutputStream((int) Math.min(f.length(), 800 * 1024));
      byte[] buf = new byte[8192];
      int n;
      while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
      return out.toString("UTF-8");
    } catch (Throwable ignore) {
      return "";
    } finally {
      if (in != null) try { in.close(); } catch (Throwable ignore) { }
    }
  }

  /**
   * The log snapshot passes through redact; the dump provider's text is appended after a newline
   * as returned, and is left out when it throws or is empty.
   */
  public static String buildReport() {
    File dir = logDir;
    if (dir == null) return "";
    StringBuilder b = new StringBuilder(redact(logSnapshot()));
    DumpProvider dp = dumpProvider;
    if (dp != null) {
      try {
        String dump = dp.dump();
        if (dump != null && dump.length() > 0) {
          b.append("\n").append(dump);
        }
      } catch (Throwable ignore) { }
    }
    return b.toString();
  }

  public static String logSnapshot() {
    File dir = logDir;
    if (dir == null) return "";
    // Blocks the caller: it waits up to 20 x 50 ms = 1 s for the writer to drain the queue, then
    // 100 ms more so a batch already taken can reach the file.
    for (int i = 0; i < 20 && !lineQueue.isEmpty(); i++) SystemClock.sleep(50);
    SystemClock.sleep(100);
    // The rotated file comes first so lines stay in time order.
    return readFile(rotatedFile()) + readFile(diagFile());
  }

  public static String recentLines(int max) {
    String[] snap;
    synchronized (recentLines) {
      // The copy is taken under the lock and masked outside it; a max above the count gives every
      // line, and zero or less gives an empty string.
      snap = recentLines.toArray(new String[0]);
    }
    StringBuilder b = new StringBuilder();
    int start = Math.max(0, snap.length - max);
    for (int i = start; i < snap.length; i++) {
      b.append(redact(snap[i])).append('\n');
    }
    return b.toString();
  }

  /**
   * Group 1 keeps the separator and key, and a value longer than two characters becomes *** plus
   * its length: "?token=abcdef&x=1" becomes "?token=***6&x=1". Null gives "null", and on any error
   * the line comes back unchanged.
   */
  public static String maskSecrets(String line) {
    if (line == null) return "null";
    try {
      Matcher m = secretPattern.matcher(line);
      StringBuffer sb = new StringBuffer();
      while (m.find()) {
        String v = m.group(2);
        String masked = v.length() > 2 ? ("***" + v.length()) : "***";
        m.appendReplacement(sb, Matcher.quoteReplacement(m.group(1) + masked));
      }
      m.appendTail(sb);
      line = sb.toString();
    } catch (Throwable ignore) { }
    return line;
  }

  /**
   * Only for type "error" or "fatal" is detail rebuilt: caller entries win over baseExtras, and
   * "recent" holds the last 30 masked lines. Every type is logged and uploaded.
   */
  public static void reportError(
      String type, String msg, String stackTrace,
      Throwable t, Map<String, Object> detail, String issueKey) {
    String needErr = "error";
    String needFatal = "fatal";
    if (needErr.equals(type) || needFatal.equals(type)) {
      Map<String, Object> adds = new LinkedHashMap<String, Object>();
      if (detail != null) adds.putAll(detail);
      Map<String, Object> base = baseExtras();
      for (Map.Entry<String, Object> e : base.entrySet()) {
        if (!adds.containsKey(e.getKey())) adds.put(e.getKey(), e.getValue());
      }
      String keyRecentName = "recent";
      adds.put(keyRecentName, recentLines(30));
      detail = adds;
      com.zenvaria.support.util.OperationLog.logError(stackTrace);
    }
    // msg is passed as the tag and stackTrace as the text of the log line.
    DiagLog.logWithThrowable(msg, stackTrace, t);
    String throwStack = null;
    if (t != null) {
      try {
        StringWriter sw = new StringWriter();
        t.printStackTrace(new PrintWriter(sw));
        throwStack = sw.toString();
      } catch (Throwable ignore) { }
    }
    // The upload gets the stack trace with a short throwable description appended, plus the
    // throwable's full printed trace when there is one.
    DiagnosticUploader.report(type, msg, stackTrace
        + (t != null ? (" | " + describe(t)) : ""), throwStack, detail, issueKey);
  }

  /**
   * After pattern masking, each known secret of at least six characters is replaced with its
   * maskKey form, so "abcdefgh" becomes "****efgh"; on error it returns what was masked so far.
   */
  public static String redact(String line) {
    String out = maskSecrets(line);
    try {
      long now = SystemClock.elapsedRealtime();
      long refreshIntervalMs = 60000;
      java.util.List<String> vals = secretValues;
      if (vals == null || now - lastSecretsRefresh > refreshIntervalMs) {
        vals = (secretSource == null) ? null : secretSource.values();
        secretValues = vals;
        lastSecretsRefresh = now;
      }
      if (vals != null) {
        int minSecretLen = 6;
        for (String v : vals) {
          if (v == null || v.length() < minSecretLen) continue;
          if (out.contains(v)) out = out.replace(v, maskKey(v));
        }
      }
    } catch (Throwable ignore) { }
    return out;
  }

  /**
   * Runs forever on the diag-traffic thread; every local below carries state from one 10-second
   * poll to the next.
   */
  private static void trafficWatchdog() {
    int uid = android.os.Process.myUid();
    long lastBytes = -1;
    long lastTime = 0;
    long diagGapMs = 60000;
    long lastDiagTime = 0;
    long stallWarnedActivity = -1;
    long sampledPlayStart = -1;
    int zeroStreak = 0;
    int highStreak = 0;
    long lastKbpsBeforeStall = 0;
    while (true) {
      try {
        Thread.sleep(trafficPollMs);
        final long now = SystemClock.elapsedRealtime();
        final long bytes = TrafficStats.getUidRxBytes(uid);
        // After onPlaybackStarted, activity follows the prefetch flags; before it, any activity
        // marked within the last 3 minutes counts.
        final boolean active = playbackReported
            ? (prefetching && !fullyBuffered)
            : (lastActivityTime > 0 && now - lastActivityTime < trafficStaleMs);
        // An inactive poll, the first poll, or an unsupported counter (-1) only records a baseline
        // and resets the streaks and samples.
        if (!active || lastBytes < 0 || bytes == -1 || lastTime <= 0) {
          sampleOldest = sampleOlder = sampleNewest = null;
          if (!active) trafficKbps = -1;
          zeroStreak = 0; highStreak = 0;
          lastTime = now; lastBytes = bytes; continue;
        }
        // Byte delta over elapsed ms gives KB/s: 2,048,000 bytes in 10,000 ms gives 204,800 B/s,
        // then 200 KB/s. Math.max guards against a zero interval.
        final long kbps = (bytes - lastBytes) * 1000 / Math.max(1, now - lastTime) / 1024;
        trafficKbps = kbps;
        // Slow polls under 16 KB/s are logged every time, faster ones at most once a minute.
        if (kbps < 16 || now - lastDiagTime >= diagGapMs) {
          log("traffic", "app 下载 " + kbps + " KB/s（10 秒平均）");
          lastDiagTime = now;
        }
        zeroStreak = (kbps == 0) ? zeroStreak + 1 : 0;
        // Samples shift only while traffic is zero, so by the third zero poll the oldest and
        // newest are 20 seconds apart.
        if (zeroStreak > 0) {
          long[] t = sampleTraffic();
          sampleOldest = sampleOlder;
          sampleOlder = sampleNewest;
          sampleNewest = t;
        } else {
          sampleOldest = sampleOlder = sampleNewest = null;
        }
        highStreak = (kbps >= 16) ? highStreak + 1 : 0;
        if (kbps > 0) lastKbpsBeforeStall = kbps;
        int streakLen = 3;
        int longStreakLen = streakLen;
        int doubleStageStreakLen = 6;
        // Three zero polls (30 s), not yet warned for this activity, and isStalled finds index 0
        // up by at least 15000 with index 1 at zero: treated as playing from already downloaded
        // data.
        boolean diskStalled = zeroStreak >= longStreakLen
            && stallWarnedActivity != lastActivityTime
            && isStalled();
        if (diskStalled && lastStallMark != lastActivityTime) {
          lastStallMark = lastActivityTime;
          log("traffic",
              "30 秒没有下载流量，但画面一直在走（在放已经下好的缓存），不算断流");
          StatsReporter.increment("no_traffic_buffered");
        }
        // Otherwise the stall is reported once per activity value, keyed by that value; type
        // "warn" skips the extra detail reportError adds for errors.
        if (zeroStreak >= streakLen && stallWarnedActivity != lastActivityTime && !diskStalled) {
          stallWarnedActivity = lastActivityTime;
          reportError("warn", "no_traffic",
              "播放中连续 30 秒没有下载流量", null,
              mapOf("kbps_before", lastKbpsBeforeStall),
              String.valueOf(lastActivityTime));
          P2pMonitor.reportStall();
          TrafficListener l = trafficListener;
          if (l != null) {
            long k = lastKbpsBeforeStall;
            try { l.onStall(k); } catch (Throwable ignore) { }
          }
        }
        // The exact-equality check fires once, when the streak reaches six polls (60 s), and only
        // once per play start.
        if (highStreak == doubleStageStreakLen && sampledPlayStart != playStartTime) {
          sampledPlayStart = playStartTime;
          TrafficListener l = trafficListener;
          if (l != null) {
            long k = kbps;
            try { l.onSample(k); } catch (Throwable ignore) { }
          }
        }
        lastTime = now; lastBytes = bytes;
      } catch (InterruptedException e) {
        return;
      } catch (Throwable ignore) { }
    }
  }

  public static String summarizeUrl(String url) {
    if (url == null || url.length() == 0) return "";
    try {
      String u = url.trim();
      int q = u.indexOf('?');
      if (q >= 0) u = u.substring(0, q);
      int scheme = u.indexOf("://");
      if (scheme <= 0) return "other";
      String proto = u.substring(0, scheme).toLowerCase(Locale.US);
      String rest = u.substring(scheme + 3);
      int slash = rest.indexOf('/');
      String hostPort = slash >= 0 ? rest.substring(0, slash) : rest;
      int at = hostPort.lastIndexOf('@');
      if (at >= 0) hostPort = hostPort.substring(at + 1);
      String pathPart = slash >= 0 ? rest.substring(slash) : "";
      int dot = pathPart.lastIndexOf('.');
      String ext = (dot >= 0
          && dot > pathPart.lastIndexOf('/') && pathPart.length() - dot <= 6)
          ? pathPart.substring(dot) : "";
      if (hostPort.startsWith("127.0.0.1") || hostPort.startsWith("localhost")) {
        // Loopback hosts are tagged; port 9906 becomes "local-p2p".
        String tag = hostPort.endsWith(":9906") ? "local-p2p" : ("local:" + hostPort);
        return tag + (ext.length() > 0 ? "/…" + ext : "");
      }
      return proto + "://" + hostPort
          + (ext.length() > 0 ? "/…" + ext : "")
          + (q >= 0 ? "?…" : "");
    } catch (Throwable t) {
      return "?";
    }
  }

  /**
   * Blocks on take, then drains up to 200 more lines, so one batch holds at most 201 lines and is
   * written in a single append.
   */
  private static void writeLoop() {
    long maxLogFileBytes = maxLogBytes;
    long rotateThresholdBytes = maxLogFileBytes;
    long maxBatchPerFlush = 200;
    long largestBatchSize = maxBatchPerFlush;
    while (true) {
      try {
        String line = lineQueue.take();
        StringBuilder batch = new StringBuilder(line).append('\n');
        String next;
        int got = 0;
        while (got++ < largestBatchSize && (next = lineQueue.poll()) != null) {
          batch.append(next).append('\n');
        }
        File f = diagFile();
        // Rotation happens before the write, so diag.1.log holds the previous full file and any
        // older one is lost.
        if (f.length() > rotateThresholdBytes) {
          File old = rotatedFile();
          old.delete();
          f.renameTo(old);
          f = diagFile();
        }
        FileOutputStream out = new FileOutputStream(f, true);
        try {
          out.write(batch.toString().getBytes("UTF-8"));
        } finally {
          out.close();
        }
      } catch (InterruptedException e) {
        return;
      } catch (Throwable ignore) { }
    }
  }

  /**
   * Cuts to 300 characters plus the original length; only used for the non-report paths, ahead of
   * append's own 1500 cap.
   */
  private static String truncateMessage(String msg) {
    return (msg != null && msg.length() > 300)
        ? msg.substring(0, 300) + "…(" + msg.length() + ")"
        : msg;
  }

  /**
   * Keeps the text after the last marker, dropping one leading newline, then the last maxChars; if
   * a newline falls within the first 500 characters of the cut, the text starts after it so the
   * first line is whole.
   */
  public static String tailAfter(String text, String marker, int maxChars) {
    if (marker != null && marker.length() > 0) {
      int at = text.lastIndexOf(marker);
      if (at >= 0) {
        text = text.substring(at + marker.length());
        if (text.startsWith("\n")) text = text.substring(1);
      }
    }
    if (text.length() > maxChars) {
      text = text.substring(text.length() - maxChars);
      int newlineIdx = text.indexOf('\n');
      if (newlineIdx >= 0 && newlineIdx < 500) {
        text = text.substring(newlineIdx + 1);
      }
    }
    return text;
  }

  /**
   * Order is up_s, play_age_s, heap used/max in MB and mem_avail_mb; putExtra values and the
   * filler may overwrite these. On error, whatever was collected is returned.
   */
  public static Map<String, Object> baseExtras() {
    Map<String, Object> m = new LinkedHashMap<String, Object>();
    try {
      long now = SystemClock.elapsedRealtime();
      m.put("up_s", (now - startTime) / 1000);
      if (playStartTime > 0) m.put("play_age_s", (now - playStartTime) / 1000);
      Runtime rt = Runtime.getRuntime();
      m.put("heap_mb", (rt.totalMemory() - rt.freeMemory()) / (1024 * 1024)
          + "/" + rt.maxMemory() / (1024 * 1024));
      long availMemWarnMb = readMemAvailable();
      if (availMemWarnMb >= 0) m.put("mem_avail_mb", availMemWarnMb);
      m.putAll(extras);
      ExtraFiller filler = extraFiller;
      if (filler != null) filler.fill(m);
    } catch (Throwable ignore) { }
    return m;
  }

  /**
   * Joins every digit in the line: "MemAvailable:  123456 kB" gives 123456; no digits gives -1.
   */
  private static long parseKb(String s) {
    String digits = s.replaceAll("[^0-9]", "");
    return digits.length() == 0 ? -1 : Long.parseLong(digits);
  }

  private static File rotatedFile() {
    return new File(logDir, "diag.1.log");
  }

  private static File diagFile() {
    return new File(logDir, "diag.log");
  }

  /**
   * Opens a new 3-minute activity window, and the new value lets a new stall warning fire.
   */
  public static void markActivity() {
    lastActivityTime = SystemClock.elapsedRealtime();
  }

  public static void onPlayStart(String url) {
    markActivity();
    playStartTime = SystemClock.elapsedRealtime();
    putExtra("play_url", summarizeUrl(url));
    StatsReporter.increment("play_open");
  }

  private static volatile boolean playbackReported;

  /**
   * playbackReported is never cleared, so after the first call the watchdog uses the prefetch
   * flags for the rest of the process. A prefetch start also refreshes the activity time.
   */
  public static void onPlaybackStarted(boolean isPrefetch, boolean bufferedFullyAlready) {
    playbackReported = true;
    prefetching = isPrefetch;
    fullyBuffered = bufferedFullyAlready;
    if (isPrefetch) lastActivityTime = SystemClock.elapsedRealtime();
  }

  /**
   * True before any playback report, or while the reported playback is a prefetch.
   */
  public static boolean canReport() {
    return !playbackReported || prefetching;
  }

  private static boolean isStalled() {
    long[] a = sampleOldest, b = sampleNewest;
    if (a == null || b == null
        || a.length < 2 || b.length < 2) return false;
    int readPos = 0;
    int downloadPos = 1;
    if (a[readPos] < 0 || b[readPos] < 0 || b[downloadPos] != 0) return false;
    return b[readPos] - a[readPos] >= 15000L;
  }

  private static long[] sampleTraffic() {
    TrafficSampler s = trafficSampler;
    if (s == null) return null;
    try {
      return s.sample();
    } catch (Throwable t) {
      return null;
    }
  }

  /**
   * Removes trailing newlines and returns only the last line: "a\nb\n\n" gives "b".
   */
  public static String stripTrailingNewlines(String s) {
    while (s.endsWith("\n")) s = s.substring(0, s.length() - 1);
    int nl = s.lastIndexOf('\n');
    return nl >= 0 ? s.substring(nl + 1) : s;
  }

  /**
   * Keeps the last four characters and stars the rest, keeping colons: "ab:cdefgh" gives
   * "**:**efgh"; four or fewer characters give "****".
   */
  public static String maskKey(String key) {
    if (key == null || key.length() == 0) return "";
    int keepTail = 4;
    int minLengthToMask = keepTail;
    if (key.length() <= minLengthToMask) return "****";
    StringBuilder b = new StringBuilder();
    for (int i = 0; i < key.length() - keepTail; i++) {
      char c = key.charAt(i);
      b.append(c == ':' ? ':' : '*');
    }
    b.append(key.substring(key.length() - keepTail));
    return b.toString();
  }

  /**
   * Reads at most the first 12 lines of /proc/meminfo; without MemAvailable it uses MemFree plus
   * Cached, then converts kB to MB.
   */
  private static long readMemAvailable() {
    long now = SystemClock.elapsedRealtime();
    long memAvailCheckIntervalMs = 30000;
    if (memCheckTime > 0 && now - memCheckTime < memAvailCheckIntervalMs)
      return memAvailMb;
    memCheckTime = now;
    long avail = -1, free = -1, cached = -1;
    BufferedReader br = null;
    try {
      br = new BufferedReader(new FileReader("/proc/meminfo"), 2048);
      String line;
      int lineCount = 0;
      int maxMeminfoLinesToRead = 12;
      while (lineCount++ < maxMeminfoLinesToRead && (line = br.readLine()) != null) {
        if (line.startsWith("MemAvailable:")) avail = parseKb(line);
        else if (line.startsWith("MemFree:")) free = parseKb(line);
        else if (line.startsWith("Cached:")) cached = parseKb(line);
      }
      if (avail < 0 && free >= 0) avail = free + Math.max(0, cached);
      int kbToMbDivisor = 1024;
      memAvailMb = avail < 0 ? -1 : avail / kbToMbDivisor;
    } catch (Throwable ignore) {
      memAvailMb = -1;
    } finally {
      if (br != null) try { br.close(); } catch (Throwable ignore) { }
    }
    return memAvailMb;
  }

  /**
   * Takes key/value pairs; keys are stringified, a trailing lone key is ignored, and a repeated
   * key keeps the later value.
   */
  public static Map<String, Object> mapOf(Object... kv) {
    Map<String, Object> m = new LinkedHashMap<String, Object>();
    for (int i = 0; i + 1 < kv.length; i += 2) {
      m.put(String.valueOf(kv[i]), kv[i + 1]);
    }
    return m;
  }

  /**
   * Lines logged here also enter recentLines, so they appear in error reports.
   */
  public static void log(String tag, String text) {
    append(tag, text, true);
  }

  public static void logWithThrowable(String tag, String text, Throwable t) {
    String combined = text + (t != null ? (" | " + describe(t)) : "");
    append(tag, combined, true);
  }

  /**
   * Noise is dropped, and the rest is cut to 300 characters and kept out of recentLines.
   */
  public static void logUnlessNoise(String tag, String line) {
    if (isNoise(tag, line)) return;
    String truncated = truncateMessage(line);
    append(tag, truncated, false);
  }

  public static void logThrowableUnlessNoise(String tag, String message, Throwable t) {
    // A line with a throwable is never dropped as noise.
    if (t == null && isNoise(tag, message)) return;
    String truncated = truncateMessage(message);
    String combined = truncated + (t != null ? (" | " + describe(t)) : "");
    append(tag, combined, false);
  }

  /**
   * A null line counts as noise.
   */
  static boolean isNoise(String tag, String line) {
    if (line == null) return true;
    if (line.startsWith("SpUtils  getString")
        || line.startsWith("SpUtils  putInt")
        || line.startsWith("SpUtils  getInt")) {
      return true;
    }
    if (tag != null) {
      if (tag.startsWith("LocaleUtils") || tag.startsWith("xRequest-url")
          || tag.equals("requestTask")) return true;
    }
    return line.startsWith("request addParametersForGet")
        || line.startsWith("getUserLocale")
        || line.startsWith("LocaleUtils")
        || line.startsWith("xrequest url:")
        || line.startsWith("XRequest ：")
        || line.contains(" 加密后：");
  }

  /**
   * Does nothing until init succeeds; formatting errors are swallowed so logging never throws to
   * the caller.
   */
  private static void append(String tag, String text, boolean forReport) {
    if (!enabled) return;
    try {
      if (text == null) text = "null";
      if (text.length() > maxLineChars) {
        text = text.substring(0, maxLineChars) + "…(" + text.length() + ")";
      }
      String line = timeFormat.get().format(new Date()) + " [" + tag + "] " + text;
      lineQueue.offer(line);
      if (forReport) {
        synchronized (recentLines) {
          String stored = line.length() > maxRecentLineChars
              ? line.substring(0, maxRecentLineChars) + "…" : line;
          recentLines.addLast(stored);
          while (recentLines.size() > maxRecentLines) recentLines.removeFirst();
        }
      }
    } catch (Throwable ignore) { }
  }

  /**
   * Class simple name and message, plus one level of cause when it differs from the throwable.
   */
  public static String describe(Throwable t) {
    if (t == null) return "";
    StringBuilder b = new StringBuilder(t.getClass().getSimpleName());
    if (t.getMessage() != null) b.append(": ").append(t.getMessage());
    Throwable cause = t.getCause();
    if (cause != null && cause != t) {
      b.append(" <- ").append(cause.getClass().getSimpleName());
      if (cause.getMessage() != null) b.append(": ").append(cause.getMessage());
    }
    return b.toString();
  }

  /**
   * A batch the writer has already taken may still be written after the files are deleted.
   */
  public static void clear() {
    File dir = logDir;
    if (dir == null) return;
    lineQueue.clear();
    rotatedFile().delete();
    diagFile().delete();
  }

  public static void putExtra(String key, Object value) {
    if (key == null) return;
    // A null value removes the key, since ConcurrentHashMap rejects null values.
    if (value == null) extras.remove(key);
    else extras.put(key, value);
  }

  /**
   * Synchronized and guarded by enabled, so both threads start once; if the directory setup
   * throws, it stays disabled and a later call can retry.
   */
  public static synchronized void init(Context context) {
    if (enabled || context == null) return;
    try {
      File dir = new File(context.getApplicationContext().getFilesDir(), "diag");
      if (!dir.exists()) dir.mkdirs();
      // logDir is set before enabled, so no line is queued before the writer has a directory.
      logDir = dir;
    } catch (Throwable ignore) {
      return;
    }
    enabled = true;
    Thread writerThread = new Thread(new Runnable() {
      @Override public void run() { writeLoop(); }
    }, "diag-log");
    // Daemon threads do not keep the process alive.
    writerThread.setDaemon(true);
    writerThread.start();
    Thread trafficThread = new Thread(new Runnable() {
      @Override public void run() { trafficWatchdog(); }
    }, "diag-traffic");
    trafficThread.setDaemon(true);
    trafficThread.start();
  }
  /**
   * Latest 10-second average in KB/s, or -1 when playback is inactive or nothing has been
   * measured.
   */
  public static long getTrafficKbps() { return trafficKbps; }
}
