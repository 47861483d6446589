package com.zenvaria.fairy.ui.topic;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenvaria.fairy.ui.live.LiveDrawables;
import com.zenvaria.fairy.ui.widget.ImageViewUtils;
import com.newsunshine.turbo.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class TopicListView extends LinearLayout {

    public interface Listener {
        void onItemClick(Object item, int lineNo);

        void onInteraction();
    }

    // Keys of the fixed rows; trimmed competition names can never start with \u0001.
    private static final String LIVE_KEY = "\u0001live";
    private static final String REC_KEY = "\u0001rec";

    private final boolean isTv;
    private final Listener listener;
    private final TextView titleView;
    private final TextView emptyView;
    private final FocusAwareRecyclerView groupList;
    private final FocusAwareRecyclerView itemList;
    private final GroupAdapter groupAdapter = new GroupAdapter();
    private final ItemAdapter itemAdapter = new ItemAdapter();

    private final TextView headline;
    private final TextView subtitle;
    private final TextView scoreView;
    private final TextView countLabel;
    private final LinearLayout lineContainer;

    private final Map<String, List<Object>> groupedItems = new LinkedHashMap<String, List<Object>>();
    private final Map<String, String> groupTitles = new LinkedHashMap<String, String>();
    private String selectedKey;
    private String listTitle = "";
    private Object currentItem;
    private Object playingItem;
    private int playingLine;

    public TopicListView(Context context, boolean isTv, Listener listener) {
        super(context);
        this.isTv = isTv;
        this.listener = listener;

        setOrientation(VERTICAL);
        setBackgroundDrawable(new GradientDrawable(
                GradientDrawable.Orientation.LEFT_RIGHT, LiveDrawables.getShadeColors()));
        setPadding(ImageViewUtils.dpToPx(56),
                ImageViewUtils.dpToPx(48),
                ImageViewUtils.dpToPx(160),
                ImageViewUtils.dpToPx(36));
        setClickable(true);

        titleView = createText(context, 34, Color.WHITE, true);
        addView(titleView);

        LinearLayout body = new LinearLayout(context);
        body.setOrientation(HORIZONTAL);
        LayoutParams bodyParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 0, 1f);
        bodyParams.topMargin = ImageViewUtils.dpToPx(24);
        addView(body, bodyParams);

        groupList = new FocusAwareRecyclerView(context);
        groupList.setLayoutManager(new LinearLayoutManager(context));
        groupList.setAdapter(groupAdapter);
        groupList.setItemAnimator(null);
        body.addView(groupList, new LayoutParams(ImageViewUtils.dpToPx(260), ViewGroup.LayoutParams.MATCH_PARENT));

        itemList = new FocusAwareRecyclerView(context);
        itemList.setLayoutManager(new LinearLayoutManager(context));
        itemList.setAdapter(itemAdapter);
        itemList.setItemAnimator(null);
        LayoutParams itemParams = new LayoutParams(ImageViewUtils.dpToPx(640), ViewGroup.LayoutParams.MATCH_PARENT);
        itemParams.leftMargin = ImageViewUtils.dpToPx(20);
        body.addView(itemList, itemParams);

        emptyView = createText(context, 30, 0x99FFFFFF, false);
        emptyView.setText(R.string.topic_list_empty);
        emptyView.setGravity(Gravity.CENTER);
        emptyView.setVisibility(GONE);
        LayoutParams emptyParams = new LayoutParams(ImageViewUtils.dpToPx(640), ViewGroup.LayoutParams.MATCH_PARENT);
        emptyParams.leftMargin = ImageViewUtils.dpToPx(20);
        body.addView(emptyView, emptyParams);

        LinearLayout info = new LinearLayout(context);
        info.setOrientation(VERTICAL);
        info.setBackgroundDrawable(ImageViewUtils.createRoundedBackground(0x1AFFFFFF, 20));
        info.setPadding(ImageViewUtils.dpToPx(28),
                ImageViewUtils.dpToPx(26),
                ImageViewUtils.dpToPx(28),
                ImageViewUtils.dpToPx(20));
        LayoutParams infoParams = new LayoutParams(ImageViewUtils.dpToPx(420), ViewGroup.LayoutParams.MATCH_PARENT);
        infoParams.leftMargin = ImageViewUtils.dpToPx(20);
        body.addView(info, infoParams);

        headline = createText(context, 32, Color.WHITE, true);
        headline.setSingleLine(false);
        headline.setMaxLines(3);
        info.addView(headline);

        subtitle = createText(context, 24, 0xB3FFFFFF, false);
        subtitle.setSingleLine(false);
        subtitle.setMaxLines(2);
        LayoutParams subtitleParams = createWrapParams();
        subtitleParams.topMargin = ImageViewUtils.dpToPx(10);
        info.addView(subtitle, subtitleParams);

        scoreView = createText(context, 56, ImageViewUtils.colorAccent, true);
        LayoutParams scoreParams = createWrapParams();
        scoreParams.topMargin = ImageViewUtils.dpToPx(8);
        info.addView(scoreView, scoreParams);

        countLabel = createText(context, 24, 0x80FFFFFF, false);
        LayoutParams countParams = createWrapParams();
        countParams.topMargin = ImageViewUtils.dpToPx(22);
        info.addView(countLabel, countParams);

        lineContainer = new LinearLayout(context);
        lineContainer.setOrientation(VERTICAL);
        LayoutParams lineParams = new LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lineParams.topMargin = ImageViewUtils.dpToPx(10);
        info.addView(lineContainer, lineParams);

        TextView hint = createText(context, 22, 0x80FFFFFF, false);
        hint.setSingleLine(false);
        hint.setText(isTv ? R.string.topic_list_hint_tv : R.string.topic_list_hint_phone);
        LayoutParams hintParams = new LayoutParams(ImageViewUtils.dpToPx(1360), ViewGroup.LayoutParams.WRAP_CONTENT);
        hintParams.topMargin = ImageViewUtils.dpToPx(16);
        addView(hint, hintParams);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Every key press is reported to the listener as an interaction.
        if (listener != null && event.getAction() == KeyEvent.ACTION_DOWN) {
            listener.onInteraction();
        }
        return super.dispatchKeyEvent(event);
    }

    public void setData(TopicRepository.TopicData data, Object playing, int line) {
        playingItem = playing;
        playingLine = line;

        groupedItems.clear();
        groupTitles.clear();
        listTitle = data == null ? "" : data.title;
        Object equivalent = null;
        if (data != null) {
            List<Object> live = new ArrayList<Object>(data.liveMatches);
            List<Object> replays = new ArrayList<Object>(data.recordings);
            Map<String, List<Object>> competitions = new LinkedHashMap<String, List<Object>>();
            for (Object item : live) {
                addToGroup(competitions, ((TopicRepository.LiveMatch) item).league, item);
            }
            for (Object item : replays) {
                addToGroup(competitions, ((TopicRepository.Recording) item).league, item);
            }

            if (!live.isEmpty()) {
                groupedItems.put(LIVE_KEY, live);
                groupTitles.put(LIVE_KEY, getContext().getString(R.string.topic_row_live));
            }
            if (!replays.isEmpty()) {
                groupedItems.put(REC_KEY, replays);
                groupTitles.put(REC_KEY, getContext().getString(R.string.topic_row_rec));
            }
            if (competitions.size() > 1) {
                for (Map.Entry<String, List<Object>> entry : competitions.entrySet()) {
                    groupedItems.put(entry.getKey(), entry.getValue());
                    groupTitles.put(entry.getKey(), entry.getKey());
                }
            }
            equivalent = findEquivalent(playing);
        }
        if (equivalent != null) {
            playingItem = equivalent;
        }

        List<String> groups = new ArrayList<String>(groupedItems.keySet());
        groupAdapter.setGroups(groups);
        if (groups.isEmpty()) {
            selectedKey = null;
            itemAdapter.setItems(new ArrayList<Object>());
            itemList.setVisibility(GONE);
            emptyView.setVisibility(VISIBLE);
            titleView.setText(R.string.topic_list_empty);
            showItem(null);
            return;
        }

        itemList.setVisibility(VISIBLE);
        emptyView.setVisibility(GONE);
        String key = groups.get(0);
        if (equivalent != null) {
            key = equivalent instanceof TopicRepository.LiveMatch ? LIVE_KEY : REC_KEY;
            if (!groupedItems.containsKey(key)) {
                key = groups.get(0);
            }
        }
        selectGroup(key);
        final int groupIndex = Math.max(0, groups.indexOf(key));
        final int itemIndex = Math.max(0, itemAdapter.items.indexOf(playingItem));
        ((LinearLayoutManager) groupList.getLayoutManager()).scrollToPositionWithOffset(groupIndex, ImageViewUtils.dpToPx(200));
        ((LinearLayoutManager) itemList.getLayoutManager()).scrollToPositionWithOffset(itemIndex, ImageViewUtils.dpToPx(260));
        showItem(itemAdapter.items.get(itemIndex));
        itemList.post(new Runnable() {
            @Override
            public void run() {
                focusItem(itemIndex);
            }
        });
    }

    private void selectGroup(String key) {
        selectedKey = key;
        groupAdapter.notifyItemRangeChanged(0, groupAdapter.getItemCount());
        List<Object> items = groupedItems.get(key);
        itemAdapter.setItems(items == null ? new ArrayList<Object>() : items);
        String group = groupTitles.get(key);
        titleView.setText(getContext().getString(R.string.topic_list_title,
                TextUtils.isEmpty(listTitle) ? group : listTitle + " · " + group, itemAdapter.items.size()));
    }

    private void showItem(Object item) {
        currentItem = item;
        lineContainer.removeAllViews();
        Context context = getContext();

        if (item instanceof TopicRepository.LiveMatch) {
            TopicRepository.LiveMatch match = (TopicRepository.LiveMatch) item;
            headline.setText(match.getTitle());
            subtitle.setText(joinNonEmpty(match.sport, match.league,
                    match.startTime > 0 ? context.getString(R.string.topic_start_at,
                    TopicPlayActivity.formatClock(match.startTime)) : ""));
            scoreView.setVisibility(GONE);
            countLabel.setText(R.string.topic_detail_lines);
            countLabel.setVisibility(VISIBLE);
            for (int i = 0; i < match.lines.size(); i++) {
                lineContainer.addView(createLineRow(item, i,
                        context.getString(R.string.topic_line_n, i + 1)));
            }
        } else if (item instanceof TopicRepository.Recording) {
            TopicRepository.Recording replay = (TopicRepository.Recording) item;
            headline.setText(replay.getTitle());
            subtitle.setText(joinNonEmpty(replay.sport, replay.league, replay.startText));
            String score = replay.getScoreText();
            scoreView.setText(score);
            scoreView.setVisibility(score.length() > 0 ? VISIBLE : GONE);
            countLabel.setText(R.string.topic_detail_replays);
            countLabel.setVisibility(VISIBLE);
            for (int i = 0; i < replay.urls.size(); i++) {
                String name = i < replay.titles.size() ? replay.titles.get(i) : "";
                lineContainer.addView(createLineRow(item, i,
                        name.length() > 0 ? name : context.getString(R.string.topic_replay_n, i + 1)));
            }
        } else {
            headline.setText("");
            subtitle.setText("");
            scoreView.setVisibility(GONE);
            countLabel.setVisibility(GONE);
        }
    }

    private void focusGroup(String key) {
        final int index = Math.max(0, groupAdapter.groups.indexOf(key));
        RecyclerView.ViewHolder holder = groupList.findViewHolderForAdapterPosition(index);
        if (holder != null) {
            holder.itemView.requestFocus();
            return;
        }
        groupList.scrollToPosition(index);
        groupList.post(new Runnable() {
            @Override
            public void run() {
                RecyclerView.ViewHolder retry = groupList.findViewHolderForAdapterPosition(index);
                if (retry != null) {
                    retry.itemView.requestFocus();
                }
            }
        });
    }

    private void focusItem(final int index) {
        RecyclerView.ViewHolder holder = itemList.findViewHolderForAdapterPosition(index);
        if (holder != null) {
            holder.itemView.requestFocus();
            return;
        }
        ((LinearLayoutManager) itemList.getLayoutManager()).scrollToPositionWithOffset(index, ImageViewUtils.dpToPx(260));
        itemList.post(new Runnable() {
            @Override
            public void run() {
                RecyclerView.ViewHolder ready = itemList.findViewHolderForAdapterPosition(index);
                if (ready != null) {
                    ready.itemView.requestFocus();
                } else if (itemList.getChildCount() > 0) {
                    itemList.getChildAt(0).requestFocus();
                }
            }
        });
    }

    private void focusCurrent() {
        int index = itemAdapter.items.indexOf(currentItem);
        if (index < 0) {
            focusGroup(selectedKey);
        } else {
            focusItem(index);
        }
    }

    private void focusPlaying() {
        focusItem(Math.max(0, indexOfItem(itemAdapter.items, playingItem)));
    }

    private void focusPlayingLine() {
        int count = lineContainer.getChildCount();
        if (count == 0) {
            return;
        }
        int index = currentItem != null && isPlaying(currentItem, -1) ? playingLine : 0;
        lineContainer.getChildAt(Math.max(0, Math.min(count - 1, index))).requestFocus();
    }

    private View createLineRow(final Object item, final int lineNo, String title) {
        Context context = getContext();
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(HORIZONTAL);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(ImageViewUtils.dpToPx(22), 0, ImageViewUtils.dpToPx(22), 0);
        row.setFocusable(true);
        row.setClickable(true);

        boolean playing = isPlaying(item, lineNo);
        row.setBackgroundDrawable(focusBackground(playing));

        TextView main = createText(context, 30, 0, playing);
        main.setDuplicateParentStateEnabled(true);
        main.setTextColor(textColors(Color.WHITE));
        main.setText(title);
        row.addView(main, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

        if (playing) {
            TextView playingText = createText(context, 22, 0, false);
            playingText.setDuplicateParentStateEnabled(true);
            playingText.setTextColor(textColors(0xFFFF6B6B));
            playingText.setText(R.string.topic_playing);
            row.addView(playingText, createWrapParams());
        }

        LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ImageViewUtils.dpToPx(72));
        params.bottomMargin = ImageViewUtils.dpToPx(6);
        row.setLayoutParams(params);
        row.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onItemClick(item, lineNo);
                }
            }
        });
        row.setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event) {
                if (event.getAction() != KeyEvent.ACTION_DOWN) {
                    return false;
                }
                if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                    focusCurrent();
                    return true;
                }
                if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                    return true;
                }
                if (keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                    int next = lineContainer.indexOfChild(view)
                            + (keyCode == KeyEvent.KEYCODE_DPAD_UP ? -1 : 1);
                    if (next >= 0 && next < lineContainer.getChildCount()) {
                        lineContainer.getChildAt(next).requestFocus();
                    }
                    return true;
                }
                return false;
            }
        });
        return row;
    }

    private boolean isPlaying(Object item, int lineNo) {
        return playingItem != null
                && sameItem(item, playingItem)
                && (lineNo < 0 || lineNo == playingLine);
    }

    private Object findEquivalent(Object item) {
        if (item == null) {
            return null;
        }
        for (List<Object> list : groupedItems.values()) {
            for (Object candidate : list) {
                if (sameItem(candidate, item)) {
                    return candidate;
                }
            }
        }
        return null;
    }

    static boolean sameItem(Object a, Object b) {
        if (a instanceof TopicRepository.LiveMatch && b instanceof TopicRepository.LiveMatch) {
            return ((TopicRepository.LiveMatch) a).matchId == ((TopicRepository.LiveMatch) b).matchId;
        }
        if (a instanceof TopicRepository.Recording && b instanceof TopicRepository.Recording) {
            return ((TopicRepository.Recording) a).recordingId == ((TopicRepository.Recording) b).recordingId;
        }
        return false;
    }

    private static int indexOfItem(List<Object> items, Object target) {
        for (int i = 0; i < items.size(); i++) {
            if (sameItem(items.get(i), target)) {
                return i;
            }
        }
        return -1;
    }

    private static void addToGroup(Map<String, List<Object>> groups, String key, Object item) {
        String normalized = key == null ? "" : key.trim();
        if (normalized.length() == 0) {
            return;
        }
        List<Object> list = groups.get(normalized);
        if (list == null) {
            list = new ArrayList<Object>();
            groups.put(normalized, list);
        }
        list.add(item);
    }

    private static TextView createText(Context context, int sizeDp, int color, boolean bold) {
        TextView text = new TextView(context);
        text.setTextColor(color);
        text.setTextSize(TypedValue.COMPLEX_UNIT_PX, ImageViewUtils.dpToPx(sizeDp));
        if (bold) {
            text.getPaint().setFakeBoldText(true);
        }
        text.setSingleLine(true);
        text.setEllipsize(TextUtils.TruncateAt.END);
        return text;
    }

    private static LayoutParams createWrapParams() {
        return new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    private static StateListDrawable focusBackground(boolean playing) {
        StateListDrawable states = new StateListDrawable();
        states.addState(new int[]{android.R.attr.state_focused},
                ImageViewUtils.createRoundedBackground(ImageViewUtils.colorAccent, 16));
        states.addState(new int[]{android.R.attr.state_pressed},
                ImageViewUtils.createRoundedBackground(ImageViewUtils.colorAccent, 16));
        states.addState(new int[0], playing
                ? ImageViewUtils.createRoundedBackground(0x33FFFFFF, 16)
                : ImageViewUtils.createRoundedBackground(0x00000000, 16));
        return states;
    }

    private static ColorStateList textColors(int normal) {
        return new ColorStateList(
                new int[][]{{android.R.attr.state_focused}, {android.R.attr.state_pressed}, {}},
                new int[]{ImageViewUtils.colorSurfaceHigh, ImageViewUtils.colorSurfaceHigh, normal});
    }

    private static String joinNonEmpty(String... values) {
        StringBuilder builder = new StringBuilder();
        for (String value : values) {
            if (value == null || value.trim().length() == 0) {
                continue;
            }
            if (builder.length() > 0) {
                builder.append(" · ");
            }
            builder.append(value.trim());
        }
        return builder.toString();
    }

    private final class GroupAdapter
            extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        final List<String> groups = new ArrayList<String>();

        void setGroups(List<String> values) {
            groups.clear();
            groups.addAll(values);
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return groups.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            Context context = parent.getContext();
            LinearLayout row = new LinearLayout(context);
            row.setOrientation(HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(ImageViewUtils.dpToPx(26), 0, ImageViewUtils.dpToPx(20), 0);
            row.setFocusable(true);
            row.setClickable(true);
            RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ImageViewUtils.dpToPx(76));
            params.bottomMargin = ImageViewUtils.dpToPx(6);
            row.setLayoutParams(params);

            TextView title = createText(context, 30, 0, false);
            title.setDuplicateParentStateEnabled(true);
            row.addView(title, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

            TextView count = createText(context, 24, 0, false);
            count.setDuplicateParentStateEnabled(true);
            row.addView(count, createWrapParams());
            return new RecyclerView.ViewHolder(row) {};
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final String key = groups.get(position);
            LinearLayout row = (LinearLayout) holder.itemView;
            TextView title = (TextView) row.getChildAt(0);
            TextView count = (TextView) row.getChildAt(1);
            boolean selected = TextUtils.equals(key, selectedKey);
            title.setText(groupTitles.get(key));
            title.setTextColor(textColors(selected ? Color.WHITE : 0xB3FFFFFF));
            title.getPaint().setFakeBoldText(selected);
            List<Object> values = groupedItems.get(key);
            count.setText(String.valueOf(values == null ? 0 : values.size()));
            count.setTextColor(textColors(LIVE_KEY.equals(key) ? 0xFFFF6B6B : 0x80FFFFFF));
            row.setBackgroundDrawable(focusBackground(selected));
            row.setOnFocusChangeListener(new OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean hasFocus) {
                    if (hasFocus && !TextUtils.equals(key, selectedKey)) {
                        selectGroup(key);
                        if (!itemAdapter.items.isEmpty()) {
                            showItem(itemAdapter.items.get(0));
                        }
                    }
                }
            });
            row.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!TextUtils.equals(key, selectedKey)) {
                        selectGroup(key);
                    }
                    focusPlaying();
                }
            });
            row.setOnKeyListener(new OnKeyListener() {
                @Override
                public boolean onKey(View view, int keyCode, KeyEvent event) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN
                            && keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                        focusPlaying();
                        return true;
                    }
                    return event.getAction() == KeyEvent.ACTION_DOWN
                            && keyCode == KeyEvent.KEYCODE_DPAD_LEFT;
                }
            });
        }
    }

    private final class ItemAdapter
            extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        final List<Object> items = new ArrayList<Object>();

        void setItems(List<Object> values) {
            items.clear();
            items.addAll(values);
            notifyDataSetChanged();
            itemList.scrollToPosition(0);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            Context context = parent.getContext();
            LinearLayout row = new LinearLayout(context);
            row.setOrientation(HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(ImageViewUtils.dpToPx(20), 0, ImageViewUtils.dpToPx(22), 0);
            row.setFocusable(true);
            row.setClickable(true);
            RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ImageViewUtils.dpToPx(104));
            params.bottomMargin = ImageViewUtils.dpToPx(6);
            row.setLayoutParams(params);

            LinearLayout timeBox = new LinearLayout(context);
            timeBox.setOrientation(VERTICAL);
            timeBox.setGravity(Gravity.CENTER);
            timeBox.setDuplicateParentStateEnabled(true);
            TextView time = createText(context, 26, 0, true);
            time.setDuplicateParentStateEnabled(true);
            time.setGravity(Gravity.CENTER);
            timeBox.addView(time, createWrapParams());
            TextView date = createText(context, 20, 0, false);
            date.setDuplicateParentStateEnabled(true);
            date.setGravity(Gravity.CENTER);
            LayoutParams dateParams = createWrapParams();
            dateParams.topMargin = ImageViewUtils.dpToPx(4);
            timeBox.addView(date, dateParams);
            row.addView(timeBox, new LayoutParams(ImageViewUtils.dpToPx(104),
                    ViewGroup.LayoutParams.WRAP_CONTENT));

            LinearLayout infoBox = new LinearLayout(context);
            infoBox.setOrientation(VERTICAL);
            infoBox.setDuplicateParentStateEnabled(true);
            TextView title = createText(context, 30, 0, false);
            title.setDuplicateParentStateEnabled(true);
            infoBox.addView(title, createWrapParams());
            TextView detail = createText(context, 22, 0, false);
            detail.setDuplicateParentStateEnabled(true);
            LayoutParams detailParams = createWrapParams();
            detailParams.topMargin = ImageViewUtils.dpToPx(6);
            infoBox.addView(detail, detailParams);
            LayoutParams infoParams = new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
            infoParams.leftMargin = ImageViewUtils.dpToPx(16);
            row.addView(infoBox, infoParams);

            TextView playing = createText(context, 22, 0, false);
            playing.setDuplicateParentStateEnabled(true);
            LayoutParams playingParams = createWrapParams();
            playingParams.leftMargin = ImageViewUtils.dpToPx(12);
            row.addView(playing, playingParams);
            return new RecyclerView.ViewHolder(row) {};
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final Object item = items.get(position);
            LinearLayout row = (LinearLayout) holder.itemView;
            LinearLayout timeBox = (LinearLayout) row.getChildAt(0);
            LinearLayout infoBox = (LinearLayout) row.getChildAt(1);
            TextView time = (TextView) timeBox.getChildAt(0);
            TextView date = (TextView) timeBox.getChildAt(1);
            TextView title = (TextView) infoBox.getChildAt(0);
            TextView detail = (TextView) infoBox.getChildAt(1);
            TextView playingText = (TextView) row.getChildAt(2);

            boolean playing = isPlaying(item, -1);
            Context context = getContext();
            if (item instanceof TopicRepository.LiveMatch) {
                TopicRepository.LiveMatch match = (TopicRepository.LiveMatch) item;
                time.setText(match.startTime > 0 ? TopicPlayActivity.formatClock(match.startTime) : "--:--");
                date.setText(R.string.topic_live_badge);
                date.setTextColor(textColors(0xFFFF6B6B));
                title.setText(match.getTitle());
                detail.setText(joinNonEmpty(match.sport,
                        match.lines.size() > 1 ? context.getResources().getQuantityString(R.plurals.topic_lines, match.lines.size(), match.lines.size()) : ""));
                detail.setTextColor(textColors(0x99FFFFFF));
            } else {
                TopicRepository.Recording replay = (TopicRepository.Recording) item;
                time.setText(TopicPlayActivity.shortDate(replay.startText));
                date.setText(replay.league);
                date.setTextColor(textColors(0x80FFFFFF));
                title.setText(replay.getTitle());
                String score = replay.getScoreText();
                detail.setText(joinNonEmpty(replay.sport, score));
                detail.setTextColor(textColors(score.length() > 0
                        ? ImageViewUtils.colorAccent : 0x99FFFFFF));
            }
            time.setTextColor(textColors(playing ? ImageViewUtils.colorAccent : Color.WHITE));
            title.setTextColor(textColors(Color.WHITE));
            title.getPaint().setFakeBoldText(playing);
            playingText.setVisibility(playing ? VISIBLE : GONE);
            playingText.setText(R.string.topic_playing);
            playingText.setTextColor(textColors(0xFFFF6B6B));
            row.setBackgroundDrawable(focusBackground(playing));

            row.setOnFocusChangeListener(new OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean hasFocus) {
                    if (hasFocus && item != currentItem) {
                        showItem(item);
                    }
                }
            });
            row.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        listener.onItemClick(item, -1);
                    }
                }
            });
            row.setOnKeyListener(new OnKeyListener() {
                @Override
                public boolean onKey(View view, int keyCode, KeyEvent event) {
                    if (event.getAction() != KeyEvent.ACTION_DOWN) {
                        return false;
                    }
                    if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                        focusGroup(selectedKey);
                        return true;
                    }
                    if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                        if (item != currentItem) {
                            showItem(item);
                        }
                        focusPlayingLine();
                        return true;
                    }
                    return false;
                }
            });
        }
    }

    private static final class FocusAwareRecyclerView extends RecyclerView {

        FocusAwareRecyclerView(Context context) {
            super(context);
            setVerticalScrollBarEnabled(false);
            setClipToPadding(false);
            setPadding(0, ImageViewUtils.dpToPx(8), 0, ImageViewUtils.dpToPx(8));
        }

        @Override
        public View focusSearch(View focused, int direction) {
            View next = super.focusSearch(focused, direction);
            // Up/down focus movement never leaves this list.
            if (direction != FOCUS_UP && direction != FOCUS_DOWN
                    || next != null && isDescendant(next)) {
                return next;
            }
            return focused;
        }

        private boolean isDescendant(View candidate) {
            ViewParent parent = candidate.getParent();
            while (parent != null) {
                if (parent == this) {
                    return true;
                }
                parent = parent.getParent();
            }
            return false;
        }
    }
}
