/*
 * Builds a movie filter screen with four option segments (channel, type, area, year) above a paged
 * poster grid, and keeps the two in step. Picking a chip in a segment's popup writes its id into
 * selectedIds; a new channel also reloads the other three option lists. Each reload asks the
 * presenter for page 1 under a new requestSeq, and showResults drops replies carrying an older
 * number. Pages are appended while the last visible poster is near the end of the list.
 * dispatchKeyEvent routes D-pad keys among the segments, the reset button, the grid and the popup.
 * Moving deep into the grid collapses the header into a single count line.
 */
package com.zenvaria.fairy.ui.filter;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.zenvaria.dal.entity.MovieInfo;
import com.zenvaria.dal.entity.MovieListPage;
import com.zenvaria.dal.entity.MovieType;
import com.zenvaria.fairy.ui.base.BaseActivity;
import com.zenvaria.fairy.ui.detail.DetailActivity;
import com.zenvaria.fairy.ui.main.adapter.HomePosterAdapter;
import com.zenvaria.fairy.ui.widget.FocusRowRecyclerView;
import com.zenvaria.fairy.ui.widget.ImageViewUtils;
import com.zenvaria.fairy.ui.widget.SkinManager;
import com.zenvaria.fairy.ui.widget.TvPillButton;
import com.zenvaria.support.util.OperationLog;
import com.newsunshine.turbo.R;

import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

/**
 * 类型筛选页：频道、类型、地区、年份四个分段，下方为结果网格。
 */
