/*
 * Declares the two interfaces that join the filter screen's view and its presenter. The presenter
 * loads channel listings, keyword results, filtered results, filter groups and tab labels, and it
 * hands each result back through the matching show method on the view.
 */
package com.zenvaria.fairy.ui.search;

import android.content.Context;

import com.zenvaria.dal.entity.GroupEntity;
import com.zenvaria.dal.entity.MovieListPage;
import com.zenvaria.dal.entity.MovieType;
import com.zenvaria.support.mvp.viewer.MvpViewer;

import java.util.List;

/**
 * 过滤器页面
 */
public class FilterContract {

    interface View2 extends MvpViewer {

        void showMovies(MovieListPage data);

        void showSearchMovies(MovieListPage data);

        void showFilterMovies(MovieListPage data);

        void showFilterGroups(List<GroupEntity> data);

        void showTabs(List<MovieType> data);
    }

    interface Presenter extends com.zenvaria.support.mvp.presenter.IPresenter {

        void loadByChannel(int channelId, int Request);

        void searchByKeyword(String key, int value);

        /**
         * Arguments come in the order channel, type, area, year, page, and FilterPresenter passes
         * them to getVideoByFilter in that order.
         */
        void filterMovies(int where, int cat, int area, int start, int Request);

        public void loadFilterGroups(Context context, int channelId);

        public void loadTabs(Context context);

    }
}
