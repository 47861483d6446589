/*
 * Stores favourite channel ids as a comma-separated preference string, newest first, with at most
 * 300 entries. All methods lock on the class. isFavorite uses a lazily built set, which add and
 * remove keep in step only once it exists. A separate in-memory id set, filled by hideChannels and
 * never saved, also counts as favourite.
 */
package com.zenvaria.fairy.ui.live;

import android.text.TextUtils;

import com.zenvaria.dal.prefs.SpUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** 本地收藏频道：按收藏顺序倒序保存到偏好存储。 */
public final class LocalFavorites {

    private static final String PREF_KEY = "live_local_favorites";
    private static final int MAX_SIZE = 300;

    /**
     * This stays null until the first isFavorite call builds it from storage.
     */
    private static Set<Integer> cache;
    private static final Set<Integer> hiddenIds = new HashSet<>();

    private LocalFavorites() {}

    public static synchronized void addFavorite(int channelId) {
        if (channelId <= 0) return;
        if (cache != null) cache.add(channelId);
        List<Integer> list = loadFavorites();
        list.remove(Integer.valueOf(channelId));
        // A re-added id moves to the front. For example, "7,3" plus 3 becomes "3,7". Ids past 300
        // are cut from the oldest end.
        list.add(0, channelId);
        while (list.size() > MAX_SIZE) list.remove(list.size() - 1);
        StringBuilder sb = new StringBuilder();
        for (Integer id : list) {
            if (sb.length() > 0) sb.append(',');
            sb.append(id);
        }
        SpUtils.getInstance().putString(PREF_KEY, sb.toString());
    }

    public static synchronized List<Integer> loadFavorites() {
        List<Integer> out = new ArrayList<>();
        String raw = SpUtils.getInstance().getString(PREF_KEY);
        if (TextUtils.isEmpty(raw)) return out;
        for (String part : raw.split(",")) {
            try {
                int id = Integer.parseInt(part.trim());
                // Ids of 0 or below, duplicates and parts that are not numbers are skipped, so a
                // damaged string still loads what it can.
                if (id > 0 && !out.contains(id)) out.add(id);
            } catch (NumberFormatException ignore) {}
        }
        return out;
    }

    public static synchronized boolean isFavorite(int channelId) {
        if (cache == null) cache = new HashSet<>(loadFavorites());
        // Ids passed to hideChannels also return true here, even though they are not in storage.
        return cache.contains(channelId) || hiddenIds.contains(channelId);
    }

    public static synchronized void hideChannels(Collection<Integer> ids) {
        if (ids == null) return;
        hiddenIds.addAll(ids);
    }

    public static synchronized void removeFavorite(int channelId) {
        hiddenIds.remove(channelId);
        if (cache != null) cache.remove(channelId);
        List<Integer> list = loadFavorites();
        // The id has already been taken out of the in-memory sets. Storage is rewritten only when
        // the id was actually in the saved list.
        if (!list.remove(Integer.valueOf(channelId))) return;
        StringBuilder sb = new StringBuilder();
        for (Integer id : list) {
            if (sb.length() > 0) sb.append(',');
            sb.append(id);
        }
        SpUtils.getInstance().putString(PREF_KEY, sb.toString());
    }
}
