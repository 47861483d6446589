package com.zenvaria.fairy.ui.live;

import android.content.Context;

import com.zenvaria.dal.entity.ChannelInfo;
import com.zenvaria.dal.entity.ColumnEntity;
import com.zenvaria.fairy.ui.topic.TopicRepository;
import com.zenvaria.support.util.DiagLog;
import com.newsunshine.turbo.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Virtual "live sports" channel group shown in the TV channel list.
 *
 *   * Errors are caught and never leave these methods.
 *   * The group disables itself after repeated failures.
 *   * A missing/empty topic cache yields "no group".
 */
public final class LiveSportsHelper {

    /** Id of the virtual sports group. */
    public static final int SPORTS_CHANNEL_ID = -2026;
    private static final String SPORTS_TAG = "sports";
    /**
     * Caps live and upcoming items together.
     */
    private static final int MAX_ITEMS = 60;
    private static final int MAX_ERRORS = 3;

    /**
     * Nothing resets errorCount or disabled, so after MAX_ERRORS failures the group stays off for
     * the rest of the process.
     */
    private static int errorCount;
    private static boolean disabled;
    /**
     * The last built column and the TopicData instance it came from; the cache hit compares by
     * identity.
     */
    private static ColumnEntity cachedColumn;
    private static TopicRepository.TopicData lastSource;

    private LiveSportsHelper() {}

    /** True once the system clock is past 2026-01-01 UTC. */
    static boolean isAvailable() {
        return System.currentTimeMillis() > 1767225600000L; // 2026-01-01 UTC
    }

    /** Append {@code part} to {@code sb} with a " · " separator when non-blank. */
    private static void appendPart(StringBuilder sb, String part) {
        if (part == null || part.trim().length() == 0) return;
        if (sb.length() > 0) sb.append(" \u00B7 ");
        sb.append(part.trim());
    }

    /**
     * Build the virtual group from the cached topic list, or null when there is
     * no cache / it is empty / sports is disabled. Cached per topic-cache
     * instance.
     */
    public static ColumnEntity buildColumn(Context ctx) {
        // A null ctx returns null without touching the cached column.
        if (disabled || ctx == null) return null;
        try {
            TopicRepository.TopicData d = TopicRepository.getCache();
            if (d == null) {
                lastSource = null;
                cachedColumn = null;
                return null;
            }
            // A hit needs a non-null column, so a source that gave no items is rebuilt on every
            // call.
            if (d == lastSource && cachedColumn != null) return cachedColumn;
            List<ChannelInfo> items = new ArrayList<ChannelInfo>();
            Set<Integer> seen = new HashSet<Integer>();
            for (TopicRepository.LiveMatch m : d.liveMatches) {
                if (items.size() >= MAX_ITEMS) break;
                // Live matches need an http(s) line; upcoming ones are listed without one.
                if (m == null || !hasHttpLine(m)) continue;
                if (!seen.add(idFromMatchId(m.matchId))) continue; // de-dupe id collisions
                items.add(createItem(ctx, m, false));
            }
            for (TopicRepository.LiveMatch m : d.upcomingMatches) { // live matches come first
                if (items.size() >= MAX_ITEMS) break;
                // A match whose id is already listed as live is not added again as upcoming.
                if (m == null || !seen.add(idFromMatchId(m.matchId))) continue;
                items.add(createItem(ctx, m, true));
            }
            if (items.isEmpty()) {
                lastSource = d;
                cachedColumn = null;
                return null;
            }
            String title = ctx.getString(R.string.live_sports_group);
            ColumnEntity c = new ColumnEntity();
            c.setId(SPORTS_CHANNEL_ID);
            c.setCnName(title);
            c.setTwName(title);
            c.setEnName(title);
            c.setPwd(0);
            c.setTreeList(items);
            lastSource = d;
            cachedColumn = c;
            return c;
        } catch (Throwable t) {
            reportError("column", t);
            return null;
        }
    }

