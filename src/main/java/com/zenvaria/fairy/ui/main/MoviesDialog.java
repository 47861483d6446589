/*
 * Builds a full-screen long-video entry page in code: a continue-watching row of up to four cards
 * sharing its space with an empty-state hint, and a find row of up to five recent content-type
 * shortcuts followed by a search cell. Data arrives through setWatchedItems and setRecentRecords,
 * which may be called before or after onCreate; each stores its list and rebuilds its row, while
 * onCreate renders whatever was stored once the rows exist. Both rows are rebuilt from scratch on
 * each update, so focus is moved back to a first item when the rebuilt row had held it. Clicks are
 * forwarded to MoviesListener, and Back dismisses the dialog.
 */
package com.zenvaria.fairy.ui.main;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.zenvaria.dal.entity.MovieInfo;
import com.zenvaria.dal.entity.MovieType;
import com.zenvaria.fairy.ui.base.BaseDialog;
import com.zenvaria.fairy.ui.widget.ImageViewUtils;
import com.zenvaria.fairy.ui.widget.SkinManager;
import com.newsunshine.turbo.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 长视频入口页：上半为继续观看，下半为找片区（最近使用的内容类型快捷位 + 搜索入口）。
 */
public class MoviesDialog extends BaseDialog {

    /**
     * Clicks are forwarded as they are; the dialog does not dismiss itself after any of these
     * callbacks.
     */
    public interface MoviesListener {
        /** 播放继续观看条目。 */
        void onItemClick(MediaItem item);

        /** 打开最近使用的内容类型。 */
        void onRecordClick(MovieType record);

        /** 打开搜索。 */
        void onSearchClick();
    }

    /**
     * Caps on cards and shortcuts: longer lists are cut to their first entries, not scrolled.
     */
    private static final int MAX_CONTINUE_ITEMS = 4;
    private static final int MAX_RECENT_SHORTCUTS = 5;
    private final MoviesListener listener;
    /**
     * The row containers stay null until onCreate, and the refresh methods use that to skip
     * rebuilding when a setter runs early.
     */
    private LinearLayout continueRow;
    private LinearLayout searchRow;
    private TextView emptyHint;
    /**
     * The setters store the caller's list itself, and it is read only when a row is rebuilt.
     */
    private List<MediaItem> watchedItems = new ArrayList<>();
    private List<MovieType> recentRecords = new ArrayList<>();

    public MoviesDialog(Context context, MoviesListener listener) {
        super(context);
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Context context = getContext();
        FrameLayout root = new FrameLayout(context);
        root.setBackgroundColor(SkinManager.remapColor(0xff0a0c12));

        LinearLayout outer = new LinearLayout(context);
        outer.setOrientation(LinearLayout.VERTICAL);
        outer.setPadding(scaleWidth(96), scaleHeight(60), scaleWidth(96), scaleHeight(44));
        root.addView(outer, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));

        LinearLayout topBar = new LinearLayout(context);
        topBar.setOrientation(LinearLayout.HORIZONTAL);
        topBar.setGravity(Gravity.CENTER_VERTICAL);
        TextView title = createText(context, 56, 0xffffffff, true);
        title.setText(R.string.simple_movies);
        topBar.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView hint = createText(context, 30, 0x9effffff, false);
        hint.setText(R.string.simple_back_hint);
        topBar.addView(hint);
        outer.addView(topBar);

        // 区一：继续观看，展示最近观看进度。
        TextView continueTitle = createText(context, 38, 0xffffffff, true);
        continueTitle.setText(R.string.simple_vod_continue);
        LinearLayout.LayoutParams continueTitleLp = rowParams(ViewGroup.LayoutParams.WRAP_CONTENT);
        continueTitleLp.topMargin = scaleHeight(44);
        outer.addView(continueTitle, continueTitleLp);

