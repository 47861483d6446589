/*
 * Keeps the home screen's tab order, hidden set, known set, titles and a change counter in a
 * private SharedPreferences file, with each list stored as newline-joined ids. saveTabs writes the
 * order, hidden and known lists together and bumps the version. resetOrder clears only the order
 * and hidden lists. getOrderedIndexes and getOrderedTabs read these back to place saved ids first,
 * then unlisted tabs in input order, then "mine". saveAll and loadAll keep a separate id-and-title
 * list.
 */
package com.zenvaria.fairy.ui.main;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * 首页 tab 的名称、排序与隐藏状态持久化。只需排序时用 {@link #getOrderedIndexes}，
 * 需要完整 tab 信息时用 {@link #getOrderedTabs}。
 */
public final class HomeTabs {
    public static final String recommendTabId = "recommend";
    public static final String mineTabId = "mine";
    private static final String prefsName = "home_tabs";
    private static final String orderKey = "order";
    private static final String hiddenKey = "hidden";
    private static final String knownKey = "known";
    private static final String allKey = "all";
    private static final String versionKey = "version";

    private HomeTabs() {
    }

    /**
     * 按用户排序给出 {@code tabs} 的索引顺序，隐藏的 tab 被略去（"recommend" 除外）。
     * "mine" 无法排序，始终在最后。
     */
    public static List<Integer> getOrderedIndexes(Context context, List<String> tabs) {
        SharedPreferences preferences = getPrefs(context);
        List<String> order = readList(preferences, orderKey);
        Set<String> hiddenIds = new HashSet<>(readList(preferences, hiddenKey));
        List<Integer> result = new ArrayList<>();
        Set<String> placed = new HashSet<>();
        for (String id : order) {
            int index = tabs.indexOf(id);
            // Skips ids not present in tabs and the "mine" id, which is appended at the end
            // instead. placed also records tabs that end up hidden.
            if (index < 0 || mineTabId.equals(id) || !placed.add(id)) continue;
            // Example: tabs [recommend, a, b, mine], order [b, recommend], hidden {b, recommend}.
            // b is dropped, recommend gives 0, a is appended as 1 and mine as 3, so the result is
            // [0, 1, 3].
            if (!hiddenIds.contains(id) || recommendTabId.equals(id)) {
                result.add(index);
            }
        }
        for (int i = 0; i < tabs.size(); i++) {
            String tabId = tabs.get(i);
            // Tabs absent from the saved order, such as ones added later, follow in input order
            // even if their id is in the hidden set. placed stops a repeated id in tabs from
            // yielding two indexes.
            if (!mineTabId.equals(tabId) && !order.contains(tabId) && placed.add(tabId)) {
                result.add(i);
            }
        }
        int mineIndex = tabs.indexOf(mineTabId);
        if (mineIndex >= 0) {
            result.add(mineIndex);
        }
        return result;
    }

    /**
     * 获取用户排序后的 tab 列表。
     * "mine" 处于最后，无法隐藏，无法编辑名称。
     */
    public static List<TabInfo> getOrderedTabs(Context context, List<TabInfo> discovered) {
        SharedPreferences preferences = getPrefs(context);
        List<String> order = readList(preferences, orderKey);
        Set<String> hiddenIds = new HashSet<>(readList(preferences, hiddenKey));
        Set<String> knownIds = new HashSet<>(readList(preferences, knownKey));
        // With no known ids stored, no tab is flagged as new.
        boolean firstRun = knownIds.isEmpty();
        List<TabInfo> result = new ArrayList<>();
        for (String id : order) {
            for (TabInfo tab : discovered) {
                // TabInfo does not override equals, so contains matches the same instance. Unlike
                // getOrderedIndexes, hidden tabs stay in the list and are only flagged.
                if (tab.tabId.equals(id) && !result.contains(tab) && !mineTabId.equals(id)) {
                    result.add(tab);
                }
            }
        }
        TabInfo mine = null;
        for (TabInfo tab : discovered) {
            if (mineTabId.equals(tab.tabId)) {
                mine = tab;
            } else if (!result.contains(tab)) {
                result.add(tab);
            }
        }
        if (mine != null) {
            result.add(mine);
        }
        for (TabInfo tab : result) {
            // "recommend" and "mine" are never flagged hidden, even if their ids are in the stored
            // hidden list.
            tab.hidden = tab.isCustomizable() && hiddenIds.contains(tab.tabId);
            // 已有过记录且不在 known 中的 tab 标记为新 tab。
            tab.newTab = !firstRun && !knownIds.contains(tab.tabId);
        }
        return result;
    }

    /**
     * 读取 SP 中以换行分隔的去重列表
     */
    private static List<String> readList(SharedPreferences preferences, String key) {
        List<String> list = new ArrayList<>();
        // A missing key yields "", which splits into one empty entry; the length check drops it,
        // so the list comes back empty.
        for (String id : preferences.getString(key, "").split("\n")) {
            if (id.length() > 0 && !list.contains(id)) {
                list.add(id);
            }
        }
        return list;
    }

    private static SharedPreferences getPrefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(prefsName, Context.MODE_PRIVATE);
    }

    /**
     * 保存全部 tab 的 id 与标题，每行一个，id 与标题以制表符分隔。
     */
    public static void saveAll(Context context, List<TabInfo> tabs) {
        StringBuilder text = new StringBuilder();
        for (TabInfo tab : tabs) {
            if (text.length() > 0) {
                text.append('\n');
            }
            // Newlines and tabs in the title become spaces, so each entry stays on one line with
            // the first tab as its separator.
            text.append(tab.tabId).append('\t').append(tab.title.replace('\n', ' ').replace('\t', ' '));
        }
        getPrefs(context).edit().putString(allKey, text.toString()).apply();
    }

    /** 读取 {@link #saveAll} 保存的全部 tab。 */
    public static List<TabInfo> loadAll(Context context) {
        List<TabInfo> result = new ArrayList<>();
        for (String line : getPrefs(context).getString(allKey, "").split("\n")) {
            int separator = line.indexOf('\t');
            // Requires a non-empty id before the tab; lines without a tab, including the lone ""
            // from an empty store, are skipped.
            if (separator > 0) {
                result.add(new TabInfo(line.substring(0, separator), line.substring(separator + 1)));
            }
        }
        return result;
    }

    /**
     * 重置排序
     */
    public static void resetOrder(Context context) {
        SharedPreferences preferences = getPrefs(context);
        // The known list is kept, so tabs are not reported as new again after a reset. The version
        // bump tells readers that the order changed.
        preferences.edit().remove(orderKey).remove(hiddenKey)
                .putInt(versionKey, preferences.getInt(versionKey, 0) + 1).apply();
    }

    /**
     * 保存用户排序
     */
    public static void saveTabs(Context context, List<TabInfo> tabs) {
        SharedPreferences preferences = getPrefs(context);
        List<String> order = new ArrayList<>();
        List<String> hiddenIds = new ArrayList<>();
        // Starts from the ids already known, so ids missing from tabs stay known. The
        // LinkedHashSet keeps their first-seen order without duplicates.
        Set<String> knownIds = new LinkedHashSet<>(readList(preferences, knownKey));
        for (TabInfo tab : tabs) {
            order.add(tab.tabId);
            knownIds.add(tab.tabId);
            // The hidden flag is stored only for customizable tabs.
            if (tab.hidden && tab.isCustomizable()) {
                hiddenIds.add(tab.tabId);
            }
        }
        preferences.edit().putString(orderKey, TextUtils.join("\n", order))
                .putString(hiddenKey, TextUtils.join("\n", hiddenIds))
                .putString(knownKey, TextUtils.join("\n", knownIds))
                .putInt(versionKey, preferences.getInt(versionKey, 0) + 1).apply();
    }

    /** 排序表版本号，用户改排序/重置后递增。 */
    public static int getVersion(Context context) {
        // Returns 0 until saveTabs or resetOrder has run once.
        return getPrefs(context).getInt(versionKey, 0);
    }

    /**
     * tab 信息。"mine" 不能隐藏或编辑标题
     */
    public static final class TabInfo {
        public final String tabId;
        public final String title;
        /**
         * hidden and newTab are mutable; getOrderedTabs sets them and saveTabs reads hidden.
         */
        public boolean hidden;
        public boolean newTab;

        public TabInfo(String tabId, String title) {
            this.tabId = tabId;
            // A null title is stored as "", so saveAll can call replace on it.
            this.title = title == null ? "" : title;
        }

        public boolean isCustomizable() {
            // Only tabs other than "recommend" and "mine" can be hidden.
            return !recommendTabId.equals(tabId) && !mineTabId.equals(tabId);
        }

        /**
         * Every tab except "mine", including "recommend", may have its title edited.
         */
        public boolean isEditable() {
            return !mineTabId.equals(tabId);
        }
    }
}
