/*
 * Pairs each home-page load call of the presenter with the view callback that answers it,
 * loadTypes with showTypes and so on; saveChannel is the only call with no answer.
 */
package com.zenvaria.fairy.ui.main;

import com.zenvaria.dal.entity.ChannelInfo;
import com.zenvaria.dal.entity.MovieInfo;
import com.zenvaria.dal.entity.MovieType;
import com.zenvaria.support.mvp.viewer.MvpViewer;

import java.util.List;

import com.zenvaria.support.mvp.presenter.IPresenter;

/**
 * 首页合同。
 */
public class MainContract {

    interface Presenter extends IPresenter {
        /** 内容类型（首页 tab）。 */
        void loadTypes();

        void loadRecommend();

        /**
         * The view gets typeId back in showTypeFilms, so several types can load at once and each
         * list still lands on its own type.
         */
        void loadTypeFilms(int typeId);

        void loadHistory();

        void loadExpireDays();

        void loadNotice();

        void loadChannels();

        /** 记下要播放的频道，直播页从这里续播。 */
        void saveChannel(int channelId);
    }

    interface View extends MvpViewer {
        void showTypes(List<MovieType> types);

        void showRecommend(List<MovieInfo> list);

        void showTypeFilms(int typeId, List<MovieInfo> list);

        void showHistory(List<MediaItem> items);

        void showExpireDays(long days);

        void showNotice(String text);

        void showChannels(List<ChannelInfo> channels, ChannelInfo current);
    }
}
