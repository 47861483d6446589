/*
 * Declares the view and presenter interfaces shared by SecondActivity and SecondPresenter. The
 * presenter loads channel tabs, filter groups and paged movie lists, then passes each result to
 * the matching View2 method. Paged calls take the page to fetch, and unfiltered channel pages are
 * requested with -1 for type, area and year.
 */
package com.zenvaria.fairy.ui.second;

import android.content.Context;

import com.zenvaria.dal.entity.GroupEntity;
import com.zenvaria.dal.entity.MovieListPage;
import com.zenvaria.dal.entity.MovieType;
import com.zenvaria.support.mvp.viewer.MvpViewer;

import java.util.List;

import com.zenvaria.support.mvp.presenter.IPresenter;

public class SecondContract {
    interface View2 extends MvpViewer {

        void showSearchResults(MovieListPage page);
        void showKeywordResults(MovieListPage page);
        void showFilterResults(MovieListPage page);

        void showFilterGroups(List<GroupEntity> groups);
        void showChannelTabs(List<MovieType> types);
    }

    interface Presenter extends IPresenter {

        void loadChannelTabs(Context context, int channelId);
        void loadSearchPage(int channelId, int page);
        void loadFilterGroups(Context context, int channelId);

        void searchByKeyword(String keyword, int page);
        void filterMovies(int channelId, int typeId, int areaId, int year, int page);

    }
}
