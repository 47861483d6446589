/*
 * Keeps one entry per channel, holding the last built timeline plus load bookkeeping. request
 * returns whatever is cached right away. When the entry is stale, not loading and has not failed
 * recently, request queues the channel. drainQueue hands queued channels to the installed
 * LoadListener while fewer than two loads are running. The loader reports back through onLoaded,
 * passing null on failure; this frees the slot, notifies ChangeListeners and posts another drain
 * to the main looper. Loads that never report back release their slot after 15 seconds through
 * expireLoads. The class has no locking; its own deferred work runs on the main looper.
 */
package com.zenvaria.fairy.ui.live;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.zenvaria.dal.entity.PreviewEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Process-wide cache of programme schedules, keyed by channel id. Stale entries are
 * queued and loaded through the {@link LoadListener}, at most two at a time.
 */
public final class LiveScheduleCache {

    /** A schedule loaded more recently than this is always fresh (10 minutes). */
    private static final long REFRESH_INTERVAL_MS = 10 * 60 * 1000L;

    /** A schedule loaded longer ago than this is always stale. */
    private static final long LIVE_WINDOW_MS = 3L * 60L * 60L * 1000L;

    /** Freshness lifetime of a missing or empty schedule. */
    private static final long ONE_HOUR_MS = 60L * 60L * 1000L;

    /**
     * An entry between 10 minutes and 3 hours old stays fresh only while some programme starts
     * more than 20 minutes from now.
     */
    private static final long TWENTY_MINUTES_MS = 20L * 60L * 1000L;

    /**
     * A failed load blocks new requests for that channel for one minute.
     */
    private static final long ONE_MINUTE_MS = 60L * 1000L;

    /** A load running longer than this gives up its slot. */
    private static final long LOAD_TIMEOUT_MS = 15L * 1000L;

    private static final int MAX_CONCURRENT_LOADS = 2;

    private static final LiveScheduleCache INSTANCE = new LiveScheduleCache();

    public static LiveScheduleCache getInstance() {
        return INSTANCE;
    }

    public interface ChangeListener {
        void onChannelUpdated(int channelId);
    }

    /** Starts loading a channel's schedule. */
    public interface LoadListener {
        void load(int channelId);
    }

    private static final class CacheEntry {
        /**
         * Stays null until a successful load of a non-empty list, because buildTimeline returns
         * null for an empty list.
         */
        LiveScheduleKt.ProgramTimeline schedule;
        long loadedAt;           // 0 = never fetched
        long requestedAt;        // failed-load backoff anchor
        long loadStartedAt;      // active-load timeout anchor
        boolean loading;
    }

    private final Map<Integer, CacheEntry> entries = new HashMap<>();

    /**
     * The pending-load queue: the front is loaded first, and a channel appears in it at most once.
     */
    private final LinkedList<Integer> recentKeys = new LinkedList<>();

    private final List<ChangeListener> listeners = new ArrayList<>();

    /**
     * Bound to the main looper; used to run the next drain after onLoaded returns.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private LoadListener loader;
    /**
     * Counts entries whose loading flag is set. Every decrement is clamped so the count never goes
     * below zero.
     */
    private int loadingCount;

    private LiveScheduleCache() {
    }

    /**
     * Clearing the loader drops the queue and forgets loads in flight. If such a result still
     * arrives through onLoaded, it updates the entry without touching the count, because loading
     * is already false.
     */
    public void setLoader(LoadListener loader) {
        this.loader = loader;
        if (loader == null) {
            recentKeys.clear();
            Iterator<CacheEntry> iterator = entries.values().iterator();
            while (iterator.hasNext()) {
                iterator.next().loading = false;
            }
            loadingCount = 0;
        }
    }

