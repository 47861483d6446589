/*
 * Loads movie channel data for the second screen and hands the results to a View2 that it holds
 * weakly. Network calls go through the injected ApiService and switch to the main thread. Each one
 * registers its Disposable with the base presenter, then on success calls a View2 method or shows
 * a no-result toast. Filter groups are instead built synchronously from two stored JSON strings.
 * The model field is set only after construction, so no method may run before injection has
 * finished.
 */
package com.zenvaria.fairy.ui.second;

import android.content.Context;

import app.api.ApiService;

import com.zenvaria.support.mvp.presenter.ErrorHandler;
import com.zenvaria.support.mvp.presenter.BasePresenter;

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

import com.zenvaria.support.request.observer.ApiObserver;

import com.zenvaria.support.request.util.ApiException;

import io.reactivex.disposables.Disposable;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import io.reactivex.android.schedulers.AndroidSchedulers;

public class SecondPresenter extends BasePresenter implements SecondContract.Presenter {

    /**
     * Weak so that a pending request does not keep a destroyed activity alive; the callbacks check
     * get() for null before they touch the view.
     */
    private WeakReference<SecondContract.View2> viewRef;
    @Inject
    ApiService model;

    @Inject
    public SecondPresenter(MvpViewer view){
        // The cast throws ClassCastException if the injected viewer does not implement View2.
        viewRef = new WeakReference<>((SecondContract.View2) view);
    }

    // Puts the "filter", "search" and "all" entries in front of the channel's type list.
    private static TypeListResponse addDefaultFilterItems(Context context, int channelId, TypeListResponse response) throws Exception {
        List<MovieType> defaultMovieTypes;
        defaultMovieTypes = response.getData();
        // Null or empty data is replaced by a new list, so the inserts below always have a list to
        // go into.
        if(response.getData() == null || response.getData().size() == 0) {
            defaultMovieTypes = new ArrayList<>();
        }
        MovieType type = new MovieType();
        type.setId(-1);
        // Each default entry uses the same localized string for all three language names.
        type.setCnName(context.getResources().getString(R.string.search));
        type.setEnName(context.getResources().getString(R.string.search));
        type.setTwName(context.getResources().getString(R.string.search));
        MovieType type2 = new MovieType();
        type2.setId(channelId);
        type2.setCnName(context.getResources().getString(R.string.tips_all));
        type2.setEnName(context.getResources().getString(R.string.tips_all));
        type2.setTwName(context.getResources().getString(R.string.tips_all));
        // Every insert goes to index 0, so the last one added comes first. For data [A, B], the
        // result is [filter, search, all, A, B]. The filter and search entries both carry id -1,
        // while "all" carries channelId, so the id alone cannot separate the first two.
        defaultMovieTypes.add(0, type2);
        defaultMovieTypes.add(0, type);
        MovieType type3 = new MovieType();
        type3.setId(-1);
        type3.setCnName(context.getResources().getString(R.string.filter));
        type3.setEnName(context.getResources().getString(R.string.filter));
        type3.setTwName(context.getResources().getString(R.string.filter));
        defaultMovieTypes.add(0, type3);
        // The response itself is changed and returned, so the map step emits the same type it
        // receives.
        response.setData(defaultMovieTypes);
        return response;
    }

    @Override
    public void loadChannelTabs(Context context, int channelId) {
        // Because observeOn comes before map, addDefaultFilterItems runs on the main thread. An
        // exception it throws ends the stream with an error and never reaches onNext.
        model.getChannelListByParent(channelId)
                .observeOn(AndroidSchedulers.mainThread())
                .map(typeListResponse -> addDefaultFilterItems(context, channelId, typeListResponse))
                .subscribe(new ApiObserver<TypeListResponse>() {

                    @Override
                    public void onError(ApiException response) {
                        super.onError(response);
                        if(viewRef.get() == null) return;
                        // ErrorHandler gets the first chance to handle the error; a toast with the
                        // message appears only when it returns false.
                        if (ErrorHandler.handle(response, viewRef.get())) return;
                        viewRef.get().showToast(response.getMessage());
                    }

                    @Override
                    public void onSubscribe(Disposable disposable) {
                        addDisposable(disposable);
                    }

                    @Override
                    public void onNext(TypeListResponse response) {
                        if (viewRef.get() == null) return;
                        if (response.getData() != null) {
                            viewRef.get().showChannelTabs(response.getData());
                        }
                    }
                });
    }

