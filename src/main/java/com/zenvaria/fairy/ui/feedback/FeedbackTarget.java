/*
 * Describes what a feedback entry points at: a live source, a simple item, a detailed record, or
 * nothing. The private constructor means every instance comes from a factory method, and the
 * factory fixes the type. Static helpers map channel names to one of four main categories
 * (电影/电视剧/综艺/动漫), or "" when none applies. A shared id→name cache, filled by cacheNames, lets
 * resolveCategory look up a category by channel id. saveLast and loadLast keep a live target's id,
 * number and name in SharedPreferences, and loadLast rebuilds the target through create and flags
 * it fromCache.
 */
package com.zenvaria.fairy.ui.feedback;

import android.content.Context;
import android.content.SharedPreferences;

import com.zenvaria.dal.entity.MovieType;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 反馈的目标信息：直播源、简单条目或带分类字段的记录。
 */
public final class FeedbackTarget {

    /**
     * Type codes stored in the final type field; isPlayable counts TYPE_LIVE and TYPE_RECORD as
     * playable.
     */
    static final int TYPE_EMPTY = 0;
    static final int TYPE_LIVE = 1;
    static final int TYPE_SIMPLE = 2;
    static final int TYPE_RECORD = 3;

    private static final String PREFS_NAME = "feedback_last_live";

    final int type;
    /**
     * -1 means no id; loadLast reads a saved -1 id with an empty name as nothing saved.
     */
    int id = -1;
    int count;
    String name = "";
    String category = "";
    String tag = "";
    String region = "";
    int liveId = -1;
    String liveTitle = "";
    String liveSubtitle = "";
    String liveTag = "";
    String liveCover = "";
    int index = -1;
    boolean fromCache;
    boolean submitted;

    /**
     * Filled by cacheNames and read by resolveCategory; the concurrent map allows calls from
     * different threads, and a later cacheNames call overwrites a name for the same id.
     */
    private static final ConcurrentHashMap<Integer, String>
            NAME_BY_ID = new ConcurrentHashMap<>();

    /** 把频道名提取主类（电影/电视剧/综艺/动漫）。 */
    private static String categoryOf(String n) {
        if (n == null) return "";
        // Order matters: "综艺剧场" gives 综艺 because that check comes before 剧, and "动画电影" gives 动漫
        // because 动漫 is checked before 电影.
        if (n.contains("综艺")) return "综艺";
        if (n.contains("动漫") || n.contains("动画") || n.contains("卡通") || n.contains("少儿")) return "动漫";
        if (n.contains("电影") || n.contains("影片")) return "电影";
        if (n.contains("剧")) return "电视剧";
        return "";
    }

    /** 把频道 id/名称解析成主类；名称解析不出时按 trial 兜底：1 为电影，其余正数为电视剧。 */
    public static String resolveCategory(int channelId, String channelName, int trial) {
        // A missing id gives null, which categoryOf turns into "", so the channel name is tried
        // next and trial is tried last; e.g. an unknown id, name "纪录片" and trial 2 give 电视剧, while
        // trial 0 gives "".
        String c = categoryOf(NAME_BY_ID.get(channelId));
        if (c.length() == 0) c = categoryOf(channelName);
        if (c.length() == 0 && trial > 0) c = trial == 1 ? "电影" : "电视剧";
        return c;
    }

    public static FeedbackTarget loadLast(Context context) {
        try {
            // Uses the application context so the Context passed in is not held by the
            // preferences.
            SharedPreferences sp = context.getApplicationContext()
                    .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            int id = sp.getInt("id", -1);
            String name = sp.getString("name", "");
            // Only a negative id together with an empty name counts as nothing saved, so an id of
            // 0 with no name still loads.
            if (id < 0 && (name == null || name.length() == 0)) return null;
            FeedbackTarget target = create(id, sp.getInt("num", 0), name);
            target.fromCache = true;
            return target;
        } catch (Throwable t) {
            return null;
        }
    }

    /** 把直播源 id、序号与频道名持久化。 */
    public static void saveLast(Context context, int id, int num, String name) {
        try {
            // apply() writes asynchronously, and a null name is stored as "" so loadLast reads a
            // uniform value back.
            context.getApplicationContext()
                    .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                    .edit()
                    .putInt("id", id)
                    .putInt("num", num)
                    .putString("name", name == null ? "" : name)
                    .apply();
        } catch (Throwable ignored) {
        }
    }

    public static FeedbackTarget create(int importId, int channelNum, String channelName) {
        FeedbackTarget target = new FeedbackTarget(TYPE_LIVE);
        target.id = importId;
        target.count = channelNum;
        target.name = channelName == null ? "" : channelName;
        return target;
    }

