/*
 * Loads filtered result pages from the network and reads channel and filter options from JSON
 * cached in preferences. loadResults runs through the injected repository and hands each result or
 * failure to the weakly held view on the main thread. The requestId and page are passed back with
 * each result so the view can tell responses apart. loadTypes and loadFilters run synchronously
 * and parse with Gson. Each list they return starts with an "all" entry with id -1, so a list is
 * never empty even when the JSON is missing or bad. The repository field is set by member
 * injection after construction, so loadResults must not run before that.
 */
package com.zenvaria.fairy.ui.filter;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.zenvaria.dal.entity.MovieType;
import com.zenvaria.dal.http.response.FilterInfoResponse;
import com.zenvaria.dal.http.response.ListFilmEntityResponse;
import com.zenvaria.dal.http.response.TypeListResponse;
import com.zenvaria.dal.prefs.SpUtils;
import com.zenvaria.support.mvp.viewer.MvpViewer;
import com.zenvaria.support.xlog.XLog;

import app.api.ApiService;
import com.zenvaria.support.mvp.presenter.BasePresenter;
import com.zenvaria.support.request.util.ApiException;
import io.reactivex.disposables.Disposable;
import com.zenvaria.support.request.observer.ApiObserver;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

public class FilterPresenterImpl extends BasePresenter implements FilterContract.FilterPresenter {
    /**
     * Set after construction by FilterRepositoryInjector, not by the constructor; loadResults
     * dereferences it directly.
     */
    @Inject
    ApiService repository;

    /**
     * The view is held weakly so the presenter does not keep it alive, and each callback checks
     * get() for null. The constructor's cast throws ClassCastException if the MvpViewer does not
     * implement FilterView.
     */
    private final WeakReference<FilterContract.FilterView> viewRef;
    /**
     * Holds the most recent subscription, replaced in onSubscribe on every request.
     */
    private Disposable disposable;

    @Inject
    public FilterPresenterImpl(MvpViewer view) {
        viewRef = new WeakReference<>((FilterContract.FilterView) view);
    }

    @Override
    public void loadResults(int channelId, int typeId, int areaId, int yearId, int page, int requestId) {
        // Only a page 1 request cancels the previous one, because it starts a new query. Requests
        // for later pages are not cancelled, so several can be in flight and requestId is what
        // separates them.
        if (page == 1 && disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
        }
        repository.getVideoByFilter(channelId, typeId, areaId, yearId, page)
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new ApiObserver<ListFilmEntityResponse>() {
                    @Override
                    public void onError(ApiException e) {
                        XLog.error("filter2", "filter error: " + e);
                        // Failure is reported as a null result, the same signal the contract
                        // documents.
                        if (viewRef.get() != null) viewRef.get().showResults(requestId, page, null);
                    }

                    @Override
                    public void onSubscribe(Disposable d) {
                        FilterPresenterImpl.this.disposable = d;
                        // Also registered with the base presenter so it is tracked with the
                        // presenter's other subscriptions.
                        FilterPresenterImpl.this.addDisposable(d);
                    }

                    @Override
                    public void onNext(ListFilmEntityResponse resp) {
                        if (viewRef.get() != null) {
                            // A null response is mapped to a null page, so the view sees it
                            // exactly like a failure.
                            viewRef.get().showResults(requestId, page, resp == null ? null : resp.getData());
                        }
                    }
                });
    }

    /** 从 SP 读频道列表，首项为 id=-1 的不限项。 */
    public List<MovieType> loadTypes(String allLabel) {
        List<MovieType> out = new ArrayList<>();
        out.add(allOption(allLabel));
        String json = SpUtils.getInstance().getString("typejson");
        // With no cached JSON the list holds only the "all" entry.
        if (TextUtils.isEmpty(json)) return out;
        try {
            TypeListResponse resp = new Gson().fromJson(json, TypeListResponse.class);
            if (resp != null && resp.getData() != null) {
                for (MovieType t : resp.getData()) {
                    // Ids of 0 or less are skipped, so the -1 "all" entry stays the only
                    // non-positive id.
                    if (t != null && t.getId() > 0) out.add(t);
                }
            }
        } catch (Exception e) {
            // On a parse error the entries added so far are kept and returned.
            XLog.error("filter2", "typejson parse error: " + e);
        }
        return out;
    }

    public static class FilterOptions {
        public final List<MovieType> genres = new ArrayList<>();
        public final List<MovieType> areas = new ArrayList<>();
        public final List<MovieType> years = new ArrayList<>();
    }

    /** 从 SP 的 filterjson 读取指定频道的类型/地区/年代选项，每组首项为不限项。 */
    public FilterOptions loadFilters(int channelId, String allLabel) {
        FilterOptions f = new FilterOptions();
        f.genres.add(allOption(allLabel));
        f.areas.add(allOption(allLabel));
        f.years.add(allOption(allLabel));
        String json = SpUtils.getInstance().getString("filterjson");
        if (TextUtils.isEmpty(json)) return f;
        try {
            FilterInfoResponse resp = new Gson().fromJson(json, FilterInfoResponse.class);
            if (resp == null || resp.getData() == null || resp.getData().isEmpty()) return f;
            com.zenvaria.dal.entity.FilterOptions block = null;
            // A non-negative channelId selects the block whose channel has that id. A negative id
            // means no channel, and the first block is used.
            if (channelId >= 0) {
                for (com.zenvaria.dal.entity.FilterOptions b : resp.getData()) {
                    if (b != null && b.getChannel() != null && b.getChannel().getId() == channelId) {
                        block = b;
                        break;
                    }
                }
                if (block == null) return f; // 该频道无筛选数据，每组只保留不限项
            } else {
                block = resp.getData().get(0); // 未指定频道时取第一项
            }
            // Still null when the first block in the data is itself null.
            if (block == null) return f;
            if (block.getTypeList() != null) {
                for (MovieType t : block.getTypeList()) if (t != null) f.genres.add(t);
            }
            if (block.getAreaList() != null) {
                for (MovieType t : block.getAreaList()) if (t != null) f.areas.add(t);
            }
            if (block.getYearList() != null) {
                for (String y : block.getYearList()) {
                    if (y == null) continue;
                    try {
                        // Each year string is trimmed and parsed, so " 2020 " becomes id 2020 with
                        // every label "2020". A non-numeric entry is dropped.
                        int yi = Integer.parseInt(y.trim());
                        String ys = String.valueOf(yi);
                        f.years.add(new MovieType(yi, ys, ys, ys));
                    } catch (NumberFormatException ignore) {
                    }
                }
            }
        } catch (Exception e) {
            XLog.error("filter2", "filterjson parse error: " + e);
        }
        return f;
    }

    private static MovieType allOption(String label) {
        // Id -1 marks the "no restriction" choice, and the same label fills all three name fields.
        return new MovieType(-1, label, label, label);
    }
}
