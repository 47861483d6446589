/*
 * Feeds a RecyclerView row of fixed-size tiles, each showing an icon resource, a remote image
 * loaded with Glide, or a large text label, with an optional trailing "more" card. Callers fill
 * the row with setTiles. setShowMore does not notify, so the flag takes effect on the next data
 * change. Tile holders report focus and clicks with their adapter position, ignoring -1 and
 * positions beyond the tiles, while the more card reports onMoreClicked. Item ids are the
 * positions themselves, with Long.MAX_VALUE for the more card.
 */
package com.zenvaria.fairy.ui.main.adapter;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.zenvaria.fairy.ui.widget.ImageViewUtils;
import com.newsunshine.turbo.R;

import java.util.ArrayList;
import java.util.List;

public class HomeTileAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Tile width and frame height in dp; the more card reuses the height.
     */
    public static final int TILE_WIDTH = 300;
    public static final int TILE_HEIGHT = 176;
    private static final int VIEW_TYPE_TILE = 0;
    private static final int VIEW_TYPE_MORE = 1;
    private static final int CORNER_RADIUS = 12;

    /**
     * An immutable tile. bind picks its mode in order: a non-zero iconRes wins, then a non-empty
     * imageUrl, otherwise the text fields.
     */
    public static class TileItem {
        public final String title;
        public final String imageUrl;
        /**
         * bigText, smallText and highlight only show when the tile has neither an icon nor an
         * image URL.
         */
        public final String bigText;
        public final String smallText;
        public final boolean highlight;
        /** 贴图 tile：资源 id（0 表示用 {@link #imageUrl} 或大字标签）。 */
        public final int iconRes;
        /**
         * Opaque caller data that the adapter never reads.
         */
        public final Object tag;

        /**
         * Sets iconRes to 0, so the tile shows its image or its text.
         */
        public TileItem(String title, String imageUrl, String bigText, String smallText, boolean highlight, Object tag) {
            this.title = title;
            this.imageUrl = imageUrl;
            this.bigText = bigText;
            this.smallText = smallText;
            this.highlight = highlight;
            this.iconRes = 0;
            this.tag = tag;
        }

        /** 贴图 tile：以图标资源显示。 */
        public TileItem(String title, int iconRes, Object tag) {
            this.title = title;
            this.imageUrl = null;
            this.bigText = null;
            this.smallText = null;
            this.highlight = false;
            this.iconRes = iconRes;
            this.tag = tag;
        }
    }

    public interface OnTileEventListener {
        void onTileClicked(HomeTileAdapter adapter, int position);

        void onTileFocused(HomeTileAdapter adapter, int position);

        void onMoreClicked(HomeTileAdapter adapter);
    }

    /**
     * Shared by every more card, which only animates on focus and reports nothing.
     */
    private static final View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View view, boolean hasFocus) {
            ImageViewUtils.animateFocusScale(view, hasFocus);
        }
    };

    private final List<TileItem> tiles = new ArrayList<>();
    private OnTileEventListener listener;
    private Object extra;
    /**
     * Changing this calls no notify method, so the row only changes on the next setTiles or
     * notify.
     */
    private boolean showMore;

    public HomeTileAdapter() {
        setHasStableIds(true);
    }

    /**
     * Null tiles are skipped, so tile positions count only real entries; null input clears the
     * row.
     */
    public void setTiles(List<TileItem> items) {
        tiles.clear();
        if (items != null) {
            for (TileItem tile : items) {
                if (tile != null) tiles.add(tile);
            }
        }
        notifyDataSetChanged();
    }

    public void setListener(OnTileEventListener listener) {
        this.listener = listener;
    }

    public void setShowMore(boolean showMore) {
        this.showMore = showMore;
    }

    public void setExtra(Object extra) {
        this.extra = extra;
    }

    public Object getExtra() {
        return extra;
    }

    public TileItem getTile(int position) {
        return position < 0 || position >= tiles.size() ? null : tiles.get(position);
    }

    public int getTileCount() {
        return tiles.size();
    }

    @Override
    public int getItemCount() {
        // Adds the more card only when showMore is set and at least one tile exists.
        return tiles.size() + (showMore && !tiles.isEmpty() ? 1 : 0);
    }

    @Override
    public long getItemId(int position) {
        // Ids equal positions, so replacing a tile at the same position keeps its id.
        return position >= tiles.size() ? Long.MAX_VALUE : position;
    }

    @Override
    public int getItemViewType(int position) {
        return position >= tiles.size() ? VIEW_TYPE_MORE : VIEW_TYPE_TILE;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Resets the focus scale for both holder types before binding; the more holder needs
        // nothing else.
        ImageViewUtils.resetFocusScale(holder.itemView);
        if (holder instanceof TileViewHolder) {
            ((TileViewHolder) holder).bind(tiles.get(position));
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == VIEW_TYPE_MORE) {
            return new MoreTileViewHolder(inflater.inflate(R.layout.view_home_more, parent, false));
        }
        return new TileViewHolder(inflater.inflate(R.layout.view_home_tile, parent, false));
    }

    class TileViewHolder extends RecyclerView.ViewHolder {
        final ImageView logo;
        final View textBox;
        final TextView bigView;
        final TextView smallView;
        final TextView titleView;

        TileViewHolder(View itemView) {
            super(itemView);
            logo = (ImageView) itemView.findViewById(R.id.home_tile_logo);
            textBox = itemView.findViewById(R.id.home_tile_text_box);
            bigView = (TextView) itemView.findViewById(R.id.home_tile_big);
            smallView = (TextView) itemView.findViewById(R.id.home_tile_small);
            titleView = (TextView) itemView.findViewById(R.id.home_tile_title);
            // Sizes are fixed here once per holder from the dp constants.
            itemView.getLayoutParams().width = ImageViewUtils.dpToPx(TILE_WIDTH);
            itemView.findViewById(R.id.home_tile_frame).getLayoutParams().height = ImageViewUtils.dpToPx(TILE_HEIGHT);
            itemView.findViewById(R.id.home_tile_card).setBackgroundDrawable(
                    ImageViewUtils.createGradientBackground(ImageViewUtils.colorOutline, ImageViewUtils.colorSurfaceAlt, CORNER_RADIUS));
            itemView.findViewById(R.id.home_tile_focus).setBackgroundDrawable(
                    ImageViewUtils.createFocusDrawable(CORNER_RADIUS));
            itemView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    ImageViewUtils.animateFocusScale(v, hasFocus);
                    // Focus is reported only while gaining it, and only for valid tile positions,
                    // never for -1.
                    int position = getAdapterPosition();
                    if (hasFocus && listener != null && position != -1 && position < tiles.size()) {
                        listener.onTileFocused(HomeTileAdapter.this, position);
                    }
                }
            });
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = getAdapterPosition();
                    if (listener != null && position != -1 && position < tiles.size()) {
                        listener.onTileClicked(HomeTileAdapter.this, position);
                    }
                }
            });
        }

        void bind(TileItem item) {
            titleView.setText(item.title == null ? "" : item.title);
            // Holders are reused across modes, so each branch resets the padding, color filter,
            // visibility and Glide request left by the others. In this branch, clearing Glide
            // first cancels a pending URL load that could otherwise replace the icon when it
            // finishes.
            if (item.iconRes != 0) {
                // 贴图 tile：图标居中显示并着白色。
                Glide.with(logo).clear(logo);
                logo.setVisibility(View.VISIBLE);
                textBox.setVisibility(View.GONE);
                int icPad = ImageViewUtils.dpToPx(26);
                // 26 dp of padding above and below shrinks the icon inside the frame; the other
                // branches set it back to 0.
                logo.setPadding(0, icPad, 0, icPad);
                logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
                logo.setImageResource(item.iconRes);
                logo.setColorFilter(0xE6FFFFFF); // 90% 白
            } else if (!TextUtils.isEmpty(item.imageUrl)) {
                logo.setPadding(0, 0, 0, 0);
                logo.clearColorFilter();
                logo.setVisibility(View.VISIBLE);
                textBox.setVisibility(View.GONE);
                // The image is fitted inside the tile and cross-faded in over 200 ms.
                Glide.with(logo).load(item.imageUrl)
                        .apply(new RequestOptions().fitCenter())
                        .transition(DrawableTransitionOptions.withCrossFade(200))
                        .into(logo);
            } else {
                logo.setPadding(0, 0, 0, 0);
                logo.clearColorFilter();
                // Cancels any earlier load and drops the old image before the logo is hidden in
                // favour of the text box.
                Glide.with(logo).clear(logo);
                logo.setImageDrawable(null);
                logo.setVisibility(View.GONE);
                textBox.setVisibility(View.VISIBLE);
                bigView.setText(item.bigText == null ? "" : item.bigText);
                // Highlighted tiles draw the big text in the accent color, and all others in
                // opaque white.
                bigView.setTextColor(item.highlight ? ImageViewUtils.colorAccent : 0xFFFFFFFF);
                smallView.setText(item.smallText == null ? "" : item.smallText);
                // The small line is hidden when its text is empty.
                smallView.setVisibility(TextUtils.isEmpty(item.smallText) ? View.GONE : View.VISIBLE);
            }
        }
    }

    /**
     * Holds the trailing more card, as wide as a default poster card and as tall as a tile; it has
     * no bind step.
     */
    class MoreTileViewHolder extends RecyclerView.ViewHolder {
        MoreTileViewHolder(View itemView) {
            super(itemView);
            itemView.getLayoutParams().width = ImageViewUtils.dpToPx(HomePosterAdapter.CARD_WIDTH);
            itemView.findViewById(R.id.home_more_frame).getLayoutParams().height = ImageViewUtils.dpToPx(TILE_HEIGHT);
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
                    // Unlike tile clicks, this does not check the adapter position.
                    if (listener != null) listener.onMoreClicked(HomeTileAdapter.this);
                }
            });
        }
    }
}
