/*
 * Turns a subtitle source string into a list of named http(s) tracks. Text starting with '[' or
 * '{' is first tried as JSON, either an array of objects or a single object. If that parse throws
 * or the root is neither, the same text is split on newlines, '|' and ';', and each piece is read
 * as a bare URL or a "name-url" pair. Every candidate passes through createTrack, which rejects
 * URLs that are not http(s) or contain whitespace and derives a name from the file name when none
 * is given; dedupeNames then makes names unique while keeping order.
 */
package com.zenvaria.fairy.ui.player.subtitle;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Parses subtitle track sources into {@link SubtitleTrack} instances.
 */
public final class SubtitleParser {

    private SubtitleParser() {}

    /**
     * Runs of CR, LF, '|' or ';' act as one separator; a leading separator yields an empty first
     * piece, which parseLine discards.
     */
    private static final Pattern SEPARATOR_PATTERN = Pattern.compile("[\\r\\n|;]+");

    /**
     * Later duplicates get " (2)", " (3)" and so on appended to the original name, each candidate
     * checked against names already used; for example A, A (2), A, A become A, A (2), A (3), A
     * (4). Only a renamed track is rebuilt.
     */
    private static List<SubtitleTrack> dedupeNames(List<SubtitleTrack> parsed) {
        Set<String> seen = new HashSet<>();
        List<SubtitleTrack> result = new ArrayList<>(parsed.size());
        for (SubtitleTrack track : parsed) {
            String name = track.name;
            int counter = 2;
            while (seen.contains(name)) {
                name = track.name + " (" + counter + ")";
                counter++;
            }
            seen.add(name);
            if (!name.equals(track.name)) {
                track = new SubtitleTrack(name, track.url);
            }
            result.add(track);
        }
        return result;
    }

    /**
     * Tries keys in argument order and returns the first primitive value with non-blank text,
     * untrimmed; objects, arrays and JSON null are skipped, and numbers or booleans come back as
     * their string form.
     */
    private static String firstNonBlankString(JsonObject json, String... keys) {
        for (String key : keys) {
            JsonElement value = json.get(key);
            if (value != null && value.isJsonPrimitive()) {
                String str = value.getAsString();
                if (str != null && str.trim().length() > 0) {
                    return str;
                }
            }
        }
        return null;
    }

    /**
     * Create a subtitle track from a name/url pair.
     * <p>
     * Returns {@code null} when {@code url} is not a valid absolute http(s) URL.
     * </p>
     */
    private static SubtitleTrack createTrack(String name, String url) {
        if (url == null) {
            return null;
        }
        String trimmedUrl = url.trim();
        String lowerUrl = trimmedUrl.toLowerCase(Locale.US);
        if (!lowerUrl.startsWith("http://") && !lowerUrl.startsWith("https://")) {
            return null;
        }
        if (trimmedUrl.length() <= 8) {
            return null;
        }
        for (int i = 0; i < trimmedUrl.length(); i++) {
            if (Character.isWhitespace(trimmedUrl.charAt(i))) {
                return null;
            }
        }
        String resolvedName = (name == null) ? "" : name.trim();
        if (resolvedName.length() == 0) {
            resolvedName = deriveName(trimmedUrl);
        }
        return new SubtitleTrack(resolvedName, trimmedUrl);
    }

    private static String deriveName(String url) {
        String work = url;
        int q = work.indexOf('?');
        if (q >= 0) {
            work = work.substring(0, q);
        }
        int slash = work.lastIndexOf('/');
        if (slash >= 0) {
            work = work.substring(slash + 1);
        }
        int dot = work.lastIndexOf('.');
        if (dot > 0) {
            work = work.substring(0, dot);
        }
        return (work.length() == 0) ? "Subtitle" : work;
    }

    /**
     * Parse subtitle source text into a deduplicated list of subtitle tracks.
     * @param source raw JSON or plain text source
     * @return parsed subtitle tracks, or an empty list when {@code source} has no tracks
     */
    public static List<SubtitleTrack> parseTracks(String source) {
        List<SubtitleTrack> parsed = new ArrayList<>();
        if (source == null) {
            return parsed;
        }
        String trimmed = source.trim();
        if (trimmed.length() == 0) {
            return parsed;
        }
        if (trimmed.startsWith("[") || trimmed.startsWith("{")) {
            // parseJson reports success even when it found no tracks, so well-formed JSON never
            // falls through to line parsing.
            if (parseJson(trimmed, parsed)) {
                return dedupeNames(parsed);
            }
            // Discards any tracks added before parseJson failed, so the line fallback starts from
            // an empty list.
            parsed.clear();
        }

        String[] lines = SEPARATOR_PATTERN.split(trimmed);
        for (String line : lines) {
            SubtitleTrack track = parseLine(line);
            if (track != null) {
                parsed.add(track);
            }
        }
        return dedupeNames(parsed);
    }

    /**
     * Parse one source line as either {@code url} or {@code name-url}.
     */
    private static SubtitleTrack parseLine(String line) {
        if (line == null) {
            return null;
        }
        String trimmed = line.trim();
        if (trimmed.length() == 0) {
            return null;
        }

        String lower = trimmed.toLowerCase(Locale.US);
        if (lower.startsWith("http://") || lower.startsWith("https://")) {
            return createTrack(null, trimmed);
        }

        int idx = lower.lastIndexOf("-http");
        while (idx >= 0) {
            String urlPart = lower.substring(idx + 1);
            if (urlPart.startsWith("http://") || urlPart.startsWith("https://")) {
                return createTrack(trimmed.substring(0, idx), trimmed.substring(idx + 1));
            }
            if (idx <= 0) {
                break;
            }
            idx = lower.lastIndexOf("-http", idx - 1);
        }
        return null;
    }

    /**
     * Parse JSON subtitle metadata.
     * @return true when parsing succeeds, even if no tracks were found
     */
    private static boolean parseJson(String source, List<SubtitleTrack> out) {
        try {
            // Malformed JSON throws here; the catch below returns false so the caller tries line
            // parsing instead.
            JsonElement root = new JsonParser().parse(source);
            JsonArray entries;
            if (root.isJsonArray()) {
                entries = root.getAsJsonArray();
            } else if (root.isJsonObject()) {
                // A lone object is wrapped in a one-element array so both shapes share the loop
                // below.
                entries = new JsonArray();
                entries.add(root);
            } else {
                return false;
            }
            for (JsonElement item : entries) {
                if (item == null || !item.isJsonObject()) {
                    continue;
                }
                JsonObject object = item.getAsJsonObject();
                // URL keys are tried in the order url, src, link; name keys in the order name,
                // label, title, lang, with a missing name left for createTrack to derive.
                String url = firstNonBlankString(object, "url", "src", "link");
                String name = firstNonBlankString(object, "name", "label", "title", "lang");
                SubtitleTrack track = createTrack(name, url);
                if (track != null) {
                    out.add(track);
                }
            }
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }
}