public class FilterActivity extends BaseActivity
        implements FilterContract.FilterView, HomePosterAdapter.OnItemActionListener {

    /** 频道 id：传入时锁定频道。 */
    public static final String EXTRA_CHANNEL_ID = "channelId";
    /** 类型 id：传入时预选类型。 */
    public static final String EXTRA_TYPE_ID = "typeId";

    /**
     * Segment indices run 0 to 3 (channel, type, area, year), and every per-segment array below is
     * indexed by them. Segments are never compacted: a hidden channel row keeps index 0 and leaves
     * its slot null.
     */
    private static final int SEGMENT_COUNT = 4;
    /** 结果网格列数。 */
    private static final int GRID_SPAN_COUNT = 6;
    private static final int MAX_SEGMENT_LIMIT = 3;
    private static final int MAX_DISPLAY_COUNT = 9999;
    private static final int MAX_CHIP_WIDTH = 300;
    private static final int PAGE_SIZE = 20;
    private static final int INDEX_ALL = 0;
    private static final int INDEX_TYPE = 1;
    private static final int INDEX_AREA = 2;

    private static final int[] STATE_FOCUSED = new int[]{android.R.attr.state_focused};
    private static final int[] STATE_PRESSED = new int[]{android.R.attr.state_pressed};
    private static final int[] STATE_NONE = new int[0];

    /**
     * One option list per segment. Slot 0 is filled once in initFilters; slots 1 to 3 are replaced
     * by loadOptionLists whenever the channel changes or the filters are reset.
     */
    private final List<MovieType>[] optionLists = new List[SEGMENT_COUNT];
    /**
     * Selected option id per segment. -1 means nothing is chosen, which is shown as the "all"
     * label and passed to the presenter as-is.
     */
    private final int[] selectedIds = new int[]{-1, -1, -1, -1};
    private final int[] rowTitleRes = new int[]{R.string.search2_row_channel,
            R.string.search2_row_type, R.string.search2_row_area, R.string.search2_row_year};
    /**
     * Slots before firstRow stay null, so any code reading these arrays must check for null or
     * start at firstRow.
     */
    private final View[] rowViews = new View[SEGMENT_COUNT];
    private final TextView[] rowTitleViews = new TextView[SEGMENT_COUNT];
    private final TextView[] rowValueViews = new TextView[SEGMENT_COUNT];
    /**
     * Chips in row-major order, matching the option list order. moveInPopup relies on this order
     * to turn an index into a column with index % popupColumns and a grid row with index /
     * popupColumns.
     */
    private final List<TextView> popupOptionViews = new ArrayList<>();
    /**
     * Accumulates every loaded page and is passed to the adapter whole. It is cleared only when
     * page 1 arrives or page 1 fails.
     */
    private final List<MovieInfo> items = new ArrayList<>();

    @BindView(R.id.root)
    View rootView;
    @BindView(R.id.filter2_back_btn)
    TvPillButton backBtn;
    @BindView(R.id.filter2_title)
    TextView titleTv;
    @BindView(R.id.filter2_segs)
    LinearLayout segsLayout;
    @BindView(R.id.filter2_grid)
    FocusRowRecyclerView grid;
    @BindView(R.id.filter2_summary_tv)
    TextView summaryTv;
    @BindView(R.id.filter2_tip_tv)
    TextView tipTv;
    @BindView(R.id.filter2_count)
    TextView countTv;
    @BindView(R.id.filter2_message)
    TextView messageTv;

    @Inject
    FilterPresenterImpl presenter;

    private HomePosterAdapter adapter;
    private TvPillButton resetBtn;
    /**
     * Non-null exactly while a popup is shown. openPopup and isPopupOpen use this as the open
     * flag.
     */
    private FrameLayout popupOverlay;
    /**
     * True while the segments and summary are hidden and countTv carries the merged summary line.
     */
    private boolean collapsed;
    private boolean channelPreset;
    /**
     * 1 when a channel was preset through the intent (the channel row is skipped), otherwise 0.
     */
    private int firstRow;
    /**
     * Last segment that held focus. It is used to put focus back after leaving the grid or losing
     * focus entirely.
     */
    private int focusedRow;
    /**
     * Segment whose popup is open, or -1. closePopup reads it to return focus to that segment.
     */
    private int openRow = -1;
    /**
     * Column count of the open popup. openPopup sets it and moveInPopup reads it, so both must
     * agree.
     */
    private int popupColumns = 4;
    private int currentPage;
    private int totalCount;
    /**
     * Incremented on each full reload and sent with every request. Replies from earlier reloads no
     * longer match it and are ignored.
     */
    private int requestSeq;
    /** 数量文案：收起时并入汇总行。 */
    private String countText = "";

    /**
     * Blocks overlapping page requests. reloadMovies and loadMoreIfNeeded set it; the matching
     * showResults clears it.
     */
    private boolean loadingMore;
    /**
     * False until a page shows both that it is non-empty and that more items remain than have been
     * loaded.
     */
    private boolean hasMore;

    /**
     * Drives collapsing when focus moves by keys or touch, whereas the scroll listener below
     * handles it only in touch mode.
     */
    private final ViewTreeObserver.OnGlobalFocusChangeListener focusListener =
            new ViewTreeObserver.OnGlobalFocusChangeListener() {
                @Override
                public void onGlobalFocusChanged(View oldFocus, View newFocus) {
                    // Focus moving inside the popup must not collapse or expand the header behind
                    // it.
                    if (newFocus == null || isPopupOpen()) {
                        return;
                    }
                    if (ImageViewUtils.isDescendantOf(newFocus, grid)) {
                        // With 6 columns, positions 0 to 5 are the first grid row. Focus there
                        // keeps the header open, and focus at position 6 or later collapses it.
                        if (getGridPosition(newFocus) >= GRID_SPAN_COUNT) {
                            setCollapsed(true);
                        }
                    } else if (ImageViewUtils.isDescendantOf(newFocus, segsLayout)) {
                        setCollapsed(false);
                    }
                }
            };

    /**
     * The presenter is injected before attachView is called on it, and views are bound before
     * initViews uses them. initFilters runs last because it builds segments and starts loading
     * into the adapter that initViews creates.
     */
    @Override
    protected void onCreate(@NonNull Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_filter2);
        createViewerComponent().inject(this);
        presenter.attachView(this);
        ButterKnife.bind(this);
        initViews();
        initFilters();
    }

    @Override
    protected void onDestroy() {
        ViewTreeObserver observer = rootView.getViewTreeObserver();
        // Calling methods on a ViewTreeObserver that is no longer alive throws, so the listener is
        // removed only while the observer is alive.
        if (observer.isAlive()) {
            observer.removeOnGlobalFocusChangeListener(focusListener);
        }
        super.onDestroy();
    }

    /**
     * Sets up the back button, the grid geometry, the paging and collapse scroll logic, and the
     * global focus listener. Views have to be bound before this runs.
     */
    private void initViews() {
        backBtn.setIconAndLabel(R.drawable.player_bar_ic_back, null);
        backBtn.setSizes(28, 40, 12);
        // The back button is not focusable, so D-pad focus never stops on it. getFocusableViews
        // also leaves it out.
        backBtn.setFocusable(false);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        int screenWidth = getResources().getDisplayMetrics().widthPixels;
        int gridPaddingLeft = ImageViewUtils.getScaledSize(88);
        int gridPaddingRight = ImageViewUtils.getScaledSize(68);
        grid.setPadding(gridPaddingLeft, grid.getPaddingTop(),
                gridPaddingRight, grid.getPaddingBottom());
        // Splits the padded screen width evenly over the 6 grid columns.
        int columnWidth = (screenWidth - gridPaddingLeft - gridPaddingRight)
                / GRID_SPAN_COUNT;
        // Gives the pixels-per-dp factor as dpToPx reports it, read at a scale of 1000 to keep
        // three decimals. A non-positive factor falls back to a card width of 240.
        float posterRatio = ImageViewUtils.dpToPx(1000) / 1000f;
        int cardWidth = posterRatio > 0
                ? (int) ((columnWidth - ImageViewUtils.getScaledSize(20)) / posterRatio)
                : 240;
        // Clamps the card width to the range 160 to 300. For example, a column width of 290, an
        // inset of 20 and a factor of 1.5 give (290 − 20) / 1.5 = 180, which stays as it is; a
        // result of 400 would become 300.
        cardWidth = Math.max(160, Math.min(MAX_CHIP_WIDTH, cardWidth));

        adapter = new HomePosterAdapter();
        adapter.setShowMore(false);
        adapter.setCardWidth(cardWidth);
        adapter.setListener(this);
        grid.setLayoutManager(new GridLayoutManager(this, GRID_SPAN_COUNT));
        grid.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent,
                                       RecyclerView.State state) {
                // Only a bottom gap is added, so the vertical spacing between rows comes entirely
                // from this decoration.
                outRect.bottom = ImageViewUtils.dpToPx(26);
            }
        });
        grid.setAdapter(adapter);
        grid.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Checked on every scroll, so that touch flinging also fetches the next page
                // before the list runs out.
                if (isGridNearEnd()) {
                    loadMoreIfNeeded();
                }
                // 仅触屏滚动时收起/展开汇总
                if (!grid.isInTouchMode()) {
                    return;
                }
                // In touch mode the header collapses once the list has scrolled down more than
                // 260dp. It opens again only when the offset is back at 0, so small upward scrolls
                // leave it collapsed.
                int threshold = ImageViewUtils.dpToPx(260);
                int offset = grid.computeVerticalScrollOffset();
                if (dy > 0 && offset > threshold) {
                    setCollapsed(true);
                } else if (offset <= 0) {
                    setCollapsed(false);
                }
            }
        });

        countTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 收起状态下点击回到筛选区
                if (collapsed) {
                    focusGridTop();
                }
            }
        });

        countTv.setMaxWidth(ImageViewUtils.dpToPx(1150));
        countTv.setEllipsize(TextUtils.TruncateAt.END);

        // Registered on the root's observer and removed in onDestroy.
        rootView.getViewTreeObserver().addOnGlobalFocusChangeListener(focusListener);
    }

    /**
     * Decides whether a preset channel and type from the intent are valid and sets firstRow and
     * focusedRow to match. It then builds the segments and starts the first load. The steps must
     * run in this order for the presets to take effect.
     */
    private void initFilters() {
        optionLists[INDEX_ALL] = presenter.loadTypes(getString(R.string.search2_all));
        int presetChannelId = getIntent().getIntExtra(EXTRA_CHANNEL_ID, -1);
        selectedIds[INDEX_ALL] = -1;
        for (MovieType channel : optionLists[INDEX_ALL]) {
            // A preset counts only if it is positive and present in the channel list. Otherwise
            // the channel stays at -1 and the channel row is shown.
            if (presetChannelId > 0 && channel.getId() == presetChannelId) {
                selectedIds[INDEX_ALL] = presetChannelId;
                break;
            }
        }

        // When a channel is preset, its row is hidden, the title shows its name, and resetFilters
        // leaves it selected.
        channelPreset = selectedIds[INDEX_ALL] != -1;
        firstRow = channelPreset ? INDEX_TYPE : INDEX_ALL;
        focusedRow = firstRow;
        if (channelPreset) {
            String channelName = getOptionName(INDEX_ALL, selectedIds[INDEX_ALL]);
            if (!TextUtils.isEmpty(channelName)) {
                titleTv.setText(channelName + " · " + getString(R.string.search2_filter));
            }
        }

        // This clears the type, area and year selections, so the type preset has to be applied
        // after it or it would be erased.
        loadOptionLists();

        // Like the channel preset, a type id is kept only if it occurs in the freshly loaded type
        // list.
        int presetTypeId = getIntent().getIntExtra(EXTRA_TYPE_ID, -1);
        if (presetTypeId > 0 && optionLists[INDEX_TYPE] != null) {
            for (MovieType type : optionLists[INDEX_TYPE]) {
                if (type.getId() == presetTypeId) {
                    selectedIds[INDEX_TYPE] = presetTypeId;
                    break;
                }
            }
        }

        // Segments must exist before updateSummary runs, because that method toggles and may
        // refocus resetBtn.
        buildSegments();
        updateSummary();
        reloadMovies();
        // Initial focus goes to the first visible segment, which is the type row when the channel
        // is locked.
        if (rowViews[firstRow] != null) {
            rowViews[firstRow].requestFocus();
        }
    }

    /** 构建筛选分段，跳过已锁定的前置分段，末尾加重置按钮。 */
    private void buildSegments() {
        // Clears the layout first so the method can rebuild the whole row, ending with a new reset
        // button.
        segsLayout.removeAllViews();
        for (int index = 0; index < SEGMENT_COUNT; index++) {
            // Rows before firstRow get no view, so the arrays keep their fixed segment indices.
            if (index < firstRow) {
                rowViews[index] = null;
                continue;
            }
            final int rowIndex = index;
            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setFocusable(true);
            row.setClickable(true);
            // A state list uses the first entry whose states match, so focused comes before
            // pressed, and the empty STATE_NONE set, which matches any state, must come last.
            StateListDrawable rowBackground = new StateListDrawable();
            rowBackground.addState(STATE_FOCUSED, ImageViewUtils.createRoundedBackground(
                    ImageViewUtils.colorAccent, 18));
            rowBackground.addState(STATE_PRESSED, ImageViewUtils.createRoundedBackground(
                    0x33ffffff, 18));
            rowBackground.addState(STATE_NONE, ImageViewUtils.createRoundedBackground(
                    0x14ffffff, 18));
            row.setBackgroundDrawable(rowBackground);
            row.setPadding(ImageViewUtils.dpToPx(26), 0,
                    ImageViewUtils.dpToPx(20), 0);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openPopup(rowIndex);
                }
            });
            // Besides scaling the row, this records the row in focusedRow, which handleDpadKey and
            // focusGridTop use to restore focus.
            row.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        focusedRow = rowIndex;
                    }
                    v.animate().scaleX(hasFocus ? 1.05f : 1.0f)
                            .scaleY(hasFocus ? 1.05f : 1.0f)
                            .setDuration(120).start();
                }
            });

            LinearLayout textPanel = new LinearLayout(this);
            textPanel.setOrientation(LinearLayout.VERTICAL);
            // The panel and its texts copy the row's state, so the focused text colors from
            // createTextColor follow the row's focus.
            textPanel.setDuplicateParentStateEnabled(true);

            TextView titleTextView = new TextView(this);
            titleTextView.setText(rowTitleRes[index]);
            titleTextView.setSingleLine(true);
            titleTextView.setIncludeFontPadding(false);
            titleTextView.setDuplicateParentStateEnabled(true);
            titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ImageViewUtils.dpToPx(22));
            titleTextView.setTextColor(createTextColor(0x99141618, 0x80ffffff));
            textPanel.addView(titleTextView);

            TextView valueTextView = new TextView(this);
            valueTextView.setSingleLine(true);
            valueTextView.setEllipsize(TextUtils.TruncateAt.END);
            valueTextView.setIncludeFontPadding(false);
            valueTextView.setDuplicateParentStateEnabled(true);
            valueTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ImageViewUtils.dpToPx(31));
            valueTextView.getPaint().setFakeBoldText(true);
            LinearLayout.LayoutParams valueParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            valueParams.topMargin = ImageViewUtils.dpToPx(10);
            textPanel.addView(valueTextView, valueParams);
            row.addView(textPanel, new LinearLayout.LayoutParams(
                    0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

            TextView arrowTextView = new TextView(this);
            arrowTextView.setText("▾");
            arrowTextView.setIncludeFontPadding(false);
            arrowTextView.setDuplicateParentStateEnabled(true);
            arrowTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ImageViewUtils.dpToPx(28));
            arrowTextView.setTextColor(createTextColor(0x99141618, 0x80ffffff));
            LinearLayout.LayoutParams arrowParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            arrowParams.topMargin = ImageViewUtils.dpToPx(26);
            row.addView(arrowTextView, arrowParams);

            LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
                    ImageViewUtils.dpToPx(250), ImageViewUtils.dpToPx(92));
            rowParams.rightMargin = ImageViewUtils.dpToPx(20);
            segsLayout.addView(row, rowParams);
            rowViews[index] = row;
            rowTitleViews[index] = titleTextView;
            rowValueViews[index] = valueTextView;
            refreshRowValue(index);
        }

        resetBtn = new TvPillButton(this);
        resetBtn.setIconAndLabel(R.drawable.filter2_ic_reset,
                getString(R.string.search2_filter_reset));
        resetBtn.setSizes(26, 30, 28);
        resetBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetFilters();
            }
        });
        LinearLayout.LayoutParams resetParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                ImageViewUtils.dpToPx(64));
        resetParams.leftMargin = ImageViewUtils.dpToPx(6);
        segsLayout.addView(resetBtn, resetParams);
    }

    /** 弹层内的选项 chip：选中项带 ✓，焦点用强调色。 */
    private TextView createOptionChip(String text, boolean selected) {
        TextView chip = new TextView(this);
        String displayText = text == null ? "" : text.trim();
        chip.setText(selected ? "✓ " + displayText : displayText);
        chip.setSingleLine(true);
        chip.setEllipsize(TextUtils.TruncateAt.END);
        chip.setGravity(Gravity.CENTER);
        chip.setIncludeFontPadding(false);
        chip.setFocusable(true);
        chip.setClickable(true);
        chip.setTextSize(TypedValue.COMPLEX_UNIT_PX, ImageViewUtils.dpToPx(28));

        StateListDrawable background = new StateListDrawable();
        background.addState(STATE_FOCUSED, ImageViewUtils.createRoundedBackground(
                ImageViewUtils.colorAccent, 14));
        background.addState(STATE_PRESSED, ImageViewUtils.createRoundedBackground(
                0x33ffffff, 14));
        background.addState(STATE_NONE, ImageViewUtils.createRoundedBackground(
                0x0fffffff, 14));
        chip.setBackgroundDrawable(background);
        int chipPadding = ImageViewUtils.dpToPx(8);
        chip.setPadding(chipPadding, 0, chipPadding, 0);

        chip.setTextColor(createTextColor(ImageViewUtils.colorSurfaceHigh,
                selected ? ImageViewUtils.colorAccent : 0xd9ffffff));
        chip.setTypeface(selected ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        chip.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                v.animate().scaleX(hasFocus ? 1.05f : 1.0f)
                        .scaleY(hasFocus ? 1.05f : 1.0f)
                        .setDuration(100).start();
            }
        });
        return chip;
    }

    /**
     * Builds a full-screen overlay over the content view with a panel of option chips laid out in
     * fixed columns. The panel is placed under the segment's row and focus is put on the selected
     * chip. The method returns at once if a popup is already open, the row has no view, or its
     * options are not loaded.
     */
    private void openPopup(final int row) {
        if (popupOverlay != null || rowViews[row] == null) {
            return;
        }
        final List<MovieType> options = optionLists[row];
        if (options == null) {
            return;
        }
        openRow = row;
        // 年份 5 列，其余 4 列
        popupColumns = row == INDEX_TYPE + 2 ? 5 : 4;

        // The year segment uses 5 narrower columns and the others use 4 wider ones. The same index
        // test sets popupColumns just above.
        int chipWidth = ImageViewUtils.dpToPx(row == INDEX_TYPE + 2 ? 140 : 172);
        int chipHeight = ImageViewUtils.dpToPx(64);
        int chipGap = ImageViewUtils.dpToPx(10);
        int panelPadding = ImageViewUtils.dpToPx(24);

        popupOverlay = new FrameLayout(this);
        popupOverlay.setBackgroundColor(SkinManager.remapColor(0xb30e1116));
        popupOverlay.setClickable(true);
        // A tap on the dimmed area outside the panel closes the popup without changing the
        // selection.
        popupOverlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closePopup();
            }
        });

        LinearLayout panel = new LinearLayout(this);
        panel.setOrientation(LinearLayout.VERTICAL);
        // The panel is clickable, so taps on its padding stop there and do not reach the overlay's
        // close listener.
        panel.setClickable(true);
        panel.setBackgroundDrawable(ImageViewUtils.createRoundedBackground(0xff1f242d, 22));
        panel.setPadding(panelPadding, ImageViewUtils.dpToPx(20), panelPadding, panelPadding);

        LinearLayout panelHeader = new LinearLayout(this);
        panelHeader.setOrientation(LinearLayout.HORIZONTAL);
        panelHeader.setGravity(Gravity.CENTER_VERTICAL);
        TextView panelTitle = new TextView(this);
        panelTitle.setText(getString(R.string.search2_filter_panel_title,
                getString(rowTitleRes[row])));
        panelTitle.setTextColor(0x99ffffff);
        panelTitle.setSingleLine(true);
        panelTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, ImageViewUtils.dpToPx(22));
        panelHeader.addView(panelTitle, new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        // The key hint is added only when the screen is not in touch mode.
        if (!rootView.isInTouchMode()) {
            TextView panelHint = new TextView(this);
            panelHint.setText(R.string.search2_filter_panel_hint);
            panelHint.setTextColor(0x73ffffff);
            panelHint.setSingleLine(true);
            panelHint.setTextSize(TypedValue.COMPLEX_UNIT_PX, ImageViewUtils.dpToPx(22));
            panelHeader.addView(panelHint);
        }
        LinearLayout.LayoutParams headerParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        headerParams.bottomMargin = ImageViewUtils.dpToPx(16);
        panel.addView(panelHeader, headerParams);

        // 选项多时在 ScrollView 内滚动
        ScrollView chipScroll = new ScrollView(this);
        chipScroll.setVerticalScrollBarEnabled(false);
        chipScroll.setOverScrollMode(View.OVER_SCROLL_NEVER);
        chipScroll.setFillViewport(false);
        LinearLayout chipFlow = new LinearLayout(this);
        chipFlow.setOrientation(LinearLayout.VERTICAL);
        chipFlow.setPadding(ImageViewUtils.dpToPx(4), ImageViewUtils.dpToPx(4),
                ImageViewUtils.dpToPx(4), ImageViewUtils.dpToPx(4));
        chipScroll.addView(chipFlow, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));

        // Refilled in creation order, so a chip's list index equals its option index.
        popupOptionViews.clear();
        TextView focusTarget = null;
        LinearLayout optionRow = null;
        for (int i = 0; i < options.size(); i++) {
            final MovieType option = options.get(i);
            // A new horizontal row starts every popupColumns options. Every row except the first
            // gets a top gap. Example: 10 options in 4 columns give rows holding 4, 4 and 2 chips.
            if (i % popupColumns == 0) {
                optionRow = new LinearLayout(this);
                optionRow.setOrientation(LinearLayout.HORIZONTAL);
                LinearLayout.LayoutParams optionRowParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                if (i > 0) {
                    optionRowParams.topMargin = chipGap;
                }
                chipFlow.addView(optionRow, optionRowParams);
            }
            // A chip is marked selected when its id matches the stored id. With -1 stored, only an
            // option whose id is -1 (such as an "all" entry) would be marked.
            boolean selected = option.getId() == selectedIds[row];
            TextView chip = createOptionChip(option.getLocalizedName(), selected);
            chip.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectOption(row, option.getId());
                }
            });
            LinearLayout.LayoutParams chipParams = new LinearLayout.LayoutParams(chipWidth, chipHeight);
            if (i % popupColumns > 0) {
                chipParams.leftMargin = chipGap;
            }
            optionRow.addView(chip, chipParams);
            popupOptionViews.add(chip);
            if (selected) {
                focusTarget = chip;
            }
        }

        // Ceiling division gives the number of chip rows; 10 options in 4 columns give (10 + 3) /
        // 4 = 3 rows. The content height is then 3 chip heights plus 2 gaps plus 8dp of inner
        // padding.
        int contentRows = (options.size() + popupColumns - 1) / popupColumns;
        int popupHeight = contentRows * chipHeight
                + Math.max(0, contentRows - 1) * chipGap + ImageViewUtils.dpToPx(8);
        int screenWidth = getResources().getDisplayMetrics().widthPixels;
        int screenHeight = getResources().getDisplayMetrics().heightPixels;
        // The panel width adds up the chip widths, the gaps between columns, the 8dp flow padding
        // and both panel side paddings. It does not depend on how many options there are.
        int popupWidth = popupColumns * chipWidth
                + (popupColumns - 1) * chipGap
                + ImageViewUtils.dpToPx(8) + panelPadding * 2;
        int[] anchorLocation = new int[2];
        rowViews[row].getLocationInWindow(anchorLocation);
        int[] overlayLocation = new int[2];
        ViewGroup contentView = (ViewGroup) findViewById(android.R.id.content);
        contentView.getLocationInWindow(overlayLocation);
        // Window coordinates are made relative to the content view, which is the overlay's parent,
        // so the margins place the panel directly under its row.
        int leftMargin = anchorLocation[0] - overlayLocation[0];
        // The left edge follows the row but is kept at least 40 scaled units from the left and 60
        // from the right edge of the screen. If the panel is too wide for both, the left limit
        // wins.
        leftMargin = Math.max(ImageViewUtils.getScaledSize(40),
                Math.min(leftMargin, screenWidth - popupWidth - ImageViewUtils.getScaledSize(60)));
        // 面板放在分段下方，列表高度受屏幕底部限制
        int topMargin = anchorLocation[1] - overlayLocation[1]
                + rowViews[row].getHeight() + ImageViewUtils.dpToPx(14);
        int typicalMargin = ImageViewUtils.dpToPx(50);
        // The room left below the panel's top, after the margins and the panel's own padding,
        // limits how tall the scrolling list may be.
        int maxListHeight = screenHeight - topMargin - typicalMargin
                - ImageViewUtils.dpToPx(20) - panelPadding - ImageViewUtils.dpToPx(40);

        // The list height is the content height, capped by the room available, but never less than
        // two chip heights; a very low anchor can therefore push the panel past the screen bottom.
        panel.addView(chipScroll, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                Math.max(chipHeight * 2, Math.min(popupHeight, maxListHeight))));
        FrameLayout.LayoutParams panelParams = new FrameLayout.LayoutParams(
                popupWidth, FrameLayout.LayoutParams.WRAP_CONTENT);
        panelParams.leftMargin = leftMargin;
        panelParams.topMargin = topMargin;
        popupOverlay.addView(panel, panelParams);
        // Attached to android.R.id.content, so the overlay covers the whole activity and
        // closePopup removes it from there.
        contentView.addView(popupOverlay, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));

        // Focus goes to the selected chip, or to the first chip if none is selected. The request
        // is repeated after layout, and skipped if the popup has since been closed or rebuilt.
        if (!rootView.isInTouchMode() && !popupOptionViews.isEmpty()) {
            final TextView scrollTarget = focusTarget != null
                    ? focusTarget : popupOptionViews.get(0);
            scrollTarget.requestFocus();
            popupOverlay.post(new Runnable() {
                @Override
                public void run() {
                    if (popupOverlay != null && popupOptionViews.contains(scrollTarget)) {
                        scrollTarget.requestFocus();
                    }
                }
            });
        }
    }

    /**
     * Does nothing when no popup is open. Otherwise it detaches the overlay and clears the chip
     * list so moveInPopup sees nothing. Outside touch mode, focus goes back to the segment that
     * opened the popup.
     */
    private void closePopup() {
        if (popupOverlay == null) {
            return;
        }
        ViewGroup parent = (ViewGroup) popupOverlay.getParent();
        if (parent != null) {
            parent.removeView(popupOverlay);
        }
        popupOverlay = null;
        popupOptionViews.clear();
        // 把焦点还给打开弹层的分段
        int closedRow = openRow;
        // openRow is reset before focus is requested. The focus listener still sees the popup as
        // closed because popupOverlay is already null.
        openRow = -1;
        if (!rootView.isInTouchMode() && closedRow >= 0 && rowViews[closedRow] != null) {
            rowViews[closedRow].requestFocus();
        }
    }

    private boolean isPopupOpen() {
        return popupOverlay != null;
    }

    /**
     * 弹层内方向键移动焦点：上下移动一行，左右在行内移动；
     * 越过边界时焦点不动，按键仍被消费。
     */
    private boolean moveInPopup(int keyCode) {
        // getCurrentFocus may return a view outside the chip list, in which case indexOf yields
        // -1.
        View focused = getCurrentFocus();
        int current = focused instanceof TextView ? popupOptionViews.indexOf(focused) : -1;
        int total = popupOptionViews.size();
        if (total == 0) {
            return true;
        }
        // If focus is not on a chip, any arrow key first moves it to the first chip.
        if (current < 0) {
            popupOptionViews.get(0).requestFocus();
            return true;
        }
        int target = current;
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_LEFT:
                // Left and right stop at the edges of the row and never wrap. Right also stops at
                // the last chip of a short final row.
                if (current % popupColumns > 0) {
                    target = current - 1;
                }
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                if (current % popupColumns < popupColumns - 1 && current + 1 < total) {
                    target = current + 1;
                }
                break;
            case KeyEvent.KEYCODE_DPAD_UP:
                if (current - popupColumns >= 0) {
                    target = current - popupColumns;
                }
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                // Moving down goes straight down when a chip exists there. Otherwise, if a lower
                // row exists, focus jumps to the last chip. Example: with 4 columns and 10 chips,
                // down from 6 gives 10, which is not below 10; 6/4 = 1 < 9/4 = 2, so focus goes to
                // 9.
                if (current + popupColumns < total) {
                    target = current + popupColumns;
                } else if (current / popupColumns < (total - 1) / popupColumns) {
                    target = total - 1;
                }
                break;
            default:
                return false;
        }
        if (target != current) {
            popupOptionViews.get(target).requestFocus();
        }
        return true;
    }

    /** 方向键：分段与重置按钮间左右移动，向下进入列表，列表首行向上回到分段。 */
    private boolean handleDpadKey(int keyCode) {
        // Only the four arrow keys are handled here. Other keys, such as OK and back, fall through
        // to normal dispatch.
        if (keyCode != KeyEvent.KEYCODE_DPAD_LEFT && keyCode != KeyEvent.KEYCODE_DPAD_RIGHT
                && keyCode != KeyEvent.KEYCODE_DPAD_UP && keyCode != KeyEvent.KEYCODE_DPAD_DOWN) {
            return false;
        }
        // While a popup is open, arrow keys are always handled by moveInPopup, so focus cannot
        // leave the panel by D-pad.
        if (isPopupOpen()) {
            return moveInPopup(keyCode);
        }
        View focused = getCurrentFocus();
        // When no view has focus, the first arrow press restores the last focused segment instead
        // of moving.
        if (focused == null) {
            View restore = rowViews[focusedRow];
            if (restore != null) {
                restore.requestFocus();
                return true;
            }
            return false;
        }
        // The bar's focus order is the visible segments from left to right followed by the reset
        // button when shown.
        List<View> targets = getFocusableViews();
        int index = targets.indexOf(focused);
        // Within the bar, left and right move to the neighbour and stop at either end; down enters
        // the grid at its first visible item if it has any items. Up is consumed and does nothing.
        if (index >= 0) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    if (index > 0) {
                        targets.get(index - 1).requestFocus();
                    }
                    return true;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    if (index < targets.size() - 1) {
                        targets.get(index + 1).requestFocus();
                    }
                    return true;
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    // 列表非空时焦点移到首个可见项
                    if (adapter.getItemCount() > 0) {
                        grid.requestFocusAt(getFirstVisiblePosition());
                    }
                    return true;
                default:
                    return true;
            }
        }
        // Up from the first grid row (positions 0 to 5) reopens the header and returns to the last
        // focused segment, or to the first one if that row has no view.
        if (keyCode == KeyEvent.KEYCODE_DPAD_UP
                && ImageViewUtils.isDescendantOf(focused, grid)) {
            int position = getGridPosition(focused);
            if (position >= 0 && position < GRID_SPAN_COUNT) {
                setCollapsed(false);
                View restore = rowViews[focusedRow];
                if (restore == null) {
                    restore = rowViews[firstRow];
                }
                if (restore != null) {
                    restore.requestFocus();
                }
                return true;
            }
        }
        // Every other case, such as moving inside the grid, is left to normal focus search.
        return false;
    }

    /**
     * Builds a fresh list on each call, so the reset button's current visibility is always taken
     * into account.
     */
    private List<View> getFocusableViews() {
        List<View> targets = new ArrayList<>();
        for (int index = firstRow; index < SEGMENT_COUNT; index++) {
            if (rowViews[index] != null) {
                targets.add(rowViews[index]);
            }
        }
        // The reset button is left out while it is GONE, so right arrow from the last segment
        // stops there.
        if (resetBtn != null && resetBtn.getVisibility() == View.VISIBLE) {
            targets.add(resetBtn);
        }
        return targets;
    }

    /**
     * Walks up the parent chain to the view that is a direct child of the grid and returns its
     * adapter position. Returns NO_POSITION if the view is not inside the grid.
     */
    private int getGridPosition(View view) {
        View child = view;
        while (child != null && child.getParent() != grid) {
            child = child.getParent() instanceof View ? (View) child.getParent() : null;
        }
        return child == null ? RecyclerView.NO_POSITION : grid.getChildAdapterPosition(child);
    }

    /**
     * Prefers the first fully visible item and falls back to a partly visible one. Returns 0 when
     * the layout manager is not a GridLayoutManager or no item is shown.
     */
    private int getFirstVisiblePosition() {
        RecyclerView.LayoutManager manager = grid.getLayoutManager();
        if (!(manager instanceof GridLayoutManager)) {
            return 0;
        }
        int position = ((GridLayoutManager) manager).findFirstCompletelyVisibleItemPosition();
        if (position < 0) {
            position = ((GridLayoutManager) manager).findFirstVisibleItemPosition();
        }
        return Math.max(0, position);
    }

    /** 最后可见项接近列表末尾时返回 true。 */
    private boolean isGridNearEnd() {
        RecyclerView.LayoutManager layoutManager = grid.getLayoutManager();
        if (!(layoutManager instanceof GridLayoutManager)) {
            return false;
        }
        int lastPosition = ((GridLayoutManager) layoutManager).findLastVisibleItemPosition();
        // Near the end means within 18 items of the loaded end, which is three rows of 6. Example:
        // with 40 items, last visible position 22 gives 22 ≥ 40 − 18, so this returns true. An
        // empty grid reports -1 and returns false.
        return lastPosition >= 0
                && lastPosition >= adapter.getItemCount() - 18;
    }

    /**
     * Requests the page after currentPage with the current filters and requestSeq. It does nothing
     * while a request is in flight or when no more pages are known.
     */
    private void loadMoreIfNeeded() {
        if (loadingMore || !hasMore) {
            return;
        }
        // Set before the call, so further scroll or focus events cannot send the same page again.
        loadingMore = true;
        presenter.loadResults(selectedIds[INDEX_ALL], selectedIds[INDEX_TYPE],
                selectedIds[INDEX_TYPE + 1], selectedIds[INDEX_TYPE + 2], currentPage + 1, requestSeq);
    }

    /** 列表回到顶部，展开筛选区并把焦点还给分段。 */
    private void focusGridTop() {
        // Scrolls back to item 0 and resets the grid's remembered focus position to 0, so D-pad
        // down from the bar enters at the top.
        grid.scrollToPosition(0);
        grid.setLastFocusedPosition(0);
        setCollapsed(false);
        if (!rootView.isInTouchMode()) {
            View restore = rowViews[focusedRow];
            if (restore == null) {
                restore = rowViews[firstRow];
            }
            if (restore != null) {
                restore.requestFocus();
            }
        }
    }

    /**
     * Returns early when nothing changes. Otherwise it hides or shows the segment bar and the
     * summary's container together and rebuilds the count line for the new state.
     */
    private void setCollapsed(boolean value) {
        if (collapsed == value) {
            return;
        }
        collapsed = value;
        segsLayout.setVisibility(value ? View.GONE : View.VISIBLE);
        ((View) summaryTv.getParent()).setVisibility(value ? View.GONE : View.VISIBLE);
        updateCountText();
    }

    /**
     * The focused color is listed first because the empty STATE_NONE set matches every state.
     */
    private static ColorStateList createTextColor(int focusedColor, int normalColor) {
        return new ColorStateList(new int[][]{STATE_FOCUSED, STATE_NONE},
                new int[]{focusedColor, normalColor});
    }

    /**
     * Returns null for -1, for an unloaded list, or for an id that is not in the list, and callers
     * show the "all" label in that case. A null localized name comes back as an empty string,
     * which updateSummary skips.
     */
    private String getOptionName(int row, int id) {
        if (id == -1 || optionLists[row] == null) {
            return null;
        }
        for (MovieType option : optionLists[row]) {
            if (option.getId() == id) {
                String name = option.getLocalizedName();
                return name == null ? "" : name.trim();
            }
        }
        return null;
    }

    /** 选中筛选项：关闭弹层，值有变化时刷新并重新加载。 */
    private void selectOption(int row, int id) {
        // Closed first so focus returns to the segment even when the same option is chosen again
        // and nothing else happens.
        closePopup();
        if (selectedIds[row] == id) {
            return;
        }
        selectedIds[row] = id;
        // 切换频道后重建类型/地区/年份选项并重置为全部
        if (row == INDEX_ALL) {
            // Changing the channel replaces the type, area and year lists and resets their
            // selections to -1, since their ids may not exist under the new channel.
            loadOptionLists();
        }
        refreshAllRows();
        updateSummary();
        reloadMovies();
    }

    /**
     * Fetches the lists for the currently selected channel, so selectedIds[0] must be set before
     * this is called. Selections at index 1 and above are always cleared.
     */
    private void loadOptionLists() {
        FilterPresenterImpl.FilterOptions options = presenter.loadFilters(
                selectedIds[INDEX_ALL], getString(R.string.search2_all));
        optionLists[INDEX_TYPE] = options.genres;
        optionLists[INDEX_TYPE + 1] = options.areas;
        optionLists[INDEX_TYPE + 2] = options.years;
        // Only the segments from type onward are cleared; the channel selection is left as it is.
        for (int index = INDEX_TYPE; index < SEGMENT_COUNT; index++) {
            selectedIds[index] = -1;
        }
    }

    /**
     * Skips indices out of range and rows without a view, such as the hidden channel row. Selected
     * values use the accent color as their normal color.
     */
    private void refreshRowValue(int row) {
        if (row < 0 || row >= SEGMENT_COUNT || rowViews[row] == null) {
            return;
        }
        String name = getOptionName(row, selectedIds[row]);
        rowValueViews[row].setText(name == null ? getString(R.string.search2_all) : name);
        rowValueViews[row].setTextColor(createTextColor(ImageViewUtils.colorSurfaceHigh,
                selectedIds[row] != -1 ? ImageViewUtils.colorAccent : -1));
    }

    private void refreshAllRows() {
        for (int index = 0; index < SEGMENT_COUNT; index++) {
            refreshRowValue(index);
        }
    }

    /**
     * Joins the names of all chosen options with " · ", including a preset channel whose row is
     * hidden. The text falls back to the "all" label when nothing is chosen. It also refreshes the
     * key tip, the count line and the reset button's visibility.
     */
    private void updateSummary() {
        StringBuilder summary = new StringBuilder();
        int activeFilters = 0;
        for (int index = 0; index < SEGMENT_COUNT; index++) {
            if (selectedIds[index] != -1) {
                // Only visible segments count, so a preset channel alone leaves the reset button
                // hidden.
                if (index >= firstRow) {
                    activeFilters++;
                }
                String name = getOptionName(index, selectedIds[index]);
                if (!TextUtils.isEmpty(name)) {
                    if (summary.length() > 0) {
                        summary.append("  ·  ");
                    }
                    summary.append(name);
                }
            }
        }
        summaryTv.setText(summary.length() == 0 ? getString(R.string.search2_all) : summary.toString());
        // The key tip is empty in touch mode.
        tipTv.setText(rootView.isInTouchMode() ? "" : getString(R.string.search2_filter_tip));
        updateCountText();
        if (resetBtn != null) {
            boolean resetFocused = resetBtn.hasFocus();
            resetBtn.setVisibility(activeFilters == 0 ? View.GONE : View.VISIBLE);
            // 重置按钮隐藏时把焦点移回首个分段
            if (activeFilters == 0 && resetFocused && rowViews[firstRow] != null) {
                rowViews[firstRow].requestFocus();
            }
        }
    }

    /**
     * Expanded, countTv shows only the count. Collapsed, it shows the summary, then the count if
     * there is one, then a back hint when not in touch mode, all joined with " · ".
     */
    private void updateCountText() {
        if (!collapsed) {
            // 展开时只显示数量
            countTv.setText(countText);
            return;
        }
        // Reads the summary text already set on summaryTv, so updateSummary must set it before
        // calling this.
        StringBuilder line = new StringBuilder(summaryTv.getText());
        if (!TextUtils.isEmpty(countText)) {
            line.append("  ·  ").append(countText);
        }
        if (!rootView.isInTouchMode()) {
            line.append("  ·  ").append(getString(R.string.search2_filter_back_tip));
        }
        countTv.setText(line.toString());
    }

    /**
     * Clears every visible selection, keeps a preset channel, reloads the lists for the remaining
     * channel and starts a fresh load.
     */
    private void resetFilters() {
        if (!channelPreset) {
            selectedIds[INDEX_ALL] = -1;
        }
        loadOptionLists();
        refreshAllRows();
        updateSummary();
        reloadMovies();
    }

    /**
     * Starts again from page 1 under a new sequence number, so late replies for the old filters
     * are dropped in showResults.
     */
    private void reloadMovies() {
        requestSeq++;
        currentPage = 1;
        // loadingMore is held true until page 1 arrives, which stops scroll and focus events from
        // requesting page 2 for the new filters too early.
        loadingMore = true;
        hasMore = false;
        // The loading message appears only over an empty grid; existing posters stay visible until
        // the new page 1 replaces them.
        if (items.isEmpty()) {
            showMessage(getString(R.string.search2_loading));
        }
        presenter.loadResults(selectedIds[INDEX_ALL], selectedIds[INDEX_TYPE],
                selectedIds[INDEX_TYPE + 1], selectedIds[INDEX_TYPE + 2], 1, requestSeq);
    }

    private void showMessage(String message) {
        messageTv.setText(message);
        messageTv.setVisibility(View.VISIBLE);
    }

    /**
     * Handles a page reply. A stale reply is ignored. A failed page 1 empties the grid; a failed
     * later page only unblocks loading, so hasMore keeps its old value and the next scroll
     * retries. A successful page appends its non-null movies and updates paging state, the count
     * and the message.
     */
    @Override
    public void showResults(int resultRequestId, int page, MovieListPage result) {
        // Stale replies are dropped without clearing loadingMore, so the in-flight request for the
        // current sequence keeps blocking duplicates.
        if (resultRequestId != requestSeq) {
            return;
        }
        loadingMore = false;
        if (result == null) {
            if (page == 1) {
                items.clear();
                adapter.setEntitiesLimited(items, 0);
                countText = "";
                updateCountText();
                showMessage(getString(R.string.search2_load_fail));
            }
            return;
        }
        List<MovieInfo> movies = result.getList();
        // Page 1 replaces the list and scrolls to the top; later pages are appended after the
        // items already loaded.
        if (page == 1) {
            items.clear();
            grid.setLastFocusedPosition(0);
            grid.scrollToPosition(0);
        }
        if (movies != null) {
            for (MovieInfo movie : movies) {
                if (movie != null) {
                    items.add(movie);
                }
            }
        }
        currentPage = page;
        // The total is never less than what is already loaded. For example, a reported total of 0
        // with 20 items loaded gives 20.
        totalCount = Math.max(result.getTotalCount(), items.size());
        // An empty page ends paging even if the total says more exist. For example, 40 items
        // loaded with a total of 57 keeps hasMore true.
        hasMore = movies != null && !movies.isEmpty() && items.size() < totalCount;
        adapter.setEntitiesLimited(items, 0);
        // No count is shown when the total is 0 or 9999 and above.
        countText = totalCount > 0 && totalCount < MAX_DISPLAY_COUNT
                ? getString(R.string.search2_count, totalCount) : "";
        updateCountText();
        if (items.isEmpty()) {
            showMessage(getString(R.string.search2_filter_empty));
        } else {
            messageTv.setVisibility(View.GONE);
        }
        // 布局完成后检查是否需要继续加载
        grid.post(new Runnable() {
            @Override
            public void run() {
                // Runs after layout. If the new page leaves the last visible item within 18 of the
                // end, the next page is fetched right away, and this repeats until the grid is
                // filled or hasMore turns false.
                if (isGridNearEnd()) {
                    loadMoreIfNeeded();
                }
            }
        });
    }

    /**
     * Opens the detail screen for the clicked poster, passing its id and backdrop URL together
     * with the extras from putMovieExtras.
     */
    @Override
    public void onItemClicked(HomePosterAdapter adapter, int position) {
        MovieInfo movie = adapter.getEntity(position);
        if (movie == null) {
            return;
        }
        Intent intent = new Intent(this, DetailActivity.class);
        intent.putExtra("id", movie.getId());
        intent.putExtra("backdrop", movie.getLogoUrl2());
        DetailActivity.putMovieExtras(intent, movie);
        startActivity(intent);
    }

    /**
     * With the D-pad no scroll event may fire before focus nears the end, so focus changes also
     * trigger the next page.
     */
    @Override
    public void onItemFocused(HomePosterAdapter adapter, int position) {
        if (isGridNearEnd()) {
            loadMoreIfNeeded();
        }
    }

    @Override
    public void onMoreClicked(HomePosterAdapter adapter) {
    }

    /**
     * Every key event is logged. Only key-down presses reach handleDpadKey, and key-up events
     * always go to normal dispatch.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        OperationLog.onKeyEvent(event);
        if (event.getAction() == KeyEvent.ACTION_DOWN && handleDpadKey(event.getKeyCode())) {
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Back first closes an open popup, then returns a collapsed or scrolled grid to the top with
     * focus on the bar, and only then leaves the screen.
     */
    @Override
    public void onBackPressed() {
        if (isPopupOpen()) {
            closePopup();
            return;
        }
        // Back also counts as a "return to top" action when the header is expanded but grid focus
        // is on a row below the first visible one.
        if (collapsed || (grid.hasFocus() && getFirstVisiblePosition() > 0)) {
            focusGridTop();
            return;
        }
        super.onBackPressed();
    }
}
