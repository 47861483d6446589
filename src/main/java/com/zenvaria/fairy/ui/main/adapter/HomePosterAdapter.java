/*
 * Feeds a RecyclerView row of movie cards, each drawn as a portrait poster or a landscape card,
 * with an optional trailing "more" card after them. Data comes in through setItems, which keeps
 * MediaItem wrappers in items and their movieInfo in the parallel entities list, or through
 * setEntitiesLimited, which fills only entities and sets items to null. getItemViewType picks the
 * landscape layout when showAll is set or a MediaItem exists at that position. Holders fix their
 * size once, when they are created, from cardWidth. Click, focus and long-click events go back
 * through the adapter, which checks the position before calling the listeners.
 */
package com.zenvaria.fairy.ui.main.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenvaria.dal.entity.MovieInfo;
import com.zenvaria.fairy.ui.main.MediaItem;
import com.zenvaria.fairy.ui.widget.ImageViewUtils;
import com.zenvaria.fairy.util.MediaFeatures;
import com.newsunshine.turbo.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class HomePosterAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /** 竖版海报卡片默认宽度。 */
    public static final int CARD_WIDTH = 192;
    /**
     * Used as the portrait frame height in dp when cardWidth is not positive (see posterHeight),
     * not as a width.
     */
    private static final int POSTER_LANDSCAPE_WIDTH_MAX = 280;
    /** 横版卡片宽度。 */
    public static final int LANDSCAPE_WIDTH = 396;
    /**
     * Frame height in dp of a landscape card; the more card also uses it when the first card is
     * landscape.
     */
    private static final int LANDSCAPE_FRAME_HEIGHT = 230;
    /**
     * View types: TYPE_MORE is only ever returned for the single position after the last entity.
     */
    private static final int TYPE_ITEM = 0;
    private static final int TYPE_MORE = 1;
    private static final int TYPE_LANDSCAPE = 2;
    private static final int CORNER_RADIUS = 12;

    /**
     * Holds one entry per real card, never the more card; when items is non-null, index i here and
     * in items describe the same card.
     */
    private final List<MovieInfo> entities = new ArrayList<>();
    private OnItemActionListener listener;
    private OnItemLongClickListener longClickListener;
    /**
     * Null after setEntitiesLimited, which makes getItem return null, so cards fall back to
     * portrait unless showAll is set.
     */
    private List<MediaItem> items;
    /**
     * An opaque value that the adapter only stores and returns.
     */
    private Object extra;
    /**
     * Zero or negative means CARD_WIDTH and the fixed default height are used.
     */
    private int cardWidth;
    private boolean showAll;
    /**
     * setShowMore does not notify, so a change only shows after the next data change or notify.
     */
    private boolean showMore;

    /**
     * Shared by every more card; poster holders install their own listener, which also reports
     * focus.
     */
    private static final View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View view, boolean hasFocus) {
            ImageViewUtils.animateFocusScale(view, hasFocus);
        }
    };

    public HomePosterAdapter() {
        // Stable ids depend on getItemId below giving each position a distinct id.
        setHasStableIds(true);
    }

    /**
     * Skips null wrappers and wrappers without movieInfo, so entities and items stay the same
     * length and aligned; null input clears the row.
     */
    public void setItems(List<MediaItem> items) {
        entities.clear();
        this.items = new ArrayList<>();
        if (items != null) {
            for (MediaItem item : items) {
                if (item == null || item.movieInfo == null) continue;
                entities.add(item.movieInfo);
                this.items.add(item);
            }
        }
        notifyDataSetChanged();
    }

    public void setListener(OnItemActionListener listener) {
        this.listener = listener;
    }

    /** 直接设置条目数据，不经 {@link MediaItem} 包装；limit 大于 0 时最多保留 limit 条。 */
    public void setEntitiesLimited(List<MovieInfo> src, int limit) {
        entities.clear();
        // With no wrappers, hasPoster only returns true when showAll is set.
        this.items = null;
        if (src != null) {
            for (MovieInfo e : src) {
                if (e == null) continue;
                entities.add(e);
                // The check runs after each add, so a limit of 3 keeps the first three non-null
                // entries; a limit of 0 or less keeps them all.
                if (limit > 0 && entities.size() >= limit) break;
            }
        }
        notifyDataSetChanged();
    }

    public void setLongClickListener(OnItemLongClickListener listener) {
        this.longClickListener = listener;
    }

    @Override
    public int getItemCount() {
        // The more card is counted only when showMore is set and at least one entity exists, so 5
        // entities with showMore give 6 items, and 0 entities give 0.
        return entities.size() + (showMore && !entities.isEmpty() ? 1 : 0);
    }

    /** 覆盖默认 {@link #CARD_WIDTH}，需在创建卡片之前调用。 */
    public void setCardWidth(int width) {
        this.cardWidth = width;
    }

    @Override
    public long getItemId(int position) {
        // The more card gets Long.MAX_VALUE. For real cards, id 5 at position 2 gives 5 * 65536 +
        // 2 = 327682; the position part wraps after 65535.
        if (position >= entities.size()) return Long.MAX_VALUE;
        // 高位为条目 id，低 16 位为位置。
        return ((long) entities.get(position).getId()) << 16 | (position & 0xFFFF);
    }

    public void setShowMore(boolean showMore) {
        this.showMore = showMore;
    }

    @Override
    public int getItemViewType(int position) {
        // Every position past the entities is the more card; otherwise the layout depends on
        // hasPoster.
        if (position >= entities.size()) return TYPE_MORE;
        return hasPoster(position) ? TYPE_LANDSCAPE : TYPE_ITEM;
    }

    public void setExtra(Object extra) {
        this.extra = extra;
    }

    /**
     * Returns null for the more position, for out-of-range positions, and whenever items is null.
     */
    public MediaItem getItem(int position) {
        return items == null || position < 0 || position >= items.size() ? null : items.get(position);
    }

    public MovieInfo getEntity(int position) {
        return position < 0 || position >= entities.size() ? null : entities.get(position);
    }

    public int getEntityCount() {
        return entities.size();
    }

    public Object getExtra() {
        return extra;
    }

    /**
     * Rebinds only on an actual change, because the flag switches the layout of every card.
     */
    public void setShowAll(boolean showAll) {
        if (showAll != this.showAll) {
            this.showAll = showAll;
            notifyDataSetChanged();
        }
    }

    /** 强制横版或该位置带观看记录时使用横版卡片。 */
    private boolean hasPoster(int position) {
        return showAll || getItem(position) != null;
    }

    /**
     * Width in dp of a portrait card.
     */
    private int posterWidth() {
        return cardWidth > 0 ? cardWidth : CARD_WIDTH;
    }

    /**
     * Keeps a 2:3 frame inside a 16 dp margin. With cardWidth 200 the frame is 184 wide and 184 *
     * 3 / 2 + 16 = 292 dp tall; with 192 it gives 280, the same as the unset default.
     */
    private int posterHeight() {
        if (cardWidth <= 0) return POSTER_LANDSCAPE_WIDTH_MAX;
        int frameWidth = cardWidth - 16;
        return frameWidth * 3 / 2 + 16;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // Each view type inflates its own layout, and PosterViewHolder is told whether it got the
        // landscape one.
        if (viewType == TYPE_MORE) {
            return new MoreViewHolder(inflater.inflate(R.layout.view_home_more, parent, false));
        }
        if (viewType == TYPE_LANDSCAPE) {
            return new PosterViewHolder(inflater.inflate(R.layout.view_home_landscape, parent, false), true);
        }
        return new PosterViewHolder(inflater.inflate(R.layout.view_home_poster, parent, false), false);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // A poster holder only reaches here for positions below entities.size(). The more card
        // copies the layout of position 0 so that its height matches the first card.
        if (holder instanceof PosterViewHolder) {
            ((PosterViewHolder) holder).bind(entities.get(position), getItem(position));
        } else if (holder instanceof MoreViewHolder) {
            ((MoreViewHolder) holder).bind(!entities.isEmpty() && hasPoster(0));
        }
    }

    /**
     * Holds the trailing more card; its width is always CARD_WIDTH, whatever cardWidth is set to.
     */
    class MoreViewHolder extends RecyclerView.ViewHolder {
        final View frame;

        MoreViewHolder(View itemView) {
            super(itemView);
            itemView.getLayoutParams().width = ImageViewUtils.dpToPx(CARD_WIDTH);
            frame = itemView.findViewById(R.id.home_more_frame);
            View card = itemView.findViewById(R.id.home_more_card);
            card.setBackgroundDrawable(ImageViewUtils.createGradientBackground(
                    ImageViewUtils.colorOutline, ImageViewUtils.colorSurfaceAlt, CORNER_RADIUS));
            View focusView = itemView.findViewById(R.id.home_more_focus);
            focusView.setBackgroundDrawable(ImageViewUtils.createFocusDrawable(CORNER_RADIUS));
            ImageView icon = (ImageView) itemView.findViewById(R.id.home_more_icon);
            ImageViewUtils.tintImage(icon, ImageViewUtils.colorAccent);
            itemView.setOnFocusChangeListener(focusListener);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Goes through the adapter, which turns any position past the entities into
                    // onMoreClicked.
                    getAdapter().onItemClicked(MoreViewHolder.this);
                }
            });
        }

        void bind(boolean posterMode) {
            // Resets the focus scale on the reused view before it is resized.
            ImageViewUtils.resetFocusScale(itemView);
            // 230 matches a landscape frame, and posterHeight matches a portrait frame at the
            // current card width.
            int h = ImageViewUtils.dpToPx(posterMode ? LANDSCAPE_FRAME_HEIGHT : posterHeight());
            View f = frame;
            // Changes the height and requests a layout only when the height differs, so repeated
            // binds do not cause extra layout passes.
            if (f.getLayoutParams().height != h) {
                f.getLayoutParams().height = h;
                f.requestLayout();
            }
        }

        final HomePosterAdapter getAdapter() { return HomePosterAdapter.this; }
    }

    /**
     * Wraps one of two layouts. The landscape one leaves the tag and badge fields null, and the
     * portrait one leaves insetView null, so bind and bindBadges must keep to the matching branch.
     */
    class PosterViewHolder extends RecyclerView.ViewHolder {
        final boolean landscape;
        final ImageView poster;
        final TextView newTag;
        final TextView levelTag;
        final TextView audioBadge;
        final TextView subBadge;
        final View progressBar;
        final View progressFill;
        final View progressRest;
        final TextView titleView;
        final TextView subtitleView;
        final ImageView insetView;
        /**
         * Written by bindBadges and compared in the feature callback, so results for a media this
         * holder no longer shows are dropped.
         */
        int mediaId;

        PosterViewHolder(View itemView, boolean landscape) {
            super(itemView);
            this.landscape = landscape;
            View card;
            if (landscape) {
                poster = (ImageView) itemView.findViewById(R.id.home_land_iv);
                newTag = null;
                levelTag = null;
                audioBadge = null;
                subBadge = null;
                progressBar = itemView.findViewById(R.id.home_land_progress);
                progressFill = itemView.findViewById(R.id.home_land_progress_fill);
                progressRest = itemView.findViewById(R.id.home_land_progress_rest);
                titleView = (TextView) itemView.findViewById(R.id.home_land_title);
                subtitleView = (TextView) itemView.findViewById(R.id.home_land_sub);
                card = itemView.findViewById(R.id.home_land_focus);
                // The landscape width is fixed at LANDSCAPE_WIDTH and ignores cardWidth.
                itemView.getLayoutParams().width = ImageViewUtils.dpToPx(HomePosterAdapter.LANDSCAPE_WIDTH);
                itemView.findViewById(R.id.home_land_frame).getLayoutParams().height = ImageViewUtils.dpToPx(HomePosterAdapter.LANDSCAPE_FRAME_HEIGHT);
                insetView = (ImageView) itemView.findViewById(R.id.home_land_inset);
                // The inset is two thirds as wide as it is tall; if dpToPx(170) returns 340, the
                // width is 340 * 2 / 3 = 226 px.
                int insetH = ImageViewUtils.dpToPx(170);
                FrameLayout.LayoutParams il = (FrameLayout.LayoutParams) insetView.getLayoutParams();
                il.height = insetH;
                il.width = insetH * 2 / 3;
                il.leftMargin = ImageViewUtils.dpToPx(30);
                insetView.setLayoutParams(il);
            } else {
                poster = (ImageView) itemView.findViewById(R.id.home_poster_iv);
                insetView = null;
                newTag = (TextView) itemView.findViewById(R.id.home_poster_tag_new);
                levelTag = (TextView) itemView.findViewById(R.id.home_poster_tag_level);
                audioBadge = (TextView) itemView.findViewById(R.id.home_poster_badge_audio);
                subBadge = (TextView) itemView.findViewById(R.id.home_poster_badge_sub);
                // 0xB3000000 is ARGB black at alpha 0xB3, about 70% opaque.
                audioBadge.setBackgroundDrawable(ImageViewUtils.createRoundedBackground(0xB3000000, 6));
                subBadge.setBackgroundDrawable(ImageViewUtils.createRoundedBackground(0xB3000000, 6));
                progressBar = itemView.findViewById(R.id.home_poster_progress);
                progressFill = itemView.findViewById(R.id.home_poster_progress_fill);
                progressRest = itemView.findViewById(R.id.home_poster_progress_rest);
                titleView = (TextView) itemView.findViewById(R.id.home_poster_title);
                subtitleView = (TextView) itemView.findViewById(R.id.home_poster_sub);
                card = itemView.findViewById(R.id.home_poster_focus);
                // The portrait size is read from cardWidth only here, so setCardWidth has no
                // effect on holders that already exist.
                itemView.getLayoutParams().width = ImageViewUtils.dpToPx(posterWidth());
                itemView.findViewById(R.id.home_poster_frame).getLayoutParams().height = ImageViewUtils.dpToPx(posterHeight());
                newTag.setBackgroundDrawable(ImageViewUtils.createRoundedBackground(0xFFE5484D, 6));
                levelTag.setBackgroundDrawable(ImageViewUtils.createRoundedBackground(0xFF2F6FEB, 6));
            }
            card.setBackgroundDrawable(ImageViewUtils.createFocusDrawable(CORNER_RADIUS));
            // Besides the scale animation, gaining focus is reported through the adapter, which
            // passes on only positions of real entities.
            itemView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean hasFocus) {
                    ImageViewUtils.animateFocusScale(view, hasFocus);
                    if (hasFocus) getAdapter().onItemFocused(PosterViewHolder.this);
                }
            });
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getAdapter().onItemClicked(PosterViewHolder.this);
                }
            });
            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // Returns true, which consumes the long click, only when a listener exists,
                    // the position is valid (not -1) and is a real entity, and the listener itself
                    // returns true.
                    int position = getAdapterPosition();
                    return longClickListener != null
                            && position != -1
                            && position < entities.size()
                            && longClickListener.onItemLongClick(HomePosterAdapter.this, position);
                }
            });
        }

        void bind(MovieInfo entity, MediaItem media) {
            Context context = itemView.getContext();
            // Clears any focus scale left on the reused view before the new content is drawn.
            ImageViewUtils.resetFocusScale(itemView);
            String name = entity.getLocalizedName();
            titleView.setText(name == null ? "" : name);
            if (landscape) {
                // When a MediaItem exists its posterUrl is preferred over the entity's second logo
                // URL; the first logo URL is passed as well.
                ImageViewUtils.loadImageWithFallback(poster, insetView,
                        media != null ? media.posterUrl : entity.getLogoUrl2(),
                        entity.getLogoUrl(), CORNER_RADIUS);
            } else {
                ImageViewUtils.loadPlaceholder(poster, entity.getLogoUrl(), CORNER_RADIUS);
                String tag = entity.getTag4Name();
                // An empty tag hides the label, and the text is still set, so no stale text
                // remains on a reused holder.
                newTag.setVisibility(TextUtils.isEmpty(tag) ? View.GONE : View.VISIBLE);
                newTag.setText(tag);
                String levelText = entity.getPrimaryTag();
                levelTag.setVisibility(TextUtils.isEmpty(levelText) ? View.GONE : View.VISIBLE);
                levelTag.setText(levelText);
                // Badges exist only in the portrait layout, so they are bound only here.
                bindBadges(this, entity, media);
            }
            CharSequence subtitle = null;
            float progress = -1f;
            // A watched item shows the episode and watch time instead of the rating subtitle.
            // Progress stays -1, so no bar is drawn, unless there is more than one episode;
            // episodeIndex 2 of 10 gives 3 / 10 = 0.3, capped at 1.
            if (media != null && media.hasProgress()) {
                String episode = episodeLabel(context, media);
                String watchedAt = context.getString(R.string.home_ui_watched_at,
                        ImageViewUtils.formatDuration(media.watchedSeconds));
                subtitle = episode != null ? episode + "  ·  " + watchedAt : watchedAt;
                if (media.totalEpisodes > 1) {
                    progress = Math.min(1f, (float) (media.episodeIndex + 1) / media.totalEpisodes);
                }
            }
            // Items with no watch progress fall back to the rating and status text.
            if (subtitle == null) subtitle = buildSubtitle(context, entity);
            subtitleView.setText(subtitle);
            // INVISIBLE rather than GONE keeps the row's space, so cards with and without
            // subtitles keep the same height.
            subtitleView.setVisibility(TextUtils.isEmpty(subtitle) ? View.INVISIBLE : View.VISIBLE);
            // The default of -1 and a progress of 0 (for example, index -1) both hide the bar.
            if (progress > 0) {
                progressBar.setVisibility(View.VISIBLE);
                LinearLayout.LayoutParams fill = (LinearLayout.LayoutParams) progressFill.getLayoutParams();
                // The fill and rest weights add up to 1, so 0.3 gives 30% filled and 70% empty.
                fill.weight = progress;
                LinearLayout.LayoutParams rest = (LinearLayout.LayoutParams) progressRest.getLayoutParams();
                rest.weight = 1f - progress;
                // A layout pass is requested because changing the weights alone does not resize
                // the views.
                progressFill.requestLayout();
            } else {
                progressBar.setVisibility(View.GONE);
            }
        }

        final HomePosterAdapter getAdapter() { return HomePosterAdapter.this; }
    }

    /**
     * Hides both badges first so a reused holder shows none of its old ones. Items with watch
     * progress keep them hidden, flags known on the entity are applied at once, and otherwise
     * MediaFeatures is asked by media id.
     */
    private void bindBadges(PosterViewHolder holder, MovieInfo entity, MediaItem media) {
        holder.audioBadge.setVisibility(View.GONE);
        holder.subBadge.setVisibility(View.GONE);
        // The id comes from the MediaItem if present, then the entity's demand id if positive,
        // then the entity id.
        int mediaId = media != null ? media.mediaId
                : entity.getDemandId() > 0 ? entity.getDemandId() : entity.getId();
        holder.mediaId = mediaId;
        if (media != null && media.hasProgress()) return;
        if (entity.hasMultipleAudioTracks() || entity.hasSubtitles()) {
            holder.audioBadge.setVisibility(entity.hasMultipleAudioTracks() ? View.VISIBLE : View.GONE);
            holder.subBadge.setVisibility(entity.hasSubtitles() ? View.VISIBLE : View.GONE);
            return;
        }
        // The answer may arrive after the holder is bound to another card; the mediaId check drops
        // such answers.
        MediaFeatures.requestFeatures(mediaId, new MediaFeatures.MediaFeatureListener() {
            @Override
            public void onFeaturesLoaded(int id, boolean multiAudio, boolean hasSub) {
                if (holder.mediaId != id) return;
                holder.audioBadge.setVisibility(multiAudio ? View.VISIBLE : View.GONE);
                holder.subBadge.setVisibility(hasSub ? View.VISIBLE : View.GONE);
            }
        });
    }

    /**
     * Builds "★ score  ·  status", leaving out either part when it is empty; with neither part it
     * returns an empty builder, which bind shows as INVISIBLE. A score of 7.86 becomes "★ 7.9" in
     * the accent color.
     */
    public static CharSequence buildSubtitle(Context context, MovieInfo entity) {
        SpannableStringBuilder builder = new SpannableStringBuilder();
        double score = entity.getScore();
        if (score > 0) {
            // Locale.US keeps the decimal point as a dot whatever the device locale is.
            String scoreText = "★ " + String.format(Locale.US, "%.1f", score);
            builder.append(scoreText);
            builder.setSpan(new ForegroundColorSpan(ImageViewUtils.colorAccent),
                    0, scoreText.length(), android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        String range = entity.getMaxSelectionName();
        String status;
        // An ending value of 1 wins; otherwise a numeric range such as "12" is wrapped in the
        // updated-to string, a non-numeric range is shown as is, and tag names are the last
        // fallback.
        if (entity.getEnding() == 1) {
            status = context.getString(R.string.home_ui_completed);
        } else if (!TextUtils.isEmpty(range)) {
            status = ImageViewUtils.isNumeric(range) ? context.getString(R.string.home_ui_updated_to, range) : range;
        } else {
            status = entity.getTagNames();
        }
        if (!TextUtils.isEmpty(status)) {
            if (builder.length() > 0) builder.append("  ·  ");
            builder.append(status);
        }
        return builder;
    }

    /**
     * Returns null for single-episode items and for items with an unknown (negative) total still
     * at the first index. Otherwise it uses the stored label or the 1-based index, so index 4 with
     * no label gives "5", which is wrapped in the episode string because it is numeric.
     */
    static String episodeLabel(Context context, MediaItem media) {
        if (media.totalEpisodes == 1 || (media.totalEpisodes < 0 && media.episodeIndex <= 0)) return null;
        String label = !TextUtils.isEmpty(media.episodeLabel)
                ? media.episodeLabel : String.valueOf(media.episodeIndex + 1);
        return ImageViewUtils.isNumeric(label) ? context.getString(R.string.home_ui_episode_num, label) : label;
    }

    /**
     * Positions of -1 are ignored, and any position at or past entities.size() is the more card.
     */
    private void onItemClicked(RecyclerView.ViewHolder holder) {
        int position = holder.getAdapterPosition();
        if (listener == null || position == -1) return;
        if (position >= entities.size()) {
            listener.onMoreClicked(this);
        } else {
            listener.onItemClicked(this, position);
        }
    }

    /**
     * Only positions of real entities are reported, so focus on the more card never reaches the
     * listener.
     */
    private void onItemFocused(RecyclerView.ViewHolder holder) {
        int position = holder.getAdapterPosition();
        if (listener != null && position != -1 && position < entities.size()) {
            listener.onItemFocused(this, position);
        }
    }

    /**
     * Every position passed to these callbacks indexes entities and getEntity.
     */
    public interface OnItemActionListener {
        void onItemClicked(HomePosterAdapter adapter, int position);

        void onItemFocused(HomePosterAdapter adapter, int position);

        void onMoreClicked(HomePosterAdapter adapter);
    }

    /**
     * Returning true marks the long click as consumed.
     */
    public interface OnItemLongClickListener {
        boolean onItemLongClick(HomePosterAdapter adapter, int position);
    }
}
