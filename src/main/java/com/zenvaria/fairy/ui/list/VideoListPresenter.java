/*
 * Presents a paged, filterable video list for one channel and the filter rows above it. loadPage
 * and loadFiltered both go through load, which subscribes to the repository's Observable on the
 * main thread and passes non-empty pages to the viewer. Page 1 of the unfiltered list is first
 * shown from a JSON copy kept in SpUtils, and that copy is rewritten after each non-empty network
 * page 1. A request sequence number, bumped only when a page-1 request starts, lets late responses
 * from superseded requests be dropped. loadFilters builds type, area and year groups synchronously
 * from cached filter JSON, while loadInitial fetches sub-channels asynchronously.
 */
package com.zenvaria.fairy.ui.list;

import android.content.Context;
import android.text.TextUtils;

import app.api.ApiService;

import com.zenvaria.support.mvp.presenter.BasePresenter;
import com.zenvaria.support.mvp.presenter.ErrorHandler;

import com.google.gson.Gson;
import com.zenvaria.dal.entity.FilterOptions;
import com.zenvaria.dal.entity.GroupEntity;
import com.zenvaria.dal.entity.MovieType;
import com.zenvaria.dal.http.response.FilterInfoResponse;
import com.zenvaria.dal.http.response.ListFilmEntityResponse;
import com.zenvaria.dal.http.response.TypeListResponse;
import com.zenvaria.dal.prefs.SpUtils;
import com.zenvaria.support.mvp.viewer.MvpViewer;
import com.zenvaria.support.xlog.XLog;
import com.newsunshine.turbo.R;

import com.zenvaria.support.request.util.ApiException;

import io.reactivex.disposables.Disposable;
import io.reactivex.Observable;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.inject.Inject;

import com.zenvaria.support.request.observer.ApiObserver;

import app.schedule.Schedulers;

public class VideoListPresenter extends BasePresenter implements ListContract.ListPresenter {

    /**
     * Set by field injection after the constructor runs, so it is still null inside the
     * constructor and must not be used there.
     */
    @Inject
    ApiService repository;
    /**
     * Held weakly so the presenter never keeps the viewer alive; every callback re-reads it and
     * returns when it has been cleared. The constructor casts the injected viewer, so that viewer
     * must implement ListViewer.
     */
    private final WeakReference<ListContract.ListViewer> viewRef;
    /**
     * The most recently subscribed list request of any page; startRequest disposes it.
     */
    private Disposable subscription;
    /**
     * Incremented only for page-1 requests; later pages capture its current value, so a new page-1
     * request invalidates them as well.
     */
    private int requestSeq;

    @Inject
    public VideoListPresenter(MvpViewer viewer) {
        this.viewRef = new WeakReference<>((ListContract.ListViewer) viewer);
    }

    private ListContract.ListViewer viewer() {
        return viewRef.get();
    }

    /** Cancels the running request and starts a new request sequence. */
    private int startRequest() {
        if (subscription != null && !subscription.isDisposed()) subscription.dispose();
        // Example: a request holding seq 3 is in flight; a new page 1 returns 4, so callbacks that
        // captured 3 now return early.
        return ++requestSeq;
    }

