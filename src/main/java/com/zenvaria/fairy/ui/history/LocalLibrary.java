/*
 * Keeps local history and favorites as JSON lists of entries in SpUtils, under one key each,
 * newest first and capped in size. Adding and removing read the whole list, change it, and write
 * it back inside class-synchronized methods. mergeEntries combines a stored list with a server
 * page for the presenter, putting local entries first on page 1 and dropping duplicates by
 * movieKey. Clearing writes an empty string, which readEntries reads back as an empty list.
 */
package com.zenvaria.fairy.ui.history;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import com.zenvaria.dal.entity.MovieInfo;
import com.zenvaria.dal.http.response.MovieDetailResponse;
import com.zenvaria.dal.prefs.SpUtils;
import com.zenvaria.support.xlog.XLog;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Local history/favorite storage kept in preferences.
 */
public final class LocalLibrary {

    private static final String HISTORY_KEY = "localHistory";
    private static final String FAVORITES_KEY = "localFavorites";
    /**
     * Past these caps the oldest entries, at the end of the list, are dropped on the next add.
     */
    private static final int HISTORY_LIMIT = 200;
    private static final int FAVORITES_LIMIT = 500;
    private static final Gson gson = new Gson();

    private LocalLibrary() {
    }

    /**
     * One stored item: the movie plus the time it was last added, set in addEntry.
     */
    private static class LibraryEntry implements Serializable {
        MovieInfo movie;
        long time;
    }

    /**
     * Movies whose key is not positive, including null, are ignored; re-adding an existing id
     * removes the old entry and moves it to the front with a fresh time.
     */
    private static synchronized void addEntry(String key, MovieInfo movieInfo, int limit) {
        int id = movieKey(movieInfo);
        if (id <= 0) {
            return;
        }

        List<LibraryEntry> entries = readEntries(key);
        for (int i = entries.size() - 1; i >= 0; i--) {
            if (movieKey(entries.get(i).movie) == id) {
                entries.remove(i);
            }
        }

        LibraryEntry entry = new LibraryEntry();
        entry.movie = movieInfo;
        entry.time = System.currentTimeMillis();
        entries.add(0, entry);

        // Trimming from the end keeps the newest entries, since new ones go in at index 0.
        while (entries.size() > limit) {
            entries.remove(entries.size() - 1);
        }

        saveEntries(key, entries);
    }

    public static void addFavorite(MovieInfo movieInfo) {
        addEntry(FAVORITES_KEY, movieInfo, FAVORITES_LIMIT);
    }

    public static void addHistory(MovieInfo movieInfo) {
        addEntry(HISTORY_KEY, movieInfo, HISTORY_LIMIT);
    }

    public static void clearFavorites() {
        SpUtils.getInstance().putString(FAVORITES_KEY, "");
    }

    public static void clearHistory() {
        SpUtils.getInstance().putString(HISTORY_KEY, "");
    }

    /**
     * All three id fields are set to movieId, so movieKey resolves to it whichever field it checks
     * first; each localized name falls back to the plain name when empty.
     */
    public static MovieInfo createMovie(int movieId, MovieDetailResponse.MovieDetailData detail) {
        MovieInfo movieInfo = new MovieInfo();
        movieInfo.setId(movieId);
        movieInfo.setDemandId(movieId);
        movieInfo.setTypeValue(movieId);
        if (detail != null) {
            String name = detail.getName();
            movieInfo.setCnName(TextUtils.isEmpty(detail.getCnName()) ? name : detail.getCnName());
            movieInfo.setTwName(TextUtils.isEmpty(detail.getTwName()) ? name : detail.getTwName());
            movieInfo.setEnName(TextUtils.isEmpty(detail.getEnName()) ? name : detail.getEnName());
            movieInfo.setLogoUrl(detail.getLogoUrl());
            movieInfo.setLogoUrl2(detail.getLogoUrl2());
            movieInfo.setScore(detail.getScore());
            movieInfo.setEnding(detail.getEnding());
            movieInfo.setTags(detail.getTags());
        }
        return movieInfo;
    }

    public static boolean hasFavorites() {
        return !readEntries(FAVORITES_KEY).isEmpty();
    }

    public static boolean hasHistory() {
        return !readEntries(HISTORY_KEY).isEmpty();
    }

