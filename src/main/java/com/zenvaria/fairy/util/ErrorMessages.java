/*
 * Turns an error status, raw message and throwable into a localized text for the user, and init
 * registers that conversion as the ErrorConstants translator. buildErrorMessage picks a base text
 * through resolveMessage, appends a diagnostic line built from NetErrorClassifier's result, and
 * records both forms with UiErrorTracker. Every string lookup goes through getLocalizedString,
 * which uses the locale chosen in LocaleManager and caches the matching Resources in static
 * fields. Until init runs, appContext is null, and the public methods that read resources return
 * null, an empty string or their input unchanged.
 */
package com.zenvaria.fairy.util;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;

import com.zenvaria.dal.utils.LocaleManager;
import com.zenvaria.support.request.util.ErrorConstants;
import com.zenvaria.support.util.DiagLog;
import com.zenvaria.support.util.UiErrorTracker;
import com.newsunshine.turbo.R;

import java.io.InterruptedIOException;
import java.net.ConnectException;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Locale;

import javax.net.ssl.SSLException;

import com.zenvaria.support.request.util.ApiException;

/**
 * 错误码 -> 用户提示文案映射。
 * 通过 init(context) 初始化，并注册为 ErrorConstants 的文案翻译器。
 */

public final class ErrorMessages {
    private ErrorMessages() {}
    /**
     * Set only by init; a null value means "not initialized", and public methods check it directly
     * or through a callee.
     */
    private static Context appContext;

    /**
     * If LocaleManager reports a locale, localized Resources are built once per locale change and
     * reused. If no locale is set, or the lookup or context creation throws, the application's
     * default Resources are used instead.
     */
    private static String getLocalizedString(int resId) {
        Resources target = appContext.getResources();
        try {
            Locale locale = LocaleManager.getUserLocale(appContext);
            if (locale != null) {
                if (!locale.equals(cachedLocale) || cachedResources == null) {
                    // Copies the current configuration so that the app-wide one is not changed;
                    // only the locale is overridden.
                    Configuration config = new Configuration(appContext.getResources().getConfiguration());
                    config.setLocale(locale);
                    Context localeContext = appContext.createConfigurationContext(config);
                    cachedResources = localeContext.getResources();
                    cachedLocale = locale;
                }
                target = cachedResources;
            }
        } catch (Throwable ignore) {
        }
        return target.getString(resId);
    }

    private static String formatCodeOnly(String code) {
        return formatLocalized(R.string.err_code_only, TextUtils.isEmpty(code) ? "E-OTHER" : code);
    }

    /**
     * Returns an empty string when not initialized or when diag is empty, and appendDiagnostic
     * reads that as "nothing to add".
     */
    public static String diagnosticLine(String diag) {
        if (appContext == null || TextUtils.isEmpty(diag)) return "";
        return formatLocalized(R.string.err_diag_line, diag, "2.2.7.0");
    }

    /**
     * Keeps the application context rather than the given one, so a passed Activity is not held in
     * a static field.
     */
    public static void init(Context context) {
        appContext = context.getApplicationContext();
        ErrorConstants.setTranslator(new ErrorConstants.MessageTranslator() {
            @Override
            public String translate(int status, String canonicalMessage, Throwable throwable) {
                return buildErrorMessage(status, canonicalMessage, throwable);
            }
        });
    }

    /**
     * Priority order: a 500 whose message lacks "dc", then the code table, then network detection,
     * then status -200 or a non-200 HTTP message, then a meaningful raw message, and finally the
     * generic text.
     */
    private static String resolveMessage(int status, String canonicalMessage, Throwable throwable) {
        // 平台 500 尝试返回详细原因
        if (status == 500) {
            // A 500 containing "dc" in any case skips this branch and reaches the code table,
            // where 500 maps to err_500 instead of err_server_500.
            boolean hasDc = canonicalMessage != null && canonicalMessage.toLowerCase(Locale.ROOT).contains("dc");
            if (!hasDc) {
                // Example: status 500 with "Quota exceeded" returns that message as is; with
                // "Internal Server Error" it contains "error", so err_server_500 is shown.
                if (!TextUtils.isEmpty(canonicalMessage) && !isUninformative(canonicalMessage)) {
                    return canonicalMessage;
                }
                return getLocalizedString(R.string.err_server_500);
            }
        }
        // Table codes take priority over network detection, so a known status with a timeout cause
        // still shows its own text.
        String mapped = lookupMessage(status);
        if (mapped != null) return mapped;
        // 网络错误优先提示网络异常
        if (isNetworkError(canonicalMessage, throwable)) {
            return getLocalizedString(R.string.err_network);
        }
        // The match is case-sensitive and leaves out the first letter, so both "HttpCode not 200"
        // and "httpCode not 200" hit.
        if (status == -200 || (canonicalMessage != null && canonicalMessage.contains("ttpCode not 200"))) {
            return getLocalizedString(R.string.err_server);
        }
        // 避免将明显无意义的内部错误（如“exception”“error”“http”等）直接展示给用户
        if (!TextUtils.isEmpty(canonicalMessage) && !isUninformative(canonicalMessage)) {
            return canonicalMessage;
        }
        return genericMessageSafe();
    }