    /**
     * seq is the value captured when the request started, and cacheKey is null except for
     * unfiltered page 1; callbacks compare seq with requestSeq so only the newest request
     * generation reaches the viewer.
     */
    private void load(Observable<ListFilmEntityResponse> source, int page, int seq, String cacheKey) {
        source.observeOn(Schedulers.mainThread())
                .subscribe(new ApiObserver<ListFilmEntityResponse>() {
                    @Override
                    public void onSubscribe(Disposable disposable) {
                        subscription = disposable;
                        addDisposable(disposable);
                    }

                    @Override
                    public void onNext(ListFilmEntityResponse response) {
                        if (seq != requestSeq) return;
                        ListContract.ListViewer viewer = viewer();
                        if (viewer == null) return;
                        // Only a non-empty list is cached and shown; an empty or missing list is
                        // reported as finished with true and never overwrites the cache, so the
                        // last good page 1 stays available.
                        if (response.getData() != null && response.getData().getList() != null && !response.getData().getList().isEmpty()) {
                            if (cacheKey != null)
                                SpUtils.getInstance().putString(cacheKey, new Gson().toJson(response));
                            viewer.onItemsLoaded(page, response.getData(), false);
                        } else {
                            viewer.onLoadFinished(page, true);
                        }
                    }

                    @Override
                    public void onError(ApiException e) {
                        // Base error handling runs before the stale check, so it happens even for
                        // superseded requests.
                        super.onError(e);
                        if (seq != requestSeq) return;
                        ListContract.ListViewer viewer = viewer();
                        if (viewer == null) return;
                        // When ErrorHandler reports that it handled the error, the viewer is not
                        // told the load finished.
                        if (ErrorHandler.handle(e, viewer)) return;
                        viewer.onLoadFinished(page, false);
                    }
                });
    }

    @Override
    public void loadPage(int channelId, int page) {
        // Page 1 shows any cached copy at once with the cache flag true, then refreshes from the
        // network under the same sequence number.
        if (page == 1) {
            String cacheKey = cacheKey(channelId);
            String cached = SpUtils.getInstance().getString(cacheKey);
            int seq = startRequest();
            // An unparsable cache entry is logged and ignored; the network request still goes out.
            if (!TextUtils.isEmpty(cached)) {
                try {
                    ListFilmEntityResponse r = new Gson().fromJson(cached, ListFilmEntityResponse.class);
                    if (r != null && r.getData() != null && r.getData().getList() != null && !r.getData().getList().isEmpty() && viewer() != null)
                        viewer().onItemsLoaded(1, r.getData(), true);
                } catch (Exception e) { XLog.error("xRequest", "list cache parse error: " + e); }
            }
            // The -1 arguments are the same id that createAllItem gives the All filter entries.
            load(repository.getVideoByFilter(channelId, -1, -1, -1, 1), 1, seq, cacheKey);
        } else {
            // Later pages reuse requestSeq, so they neither cancel the current request nor update
            // the cache.
            load(repository.getVideoByFilter(channelId, -1, -1, -1, page), page, requestSeq, null);
        }
    }

    @Override
    public void loadFiltered(int channelId, int typeId, int areaId, int year, int page) {
        // Filtered results are never cached, but a filtered page 1 still supersedes any earlier
        // request.
        int seq = page == 1 ? startRequest() : requestSeq;
        load(repository.getVideoByFilter(channelId, typeId, areaId, year, page), page, seq, null);
    }

