package com.zenvaria.fairy.ui.history;

import java.util.List;

import com.zenvaria.dal.entity.MovieInfo;
import com.zenvaria.fairy.ui.main.MediaItem;
import com.zenvaria.support.mvp.viewer.MvpViewer;

/**
 * 观影记录 + 我的收藏综合列表页 MVP 契约。
 */
public class HistoryContract {

  /**
   * View：由 HistoryActivity 实现。
   */
  interface View2 extends MvpViewer {
    /**
     * page is echoed back so the view can tell page 1, which replaces the list, from appends, and
     * drop out-of-order pages.
     */
    void onHistoryPage(int page, List<MediaItem> items, boolean hasMore);
    void onFavoritesPage(int page, List<MovieInfo> items, boolean hasMore);
    /**
     * Only a page-1 failure makes the view show the failure text. Later failures keep the items
     * already loaded.
     */
    void onLoadFailed(boolean isHistory, int page);
    /** 清空完成（isHistory：true 清历史，false 清收藏）。 */
    void onCleared(boolean isHistory);
  }

  /** Presenter：分页拉取历史/收藏、删除单条记录、清空。 */
  interface Presenter extends com.zenvaria.support.mvp.presenter.IPresenter {
    /** 拉取第 page 页观影记录。 */
    void loadHistoryPage(int page);
    /** 拉取第 page 页收藏。 */
    void loadFavoritePage(int page);
    /** 删除单条观影记录（isHistory 为 true）或收藏。 */
    void deleteRecord(boolean isHistory, int id);
    /** 清空观影记录（isHistory 为 true）或收藏。 */
    void clearHistory(boolean isHistory);
  }
}
