// Stand-in for the app's backend: a small HTTP server on 127.0.0.1 (com.sun.net.httpserver, no other library
// than Gson) for tests and the start command. It answers every API path the app calls (matched on the path
// suffix, so any base-path prefix works) in the app's envelope {code,msg,data}, with the JSON keys of the app's
// response classes. Each answer is computed from the data file it loads (data/backend.json: live columns and
// channels with their sources and programmes, films with types, areas, years, episodes and sources, the
// recommendation list, notices, the sports topic) and from the favourites and history it keeps while it runs.
// Programme times are made relative to "now". It also serves the files of its data folder by path (media,
// images, subtitles, playlists; "${BASE}" in text files becomes this server's base URL) and the sports topic
// file in the format TopicDecoder reads. Its licence endpoints always refuse with the app's code for a device
// that is not activated (ErrorConstants.AUTHINACTIVE 234234).
package com.zenvaria.backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class BackendStandIn {

    /** ErrorConstants.AUTHINACTIVE: the device is not activated. */
    public static final int NOT_ACTIVATED = 234234;
    private static final String NOT_ACTIVATED_MSG = "设备尚未激活";
    /** ErrorConstants.AUTHPARAM, LIVEFAVORITE, LIVENOFAVORITE. */
    private static final int BAD_PARAM = 834345;
    private static final int LIVE_FAVORITE_EXISTS = 954543;
    private static final int LIVE_FAVORITE_MISSING = 125678;
    /** The signing certificate whose SHA-256 keys the topic file (see TopicDecoder); tests give the app the same. */
    public static final byte[] TOPIC_SIGNATURE = "backend-stand-in signing certificate".getBytes(StandardCharsets.UTF_8);

    private static final String[] LICENCE_PATHS = {
            "/device/isRegister", "/device/dhcpRandom", "/device/authDevice", "/device/isQuicklyAuth",
            "/device/getRecentAuth", "/device/changeBack", "/device/changeCode", "/device/changeKey",
            "/device/changeResult", "/device/changeResultByCode", "/device/getExpireDay", "/device/renewal",
            "/device/subDevices", "/device/removeSubDevice", "/device/selfUnauth", "/device/updatePwd",
            "/user/info", "/user/login"};

    private final File dataDir;
    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final Map<String, Function<Map<String, Object>, Object>> api = new LinkedHashMap<>();
    private final List<String> requestLog = Collections.synchronizedList(new ArrayList<>());
    private HttpServer server;
    private ExecutorService executor;
    private String base;
    private JsonObject data;

    // state kept while running (newest first)
    private final List<Integer> liveFavorites = new ArrayList<>();
    private final List<Integer> filmFavorites = new ArrayList<>();
    private final List<JsonObject> history = new ArrayList<>();
    private int lastHistoryId;

    public BackendStandIn(File dataDir) {
        this.dataDir = dataDir;
        for (String p : LICENCE_PATHS) api.put(p, q -> new Refusal(NOT_ACTIVATED, NOT_ACTIVATED_MSG));
        api.put("/live/channelLiveTree", q -> columns(true));
        api.put("/live/channelList", q -> columns(false));
        api.put("/live/list", this::liveList);
        api.put("/live/getFavoriteList", this::liveFavoriteList);
        api.put("/live/sourceUrl", this::liveSources);
        api.put("/live/preview", this::livePreview);
        api.put("/live/favorite", this::liveFavorite);
        api.put("/live/unFavorite", this::liveUnfavorite);
        api.put("/live/heart", q -> isChannelUrl(str(q, "sourceUrl")));
        api.put("/review/list", q -> reviewList());
        api.put("/review/demandList", this::reviewDemands);
        api.put("/video/getFilterCriteria", q -> filterCriteria());
        api.put("/video/getChannelListByParent", this::channelsByParent);
        api.put("/video/getByFilter", this::byFilter);
        api.put("/video/getListByName", this::byName);
        api.put("/video/getIndexList", q -> recommend());
        api.put("/video/getVideoById", this::detail);
        api.put("/video/getSourceListById", this::sources);
        api.put("/video/mark", this::mark);
        api.put("/video/heartBeat", this::heartBeat);
        api.put("/video/getRecentRecord", this::recentRecord);
        api.put("/device/demandFavorite", q -> page(filmsOf(filmFavorites, num(q, "id", 0)), q));
        api.put("/device/demandHistory", this::historyList);
        api.put("/device/removeDemandFavorite", q -> remove(filmFavorites, q));
        api.put("/device/removeDemandHistory", this::removeHistory);
        api.put("/device/clearDemandFavorite", q -> clear(filmFavorites));
        api.put("/device/clearDemandHistory", q -> clear(history));
        api.put("/attention/list", this::notices);
    }

    /** Starts on 127.0.0.1:port (0 = a free port). */
    public BackendStandIn start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        String text = new String(Files.readAllBytes(new File(dataDir, "backend.json").toPath()), StandardCharsets.UTF_8);
        data = JsonParser.parseString(text.replace("${BASE}", base)).getAsJsonObject();
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend-stand-in");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    public void stop() {
        if (server != null) server.stop(0);
        if (executor != null) executor.shutdownNow();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** http://127.0.0.1:PORT */
    public String baseUrl() {
        return base;
    }

    /** Each request seen, as "METHOD path params". */
    public List<String> requestLog() {
        synchronized (requestLog) {
            return new ArrayList<>(requestLog);
        }
    }

    /** Run by hand: BackendStandIn [dataDir] [port]. */
    public static void main(String[] args) throws Exception {
        BackendStandIn b = new BackendStandIn(new File(args.length > 0 ? args[0] : "stubs/backend/data"))
                .start(args.length > 1 ? Integer.parseInt(args[1]) : 0);
        System.out.println("backend stand-in on " + b.baseUrl());
        Thread.currentThread().join();
    }

    // ---------------------------------------------------------------- HTTP

    private static final class Refusal {
        final int code;
        final String msg;

        Refusal(int code, String msg) {
            this.code = code;
            this.msg = msg;
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            URI uri = ex.getRequestURI();
            String path = uri.getPath();
            Map<String, Object> params = new LinkedHashMap<>();
            parseForm(uri.getRawQuery(), params);
            byte[] body = readAll(ex.getRequestBody());
            parseBody(new String(body, StandardCharsets.UTF_8), params);
            requestLog.add(ex.getRequestMethod() + " " + path + " " + params);
            for (Map.Entry<String, Function<Map<String, Object>, Object>> e : api.entrySet()) {
                if (path.endsWith(e.getKey())) {
                    Object result;
                    synchronized (this) {
                        result = e.getValue().apply(params);
                    }
                    Map<String, Object> envelope = new LinkedHashMap<>();
                    if (result instanceof Refusal) {
                        envelope.put("code", ((Refusal) result).code);
                        envelope.put("msg", ((Refusal) result).msg);
                    } else {
                        envelope.put("code", 0);
                        envelope.put("msg", "success");
                        envelope.put("data", result);
                    }
                    send(ex, 200, "application/json;charset=utf-8", gson.toJson(envelope).getBytes(StandardCharsets.UTF_8));
                    return;
                }
            }
            if (path.endsWith("/api/ip")) {
                String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceAll(":\\d+$", "");
                String ip = ex.getRemoteAddress().getAddress().getHostAddress();
                send(ex, 200, "text/plain;charset=utf-8", (host + "-" + ip + "-Local-Loopback").getBytes(StandardCharsets.UTF_8));
                return;
            }
            File file = findFile(path);
            if (file != null) {
                serveFile(ex, file);
                return;
            }
            if (path.endsWith("/topics.enc")) {
                send(ex, 200, "application/octet-stream", topicFile());
                return;
            }
            send(ex, 404, "application/json;charset=utf-8",
                    ("{\"code\":404,\"msg\":\"no such path: " + path.replace("\"", "") + "\"}").getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "application/json;charset=utf-8", "{\"code\":-1,\"msg\":\"stand-in error\"}".getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        if ("HEAD".equals(ex.getRequestMethod())) {
            ex.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
            ex.sendResponseHeaders(status, -1);
            return;
        }
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    /** A JSON object body, or a form body. */
    private static void parseBody(String body, Map<String, Object> params) {
        String t = body.trim();
        if (t.isEmpty()) return;
        if (t.startsWith("{")) {
            for (Map.Entry<String, JsonElement> e : JsonParser.parseString(t).getAsJsonObject().entrySet()) {
                JsonElement v = e.getValue();
                if (v.isJsonArray()) {
                    List<String> list = new ArrayList<>();
                    for (JsonElement i : v.getAsJsonArray()) list.add(i.isJsonPrimitive() ? i.getAsString() : i.toString());
                    params.put(e.getKey(), list);
                } else if (!v.isJsonNull()) {
                    params.put(e.getKey(), v.isJsonPrimitive() ? v.getAsString() : v.toString());
                }
            }
        } else {
            parseForm(t, params);
        }
    }

    private static void parseForm(String raw, Map<String, Object> params) {
        if (raw == null || raw.isEmpty()) return;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq <= 0) continue;
            params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
    }

    private static String str(Map<String, Object> q, String key) {
        Object v = q.get(key);
        return v == null ? "" : v instanceof List ? String.join(",", (List<String>) v) : v.toString();
    }

    private static int num(Map<String, Object> q, String key, int def) {
        try {
            return (int) Double.parseDouble(str(q, key).trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /** "1,2", "[1,2]" or a JSON array. */
    private static List<Integer> nums(Map<String, Object> q, String key) {
        List<Integer> out = new ArrayList<>();
        for (String s : str(q, key).replaceAll("[\\[\\]\"\\s]", "").split(",")) {
            if (!s.isEmpty()) out.add((int) Double.parseDouble(s));
        }
        return out;
    }

    // ---------------------------------------------------------------- files

    /** The data file whose path is the longest suffix of the request path. */
    private File findFile(String path) throws IOException {
        String[] parts = path.split("/");
        String root = dataDir.getCanonicalPath() + File.separator;
        for (int i = 1; i < parts.length; i++) {
            String rel = String.join("/", java.util.Arrays.copyOfRange(parts, i, parts.length));
            if (rel.isEmpty()) continue;
            File f = new File(dataDir, rel);
            if (f.isFile() && f.getCanonicalPath().startsWith(root)) return f;
        }
        return null;
    }

    private void serveFile(HttpExchange ex, File file) throws IOException {
        String name = file.getName().toLowerCase(Locale.US);
        byte[] bytes = Files.readAllBytes(file.toPath());
        String type = "application/octet-stream";
        if (name.endsWith(".mp4")) type = "video/mp4";
        else if (name.endsWith(".ts")) type = "video/mp2t";
        else if (name.endsWith(".png")) type = "image/png";
        else if (name.endsWith(".jpg")) type = "image/jpeg";
        else if (name.endsWith(".srt")) type = "application/x-subrip;charset=utf-8";
        else if (name.endsWith(".m3u") || name.endsWith(".m3u8")) type = "audio/x-mpegurl;charset=utf-8";
        else if (name.endsWith(".json")) type = "application/json;charset=utf-8";
        else if (name.endsWith(".txt")) type = "text/plain;charset=utf-8";
        if (type.contains("charset")) {
            bytes = new String(bytes, StandardCharsets.UTF_8).replace("${BASE}", base).getBytes(StandardCharsets.UTF_8);
        }
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        String range = ex.getRequestHeaders().getFirst("Range");
        if (range != null && range.matches("bytes=\\d*-\\d*")) {
            String[] r = range.substring(6).split("-", -1);
            long start = r[0].isEmpty() ? Math.max(0, bytes.length - Long.parseLong(r[1])) : Long.parseLong(r[0]);
            long end = r[0].isEmpty() || r[1].isEmpty() ? bytes.length - 1 : Math.min(Long.parseLong(r[1]), bytes.length - 1);
            if (start >= bytes.length || start > end) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + bytes.length);
                send(ex, 416, type, new byte[0]);
                return;
            }
            ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + bytes.length);
            send(ex, 206, type, java.util.Arrays.copyOfRange(bytes, (int) start, (int) end + 1));
            return;
        }
        send(ex, 200, type, bytes);
    }

    // ---------------------------------------------------------------- live

    private List<JsonObject> liveColumns() {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : data.getAsJsonObject("live").getAsJsonArray("columns")) out.add(e.getAsJsonObject());
        return out;
    }

    private JsonObject channel(int id) {
        for (JsonObject col : liveColumns()) {
            for (JsonElement c : col.getAsJsonArray("channels")) {
                if (c.getAsJsonObject().get("id").getAsInt() == id) return c.getAsJsonObject();
            }
        }
        return null;
    }

    /** Whether url is one of a channel's lines or its replay URL (a programme's, with its start). */
    private boolean isChannelUrl(String url) {
        for (JsonObject col : liveColumns()) {
            for (JsonElement c : col.getAsJsonArray("channels")) {
                JsonObject ch = c.getAsJsonObject();
                for (JsonElement line : ch.getAsJsonArray("sources")) if (line.getAsString().equals(url)) return true;
                if (ch.has("replayUrl") && url.startsWith(text(ch, "replayUrl") + "&start=")) return true;
            }
        }
        return false;
    }

    private static Map<String, Object> names(JsonObject o) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", o.get("id").getAsInt());
        m.put("cnName", text(o, "cnName"));
        m.put("twName", text(o, "twName"));
        m.put("enName", text(o, "enName"));
        return m;
    }

    private static String text(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    /** ChannelInfo */
    private Map<String, Object> channelInfo(JsonObject ch) {
        Map<String, Object> m = names(ch);
        JsonArray sources = ch.getAsJsonArray("sources");
        m.put("sort", ch.get("sort").getAsInt());
        m.put("logoUrl", text(ch, "logoUrl"));
        m.put("sourceUrl", sources.size() > 0 ? sources.get(0).getAsString() : "");
        m.put("pwd", 0);
        m.put("password", "");
        m.put("hasPreview", ch.getAsJsonArray("programmes").size() > 0);
        return m;
    }

    /** ColumnEntity list, with or without its channels (treeList). */
    private List<Object> columns(boolean withChannels) {
        List<Object> out = new ArrayList<>();
        for (JsonObject col : liveColumns()) {
            Map<String, Object> m = names(col);
            m.put("sort", col.get("sort").getAsInt());
            m.put("type", col.has("type") ? col.get("type").getAsInt() : 0);
            m.put("code", text(col, "code"));
            m.put("pwd", col.get("pwd").getAsInt());
            m.put("password", text(col, "password"));
            m.put("createTime", "2024-01-01 00:00:00");
            m.put("updateTime", "2024-01-01 00:00:00");
            if (withChannels) {
                List<Object> tree = new ArrayList<>();
                for (JsonElement c : col.getAsJsonArray("channels")) tree.add(channelInfo(c.getAsJsonObject()));
                m.put("treeList", tree);
            }
            out.add(m);
        }
        return out;
    }

    private Object liveList(Map<String, Object> q) {
        List<Object> list = new ArrayList<>();
        for (JsonObject col : liveColumns()) {
            if (col.get("id").getAsInt() != num(q, "channelId", 0)) continue;
            for (JsonElement c : col.getAsJsonArray("channels")) list.add(channelInfo(c.getAsJsonObject()));
        }
        return page(list, q);
    }

    private Object liveFavoriteList(Map<String, Object> q) {
        List<Object> list = new ArrayList<>();
        for (int id : liveFavorites) list.add(channelInfo(channel(id)));
        return page(list, q);
    }

    private Object liveFavorite(Map<String, Object> q) {
        int id = num(q, "liveId", 0);
        if (channel(id) == null) return new Refusal(BAD_PARAM, "参数异常");
        if (liveFavorites.contains(id)) return new Refusal(LIVE_FAVORITE_EXISTS, "你已经收藏过该节目了哦");
        liveFavorites.add(0, id);
        return null;
    }

    private Object liveUnfavorite(Map<String, Object> q) {
        if (!liveFavorites.remove((Integer) num(q, "liveId", 0))) return new Refusal(LIVE_FAVORITE_MISSING, "未查找此收藏记录");
        return null;
    }

    /** LiveSource list */
    private Object liveSources(Map<String, Object> q) {
        List<Object> out = new ArrayList<>();
        JsonObject ch = channel(num(q, "liveId", 0));
        if (ch == null) return out;
        JsonArray sources = ch.getAsJsonArray("sources");
        for (int i = 0; i < sources.size(); i++) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("id", ch.get("id").getAsInt() * 100 + i + 1);
            m.put("liveId", ch.get("id").getAsInt());
            m.put("sort", String.valueOf(i + 1));
            m.put("type", 0);
            m.put("sourceUrl", sources.get(i).getAsString());
            out.add(m);
        }
        return out;
    }

    /** One programme slot: [id, start ms, end ms] and its name. */
    private static final class Slot {
        int id;
        long start, end;
        String name;
    }

    private static long midnight(long now) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(now);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    /** The channel's programmes from..to: its names in turn, in slots of programmeMinutes from today's midnight. */
    private List<Slot> schedule(JsonObject ch, long from, long to) {
        List<Slot> out = new ArrayList<>();
        JsonArray names = ch.getAsJsonArray("programmes");
        if (names.size() == 0) return out;
        JsonElement own = ch.get("programmeMinutes");
        long slot = (own != null ? own.getAsInt() : data.getAsJsonObject("live").get("programmeMinutes").getAsInt()) * 60_000L;
        long today = midnight(System.currentTimeMillis());
        for (long k = Math.floorDiv(from - today, slot); today + k * slot < to; k++) {
            Slot s = new Slot();
            s.start = today + k * slot;
            s.end = s.start + slot;
            s.id = ch.get("id").getAsInt() * 100000 + 50000 + (int) k;
            s.name = names.get((int) Math.floorMod(k, (long) names.size())).getAsString();
            out.add(s);
        }
        return out;
    }

    private static String dateTime(long ms) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(ms));
    }

    private static String clock(long ms) {
        return new SimpleDateFormat("HH:mm", Locale.US).format(new Date(ms));
    }

    /** PreviewEntity list: today's programmes, and at least the next three hours. */
    private Object livePreview(Map<String, Object> q) {
        List<Object> out = new ArrayList<>();
        JsonObject ch = channel(num(q, "liveId", 0));
        if (ch == null) return out;
        long now = System.currentTimeMillis();
        long today = midnight(now);
        for (Slot s : schedule(ch, today, Math.max(today + 86_400_000L, now + 3 * 3_600_000L))) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("id", s.id);
            m.put("liveId", ch.get("id").getAsInt());
            m.put("programName", s.name);
            m.put("liveTime", dateTime(s.start));
            m.put("createTime", dateTime(today));
            m.put("updateTime", dateTime(today));
            out.add(m);
        }
        return out;
    }

    /** Channels with catch-up in columns without a password: Review{videoColumnId, name}. */
    private Object reviewList() {
        List<Object> out = new ArrayList<>();
        for (JsonObject col : liveColumns()) {
            if (col.get("pwd").getAsInt() != 0) continue;
            for (JsonElement e : col.getAsJsonArray("channels")) {
                JsonObject ch = e.getAsJsonObject();
                if (!ch.has("replayUrl")) continue;
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("videoColumnId", ch.get("id").getAsInt());
                m.put("name", text(ch, "cnName"));
                out.add(m);
            }
        }
        return out;
    }

    /** ReviewDemand list: the last seven days up to the end of today; started programmes have a replay url. */
    private Object reviewDemands(Map<String, Object> q) {
        List<Object> out = new ArrayList<>();
        JsonObject ch = channel(num(q, "videoColumnId", 0));
        if (ch == null || !ch.has("replayUrl")) return out;
        long now = System.currentTimeMillis();
        long today = midnight(now);
        for (Slot s : schedule(ch, today - 6 * 86_400_000L, today + 86_400_000L)) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("id", s.id);
            m.put("demandId", ch.get("id").getAsInt());
            m.put("name", s.name);
            m.put("beginTime", dateTime(s.start));
            m.put("endTime", dateTime(s.end));
            m.put("timeText", clock(s.start) + "-" + clock(s.end));
            m.put("url", s.start <= now ? text(ch, "replayUrl") + "&start=" + s.start / 1000 : "");
            out.add(m);
        }
        return out;
    }

    // ---------------------------------------------------------------- films

    private JsonObject films() {
        return data.getAsJsonObject("films");
    }

    private List<JsonObject> allFilms() {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : films().getAsJsonArray("items")) out.add(e.getAsJsonObject());
        return out;
    }

    private JsonObject film(int id) {
        for (JsonObject f : allFilms()) if (f.get("id").getAsInt() == id) return f;
        return null;
    }

    private static boolean hasType(JsonObject film, int type) {
        for (JsonElement t : film.getAsJsonArray("types")) if (t.getAsInt() == type) return true;
        return false;
    }

    /** A film is in "channel" id when it is its channel or one of its types (the list screens pass either). */
    private static boolean inChannel(JsonObject film, int id) {
        return film.get("channelId").getAsInt() == id || hasType(film, id);
    }

    private static List<String> episodeNames(JsonObject film) {
        List<String> out = new ArrayList<>();
        for (JsonElement e : film.getAsJsonArray("episodes")) out.add(text(e.getAsJsonObject(), "name"));
        return out;
    }

    /** MovieInfo */
    private Map<String, Object> movieInfo(JsonObject f) {
        Map<String, Object> m = names(f);
        m.put("demandId", f.get("id").getAsInt());
        m.put("logoUrl", text(f, "logoUrl"));
        m.put("logoUrl2", text(f, "logoUrl2"));
        m.put("score", f.get("score").getAsDouble());
        m.put("ending", f.get("ending").getAsInt());
        List<String> eps = episodeNames(f);
        m.put("maxSelectionName", eps.size() > 1 ? eps.get(eps.size() - 1) : "");
        m.put("tags", f.get("tags"));
        m.put("audioTrack", text(f, "audioTrack"));
        m.put("subtitles", text(f, "subtitles"));
        return m;
    }

    /** MovieListPage of items for page/limit. */
    private static Object page(List<?> items, Map<String, Object> q) {
        int limit = Math.max(1, num(q, "limit", 30));
        int page = Math.max(1, num(q, "page", 1));
        int from = Math.min(items.size(), (page - 1) * limit);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("currPage", page);
        m.put("pageSize", limit);
        m.put("totalCount", items.size());
        m.put("totalPage", (items.size() + limit - 1) / limit);
        m.put("list", new ArrayList<>(items.subList(from, Math.min(items.size(), from + limit))));
        return m;
    }

    private Object byFilter(Map<String, Object> q) {
        int channel = num(q, "channelId", 0), type = num(q, "typeId", 0), area = num(q, "areaId", 0), year = num(q, "year", 0);
        List<Object> out = new ArrayList<>();
        for (JsonObject f : allFilms()) {
            if (channel > 0 && !inChannel(f, channel)) continue;
            if (type > 0 && !hasType(f, type)) continue;
            if (area > 0 && f.get("areaId").getAsInt() != area) continue;
            if (year > 0 && f.get("year").getAsInt() != year) continue;
            out.add(movieInfo(f));
        }
        return page(out, q);
    }

    /** By any of the names or the initials (firstSpell), case-insensitive. */
    private Object byName(Map<String, Object> q) {
        String key = str(q, "searchName").trim().toLowerCase(Locale.ROOT);
        List<Object> out = new ArrayList<>();
        for (JsonObject f : allFilms()) {
            for (String field : new String[]{"cnName", "twName", "enName", "firstSpell"}) {
                if (text(f, field).toLowerCase(Locale.ROOT).contains(key)) {
                    out.add(movieInfo(f));
                    break;
                }
            }
        }
        return page(out, q);
    }

    private Object recommend() {
        List<Object> out = new ArrayList<>();
        for (JsonElement id : data.getAsJsonArray("recommend")) {
            JsonObject f = film(id.getAsInt());
            if (f != null) out.add(movieInfo(f));
        }
        return out;
    }

    private JsonObject filmChannel(int id) {
        for (JsonElement c : films().getAsJsonArray("channels")) {
            if (c.getAsJsonObject().get("id").getAsInt() == id) return c.getAsJsonObject();
        }
        return null;
    }

    private JsonObject area(int id) {
        for (JsonElement a : films().getAsJsonArray("areas")) {
            if (a.getAsJsonObject().get("id").getAsInt() == id) return a.getAsJsonObject();
        }
        return null;
    }

    /** FilterOptions per channel: {channel, typeList, areaList, yearList}. */
    private Object filterCriteria() {
        List<Object> out = new ArrayList<>();
        for (JsonElement e : films().getAsJsonArray("channels")) {
            JsonObject c = e.getAsJsonObject();
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("channel", names(c));
            List<Object> types = new ArrayList<>();
            for (JsonElement t : c.getAsJsonArray("types")) types.add(names(t.getAsJsonObject()));
            m.put("typeList", types);
            List<Object> areas = new ArrayList<>();
            for (JsonElement a : c.getAsJsonArray("areas")) areas.add(names(area(a.getAsInt())));
            m.put("areaList", areas);
            m.put("yearList", c.get("years"));
            out.add(m);
        }
        return out;
    }

    /** MovieType list: the channels for id <= 0, else the types of channel id. */
    private Object channelsByParent(Map<String, Object> q) {
        int id = num(q, "id", 0);
        List<Object> out = new ArrayList<>();
        for (JsonElement e : films().getAsJsonArray("channels")) {
            JsonObject c = e.getAsJsonObject();
            if (id <= 0) out.add(names(c));
            else if (c.get("id").getAsInt() == id) {
                for (JsonElement t : c.getAsJsonArray("types")) out.add(names(t.getAsJsonObject()));
            }
        }
        return out;
    }

    /** MovieDetailData */
    private Object detail(Map<String, Object> q) {
        JsonObject f = film(num(q, "id", 0));
        if (f == null) return new Refusal(BAD_PARAM, "参数异常");
        Map<String, Object> m = movieInfo(f);
        m.put("name", text(f, "cnName"));
        m.put("desc", text(f, "cnDesc"));
        m.put("cnDesc", text(f, "cnDesc"));
        m.put("enDesc", text(f, "enDesc"));
        m.put("channelId", f.get("channelId").getAsInt());
        List<Object> types = new ArrayList<>();
        JsonObject channel = filmChannel(f.get("channelId").getAsInt());
        for (JsonElement t : channel.getAsJsonArray("types")) {
            if (hasType(f, t.getAsJsonObject().get("id").getAsInt())) types.add(names(t.getAsJsonObject()));
        }
        m.put("typeList", types);
        List<String> tagIds = new ArrayList<>();
        for (JsonElement t : f.getAsJsonArray("tags")) tagIds.add(t.getAsJsonObject().get("id").getAsString());
        m.put("tagIds", String.join(",", tagIds));
        m.put("year", f.get("year").getAsInt());
        JsonObject area = area(f.get("areaId").getAsInt());
        m.put("areaId", f.get("areaId").getAsInt());
        m.put("area", area == null ? "" : text(area, "cnName"));
        m.put("areaCn", area == null ? "" : text(area, "cnName"));
        m.put("director", text(f, "director"));
        m.put("staror", text(f, "staror"));
        m.put("marked", filmFavorites.contains(f.get("id").getAsInt()));
        return m;
    }

    /** MovieSource per episode, with the play time last reported for it. */
    private Object sources(Map<String, Object> q) {
        List<Object> out = new ArrayList<>();
        JsonObject f = film(num(q, "demandId", 0));
        if (f == null) return out;
        JsonArray eps = f.getAsJsonArray("episodes");
        for (int i = 0; i < eps.size(); i++) {
            JsonObject e = eps.get(i).getAsJsonObject();
            int id = f.get("id").getAsInt() * 100 + i + 1;
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("id", id);
            m.put("demandId", f.get("id").getAsInt());
            m.put("languageId", String.valueOf(num(q, "languageId", 0)));
            m.put("selectionName", text(e, "name"));
            m.put("sort", i + 1);
            m.put("sourceUrl", text(e, "url"));
            m.put("type", 0);
            int playTime = 0;
            for (JsonObject h : history) if (h.get("id").getAsInt() == id) playTime = h.get("playTime").getAsInt();
            m.put("playTime", playTime);
            m.put("audioTrack", text(f, "audioTrack"));
            m.put("subtitles", e.has("subtitles") ? text(e, "subtitles") : text(f, "subtitles"));
            out.add(m);
        }
        return out;
    }

    private Object mark(Map<String, Object> q) {
        int id = num(q, "demandId", 0);
        if (film(id) == null) return new Refusal(BAD_PARAM, "参数异常");
        filmFavorites.remove((Integer) id);
        filmFavorites.add(0, id);
        return null;
    }

    /** Keeps the film's play position in the history; data = whether the URL is one of the film's sources. */
    private Object heartBeat(Map<String, Object> q) {
        int demandId = num(q, "demandId", 0);
        if (film(demandId) == null) return false;
        history.removeIf(h -> h.get("demandId").getAsInt() == demandId);
        JsonObject h = new JsonObject();
        h.addProperty("historyId", ++lastHistoryId);
        h.addProperty("demandId", demandId);
        h.addProperty("id", num(q, "id", 0));
        h.addProperty("playTime", num(q, "playTime", 0));
        h.addProperty("sourceUrl", str(q, "sourceUrl"));
        h.addProperty("updateTime", dateTime(System.currentTimeMillis()));
        history.add(0, h);
        for (JsonElement e : film(demandId).getAsJsonArray("episodes")) if (text(e.getAsJsonObject(), "url").equals(str(q, "sourceUrl"))) return true;
        return false;
    }

    private Object recentRecord(Map<String, Object> q) {
        for (JsonObject h : history) if (h.get("demandId").getAsInt() == num(q, "demandId", 0)) return h;
        return null;
    }

    /** MovieInfo of the watched films, newest first, with the history record's id (historyId). */
    private Object historyList(Map<String, Object> q) {
        List<Object> out = new ArrayList<>();
        for (JsonObject h : history) {
            JsonObject f = film(h.get("demandId").getAsInt());
            int filter = num(q, "id", 0);
            if (filter > 0 && !inChannel(f, filter)) continue;
            Map<String, Object> m = movieInfo(f);
            m.put("historyId", h.get("historyId").getAsInt());
            out.add(m);
        }
        return page(out, q);
    }

    /** MovieInfo of these film ids, only those in channel (or type) filter when it is > 0. */
    private List<Object> filmsOf(List<Integer> ids, int filter) {
        List<Object> out = new ArrayList<>();
        for (int id : ids) {
            JsonObject f = film(id);
            if (f != null && (filter <= 0 || inChannel(f, filter))) out.add(movieInfo(f));
        }
        return out;
    }

    private Object remove(List<Integer> list, Map<String, Object> q) {
        list.removeAll(nums(q, "ids"));
        return null;
    }

    /** By the history record's id or the film's. */
    private Object removeHistory(Map<String, Object> q) {
        List<Integer> ids = nums(q, "ids");
        history.removeIf(h -> ids.contains(h.get("historyId").getAsInt()) || ids.contains(h.get("demandId").getAsInt()));
        return null;
    }

    private static Object clear(List<?> list) {
        list.clear();
        return null;
    }

    /** AttentionEntity list: enabled notices for every version or for the version asked. */
    private Object notices(Map<String, Object> q) {
        List<Object> out = new ArrayList<>();
        for (JsonElement e : data.getAsJsonArray("notices")) {
            JsonObject n = e.getAsJsonObject();
            String version = text(n, "versionCode");
            if (n.get("enabled").getAsInt() == 1 && (version.isEmpty() || version.equals(str(q, "versionCode")))) out.add(n);
        }
        return out;
    }

    // ---------------------------------------------------------------- sports topic file

    /**
     * The topic JSON (TopicRepository.parseTopics) made from the data's "topics", with times relative to now,
     * in the topic file format: "YYT1" + IV(12) + AES-GCM(gzip(json)) with the tag at the end, keyed by
     * SHA-256("yunyou-topics-v1\0" + SHA-256(signing certificate)).
     */
    private byte[] topicFile() throws Exception {
        long now = System.currentTimeMillis() / 1000;
        JsonObject t = data.getAsJsonObject("topics").deepCopy();
        for (JsonElement e : t.getAsJsonArray("live")) {
            JsonObject m = e.getAsJsonObject();
            m.addProperty("start", now - m.remove("startedMinutesAgo").getAsLong() * 60);
        }
        for (JsonElement e : t.getAsJsonArray("upcoming")) {
            JsonObject m = e.getAsJsonObject();
            m.addProperty("start", now + m.remove("startsInMinutes").getAsLong() * 60);
        }
        for (JsonElement e : t.getAsJsonArray("recordings")) {
            JsonObject r = e.getAsJsonObject();
            long start = (now - r.remove("daysAgo").getAsLong() * 86400) * 1000;
            r.addProperty("start", new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(new Date(start)));
        }
        JsonObject root = new JsonObject();
        root.addProperty("updated", now);
        root.addProperty("enabled", true);
        JsonArray topics = new JsonArray();
        topics.add(t);
        root.add("topics", topics);

        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        try (GZIPOutputStream gz = new GZIPOutputStream(zipped)) {
            gz.write(gson.toJson(root).getBytes(StandardCharsets.UTF_8));
        }
        MessageDigest sha = MessageDigest.getInstance("SHA-256");
        byte[] certDigest = sha.digest(TOPIC_SIGNATURE);
        sha.update("yunyou-topics-v1\u0000".getBytes(StandardCharsets.UTF_8));
        sha.update(certDigest);
        byte[] iv = new byte[12];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(sha.digest(), "AES"), new GCMParameterSpec(128, iv));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{'Y', 'Y', 'T', '1'});
        out.write(iv);
        out.write(cipher.doFinal(zipped.toByteArray()));
        return out.toByteArray();
    }
}
