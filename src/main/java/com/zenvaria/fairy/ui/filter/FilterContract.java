/*
 * MVP contract for the filter screen: the presenter loads one page of filtered results, and the
 * view receives it tagged with the caller's requestId and page.
 */
package com.zenvaria.fairy.ui.filter;

import com.zenvaria.dal.entity.MovieListPage;
import com.zenvaria.support.mvp.viewer.MvpViewer;

import com.zenvaria.support.mvp.presenter.IPresenter;

public class FilterContract {
    interface FilterPresenter extends IPresenter {
        /**
         * 按频道/类型/地区/年代分页查询条目；requestId 原样回传给视图。
         */
        void loadResults(int channelId, int typeId, int areaId, int yearId, int page, int requestId);
    }

    interface FilterView extends MvpViewer {
        /**
         * @param result {@link MovieListPage}; null 表示请求失败
         */
        void showResults(int requestId, int page, MovieListPage result);
    }
}
