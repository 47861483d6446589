/*
 * Loads data for this screen and hands it to a weakly held BackView. Each load method subscribes
 * to an RxJava stream from ApiService or from the cached channel tree, delivers results on the
 * Android main thread, and registers the subscription with addDisposable. Type, review and video
 * loads each keep their latest Disposable in a field and dispose the previous one when a new
 * request subscribes, so only the newest request of each kind reaches the view. Review programmes
 * are split into seven day buckets sorted by start time, with a placeholder in any empty bucket.
 */
package com.zenvaria.fairy.ui.back;

import android.content.Context;

import app.api.ApiService;
import app.api.UserSession;

import com.zenvaria.support.mvp.presenter.BasePresenter;
import com.zenvaria.support.mvp.presenter.ErrorHandler;

import com.google.gson.Gson;
import com.zenvaria.dal.entity.ColumnEntity;
import com.zenvaria.dal.entity.MovieType;
import com.zenvaria.dal.http.response.ChannelLiveTreeResponse;
import com.zenvaria.dal.http.response.ReviewDemandListResponse;
import com.zenvaria.dal.http.response.ReviewListResponse;
import com.zenvaria.dal.http.response.VideoHeartBeatResponse;
import com.zenvaria.dal.prefs.SpUtils;
import com.zenvaria.fairy.ui.back.adapter.ProgramItem;
import com.zenvaria.fairy.ui.live.RecentChannels;
import com.zenvaria.fairy.util.DateUtils;
import com.zenvaria.support.mvp.viewer.MvpViewer;
import com.zenvaria.support.xlog.XLog;
import com.newsunshine.turbo.R;

import com.zenvaria.support.request.observer.ApiObserver;

import com.zenvaria.support.request.util.ApiException;

import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.Observable;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.inject.Inject;

import io.reactivex.android.schedulers.AndroidSchedulers;

public class BackPresenterImpl extends BasePresenter implements BackContract.BackPresenter {
    /**
     * SpUtils key under which the channel live tree is stored as JSON; it is read by
     * loadLiveChannelsFromCache.
     */
    private static final String CHANNEL_LIVE_TREE_KEY = "ChannelLiveTreeResponse";

    /**
     * A weak reference keeps the presenter from holding the view alive, so the view can be gone by
     * the time a result arrives.
     */
    private WeakReference<BackContract.BackView> viewRef;

    @Inject
    ApiService remoteSource;
    @Inject
    UserSession localSource;

    @Inject
    public BackPresenterImpl(MvpViewer baseView) {
        // The injected MvpViewer must also be a BackView, or this cast throws ClassCastException.
        viewRef = new WeakReference<>((BackContract.BackView) baseView);
    }

    /**
     * Turns each review into a MovieType from its column id, with its name passed in all three
     * name positions. Run inside map, any exception here becomes an error signal for the observer.
     */
    private static List<MovieType> toTypeList(ReviewListResponse response) throws Exception {
        List<MovieType> videoTypes = new ArrayList<>();
        List<ReviewListResponse.Review> reviewList = response.getData();
        for (int i = 0; reviewList.size() > i; ++i) {
            ReviewListResponse.Review type = reviewList.get(i);
            videoTypes.add(new MovieType(type.getVideoColumnId(), type.getName(), type.getName(), type.getName()));
        }

        return videoTypes;
    }

    /**
     * Latest type-list subscription; replaced and disposed on each new loadTypeList call.
     */
    Disposable typeDisposable;

    @Override
    public void loadTypeList() {
        // observeOn comes before map, so toTypeList runs on the main thread.
        remoteSource.getReviewList()
                .observeOn(AndroidSchedulers.mainThread())
                .map(response -> toTypeList(response))
                .subscribe(new ApiObserver<List<MovieType>>() {
                    @Override
                    public void onSubscribe(Disposable disposable) {
                        // Disposing the earlier subscription stops a slower old response from
                        // overwriting a newer one.
                        if (typeDisposable != null) {
                            typeDisposable.dispose();
                        }
                        typeDisposable = disposable;
                        addDisposable(typeDisposable);
                    }

                    @Override
                    public void onError(ApiException throwable) {
                        super.onError(throwable);
                        if (viewRef.get() != null) {
                            viewRef.get().showError();
                        }
                    }

                    @Override
                    public void onNext(List<MovieType> movieTypeList) {
                        viewRef.get().showTypeList(movieTypeList);
                    }
                });
    }