    /** Minutes elapsed since the match started, or -1. */
    public static int minutesSinceStart(TopicRepository.LiveMatch m) {
        if (m == null || m.startTime <= 0 || !isAvailable()) return -1;
        // startTime is in seconds. e.g. started 150 s ago → 2; a future start gives -1.
        long diff = (System.currentTimeMillis() / 1000) - m.startTime;
        if (diff < 0) return -1;
        return (int) (diff / 60);
    }

    private static ChannelInfo createItem(Context ctx, TopicRepository.LiveMatch m, boolean upcoming) {
        ChannelInfo item = new ChannelInfo();
        item.setId(idFromMatchId(m.matchId));
        String name = matchTitle(m);
        item.setCnName(name);
        item.setTwName(name);
        item.setEnName(name);
        item.setSort(0);
        item.setPwd(0);
        item.virtual = true;
        item.extra = new SportsItem(m, upcoming);
        return item;
    }

    /** Logs a failure; after {@link #MAX_ERRORS} failures the group is disabled. */
    public static void reportError(String where, Throwable t) {
        // Counted before logging, so a failure inside DiagLog still counts.
        errorCount++;
        try {
            DiagLog.log(SPORTS_TAG, where + " \u51fa\u9519\uff1a" + DiagLog.describe(t));
        } catch (Throwable ignored) {
        }
        if (errorCount >= MAX_ERRORS) {
            disabled = true;
        }
    }

    /** Formats a start time in seconds as HH:mm, or "" when unset. */
    public static String formatTime(long seconds) {
        if (seconds <= 0) return "";
        try {
            // Uses the device time zone; Locale.US keeps the digits ASCII.
            return new SimpleDateFormat("HH:mm", Locale.US).format(new Date(seconds * 1000L));
        } catch (Throwable ignored) {
            return "";
        }
    }

    /**
     * Whole minutes remaining until an upcoming match kicks off, or -1 when it
     * has already started / has no start time. Rounds UP so "25 seconds in"
     * shows as 1 minute rather than 0.
     */
    public static int minutesUntilStart(TopicRepository.LiveMatch m) {
        if (m == null || m.startTime <= 0 || !isAvailable()) return -1;
        long diff = m.startTime - (System.currentTimeMillis() / 1000);
        if (diff <= 0) return -1;
        // e.g. 60 s → 1, 61 s → 2.
        return (int) ((diff + 59) / 60);
    }

