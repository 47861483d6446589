/*
 * Shows a window of a movie's episode sources in a RecyclerView, in list order or reversed.
 * Adapter positions are offsets into the window [offset, endIndex) in display order, and
 * toListPosition turns a display position into an index in episodes. Selection, stable ids and
 * click callbacks all use that list index. The window starts empty, so nothing appears until
 * setWindow is called after setEpisodes. Item backgrounds and text colors are built in code as
 * state lists that react to focus, press and selection.
 */
package com.zenvaria.fairy.ui.detail.adapter;

import android.content.res.ColorStateList;
import android.graphics.drawable.StateListDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenvaria.dal.entity.MovieSource;
import com.zenvaria.fairy.ui.widget.ImageViewUtils;
import com.newsunshine.turbo.R;

import java.util.ArrayList;
import java.util.List;

public class EpisodeAdapter extends RecyclerView.Adapter<EpisodeAdapter.EpisodeViewHolder> {

    private static final int MAX_DISPLAY = 12;

    private static final int[] STATE_FOCUSED =
            new int[]{android.R.attr.state_focused};
    private static final int[] STATE_PRESSED =
            new int[]{android.R.attr.state_pressed};
    private static final int[] STATE_SELECTED =
            new int[]{android.R.attr.state_selected};
    private static final int[] STATE_EMPTY = new int[]{};

    private final List<MovieSource> episodes = new ArrayList<>();
    /**
     * List index of the selected episode; -1 means none is selected.
     */
    private int selectedIndex = -1;
    /**
     * Start and exclusive end of the shown window in display order, kept within 0 <= offset <=
     * endIndex <= episodes.size().
     */
    private int offset;
    private int endIndex;
    private boolean reversed;

    private EpisodeClickListener clickListener;

    public interface EpisodeClickListener {
        void onEpisodeClick(int index);
    }

    public EpisodeAdapter() {
        // Item ids are list indexes from getItemId, so each episode keeps its id when the window
        // moves or the order flips.
        setHasStableIds(true);
    }

    private void notifyItemIfVisible(int actualIndex) {
        // Negative indexes, including the -1 meaning no selection, are skipped.
        if (actualIndex < 0) return;
        // toListPosition is its own inverse (size-1-(size-1-i) = i), so it also maps a list index
        // back to its display position. Only a position inside the window is refreshed, after
        // shifting it to an adapter position.
        int listPos = toListPosition(actualIndex);
        if (listPos >= offset && listPos < endIndex) {
            notifyItemChanged(listPos - offset);
        }
    }

    public int getOffset() {
        return offset;
    }

    @Override
    public EpisodeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View itemView = inflater.inflate(R.layout.view_detail_episode, parent, false);
        return new EpisodeViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(EpisodeViewHolder holder, int position) {
        // position is relative to the shown range; map back to the list index
        int index = toListPosition(offset + position);
        // Resets any focus scale left on a recycled view.
        ImageViewUtils.resetFocusScale(holder.itemView);
        // With 10 episodes, reversed order and offset 0, adapter position 0 maps to list index 9.
        MovieSource source = episodes.get(index);
        String raw = source == null ? null : source.getSelectionName();
        // A blank or missing name falls back to the 1-based list index; for example, index 4 shows
        // 5.
        if (raw == null || raw.trim().length() == 0) {
            raw = String.valueOf(index + 1);
        }
        raw = raw.trim();
        // Numeric labels are wrapped in the home_ui_episode_num format string; other labels are
        // shown as they are.
        String display = ImageViewUtils.isNumeric(raw)
                ? holder.itemView.getContext().getString(R.string.home_ui_episode_num, raw)
                : raw;
        holder.label.setText(display);
        boolean isSelected = index == selectedIndex;
        holder.itemView.setSelected(isSelected);
        holder.mark.setVisibility(isSelected ? View.VISIBLE : View.GONE);
    }

    @Override
    public int getItemCount() {
        return endIndex - offset;
    }

    @Override
    public long getItemId(int position) {
        return toListPosition(offset + position);
    }

    /**
     * The adapter either displays sources in list order or reversed.
     * Position mapping handles both directions; setReversed flips the order and refreshes UI.
     */
    public int toListPosition(int sourceOffset) {
        // With 10 episodes, display position 2 maps to index 7 when reversed and to 2 otherwise.
        return reversed ? episodes.size() - 1 - sourceOffset : sourceOffset;
    }

