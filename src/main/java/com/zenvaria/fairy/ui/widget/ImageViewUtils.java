/*
 * Static helpers that build Glide image requests, state-dependent drawables for focus, press and
 * selection, and small view and text utilities. The load methods share one shape: an empty URL
 * drops to a clearing or placeholder path, and otherwise a Glide request with center-crop and
 * rounded corners is sent into the view. loadImageWithFallback gives Glide a RetryImageListener,
 * which on failure reruns loadImageAndFallback through RetryLoadRunnable. Each GradientDrawable
 * color passes through SkinManager.remapColor. The mutable theme colors are read when a drawable
 * is built, so a change affects only drawables created after it.
 */
package com.zenvaria.fairy.ui.widget;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.MultiTransformation;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.zenvaria.fairy.util.ScreenScaler;

/**
 * ImageView 相关的通用工具方法
 */
public final class ImageViewUtils {

    private ImageViewUtils() { }

    /** 主题颜色常量（可在运行时修改） */
    public static int colorSurface = 0xFF0E1116;
    public static int colorSurfaceAlt = 0xFF1C222B;
    public static int colorOutline = 0xFF262E3A;
    public static int colorAccent = 0xFFF5C451;
    public static int colorSurfaceHigh = 0xFF14161A;
    // 焦点描边和半透明效果
    public static final int WHITE = 0xFFFFFFFF;
    public static final int colorFocusOverlay = 0x99FFFFFF; // 60% 白色
    public static final int colorShadowSoft = 0x29FFFFFF;
    public static final int colorPressed = 0x33FFFFFF;   // 按下态：20% 白色
    public static final float FOCUS_SCALE = 1.08F;
    /** 图片加载完成后施加的暗化遮罩色（半透明黑） */
    public static final int colorDisabledScrim = 0x4D000000;

    /** Pre-built state arrays for drawable selectors */
    private static final int[] STATE_FOCUSED = { android.R.attr.state_focused };
    private static final int[] STATE_PRESSED = { android.R.attr.state_pressed };
    private static final int[] STATE_SELECTED = { android.R.attr.state_selected };
    private static final int[] STATE_EMPTY = {};

    /**
     * Decodes at most screen size (halved on low-memory devices) with center-crop, in RGB_565,
     * which uses 2 bytes per pixel and drops alpha.
     */
    public static RequestOptions buildRequestOptions(Context context) {
        int[] targetSize = getTargetSize(context);
        return new RequestOptions()
                .override(targetSize[0], targetSize[1])
                .centerCrop()
                .format(DecodeFormat.PREFER_RGB_565);
    }

    /**
     * Returns {long side, short side} in pixels, so portrait and landscape give the same size.
     */
    public static int[] getTargetSize(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        int w = Math.max(dm.widthPixels, dm.heightPixels);
        int h = Math.min(dm.widthPixels, dm.heightPixels);
        // A missing or zero display size falls back to 1280x720.
        if (w <= 0 || h <= 0) {
            w = 1280;
            h = 720;
        }
        // Caps the long side at 1920 while keeping the ratio, e.g. 2400x1080 gives h =
        // round(1080*1920/2400) = 864, so 1920x864.
        if (w > 1920) {
            h = Math.round(h * 1920f / w);
            w = 1920;
        }
        // Halving on low-memory devices turns 1920x864 into 960x432; max(1, …) below keeps each
        // side at least 1.
        if (isLowMemoryDevice(context)) {
            w /= 2;
            h /= 2;
        }
        return new int[]{Math.max(1, w), Math.max(1, h)};
    }

    /**
     * 创建带焦点描边的圆角 Drawable
     */
    public static Drawable createFocusDrawable(int cornerRadiusDp) {
        int strokeDp = 4;
        // The inner ring is 3dp tighter than the outer ring's radius (cornerRadiusDp + 6), so the
        // two rings follow each other around the corners.
        int innerRadius = cornerRadiusDp + 3;

        // Outer ring: a 4dp translucent white stroke with transparent fill.
        GradientDrawable accent = createStrokedBackground(0x00000000, 0x40FFFFFF, strokeDp, cornerRadiusDp + 6);

        GradientDrawable white = createStrokedBackground(0x00000000, WHITE, strokeDp, innerRadius);

        LayerDrawable layered = new LayerDrawable(new Drawable[]{accent, white});
        int ip = Math.max(1, dpToPx(strokeDp));
        // Insets the white ring (layer 1) by one stroke width, so it sits just inside the
        // translucent ring instead of over it.
        layered.setLayerInset(1, ip, ip, ip, ip);

        // StateListDrawable uses the first state that matches, so focus wins over press, and the
        // empty state must stay last as the catch-all.
        StateListDrawable selector = new StateListDrawable();
        selector.addState(STATE_FOCUSED, layered);
        selector.addState(STATE_PRESSED, createRoundedBackground(colorPressed, innerRadius));
        selector.addState(STATE_EMPTY, new ColorDrawable(Color.TRANSPARENT));
        return selector;
    }

