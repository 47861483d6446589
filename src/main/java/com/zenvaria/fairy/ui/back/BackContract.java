/*
 * Declares the two interfaces of this screen. The presenter loads review types, review programmes,
 * video info and cached live channels, and saves a selection. The view receives each result
 * through a matching show method or showError.
 */
package com.zenvaria.fairy.ui.back;

import android.content.Context;

import com.zenvaria.dal.entity.MovieType;
import com.zenvaria.fairy.ui.back.adapter.ProgramItem;
import com.zenvaria.support.mvp.viewer.MvpViewer;

import java.util.List;

import com.zenvaria.support.mvp.presenter.IPresenter;

public class BackContract {

    interface BackPresenter extends IPresenter {
        void loadTypeList();
        void loadReviewDemands(Context context, int columnId);
        void loadVideoInfo(int pwd, long duration, String tlplayUrl, int ccId, int colId);
        void loadLiveChannels();
        void saveSelection(int columnId, int channelId);
    }

    interface BackView extends MvpViewer {
        void showTypeList(List<MovieType> movieTypeList);
        /**
         * One inner list per day bucket, tagged with the column id that was requested.
         */
        void showReviewDemands(int columnId, List<List<ProgramItem>> listList);
        void showVideoInfo(boolean success);
        void showLiveChannels(List<ChannelInfo> channels);
        void showError();
        void showReviewLoaded(int index);
    }
}
