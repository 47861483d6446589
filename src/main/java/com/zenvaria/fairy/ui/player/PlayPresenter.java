/*
 * Sends a playback heartbeat through the injected ApiService and shows or hides the view's loading
 * layer around the request. The view is held by a weak reference and checked before each use, so a
 * view that has been discarded is skipped rather than kept alive. The subscription is handed to
 * the base presenter through addDisposable.
 */
package com.zenvaria.fairy.ui.player;

import com.zenvaria.dal.http.response.VideoHeartBeatResponse;
import com.zenvaria.support.mvp.viewer.MvpViewer;

import app.api.ApiService;

import com.zenvaria.support.request.util.ApiException;

import io.reactivex.disposables.Disposable;

import com.zenvaria.support.request.observer.ApiObserver;

import com.zenvaria.support.mvp.presenter.BasePresenter;

import app.schedule.Schedulers;

import java.lang.ref.WeakReference;

import javax.inject.Inject;

public class PlayPresenter extends BasePresenter implements PlayContract.Presenter {

    // 接口服务
    @Inject
    ApiService repository;
    private WeakReference<PlayContract.View2> viewRef;

    @Inject
    public PlayPresenter(MvpViewer view) {
        // The cast fails with a ClassCastException if the injected viewer does not implement
        // PlayContract.View2.
        viewRef = new WeakReference<>((PlayContract.View2) view);
    }

    @Override
    public void requestHeartBeat(int type, long channelId, String replayKey, int channelOrder, int programId) {
        // 请求前先显示加载提示。
        PlayContract.View2 contract = viewRef.get();
        if (contract != null) contract.showLoading(true);
        repository.sendVideoHeartBeat(type, channelId, replayKey, channelOrder, programId)
                .compose(Schedulers.applySchedulers())
                .subscribe(new ApiObserver<VideoHeartBeatResponse>() {
                    @Override
                    public void onError(ApiException e) {
                        super.onError(e);
                    }

                    @Override
                    public void onSubscribe(Disposable d) {
                        PlayPresenter.this.addDisposable(d);
                    }

                    @Override
                    public void onNext(VideoHeartBeatResponse data) {
                        // Loading is hidden here only for a non-null response whose data is false;
                        // a true result leaves the loading layer that was shown at the start of
                        // the request.
                        if (data != null && !data.getData()) {
                            // 结果为 false 时隐藏加载提示。
                            PlayContract.View2 c = viewRef.get();
                            if (c != null) c.showLoading(false);
                        }
                    }
                });
    }
}
