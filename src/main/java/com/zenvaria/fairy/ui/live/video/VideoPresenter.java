/*
 * Drives the live video screen by sending live heartbeats and fetching channel source lists
 * through the injected ApiService, moving results to the main thread and handing them to a weakly
 * held view. heartBeat and loadChannel share the static MainActivity.sHomeTask slot, and each
 * disposes what it holds before starting, so one cancels a pending request of the other.
 * requestChannelSources uses its own slot instead. Non-empty source lists from either fetch path
 * go into a per-channel cache, which loadChannel reuses for five minutes.
 */
package com.zenvaria.fairy.ui.live.video;

import android.widget.Toast;

import com.zenvaria.dal.entity.LiveSource;
import com.zenvaria.dal.http.response.LiveSourceListResponse;
import com.zenvaria.dal.http.response.VideoHeartBeatResponse;
import com.zenvaria.fairy.application.FairyApplication;
import com.zenvaria.fairy.ui.main.MainActivity;
import com.zenvaria.fairy.util.AuthState;
import com.zenvaria.support.mvp.viewer.MvpViewer;
import com.zenvaria.support.request.util.ErrorConstants;
import com.zenvaria.support.util.ToastCompat;
import com.zenvaria.support.xlog.XLog;

import app.api.ApiService;
import com.zenvaria.support.mvp.presenter.BasePresenter;
import com.zenvaria.support.request.util.ApiException;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import com.zenvaria.support.request.observer.ApiObserver;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

public class VideoPresenter extends BasePresenter implements VideoContract.Presenter {

    /**
     * Set by VideoPresenterMembersInjector after the constructor has run, so it is still null
     * inside the constructor.
     */
    @Inject
    ApiService repository;

    /**
     * Held weakly so the presenter does not keep the view alive; each callback re-reads it and
     * drops the result when the view is gone.
     */
    private WeakReference<VideoContract.VideoView> viewRef;

    // Cache: channelId -> response (with TTL check)
    private final Map<Integer, LiveSourceListResponse> sourceCache = new HashMap<>();
    /**
     * Written in the same step as sourceCache and only for non-empty lists; loadChannel checks
     * both maps before trusting an entry.
     */
    private final Map<Integer, Long> sourceCacheTimes = new HashMap<>();
    /**
     * 5 * 60 * 1000 = 300,000 ms, compared in loadChannel against the age of a cache entry.
     */
    private static final long CACHE_TTL_MILLIS = 5 * 60 * 1000; // 5 分钟缓存有效期

    /**
     * Tracks only the request started by requestChannelSources, so a newer call can cancel an older
     * one that is still pending.
     */
    private Disposable freshSourceDisposable;

    /**
     * The viewer must implement VideoContract.VideoView, or the cast throws ClassCastException.
     */
    @Inject
    public VideoPresenter(MvpViewer mvpViewer) {
        viewRef = new WeakReference<>((VideoContract.VideoView) mvpViewer);
    }

