/*
 * Pairs the live video view with its presenter. ZuiVideoView implements VideoView and sends source
 * and heartbeat requests through Presenter.
 */
package com.zenvaria.fairy.ui.live.video;

import com.zenvaria.dal.entity.LiveSource;
import com.zenvaria.support.mvp.viewer.MvpViewer;

import java.util.List;

import com.zenvaria.support.mvp.presenter.IPresenter;

public class VideoContract {
    public interface VideoView extends MvpViewer {
        void onSourceList(List<LiveSource> list);

        void onHeartBeatRequest(boolean requestHeart);

        /** 报活检测发现该源不可用 */
        void onSourceInvalidated(String url);

        /** 拉取指定频道播放源列表完成 */
        void onChannelSourceList(int channelId, List<LiveSource> list);
    }

    public interface Presenter extends IPresenter {
        /**
         * ZuiVideoView passes method 1 for the first beat of a url and 0 for each repeat beat.
         */
        void heartBeat(String url, int method);

        void heartBeatRetry(String url, int method);

        void requestChannelSources(int channelId);

        /** 按频道 id 拉取播放源列表 */
        void loadChannel(int channelId);

    }
}
