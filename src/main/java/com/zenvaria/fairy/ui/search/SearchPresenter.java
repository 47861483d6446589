/*
 * Runs the search screen's logic: paged name searches and recommendation loading through
 * ApiService, with results delivered on the main thread to a weakly held View2. Each search echoes
 * back its requestId and page so the view can match a response to its request. Recommendations are
 * shown first from a JSON cache in preferences and then refreshed from the network, and a refresh
 * with data rewrites the cache.
 */
package com.zenvaria.fairy.ui.search;

import android.text.TextUtils;

import app.api.ApiService;

import com.google.gson.Gson;
import com.zenvaria.dal.http.response.ListFilmEntityResponse;
import com.zenvaria.dal.http.response.RecommendResponse;
import com.zenvaria.dal.prefs.SpUtils;
import com.zenvaria.support.mvp.viewer.MvpViewer;
import com.zenvaria.support.xlog.XLog;

import com.zenvaria.support.request.util.ApiException;

import io.reactivex.disposables.Disposable;

import com.zenvaria.support.request.observer.ApiObserver;

import app.schedule.Schedulers;

import java.lang.ref.WeakReference;

import javax.inject.Inject;

public class SearchPresenter
        extends com.zenvaria.support.mvp.presenter.BasePresenter
        implements SearchContract.Presenter {

    /**
     * Preference key under which the last non-empty recommendation response is stored as JSON.
     */
    private static final String RECOMMEND_KEY = "recommend";

    @Inject
    ApiService repository;

    private final WeakReference<SearchContract.View2> viewer;

    /**
     * Holds the subscription of the most recent search of any page, so that a later page-1 search
     * can cancel it.
     */
    private Disposable disposable;

    @Inject
    public SearchPresenter(MvpViewer viewer) {
        this.viewer = new WeakReference<>((SearchContract.View2) viewer);
    }

    /**
     * On error the view receives null data with the same requestId and page, so it still learns
     * the request has ended. Nothing is delivered once the view has been collected.
     */
    @Override
    public void search(String keyWord, final int page, final int requestId) {
        // a new first-page search cancels the one still running
        if (page == 1 && disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
        }
        repository.searchVideoByName(page, keyWord)
                .observeOn(Schedulers.mainThread())
                .subscribe(new ApiObserver<ListFilmEntityResponse>() {

                    @Override
                    public void onError(ApiException e) {
                        XLog.error("search2", "search error: " + e);
                        if (viewer.get() != null) {
                            viewer.get().showSearchResult(requestId, page, null);
                        }
                    }

                    @Override
                    public void onSubscribe(Disposable d) {
                        // Each subscription replaces the stored one, so a page-1 search disposes
                        // only the latest request, whichever page that request was for.
                        disposable = d;
                        addDisposable(d);
                    }

                    @Override
                    public void onNext(ListFilmEntityResponse response) {
                        if (viewer.get() != null) {
                            // A null response is passed on as null data, the same as an error.
                            viewer.get().showSearchResult(requestId, page, response == null ? null : response.getData());
                        }
                    }
                });
    }

    @Override
    public void loadRecommend() {
        // The cached copy gives an immediate result. An empty or missing string skips it, and a
        // parse failure is only logged, so the network request below still runs in every case.
        String recommend = SpUtils.getInstance().getString(RECOMMEND_KEY);
        if (!TextUtils.isEmpty(recommend)) {
            try {
                RecommendResponse res = new Gson().fromJson(recommend, RecommendResponse.class);
                if (res != null && res.getData() != null && viewer.get() != null) {
                    viewer.get().showRecommend(res.getData());
                }
            } catch (Exception e) {
                XLog.error("search2", "recommend cache parse error: " + e);
            }
        }

        repository.getRecommendList()
                .observeOn(Schedulers.mainThread())
                .subscribe(new ApiObserver<RecommendResponse>() {

                    @Override
                    public void onError(ApiException e) {
                        XLog.error("search2", "recommend error: " + e);
                    }

                    @Override
                    public void onSubscribe(Disposable d) {
                        addDisposable(d);
                    }

                    @Override
                    public void onNext(RecommendResponse res) {
                        // Responses without data are dropped without touching the cache, so the
                        // previously cached list stays in place.
                        if (res == null || res.getData() == null) {
                            return;
                        }
                        // The cache is written before the view check, so it is refreshed even when
                        // the view has gone.
                        SpUtils.getInstance().putString(RECOMMEND_KEY, new Gson().toJson(res));
                        if (viewer.get() != null) {
                            viewer.get().showRecommend(res.getData());
                        }
                    }
                });
    }
}
