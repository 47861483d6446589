/*
 * Declares the two sides of the movie detail screen as MVP interfaces. DetailView is what the
 * presenter can display, from the full detail and episode lists to an empty state. Presenter
 * receives the user's play, episode, range and favorite actions, given as indexes or ids.
 */
package com.zenvaria.fairy.ui.detail;

import com.zenvaria.dal.entity.MovieInfo;
import com.zenvaria.dal.entity.MovieSource;
import com.zenvaria.dal.http.response.MovieDetailResponse;
import com.zenvaria.support.mvp.viewer.MvpViewer;

import com.zenvaria.support.mvp.presenter.IPresenter;

import java.util.List;

public class DetailContract {
    interface DetailView extends MvpViewer {
        void showDetail(MovieDetailResponse.MovieDetailData detail);

        void showEpisodes(List<MovieInfo> movieList);

        void showEpisodeRange(List<MovieSource> sourceList, boolean selectFirst);

        void showEmpty();
    }

    interface Presenter extends IPresenter {
        void onPlayRequested(int rangeIndex);

        void onEpisodeSelected(int rangeIndex, int episodeIndex, int position);


        void onRangeSelected(int sourceIndex);

        void onFavoriteChanged(int movieId, boolean collected);
    }
}
