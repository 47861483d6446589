/*
 * Defines the search screen's view and presenter interfaces. The presenter runs paged keyword
 * searches and loads recommendations. The view gets each result page together with the request id
 * and page number it answers.
 */
package com.zenvaria.fairy.ui.search;

import com.zenvaria.dal.entity.MovieInfo;
import com.zenvaria.dal.entity.MovieListPage;
import com.zenvaria.support.mvp.viewer.MvpViewer;

import java.util.List;

public class SearchContract {

    interface View2 extends MvpViewer {

        /**
         * data can be null, because SearchPresenter passes null on error and when the response
         * itself is null.
         */
        void showSearchResult(int requestId, int page, MovieListPage data);

        void showRecommend(List<MovieInfo> recommendList);
    }

    interface Presenter extends com.zenvaria.support.mvp.presenter.IPresenter {

        void search(String keyWord, int page, int requestId);

        void loadRecommend();
    }
}