    // 判断是否为明显不适合展示给用户的笼统错误描述
    private static boolean isUninformative(String msg) {
        // The final regex rejects text made only of whitespace, digits and the characters : , . -
        // _, such as "404" or "12:30".
        String lower = msg.toLowerCase(Locale.US);
        return lower.contains("exception")
                || lower.contains("error")
                || lower.contains("http")
                || lower.contains("java.")
                || lower.contains("request")
                || lower.contains("code=")
                || lower.contains("null")
                // 与服务端响应内容/解析相关的技术性描述都不直接回显给用户
                || lower.contains("json")
                || lower.contains("{")
                || lower.contains("解析异常")
                // 纯数字/符号，不够用户友好
                || lower.matches("[\\s\\d:,.\\-_]+");
    }

    /**
     * Failures inside tracking are swallowed, so the returned text is always the base plus any
     * diagnostic line.
     */
    public static String buildErrorMessage(int status, String canonicalMessage, Throwable throwable) {
        if (appContext == null) return null;
        String base = resolveMessage(status, canonicalMessage, throwable);
        String diag = NetErrorClassifier.classify(appContext, status, canonicalMessage, throwable);
        String finalMsg = appendDiagnostic(base, diag);
        // 记录错误详情（失败时忽略，不影响提示）
        try {
            // Example: base "Network error" with diag "DNS" records "Network error（DNS）", the key
            // "DNS|<status>" and the one-line form "Network error DNS".
            String internalRecord = base + (TextUtils.isEmpty(diag) ? "" : "（" + diag + "）");
            UiErrorTracker.recordErrorDetailed(finalMsg, internalRecord, throwable,
                    DiagLog.mapOf("diag", diag == null ? "" : diag,
                            "code", status,
                            "raw", canonicalMessage == null ? "" : canonicalMessage),
                    diag + "|" + status,  appendDetail(base, diag));
        } catch (Throwable ignore) {
        }
        return finalMsg;
    }

