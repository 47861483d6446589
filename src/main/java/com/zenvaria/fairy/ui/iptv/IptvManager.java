/*
 * Keeps IPTV settings in the "iptv" shared preferences and loads the channel list from up to two
 * sources, an M3U address and a multicast address. Each address is either an http(s) URL or an
 * upload marker that points at a file sent from the phone. refresh answers from the in-memory list
 * when it matches the current source key and is younger than 30 minutes. Otherwise it queues the
 * callback and, if no load is already running, starts a PlaylistLoader thread. The loader
 * downloads each source, falls back to the on-disk cache, merges the results and posts them back
 * through LoadResultPoster. Changing an address drops the in-memory list and bumps the revision;
 * favorites and recents are stored as newline-joined display names.
 */
package com.zenvaria.fairy.ui.iptv;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;

import com.zenvaria.support.request.HttpBytes;
import com.newsunshine.turbo.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

/**
 * 直播源的持久化（首选项）、频道列表的拉取/缓存/内存复用，以及收藏与最近播放。
 *
 * <p>网络拉取与解析在后台线程执行，结果投递到主线程回调。
 */
public final class IptvManager {

    private IptvManager() {}

    /**
     * Size cap for uploaded lists, checked in parseUploadBytes; downloads and file reads use the
     * larger 8 MB cap below.
     */
    public static final int MAX_PLAYLIST_BYTES = 2 * 1024 * 1024;
    /** 下载与读取缓存文件的大小上限 */
    private static final int MAX_DOWNLOAD_BYTES = 8 * 1024 * 1024;

    public static final String EMPTY = "";

    /**
     * Carries either one of the ERROR_ codes or "http:" followed by the status text, stored both
     * as code and as the exception message.
     */
    public static final class IptvException extends Exception {
        public final String code;
        IptvException(String code) {
            super(code);
            this.code = code;
        }
    }

    private static final String PREFS_NAME = "iptv";
    private static final String KEY_URL = "url";
    /** 组播列表地址 */
    private static final String KEY_MC = "mc";
    private static final String KEY_FAV = "fav";
    private static final String KEY_RECENT = "recent";
    private static final String KEY_ASPECT = "aspect";
    private static final String KEY_DECODER = "decoder";

    /**
     * Caps on the stored favorites and recents; past these, names at the tail of the list, which
     * are the oldest, are dropped.
     */
    private static final int MAX_FAVORITES = 300;
    private static final int MAX_RECENT = 15;
    /**
     * Cache files hold the last downloaded raw bytes for each network source, and upload files
     * hold the uploaded list for each kind, all in the app files directory.
     */
    private static final String CACHE_FILE = "iptv_list.dat";
    private static final String MC_CACHE_FILE = "iptv_mc_list.dat";
    private static final String M3U_UPLOAD_FILE = "iptv_m3u_upload.dat";
    private static final String MC_UPLOAD_FILE = "iptv_mc_upload.dat";

    /** 主线程 Handler */
    static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /** 拉取中重复 refresh 的等待队列 */
    static final List<PlaylistCallback> pendingCallbacks = new ArrayList<>();
    /** 是否正在拉取 */
    static boolean loading;
    /** 内存中的最新列表 */
    static Playlist cachedPlaylist;

    /** 自增版本号：来源变化时 +1 */
    private static int revision;

    private static SharedPreferences getPrefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    // ===================== 源 =====================

    /** 内存列表判定键：M3U 地址 + 组播地址，任何一个变化都应重新加载。 */
    static String sourceKey(Context context) {
        return getM3uUrlOrEmpty(context) + "\n" + getMcUrl(context);
    }

    /** 当前版本号：来源变化时 +1。 */
    public static int getRevision() {
        return revision;
    }

    public static int getDecoder(Context context) {
        // Stored values 0 to 2 are used as is. An unset value (-1) or one out of range falls back
        // to the default player type's ordinal, and to 0 if that is also outside 0 to 2.
        int v = getPrefs(context).getInt(KEY_DECODER, -1);
        if (v >= 0 && v <= 2) return v;
        int def = com.zenvaria.fairy.util.PlayerTypeUtil.getDefaultPlayerType().ordinal();
        return (def >= 0 && def <= 2) ? def : 0;
    }