    /**
     * The cached match (other than {@code from}) that starts soonest after
     * {@code from}, or null when there is none or on any error.
     */
    public static TopicRepository.LiveMatch findNextTopic(TopicRepository.LiveMatch from) {
        try {
            TopicRepository.TopicData d = TopicRepository.getCache();
            if (d == null || from == null) return null;
            // Live matches come first, so among equal start times a live match wins.
            List<TopicRepository.LiveMatch> all = new ArrayList<TopicRepository.LiveMatch>(d.liveMatches);
            all.addAll(d.upcomingMatches);
            TopicRepository.LiveMatch best = null;
            for (TopicRepository.LiveMatch m : all) {
                if (m == null || m.matchId == from.matchId) continue;
                // Only strictly later starts qualify: a match starting at the same moment as from
                // is never picked. Unlike the minute helpers, this does not check isAvailable.
                if (m.startTime <= from.startTime) continue;
                if (best == null || m.startTime < best.startTime) best = m;
            }
            return best;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /** Pull the sports payload out of an item that carries it. */
    public static SportsItem extractItem(ChannelInfo item) {
        try {
            if (item != null && item.extra instanceof SportsItem) {
                return (SportsItem) item.extra;
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    /** True when the match exposes at least one http(s) watch link. */
    private static boolean hasHttpLine(TopicRepository.LiveMatch m) {
        for (String l : m.lines) {
            if (l != null && (l.startsWith("http://") || l.startsWith("https://"))) return true;
        }
        return false;
    }

    /** Maps a match id to a negative item id. */
    static int idFromMatchId(long matchId) {
        // e.g. matchId 5 or -5 → -100005. Ids that differ only in sign or by a multiple of
        // 1000000000 collide, hence the de-dupe in buildColumn.
        return -100000 - (int) (Math.abs(matchId) % 1000000000L);
    }

    /** True for the id of the virtual sports group. */
    public static boolean isSportsChannel(int id) { return id == SPORTS_CHANNEL_ID; }
    public static boolean hasItem(ChannelInfo item) { return extractItem(item) != null; }

    /** Count of already started (live) matches in the column. */
    public static int countLive(ColumnEntity column) {
        int n = 0;
        if (column == null) return 0;
        try {
            if (column.getTreeList() != null) {
                for (ChannelInfo item : column.getTreeList()) {
                    SportsItem s = extractItem(item);
                    // Upcoming items are not counted.
                    if (s != null && !s.upcoming) n++;
                }
            }
        } catch (Throwable ignored) {
        }
        return n;
    }

    /** Refresh the topic cache. No-op when disabled. */
    public static void refresh() {
        refresh(null);
    }

    /** Refresh the topic cache and run {@code onDone} when it finishes. No-op when disabled. */
    public static void refresh(Runnable onDone) {
        if (disabled) return;
        try {
            // onDone is wrapped only when given. Its exceptions count towards MAX_ERRORS, so a
            // failing callback can disable the group.
            TopicRepository.load(false, onDone == null ? null : new TopicRepository.Callback2<TopicRepository.TopicData>() {
                @Override
                public void onResult(TopicRepository.TopicData data) {
                    try {
                        onDone.run();
                    } catch (Throwable t) {
                        reportError("refreshDone", t);
                    }
                }
            });
        } catch (Throwable t) {
            reportError("refresh", t);
        }
    }

    /** Second line for an item: title, description and start time or line count. */
    public static String buildSubtitle(Context ctx, SportsItem item) {
        // A null item or topic ends in the catch and yields "".
        try {
            TopicRepository.LiveMatch m = item.topic;
            StringBuilder sb = new StringBuilder();
            appendPart(sb, m.getTitle());
            appendPart(sb, m.sport);
            if (item.upcoming) {
                String time = formatTime(m.startTime);
                if (time.length() > 0) {
                    appendPart(sb, ctx.getString(R.string.topic_start_at, time));
                }
            } else {
                // A match with no lines still reads as one line.
                appendPart(sb, ctx.getResources().getQuantityString(R.plurals.topic_lines, Math.max(1, m.lines.size()), Math.max(1, m.lines.size())));
            }
            return sb.toString();
        } catch (Throwable ignored) {
            return "";
        }
    }

    /** "home vs away", or the match title when both team names are blank. */
    public static String matchTitle(TopicRepository.LiveMatch m) {
        if (m == null) return "";
        String home = m.home == null ? "" : m.home.trim();
        String away = m.away == null ? "" : m.away.trim();
        if (home.length() == 0 && away.length() == 0) {
            return m.getTitle();
        }
        // One blank side still gives the pattern, e.g. "Lions vs ".
        return home + " vs " + away;
    }

    /**
     * Immutable pairing of a match with whether it was listed as upcoming.
     */
    public static final class SportsItem {
        public final TopicRepository.LiveMatch topic;
        public final boolean upcoming;

        SportsItem(TopicRepository.LiveMatch topic, boolean upcoming) {
            this.topic = topic;
            this.upcoming = upcoming;
        }

        /** http(s) watch links, preferring the freshest cached copy of the match. */
        public List<String> getHttpLines() {
            List<String> out = new ArrayList<String>();
            try {
                TopicRepository.LiveMatch fresh = TopicRepository.getMatch(topic.matchId);
                // The fresh copy is used only when it has lines. Non-http entries are dropped, and
                // errors count towards MAX_ERRORS.
                TopicRepository.LiveMatch src = (fresh != null && !fresh.lines.isEmpty()) ? fresh : topic;
                for (String l : src.lines) {
                    if (l != null && (l.startsWith("http://") || l.startsWith("https://"))) out.add(l);
                }
            } catch (Throwable t) {
                reportError("lines", t);
            }
            return out;
        }
    }
}