    public void setEpisodes(List<MovieSource> sources) {
        episodes.clear();
        if (sources != null) {
            episodes.addAll(sources);
        }
        // The window is only shrunk to fit the new list, never widened. A window of 0..12 with 5
        // new sources becomes 0..5, and a later, larger list still needs setWindow to show more.
        offset = Math.min(offset, episodes.size());
        endIndex = Math.min(Math.max(endIndex, offset), episodes.size());
        notifyDataSetChanged();
    }

    public void setReversed(boolean value) {
        if (value != reversed) {
            reversed = value;
            // Full refresh, because every adapter position now shows a different episode.
            notifyDataSetChanged();
        }
    }

    public void setOnEpisodeClickListener(EpisodeClickListener listener) {
        this.clickListener = listener;
    }

    public void setSelectedIndex(int index) {
        // Refreshes only the old and new selected rows, and each one only if it lies inside the
        // window.
        if (index == selectedIndex) return;
        int previous = selectedIndex;
        selectedIndex = index;
        notifyItemIfVisible(previous);
        notifyItemIfVisible(index);
    }

    public void setWindow(int start, int end) {
        // Example: with 30 episodes, setWindow(24, 36) gives offset 24 and endIndex 30, so six
        // items are shown; a start past the end gives an empty window.
        offset = Math.max(0, Math.min(start, episodes.size()));
        endIndex = Math.max(offset, Math.min(end, episodes.size()));
        notifyDataSetChanged();
    }

    class EpisodeViewHolder extends RecyclerView.ViewHolder {

        final TextView label;
        final View mark;

        EpisodeViewHolder(View itemView) {
            super(itemView);
            label = itemView.findViewById(R.id.detail_ep_label);
            // Minimum width of 150 dp.
            itemView.setMinimumWidth(ImageViewUtils.dpToPx(150));
            mark = itemView.findViewById(R.id.detail_ep_mark);
            // StateListDrawable uses the first state set that matches, so focus wins over press
            // and press wins over selection. The empty state set matches everything and must stay
            // last as the default.
            StateListDrawable mainBg = new StateListDrawable();
            mainBg.addState(STATE_FOCUSED, ImageViewUtils.createRoundedBackground(ImageViewUtils.colorAccent, 12));
            mainBg.addState(STATE_PRESSED, ImageViewUtils.createRoundedBackground(0x33FFFFFF, 12));
            mainBg.addState(STATE_SELECTED, ImageViewUtils.createStrokedBackground(0xCC2E2A2B, ImageViewUtils.colorAccent, 3, 12));
            mainBg.addState(STATE_EMPTY, ImageViewUtils.createRoundedBackground(0xCC2E2A2B, 12));
            label.setBackgroundDrawable(mainBg);
            // Colors follow the same first-match rule: focused, then selected, then white for all
            // other states.
            label.setTextColor(new ColorStateList(
                    new int[][]{STATE_FOCUSED, STATE_SELECTED, STATE_EMPTY},
                    new int[]{ImageViewUtils.colorSurfaceHigh, ImageViewUtils.colorAccent, 0xFFFFFFFF}
            ));
            StateListDrawable markBg = new StateListDrawable();
            markBg.addState(STATE_FOCUSED, ImageViewUtils.createRoundedBackground(ImageViewUtils.colorSurfaceHigh, 3));
            markBg.addState(STATE_EMPTY, ImageViewUtils.createRoundedBackground(ImageViewUtils.colorAccent, 3));
            mark.setBackgroundDrawable(markBg);

            itemView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    ImageViewUtils.animateFocusScale(v, hasFocus);
                }
            });

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // getAdapterPosition returns NO_POSITION while the item is being removed or
                    // the data is being refreshed, and such clicks are dropped. Otherwise the
                    // listener receives the list index, not the adapter position.
                    int pos = getAdapterPosition();
                    if (clickListener != null && pos != RecyclerView.NO_POSITION) {
                        clickListener.onEpisodeClick(toListPosition(offset + pos));
                    }
                }
            });
        }
    }
}