    @Override
    public void loadSearchPage(int channelId, final int page) {
        // Uses the same endpoint as filterMovies, with type, area and year all set to -1, which is
        // the id the "all" filter items carry.
        model.getVideoByFilter(channelId, -1, -1, -1, page)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ApiObserver<ListFilmEntityResponse>() {

                    @Override
                    public void onError(ApiException response) {
                        // Errors go only to ApiObserver's own handling, and the view is not told
                        // about them.
                        super.onError(response);
                    }

                    @Override
                    public void onSubscribe(Disposable disposable) {
                        addDisposable(disposable);
                    }

                    @Override
                    public void onNext(ListFilmEntityResponse response) {
                        XLog.info("xRequest","search page:" + page + ",response:" + response.toString());
                        if (viewRef.get() == null) return;
                        // A page with totalPage 0 counts as no result, just like missing data, so
                        // the no-result toast is shown instead of an empty list.
                        if (response.getData() != null && response.getData().getTotalPage() > 0) {
                            viewRef.get().showSearchResults(response.getData());
                        }else {
                            viewRef.get().showToastById(R.string.activity_search_no_result);
                        }
                    }
                });
    }

    @Override
    public void loadFilterGroups(Context context, int channelId) {
        // The groups are built and delivered on the caller's thread, because buildFilterGroups
        // returns a list directly rather than through an observable.
        viewRef.get().showFilterGroups(buildFilterGroups(context,channelId));
    }

    // Builds the column, type, area and year groups; a negative channel id uses the first channel's options.
    public List<GroupEntity> buildFilterGroups(Context context, int channelId) {
        List<GroupEntity> list = new ArrayList<>();
        // The column group comes from model.getBaseUrl() and the other groups from the
        // "filterjson" preference. Both must hold JSON with non-null data, or the getData() calls
        // below cannot be dereferenced.
        String spConfigJson = model.getBaseUrl();
        // One "all" item with id -1 goes to the front of every group, and each list receives this
        // same instance.
        MovieType movieType2 = new MovieType();
        movieType2.setId(-1);
        movieType2.setCnName(context.getResources().getString(R.string.tips_all));
        movieType2.setEnName(context.getResources().getString(R.string.tips_all));
        movieType2.setTwName(context.getResources().getString(R.string.tips_all));
        Gson gson = new Gson();
        // The JSON is parsed again on each call, giving fresh lists, so the "all" items inserted
        // below do not pile up from one call to the next.
        List<MovieType> movieTypesAndAllItem = gson.fromJson(spConfigJson, TypeListResponse.class).getData();
        movieTypesAndAllItem.add(0, movieType2);
        list.add(new GroupEntity(movieTypesAndAllItem, context.getString(R.string.activity_search_filter_column)));
        String jsonstring = SpUtils.getInstance().getString("filterjson");

        List<FilterOptions> filterParams = gson.fromJson(jsonstring, FilterInfoResponse.class).getData();
        if (channelId >= 0) {
            for (int i = 0; filterParams.size() > i; i++) {
                // Only the first entry with a matching channel id is used. If no entry matches,
                // the result holds just the column group.
                if (filterParams.get(i).getChannel().getId() == channelId) {
                    filterParams.get(i).getTypeList().add(0, movieType2);
                    filterParams.get(i).getAreaList().add(0, movieType2);
                    list.add(new GroupEntity(filterParams.get(i).getTypeList(), context.getString(R.string.activity_search_filter_type)));
                    list.add(new GroupEntity(filterParams.get(i).getAreaList(), context.getString(R.string.activity_search_filter_area)));
                    List<MovieType> yearList = new ArrayList<>();
                    for (int t = 0; filterParams.get(i).getYearList().size() > t; t++) {
                        // Each year becomes an item with id 0 and the year as every name. For
                        // years [2021, 2020], the group is [all(-1), 2021(0), 2020(0)], so the
                        // year travels in the name, not the id.
                        yearList.add(new MovieType(0, "" + filterParams.get(i).getYearList().get(t),
                                "" + filterParams.get(i).getYearList().get(t),
                                "" + filterParams.get(i).getYearList().get(t)));
                    }
                    yearList.add(0, movieType2);
                    list.add(new GroupEntity(yearList, context.getString(R.string.activity_search_filter_time)));
                    break;
                }
            }
        }else {
            // A negative channel id uses index 0, so filterjson must list at least one channel.
            filterParams.get(0).getTypeList().add(0, movieType2);
            filterParams.get(0).getAreaList().add(0, movieType2);
            list.add(new GroupEntity(filterParams.get(0).getTypeList(), context.getString(R.string.activity_search_filter_type)));
            list.add(new GroupEntity(filterParams.get(0).getAreaList(), context.getString(R.string.activity_search_filter_area)));
            List<MovieType> yearList = new ArrayList<>();
            for (int t = 0; filterParams.get(0).getYearList().size() > t; t++) {
                yearList.add(new MovieType(0, "" + filterParams.get(0).getYearList().get(t),
                        "" + filterParams.get(0).getYearList().get(t),
                        "" + filterParams.get(0).getYearList().get(t)));
            }
            yearList.add(0, movieType2);
            list.add(new GroupEntity(yearList, context.getString(R.string.activity_search_filter_time)));
        }

        XLog.info("request", "filterByChannel：" + channelId + "，-----------" + list.toString());

        return list;
    }

    @Override
    public void searchByKeyword(String keyword, int page) {
        // searchVideoByName takes the page first and the keyword second.
        model.searchVideoByName(page, keyword)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ApiObserver<ListFilmEntityResponse>() {

                    @Override
                    public void onError(ApiException response) {
                        super.onError(response);
                    }

                    @Override
                    public void onSubscribe(Disposable disposable) {
                        addDisposable(disposable);
                    }

                    @Override
                    public void onNext(ListFilmEntityResponse response) {
                        XLog.info("xRequest","search response:" + response.toString());
                        if (viewRef.get() == null) return;
                        if (response.getData() != null && response.getData().getTotalPage() > 0) {
                            // Keyword results go to their own view method, while missing or empty
                            // data gets the same toast as the other searches.
                            viewRef.get().showKeywordResults(response.getData());
                        }else {
                            viewRef.get().showToastById(R.string.activity_search_no_result);
                        }
                    }
                });
    }

    @Override
    public void filterMovies(int channelId, int typeId, int areaId, int year, int page) {
        XLog.info("jdoe","requestMovieInfoByFilter channelId:" + channelId + ",typeId:" + typeId
                + ",areaId:" + areaId + ",year:" + year + ",page:" + page);
        // Sends the same request as loadSearchPage but with the caller's type, area and year, and
        // results go to showFilterResults instead of showSearchResults.
        model.getVideoByFilter(channelId, typeId, areaId, year, page)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ApiObserver<ListFilmEntityResponse>() {

                    @Override
                    public void onError(ApiException response) {
                        super.onError(response);
                    }

                    @Override
                    public void onSubscribe(Disposable disposable) {
                        addDisposable(disposable);
                    }

                    @Override
                    public void onNext(ListFilmEntityResponse response) {
                        XLog.info("xRequest","search response:" + response.toString());
                        if (viewRef.get() == null) return;
                        if (response.getData() != null && response.getData().getTotalPage() > 0) {
                            viewRef.get().showFilterResults(response.getData());
                        }else {
                            viewRef.get().showToastById(R.string.activity_search_no_result);
                        }
                    }
                });
    }
}