    /**
     * 动画缩放焦点效果
     */
    public static void animateFocusScale(View view, boolean focused) {
        float target = focused ? FOCUS_SCALE : 1.0f;
        // Cancels any running scale animation first, so quick focus changes end at the newest
        // target instead of an older one.
        view.animate()
                .cancel();
        view.animate()
                .scaleX(target)
                .scaleY(target)
                .setDuration(160)
                .start();
    }

    /**
     * Hours show only when nonzero and are not padded: 3725 gives "1:02:05", 65 gives "01:05", and
     * a negative input gives "00:00".
     */
    public static String formatDuration(int totalSeconds) {
        int seconds = totalSeconds;
        if (seconds < 0) seconds = 0;
        int hours = seconds / 3600;
        int remainder = seconds % 3600;
        int minutes = remainder / 60;
        int secs = remainder % 60;
        if (hours > 0) {
            return hours + ":" + padTwoDigits(minutes) + ":" + padTwoDigits(secs);
        }
        return padTwoDigits(minutes) + ":" + padTwoDigits(secs);
    }

    private static String padTwoDigits(int value) {
        if (value < 10) {
            return "0" + value;
        }
        return String.valueOf(value);
    }

    /**
     * 判断 view 是否是 container 的后代
     */
    public static boolean isDescendantOf(View view, View container) {
        // Walks up getParent() until it reaches the container or a non-View parent; a view counts
        // as its own descendant.
        if (view == null || container == null) return false;
        View cur = view;
        while (cur != null) {
            if (cur == container) return true;
            ViewParent parent = cur.getParent();
            cur = (parent instanceof View) ? (View) parent : null;
        }
        return false;
    }

