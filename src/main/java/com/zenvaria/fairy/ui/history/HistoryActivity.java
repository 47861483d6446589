/*
 * Shows a TV-style grid with two tabs, watch history and favourites, each backed by its own
 * TabState of items, page number and flags. The presenter is asked for page 1 when a tab is first
 * shown, and for page + 1 as scrolling nears the end. Its callbacks go through applyPage, which
 * merges results into the owning TabState and redraws only when that tab is current. updateAdapter
 * swaps the span count and data for the current tab, and refreshUi derives the loading, empty,
 * count and clear-button state from it. D-pad keys are routed by hand between the tab bar, the
 * clear button and the grid. Delete and clear first pass through a ConfirmDialog.
 */
package com.zenvaria.fairy.ui.history;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewParent;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.zenvaria.dal.entity.MovieInfo;
import com.zenvaria.fairy.ui.base.BaseActivity;
import com.zenvaria.fairy.ui.detail.DetailActivity;
import com.zenvaria.fairy.ui.main.MediaItem;
import com.zenvaria.fairy.ui.main.adapter.HomePosterAdapter;
import com.zenvaria.fairy.ui.main.widget.HomeTabBar;
import com.zenvaria.fairy.ui.widget.FocusRowRecyclerView;
import com.zenvaria.fairy.ui.widget.ImageViewUtils;
import com.zenvaria.fairy.ui.widget.TvPillButton;
import com.zenvaria.support.util.OperationLog;
import com.newsunshine.turbo.R;

import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

/**
 * 「观影记录」与「我的收藏」两个 tab 的综合列表页。
 *
 * <p>每个 tab 独立分页状态；切 tab 即时切换；切到未加载的 tab 时立即加载第 1 页；tab 获焦 250ms
 * 后自动选中。网格支持长按/菜单键删除、清空（二次确认）、去详情。
 */