    /** 在候选集合中匹配一个最接近的值：精确匹配优先，其次主类别匹配，再退化为空。 */
    static String matchCategory(String current, List<String> candidates) {
        if (current == null || current.length() == 0 || candidates == null) return "";
        for (String c : candidates) {
            // An exact match wins even when a broader category match would also fit.
            if (c.equals(current)) return c; // 精确命中
        }
        // Example: "国产电视剧" against ["电影","电视剧"] maps to 电视剧, which equals the main category of the
        // second candidate. When cur is "" the loop below matches nothing.
        String cur = categoryOf(current);
        for (String c : candidates) {
            if (cur.length() > 0 && categoryOf(c).equals(cur)) return c; // 主类兜底
        }
        return "";
    }

    /** 在候选集合中匹配最接近的地区值（内地/香港/美国…），兜不住落到“其它”类。 */
    static String matchRegion(String current, List<String> candidates) {
        if (candidates == null || candidates.isEmpty()) return "";
        // The value is trimmed, so " 香港 " still matches the candidate "香港" exactly.
        String c0 = current == null ? "" : current.trim();
        if (c0.length() > 0) {
            for (String c : candidates) {
                if (c.equals(c0)) return c; // 精确
            }
            String want;
            // Aliases are checked in order: "中国香港" does not equal "中国", so it falls through to 香港,
            // and "英国" maps to 欧美. Any unrecognized value is looked up unchanged.
            if (c0.contains("内地") || c0.contains("大陆") || c0.equals("中国")) want = "大陆";
            else if (c0.contains("香港")) want = "香港";
            else if (c0.contains("台湾")) want = "台湾";
            else if (c0.contains("日本")) want = "日本";
            else if (c0.contains("美") || c0.contains("英") || c0.contains("法") || c0.contains("德")
                    || c0.contains("意大利") || c0.contains("西班牙") || c0.contains("欧")
                    || c0.contains("加拿大") || c0.contains("澳大利亚")) want = "欧美";
            else want = c0;
            for (String c : candidates) if (c.equals(want)) return c;
        }
        // 没匹配到/当前未知 → 用“其它”类兜底
        for (String c : candidates) {
            if (c.contains("其它") || c.contains("其他")) return c;
        }
        return "";
    }

    public static FeedbackTarget empty() {
        return new FeedbackTarget(TYPE_EMPTY);
    }

    /** 缓存 id→名称，供按 id 反查主类。 */
    public static void cacheNames(List<MovieType> types) {
        if (types == null) return;
        for (MovieType t : types) {
            if (t != null && t.getCnName() != null) NAME_BY_ID.put(t.getId(), t.getCnName());
        }
    }

    /**
     * The year argument is stored in region and sources is stored in index. The type, tag and year
     * arguments are trimmed; title is not.
     */
    public static FeedbackTarget createDetailed(int recordId, int num, String title,
                                                String type, String tag, String year,
                                                int sources) {
        FeedbackTarget target = new FeedbackTarget(TYPE_RECORD);
        target.id = recordId;
        target.count = num;
        target.name = title == null ? "" : title;
        target.category = type == null ? "" : type.trim();
        target.tag = tag == null ? "" : tag.trim();
        target.region = year == null ? "" : year.trim();
        target.index = sources;
        return target;
    }

    /**
     * Fills only the live* fields and index, trimming title and tag but not subtitle or cover, so
     * name stays "" and displayText gives "".
     */
    public static FeedbackTarget createSimple(int id, String title, String subtitle,
                                              String tag, String cover, int index) {
        FeedbackTarget target = new FeedbackTarget(TYPE_SIMPLE);
        target.liveId = id;
        target.liveTitle = title == null ? "" : title.trim();
        target.liveSubtitle = subtitle == null ? "" : subtitle;
        target.liveTag = tag == null ? "" : tag.trim();
        target.liveCover = cover == null ? "" : cover;
        target.index = index;
        return target;
    }

    String displayText() {
        // Example: with name "", category "电影" and count 3, the result is "3  电影" with two spaces;
        // a count of 0 or less shows only the text.
        String base = name.length() > 0 ? name : category;
        return count > 0 ? count + "  " + base : base;
    }

    boolean isPlayable() {
        return type == TYPE_LIVE || type == TYPE_RECORD;
    }

    /**
     * Returns this so a caller can mark the target and pass it on in one expression.
     */
    public FeedbackTarget markSubmitted() {
        this.submitted = true;
        return this;
    }

    private FeedbackTarget(int type) {
        this.type = type;
    }
}
