/*
 * Shows a user's watch history and favorites by fetching pages from ApiService and merging each
 * page with LocalLibrary's locally stored entries. History pages go through buildHistoryItems,
 * which adds progress, episode index, episode name and logo read from SpUtils cache keys; favorite
 * pages pass raw MovieInfo lists on. Results reach the view through a weak reference, and every
 * callback checks that reference first. Clearing and deleting update LocalLibrary first and then
 * call the server, and every subscription is registered through addDisposable.
 */
package com.zenvaria.fairy.ui.history;

import android.text.TextUtils;

import app.api.ApiService;

import com.zenvaria.support.mvp.presenter.BasePresenter;

import com.google.gson.Gson;

import com.zenvaria.dal.entity.MovieInfo;
import com.zenvaria.dal.entity.MovieListPage;
import com.zenvaria.dal.entity.MovieSource;
import com.zenvaria.dal.http.response.BaseHttpResponse;
import com.zenvaria.dal.http.response.ListFilmEntityResponse;
import com.zenvaria.dal.http.response.MovieDetailResponse;
import com.zenvaria.dal.http.response.VideoSourceListResponse;
import com.zenvaria.dal.prefs.SpUtils;
import com.zenvaria.fairy.ui.main.MediaItem;
import com.zenvaria.support.mvp.viewer.MvpViewer;
import com.zenvaria.support.xlog.XLog;

import com.zenvaria.support.request.observer.ApiObserver;

import com.zenvaria.support.request.util.ApiException;

import io.reactivex.disposables.Disposable;

import app.schedule.Schedulers;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

/**
 * 历史/收藏页相关功能实现
 */
public class HistoryPresenter extends BasePresenter implements HistoryContract.Presenter {

    /**
     * Held weakly so the presenter does not keep the view reachable; each callback calls get()
     * again and skips the view when it has been collected.
     */
    private final WeakReference<HistoryContract.View2> viewRef;
    /**
     * Assigned by member injection after the constructor returns, so it is still null inside the
     * constructor and any server call needs injection to have run.
     */
    @Inject
    ApiService service;
    /**
     * One shared instance, used by the static helpers to parse cached JSON strings.
     */
    private static final Gson gson = new Gson();

    @Inject
    public HistoryPresenter(MvpViewer mvpViewer) {
        // The injected viewer must also implement HistoryContract.View2, otherwise construction
        // fails with a ClassCastException.
        viewRef = new WeakReference<>((HistoryContract.View2) mvpViewer);
    }

    /**
     * Picks the first positive of typeValue, demandId and id, the same order as
     * LocalLibrary.movieKey; for example typeValue 0, demandId 42, id 7 gives 42.
     */
    static int resolveMovieId(MovieInfo movieInfo) {
        if (movieInfo.getTypeValue() > 0) {
            return movieInfo.getTypeValue();
        }
        if (movieInfo.getDemandId() > 0) {
            return movieInfo.getDemandId();
        }
        return movieInfo.getId();
    }

