/*
 * Text helpers: compact display of large counts with Chinese magnitude units, reduction of URLs to
 * scheme, host and path, null-tolerant blank, empty and equality checks, and regex extraction of
 * attribute values from HTML. splitCount mirrors formatCount branch for branch, so a change to one
 * formatting rule must be made in both. The methods read none of the three public static text
 * fields.
 */
package com.zenvaria.support.util;

import android.util.Pair;

import java.math.RoundingMode;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 文本相关的工具：数字格式化、URL 归一化与 HTML 属性提取。
 */
public final class StringUtils {

    public static String primaryText;
    public static String secondaryText;
    public static String tertiaryText;

    private StringUtils() {
    }

    /**
     * 把整数格式化为人类可读字符串（如 12,345 -> "1万+"）。
     * 数值小于 10000 时直接返回原数字文本。
     */
    public static String formatCount(int count) {
        // Negative counts also take this branch and come back as plain digits, e.g. -5 gives "-5".
        if (count < 10_000) {
            return String.valueOf(count);
        }
        NumberFormat format = NumberFormat.getNumberInstance();
        format.setMaximumFractionDigits(0);
        format.setRoundingMode(RoundingMode.UP);
        // Integer division truncates before formatting, so the UP rounding mode never takes
        // effect: 12,345 / 10,000 = 1 gives "1万+", while 20,000 has no remainder and gives "2万".
        if (count < 100_000_000) {
            if (count % 10_000 == 0) {
                // replace strips grouping separators the locale format may add, so 99,990,000
                // gives "9999万" rather than "9,999万".
                return format.format(count / 10_000).replace(",", "") + "万";
            }
            return format.format(count / 10_000).replace(",", "") + "万+";
        }
        // Counts of 100,000,000 and up lose the remainder without a plus sign: 250,000,000 gives
        // "2亿", and the largest int gives "21亿".
        return format.format(count / 100_000_000).replace(",", "") + "亿";
    }

    /** 与 {@link #formatCount} 等价，但把数字和量级单位拆成两段：<数字, 单位>。 */
    public static Pair<String, String> splitCount(int count) {
        if (count < 10_000) {
            return new Pair<>(String.valueOf(count), "");
        }
        NumberFormat format = NumberFormat.getNumberInstance();
        format.setMaximumFractionDigits(0);
        format.setRoundingMode(RoundingMode.UP);
        if (count < 100_000_000) {
            if (count % 10_000 == 0) {
                return new Pair<>(format.format(count / 10_000).replace(",", ""), "万");
            }
            return new Pair<>(format.format(count / 10_000).replace(",", ""), "万+");
        }
        return new Pair<>(format.format(count / 100_000_000).replace(",", ""), "亿");
    }

    /**
     * 把 URL 归一成固定格式：丢弃所有 query 参数，
     * 只保留 scheme + host + path。
     * 解析失败时原样返回。
     */
    public static String normalizeUrl(String originalUrl) {
        // A null or unparseable input makes the constructor throw, and the input is then returned
        // as is, null included.
        URL url = null;
        try {
            url = new URL(originalUrl);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        if (url == null) {
            return originalUrl;
        }
        if (url.getProtocol().equals("https")) {
            return "https://" + url.getHost() + url.getPath();
        } else {
            return "http://" + url.getHost() + url.getPath();
        }
    }

    /**
     * 判断字符串是否为 null / 空 / 仅空白。
     */
    public static boolean isBlank(CharSequence str) {
        // trim removes every leading and trailing character at or below the space code, so tabs
        // and newlines count as blank too.
        return str == null || str.toString().trim().length() == 0;
    }

    /**
     * 判断字符串是否为 null 或空（不算空白）。
     */
    public static boolean isEmpty(CharSequence str) {
        return str == null || str.length() == 0;
    }

    /**
     * 安全地比较两个对象是否相等（兼容 null）。
     */
    public static boolean equalsSafe(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    /**
     * 从 HTML 片段中提取指定标签下指定属性的全部值，例如取出 a 标签的 href。
     */
    public static List<String> findAttributeValues(String html, String tag, String attribute) {
        List<String> result = new ArrayList<>();
        // tag and attribute are inserted unescaped and matched case-sensitively, so callers should
        // pass plain names. The lazy capture stops at a closing quote or whitespace: for <a
        // class="x" href="/p"> group 1 is "/p", and for an unquoted href=/p target=x it is also
        // "/p".
        String regex = "<" + tag + "[^<>]*?\\s" + attribute + "=['\"]?(.*?)['\"]?(\\s.*?)?>";

        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(html);

        while (matcher.find()) {
            result.add(matcher.group(1));
        }

        return result;
    }
}