    public static void setDecoder(Context context, int decoder) {
        getPrefs(context).edit().putInt(KEY_DECODER, decoder).apply();
    }

    public static void setM3uUrl(Context context, String url) {
        String trimmed = url == null ? "" : url.trim();
        if (trimmed.equals(getM3uUrl(context))) return;
        getPrefs(context).edit().putString(KEY_URL, trimmed).commit();
        invalidateCache();
    }

    public static void setMcUrl(Context context, String url) {
        String trimmed = url == null ? "" : url.trim();
        if (trimmed.equals(getMcUrl(context))) return;
        getPrefs(context).edit().putString(KEY_MC, trimmed).commit();
        invalidateCache();
    }

    public static String getMcUrl(Context context) {
        return getPrefs(context).getString(KEY_MC, EMPTY).trim();
    }

    /** 组播桥接（udpxy）地址 */
    private static final String KEY_UDPXY = "udpxy";

    /** 设置组播桥接（udpxy）地址。 */
    public static void setUdpxy(Context context, String value) {
        // Unlike the list addresses, saving this changes neither the source key nor the revision,
        // so the in-memory list stays valid.
        getPrefs(context).edit().putString(KEY_UDPXY, value == null ? EMPTY : value.trim()).commit();
    }

    public static String getUdpxy(Context context) {
        return getPrefs(context).getString(KEY_UDPXY, EMPTY).trim();
    }

    /** 合并两路源：M3U 在先、组播在后；任一为空则返回另一个（保留原对象）。 */
    static Playlist mergePlaylists(Playlist m3u, Playlist mc) {
        // When one side is empty, the other is returned as the same object without renumbering;
        // when both are empty the result is null.
        if (m3u == null || m3u.isEmpty()) return mc == null || mc.isEmpty() ? null : mc;
        if (mc == null || mc.isEmpty()) return m3u;
        Playlist merged = new Playlist();
        merged.channels.addAll(m3u.channels);
        merged.channels.addAll(mc.channels);
        // The merged list takes the newer of the two download times.
        merged.updatedAt = Math.max(m3u.updatedAt, mc.updatedAt);
        // Renumbers index across both parts and regroups in that order; for example 3 M3U channels
        // followed by 2 multicast channels get indexes 1 to 5.
        merged.rebuildGroupIndex();
        return merged;
    }

    private static final String KEY_CACHE_URL = "cacheUrl";
    private static final String KEY_CACHE_AT = "cacheAt";
    private static final String KEY_MC_CACHE_URL = "mcCacheUrl";
    private static final String KEY_MC_CACHE_AT = "mcCacheAt";
    private static final String KEY_M3U_LOCAL_COUNT = "m3uLocalCount";
    private static final String KEY_MC_LOCAL_COUNT = "mcLocalCount";
    private static final String KEY_LAST = "last";

    /** 手机上传列表的虚拟源标记。 */
    public static final String LOCAL_M3U = "local:m3u";
    public static final String LOCAL_MC = "local:mc";

    /**
     * When an address preference holds one of these markers, loading reads the matching upload
     * file instead of downloading.
     */
    public static boolean isLocalSource(String url) {
        return LOCAL_M3U.equals(url) || LOCAL_MC.equals(url);
    }

    public static String getM3uUrlOrEmpty(Context context) {
        String u = getM3uUrl(context);
        return u.length() <= 0 ? EMPTY : u;
    }

    public static boolean hasAnySource(Context context) {
        // True when either trimmed address is non-empty.
        return getM3uUrlOrEmpty(context).length() > 0 || getMcUrl(context).length() > 0;
    }

    public static String getM3uUrl(Context context) {
        return getPrefs(context).getString(KEY_URL, EMPTY).trim();
    }

    public static int getAspect(Context context) {
        int v = getPrefs(context).getInt(KEY_ASPECT, 3);
        // Stored values 0 to 3 are kept; anything else, including an unset value, reads as 3.
        return (v >= 0 && v <= 3) ? v : 3;
    }

