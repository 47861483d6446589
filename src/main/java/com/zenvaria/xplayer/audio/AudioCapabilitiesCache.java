/*
 * Caches the device's audio capabilities for the whole process and returns them without blocking
 * once a first query has filled the cache. getCapabilities queries on the calling thread only when
 * nothing is cached. When the cached value is older than ten seconds, it still returns that value
 * and starts a background refresh, which refresh can also start on demand. The refreshing flag
 * lets at most one worker run at a time, and each query stores both the result and its timestamp.
 */
package com.zenvaria.xplayer.audio;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import com.google.android.exoplayer2.audio.AudioCapabilities;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 进程级缓存 HDMI/直通音频能力（{@link AudioCapabilities#getCapabilities(Context)}）。
 * 缓存过期时在后台线程异步刷新。
 */
public final class AudioCapabilitiesCache {
  private static final String TAG = "AudioCapsCache";
  /**
   * A query that takes longer than this is logged with the name of the thread that ran it.
   */
  private static final long SLOW_QUERY_MS = 500;
  /** 缓存有效期内直接返回，不再触发异步刷新。 */
  private static final long CACHE_MAX_AGE_MS = 10_000;

  /**
   * Volatile so that a value written by the audio-caps worker is seen by callers on other threads;
   * it stays null until the first query completes.
   */
  private static volatile AudioCapabilities cachedCapabilities;
  private static volatile long lastQueryTimeMs;
  private static final AtomicBoolean refreshing = new AtomicBoolean();

  private AudioCapabilitiesCache() {
  }

  /**
   * 返回音频能力。缓存命中直接返回（过期时触发后台刷新）；缓存未命中则在调用线程同步查询一次。
   */
  public static AudioCapabilities getCapabilities(Context context) {
    Context appContext = context.getApplicationContext();
    AudioCapabilities capabilities = cachedCapabilities;
    if (capabilities != null) {
      // For example, with lastQueryTimeMs at 1000 and now at 12000, the gap of 11000 exceeds
      // 10000, so a refresh starts while the stale value is still returned.
      if (SystemClock.elapsedRealtime() - lastQueryTimeMs > CACHE_MAX_AGE_MS) {
        startAsyncRefresh(appContext);
      }
      return capabilities;
    }
    return queryCapabilities(appContext);
  }

  /** 在后台线程刷新音频能力（不阻塞调用线程）。 */
  public static void refresh(Context context) {
    if (context == null) {
      return;
    }
    startAsyncRefresh(context.getApplicationContext());
  }

  /**
   * Any Throwable falls back to the default capabilities, and that fallback is cached like a real
   * result, so it is served until a later refresh replaces it.
   */
  private static AudioCapabilities queryCapabilities(Context context) {
    long startTime = SystemClock.elapsedRealtime();
    AudioCapabilities capabilities;
    try {
      capabilities = AudioCapabilities.getCapabilities(context);
    } catch (Throwable throwable) {
      // 查询失败时降级为默认音频能力。
      Log.w(TAG, "getCapabilities: " + throwable);
      capabilities = AudioCapabilities.DEFAULT_AUDIO_CAPABILITIES;
    }
    long elapsed = SystemClock.elapsedRealtime() - startTime;
    if (elapsed > SLOW_QUERY_MS) {
      Log.w(
          TAG,
          "HDMI audio capabilities took "
              + elapsed
              + " ms on "
              + Thread.currentThread().getName());
    }
    cachedCapabilities = capabilities;
    // The timestamp is taken after the query, so the ten-second age counts from when the result
    // arrived, not from when the query started.
    lastQueryTimeMs = SystemClock.elapsedRealtime();
    return capabilities;
  }

  private static void startAsyncRefresh(Context context) {
    // compareAndSet lets only the caller that flips the flag from false to true start a worker;
    // other callers return while a refresh is running.
    if (!refreshing.compareAndSet(false, true)) {
      return;
    }
    try {
      Thread worker =
          new Thread(
              () -> {
                try {
                  queryCapabilities(context);
                } finally {
                  // Cleared in finally so the next refresh can start even if the query throws.
                  refreshing.set(false);
                }
              },
              "audio-caps");
      // A daemon thread does not keep the JVM alive on its own.
      worker.setDaemon(true);
      worker.start();
    } catch (Throwable throwable) {
      // 线程无法启动时放弃本次刷新。
      refreshing.set(false);
    }
  }
}
