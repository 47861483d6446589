/*
 * Fullscreen live player view that turns a channel change into a played source url and keeps a
 * periodic heartbeat running for that url. onChannelChanged hands sports channels to a
 * SportHandler, asks the presenter for sources when a channel has no url, or else wraps its url in
 * a one-entry list for onSourceList. onSourceList and the line selectors set sourceUrl and call
 * scheduleHeart. scheduleHeart starts playback at once through onHeartBeatRequest and posts
 * heartRunnable three seconds later to send the first beat and start a repeating timer. Matches
 * bypass heartbeats and make the source callbacks ignore input until the next normal channel
 * change.
 */
package com.zenvaria.fairy.ui.live.video;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.zenvaria.dal.entity.ChannelInfo;
import com.zenvaria.dal.entity.LiveSource;
import com.zenvaria.fairy.application.FairyApplication;
import com.zenvaria.fairy.inject.viewer.DaggerViewerComponent;
import com.zenvaria.fairy.inject.viewer.ViewerModule;
import com.zenvaria.fairy.ui.live.LivePlayerSettings;
import com.zenvaria.support.mvp.viewer.MvpViewer;
import com.zenvaria.support.util.StatsReporter;
import com.zenvaria.support.xlog.XLog;
import com.zenvaria.xplayer.controller.AbstractFullscreenController;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import com.zenvaria.support.mvp.viewer.LifecycleCallback;
import com.zenvaria.support.mvp.viewer.DestroyListener;

public class ZuiVideoView extends AbstractFullscreenController implements VideoContract.VideoView {
    public static final String TAG = "ZuiVideoView";
    /**
     * 心跳间隔（秒）
     */
    private static final long HEART_DURATION_SECONDS = 9 * 60 * 60L;
    /**
     * 切台后延迟发心跳（毫秒）
     */
    private static final long HEART_DELAY_MS = 3_000L;

    /**
     * Set by the Dagger component built in disableKeepScreenOn and null until then.
     */
    @Inject
    VideoPresenter presenter;
    String sourceUrl;
    //上一次记录的频道 id
    private int lastChannelId = Integer.MIN_VALUE;
    /**
     * 1 after a new url is chosen and before onHeartBeatRequest(true) plays it; 0 once started and
     * for matches, so repeated requests do not restart playback.
     */
    int sourceState = 1;
    List<LiveSource> sourceList;
    ChannelListener channelListener;
    private SportHandler sportHandler;
    /**
     * While true, source lists, heartbeat replies, invalid-source reports, error forwarding and
     * line changes are ignored. Only onChannelChanged for a channel without extra data, or
     * playChannelDirect, clears it.
     */
    private boolean isMatchPlaying;
    private int currentChannelId = -1;
    /**
     * Channel whose heartbeat loop is running, -1 when none; compared with currentChannelId to
     * decide whether a channel change keeps the loop.
     */
    private int heartChannelId = -1;
    /**
     * 当前正在发心跳/定时循环的 url
     */
    private String heartUrl;
    /**
     * 待发心跳的 url（防抖延迟前）
     */
    private String pendingHeartUrl;
    /**
     * Captured with pendingHeartUrl so heartRunnable can tell whether the channel changed during
     * the delay.
     */
    private int pendingChannelId = -1;
    private Disposable heartDisposable;

