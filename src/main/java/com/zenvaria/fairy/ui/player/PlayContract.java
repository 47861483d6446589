/*
 * Pairs the player screen's presenter, which requests a heartbeat for what is playing, with its
 * view, whose only job here is to show or hide a loading layer.
 */
package com.zenvaria.fairy.ui.player;

import com.zenvaria.support.mvp.viewer.MvpViewer;

import com.zenvaria.support.mvp.presenter.IPresenter;

/**
 * 播放页合同。
 */
public class PlayContract {

    /**
     * 播放页协调器。
     */
    interface Presenter extends IPresenter {

        void requestHeartBeat(int duration, long channelId, String key, int id, int number);
    }

    /**
     * 播放页视图。
     */
    interface View2 extends MvpViewer {

        /**
         * 控制加载层显示。
         *
         * @param visible true 表示显示加载提示，false 表示隐藏加载提示
         */
        void showLoading(boolean visible);
    }
}
