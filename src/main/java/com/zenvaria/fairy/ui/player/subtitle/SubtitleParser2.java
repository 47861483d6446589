package com.zenvaria.fairy.ui.player.subtitle;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class SubtitleParser2 {
    private SubtitleParser2() {
    }

    private static final String COMMON_CHARS =
            "\u7684\u4e00\u662f\u4e0d\u4e86\u4eba\u6211\u5728\u6709\u4ed6\u8fd9\u9019\u4e2d\u5927\u6765\u4f86\u4e0a\u4e2a\u500b\u4eec\u5011\u5230\u8bf4\u8aaa\u4f60\u70ba\u4e3a\u5c31\u90a3\u8981\u4e5f\u548c\u5979\u90fd\u597d\u5417\u55ce\u4ec0\u4e48\u9ebc\u6ca1\u6c92"
                    + "\u4f1a\u6703\u53bb\u770b\u8fd8\u9084\u8fc7\u904e\u60f3\u77e5\u9053\u5f97\u51fa\u65f6\u6642\u5929\u91cc\u88e1\u540e\u5f8c\u5bf9\u5c0d\u80fd\u5e74\uff0c\u3002\uff1f\uff01\uff1a\u3001\u201c\u201d";

    private static final Pattern TIMESTAMP_PATTERN = Pattern.compile(
            "(?:(\\d+):)?(\\d{1,2}):(\\d{1,2})(?:[,.](\\d{1,3}))?");

    private static final Pattern TAG_PATTERN = Pattern.compile("<[^>\\n]*>");

    private static final Pattern STYLE_PATTERN = Pattern.compile("\\{\\\\[^}]*\\}");


    static String cleanText(String line) {
        String result = STYLE_PATTERN.matcher(line).replaceAll("");
        result = TAG_PATTERN.matcher(result).replaceAll("");
        result = result.replace("\\N", "\n")
                .replace("\\n", "\n")
                .replace("\\h", " ")
                .replace("&nbsp;", " ")
                .replace("&lt;", "<")
                .replace("&gt;", ">")
                .replace("&quot;", "\"")
                .replace("&#39;", "'")
                .replace("&amp;", "&");
        return result.trim();
    }

    private static int countCommonChars(String s) {
        int limit = Math.min(s.length(), 20000);
        int count = 0;
        for (int i = 0; i < limit; i++) {
            if (COMMON_CHARS.indexOf(s.charAt(i)) >= 0) {
                count++;
            }
        }
        return count;
    }

    public static String decodeBytes(byte[] data) {
        if (data == null || data.length == 0) {
            return "";
        }
        int len = data.length;

        if (len >= 3
                && (data[0] & 0xFF) == 0xEF
                && (data[1] & 0xFF) == 0xBB
                && (data[2] & 0xFF) == 0xBF) {
            return decodeWithCharset(data, 3, len - 3, "UTF-8");
        }

        if (len >= 2
                && (data[0] & 0xFF) == 0xFF
                && (data[1] & 0xFF) == 0xFE) {
            return decodeWithCharset(data, 2, len - 2, "UTF-16LE");
        }

        if (len >= 2
                && (data[0] & 0xFF) == 0xFE
                && (data[1] & 0xFF) == 0xFF) {
            return decodeWithCharset(data, 2, len - 2, "UTF-16BE");
        }

        String utf8 = tryDecode(data, "UTF-8");
        if (utf8 != null) {
            return utf8;
        }

        String gbk = tryDecode(data, "GBK");
        String big5 = tryDecode(data, "Big5");
        if (gbk != null && big5 != null) {
            return countCommonChars(big5) > countCommonChars(gbk) ? big5 : gbk;
        }
        if (gbk != null) {
            return gbk;
        }
        if (big5 != null) {
            return big5;
        }
        return decodeWithCharset(data, 0, len, "GBK");
    }

    private static String firstToken(String s) {
        String t = s.trim();
        int i = 0;
        while (i < t.length() && !Character.isWhitespace(t.charAt(i))) {
            i++;
        }
        return t.substring(0, i);
    }

    private static boolean isAllDigits(String s) {
        if (s.length() == 0) {
            return false;
        }
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c < '0' || c > '9') {
                return false;
            }
        }
        return true;
    }

    private static String decodeWithCharset(byte[] data, int offset, int len, String charsetName) {
        try {
            return new String(data, offset, len, Charset.forName(charsetName));
        } catch (Exception e) {
            return new String(data, offset, len, Charset.forName("UTF-8"));
        }
    }

    public static List<SubtitleCue> parseSubtitles(String content) {
        List<SubtitleCue> cues = new ArrayList<SubtitleCue>();
        if (content == null) {
            return cues;
        }
        content = content.replace("\u0000", "");
        content = content.replace("\r\n", "\n").replace('\r', '\n');
        if (content.length() > 0 && content.charAt(0) == '\uFEFF') {
            content = content.substring(1);
        }

        String[] lines = content.split("\n", -1);
        int i = 0;
        int n = lines.length;
        while (i < n) {
            String line = lines[i].trim();
            int arrow = line.indexOf("-->");
            if (arrow < 0) {
                i++;
                continue;
            }
            long start = parseTimestamp(line.substring(0, arrow));
            long end = parseTimestamp(firstToken(line.substring(arrow + 3)));
            i++;

            List<String> textLines = new ArrayList<String>();
            while (i < n) {
                String txt = lines[i];
                if (txt.trim().length() == 0) {
                    break;
                }
                if (txt.contains("-->") && TIMESTAMP_PATTERN.matcher(txt).find()) {
                    int last = textLines.size() - 1;
                    if (last >= 0 && isAllDigits(textLines.get(last))) {
                        textLines.remove(last);
                    }
                    break;
                }
                String cleaned = cleanText(txt);
                if (cleaned.length() > 0) {
                    textLines.add(cleaned);
                }
                i++;
            }

            if (start < 0 || end <= start || textLines.isEmpty()) {
                continue;
            }

            StringBuilder sb = new StringBuilder();
            Iterator<String> it = textLines.iterator();
            boolean first = true;
            while (it.hasNext()) {
                if (!first) {
                    sb.append('\n');
                }
                sb.append(it.next());
                first = false;
            }
            cues.add(new SubtitleCue(start, end, sb.toString()));
        }

        Collections.sort(cues, new Comparator<SubtitleCue>() {
            @Override
            public int compare(SubtitleCue a, SubtitleCue b) {
                return a.startTime < b.startTime ? -1 : (a.startTime == b.startTime ? 0 : 1);
            }
        });
        return cues;
    }

    static long parseTimestamp(String ts) {
        Matcher m = TIMESTAMP_PATTERN.matcher(ts.trim());
        if (!m.find()) {
            return -1L;
        }
        try {
            long hours = m.group(1) == null ? 0 : Long.parseLong(m.group(1));
            long minutes = Long.parseLong(m.group(2));
            long seconds = Long.parseLong(m.group(3));
            long millis = 0;
            String frac = m.group(4);
            if (frac != null) {
                millis = Long.parseLong(frac);
                if (frac.length() == 1) {
                    millis *= 100;
                } else if (frac.length() == 2) {
                    millis *= 10;
                }
            }
            long totalSeconds = ((hours * 60 + minutes) * 60) + seconds;
            return totalSeconds * 1000 + millis;
        } catch (NumberFormatException e) {
            return -1L;
        }
    }

    private static String tryDecode(byte[] data, String charsetName) {
        try {
            CharsetDecoder decoder = Charset.forName(charsetName).newDecoder()
                    .onMalformedInput(CodingErrorAction.REPORT)
                    .onUnmappableCharacter(CodingErrorAction.REPORT);
            return decoder.decode(ByteBuffer.wrap(data)).toString();
        } catch (Exception e) {
            return null;
        }
    }
}
