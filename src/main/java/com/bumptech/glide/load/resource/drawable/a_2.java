/*
 * Loads a drawable by resource id, trying AppCompatResources first and ResourcesCompat second.
 * Public a and b both funnel into c; b passes no theme, so the fallback uses the package context's
 * own theme. The static flag a turns the AppCompat path off for the rest of the process once a
 * NoClassDefFoundError shows those classes are absent.
 */
package com.bumptech.glide.load.resource.drawable;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.view.ContextThemeWrapper;

import android.support.annotation.DrawableRes;
import android.support.annotation.Nullable;

/**
 * Loads drawable resources through {@link AppCompatResources} and falls back to
 * {@link ResourcesCompat}, remembering when the AppCompat classes turn out to be missing.
 */
public final class a_2 {
    /**
     * Starts true and is only ever set to false, never back, so a missing class costs one failed
     * attempt per process.
     */
    private static volatile boolean a = true;

    private a_2() {
    }

    public static Drawable a(Context context, @DrawableRes int id, @Nullable Resources.Theme theme) {
        return c(context, context, id, theme);
    }

    public static Drawable b(Context originalContext, Context packageContext,
                             @DrawableRes int id) {
        return c(originalContext, packageContext, id, null /*theme*/);
    }

    private static Drawable c(Context originalContext, Context packageContext,
                              @DrawableRes int id, @Nullable Resources.Theme theme) {
        try {
            if (a) {
                return e(packageContext, id, theme);
            }
        } catch (NoClassDefFoundError e) {
            // After this the call still falls through to the ResourcesCompat path below.
            a = false;
        } catch (IllegalStateException e) {
            // Only rethrow for the current package; drawables of other packages go through ContextCompat.
            if (originalContext.getPackageName().equals(packageContext.getPackageName())) {
                throw e;
            } else {
                // For a drawable from another package, the failure is not rethrown and
                // ContextCompat loads it instead.
                return ContextCompat.i(packageContext, id);
            }
        } catch (Resources.NotFoundException noVectorFound) {
            // Fall back to ResourcesCompat below.
        }

        // Reached when the flag is off, the class is missing or no vector was found; a null theme
        // becomes the package context's theme.
        return d(packageContext, id,
                theme != null ? theme : packageContext.getTheme());
    }

    private static Drawable d(Context packageContext, @DrawableRes int id,
                              @Nullable Resources.Theme theme) {
        return ResourcesCompat.c(packageContext.getResources(), id, theme);
    }

    private static Drawable e(Context packageContext, @DrawableRes int id,
                              @Nullable Resources.Theme theme) {
        // A non-null theme is applied by wrapping the context, since AppCompatResources here takes
        // only a context and id.
        return AppCompatResources.d(
                theme != null ? new ContextThemeWrapper(packageContext, theme) : packageContext, id);
    }
}
