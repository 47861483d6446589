/*
 * Joins a collection's elements into a StringBuilder with a separator between neighbors, writing
 * each element through an optional appender or else its default append.
 */
package app.util;

import android.support.annotation.Nullable;

import java.util.Collection;

/**
 * 集合joiner
 */
public class CollectionJoiner {

    /**
     * 连接集合
     */
    public static <T> StringBuilder join(Collection<T> collection, String token) {
        return joinTo(collection, token, null, null);
    }

    /**
     * 连接添加集合
     */
    public static <T> StringBuilder joinTo(Collection<T> collection, String token, @Nullable StringBuilder out, @Nullable ElementAppender<T> appender) {
        // A null collection yields null, not an empty builder; an empty collection returns the
        // builder with nothing added.
        if (collection == null) return null;
        if (out == null) out = new StringBuilder();

        int size = collection.size(), i = 0;
        for (T t : collection) {
            if (appender != null) {
                appender.append(out, t);
            } else {
                out.append(t);
            }
            // The separator is skipped after the last element, so joining [a, b, c] with ","
            // produces a,b,c.
            if (i != size - 1) {
                out.append(token);
            }
            i++;
        }
        return out;
    }

    public interface ElementAppender<T> {
        void append(StringBuilder out, T t);
    }
}
