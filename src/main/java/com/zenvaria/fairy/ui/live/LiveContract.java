/*
 * Groups the interfaces through which the live screen and its presenter talk to each other. The
 * view receives channel data, lines, qualities, the schedule and the play state. The presenter
 * takes the user's actions on channels, lines, quality and programmes. ProgramCallback carries
 * loaded programme texts back.
 */
package com.zenvaria.fairy.ui.live;

import android.content.Context;

import com.zenvaria.dal.entity.ChannelPageInfo;
import com.zenvaria.dal.entity.ColumnEntity;
import com.zenvaria.dal.entity.LiveSource;
import com.zenvaria.dal.entity.PreviewEntity;
import com.zenvaria.support.mvp.viewer.MvpViewer;

import java.util.List;
import java.util.Map;

/**
 * 直播相关接口
 */
public class LiveContract {

    public interface LiveView extends MvpViewer {
        void showChannel(ChannelPageInfo channel);

        void showLines(List<ColumnEntity> lines);

        /**
         * Reports the play state for the entry at index.
         */
        void showPlayState(int index, boolean playing);

        void showQualities(List<LiveSource> qualities);

        void showSchedule(List<PreviewEntity> source);

        void showCurrentProgram(ChannelPageInfo program);
    }

    /** Receives loaded programme texts keyed by id, or a notice that there are none. */
    public interface ProgramCallback {
        /**
         * Keys are integer ids and values are the programme texts.
         */
        void onLoaded(Map<Integer, String> programs);

        void onEmpty();
    }

    public interface LivePresenter extends com.zenvaria.support.mvp.presenter.IPresenter {

        void refreshSchedule();

        void changeChannel(int id);

        int getChannelId();

        int getColumnId();

        void loadSchedule(Context context);

        void setLineIndex(int lineIndex);

        void saveColumn(int columnId);

        /**
         * Loaded programme texts, or the empty notice, are delivered through the callback set
         * here.
         */
        void setProgramCallback(ProgramCallback callback);

        void saveChannel(int channelId);

        void setProgramPlaying(int channelId, boolean playing);

        void loadChannelTree(Context context);
    }

}