    /**
     * Low memory means the system low-RAM flag (API 19+) or a per-app memory class under 128 MB.
     */
    public static boolean isLowMemoryDevice(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null) return false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && am.isLowRamDevice()) {
            return true;
        }
        return am.getMemoryClass() < 128;
    }

    public static boolean isNumeric(String value) {
        // Empty or null is false; Character.isDigit also accepts non-ASCII Unicode digits.
        if (TextUtils.isEmpty(value)) return false;
        for (int i = 0; i < value.length(); i++) {
            if (!Character.isDigit(value.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * 加载主图片，加载完成后对 ImageView 施加半透明暗化遮罩。
     * 主图片地址为空时改为加载备用图片。
     */
    public static void loadImage(ImageView imageView, String url, String fallbackUrl) {
        if (imageView == null) return;
        // Clears a scrim left from an earlier load, because this view may be reused for a new
        // image.
        imageView.clearColorFilter();
        if (TextUtils.isEmpty(url)) {
            loadImageOrClear(imageView, fallbackUrl);
            return;
        }
        RequestOptions options = buildRequestOptions(imageView.getContext());
        RequestBuilder<Drawable> builder = Glide.with(imageView).load(url).apply(options)
                .transition(DrawableTransitionOptions.withCrossFade(400))
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        return false;
                    }

                    // Returning false lets Glide still show the image; the scrim is set on the
                    // view itself, so it stays until the next loadImage clears it.
                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target,
                            DataSource dataSource, boolean isFirstResource) {
                        // 加载完成：施加暗化遮罩
                        imageView.setColorFilter(ImageViewUtils.colorDisabledScrim, PorterDuff.Mode.SRC_ATOP);
                        return false;
                    }
                });
        // With a fallback URL, a failed primary load starts a second request for it as Glide's
        // error request.
        if (!TextUtils.isEmpty(fallbackUrl)) {
            builder = builder.error(Glide.with(imageView).load(fallbackUrl).apply(RequestOptions.bitmapTransform(new BlurDarkenTransformation())).transition(DrawableTransitionOptions.withCrossFade(400)));
        }
        builder.into(imageView);
    }

    /**
     * 加载变换后的图片，地址为空时清除 ImageView
     */
    public static void loadImageOrClear(ImageView imageView, String url) {
        if (imageView == null) return;
        // Clearing the request as well as the drawable stops an earlier request that is still
        // running from filling the view later.
        if (TextUtils.isEmpty(url)) {
            Glide.with(imageView).clear(imageView);
            imageView.setImageDrawable(null);
            return;
        }
        Glide.with(imageView)
                .load(url)
                .apply(RequestOptions.bitmapTransform(new BlurDarkenTransformation()))
                .transition(DrawableTransitionOptions.withCrossFade(400))
                .into(imageView);
    }

    /**
     * 加载带占位的图片
     */
    public static void loadImageWithPlaceholder(ImageView imageView, String url, String fallbackUrl, int radiusDp) {
        if (imageView == null) return;
        if (TextUtils.isEmpty(url)) {
            loadPlaceholder(imageView, fallbackUrl, radiusDp);
            return;
        }
        // The rounded placeholder shows while loading and, through error(), when the load fails.
        GradientDrawable placeholder = createRoundedBackground(colorSurfaceAlt, radiusDp);
        RequestOptions options = RequestOptions.bitmapTransform(new MultiTransformation<>(
                new CenterCrop(),
                new RoundedCorners(Math.max(1, dpToPx(radiusDp)))
        ))
                .placeholder(placeholder)
                .error(placeholder);
        RequestBuilder<Drawable> builder = Glide.with(imageView).load(url).apply(options)
                .transition(DrawableTransitionOptions.withCrossFade(200));
        // The fallback request uses the same crop, corners and placeholders as the primary one.
        if (!TextUtils.isEmpty(fallbackUrl)) {
            builder = builder.error(Glide.with(imageView).load(fallbackUrl).apply(options));
        }
        builder.into(imageView);
    }

    /**
     * 加载图片，失败时改为加载备用图片（并使用第二个 ImageView）
     */
    public static void loadImageWithFallback(ImageView imageView, ImageView fallbackView, String url, String fallbackUrl, int radiusDp) {
        if (imageView == null) return;
        if (TextUtils.isEmpty(url)) {
            loadImageAndFallback(imageView, fallbackView, fallbackUrl, radiusDp);
            return;
        }
        // Hides and clears the secondary view before the primary load, so it only reappears if
        // RetryImageListener reports a failure.
        if (fallbackView != null) {
            Glide.with(fallbackView).clear(fallbackView);
            fallbackView.setVisibility(View.GONE);
        }
        GradientDrawable placeholder = createRoundedBackground(colorSurfaceAlt, radiusDp);
        RequestOptions options = RequestOptions.bitmapTransform(new MultiTransformation<>(
                new CenterCrop(),
                new RoundedCorners(Math.max(1, dpToPx(radiusDp)))
        )).placeholder(placeholder);
        // The listener does not change success; on failure it reruns loadImageAndFallback with the
        // same views, URL and radius.
        Glide.with(imageView)
                .load(url)
                .apply(options)
                .transition(DrawableTransitionOptions.withCrossFade(200))
                .listener(new RetryImageListener(imageView, fallbackView, fallbackUrl, radiusDp))
                .into(imageView);
    }

    public static void loadPlaceholder(ImageView imageView, String url, int radiusDp) {
        if (imageView == null) return;
        GradientDrawable placeholder = createRoundedBackground(colorSurfaceAlt, radiusDp);
        // With no URL the rounded placeholder is shown directly, after any pending request is
        // cleared.
        if (TextUtils.isEmpty(url)) {
            Glide.with(imageView).clear(imageView);
            imageView.setImageDrawable(placeholder);
            return;
        }
        // Corner radius is converted to pixels and kept at least 1 px for RoundedCorners.
        RequestOptions options = RequestOptions.bitmapTransform(new MultiTransformation<>(
                new CenterCrop(),
                new RoundedCorners(Math.max(1, dpToPx(radiusDp)))
        ))
                .placeholder(placeholder)
                .error(placeholder);
        Glide.with(imageView)
                .load(url)
                .apply(options)
                .transition(DrawableTransitionOptions.withCrossFade(200))
                .into(imageView);
    }

    /**
     * Package-private and with no null check on imageView: callers check it, and fallbackView may
     * be null.
     */
    static void loadImageAndFallback(ImageView imageView, ImageView fallbackView, String fallbackUrl, int radiusDp) {
        GradientDrawable placeholder = createRoundedBackground(colorSurfaceAlt, radiusDp);
        // With no fallback URL the main view gets the placeholder and the secondary view is
        // hidden.
        if (TextUtils.isEmpty(fallbackUrl)) {
            Glide.with(imageView).clear(imageView);
            imageView.setImageDrawable(placeholder);
            if (fallbackView != null) {
                Glide.with(fallbackView).clear(fallbackView);
                fallbackView.setVisibility(View.GONE);
            }
            return;
        }
        // Transforms run in order: center-crop, then BlurDarkenTransformation, then
        // ScaledRoundTransformation with corners of at least 1 px.
        RequestOptions options = RequestOptions.bitmapTransform(new MultiTransformation<>(
                new CenterCrop(),
                new BlurDarkenTransformation(),
                new ScaledRoundTransformation(Math.max(1, dpToPx(radiusDp)))
        )).placeholder(placeholder)
                .error(placeholder);
        Glide.with(imageView)
                .load(fallbackUrl)
                .apply(options)
                .transition(DrawableTransitionOptions.withCrossFade(200))
                .into(imageView);
        // Also shows the same fallback URL in the secondary view, with a smaller radius that is
        // never below 6dp: 16 gives 8, 10 gives 6.
        if (fallbackView != null) {
            fallbackView.setVisibility(View.VISIBLE);
            loadPlaceholder(fallbackView, fallbackUrl, Math.max(6, radiusDp / 2));
        }
    }

    /**
     * 通过 ScreenScaler 缩放尺寸值
     */
    public static int getScaledSize(int base) {
        return ScreenScaler.scaleWidth(base);
    }

    /**
     * Both size helpers defer to ScreenScaler, so any change to its scaling reaches every radius,
     * stroke and inset here.
     */
    public static int dpToPx(int dp) {
        return ScreenScaler.dpToPx(dp);
    }

    /**
     * 创建带按下态背景的 Drawable 选择器
     */
    public static Drawable createSelectorDrawable(int radiusDp) {
        // Focused and pressed fills use a fixed 200dp radius, and the order of states gives focus
        // priority over press.
        StateListDrawable selector = new StateListDrawable();
        selector.addState(STATE_FOCUSED, createRoundedBackground(colorAccent, 200));
        selector.addState(STATE_PRESSED, createRoundedBackground(colorPressed, 200));
        selector.addState(STATE_EMPTY, createRoundedBackground(radiusDp, 200));
        return selector;
    }

    /**
     * 用指定颜色给 ImageView 着色（SRC_IN）
     */
    public static void tintImage(ImageView imageView, int skinColor) {
        // SRC_IN fills the image's visible pixels with the color and keeps their alpha.
        if (imageView == null) return;
        imageView.setColorFilter(skinColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * 创建圆角矩形背景 Drawable
     */
    public static GradientDrawable createRoundedBackground(int color, int radiusDp) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        // The color is remapped by SkinManager before use, so the color passed in may not be the
        // one drawn.
        drawable.setColor(SkinManager.remapColor(color));
        drawable.setCornerRadius(dpToPx(radiusDp));
        return drawable;
    }

    /**
     * Vertical two-color gradient from top to bottom, each color remapped like in
     * createRoundedBackground.
     */
    public static GradientDrawable createGradientBackground(int startColor, int endColor, int radiusDp) {
        GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{SkinManager.remapColor(startColor), SkinManager.remapColor(endColor)});
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setCornerRadius(dpToPx(radiusDp));
        return drawable;
    }

    /**
     * 创建带描边的圆角 Drawable
     */
    public static GradientDrawable createStrokedBackground(int fillColor, int strokeColor, int strokeWidthDp, int radiusDp) {
        GradientDrawable drawable = createRoundedBackground(fillColor, radiusDp);
        // The stroke is at least 1 px even when the dp value rounds down to zero.
        drawable.setStroke(Math.max(1, dpToPx(strokeWidthDp)), SkinManager.remapColor(strokeColor));
        return drawable;
    }

    /**
     * 创建选中态边框
     */
    public static Drawable createSelectedDrawable(int radiusDp) {
        // Shows a 3dp accent border only when selected, and nothing in any other state.
        StateListDrawable selected = new StateListDrawable();
        selected.addState(STATE_SELECTED, createStrokedBackground(0x00000000, colorAccent, 3, radiusDp));
        selected.addState(STATE_EMPTY, new ColorDrawable(Color.TRANSPARENT));
        return selected;
    }

    /**
     * 沿 parent 链逐层累加 top 偏移，得到 child 相对 ancestor 的 Y 坐标
     */
    public static int getOffsetTopWithin(View child, ViewGroup ancestor) {
        // Adds up getTop() from child up to, but not including, ancestor: a child at top 10 in a
        // parent at top 40 directly inside ancestor gives 50.
        int top = 0;
        View cur = child;
        View anc = ancestor;
        // If ancestor is not in the chain, the loop runs to the root and sums every level; scroll
        // offsets are not included.
        while (cur != null && cur != anc) {
            top += cur.getTop();
            ViewParent parent = cur.getParent();
            cur = (parent instanceof View) ? (View) parent : null;
        }
        return top;
    }

    public static void resetFocusScale(View view) {
        // Only an unfocused view is reset: its animation is stopped and the scale is set back to 1
        // right away.
        if (!view.isFocused()) {
            view.animate()
                    .cancel();
            view.setScaleX(1f);
            view.setScaleY(1f);
        }
    }
}