    /**
     * Returns 0 for null, which callers treat as invalid; otherwise the first positive of
     * typeValue, demandId and id.
     */
    static int movieKey(MovieInfo movieInfo) {
        if (movieInfo == null) {
            return 0;
        }
        if (movieInfo.getTypeValue() > 0) {
            return movieInfo.getTypeValue();
        }
        if (movieInfo.getDemandId() > 0) {
            return movieInfo.getDemandId();
        }
        return movieInfo.getId();
    }

    /**
     * Parses the whole stored list on every call and scans it linearly.
     */
    public static boolean isFavorite(int movieId) {
        for (LibraryEntry entry : readEntries(FAVORITES_KEY)) {
            if (movieKey(entry.movie) == movieId) {
                return true;
            }
        }
        return false;
    }

    /**
     * Always returns a new mutable list, so callers may edit it; missing or unparsable data gives
     * an empty list, which the next save then overwrites.
     */
    private static synchronized List<LibraryEntry> readEntries(String key) {
        String raw = SpUtils.getInstance().getString(key);
        if (TextUtils.isEmpty(raw)) {
            return new ArrayList<>();
        }

        try {
            // A TypeToken keeps the generic element type that Gson needs to build LibraryEntry
            // objects.
            Type listType = new TypeToken<List<LibraryEntry>>() {
            }.getType();
            List<LibraryEntry> entries = gson.fromJson(raw, listType);
            if (entries == null) {
                return new ArrayList<>();
            }
            // Dropping null entries and null movies lets callers read entry.movie without checks.
            for (int i = entries.size() - 1; i >= 0; i--) {
                if (entries.get(i) == null || entries.get(i).movie == null) {
                    entries.remove(i);
                }
            }
            return entries;
        } catch (Exception e) {
            XLog.error("dev", "local library parse error: " + e);
            return new ArrayList<>();
        }
    }

    /**
     * Ids from local entries go into the set on every page, but the entries themselves are added
     * only on page 1; with local [5, 9] and server page 2 [9, 12] the result is [12].
     */
    private static synchronized List<MovieInfo> mergeEntries(String key, List<MovieInfo> responseData, int pageNumber) {
        List<MovieInfo> result = new ArrayList<>();
        Set<Integer> ids = new HashSet<>();

        for (LibraryEntry entry : readEntries(key)) {
            int id = movieKey(entry.movie);
            if (id <= 0 || !ids.add(id)) {
                continue;
            }
            // Local entries only show on the first page, but still filter out duplicates later on
            if (pageNumber > 1) {
                continue;
            }
            result.add(entry.movie);
        }

        if (responseData != null) {
            for (MovieInfo movieInfo : responseData) {
                // Server items are deduplicated against local ids and against each other; unlike
                // local entries, a server item with key 0 is kept the first time it appears.
                if (movieInfo == null || !ids.add(movieKey(movieInfo))) {
                    continue;
                }
                result.add(movieInfo);
            }
        }
        return result;
    }

    public static List<MovieInfo> getFavorites(List<MovieInfo> responseData, int pageNumber) {
        return mergeEntries(FAVORITES_KEY, responseData, pageNumber);
    }

    public static List<MovieInfo> getHistory(List<MovieInfo> responseData, int pageNumber) {
        return mergeEntries(HISTORY_KEY, responseData, pageNumber);
    }

    /**
     * Rewrites preferences only when at least one entry matched the id.
     */
    private static synchronized void removeEntries(String key, int movieId) {
        List<LibraryEntry> entries = readEntries(key);
        boolean changed = false;
        for (int i = entries.size() - 1; i >= 0; i--) {
            if (movieKey(entries.get(i).movie) == movieId) {
                entries.remove(i);
                changed = true;
            }
        }
        if (changed) {
            saveEntries(key, entries);
        }
    }

    public static void removeFavorite(int movieId) {
        removeEntries(FAVORITES_KEY, movieId);
    }

    public static void removeHistory(int movieId) {
        removeEntries(HISTORY_KEY, movieId);
    }

    /**
     * Not synchronized itself; its callers addEntry and removeEntries hold the class lock.
     */
    private static void saveEntries(String key, List<LibraryEntry> entries) {
        SpUtils.getInstance().putString(key, gson.toJson(entries));
    }
}
