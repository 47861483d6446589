package com.zenvaria.fairy.ui.player;

import com.zenvaria.dal.http.response.VideoHeartBeatResponse;
import com.zenvaria.support.mvp.viewer.MvpViewer;

import app.api.ApiService;

import exception.ApiException;

import io.reactivex.disposables.Disposable;

import observer.ApiObserver;

import presenter.BasePresenter;

import scheduler.RxSchedulers;

import java.lang.ref.WeakReference;

import javax.inject.Inject;

public class PlayPresenter extends BasePresenter implements PlayContract.Presenter {

    // 接口服务
    @Inject
    ApiService repository;
    /**
     * A weak reference keeps a pending request from holding the view; once it is collected,
     * loading updates are skipped.
     */
    private WeakReference<PlayContract.View2> viewRef;

    @Inject
    public PlayPresenter(MvpViewer view) {
        // Throws ClassCastException if the injected viewer does not implement View2.
        viewRef = new WeakReference<>((PlayContract.View2) view);
    }

    @Override
    public void startPlay(int type, long channelId, String replayKey, int channelOrder, int programId) {
        // 请求前先显示加载提示。
        PlayContract.View2 contract = viewRef.get();
        if (contract != null) contract.showLoading(true);
        repository.videoHeartBeat(type, channelId, replayKey, channelOrder, programId)
                .compose(RxSchedulers.applySchedulers())
                .subscribe(new ApiObserver<VideoHeartBeatResponse>() {
                    @Override
                    public void onFailure(ApiException e) {
                        super.onFailure(e);
                    }

                    @Override
                    public void onSubscribed(Disposable d) {
                        PlayPresenter.this.addDisposable(d);
                    }

                    @Override
                    public void onResult(VideoHeartBeatResponse data) {
                        // Only a false result hides the loading layer; a true result, a null
                        // response or a failure leaves it shown.
                        if (data != null && !data.getData()) {
                            // 结果为 false 时隐藏加载提示。
                            PlayContract.View2 c = viewRef.get();
                            if (c != null) c.showLoading(false);
                        }
                    }
                });
    }
}