    Disposable reviewDisposable;

    /**
     * Orders programmes by ascending start time. Collections.sort is stable, so equal times keep
     * their original order.
     */
    class ReviewDemandComparator implements Comparator<ProgramItem> {

        @Override
        public int compare(ProgramItem o1, ProgramItem o2) {
            long time1 = o1.getStartTime();
            long time2 = o2.getStartTime();
            return time1 < time2 ? -1 : time1 == time2 ? 0 : 1;
        }
    }

    /**
     * Builds seven buckets: index 0 holds today and any later time, and index n holds programmes
     * that start n days before today's midnight.
     */
    private List<List<ProgramItem>> buildReviewDemands(Context context, ReviewDemandListResponse response) throws Exception {
        List<List<ProgramItem>> listList = new ArrayList<>();
        for (int i = 0; i < 7; ++i) {
            listList.add(new ArrayList());
        }

        // Local midnight of the current day, the boundary between bucket 0 and the past buckets.
        Calendar current = Calendar.getInstance();
        current.set(Calendar.HOUR_OF_DAY, 0);
        current.set(Calendar.MINUTE, 0);
        current.set(Calendar.SECOND, 0);
        current.set(Calendar.MILLISECOND, 0);
        long todayStart = current.getTimeInMillis();

        List<ReviewDemandListResponse.ReviewDemand> reviewDemandList = response.getData();
        if (reviewDemandList != null) {
            for (ReviewDemandListResponse.ReviewDemand demand : reviewDemandList) {
                // Entries with no begin time, or whose parsed time is not positive, are skipped
                // rather than failing the whole list.
                if (demand == null || demand.getBeginTime() == null) {
                    continue;
                }
                ProgramItem item = new ProgramItem(demand);
                long startTime = DateUtils.parseDateTime(demand.getBeginTime());
                if (startTime <= 0) {
                    continue;
                }
                item.setStartTime(startTime);
                // The title shows the formatted time, two spaces, then the programme name.
                item.setTitle(DateUtils.formatTime(startTime) + "  " + demand.getName());
                int index = 0;
                if (startTime >= todayStart) {
                    index = 0;
                } else {
                    // number of days before today's midnight
                    long day = (todayStart - startTime - 1) / (24 * 3600 * 1000) + 1;
                    // Subtracting 1 before dividing keeps an exact midnight in the correct day.
                    // For example, todayStart minus 1 ms gives (0)/86400000+1 = 1, yesterday
                    // midnight gives (86399999)/86400000+1 = 1, and 1 ms earlier gives 2.
                    index = (int)day;
                }
                // Programmes seven or more days old fall outside the buckets and are dropped.
                if (index < 0 || index >= 7) {
                    continue;
                }
                listList.get(index).add(item);
            }
        }
        // Sorting happens before the placeholder is added, so every bucket returned has at least
        // one item, and an empty day shows a single entry with the noavailable text and no demand.
        for (List list : listList) {
            Collections.sort(list, new ReviewDemandComparator());
            if (list.isEmpty()) {
                ProgramItem item = new ProgramItem(null);
                item.setTitle(context.getString(R.string.noavailable));
                list.add(item);
            }
        }
        XLog.info("devlog", "requestReviewDemandList listList:" + listList.toString());

        return listList;
    }

