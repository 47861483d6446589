/*
 * Runs the filter screen's logic. It builds filter option groups from stored JSON and sends
 * channel, keyword and filter queries through ApiService. Each page of results goes to a View2
 * that is held by weak reference. Network results are observed on the main thread, and each
 * Disposable is handed to the base presenter through addDisposable. Group and tab building run
 * synchronously on the caller's thread. They read type options from the string that
 * repository.getBaseUrl() returns and per-channel options from the "filterjson" preference, so
 * both must hold parseable JSON before loadFilterGroups runs.
 */
package com.zenvaria.fairy.ui.search;

import android.content.Context;

import app.api.ApiService;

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

import com.zenvaria.support.request.observer.ApiObserver;

import app.schedule.Schedulers;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

public class FilterPresenter extends com.zenvaria.support.mvp.presenter.BasePresenter implements FilterContract.Presenter {

    /**
     * FilterPresenter_MembersInjector sets this field after construction, so it is still null
     * inside the constructor.
     */
    @Inject
    ApiService repository;

    /**
     * Held weakly so the presenter does not keep the view alive.
     */
    private WeakReference<FilterContract.View2> viewer;

    /**
     * Returns groups in a fixed order: column types first, then type, area and year for the chosen
     * channel. A shared "all" entry with id -1 is put first in every list. If channelId is 0 or
     * more, only the first FilterOptions whose channel id matches is used, and with no match only
     * the column group comes back. A negative channelId uses the first channel's lists. For
     * example, a year list with two values becomes three entries: the all entry, then one entry
     * per value.
     */
    public List<GroupEntity> buildFilterGroups(Context context, int channelId) {
        List<GroupEntity> groups = new ArrayList<>();
        String filterOptionsjson = repository.getBaseUrl();
        MovieType allType = new MovieType();
        allType.setId(-1);
        allType.setCnName(context.getResources().getString(R.string.tips_all));
        allType.setEnName(context.getResources().getString(R.string.tips_all));
        allType.setTwName(context.getResources().getString(R.string.tips_all));
        // The column group lists the types parsed from TypeListResponse data, with the all entry
        // inserted at index 0.
        List<MovieType> mList = new Gson().fromJson(filterOptionsjson, TypeListResponse.class).getData();
        mList.add(0, allType);
        groups.add(new GroupEntity(mList, context.getString(R.string.activity_search_filter_column)));

        String filterjson = SpUtils.getInstance().getString("filterjson");
        List<FilterOptions> list = new Gson().fromJson(filterjson, FilterInfoResponse.class).getData();

        if (channelId >= 0) {
            for (int i = 0; list.size() > i; i++) {
                //i是按照频道id的
                if (list.get(i).getChannel().getId() == channelId) {
                    // These inserts change lists inside FilterOptions that were parsed fresh on
                    // this call, so repeated calls do not stack extra all entries.
                    list.get(i).getTypeList().add(0, allType);
                    list.get(i).getAreaList().add(0, allType);
                    groups.add(new GroupEntity(list.get(i).getTypeList(), context.getString(R.string.activity_search_filter_type)));
                    groups.add(new GroupEntity(list.get(i).getAreaList(), context.getString(R.string.activity_search_filter_area)));
                    List<MovieType> mlist = new ArrayList<>();
                    for (int j = 0; list.get(i).getYearList().size() > j; j++) {
                        // Every year entry carries id 0 and uses the year text for all three
                        // names, so the value, not the id, tells the years apart.
                        mlist.add(new MovieType(0, "" + list.get(i).getYearList().get(j), "" + list.get(i).getYearList().get(j), "" + list.get(i).getYearList().get(j)));
                    }
                    mlist.add(0, allType);
                    groups.add(new GroupEntity(mlist, context.getString(R.string.activity_search_filter_time)));
                    // Stopping at the first match means a repeated channel id adds no second set
                    // of groups.
                    break;
                }
            }
        } else {
            //全频道，按照第一个频道的分类来分
            list.get(0).getTypeList().add(0, allType);
            list.get(0).getAreaList().add(0, allType);
            groups.add(new GroupEntity(list.get(0).getTypeList(), context.getString(R.string.activity_search_filter_type)));
            groups.add(new GroupEntity(list.get(0).getAreaList(), context.getString(R.string.activity_search_filter_area)));
            List<MovieType> mlist = new ArrayList<>();
            for (int j = 0; list.get(0).getYearList().size() > j; j++) {
                mlist.add(new MovieType(0, "" + list.get(0).getYearList().get(j), "" + list.get(0).getYearList().get(j), "" + list.get(0).getYearList().get(j)));
            }
            mlist.add(0, allType);
            groups.add(new GroupEntity(mlist, context.getString(R.string.activity_search_filter_time)));
        }
        XLog.info("request", "filterByChannel：" + channelId + "，-----------" + groups.toString());
        return groups;
    }