        // The card row and the empty hint share this fixed-height FrameLayout, so the hint sits in
        // the same space the cards would occupy.
        FrameLayout continueStack = new FrameLayout(context);
        LinearLayout.LayoutParams continueStackLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, scaleHeight(330));
        continueStackLp.topMargin = scaleHeight(20);
        outer.addView(continueStack, continueStackLp);

        continueRow = new LinearLayout(context);
        continueRow.setOrientation(LinearLayout.HORIZONTAL);
        continueRow.setClipChildren(false);
        continueStack.addView(continueRow, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        emptyHint = createText(context, 32, 0x99ffffff, false);
        emptyHint.setText(R.string.simple_vod_continue_empty);
        emptyHint.setGravity(Gravity.CENTER_VERTICAL);
        emptyHint.setPadding(scaleWidth(40), 0, scaleWidth(40), 0);
        emptyHint.setBackgroundDrawable(ImageViewUtils.createRoundedBackground(ImageViewUtils.colorSurface, 28));
        continueStack.addView(emptyHint, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, scaleHeight(160)));

        // 区二：找片 —— 最近使用的内容类型快捷位 + 搜索入口。
        TextView searchTitle = createText(context, 38, 0xffffffff, true);
        searchTitle.setText(R.string.simple_vod_find);
        LinearLayout.LayoutParams searchTitleLp = rowParams(ViewGroup.LayoutParams.WRAP_CONTENT);
        searchTitleLp.topMargin = scaleHeight(44);
        outer.addView(searchTitle, searchTitleLp);

        // Fixed-height row whose cells share its width by weight.
        searchRow = new LinearLayout(context);
        searchRow.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams searchRowLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, scaleHeight(190));
        searchRowLp.topMargin = scaleHeight(20);
        outer.addView(searchRow, searchRowLp);

        // Rows are filled only after super.onCreate, so lists set before creation are shown now;
        // focus then lands on the first card, or on the first find cell if there are no cards.
        setContentView(root);
        super.onCreate(savedInstanceState);
        if (getWindow() != null) {
            getWindow().setDimAmount(0.0f);
            getWindow().setWindowAnimations(0);
        }
        refreshContinueRow();
        refreshRecords();
        focusFirstItem();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            dismiss();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * A null list is treated as empty, which still leaves the search cell.
     */
    public void setRecentRecords(List<MovieType> records) {
        this.recentRecords = records == null ? new ArrayList<MovieType>() : records;
        // The focus state is read before refreshRecords, because removeAllViews drops the focused
        // cell.
        boolean hadFocus = searchRow != null && searchRow.hasFocus();
        refreshRecords();
        // 整排重建后原焦点项已被移除，需回焦到首项。
        if (hadFocus && searchRow.getChildCount() > 0) {
            searchRow.getChildAt(0).requestFocus();
        }
    }

    public void setWatchedItems(List<MediaItem> items) {
        // Same pattern as setRecentRecords; focusFirstItem moves focus to the find row if the new
        // list is empty.
        this.watchedItems = items == null ? new ArrayList<MediaItem>() : items;
        boolean hadFocus = continueRow != null && continueRow.hasFocus();
        refreshContinueRow();
        if (hadFocus) {
            focusFirstItem();
        }
    }

    private void refreshContinueRow() {
        if (continueRow == null) {
            return;
        }
        continueRow.removeAllViews();
        Context context = getContext();
        // Example: six watched items show only the first four as cards.
        int count = Math.min(MAX_CONTINUE_ITEMS, watchedItems.size());
        // 无条目时显示空态提示，它与卡片行叠在同一块 FrameLayout 里。
        boolean empty = count == 0;
        emptyHint.setVisibility(empty ? View.VISIBLE : View.GONE);
        for (int i = 0; i < count; i++) {
            MediaItem item = watchedItems.get(i);
            LinearLayout cell = new LinearLayout(context);
            cell.setOrientation(LinearLayout.VERTICAL);
            cell.setFocusable(true);
            cell.setClickable(true);
            cell.setPadding(scaleHeight(8), scaleHeight(8), scaleHeight(8), scaleHeight(12));
            cell.setBackgroundDrawable(ChannelHomeDialog.createFocusBackground(ImageViewUtils.colorSurface, 26));
            // Each card captures its own item, so a click reports the item that was shown even if
            // the list is replaced later.
            cell.setOnClickListener(v -> itemClicked(item, v));

            ImageView poster = new ImageView(context);
            poster.setScaleType(ImageView.ScaleType.CENTER_CROP);
            poster.setBackgroundDrawable(ImageViewUtils.createRoundedBackground(0x26ffffff, 18));
            // The cover falls back from posterUrl to the movie's logo URL; with neither, the
            // poster keeps only its rounded background and Glide is not called.
            String coverUrl = !TextUtils.isEmpty(item.posterUrl)
                    ? item.posterUrl : (item.movieInfo != null ? item.movieInfo.getLogoUrl() : null);
            if (!TextUtils.isEmpty(coverUrl)) {
                Glide.with(context).load(coverUrl).into(poster);
            }
            cell.addView(poster, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, scaleHeight(214)));

            TextView name = createText(context, 32, 0xffffffff, true);
            MovieInfo movieInfo = item.movieInfo;
            // A missing movieInfo gives an empty title instead of a failure.
            name.setText(movieInfo == null ? "" : movieInfo.getLocalizedName());
            name.setTextColor(ChannelHomeDialog.focusTextColor(0xffffffff));
            name.setDuplicateParentStateEnabled(true);
            name.setPadding(scaleWidth(10), scaleHeight(10), scaleWidth(10), 0);
            cell.addView(name);

            TextView progress = createText(context, 24, 0xa6ffffff, false);
            progress.setText(describeItem(context, item));
            progress.setTextColor(ChannelHomeDialog.focusTextColor(0xa6ffffff));
            progress.setDuplicateParentStateEnabled(true);
            progress.setPadding(scaleWidth(10), scaleHeight(2), scaleWidth(10), 0);
            cell.addView(progress);

            // Cards share the row by weight, and every card after the first gets a left gap.
            LinearLayout.LayoutParams itemLp = new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.MATCH_PARENT, 1);
            if (i > 0) {
                itemLp.leftMargin = scaleWidth(32);
            }
            continueRow.addView(cell, itemLp);
        }
        // 不足 MAX_CONTINUE_ITEMS 时用占位块补齐，保持卡片宽度一致。
        for (int i = count; count > 0 && i < MAX_CONTINUE_ITEMS; i++) {
            View filler = new View(context);
            LinearLayout.LayoutParams fillerLp = new LinearLayout.LayoutParams(
                    0, 1, 1);
            fillerLp.leftMargin = scaleWidth(32);
            continueRow.addView(filler, fillerLp);
        }
    }

    private void refreshRecords() {
        if (searchRow == null) {
            return;
        }
        searchRow.removeAllViews();
        // 最近使用的内容类型占前若干位作为快捷入口，搜索始终在最后。
        int shortcutCount = Math.min(MAX_RECENT_SHORTCUTS, recentRecords.size());
        for (int i = 0; i < shortcutCount; i++) {
            MovieType record = recentRecords.get(i);
            // The icon is picked from the localized name; a record with a null name gets the
            // generic icon and an empty label.
            int icon = iconForTitle(record.getLocalizedName());
            addActionCell(icon, record.getLocalizedName(), i > 0,
                    v -> recordClicked(record, v));
        }
        // The search cell gets a gap only when shortcuts come before it, so it sits flush left
        // when the list is empty.
        addActionCell(R.drawable.home_ui_ic_search, getContext().getString(R.string.simple_vod_search),
                shortcutCount > 0, this::searchClicked);
    }

    /** 取第一个可见项聚焦：优先继续观看，空时退到搜索行。 */
    private void focusFirstItem() {
        // The first child of continueRow is always a real card, since fillers are appended after
        // the cards and none are added when the row is empty.
        if (continueRow != null && continueRow.getChildCount() > 0) {
            continueRow.getChildAt(0).requestFocus();
        } else if (searchRow != null && searchRow.getChildCount() > 0) {
            searchRow.getChildAt(0).requestFocus();
        }
    }

    /**
     * Builds one centered icon-over-label cell and appends it to searchRow, so it may only run
     * after onCreate has created that row; refreshRecords checks this.
     */
    private void addActionCell(int iconRes, String title, boolean addGap, View.OnClickListener click) {
        Context context = getContext();
        LinearLayout cell = new LinearLayout(context);
        cell.setOrientation(LinearLayout.VERTICAL);
        cell.setGravity(Gravity.CENTER);
        cell.setFocusable(true);
        cell.setClickable(true);
        cell.setBackgroundDrawable(ChannelHomeDialog.createFocusBackground(ImageViewUtils.colorSurface, 28));
        cell.setOnClickListener(click);

        ImageView icon = new ImageView(context);
        icon.setImageResource(iconRes);
        ImageViewUtils.tintImage(icon, 0xffffffff);
        cell.addView(icon, new LinearLayout.LayoutParams(scaleHeight(64), scaleHeight(64)));

        TextView label = createText(context, 40, 0xffffffff, true);
        label.setText(title == null ? "" : title);
        label.setTextColor(ChannelHomeDialog.focusTextColor(0xffffffff));
        // The label copies the cell's drawable state, so its text color follows the cell's focus.
        label.setDuplicateParentStateEnabled(true);
        LinearLayout.LayoutParams labelLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        labelLp.topMargin = scaleHeight(14);
        cell.addView(label, labelLp);

        // The icon's tint is swapped by hand whenever the cell gains or loses focus.
        cell.setOnFocusChangeListener((v, hasFocus) -> applyFocusTint(icon, v, hasFocus));

        LinearLayout.LayoutParams cellLp = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.MATCH_PARENT, 1);
        if (addGap) {
            cellLp.leftMargin = scaleWidth(24);
        }
        searchRow.addView(cell, cellLp);
    }

    /**
     * The listener is called directly, so it must be non-null whenever cells can be clicked.
     */
    private void itemClicked(MediaItem item, View view) {
        listener.onItemClick(item);
    }

    private void recordClicked(MovieType record, View view) {
        listener.onRecordClick(record);
    }

    private void searchClicked(View view) {
        listener.onSearchClick();
    }

    /** 进度文本：集号 · 时间点；无观看痕迹时按"观看过"兜底。 */
    private static String describeItem(Context context, MediaItem item) {
        StringBuilder sb = new StringBuilder();
        // The episode part appears only for multi-episode items with a valid index, shown
        // one-based; example: totalEpisodes 10, episodeIndex 2 and watchedSeconds 3725 give the
        // episode text for 3, a dot separator, then the at-text for 1:02:05.
        if (item.totalEpisodes > 1 && item.episodeIndex >= 0) {
            sb.append(context.getString(R.string.simple_vod_episode, item.episodeIndex + 1));
        }
        if (item.watchedSeconds > 0) {
            if (sb.length() > 0) {
                sb.append(" · ");
            }
            int sec = item.watchedSeconds;
            // Under an hour the hours field is dropped, so 125 seconds gives 2:05; from 3600
            // seconds upward it becomes h:mm:ss, and Locale.US keeps the digits ASCII.
            String time = sec >= 3600
                    ? String.format(Locale.US, "%d:%02d:%02d", sec / 3600, (sec / 60) % 60, sec % 60)
                    : String.format(Locale.US, "%d:%02d", sec / 60, sec % 60);
            sb.append(context.getString(R.string.simple_vod_at, time));
        }
        // With no episode part and no progress, for example a single-episode item at zero seconds,
        // the generic watched text is used so the line is never blank.
        if (sb.length() == 0) {
            sb.append(context.getString(R.string.simple_vod_watched));
        }
        return sb.toString();
    }

    private static LinearLayout.LayoutParams rowParams(int height) {
        return new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
    }

    /**
     * Horizontal sizes go through getScaledSize, while vertical sizes and text sizes use dpToPx.
     */
    private static int scaleWidth(int value) {
        return ImageViewUtils.getScaledSize(value);
    }

    private static int scaleHeight(int value) {
        return ImageViewUtils.dpToPx(value);
    }

    /**
     * sizeSp is converted with scaleHeight and applied as raw pixels; text is single-line with an
     * end ellipsis, and bold is faked on the paint.
     */
    private static TextView createText(Context context, int sizeSp, int color, boolean bold) {
        TextView textView = new TextView(context);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleHeight(sizeSp));
        textView.setTextColor(color);
        textView.setSingleLine(true);
        textView.setEllipsize(TextUtils.TruncateAt.END);
        if (bold) {
            textView.getPaint().setFakeBoldText(true);
        }
        return textView;
    }

    /**
     * 按类型名挑一枚快捷图标：名含"影"用影片，"剧/劇"用剧集，"综/綜"用综艺，
     * "漫/动画/動畫"用动画，其余落到通用分类图标。
     */
    private static int iconForTitle(String title) {
        // The checks run in order, so a name containing both 影 and 剧 gets the movie icon; null is
        // treated as empty and falls through to the generic icon.
        if (title == null) {
            title = "";
        }
        if (title.contains("影")) {
            return R.drawable.home_ui_ic_movie;
        }
        if (title.contains("剧") || title.contains("劇")) {
            return R.drawable.home_ui_ic_series;
        }
        if (title.contains("综") || title.contains("綜")) {
            return R.drawable.home_ui_ic_variety;
        }
        if (title.contains("漫") || title.contains("动画") || title.contains("動畫")) {
            return R.drawable.home_ui_ic_anime;
        }
        return R.drawable.home_ui_ic_category;
    }

    /**
     * Focus listener body for the find cells: the highlight tint while focused, white otherwise.
     */
    private static void applyFocusTint(ImageView icon, View view, boolean hasFocus) {
        ImageViewUtils.tintImage(icon, hasFocus ? ImageViewUtils.colorSurfaceHigh : 0xffffffff);
    }
}
