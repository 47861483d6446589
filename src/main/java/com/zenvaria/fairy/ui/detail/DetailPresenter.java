/*
 * Drives the movie detail screen: it fetches movie details, episode source lists and related
 * titles through the injected ApiService and pushes the results to a weakly held DetailView.
 * Detail responses are cached as JSON in SpUtils under "requestMovieInfo" plus the movie id, and
 * source lists under "requestSourceList" plus the id. This lets onPlayRequested and
 * onRangeSelected show cached data at once and then refresh it from the network. Favorite changes
 * call the server and then rewrite only the marked flag in the cached detail. Every subscription
 * is handed to addDisposable, and every view call goes through viewRef, which may have been
 * cleared.
 */
package com.zenvaria.fairy.ui.detail;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.zenvaria.dal.entity.MovieInfo;
import com.zenvaria.dal.http.response.BaseHttpResponse;
import com.zenvaria.dal.http.response.ListFilmEntityResponse;
import com.zenvaria.dal.http.response.MovieDetailResponse;
import com.zenvaria.dal.http.response.VideoSourceListResponse;
import com.zenvaria.dal.prefs.SpUtils;
import com.zenvaria.dal.utils.LocaleManager;
import com.zenvaria.support.mvp.viewer.MvpViewer;
import com.zenvaria.support.xlog.XLog;

import app.api.ApiService;
import app.AppHolder;
import com.zenvaria.support.mvp.presenter.BasePresenter;
import com.zenvaria.support.mvp.presenter.ErrorHandler;
import com.zenvaria.support.request.util.ApiException;
import com.zenvaria.support.request.observer.ApiObserver;
import io.reactivex.disposables.Disposable;
import app.schedule.Schedulers;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

public class DetailPresenter extends BasePresenter implements DetailContract.Presenter {

    /**
     * Lower bound on related titles: a source-filtered first pass that collects fewer than this
     * triggers one more, unfiltered request in loadRelated.
     */
    private static final int MIN_RELATED_COUNT = 8;
    /**
     * Upper bound on how many related titles mergeRelated keeps across all passes.
     */
    private static final int MAX_RELATED_COUNT = 20;
    /**
     * Held weakly so the presenter does not keep a closed screen alive; callbacks check get() for
     * null before using it.
     */
    private WeakReference<DetailContract.DetailView> viewRef;

    /**
     * Set by field injection after the constructor returns, so it is still null inside the
     * constructor.
     */
    @Inject
    ApiService repository;

    /**
     * The viewer passed in must implement DetailContract.DetailView, or the cast throws
     * ClassCastException.
     */
    @Inject
    public DetailPresenter(MvpViewer view) {
        this.viewRef = new WeakReference<>((DetailContract.DetailView) view);
    }

    @Override
    public void onEpisodeSelected(int movieId, int sourceId, int parentId) {
        // Non-positive ids are ignored, so no request is made and the view is not updated.
        if (movieId <= 0) {
            return;
        }
        // The same list is passed to the first request and to any fallback request, so results
        // from both passes accumulate in it.
        List<MovieInfo> related = new ArrayList<>();
        // A positive source id starts with a source-filtered request that may fall back to an
        // unfiltered one; otherwise only a single unfiltered request is made.
        if (sourceId > 0) {
            loadRelated(movieId, sourceId, parentId, related, true);
        } else {
            loadRelated(movieId, -1, parentId, related, false);
        }
    }

    /**
     * Appends items from source that are non-null, are not curId and are not already in target by
     * id, and stops once target holds MAX_RELATED_COUNT. For example, with target ids [3, 5] and
     * source ids [5, 7, curId], only 7 is added. The duplicate check scans target for each item,
     * and the cap keeps that list small.
     */
    private static void mergeRelated(List<MovieInfo> target, List<MovieInfo> source, int curId) {
        for (MovieInfo item : source) {
            if (target.size() >= MAX_RELATED_COUNT) {
                break;
            }
            if (item == null || item.getId() == curId) {
                continue;
            }
            boolean dup = false;
            for (MovieInfo m : target) {
                if (m.getId() == item.getId()) {
                    dup = true;
                    break;
                }
            }
            if (!dup) {
                target.add(item);
            }
        }
    }

