/*
 * Shows a full-size cover image that swaps to new content by cross-fading between two stacked
 * ImageView layers. setContent loads into whichever layer is not on screen: the primary URL
 * through Glide first, and on failure or when it is empty, the fallback URL with a blur-and-darken
 * transformation. Glide callbacks are posted back to the view and run only if their token still
 * equals loadToken, so each new setContent or clear() silences every older request. fadeInView
 * starts the fade and records pendingIndex; commitSlot, run at the end of the fade or forced by
 * cancelPending, makes that layer active and clears the other.
 */
package com.zenvaria.fairy.ui.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;

/**
 * 封面大图。
 *
 * 内部维护两个图层（{@link #slots}），切换内容时在两层之间淡入淡出，旧图随即移除。
 */
public class BackdropView extends FrameLayout {

    /** 淡入淡出的动画时长（毫秒）。 */
    private static final int FADE_DURATION_MS = 300;

    /**
     * Both layers fill the view; slots[1] is added second and so draws above slots[0], which is
     * why fadeInView fades differently depending on which index is incoming. Which index is the
     * front layer alternates with each swap.
     */
    private final ImageView[] slots = new ImageView[2];
    /** 当前已经上屏（alpha=1）的图层下标。 */
    private int activeIndex = 0;
    /** 正在淡入但还没完全上去的图层下标；-1 表示没有正在进行的切换。 */
    private int pendingIndex = -1;

    /** 主图加载使用的请求选项。 */
    private RequestOptions primaryOptions;
    /** fallback 路径使用的请求选项。 */
    private RequestOptions fallbackOptions;

    /** 当前 (primary|fallback) 组合，避免重复触发同一份加载。 */
    private String currentKey;
    /** 单调自增的请求号。新请求使此前所有在飞的回调失效。 */
    int loadToken;

    public BackdropView(Context context) {
        super(context);
        initSlots(context);
    }

    public interface OnLoadListener {
        /** true：主图加载成功；false：主图不可用，改走兜底。 */
        void onLoaded(boolean success);
    }

