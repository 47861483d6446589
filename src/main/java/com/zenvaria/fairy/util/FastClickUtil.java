/*
 * Throttles clicks using one shared static timestamp. isFastClick flags a call within 300 ms of
 * the previous one; isRepeatClick flags the same tag again within 800 ms. Both update
 * lastClickTime, so a call to one changes the next result of the other.
 */
package com.zenvaria.fairy.util;

import android.util.Log;

import android.support.annotation.NonNull;

/**
 * 防快速点击。业务上的快速点击、重复点击判断，都在这里。
 */
public class FastClickUtil {
	private static final String TAG = "a1";

	/* 快速点击的最小间隔 */
	private final static int SAME_CLICK_INTERVAL_MS = 300;

	/* 重复点击最小间隔时间 */
	private final static int DOUBLE_CLICK_INTERVAL_MS = 800;

	/* 上次点击的时间 */
	private static long lastClickTime;

	/* 上次点击的标识 */
	private static String lastClickTag;

	/**
	 * 快速点击判断
	 */
	public static boolean isFastClick() {
		long time = System.currentTimeMillis();
		boolean flag = false;
		// The bound is inclusive, so exactly 300 ms counts as fast. The first call compares
		// against 0 and returns false.
		if (time - lastClickTime <= SAME_CLICK_INTERVAL_MS) {
			flag = true;
		}
		Log.e(TAG, "log_common_FastClickUtil : " + (time - lastClickTime));
		FastClickUtil.lastClickTime = time;
		return flag;
	}

	/**
	 * 重复点击判断
	 * 
	 * @param tag
	 *            重复点击标识，自行维护
	 */
	public static boolean isRepeatClick(@NonNull String tag) {
		long time = System.currentTimeMillis();
		boolean flag = false;
		if (time - lastClickTime <= DOUBLE_CLICK_INTERVAL_MS) {
			flag = true;
		}
		FastClickUtil.lastClickTime = time;
		// A new tag always returns false and becomes lastClickTag, even within 800 ms. Tags A then
		// B 100 ms apart both give false; B again 100 ms later gives true.
		if (!tag.equals(lastClickTag)) {
			FastClickUtil.lastClickTag = tag;
			return false;
		}
		return flag;
	}

}
