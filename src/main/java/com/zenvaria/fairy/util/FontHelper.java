/*
 * Loads one asset typeface lazily in a singleton and uses it to style text. highlightText finds
 * the first occurrence of highlight and the first '|' in text, gives those characters absolute
 * sizes, and applies the typeface from the start of text to the end of the highlight.
 */
package com.zenvaria.fairy.util;

import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;

import com.zenvaria.fairy.application.FairyApplication;
import com.zenvaria.support.util.StringUtils;
import com.zenvaria.support.xlog.XLog;

/**
 * 字体工具
 */
public class FontHelper {
	private static final String TAG = "b1";
	private Typeface typeface;

	/**
	 * The holder class is initialised on the first getInstance call, which makes singleton
	 * creation lazy.
	 */
	public static class SingletonHolder {
		private static FontHelper INSTANCE = new FontHelper();
	}

	public static FontHelper getInstance() {
		return SingletonHolder.INSTANCE;
	}

	public Typeface getTypeface() {
		try {
			// A failed load is logged and returns null, leaving typeface null so the next call
			// tries again.
			if (typeface == null) {
				typeface = Typeface.createFromAsset(FairyApplication.instance.getAssets(), "fonts/Oranienbaum.ttf");
			}
			return typeface;
		} catch (Throwable e) {
			 XLog.error(TAG, e);
		}
		return null;
	}

	public SpannableStringBuilder highlightText(String text, String highlight) {
		// Empty input, as StringUtils.isEmpty judges it, returns null rather than an unstyled
		// builder.
		if (StringUtils.isEmpty(text) || StringUtils.isEmpty(highlight)) {
			return null;
		}
		SpannableStringBuilder nameBuilder = new SpannableStringBuilder(text);
		int leftIndex = text.indexOf(highlight);
		int rightIndex = text.indexOf("|");
		if (rightIndex >= 0) {
			// The '|' gets its size whether or not highlight was found.
			nameBuilder.setSpan(new AbsoluteSizeSpan(ResourceUtil.getDimenPx(44)), rightIndex, rightIndex + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		if (leftIndex >= 0) {
			nameBuilder.setSpan(new AbsoluteSizeSpan(ResourceUtil.getDimenPx(42)), leftIndex, leftIndex + highlight.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			// For text "ab|Cd" with highlight "Cd", size spans fall on 2..3 and 3..5 and the
			// typeface on 0..5. EXCLUSIVE_INCLUSIVE lets text added at the end keep the typeface.
			nameBuilder.setSpan(new CustomTypefaceSpan(FontHelper.getInstance().getTypeface()), 0, leftIndex + highlight.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
		}
		return nameBuilder;
	}

	private FontHelper() {
	}
}