    @Override
    public void heartBeat(String liveId, int oderType) {
        // Cancels what the shared slot holds, which may be an earlier heartbeat or a pending
        // loadChannel fetch, before this heartbeat takes the slot.
        if (MainActivity.sHomeTask != null) {
            MainActivity.sHomeTask.dispose();
        }
        repository.sendLiveHeartBeat(liveId, oderType)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ApiObserver<VideoHeartBeatResponse>() {

                    @Override
                    public void onSubscribe(Disposable requestDisposable2) {
                        // Stored in the shared slot so the next heartBeat or loadChannel can
                        // cancel it, and also passed to the base presenter's addDisposable.
                        MainActivity.sHomeTask = requestDisposable2;
                        addDisposable(requestDisposable2);
                    }

                    @Override
                    public void onNext(VideoHeartBeatResponse model) {
                        XLog.info("xrequest", "requestHeart liveId：" + liveId + "，---" + model);
                        // Data of false tells the view that the source for liveId is no longer
                        // valid; a null response or true data does nothing.
                        if (model != null && !model.getData()) {
                            VideoContract.VideoView view = viewRef.get();
                            if (view != null) {
                                view.onSourceInvalidated(liveId);
                            }
                        }
                    }

                    @Override
                    public void onError(ApiException e) {
                        super.onError(e);
                        int code = e.getCode();
                        XLog.info("xrequest", "requestHeart onErrorCompat code:" + code + ", msg:" + e.getMessage());
                        // Only the two auth codes get a long toast with that code's message and
                        // AuthState.handleAuthLost; any other code is only logged after the base
                        // handling.
                        if (code == ErrorConstants.AUTHAUTHFLAG.code() ||
                                code == ErrorConstants.AUTHROLLOUT.code()) {
                            String authMessage = code == ErrorConstants.AUTHROLLOUT.code()
                                    ? ErrorConstants.AUTHROLLOUT.getValue()
                                    : ErrorConstants.AUTHAUTHFLAG.getValue();
                            ToastCompat.makeToast(FairyApplication.instance, authMessage, Toast.LENGTH_LONG).show();
                            AuthState.handleAuthLost(code);
                        }
                    }
                });
    }

    /**
     * Tells the view a heartbeat is being requested, then goes through heartBeat, so the retry
     * shares the same slot and error handling.
     */
    @Override
    public void heartBeatRetry(String liveId, int oderType) {
        VideoContract.VideoView view = viewRef.get();
        if (view != null) {
            view.onHeartBeatRequest(true);
        }
        heartBeat(liveId, oderType);
    }

    /**
     * Always goes to the network without reading the cache, and reports through
     * onChannelSourceList even for null, empty or failed results.
     */
    @Override
    public void requestChannelSources(final int channelId) {
        // 取消之前可能仍在进行的加载
        if (freshSourceDisposable != null) {
            // Cancelling the older request means a slow answer for an earlier channelId cannot
            // reach the view after a newer call.
            freshSourceDisposable.dispose();
            freshSourceDisposable = null;
        }
        
        repository.getLiveSourceUrl(channelId)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ApiObserver<LiveSourceListResponse>() {

                    @Override
                    public void onSubscribe(Disposable requestDisposable3) {
                        freshSourceDisposable = requestDisposable3;
                        addDisposable(requestDisposable3);
                    }

                    @Override
                    public void onNext(LiveSourceListResponse responseModel) {
                        List<LiveSource> list = responseModel == null ? null : responseModel.getData();

                        // Empty lists are still reported to the view but are not cached, so
                        // loadChannel never serves them.
                        if (list != null && !list.isEmpty()) {
                            sourceCache.put(channelId, responseModel);
                            sourceCacheTimes.put(channelId, System.currentTimeMillis());
                        }

                        VideoContract.VideoView view = viewRef.get();
                        if (view != null) {
                            view.onChannelSourceList(channelId, list);
                        }
                    }

                    @Override
                    public void onError(ApiException e) {
                        // Failures are reported as a null list, and unlike the other requests the
                        // base onError is not called here.
                        XLog.info("zxh", "requestFreshSource error: " + e);
                        VideoContract.VideoView view = viewRef.get();
                        if (view != null) {
                            view.onChannelSourceList(channelId, null);
                        }
                    }
                });
    }

    /**
     * Serves a cached list that is younger than CACHE_TTL_MILLIS without any request; otherwise it
     * fetches and reports only non-empty results through onSourceList.
     */
    @Override
    public void loadChannel(final int channelId) {
        if (MainActivity.sHomeTask != null) {
            MainActivity.sHomeTask.dispose();
        }
        XLog.info("zxh", "requestSourceUrl  :" + channelId);

        LiveSourceListResponse cached = sourceCache.get(channelId);
        Long cacheTime = sourceCacheTimes.get(channelId);
        // Example: for an entry cached at t = 1,000,000 ms, a call at 1,299,999 ms (age 299,999)
        // is served from cache, while a call at 1,300,000 ms (age 300,000) fetches again.
        if (cached != null && cached.getData() != null && cached.getData().size() > 0 &&
                cacheTime != null && System.currentTimeMillis() - cacheTime < CACHE_TTL_MILLIS) {
            VideoContract.VideoView view = viewRef.get();
            if (view != null) {
                view.onSourceList(cached.getData());
            }
            return;
        }

        repository.getLiveSourceUrl(channelId)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ApiObserver<LiveSourceListResponse>() {

                    @Override
                    public void onSubscribe(Disposable requestDisposable) {
                        // Takes the shared slot, so a later heartBeat or loadChannel cancels this
                        // fetch.
                        MainActivity.sHomeTask = requestDisposable;
                        addDisposable(requestDisposable);
                    }

                    @Override
                    public void onNext(LiveSourceListResponse responseModel) {
                        XLog.info("xrequest", "LiveSourceListResponse liveId：" + channelId + "，---" + responseModel.toString());
                        // A null or empty list leaves the view without any callback.
                        if (responseModel.getData() != null && responseModel.getData().size() > 0) {
                            sourceCache.put(channelId, responseModel);
                            sourceCacheTimes.put(channelId, System.currentTimeMillis());
                            VideoContract.VideoView view = viewRef.get();
                            if (view != null) {
                                view.onSourceList(responseModel.getData());
                            }
                        }
                    }

                    @Override
                    public void onError(ApiException e) {
                        XLog.info("zxh", "requestSourceUrl  onErrorCompat :" + e);
                        // On failure the view gets no onSourceList call, only logging and the base
                        // handling.
                        super.onError(e);
                    }
                });
    }
}