    public static void setAspect(Context context, int aspect) {
        getPrefs(context).edit().putInt(KEY_ASPECT, aspect).apply();
    }

    /** 只允许 http / https，且必须带主机名。 */
    public static boolean isHttpUrl(String url) {
        if (TextUtils.isEmpty(url)) return false;
        try {
            Uri uri = Uri.parse(url.trim());
            String scheme = uri.getScheme();
            if (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme)) return false;
            return !TextUtils.isEmpty(uri.getHost());
        } catch (Exception e) {
            return false;
        }
    }

    /** 日志里展示的来源：上传源显示固定文字，其余取主机名。 */
    static String hostOf(String url) {
        // Falls back to "?" when the address has no parseable host.
        String host = "?";
        if (isLocalSource(url)) {
            return "手机上传";
        }
        try {
            String parsed = Uri.parse(url).getHost();
            if (parsed != null) {
                host = parsed;
            }
        } catch (Exception e) {}
        return host;
    }

    // ===================== 最近播放与收藏 =====================

    /** 记录最近播放的频道，并记为上次播放。 */
    public static void addRecent(Context context, Channel channel) {
        if (channel == null) return;
        String name = channel.getDisplayName();
        List<String> recent = getRecent(context);
        // Removing before inserting at 0 moves an existing name to the front instead of
        // duplicating it: [A, B, C] plus B gives [B, A, C]. Beyond 15 entries the tail is trimmed.
        recent.remove(name);
        recent.add(0, name);
        while (recent.size() > MAX_RECENT) {
            recent.remove(recent.size() - 1);
        }
        // The same name also becomes the value that getLastChannel returns.
        getPrefs(context).edit().putString(KEY_RECENT, TextUtils.join("\n", recent)).putString(KEY_LAST, name).apply();
    }

    public static List<String> getRecent(Context context) {
        List<String> list = new ArrayList<>();
        // Empty pieces are skipped, so an unset preference yields an empty list.
        for (String s : getPrefs(context).getString(KEY_RECENT, EMPTY).split("\n")) {
            if (s.length() > 0) {
                list.add(s);
            }
        }
        return list;
    }

    public static String getLastChannel(Context context) {
        return getPrefs(context).getString(KEY_LAST, null);
    }

    /** 切换收藏状态；返回 true 表示已加入收藏。 */
    public static boolean toggleFavorite(Context context, Channel channel) {
        if (channel == null) return false;
        String name = channel.getDisplayName();
        List<String> favorites = getFavorites(context);
        // remove reports whether the name was present, so a present name is taken out and an
        // absent one is then added at the front.
        boolean added = !favorites.remove(name);
        if (added) {
            favorites.add(0, name);
            while (favorites.size() > MAX_FAVORITES) {
                favorites.remove(favorites.size() - 1);
            }
        }
        getPrefs(context).edit().putString(KEY_FAV, TextUtils.join("\n", favorites)).apply();
        return added;
    }

    public static List<String> getFavorites(Context context) {
        List<String> list = new ArrayList<>();
        for (String s : getPrefs(context).getString(KEY_FAV, EMPTY).split("\n")) {
            // Duplicates in the stored text are dropped, keeping the first occurrence.
            if (s.length() > 0 && !list.contains(s)) {
                list.add(s);
            }
        }
        return list;
    }

    public static boolean isFavorite(Context context, Channel channel) {
        return channel != null && getFavorites(context).contains(channel.getDisplayName());
    }

    /** 直播模块入口开关，当前固定关闭。 */
    public static boolean isEnabled() {
        return false;
    }

    // ===================== 列表拉取与持久化 =====================

    /** 错误码（英文标识，界面按码翻译）。 */
    public static final String ERROR_NO_URL = "nourl";
    public static final String ERROR_INVALID = "invalid";
    public static final String ERROR_NET = "net";
    public static final String ERROR_TIMEOUT = "timeout";
    public static final String ERROR_DNS = "dns";
    public static final String ERROR_EMPTY = "empty";
    public static final String ERROR_LARGE = "large";

    /** 把错误码翻译成界面文字。 */
    public static String getErrorMessage(Context context, String code) {
        if (code == null) return EMPTY;
        // Codes that start with "http:" carry the status text after the prefix; for example
        // "http:404" passes "404" into the HTTP message.
        if (code.startsWith("http:")) {
            return context.getString(R.string.iptv_err_http, code.substring(5));
        }
        switch (code) {
            case ERROR_INVALID: return context.getString(R.string.iptv_err_invalid);
            case ERROR_TIMEOUT: return context.getString(R.string.iptv_err_timeout);
            case ERROR_EMPTY: return context.getString(R.string.iptv_err_empty);
            case ERROR_LARGE: return context.getString(R.string.iptv_err_large);
            case ERROR_NO_URL: return context.getString(R.string.iptv_err_no_url);
            case ERROR_DNS: return context.getString(R.string.iptv_err_dns);
            // "net" and any code not listed above both get the network message.
            case ERROR_NET: default: return context.getString(R.string.iptv_err_net);
        }
    }

    private static Playlist parse(Context context, byte[] bytes, boolean isMc) {
        // The parser receives the localized unnamed-channel label and, for multicast only, the
        // multicast group label.
        return PlaylistParser.parse(PlaylistParser.decode(bytes), context.getString(R.string.iptv_unnamed),
                isMc ? context.getString(R.string.iptv_mc_group) : null);
    }

    /** 解析上传的列表内容；为空、过大或解析不出频道时抛出对应错误码。 */
    public static Playlist parseUploadBytes(Context context, byte[] bytes, boolean isMc) throws IptvException {
        // The checks run in order empty, size, content, so a blank upload reports empty without
        // being parsed.
        if (bytes == null || bytes.length == 0) {
            throw new IptvException(ERROR_EMPTY);
        }
        if (bytes.length > MAX_PLAYLIST_BYTES) {
            throw new IptvException(ERROR_LARGE);
        }
        Playlist playlist = parse(context, bytes, isMc);
        if (playlist.isEmpty()) {
            throw new IptvException(ERROR_EMPTY);
        }
        return playlist;
    }

    /** 保存上传的列表并切换到对应的上传源。 */
    public static boolean saveUpload(Context context, byte[] bytes, boolean isMc, int channelCount) {
        // When the file cannot be written, nothing else is changed.
        if (!writeFile(new File(context.getFilesDir(), isMc ? MC_UPLOAD_FILE : M3U_UPLOAD_FILE), bytes)) {
            return false;
        }
        // This count is what getLocalCount later returns.
        getPrefs(context).edit().putInt(isMc ? KEY_MC_LOCAL_COUNT : KEY_M3U_LOCAL_COUNT, channelCount).commit();
        String source = isMc ? LOCAL_MC : LOCAL_M3U;
        // If the address already holds the upload marker, setM3uUrl or setMcUrl would return early
        // on the unchanged value, so the cache is dropped directly to make the new file load.
        if (source.equals(isMc ? getMcUrl(context) : getM3uUrl(context))) {
            invalidateCache();
        } else if (isMc) {
            setMcUrl(context, source);
        } else {
            setM3uUrl(context, source);
        }
        return true;
    }

    /** 读取已上传的列表；没有或解析不出频道时返回 null。 */
    public static Playlist loadUpload(Context context, boolean isMc) {
        byte[] bytes = readFile(new File(context.getFilesDir(), isMc ? MC_UPLOAD_FILE : M3U_UPLOAD_FILE));
        if (bytes == null) {
            return null;
        }
        Playlist playlist = parse(context, bytes, isMc);
        return !playlist.isEmpty() ? playlist : null;
    }

    public static Playlist fetchM3u(Context context, String url) throws IptvException {
        return download(context, url.trim(), false);
    }

    public static Playlist fetchMc(Context context, String url) throws IptvException {
        return download(context, url.trim(), true);
    }

    private static Playlist download(Context context, String url, boolean isMc) throws IptvException {
        if (!isHttpUrl(url)) {
            throw new IptvException(ERROR_INVALID);
        }
        byte[] bytes;
        try {
            bytes = HttpBytes.get(url, MAX_DOWNLOAD_BYTES);
        } catch (SocketTimeoutException e) {
            throw new IptvException(ERROR_TIMEOUT);
        } catch (InterruptedIOException e) {
            throw new IptvException(ERROR_TIMEOUT);
        } catch (UnknownHostException e) {
            throw new IptvException(ERROR_DNS);
        } catch (IOException e) {
            String message = e.getMessage() == null ? "" : e.getMessage();
            if (message.startsWith("HTTP ")) {
                throw new IptvException("http:" + message.substring(5).trim());
            }
            if (message.startsWith("too large")) {
                throw new IptvException(ERROR_LARGE);
            }
            if (message.startsWith("invalid url")) {
                throw new IptvException(ERROR_INVALID);
            }
            throw new IptvException(ERROR_NET);
        } catch (RuntimeException e) {
            throw new IptvException(ERROR_NET);
        }
        Playlist playlist = parse(context, bytes, isMc);
        if (playlist.isEmpty()) {
            throw new IptvException(ERROR_EMPTY);
        }
        // rawBytes is kept so that saveDiskCache can store exactly the bytes that were downloaded.
        playlist.sourceUrl = url;
        playlist.updatedAt = System.currentTimeMillis();
        playlist.rawBytes = bytes;
        return playlist;
    }

    /** 加载一路源：上传源读本地文件；网络源拉取失败时退回磁盘缓存，错误码写入 errorOut[0]。 */
    static Playlist loadWithFallback(Context context, String url, boolean isMc, String[] errorOut) {
        // Upload sources never download and have no disk-cache fallback; a missing file, or one
        // that parses to no channels, reports empty.
        if (isLocalSource(url)) {
            byte[] bytes = readFile(new File(context.getFilesDir(), isMc ? MC_UPLOAD_FILE : M3U_UPLOAD_FILE));
            Playlist playlist = bytes == null ? null : parse(context, bytes, isMc);
            if (playlist != null && !playlist.isEmpty()) {
                return playlist;
            }
            errorOut[0] = ERROR_EMPTY;
            return null;
        }
        String cacheFile = isMc ? MC_CACHE_FILE : CACHE_FILE;
        String urlKey = isMc ? KEY_MC_CACHE_URL : KEY_CACHE_URL;
        String atKey = isMc ? KEY_MC_CACHE_AT : KEY_CACHE_AT;
        try {
            Playlist playlist = download(context, url, isMc);
            saveDiskCache(context, url, playlist, cacheFile, urlKey, atKey);
            return playlist;
        } catch (IptvException e) {
            // The error is recorded even when the disk cache then supplies a list, so the caller
            // can receive both a playlist and an error.
            errorOut[0] = e.code;
            return loadDiskCache(context, url, isMc, cacheFile, urlKey, atKey);
        }
    }

    private static void saveDiskCache(Context context, String url, Playlist playlist, String fileName,
            String urlKey, String atKey) {
        // The URL and time keys are written only when the file write succeeds; rawBytes is cleared
        // in either case.
        if (playlist != null && playlist.rawBytes != null) {
            if (writeFile(new File(context.getFilesDir(), fileName), playlist.rawBytes)) {
                getPrefs(context).edit().putString(urlKey, url).putLong(atKey, playlist.updatedAt).apply();
            }
            playlist.rawBytes = null;
        }
    }

    private static Playlist loadDiskCache(Context context, String url, boolean isMc, String fileName,
            String urlKey, String atKey) {
        SharedPreferences prefs = getPrefs(context);
        // The cache is used only if it was saved for this same address, so a file left from a
        // different source is ignored.
        if (!url.equals(prefs.getString(urlKey, EMPTY))) {
            return null;
        }
        byte[] bytes = readFile(new File(context.getFilesDir(), fileName));
        if (bytes == null) {
            return null;
        }
        Playlist playlist = parse(context, bytes, isMc);
        if (playlist.isEmpty()) {
            return null;
        }
        playlist.sourceUrl = url;
        // The list keeps its original download time from the preferences, or 0 if none was stored.
        playlist.updatedAt = prefs.getLong(atKey, 0L);
        return playlist;
    }

    private static byte[] readFile(File file) {
        // Missing, empty or over-8 MB files return null; the size check also keeps the int cast
        // below in range.
        if (!file.isFile() || file.length() <= 0L || file.length() > MAX_DOWNLOAD_BYTES) {
            return null;
        }
        FileInputStream in = null;
        try {
            in = new FileInputStream(file);
            int length = (int) file.length();
            byte[] bytes = new byte[length];
            int offset = 0;
            while (offset < length) {
                int read = in.read(bytes, offset, length - offset);
                if (read < 0) {
                    break;
                }
                offset += read;
            }
            return bytes;
        } catch (IOException e) {
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {}
            }
        }
    }

    /** 先写临时文件再改名覆盖。 */
    private static boolean writeFile(File file, byte[] bytes) {
        // Writing to a ".tmp" sibling and then renaming replaces the target only after a complete
        // write; a failed rename returns false.
        File tmp = new File(file.getPath() + ".tmp");
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(tmp);
            out.write(bytes);
            out.close();
            // Setting out to null after close keeps the finally block from closing it a second
            // time.
            out = null;
            return tmp.renameTo(file);
        } catch (IOException e) {
            return false;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {}
            }
        }
    }

    /** 内存列表仍对应当前源时返回它，否则返回 null。 */
    public static Playlist getCachedPlaylist(Context context) {
        Playlist playlist = cachedPlaylist;
        // The in-memory list's sourceUrl is the source key stamped by the loader, so any change to
        // either address makes this return null.
        if (playlist != null && TextUtils.equals(playlist.sourceUrl, sourceKey(context))) {
            return playlist;
        }
        return null;
    }

    private static void invalidateCache() {
        // Each address change or re-upload increments the value returned by getRevision.
        cachedPlaylist = null;
        revision++;
    }

    public interface PlaylistCallback {
        /** 成功时 error 为 null；失败时 playlist 可能为 null。 */
        void onResult(Playlist playlist, String error);
    }

    /**
     * 进入直播页：没有源或内存列表未过期时直接回调，
     * 否则开线程拉取。forceRefresh=true 强制拉取。
     */
    public static void refresh(Context context, boolean forceRefresh, PlaylistCallback callback) {
        // The application context is what the loader thread and the later callbacks keep.
        context = context.getApplicationContext();
        String url = sourceKey(context);
        String m3uUrl = getM3uUrlOrEmpty(context);
        String mcUrl = getMcUrl(context);
        // With no source configured, the callback runs at once with nourl, before any cache check.
        if (m3uUrl.length() == 0 && mcUrl.length() == 0) {
            if (callback != null) {
                callback.onResult(null, ERROR_NO_URL);
            }
            return;
        }

        Playlist cached = getCachedPlaylist(context);
        // Freshness compares elapsedRealtime with cachedAt, so wall-clock changes do not affect
        // the 30-minute window; a list cached 10 minutes ago counts as fresh unless forceRefresh
        // is set.
        boolean cacheFresh = cached != null && SystemClock.elapsedRealtime() - cachedAt < CACHE_TTL_MS;
        if (!forceRefresh && cacheFresh) {
            if (callback != null) {
                callback.onResult(cached, null);
            }
            return;
        }

        if (callback != null) {
            pendingCallbacks.add(callback);
        }
        // While a load is running the callback is only queued; LoadResultPoster answers every
        // queued callback when that load finishes, so overlapping refreshes share one fetch.
        if (loading) {
            return;
        }
        // LoadResultPoster clears this flag on the main thread when the load ends.
        loading = true;

        new Thread(new PlaylistLoader(m3uUrl, context, mcUrl, url), "iptv-load").start();
    }

    /** 内存列表有效期 30 分钟。 */
    private static final long CACHE_TTL_MS = 30L * 60 * 1000;
    /**
     * Set by LoadResultPoster, in elapsedRealtime milliseconds.
     */
    static long cachedAt;
    public static int getLocalCount(Context context, boolean isMc) {
        // Returns the channel count saved by saveUpload, or 0 before any upload of that kind.
        return getPrefs(context).getInt(isMc ? KEY_MC_LOCAL_COUNT : KEY_M3U_LOCAL_COUNT, 0);
    }
}
