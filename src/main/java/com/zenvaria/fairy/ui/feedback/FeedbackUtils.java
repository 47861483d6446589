/*
 * Holds the feedback form's client-side logic: it checks a FeedbackForm against a FeedbackConfig,
 * turns the form into the ordered field map to submit, and reads the server's config, channel
 * catalog and submit responses. The integer type drives everything, because isFaultType,
 * isReplayType and requiresChannelId decide both which checks collectErrors runs and which keys
 * buildFormFields emits, so the two must stay in step. FeedbackConfig.parseConfig has to succeed
 * first, since validation reads its lists, limits and diag_id pattern. A submit response passes
 * through parseSubmitResponse and then classifyResult, and SubmitGuard lets only one submission
 * run at a time.
 */
package com.zenvaria.fairy.ui.feedback;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * 反馈模块的工具集合：表单校验、提交字段组装、配置与响应解析。
 *
 * <p>类别相关字段只校验当前类别需要提交的字段。
 */
public final class FeedbackUtils {

    /**
     * Only static helpers and nested types live here, so no instance is ever made.
     */
    private FeedbackUtils() {
    }

    /** 反馈类别。 */
    public static final int TYPE_LIVE_FAULT = 0;  // 直播故障
    public static final int TYPE_VOD_FAULT = 1;   // 点播故障
    public static final int TYPE_LIVE_ADD = 2;    // 新增直播
    public static final int TYPE_VOD_ADD = 3;     // 新增点播
    public static final int TYPE_REPLAY_FAULT = 4; // 回看故障（live_channel_id 必填）
    public static final int TYPE_REPLAY_ADD = 5;   // 新增回看（live_channel_id 必填）

    /**
     * These labels are what typeLabel returns and what goes out as the need field;
     * FeedbackConfig.isNeededType compares them with the server's need_types list.
     */
    public static final String LABEL_LIVE_FAULT = "直播故障";
    public static final String LABEL_VOD_FAULT = "点播故障";
    public static final String LABEL_LIVE_ADD = "新增直播";
    public static final String LABEL_VOD_ADD = "新增点播";
    public static final String LABEL_REPLAY_FAULT = "回看故障";
    public static final String LABEL_REPLAY_ADD = "新增回看";

    /**
     * A VOD category equal to this label marks a movie, and FeedbackForm.isMovie then drops the
     * episode number from both validation and the submitted fields.
     */
    public static final String LABEL_MOVIE = "电影";

    /** 用户地区固定四项；配置未下发有效值时回退使用。 */
    public static final String REGION_MAINLAND = "中国大陆";
    public static final String REGION_HK_MACAU = "港澳";
    public static final String REGION_TAIWAN = "台湾";
    public static final String REGION_OVERSEAS = "海外";

    /**
     * Fixed, read-only order of the four regions; parseConfig filters server-sent user_regions
     * against it and falls back to all four, and detectRegion only yields one of these values.
     */
    public static final List<String> REGIONS = Collections.unmodifiableList(Arrays.asList(
            REGION_MAINLAND, REGION_HK_MACAU, REGION_TAIWAN, REGION_OVERSEAS));

    /** 各字段长度上限（trim 后的字符数）。 */
    public static final int MAX_NAME_LENGTH = 200;
    public static final int MAX_NO_LENGTH = 100;
    public static final int MAX_ISSUE_LENGTH = 1000;

    /**
     * 判定一个 IOException 是否属于连接建立阶段的网络错误：DNS 失败、连接拒绝、
     * 无路由、TLS 握手失败，或消息中含 connect 的中断/超时。最多沿 cause 链检查 6 层。
     */
    public static boolean isNetworkError(IOException e) {
        // Walks the exception and its causes at most six links deep (the exception itself plus
        // five causes), so a cyclic or very long chain still ends.
        Throwable t = e;
        for (int i = 0; t != null && i < 6; i++, t = t.getCause()) {
            if (t instanceof java.net.UnknownHostException
                    || t instanceof java.net.ConnectException
                    || t instanceof java.net.NoRouteToHostException
                    || t instanceof javax.net.ssl.SSLHandshakeException) {
                return true;
            }
            // The first InterruptedIOException decides the result and stops the walk: a timeout
            // whose message mentions connect gives true, while a read timeout gives false even if
            // a deeper cause is a ConnectException.
            if (t instanceof java.io.InterruptedIOException) {
                // String.valueOf turns a null message into the text null, which contains no
                // connect, so the result is false.
                String m = String.valueOf(t.getMessage()).toLowerCase(java.util.Locale.US);
                // 仅当消息标明连接阶段时判为网络错误。
                return m.contains("connect");
            }
        }
        return false;
    }

