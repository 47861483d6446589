/*
 * Shows a channel's categories as a row of tabs above a six-column poster grid, and loads pages of
 * posters for the selected category or for the current filter through the injected presenter.
 * Results come back through the ListViewer callbacks: onFilterGroupsLoaded fills the tabs and
 * picks the starting category, and onItemsLoaded and onLoadFinished append items and settle the
 * paging state held in page, hasMore and loadingMore. Category mode and filter mode share one
 * items list and one paging path, and resetList clears that list before every first-page request.
 * dispatchKeyEvent routes D-pad and Back keys so focus moves between the top controls and the
 * grid.
 */
package com.zenvaria.fairy.ui.list;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewParent;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvaria.dal.entity.GroupEntity;
import com.zenvaria.dal.entity.MovieInfo;
import com.zenvaria.dal.entity.MovieListPage;
import com.zenvaria.dal.entity.MovieType;
import com.zenvaria.fairy.ui.base.BaseActivity;
import com.zenvaria.fairy.ui.detail.DetailActivity;
import com.zenvaria.fairy.ui.dialog.FilterDialog;
import com.zenvaria.fairy.ui.filter.FilterActivity;
import com.zenvaria.fairy.ui.main.adapter.HomePosterAdapter;
import com.zenvaria.fairy.ui.main.widget.HomeTabBar;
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
 * TV 版分类列表页：顶部分类 Tab + 海报网格，支持筛选与分页加载。
 * <p>
 * Tab 焦点后延迟 {@link #SELECT_DELAY_MS} 再切换分类，跳过快速滑过的分类；每次切换清空列表重新加载。
 * </p>
 */
public class ListActivity extends BaseActivity implements ListContract.ListViewer, HomePosterAdapter.OnItemActionListener, HomeTabBar.OnTabSelectedListener, FilterDialog.FilterConfirmListener {

    /**
     * Assigned by ListActivity_MembersInjector during createViewerComponent().inject(this) in
     * onCreate, so it must not be used before that call; it is package-private so the injector can
     * set it.
     */
    @Inject
    VideoListPresenter presenter;

    /**
     * Category id to preselect; onFilterGroupsLoaded matches it against categories from index 1
     * onward and otherwise starts at index 0.
     */
    public static final String EXTRA_SELECT_ID = "selectId";

    /** 网格每行列数。 */
    private static final int GRID_SPAN_COUNT = 6;
    /** Tab 焦点后延迟切换分类：跳过快速滑过的 Tab。 */
    private static final long SELECT_DELAY_MS = 300L;
    /** 网格项焦点稳定后再加载背景图的延迟。 */
    private static final long BACKDROP_DELAY_MS = 450L;

    /** 列表卡片间距（缩放前的基准值）。 */
    private static final int ITEM_MARGIN = 20;

    private HorizontalScrollView tabScroll;
    private HomeTabBar tabBar;
    private TextView labelTv;
    private FocusRowRecyclerView gridView;
    private GridLayoutManager gridLayoutManager;
    private HomePosterAdapter adapter;
    private TextView emptyTv;
    private View loadingView;
    private ImageView bgImage;

    /** 当前频道 id。 */
    private int channelId;

    /** 顶部 Tab 数据（分类列表）。 */
    private final List<MovieType> typeList = new ArrayList<>();
    /** 当前焦点分类下标（网格展示的列表）；筛选模式下不随 Tab 焦点更换。 */
    private int selectedTypeIndex = -1;
    /** 由 Tab 焦点记录、待延迟结算的目标分类下标。 */
    private int pendingTypeIndex = -1;

    // ---- 列表筛选 ----
    private TvPillButton backBtn;
    private TvPillButton filterBtn;
    /** 筛选组数据（类型 / 地区 / 年份等）。 */
    private List<GroupEntity> filterGroups = new ArrayList<>();
    /** 各筛选组当前选中下标（0=未选）。 */
    private int[] filterSelection = new int[0];
    /** 是否处于列表筛选模式（与顶部 Tab 互斥：激活后 Tab 高亮清除，点击 Tab 切换列表并退出筛选）。 */
    private boolean filtering;
    /**
     * A value of -1 leaves that dimension unconstrained; the three ids are passed unchanged to
     * every loadFiltered call, including later pages.
     */
    private int filterTypeId = -1, filterAreaId = -1, filterYearId = -1;
    /**
     * Names of the chosen options joined with " · ", shown in the label through
     * list2_filter_result; null outside filter mode.
     */
    private String filterSummary = null;

    /**
     * Backing list for the grid, handed to the adapter through setEntitiesLimited after every
     * change.
     */
    private final List<MovieInfo> items = new ArrayList<>();
    /**
     * Last page number accepted into items; 0 means no page has arrived yet, which makes
     * loadMoreIfNeeded do nothing.
     */
    private int page;
    /**
     * Blocks new page requests while set; onItemsLoaded leaves it equal to hasMore, so the next
     * page can start only after onLoadFinished clears it.
     */
    private boolean loadingMore;
    private boolean hasMore = true;
    /**
     * Ensures the automatic move of focus into the grid happens only once, for the first non-empty
     * batch.
     */
    private boolean initialFocusDone;
    /** Tab 点击切换分类后，待首页数据到达时把焦点送入网格。 */
    private boolean focusGridOnLoad;
    /**
     * Server-reported total; it also caps hasMore once items reaches it.
     */
    private int totalCount;
    /** 为 true 时对应的 KEYCODE_BACK 抬起事件也被消费；否则放行默认返回。 */
    private boolean backPressed;

    /**
     * Runs the delayed tab selection and backdrop load on the UI thread; onDestroy removes all its
     * callbacks.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Reads pendingTypeIndex when it runs, so when several tabs gain focus within the delay only
     * the last one is selected.
     */
    private final Runnable selectRunnable = new Runnable() {
        @Override
        public void run() {
            selectType(pendingTypeIndex);
        }
    };
    /** 网格焦点项的背景图地址；焦点稳定后再加载。 */
    private String lastBackdropUrl;
    /**
     * Reads lastBackdropUrl when it runs, so only the URL of the item focused last is loaded.
     */
    private final Runnable backdropRunnable = new Runnable() {
        @Override
        public void run() {
            ImageViewUtils.loadImageOrClear(bgImage, lastBackdropUrl);
        }
    };

    @Override
    protected void onCreate(@NonNull Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list2);
        createViewerComponent().inject(this);
        presenter.attachView(this);
        // Falls back to 0 when the launching intent has no "id" extra.
        channelId = getIntent().getIntExtra("id", 0);
        initViews();
        // The groups arrive synchronously; an empty list hides the filter button, which also drops
        // it from getFocusableViews and makes openFilter and the MENU key do nothing.
        filterGroups = presenter.loadFilters(this, channelId);
        // Sized to match the groups, so each entry holds the chosen option index of one group,
        // with 0 meaning none.
        filterSelection = new int[filterGroups.size()];
        filterBtn.setVisibility(filterGroups.isEmpty() ? View.GONE : View.VISIBLE);
        // Items is still empty here, so this shows the loading view until a callback hides it.
        setLoading(true);
        presenter.loadInitial(this, channelId);
    }

    private void initViews() {
        bgImage = findViewById(R.id.list2_bg);
        View bgMask = findViewById(R.id.list2_bg_mask);
        // Vertical mask behind the content whose alpha rises from 0x80 at the top to 0xFF at the
        // bottom, with each color passed through SkinManager.remapColor.
        bgMask.setBackgroundDrawable(new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM, new int[]{SkinManager.remapColor(0x800E1116),
                SkinManager.remapColor(0xD90E1116), SkinManager.remapColor(0xFF0E1116)}));
        backBtn = findViewById(R.id.list2_back_btn);
        titleTv = (TextView) findViewById(R.id.list2_title_tv);
        tabScroll = findViewById(R.id.list2_tab_scroll);
        tabBar = findViewById(R.id.list2_tab_bar);
        filterBtn = findViewById(R.id.list2_filter_btn);
        labelTv = (TextView) findViewById(R.id.list2_label_tv);
        rowTv = (TextView) findViewById(R.id.list2_row_tv);
        gridView = (FocusRowRecyclerView) findViewById(R.id.list2_grid);
        emptyTv = (TextView) findViewById(R.id.list2_empty_tv);
        loadingView = findViewById(R.id.list2_loading);

        String title = getIntent().getStringExtra("title");
        titleTv.setText(title == null ? "" : title);

        backBtn.setIconAndLabel(R.drawable.player_bar_ic_back, null);
        backBtn.setSizes(28, 40, 12);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        filterBtn.setIconAndLabel(R.drawable.home_ui_ic_filter, getString(R.string.list2_filter));
        filterBtn.setSizes(28, 30, 32);
        filterBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openFilter();
            }
        });

        tabBar.setListener(this);

        // Uses the same 64 and 44 base values that calculateCardWidth subtracts, so the two must
        // change together.
        int padStart = ImageViewUtils.getScaledSize(64);
        int padEnd = ImageViewUtils.getScaledSize(44);
        gridView.setPadding(padStart, gridView.getPaddingTop(), padEnd, gridView.getPaddingBottom());

        adapter = new HomePosterAdapter();
        adapter.setShowMore(false);
        adapter.setCardWidth(calculateCardWidth());
        adapter.setListener(this);

        gridLayoutManager = new GridLayoutManager(this, GRID_SPAN_COUNT);
        gridView.setLayoutManager(gridLayoutManager);

        // Adds only a bottom gap of 26dp per item; horizontal spacing comes from the card width
        // computed in calculateCardWidth.
        gridView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                outRect.bottom = ImageViewUtils.dpToPx(26);
            }
        });

        gridView.setAdapter(adapter);
        // Each scroll event rechecks paging; the guards in loadMoreIfNeeded make repeated calls
        // return early.
        gridView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                loadMoreIfNeeded();
            }
        });

        rowTv.setText("");
    }

    /**
     * Declared here but assigned in initViews, which must run before anything reads them.
     */
    private TextView rowTv;
    private TextView titleTv;

    /** 每行 6 张：可用宽度 / 列数减去间距后按比例换算，限制在 160 ~ 300。 */
    private int calculateCardWidth() {
        int availW = getResources().getDisplayMetrics().widthPixels
                - ImageViewUtils.getScaledSize(64) - ImageViewUtils.getScaledSize(44); // 减去左右 padding
        int cellW = availW / GRID_SPAN_COUNT;
        float whRatio = ImageViewUtils.dpToPx(1000) / 1000f;
        int posterW = whRatio > 0 ? (int) ((cellW - ImageViewUtils.getScaledSize(ITEM_MARGIN)) / whRatio) : 240;
        return Math.max(160, Math.min(300, posterW)); // clamp 160 ~ 300
    }

    /** 临近底部时加载下一页；筛选模式走筛选请求，否则走当前 Tab 分类分页。 */
    private void loadMoreIfNeeded() {
        // The threshold of 18 items is three rows of six; with 60 items loaded, a last visible
        // position of 42 or more requests page + 1.
        if (loadingMore || !hasMore || page <= 0) return;
        int lastVisible = gridLayoutManager.findLastVisibleItemPosition();
        if (lastVisible >= items.size() - 18) {
            // Raised before the request goes out, so scroll events that arrive meanwhile do not
            // send the same page again.
            loadingMore = true;
            int next = page + 1;
            if (filtering) {
                presenter.loadFiltered(channelId, filterTypeId, filterAreaId, filterYearId, next);
            } else if (selectedTypeIndex >= 0) {
                presenter.loadPage(typeList.get(selectedTypeIndex).getId(), next);
            }
        }
    }

    /** 左右键在顶部可焦点控件间移动焦点。 */
    private void moveFocus(View from, boolean right) {
        List<View> focusables = getFocusableViews();
        int idx = focusables.indexOf(from);
        int next = idx + (right ? 1 : -1);
        if (idx >= 0 && next >= 0 && next < focusables.size()) {
            focusables.get(next).requestFocus();
        }
    }

    /** 顶部可焦点控件：返回 → 分类 Tab → 筛选。 */
    private List<View> getFocusableViews() {
        List<View> views = new ArrayList<View>();
        views.add(backBtn);
        for (int i = 0; i < tabBar.getTabCount(); i++) {
            views.add(tabBar.getTabView(i));
        }
        if (filterBtn.getVisibility() == View.VISIBLE) views.add(filterBtn);
        return views;
    }

    // ---- 筛选 ----

    /** 打开筛选界面。 */
    private void openFilter() {
        if (filterGroups.isEmpty()) return;
        Intent intent = new Intent(this, FilterActivity.class);
        intent.putExtra("channelId", channelId);
        // Index 0 never passes a typeId, and neither does an out-of-range index.
        if (selectedTypeIndex > 0 && selectedTypeIndex < typeList.size()) {
            intent.putExtra("typeId", typeList.get(selectedTypeIndex).getId());
        }
        startActivity(intent);
    }

    /**
     * Counts groups with a nonzero selection; for example {0, 2, 1} gives 2, which is shown in the
     * filter button label.
     */
    private int countSelectedFilters() {
        int n = 0;
        for (int s : filterSelection) if (s > 0) n++;
        return n;
    }

    /** 返回键：网格焦点不在首行或列表已滚动时回到顶部，并把焦点交给筛选按钮或 Tab；否则放行。 */
    private boolean handleBack() {
        View focus = getCurrentFocus();
        if (focus == null || !ImageViewUtils.isDescendantOf(focus, gridView)) return false;
        int row = findRowPosition(focus);
        boolean scrolled = gridLayoutManager.findFirstVisibleItemPosition() > 0;
        if (row < GRID_SPAN_COUNT && !scrolled) {
            return false; // 第1屏 → 放行，交给 Activity.onBackPressed() 处理
        }
        gridView.scrollToPosition(0);
        // Resets the remembered position so a later Down key from the top controls lands on the
        // first item.
        gridView.setLastFocusedPosition(0);
        rowTv.setText(getString(R.string.list2_row, 1));
        focusFilterOrTabs();
        return true;
    }
    /**
     * Changes only state and the button appearance; every caller follows it with its own reload.
     */
    private void resetFilter() {
        filtering = false;
        filterTypeId = filterAreaId = filterYearId = -1;
        filterSummary = null;
        filterSelection = new int[filterGroups.size()];
        filterBtn.setNormalIconColor(Color.WHITE);
        filterBtn.setLabel(getString(R.string.list2_filter));
    }

    @Override
    public void onFilterConfirmed(int[] position) {
        // Each entry is the chosen option index of the group at the same position, and 0 or less
        // means no choice.
        filterSelection = position;
        int tId = -1, aId = -1, yId = -1;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < filterGroups.size() && i < position.length; i++) {
            if (position[i] <= 0) continue;
            GroupEntity group = filterGroups.get(i);
            MovieType item = (MovieType) group.getList().get(position[i]);
            String title = group.getTitle();
            // Ids are assigned by matching the group title against the localized type, area and
            // year strings; an option in a group with any other title is added to the summary but
            // sets no id.
            if (getString(R.string.list2_filter_type).equals(title)) {
                tId = item.getId();
            } else if (getString(R.string.list2_filter_area).equals(title)) {
                aId = item.getId();
            } else if (getString(R.string.list2_filter_year).equals(title)) {
                yId = item.getId();
            }
            if (sb.length() > 0) sb.append(" · ");
            sb.append(item.getLocalizedName());
        }

        // No recognised choice leaves filter mode; selectedTypeIndex is cleared first because
        // selectType would otherwise return early on the same index once filtering is false.
        if (tId < 0 && aId < 0 && yId < 0) {
            boolean wasFiltering = filtering;
            resetFilter();
            if (wasFiltering) {
                int restore = selectedTypeIndex >= 0 ? selectedTypeIndex : 0;
                selectedTypeIndex = -1;
                selectType(restore);
            }
            return;
        }

        filtering = true;
        filterTypeId = tId;
        filterAreaId = aId;
        filterYearId = yId;
        filterSummary = sb.toString();
        // Only the tab highlight is cleared; selectedTypeIndex is kept so that clearing the filter
        // can restore that category.
        tabBar.setSelectedTab(-1);
        filterBtn.setNormalIconColor(ImageViewUtils.colorAccent);
        filterBtn.setLabel(getString(R.string.list2_filter) + " · " + countSelectedFilters());
        resetList();
        presenter.loadFiltered(channelId, tId, aId, yId, 1);
        if (!gridView.isInTouchMode()) filterBtn.requestFocus();
    }

    /** 网格项获得焦点：更新行号提示，并延迟加载该项背景图。 */
    @Override
    public void onItemFocused(HomePosterAdapter adapter, int position) {
        // For example, position 13 gives row 13 / 6 + 1 = 3.
        int row = position / GRID_SPAN_COUNT + 1;
        String text = getString(R.string.list2_row, row);
        // The back-to-top hint is appended from row BACK_TOP_ROW onward, and only while
        // shouldBlockBack() returns true.
        if (row >= BACK_TOP_ROW && shouldBlockBack()) text += "  ·  " + getString(R.string.list2_back_top_hint);
        rowTv.setText(text);
        
        MovieInfo entity = adapter.getEntity(position);
        String url = entity == null ? null : entity.getLogoUrl();
        // Refocusing an item with the same URL keeps the pending or finished load; a new URL
        // restarts the 450 ms delay, so fast movement across items loads only the last one.
        if (TextUtils.equals(url, lastBackdropUrl)) return;
        lastBackdropUrl = url;
        handler.removeCallbacks(backdropRunnable);
        handler.postDelayed(backdropRunnable, BACKDROP_DELAY_MS);
    }

    /**
     * Intentionally empty: the adapter's "more" entry is turned off in initViews.
     */
    @Override
    public void onMoreClicked(HomePosterAdapter adapter) {
    }

    /** 从第 3 行起在行号后显示回到顶部的提示。 */
    private static final int BACK_TOP_ROW = 3;
    private static final int HINT_ROW = 3;

    /**
     * Returns the adapter position of the grid child that contains view, not a row number, or
     * NO_POSITION when view is not inside the grid; callers compare it with GRID_SPAN_COUNT to
     * detect the first row.
     */
    private int findRowPosition(View view) {
        while (view != null && view.getParent() != gridView) {
            ViewParent parent = view.getParent();
            view = parent instanceof View ? (View) parent : null;
        }
        return view == null ? RecyclerView.NO_POSITION : gridView.getChildAdapterPosition(view);
    }


    /**
     * Receives only ACTION_DOWN events from dispatchKeyEvent; returning true consumes the key, and
     * false leaves default focus handling in place.
     */
    private boolean handleKeyCode(int keyCode) {
        View focus = getCurrentFocus();
        if (focus == null) return false;
        boolean inGrid = ImageViewUtils.isDescendantOf(focus, gridView);
        boolean inChrome = getFocusableViews().contains(focus);
        switch (keyCode) {
            
            case KeyEvent.KEYCODE_MENU:
                if (!filterGroups.isEmpty()) {
                	openFilter();
                    return true; // 列表内按菜单键触发筛选
                }
                return false;
            case KeyEvent.KEYCODE_DPAD_UP:
                // 网格顶行再上移 → 焦点回到顶部 TAB（筛选按钮或当前分类 TAB）。
                if (inGrid) {
                    int pos = findRowPosition(focus);
                    // Positions 0 to 5 form the first row.
                    if (pos >= 0 && pos < GRID_SPAN_COUNT) { focusFilterOrTabs(); return true; }
                    return false;
                }
                return inChrome; // 顶部 chrome 焦点上键无处可去；格内按键交给网格
            case KeyEvent.KEYCODE_DPAD_DOWN:
                // 顶部 chrome 再下移 → 焦点进入网格。
                if (inChrome) {
                    // The key is consumed even when the grid is empty, so focus stays on the top
                    // controls.
                    if (adapter.getItemCount() > 0) gridView.requestFocusAtLast();
                    return true;
                }
                return false;
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                // 顶部 chrome ↔ 邻项；网格边缘左右移动时拦截，避免焦点离开网格。
                if (inChrome) {
                    moveFocus(focus, keyCode == KeyEvent.KEYCODE_DPAD_RIGHT);
                    return true;
                }
                if (inGrid) {
                    View next = focus.focusSearch(keyCode == KeyEvent.KEYCODE_DPAD_RIGHT ? View.FOCUS_RIGHT : View.FOCUS_LEFT);
                    // The key is consumed when focusSearch finds no view or a view outside the
                    // grid, so Left and Right never move focus out of the grid.
                    return next == null || !ImageViewUtils.isDescendantOf(next, gridView);
                }
                return false;
            default:
                return false;
        }
    }

    private void focusFilterOrTabs() {
        // In filter mode no tab is highlighted, so the filter button is the natural target.
        if (filtering && filterBtn.getVisibility() == View.VISIBLE) {
            filterBtn.requestFocus();
        } else {
            focusTabs();
        }
    }

    private void focusTabs() {
        View tab = tabBar.getTabView(tabBar.getSelectedTab());
        // Falls back to the first tab, then to the back button, when no tab view is returned.
        if (tab == null) tab = tabBar.getTabView(0);
        if (tab != null) tab.requestFocus();
        else backBtn.requestFocus();
    }

    /** Tab 焦点：记录目标分类，延迟结算（跳过快速滑过的分类）；筛选模式下保持列表不随焦点更换。 */
    @Override
    public void onTabFocus(int position) {
        handler.removeCallbacks(selectRunnable);
        // The same-index shortcut applies only outside filter mode; while filtering, focusing any
        // tab, including the current one, schedules a selection that leaves filter mode.
        if (position == selectedTypeIndex && !filtering) return;
        pendingTypeIndex = position;
        handler.postDelayed(selectRunnable, SELECT_DELAY_MS);
    }

    /** Tab 点击：立即切换分类，并把焦点送入网格。 */
    @Override
    public void onTabClick(int position) {
        // Cancels any pending focus-driven selection so it cannot override the clicked tab.
        handler.removeCallbacks(selectRunnable);
        selectType(position);
        if (!gridView.isInTouchMode()) {
            // If the click repeats the current category, selectType returns early and items are
            // still present, so focus moves straight to item 0; otherwise the list has just been
            // cleared and focusGridOnLoad hands the move to onItemsLoaded.
            if (adapter.getItemCount() > 0) gridView.requestFocusAt(0);
            else focusGridOnLoad = true;
        }
    }

    /** 网格项点击：跳转详情。 */
    @Override
    public void onItemClicked(HomePosterAdapter adapter, int position) {
        MovieInfo entity = adapter.getEntity(position);
        if (entity == null) return;
        Intent intent = new Intent(this, DetailActivity.class);
        intent.putExtra("id", entity.getId());
        // The details screen receives getLogoUrl2 as its backdrop, while this screen's own
        // backdrop uses getLogoUrl.
        intent.putExtra("backdrop", entity.getLogoUrl2());
        DetailActivity.putMovieExtras(intent, entity);
        startActivity(intent);
    }

    /** 切换到第 index 个分类（选中 Tab、退出筛选、重置列表并加载）。 */
    private void selectType(int index) {
        // An out-of-range index is ignored, which covers the initial pendingTypeIndex of -1 and an
        // empty category list.
        if (index < 0 || index >= typeList.size()) return;
        if (index == selectedTypeIndex && !filtering) return;
        selectedTypeIndex = index;
        tabBar.setSelectedTab(index);
        // resetFilter runs before resetList so that updateCountLabel, called inside resetList,
        // already sees category mode.
        resetFilter();
        resetList();
        presenter.loadPage(typeList.get(index).getId(), 1);
    }

    private void resetList() {
        items.clear();
        focusGridOnLoad = false;
        adapter.setEntitiesLimited(items, 0);
        gridView.scrollToPosition(0); // 切换后回到列表顶部
        gridView.setLastFocusedPosition(0); // 重置网格记录的焦点位置
        page = 0;
        hasMore = true;
        // Set together with page = 0 so that scroll events cannot request another page until page
        // 1 arrives.
        loadingMore = true;
        totalCount = 0;
        rowTv.setText("");
        emptyTv.setVisibility(View.GONE);
        setLoading(true);
        updateCountLabel();
    }

    private void setLoading(boolean loading) {
        // Shown only while the list is empty, so loading further pages never covers posters
        // already on screen.
        loadingView.setVisibility(loading && items.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private void updateCountLabel() {
        String name;
        if (filtering) {
            name = getString(R.string.list2_filter_result, filterSummary);
        } else {
            name = selectedTypeIndex >= 0 && selectedTypeIndex < typeList.size()
                    ? typeList.get(selectedTypeIndex).getLocalizedName() : "";
        }
        // For example, a category name with a total of 120 shows the name, "  ·  " and the
        // list2_count text; a total of 0 or 9999 and above shows only the name.
        String text = totalCount > 0 && totalCount < 9999 ? (TextUtils.isEmpty(name) ? "" : name + "  ·  ") + getString(R.string.list2_count, totalCount) : name;
        labelTv.setText(text);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        OperationLog.onKeyEvent(event);
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
        	// Repeated ACTION_DOWN events from a held key skip handleBack and go to the default
        	// dispatch.
        	if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
            	// 只在按下时处理：返回 true = 阻止系统默认返回。
                // 列表第1屏 → handleBack 返回 false → 放行，交给 Activity.onBackPressed() 处理。
            	this.backPressed = handleBack();

            	if (this.backPressed) return true;
            } else if (event.getAction() == KeyEvent.ACTION_UP && backPressed) {
                backPressed = false;
                return true; // 按下时已手动处理，抬起时也要阻止后续处理
        	}
        	return super.dispatchKeyEvent(event);
        }
        
        // Only ACTION_DOWN reaches handleKeyCode; the matching ACTION_UP events go to the default
        // dispatch.
        if (event.getAction() == KeyEvent.ACTION_DOWN && handleKeyCode(event.getKeyCode())) {
                return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void onDestroy() {
        // Removes pending tab selection and backdrop loads so neither runs after the activity is
        // destroyed.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void onFilterGroupsLoaded(List<MovieType> typeList) {
        this.typeList.clear();
        this.typeList.addAll(typeList);
        List<String> titles = new ArrayList<String>();
        for (MovieType entity : this.typeList) {
        	String title = entity.getLocalizedName();
            titles.add(title == null ? "" : title);
        }
        tabBar.setTabs(titles);

        int startIndex = 0;
        int selectId = getIntent().getIntExtra(EXTRA_SELECT_ID, -1);
        // A missing or non-positive selectId keeps index 0, and the search starts at 1, so a match
        // at index 0 also ends at 0.
        if (selectId > 0) {
        	for (int i = 1; i < this.typeList.size(); i++) {
        		if (this.typeList.get(i).getId() == selectId) { startIndex = i; break; }
            }
        }
        // selectedTypeIndex is still -1 at this point, so this call always loads the start
        // category unless the list is empty.
        selectType(startIndex);
        final int scrollIndex = startIndex;
        // Posted so the tab has been laid out and getLeft is valid; the scroll leaves 120 scaled
        // pixels to the left of the tab and is clamped at 0.
        tabScroll.post(new Runnable() {
            @Override
            public void run() {
                View tab = tabBar.getTabView(scrollIndex);
                if (tab != null) {
                	int target = Math.max(0, tab.getLeft() - ImageViewUtils.getScaledSize(120));
                	tabScroll.smoothScrollTo(target, 0);
                }
            }
        });

        // Focus moves only when nothing else has it, so a focus the user already set is kept.
        if (!gridView.isInTouchMode() && getCurrentFocus() == null) {
            focusTabs();
        }
    }

    @Override
    public void showLoadFailed() {
        setLoading(false);
        emptyTv.setText(R.string.list2_load_failed);
        emptyTv.setVisibility(View.VISIBLE);
    }

    @Override
    public void onItemsLoaded(int page, MovieListPage result, boolean hasMore) {
        List<MovieInfo> targetItems = result.getList();
        if (page == 1) {
            int lastFocused = -1;
            // When the grid holds focus its position is kept across the reload and clamped to the
            // new size; for example, a remembered position of 20 with 12 new items focuses item
            // 11.
            if (gridView.hasFocus()) lastFocused = gridView.getLastFocusedPosition();
            items.clear();
            if (targetItems != null) items.addAll(targetItems);
            adapter.setEntitiesLimited(items, 0);
            if (lastFocused >= 0 && !items.isEmpty()) {
                gridView.requestFocusAt(Math.min(lastFocused, items.size() - 1));
            } else if (focusGridOnLoad && !items.isEmpty()) {
                gridView.requestFocusAt(0);
            }
            focusGridOnLoad = false;
        } else {
            // A later page is accepted only if it follows the last one exactly; late or duplicate
            // responses, and any response after resetList set page to 0, are dropped.
            if (page != this.page + 1) {
                return;
            }
            if (targetItems != null) items.addAll(targetItems);
            adapter.setEntitiesLimited(items, 0);
        }
        this.page = page;
        this.totalCount = result.getTotalCount();
        // For example, page 5 of 5 total pages, 100 items out of a total of 100, or an empty batch
        // each set hasMore to false, while totals of 0 or less impose no limit.
        this.hasMore = targetItems != null && !targetItems.isEmpty() && (result.getTotalPage()<=0||page<result.getTotalPage()) && (totalCount<= 0 || items.size() < totalCount);
        this.loadingMore = hasMore;
        setLoading(false);
        emptyTv.setVisibility(View.GONE);
        updateCountLabel();

        // 首批数据到达后，若当前无焦点或焦点在 Tab 上，把焦点移到网格首项。
        if (!initialFocusDone && !items.isEmpty() && !gridView.isInTouchMode()) {
            initialFocusDone = true;
            View focus = getCurrentFocus();
            if (focus == null || tabBar.indexOfTab(focus) >= 0) {
                gridView.requestFocusAt(0);
            }
        }

        // Posted so findLastVisibleItemPosition sees the layout after the adapter update.
        gridView.post(new Runnable() {
            @Override
            public void run() {
                loadMoreIfNeeded(); // 首屏未铺满屏幕时补拉下一页
            }
        });
    }

    @Override
    public void onLoadFinished(int page, boolean reachedEnd) {
        // Ends the current request, allowing loadMoreIfNeeded to ask for the next page.
        this.loadingMore = false;
        setLoading(false);
        if (page == 1 && items.isEmpty()) {
            // reachedEnd chooses between the empty text and the failure text for a first page that
            // yielded no items; focus then leaves the empty grid.
            emptyTv.setText(reachedEnd ? R.string.list2_empty : R.string.list2_load_failed);
            emptyTv.setVisibility(View.VISIBLE);
            this.hasMore = false;
            if (gridView.hasFocus() || getCurrentFocus() == null) focusFilterOrTabs(); // 焦点回到筛选按钮或 Tab
        } else if (reachedEnd) {
            this.hasMore = false;
        }
    }
}