    /**
     * Also called with a null response from the offline fallback in loadHistoryPage, which
     * produces items built only from local history.
     */
    public static List<MediaItem> buildHistoryItems(ListFilmEntityResponse res, int pageNumber) {
        List<MediaItem> items = new ArrayList<>();
        // A missing response or page yields null here, which mergeEntries treats as an empty
        // server list.
        List<MovieInfo> data = res == null || res.getData() == null ? null : res.getData().getList();
        List<MovieInfo> movieInfos = LocalLibrary.getHistory(data, pageNumber);
        SpUtils spUtils = SpUtils.getInstance();

        for (MovieInfo movieInfo : movieInfos) {
            if (movieInfo == null) {
                continue;
            }

            int id = resolveMovieId(movieInfo);
            // The cache keys are a fixed prefix plus the resolved id, so an item's cached values
            // follow that id's precedence.
            int progress = spUtils.getIntOr("requestHeartBeat" + id, 0);
            // A stored negative index is clamped to 0 so it can safely index the source list
            // below.
            int sourceIndex = Math.max(0, spUtils.getIntOr("requestHeartBeatEpIndex" + id, 0));
            // -1 marks the episode count as unknown when there is no cached source list or it
            // fails to parse.
            int episodes = -1;
            String episodeName = null;
            String sourceJson = spUtils.getString("requestSourceList" + id);

            if (!TextUtils.isEmpty(sourceJson)) {
                try {
                    VideoSourceListResponse responseClass =
                            gson.fromJson(sourceJson, VideoSourceListResponse.class);
                    if (responseClass != null && responseClass.getData() != null) {
                        episodes = responseClass.getData().size();
                        // Bounds check: a saved index of 3 with only 2 cached sources leaves
                        // episodeName null while episodes is still set to 2.
                        if (sourceIndex < episodes && responseClass.getData().get(sourceIndex) != null) {
                            episodeName = ((MovieSource) responseClass.getData().get(sourceIndex)).getSelectionName();
                        }
                    }
                } catch (Exception e) {
                    // A parse failure is only logged and the item is still added, keeping whatever
                    // defaults were already set.
                    XLog.error("dev", "history source cache parse error: " + e);
                }
            }

            String logoUrl = movieInfo.getLogoUrl2();
            // Falls back to the cached detail JSON when the list entry has no second logo.
            if (TextUtils.isEmpty(logoUrl)) {
                logoUrl = readLogoUrl(spUtils, id);
            }

            items.add(new MediaItem(movieInfo, id, progress, sourceIndex, episodes, episodeName, logoUrl));
        }

        return items;
    }

    private static String readLogoUrl(SpUtils spUtils, int movieId) {
        String detailJson = spUtils.getString("requestMovieInfo" + movieId);
        // The substring check skips a full parse when the cached detail cannot contain that field.
        if (TextUtils.isEmpty(detailJson) || !detailJson.contains("logoUrl2")) {
            return null;
        }

        try {
            MovieDetailResponse detailResponse = gson.fromJson(detailJson, MovieDetailResponse.class);
            return detailResponse == null || detailResponse.getData() == null
                    ? null
                    : detailResponse.getData().getLogoUrl2();
        } catch (Exception e) {
            XLog.error("dev", "history detail cache parse error: " + e);
            return null;
        }
    }

    /**
     * Reports more pages only when this page returned a non-empty list and pageNumber is below
     * totalPage; page 2 of 3 gives true, page 3 of 3 gives false.
     */
    private static boolean hasMorePages(MovieListPage page, int pageNumber) {
        return page != null
                && page.getList() != null
                && !page.getList().isEmpty()
                && pageNumber < page.getTotalPage();
    }

    /**
     * Runs inside map on the io scheduler, so anything it throws reaches the observer's onError
     * instead of the view.
     */
    private HistoryPage loadPage(int pageNumber, ListFilmEntityResponse res) throws Exception {
        MovieListPage page = res.getData();
        return new HistoryPage(buildHistoryItems(res, pageNumber), hasMorePages(page, pageNumber));
    }

    /**
     * Carries the built items and the more-pages flag together from the background step to the
     * main thread.
     */
    private static class HistoryPage {
        final List<MediaItem> items;
        final boolean hasMore;

        HistoryPage(List<MediaItem> items, boolean hasMore) {
            this.items = items;
            this.hasMore = hasMore;
        }
    }

    @Override
    public void clearHistory(boolean isHistory) {
        // Local storage is cleared before the request and is not restored if the request fails.
        if (isHistory) {
            LocalLibrary.clearHistory();
        } else {
            LocalLibrary.clearFavorites();
        }
        (isHistory ? service.clearDemandHistory() : service.clearDemandFavorites())
                .observeOn(Schedulers.mainThread())
                .subscribe(new ApiObserver<BaseHttpResponse>() {
                    @Override
                    public void onError(ApiException e) {
                        // On failure the view gets a toast and still gets onCleared, so the list
                        // matches the local store that was already cleared.
                        if (viewRef.get() != null) {
                            viewRef.get().showToast(e.getMessage());
                            viewRef.get().onCleared(isHistory);
                        }
                    }

                    @Override
                    public void onSubscribe(Disposable disposable) {
                        addDisposable(disposable);
                    }

                    @Override
                    public void onNext(BaseHttpResponse response) {
                        if (viewRef.get() != null) {
                            viewRef.get().onCleared(isHistory);
                        }
                    }
                });
    }

