/*
 * Loads each part of the home page from ApiService and hands the result to the view, which is read
 * through a weak reference so a closed screen is skipped, not kept alive. Every load builds its
 * request, moves delivery to the Android main thread in request(), and subscribes a HomeObserver
 * that hands its Disposable to the base presenter. The loads are independent. loadChannels matches
 * channels against the id in userSession, which saveChannel writes.
 */
package com.zenvaria.fairy.ui.main;

import com.zenvaria.dal.entity.ChannelInfo;
import com.zenvaria.dal.entity.ColumnEntity;
import com.zenvaria.dal.http.response.AttentionResponse;
import com.zenvaria.dal.http.response.ChannelLiveTreeResponse;
import com.zenvaria.dal.http.response.ExpireDayResponse;
import com.zenvaria.dal.http.response.ListFilmEntityResponse;
import com.zenvaria.dal.http.response.RecommendResponse;
import com.zenvaria.dal.http.response.TypeListResponse;
import com.zenvaria.fairy.ui.history.HistoryPresenter;
import com.zenvaria.fairy.ui.live.RecentChannels;
import com.zenvaria.support.mvp.viewer.MvpViewer;

import app.api.ApiService;
import app.api.UserSession;

import com.zenvaria.support.request.util.ApiException;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import com.zenvaria.support.request.observer.ApiObserver;

import com.zenvaria.support.mvp.presenter.BasePresenter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

/**
 * 首页数据：内容类型、推荐、各类型影片、观看记录、剩余天数、公告与直播频道。
 */
public class MainPresenter extends BasePresenter implements MainContract.Presenter {

    /**
     * Injected into the field after the constructor has run, so it is still null inside the
     * constructor.
     */
    @Inject
    ApiService repository;
    @Inject
    UserSession userSession;

    /**
     * Each callback reads it again and drops the result when the view is gone.
     */
    private final WeakReference<MainContract.View> viewRef;

    @Inject
    public MainPresenter(MvpViewer viewer) {
        // The cast needs the injected viewer to implement MainContract.View; any other viewer
        // fails here with ClassCastException.
        viewRef = new WeakReference<>((MainContract.View) viewer);
    }

    /** Every request of the home page is kept until the presenter is disposed. */
    private abstract class HomeObserver<T> extends ApiObserver<T> {
        /**
         * Only subscription is changed; errors keep ApiObserver's handling unless a load overrides
         * onError, as loadHistory does.
         */
        @Override
        public void onSubscribe(Disposable d) {
            addDisposable(d);
        }
    }

    private <T> void request(Observable<T> source, HomeObserver<T> observer) {
        // Only delivery moves to the main thread, so every view call below runs on the UI thread.
        source.observeOn(AndroidSchedulers.mainThread()).subscribe(observer);
    }

    @Override
    public void loadTypes() {
        request(repository.getChannelListByParent(0), new HomeObserver<TypeListResponse>() {
            @Override
            public void onNext(TypeListResponse response) {
                MainContract.View view = viewRef.get();
                if (view != null) view.showTypes(response.getData());
            }
        });
    }

    @Override
    public void loadRecommend() {
        request(repository.getRecommendList(), new HomeObserver<RecommendResponse>() {
            @Override
            public void onNext(RecommendResponse response) {
                MainContract.View view = viewRef.get();
                if (view != null) view.showRecommend(response.getData());
            }
        });
    }

    @Override
    public void loadTypeFilms(int typeId) {
        request(repository.getVideoByFilter(typeId, -1, -1, -1, 1), new HomeObserver<ListFilmEntityResponse>() {
            @Override
            public void onNext(ListFilmEntityResponse response) {
                MainContract.View view = viewRef.get();
                // A reply without data skips the view call, so the view keeps what it had for this
                // type; typeId comes from the call, not the reply.
                if (view != null && response.getData() != null) {
                    view.showTypeFilms(typeId, response.getData().getList());
                }
            }
        });
    }

    @Override
    public void loadHistory() {
        request(repository.getDemandHistory(0, 1), new HomeObserver<ListFilmEntityResponse>() {
            @Override
            public void onNext(ListFilmEntityResponse response) {
                MainContract.View view = viewRef.get();
                if (view != null) view.showHistory(HistoryPresenter.buildHistoryItems(response, 1));
            }

            @Override
            public void onError(ApiException e) {
                // The local library still holds what was watched on this box.
                MainContract.View view = viewRef.get();
                // Unlike the other loads, a failure here still reaches the view, with a null
                // response given to the builder.
                if (view != null) view.showHistory(HistoryPresenter.buildHistoryItems(null, 1));
            }
        });
    }

    @Override
    public void loadExpireDays() {
        request(repository.getExpireDay(), new HomeObserver<ExpireDayResponse>() {
            @Override
            public void onNext(ExpireDayResponse response) {
                MainContract.View view = viewRef.get();
                if (view != null) view.showExpireDays(response.getData());
            }
        });
    }

    @Override
    public void loadNotice() {
        request(repository.fetchComments(), new HomeObserver<AttentionResponse>() {
            @Override
            public void onNext(AttentionResponse response) {
                // Joins the content of enabled entries with four spaces: entries A (enabled 1), B
                // (enabled 0) and C (enabled 1) give "A    C". A missing list still calls
                // showNotice with an empty string.
                StringBuilder text = new StringBuilder();
                if (response.getData() != null) {
                    for (AttentionResponse.AttentionEntity entity : response.getData()) {
                        if (entity.getEnabled() != 1 || entity.getContent() == null) continue;
                        if (text.length() > 0) text.append("    ");
                        text.append(entity.getContent());
                    }
                }
                MainContract.View view = viewRef.get();
                if (view != null) view.showNotice(text.toString());
            }
        });
    }

    @Override
    public void loadChannels() {
        request(repository.getLiveChannelTree(), new HomeObserver<ChannelLiveTreeResponse>() {
            @Override
            public void onNext(ChannelLiveTreeResponse response) {
                // Locked columns and channels stay out of the simple home, as in replay.
                List<ChannelInfo> channels = new ArrayList<>();
                // Stays null unless a kept channel has the saved id; if that id appears in several
                // columns the first one wins.
                ChannelInfo current = null;
                int currentId = userSession.getChannelId();
                if (response.getData() != null) {
                    for (ColumnEntity column : response.getData()) {
                        // A column with nonzero pwd is skipped together with every channel in it.
                        if (column == null || column.getPwd() != 0 || column.getTreeList() == null) continue;
                        for (ChannelInfo channel : column.getTreeList()) {
                            // Even inside an open column, ids of 0 or below and channels with
                            // nonzero pwd are dropped. Example: saved id 5, columns [open: 3, 5]
                            // and [pwd 1: 7] give channels [3, 5] with 5 as current.
                            if (channel == null || channel.getId() <= 0 || channel.getPwd() != 0) continue;
                            channels.add(channel);
                            if (channel.getId() == currentId && current == null) current = channel;
                        }
                    }
                }
                MainContract.View view = viewRef.get();
                if (view != null) view.showChannels(channels, current);
            }
        });
    }

    @Override
    public void saveChannel(int channelId) {
        // The session keeps one current id, read by the next loadChannels to pick current;
        // RecentChannels gets the same id as well.
        userSession.setChannelId(channelId);
        RecentChannels.addRecentChannel(channelId);
    }
}