    private final Runnable heartRunnable = new Runnable() {
        @Override
        public void run() {
            // Pending values are read and then cleared, so each post beats at most once.
            String url = pendingHeartUrl;
            int channelId = pendingChannelId;
            pendingHeartUrl = null;
            if (url == null || isMatchPlaying) {
                return;
            }
            // Drops a beat whose channel or url is no longer current; a beat scheduled for channel
            // 5 does nothing once channel 7 is playing.
            if (channelId != currentChannelId || !url.equals(sourceUrl)) {
                return;
            }
            disposeHeartTimer();
            XLog.info("dev", "live heart start: " + url);
            // Method 1 is the first beat for this url. Repeat beats pass 0 and read sourceUrl
            // when they fire, not the url captured here.
            presenter.heartBeat(url, 1);
            heartChannelId = channelId;
            heartUrl = url;
            StatsReporter.increment("live_heart");
            // Counts beats per two-digit hour of day, so a beat at 9:40 increments live_heart_h09.
            StatsReporter.increment("live_heart_h" + String.format(Locale.US, "%02d",
                    Calendar.getInstance().get(Calendar.HOUR_OF_DAY)));
            // The first tick comes after 9 × 60 × 60 = 32400 seconds, nine hours, and the ticks
            // repeat at that period on the main thread. The beat just sent covers the start.
            heartDisposable = Observable.interval(HEART_DURATION_SECONDS, TimeUnit.SECONDS)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Consumer<Long>() {
                        @Override
                        public void accept(Long aLong) throws Exception {
                            XLog.info("dev", "live heart interval: " + sourceUrl);
                            presenter.heartBeat(sourceUrl, 0);
                        }
                    });
        }
    };

    public ZuiVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public ZuiVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ZuiVideoView(Context context) {
        super(context);
    }

    /**
     * 停止心跳循环并取消待发心跳
     */
    private void stopHeart() {
        // Clears the pending post and url, disposes the timer, and forgets which channel and url
        // the timer served.
        removeCallbacks(heartRunnable);
        pendingHeartUrl = null;
        disposeHeartTimer();
        heartChannelId = -1;
        heartUrl = null;
    }

    /**
     * 取消待发心跳：当前频道即心跳频道时保留循环，否则完全停止心跳
     */
    private void cancelPendingHeart() {
        // Runs after currentChannelId holds the new channel. Moving from heartbeat channel 5 to 7
        // stops everything, while re-entering 5 keeps the running loop and drops only the pending
        // beat.
        if (currentChannelId != heartChannelId) {
            stopHeart();
        } else {
            removeCallbacks(heartRunnable);
            pendingHeartUrl = null;
        }
    }

    private void disposeHeartTimer() {
        if (heartDisposable != null) {
            heartDisposable.dispose();
            heartDisposable = null;
        }
    }

    private void scheduleHeart() {
        // Playback starts here, before the delayed heartbeat; with sourceState 1 this stops the
        // player and plays sourceUrl.
        onHeartBeatRequest(true);
        String url = sourceUrl;
        // 切台防抖：取消上一次延迟任务
        removeCallbacks(heartRunnable);
        // 同频道 + 同段 url 已在心跳，不再触发 heartBeat / 重建定时器
        if (url != null
                && url.equals(heartUrl)
                && currentChannelId == heartChannelId
                && heartDisposable != null) {
            // Scheduling the url already beating on this channel keeps the existing timer and
            // clears any pending beat.
            pendingHeartUrl = null;
            StatsReporter.increment("live_heart_skip");
            XLog.info("dev", "live heart skip (same channel / url): " + url);
            return;
        }
        pendingHeartUrl = url;
        pendingChannelId = currentChannelId;
        // Calls made within three seconds of each other leave only the last post, so changes at 0
        // s and 1 s send a single beat at about 4 s.
        postDelayed(heartRunnable, HEART_DELAY_MS);
    }

    @Override
    public MvpViewer addLifecycleCallback(LifecycleCallback lifecycleCallback) {
        return null;
    }

    @Override
    protected void showFullscreenBuffering() {

    }

    @NonNull
    @Override
    public Context getContext2() {
        return null;
    }

    @Override
    public void disableKeepScreenOn() {
        super.disableKeepScreenOn();
        // Also the setup step: the presenter is injected and attached here, so heartbeats,
        // loadChannel and requestChannelSources need this to have run first.
        this.renderMode = 12;
        this.fullscreenRender = true;
        DaggerViewerComponent.builder().userComponent(FairyApplication.instance.userComponent)
                .viewerModule(new ViewerModule(this))
                .build().inject(this);
        presenter.attachView(this);
    }

    @Override
    protected void showFullscreenError() {

    }

    @Override
    public void showToastById(int message) {

    }

    @Override
    protected void showFullscreenCompleted() {

    }

    @Override
    protected void showFullscreenIdle() {

    }

    @Override
    protected void showFullscreenPrepared() {

    }

    @Override
    protected void showFullscreenPaused() {

    }

    @Override
    public void showToast(String message) {

    }

    @Override
    protected void showNormalPlaying() {

    }

    @Override
    protected void showNormalBuffering() {

    }

    @Override
    protected void showNormalError() {
    }

    @Override
    public void showProgress(String message) {

    }

    @Override
    protected void showNormalCompleted() {

    }

    @Override
    protected void showNormalIdle() {

    }

    @Override
    public MvpViewer addListener(DestroyListener listener) {
        return null;
    }

    @Override
    protected void showNormalPrepared() {

    }

    @Override
    protected void showNormalPaused() {

    }

    @Override
    public void onHeartBeatRequest(boolean requestHeart) {
        if (isMatchPlaying) {
            return;
        }
        // A heartbeat request plays the source only while it is unstarted (sourceState 1) and then
        // marks it started. A refusal while unstarted is reported as a playback error.
        if (requestHeart) {
            if (sourceState == 1) {
                stop();
                XLog.info("dev", "attachPlayerAndPlay onRequestHeartBeat ");
                LivePlayerSettings.applyForChannel(currentChannelId);
                setVideoUrl(sourceUrl);
                if (channelListener != null) {
                    channelListener.onMatchStart();
                }
            }
            sourceState = 0;
        } else if (sourceState == 1) {
            if (channelListener != null) {
                channelListener.onPlaybackError();
            }
        }
    }

    @Override
    public void onSourceInvalidated(String invalidUrl) {
        // Reports for any url other than the one now playing are ignored.
        if (isMatchPlaying || invalidUrl == null || !invalidUrl.equals(sourceUrl)) {
            return;
        }
        if (channelListener != null) {
            XLog.warn("dev", "live heart says source invalid: " + invalidUrl);
            channelListener.onSourceInvalidated();
        }
    }

    @Override
    public void onError(Throwable throwable) {
        super.onError(throwable);
        if (channelListener != null && !isMatchPlaying) {
            channelListener.onPlaybackError();
        }
    }

    public int getCurrentChannelId() {
        return currentChannelId;
    }

    public String getSourceUrl() {
        return sourceUrl == null ? "" : sourceUrl;
    }

    @Override
    public void onSourceList(List<LiveSource> list) {
        if (isMatchPlaying) {
            XLog.info("dev", "ignore source list while playing a match");
            return;
        }
        if (list != null && !list.isEmpty()) {
            int listChannelId = list.get(0).getLiveId();
            // Applies only when both ids are positive: with channel 7 current, a list whose first
            // source belongs to channel 5 is dropped.
            if (listChannelId > 0 && currentChannelId > 0 && listChannelId != currentChannelId) {
                XLog.info("dev", "ignore stale source list for " + listChannelId + ", current " + currentChannelId);
                return;
            }
            this.sourceList = list;
            this.sourceUrl = list.get(0).getSourceUrl();
            sourceState = 1;
            scheduleHeart();
            // 通知线路数量，当前为第 1 条线路（line 为 1-based）
            channelListener.onSourceCount(list.size(), 1);
        } else if (channelListener != null) {
            channelListener.onPlaybackError();
        }
    }

    @Override
    public void showProgressById(int message) {

    }

    @Override
    public void onChannelSourceList(int channelId, List<LiveSource> list) {
        if (channelId == currentChannelId && channelListener != null) {
            channelListener.onChannelSources(list);
        }
    }

    @Override
    public void dismissProgress() {
    }

    public void requestChannelSources(int channelId) {
        presenter.requestChannelSources(channelId);
    }

    /**
     * 停止心跳。
     */
    public void resetHeart() {
        stopHeart();
    }

    public void startMatch(int matchId) {
        // Stops heartbeats and playback without loading a url; startMatchWithUrl is the variant
        // that also plays one.
        isMatchPlaying = true;
        currentChannelId = matchId;
        stopHeart();
        sourceList = null;
        sourceState = 0;
        stop();
    }

    public boolean isMatchPlaying() {
        return isMatchPlaying;
    }

    public void selectSource(int line) {
        // line is 1-based and must be within 1..size, since get(line - 1) throws otherwise; 0 is
        // ignored, and a null list does nothing.
        if (line == 0 || isMatchPlaying) {
            return;
        }
        if (sourceList != null) {
            if (sourceList.size() > 0) {
                sourceUrl = sourceList.get(line - 1).getSourceUrl();
                sourceState = 1;
                scheduleHeart();
                channelListener.onSourceCount(sourceList.size(), line);
            } else {
                showToast("当前频道无可用播放线路...");
            }
        }
    }

    public void startMatchWithUrl(int matchId, String url) {
        isMatchPlaying = true;
        currentChannelId = matchId;
        stopHeart();
        sourceList = null;
        sourceUrl = url;
        sourceState = 0;
        com.zenvaria.support.util.DiagLog.log("live", "比赛 #" + matchId);
        stop();
        LivePlayerSettings.applyForChannel(matchId);
        setVideoUrl(url);
        if (channelListener != null) {
            channelListener.onMatchStart();
        }
    }

    public void onChannelChanged(ChannelInfo channel) {
        if (channel == null) {
            return;
        }
        // Logs only when the id differs from the last logged one; starting from Integer.MIN_VALUE,
        // the first channel is logged.
        if (channel.getId() != lastChannelId) {
            lastChannelId = channel.getId();
            com.zenvaria.support.util.OperationLog.logTapDetail("换台",
                (channel.getSort() > 0 ? channel.getSort() + " " : "") + channel.getCnName());
        }
        // Channels with extra data go to the sport handler and return before isMatchPlaying is
        // cleared; without a handler they play as normal channels.
        if (channel.extra != null && sportHandler != null) {
            sportHandler.handleChannel(channel);
            return;
        }
        isMatchPlaying = false;
        // Must change before cancelPendingHeart, which compares it with the heartbeat channel.
        currentChannelId = channel.getId();
        com.zenvaria.support.util.DiagLog.putExtra("channel", channel.getCnName() + " #" + channel.getId());
        com.zenvaria.support.util.DiagLog.log("live", "换台 " + channel.getCnName() + " #" + channel.getId());
        if (TextUtils.isEmpty(channel.getSourceUrl())) {
            // 没有源地址时按频道 id 拉取源列表
            playChannelDirect(channel.getId());
            return;
        }
        cancelPendingHeart();
        List<LiveSource> list = new ArrayList<>();
        LiveSource source = new LiveSource();
        source.setId(channel.getId());
        // liveId is set to the channel id so the stale-list check in onSourceList accepts this
        // one-entry list.
        source.setLiveId(channel.getId());
        source.setSourceUrl(channel.getSourceUrl());
        list.add(source);
        onSourceList(list);
    }

    /**
     * 按频道 id 拉取源列表并播放。
     */
    public void playChannelDirect(int channelId) {
        isMatchPlaying = false;
        currentChannelId = channelId;
        cancelPendingHeart();
        // Only the request is made here; nothing plays until onSourceList receives a non-empty
        // list.
        presenter.loadChannel(channelId);
    }

    /**
     * 按线路索引播放列表中的指定源（line 为 1-based）。
     */
    public void selectSourceLine(int line) {
        if (sourceList == null || isMatchPlaying) {
            return;
        }
        if (sourceList.size() > 0) {
            sourceUrl = sourceList.get(line - 1).getSourceUrl();
            sourceState = 1;
            scheduleHeart();
            channelListener.onSourceCount(sourceList.size(), line);
        } else {
            showToast("当前频道无可用播放线路...");
        }
    }

    public void setOnChannelListener(ChannelListener channelListener) {
        this.channelListener = channelListener;
    }

    public void setSportHandler(SportHandler sportHandler) {
        this.sportHandler = sportHandler;
    }

    @Override
    protected void updateProgress(int progress) {

    }

    @Override
    protected void showFullscreenPlaying() {

    }

    public interface SportHandler {

        void handleChannel(ChannelInfo channelInfo);
    }

    public interface ChannelListener {
        /**
         * The first parameter receives the number of lines and the second the 1-based current
         * line.
         */
        void onSourceCount(int line, int currentline);

        void onChannelSources(List<LiveSource> sources);
        void onSourceInvalidated();

        void onPlaybackError();

        void onMatchStart();
    }

}