    /**
     * Counts UTF-16 chars that fall in the three ranges below, one per char; for example 'ab中文1'
     * gives 2, and null or empty gives 0. collectErrors compares this count with minCjkChars, so
     * Latin text never helps reach the minimum.
     */
    public static int countCjkChars(String text) {
        int count = 0;
        if (text == null) return 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if ((c >= '一' && c <= '鿿')            // CJK Unified Ideographs
                    || (c >= '㐀' && c <= '䶿')       // CJK Ext A
                    || (c >= '豈' && c <= '﫿')) {    // CJK Compatibility
                count++;
            }
        }
        return count;
    }

    /**
     * 解析提交接口的响应体。
     *
     * <p>非 JSON 响应按状态码映射：502/504 → DELIVERY_UNKNOWN，413 → PAYLOAD_TOO_LARGE，
     * 429 → RATE_LIMITED，其余 → APP_BAD_RESPONSE。JSON 中缺 code 时记为 HTTP_状态码。
     */
    public static SubmitResult parseSubmitResponse(int statusCode, String body) {
        // httpStatus is recorded on every path, so classifyResult can fall back on it when the
        // code is not decisive.
        SubmitResult out = new SubmitResult();
        out.httpStatus = statusCode;
        JSONObject obj = null;
        try {
            // A null body is parsed as an empty string, which JSONObject rejects, so null, empty,
            // HTML or a top-level JSON array all land in the status-code fallback below.
            obj = new JSONObject(body == null ? "" : body);
        } catch (Exception ignored) {
            // 非 JSON 交给下面按状态码兜底
        }
        // Example: an HTML error page with status 413 yields code PAYLOAD_TOO_LARGE, ok false and
        // an empty message, while a 500 HTML page yields APP_BAD_RESPONSE.
        if (obj == null) {
            if (statusCode == 502 || statusCode == 504) {
                out.code = CODE_DELIVERY_UNKNOWN;
            } else if (statusCode == 413) {
                out.code = CODE_PAYLOAD_TOO_LARGE;
            } else if (statusCode == 429) {
                out.code = CODE_RATE_LIMITED;
            } else {
                out.code = CODE_APP_BAD_RESPONSE;
            }
            return out;
        }
        // From here the body is JSON; a missing code or message becomes an empty string.
        out.code = obj.optString("code", "");
        out.message = obj.optString("message", "");
        JSONObject data = obj.optJSONObject("data");
        if (data != null) {
            // Entries of data.errors are trimmed by collectStrings, and blanks and duplicates are
            // dropped.
            collectStrings(data.optJSONArray("errors"), out.errors);
            // A negative retry hint clamps to 0, and a missing or non-numeric value also gives 0.
            out.retryAfterSeconds = Math.max(0, data.optInt("retry_after_seconds", 0));
            Object fid = data.opt("feedback_id");
            // feedback_id may be a number or a string; JSON null and a missing key both become
            // empty.
            out.feedbackId = fid == null || fid == JSONObject.NULL ? "" : String.valueOf(fid);
        }
        // Success needs both HTTP 200 and ok true, so a 200 with ok false, or ok true on a 202,
        // counts as not ok.
        out.ok = statusCode == 200 && obj.optBoolean("ok", false);
        // Example: status 500 with body {} gives code HTTP_500, so code is never empty after
        // parsing.
        if (out.code.length() == 0) {
            out.code = "HTTP_" + statusCode;
        }
        return out;
    }

    /**
     * 清洗 user_isp：控制字符转空格、折叠多空白、trim、过滤
     * null/unknown/&lt;unknown&gt;、截断到 120 字符。返回空串表示不发送该字段。
     */
    public static String sanitizeIsp(String raw) {
        if (raw == null) return "";
        // Control characters become spaces first so the whitespace collapse merges them with their
        // neighbours; '  Foo\tNet\n' becomes 'Foo Net'.
        String s = raw.replaceAll("[\\p{Cntrl}]", " ").replaceAll("\\s+", " ").trim();
        // Placeholder values are compared after cleaning and ignoring case, so ' NULL ' is dropped
        // too.
        if ("null".equalsIgnoreCase(s) || "unknown".equalsIgnoreCase(s) || "<unknown>".equalsIgnoreCase(s)) {
            return "";
        }
        return truncate(s, MAX_ISP_LENGTH);
    }

    /**
     * Keeps the first maxCodePoints UTF-16 chars; null gives an empty string, and a string that is
     * short enough comes back unchanged.
     */
    public static String truncate(String s, int maxCodePoints) {
        if (s == null) return "";
        return s.length() > maxCodePoints ? s.substring(0, maxCodePoints) : s;
    }

    /**
     * Limit that sanitizeIsp applies to the cleaned user_isp value.
     */
    public static final int MAX_ISP_LENGTH = 120;

    public static String fileExtension(String filename) {
        if (filename == null) return "";
        // Only the part after the last '/' or '\' is examined, so a dot in a folder name is
        // ignored: 'a.b/clip' has no extension.
        int slash = Math.max(filename.lastIndexOf('/'), filename.lastIndexOf('\\'));
        String name = filename.substring(slash + 1);
        int dot = name.lastIndexOf('.');
        // No dot, or a trailing dot, gives an empty string. A leading dot still counts, so '.MP4'
        // gives 'mp4', and 'v\clip.Tar.MKV' gives 'mkv'.
        if (dot < 0 || dot == name.length() - 1) return "";
        return name.substring(dot + 1).toLowerCase(java.util.Locale.US);
    }

    /** 由视频 MIME 推断扩展名；未知时返回空串。 */
    public static String mimeToExtension(String mime) {
        // Matching ignores case but not parameters, so 'video/mp4; codecs=avc1' is treated as
        // unknown and returns an empty string.
        if (mime == null) return "";
        String m = mime.toLowerCase(java.util.Locale.US);
        if (m.equals("video/mp4")) return "mp4";
        if (m.equals("video/quicktime")) return "mov";
        if (m.equals("video/webm")) return "webm";
        if (m.equals("video/x-matroska") || m.equals("video/mkv")) return "mkv";
        if (m.equals("video/x-msvideo") || m.equals("video/avi")) return "avi";
        if (m.equals("video/x-m4v")) return "m4v";
        return "";
    }

    /** 返回字段名列表的字符串形式。 */
    public static String fieldKeys(Map<String, String> fields) {
        // Uses the map's own key order; with the LinkedHashMap from buildFormFields this lists the
        // keys in insertion order, e.g. [need, issue, account].
        return fields == null ? "" : fields.keySet().toString();
    }

    /**
     * 按当前类别组装要提交的表单字段，只包含该类别需要的字段。
     */
    public static LinkedHashMap<String, String> buildFormFields(FeedbackForm form, FeedbackConfig config) {
        // Insertion order is kept, so the fields go out in the order they are put below.
        LinkedHashMap<String, String> fields = new LinkedHashMap<>();
        // need is always the label text, never the integer type; an unknown type gets the new-VOD
        // label through typeLabel.
        fields.put("need", config.typeLabel(form.type));
        fields.put("issue", form.issue.trim());
        // The fault types (live, VOD, replay) carry the account, region and evidence fields, and
        // the three add types skip them entirely.
        if (isFaultType(form.type)) {
            fields.put("account", form.account.trim());
            // userRegion is sent as it is, without trimming; collectErrors requires it to be one
            // of config.userRegions.
            fields.put("user_region", form.userRegion);
            String isp = sanitizeIsp(form.userIsp);
            // An empty result from sanitizeIsp means the key is left out rather than sent blank.
            if (isp.length() > 0) {
                fields.put("user_isp", isp);
            }
            // A diag_id that fails the configured pattern is silently left out here, while
            // collectErrors reports it as DIAG_ID.
            if (nullToEmpty(form.diagId).length() > 0 && config.matchesDiagId(form.diagId)) {
                fields.put("diag_id", form.diagId);
            }
            String diag = nullToEmpty(form.diagnostics).trim();
            if (diag.length() > 0) {
                // The trimmed diagnostics are cut to config.diagMaxChars chars, the same limit
                // collectErrors checks.
                fields.put("diag", truncate(diag, config.diagMaxChars));
            }
        }
        if (requiresChannelId(form.type)) {
            // Sent as decimal text for the three types in requiresChannelId; collectErrors rejects
            // a negative id.
            fields.put("live_channel_id", String.valueOf(form.channelId));
        }
        if (isReplayType(form.type)) {
            // For replay types, name and replay_time are optional, so each key appears only when
            // its trimmed text is non-empty.
            String name = nullToEmpty(form.name).trim();
            if (name.length() > 0) {
                fields.put("name", name);
            }
            String rt = nullToEmpty(form.replayTime).trim();
            if (rt.length() > 0) {
                fields.put("replay_time", rt);
            }
        }
        // For both VOD types, the category, the region and the trimmed name are always sent.
        if (form.type == TYPE_VOD_FAULT || form.type == TYPE_VOD_ADD) {
            fields.put("vod_category", form.vodCategory);
            fields.put("vod_region", form.vodRegion);
            fields.put("name", form.name.trim());
            // Movies have no episode number, so no is left out for them.
            if (!form.isMovie()) {
                fields.put("no", form.programNo.trim());
            }
        }
        // For live additions, the channel category and the trimmed name are always sent.
        if (form.type == TYPE_LIVE_ADD) {
            fields.put("channel_category", form.channelCategory);
            fields.put("name", form.name.trim());
        }
        if (form.type == TYPE_VOD_ADD) {
            // Only new-VOD requests carry a source URL, which collectErrors checks with
            // isValidUrl.
            fields.put("src_url", form.sourceUrl.trim());
        }
        return fields;
    }

    public static final String STATUS_SUBMITTED = "SUBMITTED";
    public static final String STATUS_SUBMITTED_WITH_WARNING = "SUBMITTED_WITH_WARNING";

    /** 文件扩展名非空且在允许列表内。 */
    public static boolean isAllowedExtension(String filename, List<String> allowed) {
        // True only for a non-empty extension present in the list. Matching is exact, so the list
        // has to be lower-case already, as parseConfig makes it.
        String ext = fileExtension(filename);
        return ext.length() > 0 && allowed != null && allowed.contains(ext);
    }

    /**
     * Maps by extension, not by content: m4v shares video/mp4, and any other or missing extension
     * gets application/octet-stream.
     */
    public static String mimeForExtension(String filename) {
        String ext = fileExtension(filename);
        if ("mp4".equals(ext) || "m4v".equals(ext)) return "video/mp4";
        if ("mov".equals(ext)) return "video/quicktime";
        if ("webm".equals(ext)) return "video/webm";
        if ("mkv".equals(ext)) return "video/x-matroska";
        if ("avi".equals(ext)) return "video/x-msvideo";
        return "application/octet-stream";
    }

    /** 账号必须为 16 位数字。 */
    public static boolean isSixteenDigits(String s) {
        // Example: '1234567890123456' passes, while 15 digits, 17 digits or full-width digits
        // fail, since isDigits accepts only ASCII 0-9.
        return s != null && s.length() == 16 && isDigits(s);
    }

    /** URL 校验：仅接受 http/https，整串长度不超过 1000，不含空白且主机部分非空。 */
    public static boolean isValidUrl(String url) {
        if (url == null) return false;
        String s = url.trim();
        String lower = s.toLowerCase(java.util.Locale.US);
        int scheme = lower.startsWith("https://") ? 8 : (lower.startsWith("http://") ? 7 : -1);
        // The 1000-char limit applies to the trimmed string, so surrounding spaces neither count
        // nor cause a rejection.
        if (scheme < 0 || s.length() > MAX_URL_LENGTH) return false;
        // 含任何空白字符一律拒绝。
        for (int i = 0; i < s.length(); i++) {
            if (Character.isWhitespace(s.charAt(i))) return false;
        }
        String host = s.substring(scheme);
        int end = host.length();
        // The host part ends at the first '/', '?' or '#'; a port or user-info stays in it and is
        // not examined further.
        for (int i = 0; i < host.length(); i++) {
            char c = host.charAt(i);
            if (c == '/' || c == '?' || c == '#') { end = i; break; }
        }
        host = host.substring(0, end);
        // 主机部分须非空，且不以 ':' 或 '@' 开头。
        return host.length() > 0 && !host.startsWith(":") && !host.startsWith("@");
    }
    /**
     * Upper bound on the trimmed source URL in isValidUrl.
     */
    public static final int MAX_URL_LENGTH = 1000;
    public static final int MAX_REPLAY_TIME_LENGTH = 100;

    /** 只校验当前类别需要提交的字段。 */
    public static List<ValidationError> collectErrors(FeedbackForm form, FeedbackConfig config) {
        // Errors are collected, not thrown, in a fixed order: channel, account and region,
        // categories, name and replay time, episode number, source URL, issue, then evidence. An
        // empty list means the form passes.
        List<ValidationError> errors = new ArrayList<>();
        // Only the three fault types need an account, a region and evidence, meaning a video or
        // diagnostics text.
        boolean needsEvidence = isFaultType(form.type);
        // 频道：直播故障/回看故障/新增回看必选（见 requiresChannelId）。
        if (requiresChannelId(form.type)) {
            // -1 is FeedbackForm's default for no channel, and any negative id fails.
            if (form.channelId < 0) errors.add(ValidationError.CHANNEL);
        }
        if (needsEvidence) {
            if (!isSixteenDigits(form.account)) errors.add(ValidationError.ACCOUNT);
            // The region must be an exact member of config.userRegions, which parseConfig limits
            // to the fixed four; a null region is compared as an empty string and fails.
            if (!config.userRegions.contains(nullToEmpty(form.userRegion))) errors.add(ValidationError.REGION);
        }
        if (form.type == TYPE_VOD_FAULT || form.type == TYPE_VOD_ADD) {
            // Category and region must exactly match an entry from config, so an empty config list
            // rejects every value.
            if (!config.vodCategories.contains(nullToEmpty(form.vodCategory))) errors.add(ValidationError.VOD_CATEGORY);
            if (!config.vodRegions.contains(nullToEmpty(form.vodRegion))) errors.add(ValidationError.VOD_REGION);
        }
        if (form.type == TYPE_LIVE_ADD) {
            if (!config.channelCategories.contains(nullToEmpty(form.channelCategory))) errors.add(ValidationError.CHANNEL_CATEGORY);
        }
        // 回看：片名可选（上限 200 字符），回看时间按配置决定是否必填。
        if (isReplayType(form.type)) {
            // On replay types a blank name is fine, and only a trimmed length above
            // MAX_NAME_LENGTH (200) is an error.
            if (nullToEmpty(form.name).trim().length() > MAX_NAME_LENGTH) errors.add(ValidationError.NAME_TOO_LONG);
            String rt = nullToEmpty(form.replayTime).trim();
            // 回看故障按 replay_fault_time_required，新增回看按 replay_new_time_required。
            boolean timeRequired = form.type == TYPE_REPLAY_FAULT
                    ? config.replayFaultTimeRequired : config.replayNewTimeRequired;
            // Example: a replay fault with an empty replay time and the default
            // replayFaultTimeRequired true gets REPLAY_TIME, while a new replay in the same state
            // gets nothing; a 101-char time gets REPLAY_TIME_TOO_LONG under the default limit of
            // 100.
            if (rt.length() == 0) {
                if (timeRequired) errors.add(ValidationError.REPLAY_TIME);
            } else if (rt.length() > config.replayTimeMaxChars) {
                errors.add(ValidationError.REPLAY_TIME_TOO_LONG);
            }
        } else if (form.type != TYPE_LIVE_FAULT) {
            // 非回看：直播故障的 name 可留空；其余类别必填。
            if (nullToEmpty(form.name).trim().length() == 0) {
                errors.add(ValidationError.NAME);
            } else if (form.name.trim().length() > MAX_NAME_LENGTH) {
                errors.add(ValidationError.NAME_TOO_LONG);
            }
        }
        // The episode number applies to VOD types unless isMovie is true, matching the case in
        // which buildFormFields sends no.
        if ((form.type == TYPE_VOD_FAULT || form.type == TYPE_VOD_ADD) && !form.isMovie()) {
            if (nullToEmpty(form.programNo).trim().length() == 0) {
                errors.add(ValidationError.NO);
            } else if (form.programNo.trim().length() > MAX_NO_LENGTH) {
                errors.add(ValidationError.NO_TOO_LONG);
            }
        }
        // A null sourceUrl fails isValidUrl and is reported as SRC.
        if (form.type == TYPE_VOD_ADD && !isValidUrl(form.sourceUrl)) errors.add(ValidationError.SRC);
        // The issue needs at least minCjkChars CJK chars (default 5), counted anywhere in the
        // text. The trimmed length is checked against MAX_ISSUE_LENGTH only when enough are
        // present, so a form gets ISSUE or ISSUE_TOO_LONG, never both.
        if (countCjkChars(form.issue) < config.minCjkChars) {
            errors.add(ValidationError.ISSUE);
        } else if (form.issue.trim().length() > MAX_ISSUE_LENGTH) {
            errors.add(ValidationError.ISSUE_TOO_LONG);
        }
        if (needsEvidence) {
            String diag = nullToEmpty(form.diagnostics).trim();
            if (form.video == null) {
                // 无视频：按配置要求视频，或要求至少提供诊断文本。
                if (config.faultVideoRequired) {
                    errors.add(ValidationError.VIDEO_REQUIRED);
                } else if (config.diagRequiredWithoutVideo && diag.length() == 0) {
                    errors.add(ValidationError.EVIDENCE);
                }
            } else {
                // A video's type and size are checked independently, so one file can yield both
                // VIDEO_TYPE and VIDEO_SIZE.
                if (!isAllowedExtension(form.video.name, config.allowedExtensions)) errors.add(ValidationError.VIDEO_TYPE);
                // A size of 0 or less is VIDEO_EMPTY. Otherwise the limit is maxVideoBytes in
                // decimal megabytes, so with the default of 50 a file of 50,000,001 bytes gets
                // VIDEO_SIZE.
                if (form.video.sizeBytes <= 0) {
                    errors.add(ValidationError.VIDEO_EMPTY);
                } else if (form.video.sizeBytes > config.maxVideoBytes()) {
                    errors.add(ValidationError.VIDEO_SIZE);
                }
            }
            // 诊断文本按 trim 后的长度校验；diag_id 为空不校验，非空则须匹配配置的模式。
            if (diag.length() > config.diagMaxChars) errors.add(ValidationError.DIAG_TOO_LONG);
            if (nullToEmpty(form.diagId).length() > 0 && !config.matchesDiagId(form.diagId)) {
                errors.add(ValidationError.DIAG_ID);
            }
        }
        return errors;
    }

    /** 直播故障、回看故障与新增回看必须提交 live_channel_id。 */
    public static boolean requiresChannelId(int type) {
        return type == TYPE_LIVE_FAULT || type == TYPE_REPLAY_FAULT || type == TYPE_REPLAY_ADD;
    }

    /**
     * 频道目录条目。对应 channels.json 中的 {@code ID/频道号/频道分组/频道名称/LOGO}。
     */
    public static final class Channel {
        /**
         * A non-negative ID from the catalog, because parse skips entries without one.
         */
        public int id;
        /**
         * The channel number, or 0 when absent; label and findChannel treat 0 as no number.
         */
        public int number;
        public String displayNameRaw = "";
        /**
         * Slash-separated group names as given, trimmed only at the ends.
         */
        public String groupsRaw = "";

        public String logo = "";

        public boolean matchesGroup(String group) {
            if (group == null) return false;
            // Each slash-separated part is trimmed and then compared exactly and with case, so
            // 'News / Sports' matches 'Sports' but not 'sports'.
            String[] parts = groupsRaw.split("/");
            for (String p : parts) if (group.equals(p.trim())) return true;
            return false;
        }

        public String label() {
            // Example: number 5 and name 'X' give '5  X' with two spaces, and number 0 gives just
            // 'X'.
            return number > 0 ? number + "  " + displayNameRaw : displayNameRaw;
        }
    }

    public static final class ChannelCatalog {
        public int schemaVersion;
        /**
         * channels keep catalog order. groups holds unique names, with the top-level groups first
         * and then new ones from channel entries in order of appearance.
         */
        public final List<Channel> channels = new ArrayList<>();
        public final List<String> groups = new ArrayList<>();

        /**
         * 解析频道目录 JSON。schema_version 必须等于期望值；若有 ok 字段则须为 true；
         * 频道数组（"channels"）必须存在。group 取顶层 {@code groups[]} ∪ 各频道
         * {@code 频道分组} 按 / 切分。未知字段忽略。
         */
        public static ChannelCatalog parse(String json, int expectedSchemaVersion) throws Exception {
            org.json.JSONObject root = new org.json.JSONObject(json);
            // A missing schema_version reads as 0 and so fails unless 0 is expected. The mismatch
            // has its own exception type, which lets a caller tell it apart from other failures.
            int schema = root.optInt("schema_version", 0);
            if (schema != expectedSchemaVersion) {
                throw new SchemaMismatchException("schema " + schema + " != " + expectedSchemaVersion);
            }
            // ok is optional, but if it is present, anything other than true fails.
            if (root.has("ok") && !root.optBoolean("ok", false)) {
                throw new Exception("not ok");
            }
            org.json.JSONArray channelsArr = root.optJSONArray("channels");
            if (channelsArr == null) throw new Exception("no channels");
            ChannelCatalog out = new ChannelCatalog();
            out.schemaVersion = schema;
            for (int i = 0; i < channelsArr.length(); i++) {
                org.json.JSONObject c = channelsArr.optJSONObject(i);
                if (c == null) continue;
                // ID may be a JSON number or numeric text such as ' 12 '. Anything else, including
                // a missing key, leaves -1 and the entry is skipped, and a fractional number is
                // cut by intValue, so 3.7 gives 3.
                int id = -1;
                Object raw = c.opt("ID");
                if (raw instanceof Number) id = ((Number) raw).intValue();
                else try { id = Integer.parseInt(String.valueOf(raw).trim()); } catch (Exception ignored) {}
                if (id < 0) continue;
                Channel ch = new Channel();
                ch.id = id;
                ch.number = c.optInt("频道号", 0);
                String raw_name = c.optString("频道名称", "").trim();
                // An empty name falls back to the 显示名称 key and may still stay empty.
                if (raw_name.length() == 0) raw_name = c.optString("显示名称", "").trim();
                ch.displayNameRaw = raw_name;
                ch.groupsRaw = c.optString("频道分组", "").trim();
                ch.logo = c.optString("LOGO", "");
                out.channels.add(ch);
            }
            org.json.JSONArray groupsArr = root.optJSONArray("groups");
            if (groupsArr != null) {
                for (int i = 0; i < groupsArr.length(); i++) {
                    Object g = groupsArr.opt(i);
                    // A group entry may be an object with a name, or a plain value that is turned
                    // into text.
                    String name = (g instanceof org.json.JSONObject)
                            ? ((org.json.JSONObject) g).optString("name", "") : String.valueOf(g);
                    name = name.trim();
                    if (name.length() > 0 && !out.groups.contains(name)) out.groups.add(name);
                }
            }
            // Groups named only inside channels are appended after the top-level list, skipping
            // blanks and names already seen.
            for (Channel ch : out.channels) {
                for (String part : ch.groupsRaw.split("/")) {
                    part = part.trim();
                    if (part.length() > 0 && !out.groups.contains(part)) out.groups.add(part);
                }
            }
            // This check comes last, so a catalog in which no entry had a usable ID throws even
            // though its groups were collected.
            if (out.channels.isEmpty()) throw new Exception("empty");
            return out;
        }

        /** 按 ID 查找；找不到时按（频道号 + 名称，忽略大小写）匹配。 */
        public Channel findChannel(int id, int number, String displayName) {
            // An ID match wins. The fallback runs only when number is positive and the trimmed
            // name is non-empty, comparing names while ignoring case, and null means no match.
            for (Channel c : channels) if (c.id == id) return c;
            String dn = displayName == null ? "" : displayName.trim();
            if (number > 0 && dn.length() > 0) {
                for (Channel c : channels) {
                    if (c.number == number && c.displayNameRaw.equalsIgnoreCase(dn)) return c;
                }
            }
            return null;
        }

        /**
         * A null group matches nothing, so the result is empty; catalog order is kept.
         */
        public List<Channel> searchChannels(String group) {
            List<Channel> out = new ArrayList<>();
            for (Channel c : channels) if (c.matchesGroup(group)) out.add(c);
            return out;
        }
    }

    /** 频道目录的 schema_version 与期望不符。 */
    public static final class SchemaMismatchException extends Exception {
        public SchemaMismatchException(String msg) {
            super(msg);
        }
    }

    /** 反馈配置解析后的运行时配置。 */
    public static final class FeedbackConfig {
        /**
         * Type labels the server accepts, and parseConfig fails if this ends up empty.
         */
        public final List<String> needTypes = new ArrayList<>();
        public final List<String> channelCategories = new ArrayList<>();
        public final List<String> vodCategories = new ArrayList<>();
        public final List<String> vodRegions = new ArrayList<>();
        public final List<String> userRegions = new ArrayList<>();
        public final List<String> allowedExtensions = new ArrayList<>();
        /**
         * The defaults below apply when a key is absent, and parseConfig also clamps most numeric
         * values to at least 1.
         */
        public String userIspMode = "client_auto";
        public int minCjkChars = 5;
        public int maxVideoMb = 50;
        public boolean faultVideoRequired = false;
        public boolean diagRequiredWithoutVideo = true;
        public int diagMaxChars = 2000;
        /**
         * Default diag_id pattern: exactly twelve ASCII digits, the same shape toTwelveDigitId
         * produces.
         */
        public String diagIdPattern = "^[0-9]{12}$";
        public int channelsSchemaVersion = 2;
        public int dedupeTtlSeconds = 600;
        public int replayTimeMaxChars = 100;
        public boolean replayFaultTimeRequired = true;
        public boolean replayNewTimeRequired = false;
        /**
         * Stays null until parseConfig sets it to an address under baseUrl.
         */
        public String liveChannelsUrl;

        /**
         * 解析反馈配置 JSON；baseUrl 用于拼出默认频道目录地址，
         * 并判断下发的 live_channels_url 是否可用。
         */
        public static FeedbackConfig parseConfig(String json, String baseUrl) throws Exception {
            org.json.JSONObject root = new org.json.JSONObject(json);
            // ok must be true and data must be an object; any other shape throws before a field is
            // read.
            if (!root.optBoolean("ok", false)) throw new Exception("not ok: " + root.optString("code", ""));
            org.json.JSONObject d = root.optJSONObject("data");
            if (d == null) throw new Exception("no data");
            FeedbackConfig c = new FeedbackConfig();
            collectStrings(d.optJSONArray("need_types"), c.needTypes);
            collectStrings(d.optJSONArray("channel_categories"), c.channelCategories);
            collectStrings(d.optJSONArray("vod_categories"), c.vodCategories);
            collectStrings(d.optJSONArray("vod_regions"), c.vodRegions);
            // user_regions 只保留固定四项内的值；为空则回退到全部四项。
            List<String> remote = new ArrayList<>();
            collectStrings(d.optJSONArray("user_regions"), remote);
            // Example: user_regions [REGION_TAIWAN, 'X'] keeps only the Taiwan entry, while an
            // absent list, or one with no known names, gives all four in REGIONS order.
            for (String r : remote) if (REGIONS.contains(r)) c.userRegions.add(r);
            if (c.userRegions.isEmpty()) c.userRegions.addAll(REGIONS);
            // 扩展名统一小写并去掉前导点。
            List<String> rawExt = new ArrayList<>();
            collectStrings(d.optJSONArray("allowed_video_extensions"), rawExt);
            // Example: ['.MP4', 'mp4', '.'] yields just ['mp4'], because each is lower-cased and
            // stripped of its dot, a bare '.' becomes empty and is dropped, and duplicates are
            // skipped.
            for (String e : rawExt) {
                String s = e.toLowerCase(java.util.Locale.US);
                if (s.startsWith(".")) s = s.substring(1);
                if (s.length() > 0 && !c.allowedExtensions.contains(s)) c.allowedExtensions.add(s);
            }
            if (c.allowedExtensions.isEmpty()) {
                c.allowedExtensions.addAll(Arrays.asList("avi", "m4v", "mkv", "mov", "mp4", "webm"));
            }
            c.userIspMode = d.optString("user_isp_mode", "client_auto");
            // Zero or negative values clamp to 1, so min_cjk 0 still needs one CJK char.
            c.minCjkChars = Math.max(1, d.optInt("min_cjk", 5));
            c.maxVideoMb = Math.max(1, d.optInt("max_video_mb", 50));
            c.faultVideoRequired = d.optBoolean("fault_video_required", false);
            c.diagRequiredWithoutVideo = d.optBoolean("diag_required_without_video", true);
            c.diagMaxChars = Math.max(1, d.optInt("diag_max_chars", 2000));
            String pat = d.optString("diag_id_pattern", "");
            if (pat.length() > 0) {
                try {
                    // Compiled here only to test it; an invalid or empty pattern leaves the
                    // default in place.
                    Pattern.compile(pat);
                    c.diagIdPattern = pat;
                } catch (Exception ignored) {
                    // 非法正则时保留原有 diagIdPattern。
                }
            }
            // This value is not clamped, and it is the schema version ChannelCatalog.parse has to
            // find in the catalog.
            c.channelsSchemaVersion = d.optInt("channels_schema_version", 2);
            c.dedupeTtlSeconds = Math.max(1, d.optInt("dedupe_ttl_seconds", 600));
            c.replayTimeMaxChars = Math.max(1, d.optInt("replay_time_max_chars", 100));
            c.replayFaultTimeRequired = d.optBoolean("replay_fault_time_required", true);
            c.replayNewTimeRequired = d.optBoolean("replay_new_time_required", false);
            // Example: baseUrl 'b/' gives base 'b' and the default 'b/channels.json'. A sent
            // 'b/x/c.json' is taken, while 'bx/c.json' is not, since the prefix includes the
            // slash.
            String base = stripTrailingSlashes(baseUrl);
            c.liveChannelsUrl = base + "/channels.json";
            String lc = d.optString("live_channels_url", "");
            // 仅当下发地址位于 baseUrl 之下时采用，否则使用默认地址。
            if (lc.startsWith(base + "/")) c.liveChannelsUrl = lc;
            // need_types is checked only after every other key was read, yet a missing list still
            // fails the whole parse.
            if (c.needTypes.isEmpty()) throw new Exception("no need_types");
            return c;
        }

        /** diag_id 非空且匹配 diagIdPattern 时返回 true。 */
        public boolean matchesDiagId(String diagId) {
            // null and empty both give false. The whole string must match, as Matcher.matches
            // requires, so extra characters around twelve digits fail with the default pattern.
            return diagId != null && diagId.length() > 0
                    && Pattern.compile(diagIdPattern).matcher(diagId).matches();
        }

        public long maxVideoBytes() {
            // Decimal megabytes; the long cast keeps large values from overflowing int, e.g. 3000
            // gives 3,000,000,000.
            return (long) maxVideoMb * 1_000_000L;
        }

        public String typeLabel(int type) {
            return FeedbackUtils.typeLabel(type);
        }

        /**
         * Compares label text, so a type is accepted only if the server listed its exact label.
         */
        public boolean isNeededType(int type) {
            return needTypes.contains(FeedbackUtils.typeLabel(type));
        }
    }

    /** 表单校验错误项。 */
    public enum ValidationError {
        CHANNEL, ACCOUNT, REGION, VOD_CATEGORY, VOD_REGION, CHANNEL_CATEGORY, NAME, NAME_TOO_LONG, NO, NO_TOO_LONG, SRC, ISSUE, ISSUE_TOO_LONG, EVIDENCE, DIAG_TOO_LONG, DIAG_ID, VIDEO_TYPE, VIDEO_SIZE, VIDEO_EMPTY, VIDEO_REQUIRED,
        REPLAY_TIME, REPLAY_TIME_TOO_LONG
    }

    /** 提交结果分类。 */
    public enum SubmitStatus {
        /**
         * classifyResult can return each of these six values.
         */
        OK, DUPLICATE, INVALID, UNKNOWN, FAILED, CONFIG
    }

    /**
     * 提交响应的解析结果。ok 仅在 HTTP 200 且响应 ok 为 true 时成立；
     * errors 为响应 data.errors 中的字段列表。
     */
    public static final class SubmitResult {
        public boolean ok;
        public String code = "";
        public String message = "";
        public final List<String> errors = new ArrayList<>();
        public int httpStatus;
        /**
         * Never negative, and 0 when the response gives none.
         */
        public int retryAfterSeconds;
        public String feedbackId = "";
    }

    /** 提交互斥标志：同一时刻只允许一次提交。 */
    public static final class SubmitGuard {
        /**
         * tryAcquire flips this flag from false to true atomically, so only one caller can win;
         * the winner must call release when done, or every later tryAcquire fails.
         */
        private final AtomicBoolean busy = new AtomicBoolean(false);

        public void release() {
            busy.set(false);
        }

        /**
         * Only a snapshot that can change right after; claiming the flag goes through tryAcquire.
         */
        public boolean isBusy() {
            return busy.get();
        }

        public boolean tryAcquire() {
            return busy.compareAndSet(false, true);
        }
    }

    /** 用户选择的视频：文件名与字节数。 */
    public static final class VideoInfo {
        public final String name;
        public final long sizeBytes;

        public VideoInfo(String name, long sizeBytes) {
            // A null name becomes empty, so isAllowedExtension finds no extension and
            // collectErrors reports VIDEO_TYPE.
            this.name = name == null ? "" : name;
            this.sizeBytes = sizeBytes;
        }
    }

    /**
     * 反馈表单一次提交所需的全部输入。视频为可选（视配置 fault_video_required）。
     * channelId 为 -1 表示未选频道。
     */
    public static final class FeedbackForm {
        /**
         * One of the TYPE_ constants, which picks the fields that are checked and sent.
         */
        public int type;
        public String account = "";
        public String userRegion = "";
        public int channelId = -1;
        public String channelCategory = "";
        public String vodCategory = "";
        public String vodRegion = "";
        public String name = "";
        public String programNo = "";
        public String issue = "";
        public String sourceUrl = "";
        public String replayTime = "";
        public String userIsp = "";
        /**
         * null means no video was chosen, and collectErrors then applies the video-required or
         * diagnostics rule.
         */
        public VideoInfo video;

        /** 用户诊断文本与 diag_id。 */
        public String diagnostics = "";
        /**
         * Optional; when non-empty it must match the config pattern.
         */
        public String diagId = "";

        public boolean isMovie() {
            // Exact, case-sensitive comparison with LABEL_MOVIE, so a null category is not a
            // movie.
            return LABEL_MOVIE.equals(vodCategory);
        }
    }

    /**
     * 按 code 对提交结果分类，HTTP 状态码 401/415/503 作补充判定为配置类错误。
     */
    public static SubmitStatus classifyResult(SubmitResult r) {
        // Order matters: ok wins over any code, specific codes are checked before the HTTP status,
        // and anything else, such as RATE_LIMITED or PAYLOAD_TOO_LARGE, ends as FAILED.
        if (r.ok) return SubmitStatus.OK;
        String c = r.code;
        if (CODE_DUPLICATE_SUBMISSION.equals(c)) return SubmitStatus.DUPLICATE;
        if (CODE_VALIDATION_FAILED.equals(c)) return SubmitStatus.INVALID;
        // DELIVERY_UNKNOWN / APP_TIMEOUT：提交结果不确定。
        if (CODE_DELIVERY_UNKNOWN.equals(c) || CODE_APP_TIMEOUT.equals(c)) return SubmitStatus.UNKNOWN;
        // 凭据或配置类错误。
        if (CODE_UNAUTHORIZED.equals(c) || CODE_MULTIPART_REQUIRED.equals(c)
                || CODE_API_NOT_CONFIGURED.equals(c) || CODE_APP_NO_KEY.equals(c)) {
            return SubmitStatus.CONFIG;
        }
        // HTTP 401/415/503 同样归为配置类错误。
        if (r.httpStatus == 401 || r.httpStatus == 415 || r.httpStatus == 503) {
            // Example: a non-JSON 503 gets code APP_BAD_RESPONSE from parseSubmitResponse and
            // still becomes CONFIG through this status check.
            return SubmitStatus.CONFIG;
        }
        return SubmitStatus.FAILED;
    }

    // ---- 服务端错误码 ----
    public static final String CODE_VALIDATION_FAILED = "VALIDATION_FAILED";
    public static final String CODE_UNAUTHORIZED = "UNAUTHORIZED";
    public static final String CODE_DUPLICATE_SUBMISSION = "DUPLICATE_SUBMISSION";
    public static final String CODE_PAYLOAD_TOO_LARGE = "PAYLOAD_TOO_LARGE";
    public static final String CODE_MULTIPART_REQUIRED = "MULTIPART_REQUIRED";
    public static final String CODE_VIDEO_REJECTED = "VIDEO_REJECTED";
    public static final String CODE_EVIDENCE_REJECTED = "EVIDENCE_REJECTED";
    public static final String CODE_RATE_LIMITED = "RATE_LIMITED";
    public static final String CODE_INTERNAL_ERROR = "INTERNAL_ERROR";
    public static final String CODE_TELEGRAM_DELIVERY_FAILED = "TELEGRAM_DELIVERY_FAILED";
    public static final String CODE_DELIVERY_UNKNOWN = "DELIVERY_UNKNOWN";
    public static final String CODE_API_NOT_CONFIGURED = "API_NOT_CONFIGURED";

    // ---- 客户端本地生成的 code ----
    public static final String CODE_APP_NO_KEY = "APP_NO_KEY";
    /**
     * Of these client codes, parseSubmitResponse sets APP_BAD_RESPONSE itself, and classifyResult
     * reads APP_NO_KEY and APP_TIMEOUT.
     */
    public static final String CODE_APP_NETWORK = "APP_NETWORK";
    public static final String CODE_APP_TIMEOUT = "APP_TIMEOUT";
    public static final String CODE_APP_BAD_RESPONSE = "APP_BAD_RESPONSE";
    public static final String CODE_APP_VIDEO_READ = "APP_VIDEO_READ";

    // ---------------------------------------------------------------------
    // Small helpers
    // ---------------------------------------------------------------------

    private static String nullToEmpty(String s) {
        return s == null ? "" : s;
    }

    private static boolean isDigits(String s) {
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c < '0' || c > '9') return false;
        }
        // Empty input returns false, so an empty string never counts as all digits.
        return s.length() > 0;
    }

    public static boolean isReplayType(int type) {
        return type == TYPE_REPLAY_FAULT || type == TYPE_REPLAY_ADD;
    }

    public static boolean isFaultType(int type) {
        return type == TYPE_LIVE_FAULT || type == TYPE_VOD_FAULT || type == TYPE_REPLAY_FAULT;
    }

    /** 取 trim 后前 10 位按十六进制解析，对 1e12 取模后补零为 12 位数字串；无法解析时返回空串。 */
    public static String toTwelveDigitId(String channelId) {
        // Example: '00000000ff' gives 255 and so '000000000255'; 'ffffffffff' gives
        // 1,099,511,627,775, whose remainder modulo 10^12 is 99,511,627,775, giving
        // '099511627775'. Fewer than ten chars, or a non-hex char among the first ten, gives an
        // empty string, and chars after the tenth are ignored.
        if (channelId == null) return "";
        String c = channelId.trim();
        if (c.length() < 10) return "";
        try {
            long v = Long.parseLong(c.substring(0, 10), 16) % 1000000000000L;
            // 补零到 12 位。
            return String.format(java.util.Locale.US, "%012d", v);
        } catch (NumberFormatException e) {
            return "";
        }
    }

    public static String typeLabel(int type) {
        // Any unknown integer falls through to the new-VOD label, so the result is never null.
        switch (type) {
            case TYPE_LIVE_FAULT: return LABEL_LIVE_FAULT;
            case TYPE_LIVE_ADD: return LABEL_LIVE_ADD;
            case TYPE_VOD_FAULT: return LABEL_VOD_FAULT;
            case TYPE_REPLAY_FAULT: return LABEL_REPLAY_FAULT;
            case TYPE_REPLAY_ADD: return LABEL_REPLAY_ADD;
            case TYPE_VOD_ADD:
            default: return LABEL_VOD_ADD;
        }
    }

    // ---------------------------------------------------------------------
    // 用户地区解析：按关键字判定港澳/台湾，按国家名判定中国大陆，其余为海外。
    // ---------------------------------------------------------------------

    /**
     * 由位置信息决定用户所属地区（仅限给定全集内的结果）。
     *
     * @param location 国家或地区名称/代码（可空）
     * @param timezone 附加的位置信息（可空）
     * @param regions  当前可用的地区全集
     * @return 全集内的地区；无法判定或不在全集内时返回空串
     */
    public static String detectRegion(String location, String timezone, List<String> regions) {
        String loc = nullToEmpty(location).trim();
        String tz = nullToEmpty(timezone).trim();
        // When both inputs are blank there is nothing to judge.
        if (loc.length() == 0 && tz.length() == 0) return "";

        // Hong Kong and Macau keywords are searched across both values together and before Taiwan
        // and mainland, so location 'China' with timezone text containing 'Hong Kong' gives the
        // HK/Macau region.
        String combined = loc + " " + tz;
        String lower = combined.toLowerCase(Locale.US);
        String region;
        if (combined.contains("香港") || combined.contains("澳门") || combined.contains("澳門")
                || lower.contains("hong kong")
                || lower.contains("macao")
                || lower.contains("macau")) {
            region = REGION_HK_MACAU;
        } else if (combined.contains("台湾") || combined.contains("台灣")
                || lower.contains("taiwan")) {
            region = REGION_TAIWAN;
        } else if (loc.equals("中国") || loc.equals("中國") || loc.equalsIgnoreCase("china")
                || loc.equalsIgnoreCase("CN")) {
            // Mainland needs an exact location match (China or CN, ignoring case), not a
            // substring, so 'Mainland China' is treated as overseas.
            region = REGION_MAINLAND;
        } else if (loc.length() > 0) {
            // 其他国家或地区 → 海外
            region = REGION_OVERSEAS;
        } else {
            // Only a timezone with no keyword match reaches here, and it cannot be judged, since
            // overseas needs a location.
            return "";
        }
        // The result must also be in the caller's regions, so a null list, or one without it,
        // gives empty.
        return regions != null && regions.contains(region) ? region : "";
    }

    // ---------------------------------------------------------------------
    // 内部解析
    // ---------------------------------------------------------------------

    public static List<String> orEmptyList(List<String> list) {
        // Returns the shared immutable empty list for null, so the result must not be added to.
        return list == null ? Collections.emptyList() : list;
    }

    /**
     * Blanks and duplicates are dropped, and entries already in out count as duplicates.
     * Non-string entries become their text form, while JSON null becomes empty and is dropped.
     */
    static void collectStrings(org.json.JSONArray arr, List<String> out) {
        if (arr == null) return;
        for (int i = 0; i < arr.length(); i++) {
            String s = arr.optString(i, "").trim();
            if (s.length() > 0 && !out.contains(s)) out.add(s);
        }
    }

    public static String stripTrailingSlashes(String url) {
        // Trims first, then removes every trailing slash: 'b///' gives 'b', and null gives empty.
        String s = url == null ? "" : url.trim();
        while (s.endsWith("/")) s = s.substring(0, s.length() - 1);
        return s;
    }
}