    /**
     * Requests page 1 of titles filtered by movieId and sourceId (-1 is the value passed when
     * there is no source id), merges them into collected while excluding parentId, then delivers.
     * With paginatePlus set, a first pass that yields 5 titles is below 8, so one unfiltered pass
     * is merged into the same list before showEpisodes runs. That retry passes false, so it never
     * repeats.
     */
    private void loadRelated(final int movieId, int sourceId, final int parentId, final List<MovieInfo> collected, final boolean paginatePlus) {
        repository.getVideoByFilter(movieId, sourceId, -1, -1, 1)
                .subscribeOn(Schedulers.io())
                .subscribe(new ApiObserver<ListFilmEntityResponse>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        addDisposable(d);
                    }

                    @Override
                    public void onNext(ListFilmEntityResponse t) {
                        // A missing body, data or list still reaches deliverResult, so the view
                        // gets whatever has been collected so far.
                        if (t != null && t.getData() != null && t.getData().getList() != null) {
                            mergeRelated(collected, t.getData().getList(), parentId);
                        }
                        deliverResult();
                    }

                    @Override
                    public void onError(ApiException e) {
                        XLog.error("xRequest", "related error: " + e);
                        // A failed request is treated like an empty one, so the fallback or the
                        // display still happens.
                        deliverResult();
                    }

                    private void deliverResult() {
                        if (paginatePlus && collected.size() < MIN_RELATED_COUNT) {
                            // Too few results: request again without the source id
                            loadRelated(movieId, -1, parentId, collected, false);
                        } else if (viewRef.get() != null) {
                            viewRef.get().showEpisodes(collected);
                        }
                    }
                });
    }

    /**
     * 刷新详情并更新缓存
     * @param movieId
     */
    private void loadDetail(final int movieId) {
        // Background refresh used after a cached detail is shown. A successful response overwrites
        // the cache and redraws the detail; a failure is only logged, so the cached view stays.
        repository.getVideoById(movieId)
                .subscribeOn(Schedulers.io())
                .subscribe(new ApiObserver<MovieDetailResponse>() {

                    @Override
                    public void onSubscribe(Disposable d) {
                        addDisposable(d);
                    }

                    @Override
                    public void onNext(MovieDetailResponse t) {
                        if (t == null || t.getData() == null) {
                            return;
                        }
                        // The whole response, not just its data, is stored so later reads can
                        // parse it back as MovieDetailResponse.
                        String object = new Gson().toJson(t);
                        SpUtils.getInstance().putString("requestMovieInfo" + movieId, object);
                        if (viewRef.get() != null) {
                            viewRef.get().showDetail(t.getData());
                        }
                    }

                    @Override
                    public void onError(ApiException e) {
                        XLog.error("xRequest", "detail refresh error: " + e);
                    }
                });
    }

    /**
     * 将本地缓存的详情数据中的收藏状态同步更新。
     */
    private void updateDetailCollected(int movieId, boolean collected) {
        // This is the same key that loadDetail and onPlayRequested write. With no cached detail
        // there is nothing to update, and the call returns quietly.
        String key = "requestMovieInfo" + movieId;
        String json = SpUtils.getInstance().getString(key);
        if (TextUtils.isEmpty(json)) {
            return;
        }
        // Malformed cache JSON is logged and left unchanged rather than failing the favorite
        // callback.
        try {
            Gson gson = new Gson();
            MovieDetailResponse resp = gson.fromJson(json, MovieDetailResponse.class);
            if (resp != null && resp.getData() != null) {
                resp.getData().setMarked(collected);
                SpUtils.getInstance().putString(key, gson.toJson(resp));
            }
        } catch (Exception e) {
            XLog.error("xRequest", "update detail cache error: " + e);
        }
    }

    @Override
    public void onRangeSelected(int movieId) {
        // The cached source list is shown first with the flag true, then replaced by the network
        // result shown with false.
        String json = SpUtils.getInstance().getString("requestSourceList" + movieId);
        if (!TextUtils.isEmpty(json)) {
            Gson gson = new Gson();
            VideoSourceListResponse response = gson.fromJson(json, VideoSourceListResponse.class);
            if (response != null && viewRef.get() != null) {
                viewRef.get().showEpisodeRange(response.getData(), true);
            }
        }
        // Language code sent with the request: 0 for CHINA_LOCALE, 2 for TAIWAN_LOCALE, 1 for
        // anything else.
        int lang = 1;
        if (LocaleManager.CHINA_LOCALE.equals(LocaleManager.getUserLocale(AppHolder.getInstance().getContext()))) {
            lang = 0;
        } else if (LocaleManager.TAIWAN_LOCALE.equals(LocaleManager.getUserLocale(AppHolder.getInstance().getContext()))) {
            lang = 2;
        }
        repository.getSourceListById(lang, movieId)
                .subscribeOn(Schedulers.io())
                .subscribe(new ApiObserver<VideoSourceListResponse>() {

                    @Override
                    public void onSubscribe(Disposable d) {
                        addDisposable(d);
                    }

                    @Override
                    public void onNext(VideoSourceListResponse response) {
                        // When data is empty, the empty state is shown and caching is skipped, so
                        // an older cached list is kept.
                        if (response.getData() == null) {
                            if (viewRef.get() != null) {
                                viewRef.get().showEmpty();
                            }
                            return;
                        }
                        XLog.info("xrequest", "SourceListResponse:" + response.toString());
                        // Only responses that have data are cached.
                        String json = new Gson().toJson(response);
                        SpUtils.getInstance().putString("requestSourceList" + movieId, json);
                        if (viewRef.get() != null) {
                            viewRef.get().showEpisodeRange(response.getData(), false);
                        }
                    }

                    @Override
                    public void onError(ApiException e) {
                        // When the view is still attached, the base handling runs and is followed
                        // by a toast and the empty state; otherwise only the base handling runs.
                        super.onError(e);
                        if (viewRef.get() == null) {
                            return;
                        }
                        viewRef.get().showToast(e.getMessage());
                        viewRef.get().showEmpty();
                    }
                });
    }

    @Override
    public void onFavoriteChanged(final int movieId, boolean currentlyFavorite) {
        // currentlyFavorite is the state before the toggle: false adds the favorite and true
        // removes it.
        if (!currentlyFavorite) {
            repository.markVideo(movieId)
                    .subscribeOn(Schedulers.io())
                    .subscribe(new ApiObserver<BaseHttpResponse>() {
                        @Override
                        public void onSubscribe(Disposable d) {
                            addDisposable(d);
                        }

                        @Override
                        public void onNext(BaseHttpResponse baseResponse) {
                            // Only the local cached detail is updated; the view is not notified
                            // here.
                            updateDetailCollected(movieId, true);
                        }

                        @Override
                        public void onError(ApiException e) {
                            super.onError(e);
                            String msg = e == null ? null : e.getMessage();
                            // An error whose message contains either listed phrase is treated as
                            // success: the cache is marked collected and no toast is shown.
                            if (msg != null && (msg.contains("已经收藏") || msg.contains("已經收藏"))) {
                                updateDetailCollected(movieId, true);
                                return;
                            }
                            if (viewRef.get() != null) {
                                viewRef.get().showToast(msg);
                            }
                        }
                    });
        } else {
            // The remove call takes an array of ids, so the single id is wrapped in one.
            int[] favIds = {movieId};
            repository.removeDemandFavorites(favIds)
                    .subscribeOn(Schedulers.io())
                    .subscribe(new ApiObserver<BaseHttpResponse>() {
                        @Override
                        public void onSubscribe(Disposable d) {
                            addDisposable(d);
                        }

                        @Override
                        public void onNext(BaseHttpResponse baseResponse) {
                            updateDetailCollected(movieId, false);
                        }

                        @Override
                        public void onError(ApiException e) {
                            super.onError(e);
                            if (viewRef.get() == null) {
                                return;
                            }
                            viewRef.get().showToast(e.getMessage());
                        }
                    });
        }
    }

    @Override
    public void onPlayRequested(final int movieId) {
        // An unparseable cache entry is logged and treated as a miss, so the network path below
        // runs.
        String json = SpUtils.getInstance().getString("requestMovieInfo" + movieId);
        MovieDetailResponse cached = null;
        if (!TextUtils.isEmpty(json)) {
            try {
                cached = new Gson().fromJson(json, MovieDetailResponse.class);
            } catch (Exception e) {
                XLog.error("xRequest", "detail cache parse error: " + e);
            }
        }
        // On a cache hit, the cached detail is shown immediately, the source list is loaded, and
        // loadDetail refreshes the detail in the background and rewrites the cache.
        if (cached != null && cached.getData() != null) {
            viewRef.get().showDetail(cached.getData());
            onRangeSelected(movieId);
            loadDetail(movieId);
            return;
        }
        repository.getVideoById(movieId)
                .subscribeOn(Schedulers.io())
                .subscribe(new ApiObserver<MovieDetailResponse>() {

                    @Override
                    public void onSubscribe(Disposable d) {
                        addDisposable(d);
                    }

                    @Override
                    public void onComplete() {
                        super.onComplete();
                        onRangeSelected(movieId);
                    }

                    @Override
                    public void onNext(MovieDetailResponse responseBody) {
                        // Cached under the same key that the cache-hit branch above reads.
                        Gson gson = new Gson();
                        String object = gson.toJson(responseBody);
                        SpUtils.getInstance().putString("requestMovieInfo" + movieId, object);
                        if (viewRef.get() != null) {
                            viewRef.get().showDetail(responseBody.getData());
                        }
                    }

                    @Override
                    public void onError(ApiException e) {
                        super.onError(e);
                        if (viewRef.get() == null) {
                            return;
                        }
                        // When ErrorHandler.handle returns true, the error counts as dealt with,
                        // and no toast or empty state is shown.
                        if (ErrorHandler.handle(e, viewRef.get())) {
                            return;
                        }
                        viewRef.get().showToast(e.getMessage());
                        viewRef.get().showEmpty();
                    }
                });
    }
}