public class HistoryActivity extends BaseActivity
    implements HistoryContract.View2, HomePosterAdapter.OnItemActionListener, HomePosterAdapter.OnItemLongClickListener, HomeTabBar.OnTabSelectedListener {

  private static final int TAB_HISTORY = 0;
  private static final int TAB_FAVORITES = 1;
  private static final long TAB_SWITCH_DELAY_MS = 250L;
  /** 每页条数。 */
  private static final int PAGE_SIZE = 20;
  /** 距末尾不足该行数时加载下一页。 */
  private static final int PRELOAD_ROWS = 2;

  @Inject HistoryPresenter presenter;

  @BindView(R.id.history_tab_bar) HomeTabBar tabBar;
  @BindView(R.id.history_count_tv) TextView countTv;
  @BindView(R.id.history_hint_tv) TextView hintTv;
  @BindView(R.id.history_clear_btn) TvPillButton clearBtn;
  @BindView(R.id.history_grid) FocusRowRecyclerView grid;
  @BindView(R.id.history_empty_tv) TextView emptyTv;
  @BindView(R.id.history_loading) View loadingView;

  private final TabState historyTab = new TabState(true);
  private final TabState favoritesTab = new TabState(false);
  /**
   * Null until the first selectTab in onCreate. updateAdapter and refreshUi dereference it without
   * a check, so they must not run before that call.
   */
  private TabState currentTab;
  private HomePosterAdapter adapter;
  private GridLayoutManager layoutManager;
  /** 当前生效 span：按当前 tab 类型（观影记录=宽卡 / 收藏=海报）在 updateAdapter 中切换。 */
  private int currentSpan = 6;
  /** 海报列表（我的收藏）列数。 */
  private int narrowSpan = 6;
  /** 观影记录（宽卡）列数。 */
  private int wideSpan = 4;
  /**
   * Holds the last dialog created. A new delete or clear dialog is built only while this one is
   * not showing, so requests never stack dialogs.
   */
  private ConfirmDialog dialog;
  private final Handler handler = new Handler(Looper.getMainLooper());
  private int pendingTab = -1;
  private final Runnable tabSwitchTask = new Runnable() {
    @Override public void run() {
      // Only a tab that still has focus is selected, so passing over Favourites to Clear keeps the list.
      if (tabBar.indexOfTab(getCurrentFocus()) == pendingTab) selectTab(pendingTab);
    }
  };

  /**
   * Per-tab paging state; only the list chosen by isHistory is filled. page stays 0 until a page
   * arrives, and loadMoreIfNeeded treats that as nothing to extend.
   */
  private static class TabState {
    final boolean isHistory;
    final List<MediaItem> historyItems = new ArrayList<>();
    final List<MovieInfo> favoriteItems = new ArrayList<>();
    int page;
    boolean hasMore = true;
    boolean loading;
    /**
     * Set true by applyPage whenever a page lands, and set false by requestReload. selectTab
     * starts a load only while it is false, and refreshUi shows the empty text only while it or
     * loadFailed is true.
     */
    boolean needsReload;
    boolean loadFailed;
    /**
     * Grid position saved when leaving this tab and handed back to the grid on return. onCleared
     * resets it to 0.
     */
    int savedFocusPosition;

    TabState(boolean isHistory) {
      this.isHistory = isHistory;
    }

    int itemCount() {
      return isHistory ? historyItems.size() : favoriteItems.size();
    }
  }

  @Override protected void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_history2);
    // Injection must precede attachView, because presenter is null until the component fills it.
    // ButterKnife.bind needs the layout set above.
    createViewerComponent().inject(this);
    presenter.attachView(this);
    ButterKnife.bind(this);

    initViews();

    // The caller picks the starting tab with the boolean extra isHistory. When the extra is
    // absent, history is shown.
    int initialTab = getIntent().getBooleanExtra("isHistory", true)
        ? TAB_HISTORY : TAB_FAVORITES;
    // initViews must already have run, because selectTab reaches updateAdapter, which uses the
    // adapter and layout manager.
    selectTab(initialTab);
    // 初始焦点给选中的 tab
    View tab = tabBar.getTabView(tabBar.getSelectedTab());
    if (tab != null) tab.requestFocus();
  }

  @Override protected void onRestart() {
    super.onRestart();
    // 另一 tab 标记为待重新加载，当前 tab 立即重新加载第 1 页
    TabState other = (currentTab == historyTab) ? favoritesTab : historyTab;
    requestReload(other);
    if (currentTab != null) startLoad(currentTab);
  }

  @Override protected void onDestroy() {
    // Removing pending callbacks keeps tabSwitchTask from touching views after destruction.
    // Dismissing the dialog avoids leaking its window.
    handler.removeCallbacksAndMessages(null);
    if (dialog != null && dialog.isShowing()) dialog.dismiss();
    super.onDestroy();
  }

  /** 派发按键：↑ 网格首行→tab bar；↓ tab bar/清空按钮→网格；←/→ tab bar 与清空按钮间左右移动；菜单键→删除。 */
  @Override public boolean dispatchKeyEvent(KeyEvent event) {
    OperationLog.onKeyEvent(event);
    if (event.getAction() != KeyEvent.ACTION_DOWN) return super.dispatchKeyEvent(event);
    if (handleDpadKey(event.getKeyCode())) return true;
    return super.dispatchKeyEvent(event);
  }

  /**
   * 按键分派：
   * <ul>
   *   <li>↑：网格首行 → tab bar（{@link #focusTabBar()}）</li>
   *   <li>↓：tab bar / 清空按钮 → 网格（{@link #focusGrid()}）</li>
   *   <li>←/→：tab bar / 清空按钮上按方向切相邻项；网格内到达边界时吞掉按键</li>
   *   <li>菜单键：网格内对获焦项弹删除</li>
   * </ul>
   *
   * @return true 表示已处理
   */
  private boolean handleDpadKey(int keyCode) {
    View focus = getCurrentFocus();
    if (focus == null) return false;
    boolean inGrid = ImageViewUtils.isDescendantOf(focus, grid);
    boolean onTab = tabBar.indexOfTab(focus) >= 0;
    boolean onClear = focus == clearBtn;

    switch (keyCode) {
      case KeyEvent.KEYCODE_MENU:
        if (inGrid) {
          // gridPositionOf yields NO_POSITION (-1) when the focus is not inside an attached item.
          // The key is consumed either way.
          int pos = gridPositionOf(focus);
          if (pos >= 0) showDeleteDialog(pos);
          return true;
        }
        // 在 tab bar / 清空按钮按菜单：不处理
        return false;

      case KeyEvent.KEYCODE_DPAD_UP:
        if (inGrid) {
          // 网格首行 → tab bar；非首行交给默认焦点搜索
          int pos = gridPositionOf(focus);
          // Positions below the span count form the first row. With 4 columns, items 0 to 3 jump
          // up to the tab bar, while item 4 moves within the grid.
          if (pos >= 0 && pos < currentSpan) {
            focusTabBar();
            return true;
          }
          return false;
        }
        // tab bar / 清空：吞掉防上移
        return onTab || onClear;

      case KeyEvent.KEYCODE_DPAD_DOWN:
        if (onTab || onClear) {
          // Down is consumed even when the list is empty, so focus cannot leave the header row for
          // an empty grid.
          if (adapter.getItemCount() > 0) focusGrid();
          return true;
        }
        // 其余情况交给默认焦点搜索
        return false;

      case KeyEvent.KEYCODE_DPAD_LEFT:
      case KeyEvent.KEYCODE_DPAD_RIGHT:
        if (onTab || onClear) {
          moveFocusHorizontal(focus, keyCode == KeyEvent.KEYCODE_DPAD_RIGHT);
          return true;
        }
        if (inGrid) {
          // 网格内：该方向没有网格内的邻居时吞掉按键，焦点不离开网格
          int dir = (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT)
              ? View.FOCUS_RIGHT : View.FOCUS_LEFT;
          // When the default search finds nothing or lands outside the grid, returning true
          // swallows the key and focus stays on the edge item. Otherwise normal navigation moves
          // focus.
          View next = focus.focusSearch(dir);
          boolean boundary = next == null || !ImageViewUtils.isDescendantOf(next, grid);
          return boundary;
        }
        return false;

      default:
        return false;
    }
  }

  /**
   * Climbs from the focused view to the ancestor whose parent is the grid, then asks the grid for
   * that item's adapter position. Reaching the root without meeting the grid gives NO_POSITION.
   */
  private int gridPositionOf(View child) {
    while (child != null && child.getParent() != grid) {
      ViewParent p = child.getParent();
      child = p instanceof View ? (View) p : null;
    }
    if (child == null) return RecyclerView.NO_POSITION;
    return grid.getChildAdapterPosition(child);
  }

  private void initViews() {
    java.util.List<String> tabs = new java.util.ArrayList<>();
    tabs.add(getString(R.string.history2_tab_history));
    tabs.add(getString(R.string.history2_tab_favorites));
    tabBar.setTabs(tabs);
    tabBar.setListener(this);

    clearBtn.setIconAndLabel(0, getString(R.string.history2_clear));
    clearBtn.setSizes(28, 30, 36);
    clearBtn.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        showClearDialog();
      }
    });

    hintTv.setVisibility(shouldBlockBack() ? View.VISIBLE : View.GONE);

    // 按屏宽推算列数：我的收藏用 192 宽海报卡、观影记录用 396 宽卡，间隔均为 20；
    // 切 tab 时套用对应 span（见 updateAdapter）。
    int contentWidth = getResources().getDisplayMetrics().widthPixels
        - grid.getPaddingLeft() - grid.getPaddingRight();
    // Each count is the usable width divided, rounded down, by one card plus its gap. For example,
    // 1800 px of content over a 212 px step gives 8 narrow columns, and over a 416 px step gives 4
    // wide ones. Minimums of 3 and 2 apply on narrow screens. The fallbacks 6 and 4 apply when a
    // step computes to zero or less.
    int narrowItemWidth = ImageViewUtils.dpToPx(192) + ImageViewUtils.getScaledSize(20);
    this.narrowSpan = Math.max(3, narrowItemWidth > 0 ? contentWidth / narrowItemWidth : 6);
    int wideItemWidth = ImageViewUtils.dpToPx(396) + ImageViewUtils.getScaledSize(20);
    this.wideSpan = Math.max(2, wideItemWidth > 0 ? contentWidth / wideItemWidth : 4);
    this.currentSpan = wideSpan; // currentTab 由 selectTab 在 initViews 之后设置

    layoutManager = new GridLayoutManager(this, currentSpan);
    grid.setLayoutManager(layoutManager);
    // 行间距
    grid.addItemDecoration(new RecyclerView.ItemDecoration() {
      @Override public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.bottom = ImageViewUtils.dpToPx(26);
      }
    });
    adapter = new HomePosterAdapter();
    // 不显示"更多"卡
    adapter.setShowMore(false);
    adapter.setListener(this);
    adapter.setLongClickListener(this);
    grid.setAdapter(adapter);
    // 滚动时按需加载下一页
    grid.addOnScrollListener(new RecyclerView.OnScrollListener() {
      @Override public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        loadMoreIfNeeded();
      }
    });

  }

  // ---------- Tab 切换 ----------

  @Override public void onTabFocus(int position) {
    // tab 获焦 250ms 后自动选中
    handler.removeCallbacks(tabSwitchTask);
    // Focusing the already selected tab only cancels any pending switch. Because of the removal
    // above, fast moves across tabs select only the last one, 250 ms after it gains focus.
    if (position == tabBar.getSelectedTab()) return;
    pendingTab = position;
    handler.postDelayed(tabSwitchTask, TAB_SWITCH_DELAY_MS);
  }

  @Override public void onTabClick(int position) {
    handler.removeCallbacks(tabSwitchTask);
    selectTab(position);
    if (!grid.isInTouchMode() && adapter.getItemCount() > 0) focusGrid();
  }

  private void selectTab(int index) {
    if (index != TAB_HISTORY && index != TAB_FAVORITES) return;
    TabState target = index == TAB_HISTORY ? historyTab : favoritesTab;
    // The bar receives the index even when the tab is unchanged. In that case nothing else
    // happens.
    tabBar.setSelectedTab(index);
    if (target == currentTab) return;

    // The outgoing tab records the grid's last focused position before currentTab changes. On the
    // first call currentTab is null, so nothing is saved.
    if (currentTab != null) currentTab.savedFocusPosition = grid.getLastFocusedPosition();
    currentTab = target;
    // 按 tab 切换网格列数并刷新列表：观影记录 = wideSpan(宽卡)、我的收藏 = narrowSpan(海报)。
    updateAdapter();
    grid.scrollToPosition(0);
    // 把该 tab 的记忆位置传给 grid 用作下次 focus 恢复
    grid.setLastFocusedPosition(currentTab.savedFocusPosition);
    // A tab loads page 1 only when it has received no page since creation or requestReload, and no
    // request is in flight. Otherwise its cached items are shown as they are.
    if (!currentTab.needsReload && !currentTab.loading) startLoad(currentTab);
  }

  // ---------- 数据加载 ----------

  private void requestReload(TabState tab) {
    tab.needsReload = false;
  }

  private void startLoad(TabState tab) {
    // refreshUi runs after loading is set, so an empty current tab shows the loading view while
    // the request is pending.
    tab.loading = true;
    tab.loadFailed = false;
    if (tab == currentTab) refreshUi();
    if (tab.isHistory) presenter.loadHistoryPage(1);
    else presenter.loadFavoritePage(1);
  }

  @Override public void onHistoryPage(int page, List<MediaItem> items, boolean hasMore) {
    applyPage(historyTab, page, items, hasMore);
  }

  @Override public void onFavoritesPage(int page, List<MovieInfo> items, boolean hasMore) {
    applyPage(favoritesTab, page, items, hasMore);
  }

  @Override public void onLoadFailed(boolean isHistory, int page) {
    TabState tab = isHistory ? historyTab : favoritesTab;
    tab.loading = false;
    // 第 1 页失败时显示失败文案
    if (page == 1) tab.loadFailed = true;
    if (tab == currentTab) refreshUi();
  }

  /**
   * 接收 HistoryPresenter 回传的一页数据，合并到对应 tab 的列表并刷新 UI。
   *
   * <p>既不是第 1 页也不是下一页的结果被丢弃。
   *
   * @param tab      目标 tab 状态
   * @param page     页码（1 代表首页，>1 代表追加）
   * @param newItems 本页数据，可空
   * @param hasMore  是否还有下一页
   */
  private void applyPage(TabState tab, int page, List<?> newItems, boolean hasMore) {
    // Page 1 replaces the list. Any other page is kept only if it directly follows tab.page: with
    // tab.page at 3, page 4 is appended, while a late page 3 or page 6 is dropped.
    if (page == 1) {
      if (tab.isHistory) tab.historyItems.clear();
      else tab.favoriteItems.clear();
    } else if (page != tab.page + 1) {
      // 错乱的非连续页，丢弃（保持当前状态）
      tab.loading = false;
      return;
    }
    if (newItems != null) {
      if (tab.isHistory) tab.historyItems.addAll((List<MediaItem>) newItems);
      else tab.favoriteItems.addAll((List<MovieInfo>) newItems);
    }
    tab.page = page;
    tab.hasMore = hasMore;
    tab.loading = false;
    tab.loadFailed = false;
    tab.needsReload = true;

    // A tab that is not on screen only has its state updated. It is drawn once selectTab calls
    // updateAdapter.
    if (tab == currentTab) {
      updateAdapter();
      // 内容不足一屏时 onScrolled 不会触发，布局完成后主动检查是否需要加载更多
      grid.post(new Runnable() {
        @Override public void run() { loadMoreIfNeeded(); }
      });
    }
  }

  private void loadMoreIfNeeded() {
    TabState tab = currentTab;
    // page 0 means no first page yet. loading blocks a second request while one from here or from
    // startLoad is pending.
    if (tab == null || tab.loading || !tab.hasMore || tab.page <= 0) return;
    int last = layoutManager.findLastVisibleItemPosition();
    int total = tab.itemCount();
    // The load fires once the last visible position reaches the final PRELOAD_ROWS rows. With 6
    // columns and 40 items, any position from 28 on triggers it. With nothing laid out the
    // position is -1, which passes only when the list is shorter than two rows.
    if (last >= total - currentSpan * PRELOAD_ROWS) {
      tab.loading = true;
      if (tab.isHistory) presenter.loadHistoryPage(tab.page + 1);
      else presenter.loadFavoritePage(tab.page + 1);
    }
  }

  // ---------- 列表维护 ----------

  private void updateAdapter() {
    // 按当前 tab 切换网格列数：观影记录=wideSpan(宽卡)、我的收藏=narrowSpan(海报)。
    int targetSpan = currentTab.isHistory ? wideSpan : narrowSpan;
    if (targetSpan != currentSpan) {
      currentSpan = targetSpan;
      layoutManager.setSpanCount(currentSpan);
    }
    TabState tab = currentTab;
    if (tab.isHistory) {
      adapter.setItems(tab.historyItems);
    } else {
      adapter.setEntitiesLimited(tab.favoriteItems, 0);
    }
    refreshUi();
  }

  private void refreshUi() {
    TabState tab = currentTab;
    int count = tab.itemCount();
    boolean isEmpty = count == 0;

    loadingView.setVisibility(isEmpty && tab.loading ? View.VISIBLE : View.GONE);
    // Failure text takes priority over the empty text. Neither appears before the tab has received
    // a page, unless a load failed.
    if (isEmpty && !tab.loading && (tab.needsReload || tab.loadFailed)) {
      emptyTv.setText(tab.loadFailed ? R.string.history2_load_failed
          : tab.isHistory ? R.string.history2_empty_history : R.string.history2_empty_favorites);
      emptyTv.setVisibility(View.VISIBLE);
    } else {
      emptyTv.setVisibility(View.GONE);
    }

    // 无数据时隐藏计数，用 INVISIBLE 保留布局占位
    if (count > 0) {
      // The plus sign marks that more pages remain. With 20 items loaded and hasMore set, the
      // count text is followed by "+".
      String more = tab.hasMore ? "+" : "";
      countTv.setText(getString(R.string.history2_count, count) + more);
      countTv.setVisibility(View.VISIBLE);
    } else {
      countTv.setVisibility(View.INVISIBLE);
    }
    // moveFocusHorizontal skips the clear button whenever it is not VISIBLE, so an empty list also
    // removes it from left/right navigation.
    clearBtn.setVisibility(isEmpty ? View.INVISIBLE : View.VISIBLE);
    // 清空按钮隐藏时若其持有焦点，把焦点还给 tab bar
    if (isEmpty && clearBtn.hasFocus()) focusTabBar();
  }

  // ---------- HomePosterAdapter.OnItemActionListener ----------

  @Override public void onItemFocused(HomePosterAdapter adapter, int position) {
    // 网格内首行上移由 dispatchKeyEvent 统一处理，无需在此处理
  }

  @Override public void onItemClicked(HomePosterAdapter adapter, int position) {
    // 跳详情页
    MovieInfo entity = adapter.getEntity(position);
    if (entity == null) return;
    Intent intent = new Intent(this, DetailActivity.class);
    intent.putExtra("backdrop", entity.getLogoUrl2());
    DetailActivity.putMovieExtras(intent, entity);
    // The detail id is demandId when positive, otherwise the entity id. It is overridden by the
    // item's mediaId whenever the adapter holds a MediaItem at that position.
    int itemId = entity.getDemandId() > 0 ? entity.getDemandId() : entity.getId();
    MediaItem item = adapter.getItem(position);
    if (item != null) itemId = item.mediaId;
    intent.putExtra("id", itemId);
    startActivity(intent);
  }

  @Override public boolean onItemLongClick(HomePosterAdapter adapter, int position) {
    showDeleteDialog(position);
    return true;
  }

  @Override public void onMoreClicked(HomePosterAdapter adapter) {
  }

  // ---------- 删除 ----------

  private void showDeleteDialog(final int position) {
    final MovieInfo entity = adapter.getEntity(position);
    if (entity == null) return;
    if (dialog == null || !dialog.isShowing()) {
      // The tab is captured now, so confirming later deletes from the tab that was shown when the
      // dialog opened, even if the selection changed in between.
      final TabState tab = currentTab;
      String title = getString(R.string.history2_delete_title);
      String name = entity.getLocalizedName();
      String msg = TextUtils.isEmpty(name) ? null : getString(R.string.history2_delete_msg, name);
      // true gives initial focus to confirm. The clear dialog below passes false, which focuses
      // cancel.
      dialog = new ConfirmDialog(this, title, msg,
          getString(R.string.history2_confirm_delete),
          getString(R.string.history2_cancel), true,
          new Runnable() {
            @Override public void run() {
              removeItem(tab, entity);
            }
          });
      dialog.show();
    }
  }

  private void showClearDialog() {
    TabState tab = currentTab;
    if (tab == null || tab.itemCount() == 0) return;
    if (dialog == null || !dialog.isShowing()) {
      final boolean isHistory = currentTab.isHistory;
      dialog = new ConfirmDialog(this,
          getString(isHistory ? R.string.history2_clear_history : R.string.history2_clear_favorites),
          null,
          getString(R.string.history2_confirm_clear),
          getString(R.string.history2_cancel), false,
          new Runnable() {
            @Override public void run() {
              // Local lists are untouched here. They are emptied in onCleared once the presenter
              // reports completion.
              presenter.clearHistory(isHistory);
            }
          });
      dialog.show();
    }
  }

  @Override public void onCleared(boolean isHistory) {
    TabState tab = isHistory ? historyTab : favoritesTab;
    // Both lists are cleared whichever tab this is. page 1 with hasMore false keeps
    // loadMoreIfNeeded from requesting further pages.
    tab.historyItems.clear();
    tab.favoriteItems.clear();
    tab.page = 1;
    tab.hasMore = false;
    tab.savedFocusPosition = 0;
    if (tab == currentTab) {
      updateAdapter();
      focusTabBar();
    }
  }

  private void removeItem(TabState tab, MovieInfo entity) {
    int removedIndex = -1;
    // History entries are matched by reference to the MovieInfo taken from the adapter. Favourites
    // use indexOf, which relies on equals.
    if (tab.isHistory) {
      for (int i = 0; i < tab.historyItems.size(); i++) {
        if (tab.historyItems.get(i).movieInfo == entity) {
          removedIndex = i;
          break;
        }
      }
      // The item leaves the local list immediately, independent of what the presenter does with
      // the delete.
      if (removedIndex >= 0) tab.historyItems.remove(removedIndex);
      // 优先用记录自身的 ID，否则由 presenter 推算
      int id = entity.getHistoryId() > 0 ? entity.getHistoryId()
          : HistoryPresenter.resolveMovieId(entity);
      presenter.deleteRecord(true, id);
    } else {
      removedIndex = tab.favoriteItems.indexOf(entity);
      if (removedIndex >= 0) tab.favoriteItems.remove(removedIndex);
      // Favourites are deleted by demandId when positive, else by the entity id. This is the same
      // first choice onItemClicked makes.
      presenter.deleteRecord(false, entity.getDemandId() > 0 ? entity.getDemandId() : entity.getId());
    }

    if (tab == currentTab && removedIndex >= 0) {
      // 列表清空时焦点回到 tab bar；否则在焦点原本在网格内或非触摸模式时，
      // 把焦点移到删除位置附近的项
      boolean wasFocusInGrid = grid.hasFocus();
      updateAdapter();
      int newSize = currentTab.itemCount();
      if (newSize == 0) {
        focusTabBar();
      } else if (wasFocusInGrid || !grid.isInTouchMode()) {
        // Focus goes to the item that moved into the removed slot, or to the new last item. For
        // example, removing index 9 from 10 items leaves 9, so index 8 is focused.
        grid.requestFocusAt(Math.min(removedIndex, newSize - 1));
      }
    }
  }

  // ---------- 焦点 ----------

  /**
   * 把焦点移入网格。
   */
  private void focusGrid() {
    grid.requestFocusAtLast();
  }

  /**
   * 把焦点移到 tab bar 当前选中的 tab。
   */
  private void focusTabBar() {
    View sel = tabBar.getTabView(tabBar.getSelectedTab());
    if (sel != null) sel.requestFocus();
  }

  /**
   * 在 tab bar / 清空按钮之间左右移动焦点：依次为各 tab，再是清空按钮（仅可见时）；
   * 索引越界时不移动。
   */
  private void moveFocusHorizontal(View current, boolean forward) {
    java.util.List<View> candidates = new java.util.ArrayList<>();
    for (int i = 0; i < tabBar.getTabCount(); i++) {
      candidates.add(tabBar.getTabView(i));
    }
    if (clearBtn.getVisibility() == View.VISIBLE) candidates.add(clearBtn);

    int idx = candidates.indexOf(current);
    int target = idx + (forward ? 1 : -1);
    // The order is tab 0, tab 1, then the clear button when it is visible. Right on the last
    // candidate or left on the first does nothing, and a view not in the list is ignored.
    if (idx < 0 || target < 0 || target >= candidates.size()) return;
    candidates.get(target).requestFocus();
  }
}
