/*
 * Decides whether a click on a view came too soon after the previous one, keeping the last click
 * time per view id in a table per Activity inside one static map. Callers ask isRapidClick before
 * handling a click and call release when the Activity is destroyed, since entries otherwise stay
 * in the map. Every call records the current time, including calls judged rapid, so the interval
 * is measured from the latest click, not from the last accepted one.
 */
package com.zenvaria.fairy.util;

import android.app.Activity;
import android.util.SparseArray;
import android.view.View;

import java.util.HashMap;
import java.util.Map;

public class ClickDebounce {

    // 记录每个activity中各个View的点击时间，用于防抖控制
    private static Map<Activity, SparseArray<Long>> activityClickTimes = new HashMap<>();

    /**
     * The first click from an unseen Activity creates its table and is never rapid. Otherwise the
     * stored time is read through a Flowable on the io scheduler, and the caller blocks on
     * blockingFirst for it. Views sharing an id share one timestamp. Example with 1000 ms: clicks
     * at 0, 600 and 1500 give false, true, true, because each gap (600, then 900) is under 1000.
     */
    public static boolean isRapidClick(Activity activity, long intervalMillis, View view) {
        // 如果不包含任何记录，就添加一条，直接return false
        if (!activityClickTimes.containsKey(activity)) {
            SparseArray<Long> clickTimes = new SparseArray<>();
            clickTimes.put(view.getId(), System.currentTimeMillis());
            activityClickTimes.put(activity, clickTimes);
            return false;
        } else {
            final SparseArray<Long> clickTimes = activityClickTimes.get(activity);
            // 包含
            return (Boolean) io.reactivex.Flowable.just(clickTimes)
                    .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                    .map(clickTimes1 -> {
                        // 提取点击时间
                        return String.valueOf(clickTimes.get(view.getId()));
                    })
                    .to(observable -> {
                        String s = (String) observable.blockingFirst();
                        // String.valueOf of a missing Long yields "null", which here means this
                        // view has no recorded click yet.
                        if (s.equals("null")) {
                            clickTimes.put(view.getId(), System.currentTimeMillis());
                            return false;
                        } else {
                            long now = System.currentTimeMillis();
                            if ((now - Long.parseLong(s)) < intervalMillis) {
                                clickTimes.put(view.getId(), now);
                                return true;
                            } else {
                                clickTimes.put(view.getId(), now);
                                return false;
                            }
                        }
                    });
        }
    }

    /**
     * 点击防抖，返回 true 表示是快速重复点击，此时不要处理
     */
    public static boolean isRapidClick(Activity activity,View view) {
        // Uses a fixed 1000 ms window.
        return isRapidClick(activity, 1000,view);
    }

    /**
     * 在activity OnDestroy的时候调用释放
     */
    public static void release(Activity activity) {
        if (activityClickTimes.containsKey(activity)) {
            activityClickTimes.remove(activity);
        }
    }
}