    @Override
    public void loadHistoryPage(int pageNumber) {
        // Moves to the io scheduler before map because building items reads preferences and parses
        // JSON, then returns to the main thread for the view.
        service.getDemandHistory(0, pageNumber)
                .observeOn(io.reactivex.schedulers.Schedulers.io())
                .map(res -> loadPage(pageNumber, res))
                .observeOn(Schedulers.mainThread())
                .subscribe(new ApiObserver<HistoryPage>() {
                    @Override
                    public void onError(ApiException e) {
                        XLog.error("dev", "history list error: " + e);
                        if (viewRef.get() == null) {
                            return;
                        }

                        // Only a failed first page falls back to local history, delivered with
                        // hasMore false; later pages, or an empty local store, report
                        // onLoadFailed.
                        if (pageNumber == 1 && LocalLibrary.hasHistory()) {
                            viewRef.get().onHistoryPage(1, buildHistoryItems(null, 1), false);
                            return;
                        }

                        viewRef.get().onLoadFailed(true, pageNumber);
                    }

                    @Override
                    public void onSubscribe(Disposable disposable) {
                        addDisposable(disposable);
                    }

                    @Override
                    public void onNext(HistoryPage o) {
                        if (viewRef.get() != null) {
                            viewRef.get().onHistoryPage(pageNumber, o.items, o.hasMore);
                        }
                    }
                });
    }

    @Override
    public void deleteRecord(boolean isHistory, int key) {
        if (isHistory) {
            LocalLibrary.removeHistory(key);
        } else {
            LocalLibrary.removeFavorite(key);
        }
        int[] ids = new int[]{key};
        (isHistory ? service
                .removeDemandHistory(ids) : service
                .removeDemandFavorites(ids))
                .observeOn(Schedulers.mainThread())
                .subscribe(new ApiObserver<BaseHttpResponse>() {
                    @Override
                    public void onError(ApiException e) {
                        if (viewRef.get() != null) {
                            viewRef.get().showToast(e.getMessage());
                        }
                    }

                    @Override
                    public void onSubscribe(Disposable disposable) {
                        addDisposable(disposable);
                    }

                    @Override
                    public void onNext(BaseHttpResponse o) {

                    }
                });
    }

    @Override
    public void loadFavoritePage(int pageNumber) {
        // Unlike history, this list stays on the main thread and is merged in onNext without
        // building MediaItems.
        service.getDemandFavorites(0, pageNumber)
                .observeOn(Schedulers.mainThread())
                .subscribe(new ApiObserver<ListFilmEntityResponse>() {
                    @Override
                    public void onError(ApiException e) {
                        XLog.error("dev", "favorite list error: " + e);
                        if (viewRef.get() == null) {
                            return;
                        }

                        // Same first-page fallback as history, using the raw local favorites with
                        // no server data.
                        if (pageNumber == 1 && LocalLibrary.hasFavorites()) {
                            viewRef.get().onFavoritesPage(1, LocalLibrary.getFavorites(null, 1), false);
                            return;
                        }

                        viewRef.get().onLoadFailed(false, pageNumber);
                    }

                    @Override
                    public void onSubscribe(Disposable disposable) {
                        addDisposable(disposable);
                    }

                    @Override
                    public void onNext(ListFilmEntityResponse res) {
                        MovieListPage page = res == null ? null : res.getData();
                        List<MovieInfo> favorites = LocalLibrary.getFavorites(
                                page == null ? null : page.getList(), pageNumber);
                        if (viewRef.get() != null) {
                            viewRef.get().onFavoritesPage(pageNumber, favorites, hasMorePages(page, pageNumber));
                        }
                    }
                });
    }

}