    public void addListener(ChangeListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(ChangeListener listener) {
        listeners.remove(listener);
    }

    /** Returns the cached timeline and queues a load when it is stale; {@code prioritize} puts it first. */
    public LiveScheduleKt.ProgramTimeline request(int channelId, boolean prioritize) {
        // The entry is created here so drainQueue can find it once the channel is queued.
        CacheEntry entry = entries.get(channelId);
        long now = SystemClock.uptimeMillis();
        if (entry == null) {
            entry = new CacheEntry();
            entries.put(channelId, entry);
        }
        // Releasing timed-out loads first lets a stuck channel be queued again on this call.
        expireLoads();
        boolean fresh = isEntryFresh(entry, now);
        boolean recentlyRequested = entry.requestedAt > 0L && now - entry.requestedAt < ONE_MINUTE_MS;
        if (fresh || entry.loading || recentlyRequested) {
            // A stale channel already in the queue moves to the front even though it is not
            // enqueued again; a fresh one is left where it is.
            if (prioritize && !fresh && recentKeys.contains(channelId)) {
                recentKeys.remove((Integer) channelId);
                recentKeys.addFirst(channelId);
            }
        } else {
            enqueue(channelId, prioritize);
        }
        // Returns the timeline with its on-air index updated to now, or null if nothing is cached
        // yet.
        return refreshEntry(entry);
    }

    public boolean hasFreshEntry(int channelId) {
        CacheEntry entry = entries.get(channelId);
        return entry != null && isEntryFresh(entry, SystemClock.uptimeMillis());
    }

    public boolean hasData(int channelId) {
        CacheEntry entry = entries.get(channelId);
        // True after any successful load, even one that returned an empty list and so left
        // schedule null.
        return entry != null && entry.loadedAt > 0L;
    }

    /** Called when a channel's schedule load finishes; a null schedule means it failed. */
    public void onLoaded(int channelId, List<PreviewEntity> schedule) {
        CacheEntry entry = entries.get(channelId);
        if (entry == null) {
            entry = new CacheEntry();
            entries.put(channelId, entry);
        }
        // The slot is freed only if this entry was counted, so a late result after a timeout or
        // after setLoader(null) does not decrement twice.
        if (entry.loading) {
            entry.loading = false;
            loadingCount = Math.max(0, loadingCount - 1);
        }
        long now = SystemClock.uptimeMillis();
        if (schedule != null) {
            // An empty list stores a null schedule but still sets loadedAt, so freshness then
            // follows the one-hour rule.
            entry.schedule = LiveScheduleKt.buildTimeline(schedule);
            entry.loadedAt = now;
            entry.requestedAt = 0L;
        } else {
            // Remember the failure so the channel is not requested again right away.
            entry.requestedAt = now;
        }
        // Notify listeners synchronously, then continue with the queue.
        for (ChangeListener listener : new ArrayList<>(listeners)) {
            listener.onChannelUpdated(channelId);
        }
        // Posting instead of calling directly keeps the drain out of the call stack when onLoaded
        // runs inside loader.load, either from a synchronous loader or from the catch in
        // drainQueue.
        handler.post(new Runnable() {
            @Override
            public void run() {
                drainQueue();
            }
        });
    }

    public LiveScheduleKt.ProgramTimeline getTimeline(int channelId) {
        CacheEntry entry = entries.get(channelId);
        return entry == null ? null : refreshEntry(entry);
    }

    private static boolean isEntryFresh(CacheEntry entry, long now) {
        // Age is measured on the uptime clock, while programme starts are compared to wall time.
        // Examples: 5 minutes old is fresh; 4 hours old is stale; 30 minutes old with an empty
        // schedule is fresh; 30 minutes old whose last programme starts in 10 minutes is stale.
        if (entry.loadedAt <= 0L) {
            return false;
        }
        long age = now - entry.loadedAt;
        if (age < REFRESH_INTERVAL_MS) {
            return true;
        }
        if (age >= LIVE_WINDOW_MS) {
            return false;
        }
        LiveScheduleKt.ProgramTimeline schedule = entry.schedule;
        if (schedule == null || schedule.size() == 0) {
            return age < ONE_HOUR_MS;
        }
        return schedule.hasUpcoming(System.currentTimeMillis(), TWENTY_MINUTES_MS);
    }

    private void enqueue(int channelId, boolean prioritize) {
        // A new channel goes to the front or back depending on prioritize. One already queued
        // moves to the front only when prioritize is set.
        if (!recentKeys.contains(channelId)) {
            if (prioritize) {
                recentKeys.addFirst(channelId);
            } else {
                recentKeys.addLast(channelId);
            }
        } else if (prioritize) {
            recentKeys.remove((Integer) channelId);
            recentKeys.addFirst(channelId);
        }
        drainQueue();
    }

    private void drainQueue() {
        expireLoads();
        while (loader != null && loadingCount < MAX_CONCURRENT_LOADS && !recentKeys.isEmpty()) {
            // The channel leaves the queue before the check, so a channel that is already loading
            // is simply dropped from it.
            int nextChannelId = recentKeys.removeFirst();
            CacheEntry entry = entries.get(nextChannelId);
            if (entry == null || entry.loading) {
                continue;
            }
            entry.loading = true;
            entry.loadStartedAt = SystemClock.uptimeMillis();
            loadingCount++;
            try {
                // load may return before the result exists; the slot stays taken until onLoaded
                // runs or the timeout passes.
                loader.load(nextChannelId);
            } catch (Throwable error) {
                // A loader that throws counts as a failed load, which frees the slot and starts
                // the one-minute backoff.
                onLoaded(nextChannelId, null);
            }
        }
    }

    private void expireLoads() {
        long now = SystemClock.uptimeMillis();
        for (CacheEntry entry : entries.values()) {
            if (entry.loading && now - entry.loadStartedAt > LOAD_TIMEOUT_MS) {
                entry.loading = false;
                // Clearing requestedAt means a timed-out channel gets no one-minute backoff and
                // can be requested again immediately.
                entry.requestedAt = 0L;
                loadingCount = Math.max(0, loadingCount - 1);
            }
        }
    }

    private static LiveScheduleKt.ProgramTimeline refreshEntry(CacheEntry entry) {
        LiveScheduleKt.ProgramTimeline timeline = entry.schedule;
        if (timeline == null) {
            return null;
        }
        // Stores the new instance only when the on-air index moved, relying on withTime returning
        // the same instance otherwise.
        LiveScheduleKt.ProgramTimeline fresh = timeline.withTime(System.currentTimeMillis());
        if (fresh != timeline) {
            entry.schedule = fresh;
        }
        return fresh;
    }
}
