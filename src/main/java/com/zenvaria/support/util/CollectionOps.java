package com.zenvaria.support.util;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import io.reactivex.annotations.NonNull;
import android.support.annotation.Nullable;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Predicate;

/**
 * 集合通用操作工具类，提供遍历、过滤、类型筛选等操作方法
 *
 */
public final class CollectionOps {

    // 私有构造器，防止实例化
    private CollectionOps() {
    }

    /**
     * 遍历集合中的每个元素并执行给定操作
     *
     * @param collection 待遍历的集合，可为null
     * @param action     对每个元素执行的操作，不可为null
     * @param <T>        集合元素类型
     */
    public static <T> void forEach(@Nullable Collection<T> collection, @NonNull Consumer<T> action) {
        // A null collection is a no-op and the action is never called. An empty one behaves the
        // same.
        if (collection != null) {
            for (T item : collection) {
                action.accept(item);
            }
        }
    }

    /**
     * 遍历集合中的每个元素，并同时执行包含索引信息的操作
     *
     * @param collection    待遍历的集合，可为null
     * @param indexedAction 对每个元素及其索引执行的操作，不可为null
     * @param <T>           集合元素类型
     */
    public static <T> void forEachWithIndex(@Nullable Collection<T> collection, @NonNull BiConsumer<Integer, T> indexedAction) {
        if (collection != null) {
            int index = 0;
            // 使用计数器维护元素索引
            for (T item : collection) {
                // The index starts at 0 and follows iterator order. For a List that equals the
                // get() position.
                indexedAction.accept(index, item);
                index++;
            }
        }
    }

    /**
     * 遍历集合中的元素，筛选出特定类型的元素并执行操作
     *
     * @param collection 待遍历的集合，可为null
     * @param clazz      目标元素类型Class
     * @param action     对符合类型的元素执行的操作，不可为null
     * @param <T>        元素类型（输入集合的原始类型）
     * @param <TS>       目标类型（最终向执行操作的元素类型）
     */
    public static <T, TS> void forEachOfType(@Nullable Collection<T> collection,
                                             Class<TS> clazz,
                                             @NonNull Consumer<TS> action) {
        if (collection != null) {
            // Null elements are skipped because getClass() needs an instance. isAssignableFrom
            // also lets subclasses of clazz through.
            for (T item : collection) {
                // 前置检查：非空 + 类型匹配
                if (item != null && clazz.isAssignableFrom(item.getClass())) {
                    // 安全类型转换
                    TS typedItem = clazz.cast(item);
                    action.accept(typedItem);
                }
            }
        }
    }

    /**
     * 遍历集合中的元素，筛选出特定类型的元素并执行操作
     *
     * @param collection    待遍历的集合，可为null
     * @param clazz         目标元素类型Class
     * @param indexedAction 对符合类型的元素及其索引执行的操作，不可为null
     * @param <T>           元素类型（输入集合的原始类型）
     * @param <TS>          目标类型（最终向执行操作的元素类型）
     */
    public static <T, TS> void forEachOfTypeWithIndex(@Nullable Collection<T> collection,
                                                      Class<TS> clazz,
                                                      @NonNull BiConsumer<Integer, TS> indexedAction) {
        if (collection != null) {
            int index = 0; // 维护原始集合的索引

            // The index passed on is the position in the whole collection, not a count of matches.
            // For [1,"a",2] with Integer.class the action sees indices 0 and 2.
            for (T item : collection) {
                // 前置检查：非空 + 类型匹配
                if (item != null && clazz.isAssignableFrom(item.getClass())) {
                    // 安全类型转换
                    TS typedItem = clazz.cast(item);

                    // 执行带索引的操作
                    indexedAction.accept(index, typedItem);
                }

                index++; // 无论是否匹配，索引都递增
            }
        }
    }

    /**
     * 删除符合条件的第一个元素
     *
     * @param collection 待过滤的集合，可为null
     * @param predicate  过滤条件，返回true表示需要删除，不可为null
     * @param <T>        元素类型
     */
    public static <T> void removeFirstMatch(@Nullable Collection<T> collection,
                                            @NonNull Predicate<T> predicate) {
        // A null collection is ignored. Removal uses iterator.remove(), because removing through
        // the collection inside this loop would throw ConcurrentModificationException.
        if (collection != null) {
            // The collection's iterator must support remove(); otherwise
            // UnsupportedOperationException propagates to the caller.
            Iterator<T> iterator = collection.iterator();
            while (iterator.hasNext()) {
                T item = iterator.next();
                // 仅删除第一个匹配元素
                if (predicate.test(item)) {
                    iterator.remove();
                    break;
                }
            }
        }
    }

    /**
     * 删除所有符合条件的元素
     *
     * @param collection 待过滤的集合，可为null
     * @param predicate  过滤条件，返回true表示需要删除，不可为null
     * @param <T>        元素类型
     */
    public static <T> void removeAllMatching(@Nullable Collection<T> collection,
                                             @NonNull Predicate<T> predicate) {
        // Every match is removed in a single pass, again only through the iterator, so the loop
        // stays valid while the collection shrinks.
        if (collection != null) {
            Iterator<T> iterator = collection.iterator();
            while (iterator.hasNext()) {
                T item = iterator.next();
                // 删除所有匹配元素
                if (predicate.test(item)) {
                    iterator.remove();
                }
            }
        }
    }

    /**
     * 安全获取集合中指定索引的元素，若索引无效则返回默认值
     *
     * @param collection   目标集合（类型为List，支持索引访问）
     * @param index        目标索引（需满足 0 ≤ index < collection.size()）
     * @param defaultValue 索引无效时返回的默认值（可为null）
     * @param <T>          元素类型（泛型参数）
     * @return 若索引有效返回对应元素，否则返回默认值
     */
    public static <T> T getOrDefault(@Nullable List<T> collection, int index, @Nullable T defaultValue) {
        // isValidIndex already rejects null lists and out-of-range indices, so get() cannot throw
        // here. A valid index holding null returns null, not defaultValue.
        return isValidIndex(collection, index) ? collection.get(index) : defaultValue;
    }

    /**
     * 安全获取集合中指定索引的元素（默认返回null）
     *
     * @param collection 目标集合（类型为List，支持索引访问）
     * @param index      目标索引（需满足 0 ≤ index < collection.size()）
     * @param <T>        元素类型（泛型参数）
     * @return 若索引有效返回对应元素，否则返回null
     */
    public static <T> T get(@Nullable List<T> collection, int index) {
        // A null element and an invalid index both yield null, so callers cannot tell them apart.
        return getOrDefault(collection, index, null);
    }

    /**
     * 检查集合是否为空（包括null和空集合）
     *
     * @param collection 待检查的集合，可为null
     * @return 若集合为null或不包含任何元素返回true，否则返回false
     */
    public static boolean isNullOrEmpty(@Nullable Collection<?> collection) {
        // Null and empty are treated alike. Every helper in CollectionUtils relies on this to
        // return early.
        return collection == null || collection.isEmpty();
    }

    /**
     * The valid range is 0 to size-1. A size of 3 accepts 0, 1 and 2 and rejects -1 and 3.
     */
    public static boolean isValidIndex(@Nullable Collection<?> collection, int index) {
        if (collection == null) {
            return false;
        }
        return index >= 0 && index < collection.size();
    }
}
