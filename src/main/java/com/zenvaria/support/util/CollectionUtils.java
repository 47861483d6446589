/*
 * Filters and searches collections through a caller-supplied CollectionMatcher, which compares one
 * filter object against each element. Every method first checks that the filter is non-null and
 * that the collection is non-empty using CollectionOps.isNullOrEmpty; otherwise it returns null.
 * The type-aware variants skip null elements and elements whose runtime class is not assignable to
 * the target class before they call the matcher. The indexed variants report positions in the
 * original iteration order, and skipped elements count toward those positions.
 */
package com.zenvaria.support.util;

import android.util.Pair;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import android.support.annotation.NonNull;

/**
 * 集合操作工具类
 *
 */
public final class CollectionUtils {

    private CollectionUtils() {
    }

    /**
     * 过滤并收集匹配元素
     *
     * @param filter   过滤条件对象
     * @param list     待过滤集合
     * @param matcher  匹配逻辑实现
     * @return 过滤后的集合列表
     */
    @NonNull
    public static <E, T> List<T> filter(@NonNull E filter, @NonNull Collection<T> list, @NonNull CollectionMatcher<E, T> matcher) {
        // A null filter, or a null or empty list, yields null instead of a list. A non-empty list
        // with no matches yields an empty list.
        if (filter != null && !CollectionOps.isNullOrEmpty(list)) {
            List<T> filteredList = new ArrayList<>();
            for (T t : list) {
                if (matcher.matches(filter, t)) {
                    filteredList.add(t);
                }
            }
            return filteredList;
        }
        return null;
    }


    /**
     * Each element is cast to TS before matching, so the matcher only sees non-null instances of
     * clazz or its subclasses.
     */
    public static <E, T, TS> List<TS> filterByType(E filter, Class<TS> clazz, @NonNull Collection<T> list, @NonNull CollectionMatcher<E, TS> matcher) {
        if (filter != null && !CollectionOps.isNullOrEmpty(list)) {
            List<TS> filteredList = new ArrayList<>();
            for (T t : list) {
                if (t != null && clazz.isAssignableFrom(t.getClass())) {
                    TS ts = clazz.cast(t);
                    if (matcher.matches(filter, ts)) {
                        filteredList.add(ts);
                    }
                }
            }
            return filteredList;
        }
        return null;
    }

    /**
     * Decides whether element t satisfies the filter. The filter and find methods call it at most
     * once per element, in iteration order.
     */
    public interface CollectionMatcher<E, T> {
        boolean matches(E filter, T t);
    }

    /**
     * 查找首个匹配元素
     *
     * @param filter   过滤条件对象
     * @param list     待过滤集合
     * @param matcher  匹配逻辑实现
     * @return 首个匹配元素，未找到返回 null
     */
    @NonNull
    public static <E, T> T find(@NonNull E filter, @NonNull Collection<T> list, @NonNull CollectionMatcher<E, T> matcher) {
        // Iteration stops at the first match, so later elements are never passed to the matcher.
        if (filter != null && !CollectionOps.isNullOrEmpty(list)) {
            for (T t : list) {
                if (matcher.matches(filter, t)) {
                    return t;
                }
            }
        }
        return null;
    }

    /**
     * 查找首个匹配元素
     *
     * @param filter   过滤条件对象
     * @param list     待过滤集合
     * @param matcher  匹配逻辑实现
     * @return 首个匹配元素及其索引，未找到返回 null
     */
    @NonNull
    public static <E, T> Pair<Integer, T> findWithIndex(@NonNull E filter, @NonNull Collection<T> list, @NonNull CollectionMatcher<E, T> matcher) {
        if (filter != null && !CollectionOps.isNullOrEmpty(list)) {
            // index counts the elements visited before the match; for example, a match at the
            // third element gives index 2.
            int index = 0;
            T t = null;
            for (T tmp : list) {
                if (matcher.matches(filter, tmp)) {
                    t = tmp;
                    break;
                }
                index++;
            }
            if (t == null) {
                return null;
            }
            return new Pair<>(index, t);
        }
        return null;
    }

    /**
     * 查找最后一个匹配元素
     *
     * @param filter   过滤条件对象
     * @param list     待过滤集合
     * @param matcher  匹配逻辑实现
     * @return 最后一个匹配元素及其索引，未找到返回 null
     */
    @NonNull
    public static <E, T> Pair<Integer, T> findLastWithIndex(@NonNull E filter, @NonNull List<T> list, @NonNull CollectionMatcher<E, T> matcher) {
        if (filter != null && !CollectionOps.isNullOrEmpty(list)) {
            int index = -1;
            T t = null;
            // Walks backwards with list.get(i), so the first hit is the one with the highest
            // index. For example, matches at positions 1 and 4 of a five-element list return index
            // 4.
            for (int i = list.size() - 1; i >= 0; i--) {
                T tmp = list.get(i);
                if (matcher.matches(filter, tmp)) {
                    t = tmp;
                    index = i;
                    break;
                }
            }
            if (t == null) {
                return null;
            }
            return new Pair<>(index, t);
        }
        return null;
    }

    @NonNull
    public static <E, T> List<Pair<Integer, T>> filterWithIndex(@NonNull E filter, @NonNull Collection<T> list, @NonNull CollectionMatcher<E, T> matcher) {
        if (filter != null && !CollectionOps.isNullOrEmpty(list)) {
            List<Pair<Integer, T>> filteredList = new ArrayList<>();
            // The index advances for every element, so each pair keeps the match's position in the
            // whole collection.
            int index = 0;
            for (T t : list) {
                if (matcher.matches(filter, t)) {
                    filteredList.add(new Pair<>(index, t));
                }
                index += 1;
            }
            return filteredList;
        }
        return null;
    }

    @NonNull
    public static <E, T, TS> List<Pair<Integer, TS>> filterByTypeWithIndex(@NonNull E filter, Class<TS> clazz, @NonNull Collection<T> list, @NonNull CollectionMatcher<E, TS> matcher) {
        if (filter != null && !CollectionOps.isNullOrEmpty(list)) {
            List<Pair<Integer, TS>> filteredList = new ArrayList<>();
            // Every element is counted, including nulls and other types, which keeps indexes
            // aligned with the source. For ["a", 5, "b"] with String.class and an always-true
            // matcher, the result is (0,"a") and (2,"b").
            int index = 0;
            for (T t : list) {
                if (t != null && clazz.isAssignableFrom(t.getClass())) {
                    TS ts = clazz.cast(t);
                    if (matcher.matches(filter, ts)) {
                        filteredList.add(new Pair<>(index, ts));
                    }
                }
                index++;
            }
            return filteredList;
        }
        return null;
    }


    @NonNull
    public static <E, T> T findLast(@NonNull E filter, @NonNull List<T> list, @NonNull CollectionMatcher<E, T> matcher) {
        if (filter != null && !CollectionOps.isNullOrEmpty(list)) {
            // Uses the same backward scan as findLastWithIndex but returns only the element.
            for (int i = list.size() - 1; i >= 0; i--) {
                T t = list.get(i);
                if (matcher.matches(filter, t)) {
                    return t;
                }
            }
        }
        return null;
    }
}