    @Override
    public List<GroupEntity> loadFilters(Context context, int channelId) {
        // Reads the SpUtils entry "filterjson" and uses the first entry whose channel id matches;
        // returns an empty list when the JSON is blank, empty or has no match. Any exception is
        // logged and the groups built so far are returned.
        List<GroupEntity> result = new ArrayList<>();
        try {
            String filterJson = SpUtils.getInstance().getString("filterjson");
            if (TextUtils.isEmpty(filterJson)) return result;
            FilterInfoResponse response = new Gson().fromJson(filterJson, FilterInfoResponse.class);
            if (response == null || response.getData() == null || response.getData().isEmpty())
                return result;

            FilterOptions options = null;
            for (FilterOptions candidate : response.getData()) {
                if (candidate != null && candidate.getChannel() != null
                        && candidate.getChannel().getId() == channelId) {
                    options = candidate;
                    break;
                }
            }
            if (options == null) return result;

            // Each group is added only if its source list is non-empty, so the result holds zero
            // to three groups in type, area, year order, each starting with an All entry.
            String allLabel = context.getString(R.string.list2_all);
            if (options.getTypeList() != null && !options.getTypeList().isEmpty()) {
                List<MovieType> typeItems = new ArrayList<>();
                typeItems.add(createAllItem(allLabel));
                addUniqueItems(typeItems, options.getTypeList());
                result.add(new GroupEntity(typeItems, context.getString(R.string.list2_filter_type)));
            }
            if (options.getAreaList() != null && !options.getAreaList().isEmpty()) {
                List<MovieType> areaItems = new ArrayList<>();
                areaItems.add(createAllItem(allLabel));
                addUniqueItems(areaItems, options.getAreaList());
                result.add(new GroupEntity(areaItems, context.getString(R.string.list2_filter_area)));
            }
            if (options.getYearList() != null && !options.getYearList().isEmpty()) {
                List<MovieType> yearItems = new ArrayList<>();
                yearItems.add(createAllItem(allLabel));
                // Years are sorted as strings in descending order, and entries that do not parse
                // as integers are then skipped; for example ["2023", null, "2024", "abc"] becomes
                // All, 2024, 2023. String order matches numeric order only for strings of equal
                // length.
                List<String> years = new ArrayList<>(options.getYearList());
                years.removeAll(Collections.singleton((String) null));
                Collections.sort(years, Collections.reverseOrder());
                for (String y : years) {
                    if (y == null) y = "";
                    int id;
                    try {
                        id = Integer.parseInt(y.trim());
                    } catch (NumberFormatException ignored) {
                        continue;
                    }
                    yearItems.add(new MovieType(id, y, y, y));
                }
                result.add(new GroupEntity(yearItems, context.getString(R.string.list2_filter_year)));
            }
        } catch (Exception e) { XLog.error("xRequest", "filter rows error: " + e); }
        return result;
    }

    @Override
    public void loadInitial(Context context, int channelId) {
        String allLabel = context.getString(R.string.list2_all);
        // This request is not tied to requestSeq or subscription, so startRequest never cancels
        // it; it is only registered with the base presenter.
        repository.getChannelListByParent(channelId)
                .observeOn(Schedulers.mainThread())
                .subscribe(new ApiObserver<TypeListResponse>() {
                    @Override
                    public void onSubscribe(Disposable disposable) {
                        addDisposable(disposable);
                    }

                    @Override
                    public void onNext(TypeListResponse response) {
                        List<MovieType> items = new ArrayList<>();
                        // Unlike createAllItem, this All entry carries the parent channel id
                        // instead of -1.
                        MovieType allItem = new MovieType();
                        allItem.setId(channelId);
                        allItem.setCnName(allLabel);
                        allItem.setEnName(allLabel);
                        allItem.setTwName(allLabel);
                        items.add(allItem);
                        // Null entries are skipped; a null response still yields a list holding
                        // just the All entry.
                        if (response != null && response.getData() != null) {
                            for (MovieType item : response.getData()) {
                                if (item != null) items.add(item);
                            }
                        }
                        if (viewer() != null) viewer().onFilterGroupsLoaded(items);
                    }

                    @Override
                    public void onError(ApiException e) {
                        super.onError(e);
                        if (viewer() == null) return;
                        if (ErrorHandler.handle(e, viewer())) return;
                        viewer().showLoadFailed();
                    }
                });
    }

    /**
     * Example: channel 12 is cached under "list_video_12".
     */
    private static String cacheKey(int channelId) { return "list_video_" + channelId; }

    private static MovieType createAllItem(String label) {
        MovieType item = new MovieType();
        item.setId(-1);
        item.setCnName(label);
        item.setEnName(label);
        item.setTwName(label);
        return item;
    }

    /** Appends the non-null items of source whose id has not been seen yet. */
    private static void addUniqueItems(List<MovieType> target, List<MovieType> source) {
        // The seen set is local to one call, so types and areas are deduplicated independently and
        // the first item with a given id wins; ids [3, 3, 7] append 3 and 7. The All entry is not
        // in the set, so a source item with id -1 is still appended.
        Set<Integer> seen = new HashSet<>();
        for (MovieType item : source) {
            if (item != null && seen.add(item.getId())) target.add(item);
        }
    }
}