    public BackdropView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initSlots(context);
    }

    public BackdropView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initSlots(context);
    }

    /**
     * Both layers start invisible at alpha 0, so nothing shows until the first fadeInView. The two
     * RequestOptions are built once here and reused by every load.
     */
    private void initSlots(Context context) {
        for (int i = 0; i < slots.length; i++) {
            ImageView slot = new ImageView(context);
            slot.setScaleType(ImageView.ScaleType.CENTER_CROP);
            slot.setVisibility(INVISIBLE);
            slot.setAlpha(0f);
            addView(slot, new LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            slots[i] = slot;
        }
        primaryOptions = ImageViewUtils.buildRequestOptions(context);
        fallbackOptions = RequestOptions.bitmapTransform(new BlurDarkenTransformation());
    }

    /**
     * 设置 primary 与 fallback，并加载到后台图层 → 加载完成后 cross-fade。
     *
     * @param primaryImageUrl  优先尝试加载的图，可空。
     * @param fallbackImageUrl 主图不可用时的兜底图，可空。
     * @param listener         加载结果通知，可空。
     */
    public void setContent(@Nullable String primaryImageUrl,
                           @Nullable String fallbackImageUrl,
                           @Nullable final OnLoadListener listener) {
        // Null and empty map to the same text, and the newline keeps the two parts apart; for
        // example ("a", null) gives "a\n" and (null, "a") gives "\na".
        String key = (primaryImageUrl == null ? "" : primaryImageUrl)
                + '\n' + (fallbackImageUrl == null ? "" : fallbackImageUrl);
        // A repeated pair is ignored even if its earlier load failed or is still running; clear()
        // sets currentKey to null so the same pair can load again.
        if (key.equals(currentKey)) return;
        currentKey = key;

        // Every listener created below captures this token; a later setContent or clear() bumps
        // loadToken, and their posted runnables then do nothing.
        int token = ++loadToken;
        // Must run before backIndex is computed, because committing a pending fade can change
        // activeIndex.
        cancelPending();

        // 始终加载到后台图层（=当前未上屏的那一层）。
        final int backIndex = 1 - activeIndex;
        final ImageView back = slots[backIndex];
        back.animate().cancel();
        // The incoming image stays hidden at alpha 0 while Glide fills this layer, so the current
        // front layer keeps showing until fadeInView runs.
        back.setAlpha(0f);

        // With no primary URL the call goes straight to the fallback path, which also reports
        // onLoaded(false) to the listener.
        if (TextUtils.isEmpty(primaryImageUrl)) {
            loadInto(token, back, fallbackImageUrl, listener);
            return;
        }
        Glide.with(back)
                .load(primaryImageUrl)
                .apply(primaryOptions)
                .listener(new ImageLoadListener(this, token, back, fallbackImageUrl,
                        listener)).into(back);
    }

    /**
     * 兜底图的二段加载；先以 false 通知 listener。
     */
    void loadInto(int token, final ImageView back, @Nullable String url,
                  @Nullable final OnLoadListener listener) {
        // Reached either directly from setContent or through RetryLoadRunnable after a primary
        // failure; a stale token stops both the listener call and the fallback load.
        if (token != loadToken) return;
        // 主图不可用：通知调用方。
        if (listener != null) listener.onLoaded(false);
        // With no fallback URL the incoming layer is emptied and the current image fades away,
        // leaving the view blank.
        if (TextUtils.isEmpty(url)) {
            // 没有兜底 URL：清空后台图层并淡出当前图层。
            com.bumptech.glide.Glide.with(back).clear(back);
            fadeOutActive();
            return;
        }
        // The fallback goes into the same back layer the primary used, with the blur-and-darken
        // options built in initSlots.
        com.bumptech.glide.Glide.with(back)
                .load(url)
                .apply(fallbackOptions)
                .listener(new FallbackLoadListener(this, token, back)).into(back);
    }

    /**
     * 取消正在进行的 cross-fade：将目标图层立即提交为 active（alpha=1）。
     */
    private void cancelPending() {
        // pendingIndex is -1 when no fade is in progress, so there is nothing to commit.
        if (pendingIndex < 0) return;
        // Cancelling the animators also drops their end actions, so commitSlot is called here
        // directly; it snaps the new layer to alpha 1 and hides the old one from whatever mid-fade
        // alpha they had.
        slots[0].animate().cancel();
        slots[1].animate().cancel();
        commitSlot(pendingIndex);
    }

    /**
     * 清空内容：清掉未上屏的图层，并淡出当前图层。
     */
    public void clear() {
        // Setting currentKey to null lets a following setContent with the previous pair load again
        // instead of being ignored.
        currentKey = null;
        // Bumping the token without starting a new load makes every in-flight primary or fallback
        // callback do nothing.
        loadToken++;
        cancelPending();
        ImageView back = slots[1 - activeIndex];
        com.bumptech.glide.Glide.with(back).clear(back);
        back.setVisibility(INVISIBLE);
        fadeOutActive();
    }

    @Override
    protected void onDetachedFromWindow() {
        for (ImageView slot : slots) {
            slot.animate().cancel();
        }
        // Pending state is dropped without calling commitSlot, so the layers keep whatever alpha
        // and visibility the cancelled fade left them with.
        pendingIndex = -1;
        super.onDetachedFromWindow();
    }

    /**
     * 把 {@code slot} 作为新图上屏。若该图层已是 active 且没有进行中的切换，直接返回。
     */
    final void fadeInView(final ImageView slot) {
        // A layer that is already the front one with no fade running needs nothing; this can only
        // happen when the incoming layer equals activeIndex.
        final int slotIndex = slotIndexOf(slot);
        if (slotIndex == activeIndex && pendingIndex < 0) {
            // 同一层、已经是 active 且无 pending：什么都不用做，图已经在前景。
            return;
        }
        // Recorded before the fade starts so that cancelPending, or a later commitSlot for another
        // index, can tell which layer is on its way in.
        pendingIndex = slotIndex;

        // 新图在下层（0）而上层（1）可见时：新图直接置为不透明，改为淡出上层。
        ImageView fadeOutTarget = slot;
        float endAlpha = 1f;
        // Example: activeIndex is 1 and the new image is in slot 0, beneath the visible slot 1.
        // Fading slot 0 in would be hidden under slot 1, so slot 0 is set fully opaque and slot 1
        // is faded from its alpha to 0 instead, revealing it. When the new image is in slot 1, it
        // is drawn on top and simply fades from 0 to 1.
        if (slotIndex != 1 && slots[1].getVisibility() == VISIBLE) {
            fadeOutTarget = slots[1];
            slot.animate().cancel();
            slot.setAlpha(1f);
            endAlpha = 0f;
        }

        slot.setVisibility(VISIBLE);
        fadeOutTarget.animate().cancel();
        // Whichever layer moves, the end action commits slotIndex, so the incoming layer is the
        // one made active.
        fadeOutTarget.animate()
                .alpha(endAlpha)
                .setDuration(FADE_DURATION_MS)
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        commitSlot(slotIndex);
                    }
                })
                .start();
    }

    /**
     * 把当前上屏层平滑淡出到 alpha=0，并 clear 掉以释放 Glide request。
     */
    final void fadeOutActive() {
        final ImageView active = slots[activeIndex];
        // An already hidden layer, for example after an earlier fade-out, is left alone.
        if (active.getVisibility() != VISIBLE) return;
        active.animate().cancel();
        active.animate()
                .alpha(0f)
                .setDuration(FADE_DURATION_MS)
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        // If a swap made another layer active during the fade, this layer is no
                        // longer the front one and is left to commitSlot.
                        if (active != slots[activeIndex]) return;
                        if (active.getAlpha() > 0f) return; // 期间被 pending 切换提权
                        active.setVisibility(INVISIBLE);
                        com.bumptech.glide.Glide.with(active).clear(active);
                    }
                })
                .start();
    }

    /**
     * 动画结束后的收尾：把目标图层正式提权并清空旧层。
     */
    private void commitSlot(int newIndex) {
        // A fade whose pending index was replaced, or reset to -1 on detach, must not promote its
        // layer.
        if (pendingIndex != newIndex) return; // animation 被更新的 pending 抢走了
        pendingIndex = -1;
        int oldIndex = activeIndex;
        activeIndex = newIndex;
        // Needed because cancelPending may commit in the middle of a fade, when the new layer is
        // not yet at full alpha.
        slots[newIndex].setAlpha(1f);
        // 清掉旧图层，释放 Glide request。
        if (oldIndex != newIndex) {
            ImageView old = slots[oldIndex];
            old.animate().cancel();
            old.setAlpha(0f);
            old.setVisibility(INVISIBLE);
            com.bumptech.glide.Glide.with(old).clear(old);
        }
    }

    private int slotIndexOf(ImageView slot) {
        // Any view other than slots[0] maps to 1.
        return slot == slots[0] ? 0 : 1;
    }

    /**
     * 主图加载结果：
     * - 成功：通知 listener，并在主线程上淡入该层；
     * - 失败：在同一层启动兜底加载。
     */
    class ImageLoadListener implements RequestListener<Drawable> {
        final BackdropView backdrop;
        final int token;
        final ImageView target;
        final String fallbackUrl;
        final OnLoadListener listener;

        ImageLoadListener(BackdropView backdrop, int token, ImageView target,
                          @Nullable String fallbackUrl,
                          @Nullable OnLoadListener listener) {
            this.backdrop = backdrop;
            this.token = token;
            this.target = target;
            this.fallbackUrl = fallbackUrl;
            this.listener = listener;
        }

        @Override
        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target,
                                       DataSource dataSource, boolean isFirstResource) {
            // Returning false lets Glide put the drawable into the layer, which is still at alpha
            // 0; the fade itself is posted to run on the view's thread.
            backdrop.post(new NotifyLoadedRunnable(this));
            return false;
        }

        @Override
        public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target,
                                    boolean isFirstResource) {
            // Returning true tells Glide the failure is handled, so the target's own failure
            // handling is skipped and the posted retry loads the fallback into the same layer.
            backdrop.post(new RetryLoadRunnable(this));
            return true;
        }

        class RetryLoadRunnable implements Runnable {
            final ImageLoadListener owner;

            RetryLoadRunnable(ImageLoadListener owner) {
                this.owner = owner;
            }

            @Override
            public void run() {
                owner.backdrop.loadInto(owner.token, owner.target, owner.fallbackUrl,
                        owner.listener);
            }
        }

        class NotifyLoadedRunnable implements Runnable {
            final ImageLoadListener owner;

            NotifyLoadedRunnable(ImageLoadListener owner) {
                this.owner = owner;
            }

            @Override
            public void run() {
                // 内容已过期（切源 / 已 clear）：忽略。
                if (owner.token != owner.backdrop.loadToken) return;
                // The token check comes first, so the listener hears true only for the request
                // that is still current.
                if (owner.listener != null) owner.listener.onLoaded(true);
                // 成功 → 淡入该层。
                owner.backdrop.fadeInView(owner.target);
            }
        }
    }

    /**
     * fallback 加载结果：成功 → 淡入该层；失败 → 淡出当前上屏图层。
     */
    class FallbackLoadListener implements RequestListener<Drawable> {
        final BackdropView backdrop;
        final int token;
        final ImageView target;

        FallbackLoadListener(BackdropView backdrop, int token, ImageView target) {
            this.backdrop = backdrop;
            this.token = token;
            this.target = target;
        }

        @Override
        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target,
                                       DataSource dataSource, boolean isFirstResource) {
            backdrop.post(new ShowIfCurrentRunnable(this));
            return false;
        }

        @Override
        public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target,
                                    boolean isFirstResource) {
            backdrop.post(new HideIfCurrentRunnable(this));
            // Returning false leaves Glide's normal failure handling for the target in place; the
            // posted runnable then fades the current image out.
            return false;
        }

        class ShowIfCurrentRunnable implements Runnable {
            final FallbackLoadListener owner;

            ShowIfCurrentRunnable(FallbackLoadListener owner) {
                this.owner = owner;
            }

            @Override
            public void run() {
                // A stale fallback result is dropped, so it can neither fade in nor affect the
                // newer request.
                if (owner.token == owner.backdrop.loadToken) {
                    owner.backdrop.fadeInView(owner.target);
                }
            }
        }

        class HideIfCurrentRunnable implements Runnable {
            final FallbackLoadListener owner;

            HideIfCurrentRunnable(FallbackLoadListener owner) {
                this.owner = owner;
            }

            @Override
            public void run() {
                // fallback 也失败：淡出当前上屏图层。
                if (owner.token == owner.backdrop.loadToken) {
                    owner.backdrop.fadeOutActive();
                }
            }
        }
    }
}
