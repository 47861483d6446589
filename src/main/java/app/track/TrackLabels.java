/*
 * Builds display labels for subtitle and caption tracks from ExoPlayer Format data.
 * buildTrackLabel takes the track's own label, or else a localized language name through
 * getTrackLanguageLabel and getLanguageName. It replaces that name with a Chinese script name for
 * certain codes and prefixes CC for CEA-608 and CEA-708 captions. When no name is found, it falls
 * back to a one-based "Sub N".
 */
package app.track;

import android.os.Build;
import android.text.TextUtils;

import com.google.android.exoplayer2.Format;

import java.util.Locale;

/**
 * 字幕轨道展示标签辅助类
 */
public final class TrackLabels {

    private TrackLabels() {
    }

    /**
     * 将语言代码转换为展示名称
     */
    public static String getLanguageName(String language) {
        // The undetermined code "und" and empty codes give an empty name, which buildTrackLabel
        // turns into a numbered fallback.
        if (TextUtils.isEmpty(language) || "und".equals(language)) {
            return "";
        }
        try {
            // forLanguageTag needs API 21; on earlier versions the whole code is passed in as the
            // language.
            Locale locale = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                    ? Locale.forLanguageTag(language)
                    : new Locale(language);
            String displayLanguage = locale.getDisplayLanguage();
            if (!TextUtils.isEmpty(displayLanguage)) {
                return displayLanguage;
            }
        } catch (Exception ignored) {
            // 语言代码异常时回退到原始代码
        }
        // When no display name results, the raw code is returned unchanged.
        return language;
    }

    /**
     * 构建字幕轨道展示标签
     */
    public static String buildTrackLabel(Format format, int trackIndex) {
        if (format == null) {
            return "Sub " + (trackIndex + 1);
        }
        String mimeType = format.sampleMimeType;
        String languageName = getTrackLanguageLabel(format);
        // It is lower-cased with Locale.US so that the matches below do not depend on the device
        // locale.
        String language = format.language == null ? "" : format.language.toLowerCase(Locale.US);
        // Chinese script names apply only when format.label is empty, since otherwise format.label is the
        // label.
        if (TextUtils.isEmpty(format.label)) {
            if ("chs".equals(language) || "zh-hans".equals(language) || "zh-cn".equals(language)) {
                languageName = isEnglishLocale() ? "Chinese (Simplified)" : "简体中文";
            } else if ("cht".equals(language) || "zh-hant".equals(language)
                    || "zh-tw".equals(language) || "zh-hk".equals(language)) {
                languageName = isEnglishLocale() ? "Chinese (Traditional)" : "繁体中文";
            }
        }
        boolean isClosedCaption =
                "application/cea-608".equals(mimeType)
                        || "application/cea-708".equals(mimeType);
        if (isClosedCaption) {
            return TextUtils.isEmpty(languageName) ? "CC" : "CC " + languageName;
        }
        // trackIndex is zero-based, so index 0 with no name yields "Sub 1".
        return TextUtils.isEmpty(languageName) ? "Sub " + (trackIndex + 1) : languageName;
    }

    /**
     * 获取字幕轨道语言标签
     */
    public static String getTrackLanguageLabel(Format format) {
        if (format == null) {
            return "";
        }
        if (!TextUtils.isEmpty(format.label)) {
            return format.label;
        }
        return getLanguageName(format.language);
    }

    private static boolean isEnglishLocale() {
        return "en".equals(Locale.getDefault().getLanguage());
    }
}