    @Override
    public void loadReviewDemands(Context context, int colId) {
        // map runs before the switch to the main thread, so the bucketing is not forced onto the
        // main thread.
        remoteSource.getDemandReviewList(colId)
                .map(response -> buildReviewDemands(context, response))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ApiObserver<List<List<ProgramItem>>>() {
                    @Override
                    public void onSubscribe(Disposable disposable) {
                        if (reviewDisposable != null) {
                            reviewDisposable.dispose();
                        }
                        reviewDisposable = disposable;
                        addDisposable(reviewDisposable);
                    }

                    @Override
                    public void onError(ApiException throwable) {
                        super.onError(throwable);
                        if (viewRef.get() != null) {
                            // On failure the view is told loading for this column finished, rather
                            // than being sent showError.
                            viewRef.get().showReviewLoaded(colId);
                        }

                    }

                    @Override
                    public void onNext(List<List<ProgramItem>> listList) {
                        if (viewRef.get() != null) {
                            // colId is passed back so the view can match the result to the column
                            // it asked for.
                            viewRef.get().showReviewDemands(colId, listList);
                        }

                    }
                });

    }

    Disposable videoDisposable;


    @Override
    public void loadVideoInfo(int channelId, long startTime, String tsplayUrl, int pageNo, int pageSize) {
        // Sends a heartbeat with tsplayUrl and pageNo and passes the response's data flag to
        // showVideoInfo.
        remoteSource.sendLiveHeartBeat(tsplayUrl, pageNo).observeOn(AndroidSchedulers.mainThread()).subscribe(new ApiObserver<VideoHeartBeatResponse>() {


            @Override
            public void onSubscribe(Disposable disposable) {
                if (videoDisposable != null) {
                    videoDisposable.dispose();
                }
                videoDisposable = disposable;
                addDisposable(videoDisposable);
            }

            @Override
            public void onError(ApiException error) {
                super.onError(error);
                if (viewRef.get() == null) {
                    return;
                }
                // When ErrorHandler.handle reports the error as handled, nothing more is shown;
                // otherwise the message is toasted and showError is called.
                if (ErrorHandler.handle(error, viewRef.get())) {
                    return;
                }
                viewRef.get().showToast(error.getMessage());
                viewRef.get().showError();
            }

            @Override
            public void onNext(VideoHeartBeatResponse response) {
                viewRef.get().showVideoInfo(response.getData());
            }
        });
    }

    /**
     * Reads the cached tree JSON and parses it with Gson. It keeps only columns with pwd 0 and a
     * tree list, and channels with a positive id and pwd 0. A missing or empty cache yields an
     * empty list.
     */
    private static List<ChannelInfo> loadLiveChannelsFromCache() throws Exception {
        List<ChannelInfo> chnList = new ArrayList<>();

        String jsonOfTree = SpUtils.getInstance().getString(CHANNEL_LIVE_TREE_KEY);
        if (jsonOfTree != null && !jsonOfTree.isEmpty()) {
            ChannelLiveTreeResponse response = new Gson().fromJson(jsonOfTree, ChannelLiveTreeResponse.class);
            if (response != null && response.getData() != null) {
                for (ColumnEntity column : response.getData()) {
                    if (column == null || column.getPwd() != 0 || column.getTreeList() == null) {
                        continue;
                    }

                    // The entity type is written out in full because the plain name ChannelInfo in
                    // this package refers to the screen's own wrapper, which is built from the
                    // entity and its column id.
                    for (com.zenvaria.dal.entity.ChannelInfo chn : column.getTreeList()) {
                        if (chn == null || chn.getId() <= 0 || chn.getPwd() != 0) {
                            continue;
                        }

                        ChannelInfo channelInfo = new ChannelInfo(chn, column.getId());
                        chnList.add(channelInfo);
                    }
                }
            }
        }

        return chnList;
    }

    @Override
    public void loadLiveChannels() {
        // The cache read runs on the io scheduler and the list is delivered on the main thread.
        // Earlier subscriptions are not disposed here.
        Observable.fromCallable(() -> loadLiveChannelsFromCache())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ApiObserver<List<ChannelInfo>>() {
                    @Override
                    public void onSubscribe(Disposable disposable) {
                        addDisposable(disposable);
                    }

                    @Override
                    public void onError(ApiException throwable) {
                        // Errors are only logged; the view is not notified.
                        XLog.error("devlog", "replay live channels error: " + throwable);
                    }

                    @Override
                    public void onNext(List<ChannelInfo> list) {
                        if (viewRef.get() != null) {
                            viewRef.get().showLiveChannels(list);
                        }
                    }
                });
    }

    @Override
    public void saveSelection(int columnId, int channelId) {
        // Stores the chosen column and channel in the session and records the channel as recent;
        // no request is made.
        localSource.setColumnId(columnId);
        localSource.setChannelId(channelId);
        RecentChannels.addRecentChannel(channelId);
    }
}