    /**
     * Fetches one page for a channel with type, area and year each set to -1, the id the all
     * entries carry. If the data is null or has zero total pages, the view shows the no-result
     * toast instead of movies.
     */
    public void loadByChannel(final int channelId, final int Request) {

        repository.getVideoByFilter(channelId, -1, -1, -1, Request)
                .observeOn(Schedulers.mainThread())
                .subscribe(new ApiObserver<ListFilmEntityResponse>() {
                    @Override
                    public void onError(ApiException e) {
                        // Errors get only ApiObserver's default handling, and no show method on
                        // the view is called.
                        super.onError(e);
                    }

                    @Override
                    public void onSubscribe(Disposable d) {
                        // Hands the subscription to the base presenter, which keeps it with its
                        // other disposables.
                        addDisposable(d);
                    }

                    @Override
                    public void onNext(ListFilmEntityResponse data) {
                        XLog.info("xRequest", "search response:" + data.toString());
                        if (data.getData() != null && data.getData().getTotalPage() > 0) {
                            viewer.get().showMovies(data.getData());
                        } else {
                            viewer.get().showToastById(R.string.activity_search_no_result);
                        }
                    }
                });
    }


    /**
     * The service takes the page value first and the keyword second. Results go to
     * showSearchMovies, or to the no-result toast when the data is null or totalPage is 0.
     */
    @Override
    public void searchByKeyword(final String key, int value) {
        repository.searchVideoByName(value, key)
                .observeOn(Schedulers.mainThread())
                .subscribe(new ApiObserver<ListFilmEntityResponse>() {
                    @Override
                    public void onError(ApiException e) {
                        super.onError(e);
                    }

                    @Override
                    public void onSubscribe(Disposable d) {
                        addDisposable(d);
                    }

                    @Override
                    public void onNext(ListFilmEntityResponse data) {
                        XLog.info("xRequest", "search response:" + data.toString());
                        if (data.getData() != null && data.getData().getTotalPage() > 0) {
                            viewer.get().showSearchMovies(data.getData());
                        } else {
                            viewer.get().showToastById(R.string.activity_search_no_result);
                        }

                    }
                });

    }

    @Override
    public void filterMovies(int where, int cat, int area, int start, final int Request) {
        XLog.info("zxh", "requestMovieInfoByFilter channelId:" + where + ",typeId:" + cat + ",areaId:" + area + ",year:" + start + ",page:" + Request);
        repository.getVideoByFilter(where, cat, area, start, Request)
                .observeOn(Schedulers.mainThread())
                .subscribe(new ApiObserver<ListFilmEntityResponse>() {
                    @Override
                    public void onError(ApiException e) {
                        super.onError(e);
                    }

                    @Override
                    public void onSubscribe(Disposable d) {
                        addDisposable(d);
                    }

                    @Override
                    public void onNext(ListFilmEntityResponse data) {
                        XLog.info("xRequest", "search response:" + data.toString());
                        if (data.getData() != null && data.getData().getTotalPage() > 0) {
                            viewer.get().showFilterMovies(data.getData());
                        } else {
                            viewer.get().showToastById(R.string.activity_search_no_result);
                        }
                    }
                });
    }

    /**
     * Casts the injected viewer to FilterContract.View2, so a viewer of any other type fails here
     * with ClassCastException.
     */
    @Inject
    public FilterPresenter(MvpViewer viewer) {
        this.viewer = new WeakReference<>((FilterContract.View2) viewer);
    }

    @Override
    public void loadFilterGroups(Context context, int channelId) {
        // The groups are built synchronously on the calling thread and passed straight to the
        // view.
        viewer.get().showFilterGroups(buildFilterGroups(context, channelId));
    }

    @Override
    public void loadTabs(Context context) {
        // The response object only holds the list, and showTabs receives that same typeList.
        TypeListResponse typeListResponse = new TypeListResponse();
        List<MovieType> typeList = new ArrayList<>();
        MovieType searchType = new MovieType();
        searchType.setId(-1);
        searchType.setCnName(context.getResources().getString(R.string.search));
        searchType.setEnName(context.getResources().getString(R.string.search));
        searchType.setTwName(context.getResources().getString(R.string.search));
        typeList.add(0, searchType);

        MovieType filterType = new MovieType();
        filterType.setId(-1);
        filterType.setCnName(context.getResources().getString(R.string.filter));
        filterType.setEnName(context.getResources().getString(R.string.filter));
        filterType.setTwName(context.getResources().getString(R.string.filter));
        typeList.add(0, filterType);
        typeListResponse.setData(typeList);
        viewer.get().showTabs(typeListResponse.getData());
    }
}