    /**
     * Calls UiErrorTracker.showErrorPrompt with the raw text even when no marker is found. When
     * the marker is found, the text from the start of its line to the end of the marker is drawn
     * in half-transparent white at 68% size.
     */
    public static CharSequence highlightVersionSuffix(CharSequence source) {
        if (source == null) return "";
        UiErrorTracker.showErrorPrompt(source);
        String full = source.toString();
        String needle = " \u00b7 v2.2.7.0";
        int idx = full.lastIndexOf(needle);
        if (idx < 0) return source;
        int lineStart = full.lastIndexOf('\n', idx);
        int detailStart = (lineStart < 0) ? 0 : lineStart + 1;
        SpannableString sp = new SpannableString(full);
        int detailEnd = idx + needle.length();
        sp.setSpan(new ForegroundColorSpan(0x80FFFFFF), detailStart, detailEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        sp.setSpan(new RelativeSizeSpan(0.68f), detailStart, detailEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return sp;
    }

    /**
     * The cause, not the ApiException itself, is passed on, so network detection inspects the
     * cause chain.
     */
    public static String fromException(ApiException e) {
        if (e == null) return genericMessage();
        return buildErrorMessage(e.getCode(), e.getMessage(), e.getCause());
    }

    /**
     * Keeps only the first line of the trimmed message and joins the detail with a space. Example:
     * "Timed out\nmore" and "DNS" give "Timed out DNS".
     */
    private static String appendDetail(String message, String detail) {
        String base = message == null ? "" : message.trim();
        int newlineIndex = base.indexOf('\n');
        if (newlineIndex >= 0) base = base.substring(0, newlineIndex).trim();
        if (TextUtils.isEmpty(detail)) return base;
        return base.length() == 0 ? detail : base + " " + detail;
    }

    private static boolean isNetworkError(String message, Throwable throwable) {
        int depth = 0;
        Throwable it = throwable;
        // Walks at most 8 levels of the cause chain, which bounds looping causes. Timeout
        // exceptions count here because they subclass InterruptedIOException.
        while (it != null && depth++ < 8) {
            if (it instanceof UnknownHostException ||
                it instanceof ConnectException ||
                it instanceof InterruptedIOException ||
                it instanceof SocketException ||
                it instanceof SSLException) {
                return true;
            }
            it = it.getCause();
        }
        // When no listed exception type is found, falls back to case-insensitive phrases common in
        // connection failure messages.
        if (message == null) return false;
        String msg = message.toLowerCase(Locale.US);
        return msg.contains("unable to resolve host")
                || msg.contains("timeout")
                || msg.contains("timed out")
                || msg.contains("failed to connect")
                || msg.contains("connection reset")
                || msg.contains("network is unreachable")
                || msg.contains("connect time out");
    }

    // Error code -> string resource mapping
    private static int stringResIdForCode(int status) {
        // Returns 0 for unlisted codes, and lookupMessage treats 0 as "no mapping".
        switch (status) {
            case 500: return R.string.err_500;
            case 53004: return R.string.err_53004;
            case 125678: return R.string.err_125678;
            case 53543: return R.string.err_53543;
            case 144500: return R.string.err_144500;
            case 151865: return R.string.err_151865;
            case 211236: return R.string.err_211236;
            case 211201: return R.string.err_211201;
            case 211202: return R.string.err_211202;
            case 211234: return R.string.err_211234;
            case 211235: return R.string.err_211235;
            case 211237: return R.string.err_211237;
            case 211238: return R.string.err_211238;
            case 222387: return R.string.err_222387;
            case 234234: return R.string.err_234234;
            case 299588: return R.string.err_299588;
            case 309438: return R.string.err_309438;
            case 345345: return R.string.err_345345;
            case 489256: return R.string.err_489256;
            case 489545: return R.string.err_489545;
            case 489556: return R.string.err_489556;
            case 489557: return R.string.err_489557;
            case 489558: return R.string.err_489558;
            case 500701: return R.string.err_500701;
            case 534543: return R.string.err_534543;
            case 534544: return R.string.err_534544;
            case 534545: return R.string.err_534545;
            case 535043: return R.string.err_535043;
            case 536011: return R.string.err_536011;
            case 536012: return R.string.err_536012;
            case 538343: return R.string.err_538343;
            case 538843: return R.string.err_538843;
            case 545684: return R.string.err_545684;
            case 577543: return R.string.err_577543;
            case 664543: return R.string.err_664543;
            case 777553: return R.string.err_777553;
            case 834345: return R.string.err_834345;
            case 834543: return R.string.err_834543;
            case 845652: return R.string.err_845652;
            case 863927: return R.string.err_863927;
            case 865609: return R.string.err_865609;
            case 951931: return R.string.err_951931;
            case 954543: return R.string.err_954543;
            case 957321: return R.string.err_957321;
            case 968565: return R.string.err_968565;
            default: return 0;
        }
    }

    /**
     * Returns null for unmapped codes or before init, so that resolveMessage moves on to its next
     * rule.
     */
    public static String lookupMessage(int status) {
        int resId = stringResIdForCode(status);
        return (resId != 0 && appContext != null) ? getLocalizedString(resId) : null;
    }

    public static String genericMessage() {
        if (appContext == null) return "";
        return getLocalizedString(R.string.err_generic);
    }

    private static String genericMessageSafe() {
        return appContext == null ? "" : getLocalizedString(R.string.err_generic);
    }

    /**
     * Skips the line when it is empty or already contained in base, so repeated calls don't stack
     * it; an empty base returns the line alone.
     */
    public static String appendDiagnostic(String base, String diag) {
        String line = diagnosticLine(diag);
        if (TextUtils.isEmpty(line)) return base;
        if (base != null && base.contains(line)) return base;
        if (TextUtils.isEmpty(base)) return line;
        return base + "\n" + line;
    }

    // 追加一行联系提示
    public static String appendContactHint(String base) {
        // Puts the err_contact text on its own line, or returns it alone when base is empty.
        if (appContext == null) return base;
        String hint = getLocalizedString(R.string.err_contact);
        if (TextUtils.isEmpty(base)) return hint;
        return base + "\n" + hint;
    }

    /**
     * String.format uses the device's default locale, not the user-selected one that chose the
     * template.
     */
    private static String formatLocalized(int resId, Object... args) {
        String template = getLocalizedString(resId);
        return String.format(template, args);
    }

    public static final boolean ENABLE_DIAG = true;
    public static final boolean ENABLE_TRACE = false;
    /**
     * The Resources built for cachedLocale; getLocalizedString replaces both fields together.
     */
    private static Resources cachedResources;
    private static Locale cachedLocale;

}
