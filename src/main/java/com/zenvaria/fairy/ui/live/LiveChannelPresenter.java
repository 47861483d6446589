/*
 * Loads live channel columns from cached JSON, merges favorites and builds two extra columns, and
 * pushes the result to a weakly held view. It also refreshes the cached tree from the server when
 * it is stale, toggles favorites both locally and remotely, and loads program schedules through a
 * per-channel cache. loadSchedule either rebuilds from the cache right away or runs
 * getFilterCriteria, then fetchChannelTree, then loadChannelTree, and the last of these calls
 * buildChannelTree on an io thread. changeChannel, setProgramPlaying and setLineIndex share the
 * static MainActivity.sHomeTask: each disposes it first and replaces it in onSubscribe, so only
 * the newest of those requests keeps running.
 */
package com.zenvaria.fairy.ui.live;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import io.reactivex.annotations.NonNull;

import app.api.ApiService;
import app.api.UserSession;

import com.zenvaria.support.mvp.presenter.BasePresenter;

import com.google.gson.Gson;
import com.zenvaria.dal.entity.ChannelInfo;
import com.zenvaria.dal.entity.ColumnEntity;
import com.zenvaria.dal.http.response.BaseHttpResponse;
import com.zenvaria.dal.http.response.ChannelListResponse;
import com.zenvaria.dal.http.response.ChannelLiveTreeResponse;
import com.zenvaria.dal.http.response.FilterInfoResponse;
import com.zenvaria.dal.http.response.LivePreviewResponse;
import com.zenvaria.dal.prefs.SpUtils;
import com.zenvaria.fairy.ui.main.MainActivity;
import com.zenvaria.support.mvp.viewer.MvpViewer;
import com.zenvaria.support.xlog.XLog;
import com.newsunshine.turbo.R;

import com.zenvaria.support.request.util.ApiException;
import com.zenvaria.support.request.observer.ApiObserver;
import app.schedule.Schedulers;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.observers.DisposableObserver;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;

public class LiveChannelPresenter extends BasePresenter implements LiveContract.LivePresenter {

    /**
     * Preferences key holding the time of the last tree save, in epoch milliseconds;
     * saveChannelTree writes it and loadSchedule compares it with the current time.
     */
    public static final String UPDATE_CHANNEL_DATE_KEY = "update_channel_date";
    /**
     * 5 * 60 * 60 = 18000 seconds, so a cached tree counts as expired after five hours.
     */
    private static final long EXPIRE_SECONDS = 5 * 60 * 60;

    /**
     * Held weakly so the presenter does not keep the view alive; callbacks reach it through
     * view.get().
     */
    private WeakReference<LiveContract.LiveView> view;
    @Inject
    UserSession settings;
    @Inject
    ApiService liveService;
    /**
     * The subscription of the latest changeChannel request, kept so refreshSchedule can dispose
     * it.
     */
    Disposable disposable;
    int lastChannelId;
    /**
     * A value of -1 means no request is pending. A favorite request for the same id is skipped
     * while this still matches, and only a finished unfavorite request resets it, so favoriting id
     * 7 twice in a row sends one request.
     */
    int pendingFavoriteId = -1;
    /**
     * The mirror of pendingFavoriteId: it blocks a repeat unfavorite for the same id until a
     * favorite request for any id finishes and resets it to -1.
     */
    int pendingUnfavoriteId = -1;
    Gson gson = new Gson();

    /**
     * Casts the viewer to LiveView, so a viewer that is not a LiveView throws ClassCastException
     * here; settings and liveService stay null until the members injector runs after construction.
     */
    @Inject
    public LiveChannelPresenter(MvpViewer view) {
        super();
        this.view = new WeakReference<>((LiveContract.LiveView) view);
    }

    /**
     * Runs inside Observable.create, so an exception thrown here, for example when the cached tree
     * JSON is absent and liveTree is null, reaches the subscriber's onError instead of crashing.
     * The emitted list ends up ordered as [all (id 0), favorites (id -1), the original
     * columns...].
     */
    private static void buildChannelTree(Context context, io.reactivex.ObservableEmitter<ChannelLiveTreeResponse> emitter) throws Exception {
        String liveTreeJson = SpUtils.getInstance().getString("ChannelLiveTreeResponse");
        ChannelLiveTreeResponse liveTree = new Gson().fromJson(liveTreeJson, ChannelLiveTreeResponse.class);
        String listJson = SpUtils.getInstance().getString("ChannelListResponse");
        ChannelListResponse channelList = new Gson().fromJson(listJson, ChannelListResponse.class);

        // Maps channel id to its source URL across every column, locked or not; when an id appears
        // in several columns, the last non-empty URL wins.
        Map<Integer, String> tree_dict = new HashMap<>();
        for (ColumnEntity columnEntity : liveTree.getData()) {
            if (columnEntity == null || columnEntity.getTreeList() == null) {
                continue;
            }
            for (ChannelInfo channel : columnEntity.getTreeList()) {
                if (channel == null || TextUtils.isEmpty(channel.getSourceUrl())) {
                    continue;
                }
                tree_dict.put(channel.getId(), channel.getSourceUrl());
            }
        }

        // Stays empty when the cached favorites response or its nested list is missing.
        List<ChannelInfo> collected = new ArrayList<>();
        if (channelList != null && channelList.getData() != null && channelList.getData().getList() != null) {
            collected = channelList.getData().getList();
        }
        List<Integer> hiddenIds = new ArrayList<>();
        for (ChannelInfo channel : collected) {
            if (channel != null) {
                hiddenIds.add(channel.getId());
            }
        }
        // Passes the ids of the server-side favorites to LocalFavorites.hideChannels before local
        // favorites are merged in.
        LocalFavorites.hideChannels(hiddenIds);
        // fill in missing source urls from the channel tree
        for (ChannelInfo channel : collected) {
            if (channel == null) {
                continue;
            }
            // Only fills empty URLs, so a URL the favorites entry already has is never replaced by
            // the tree's.
            if (TextUtils.isEmpty(channel.getSourceUrl()) && tree_dict.containsKey(channel.getId())) {
                channel.setSourceUrl(tree_dict.get(channel.getId()));
            }
        }

        List<Integer> localFavoriteIds = LocalFavorites.loadFavorites();
        if (!localFavoriteIds.isEmpty()) {
            // local favorites first (copied from unlocked columns), then the remaining server favorites
            Gson favoritesGson = new Gson();
            Map<Integer, ChannelInfo> favoriteById = new HashMap<>();
            for (ColumnEntity columnEntity : liveTree.getData()) {
                // Only unlocked columns (pwd 0) supply channels, and the first occurrence of an id
                // is kept.
                if (columnEntity == null || columnEntity.getTreeList() == null || columnEntity.getPwd() != 0) {
                    continue;
                }
                for (ChannelInfo channel : columnEntity.getTreeList()) {
                    if (channel != null && !favoriteById.containsKey(channel.getId())) {
                        favoriteById.put(channel.getId(), channel);
                    }
                }
            }
            List<ChannelInfo> collectedFavorites = new ArrayList<>();
            Set<Integer> included = new HashSet<>();
            for (Integer id : localFavoriteIds) {
                ChannelInfo channel = favoriteById.get(id);
                // Local ids that are unknown among the unlocked columns, or that repeat, are
                // dropped.
                if (channel == null || !included.add(id)) {
                    continue;
                }
                // The JSON round trip yields a new ChannelInfo, so the favorites column never
                // shares objects with the tree's columns.
                collectedFavorites.add(favoritesGson.fromJson(favoritesGson.toJson(channel), ChannelInfo.class));
            }
            // Server favorites come next, in server order, skipping ids already taken; for
            // example, local [5, 3] and server [3, 7] give 5, 3 (both copies from the tree) and
            // then 7 (the server object).
            for (ChannelInfo channel : collected) {
                if (channel == null || !included.add(channel.getId())) {
                    continue;
                }
                collectedFavorites.add(channel);
            }
            collected = collectedFavorites;
        }

        // A synthetic favorites column with id -1, using the same localized label for all three
        // language names.
        ColumnEntity hot = new ColumnEntity();
        hot.setId(-1);
        hot.setCnName(context.getResources().getString(R.string.activity_detail_collect));
        hot.setEnName(context.getResources().getString(R.string.activity_detail_collect));
        hot.setTwName(context.getResources().getString(R.string.activity_detail_collect));

        hot.setTreeList(collected);
        // Inserted at index 0, then pushed to index 1 when the "all" column is inserted in front
        // of it.
        liveTree.getData().add(0, hot);

        ColumnEntity all = new ColumnEntity();
        all.setId(0);
        all.setCnName(context.getResources().getString(R.string.tips_all));
        all.setEnName(context.getResources().getString(R.string.tips_all));
        all.setTwName(context.getResources().getString(R.string.tips_all));

        List<ChannelInfo> allList = new ArrayList<>();
        // Starting at 1 skips the favorites column. Every real column is sorted with ChannelInfo
        // as its comparator, locked ones included, but only unlocked columns add to allList, and
        // an id already present is not added again, so the first column holding a channel supplies
        // the object.
        for (int i = 1; liveTree.getData().size() > i; i++) {
            Collections.sort(liveTree.getData().get(i).getTreeList(), new ChannelInfo());
            if (liveTree.getData().get(i).getPwd() != 0) {
                continue;
            }
            for (int j = 0; liveTree.getData().get(i).getTreeList().size() > j; j++) {
                boolean isHave = false;
                for (int z = 0; allList.size() > z; z++) {
                    if (allList.get(z).getId() == liveTree.getData().get(i).getTreeList().get(j).getId()) {
                        isHave = true;
                        break;
                    }
                }
                if (!isHave) {
                    allList.add(liveTree.getData().get(i).getTreeList().get(j));
                }
            }
        }
        // Sorts the union once more, because it was built column by column.
        Collections.sort(allList, new ChannelInfo());
        all.setTreeList(allList);
        liveTree.getData().add(0, all);
        // Emits once and never calls onComplete, so subscribers get only onNext or onError.
        emitter.onNext(liveTree);
    }

    /**
     * The response is saved in doOnNext before observeOn, so it is already in preferences when
     * onComplete rebuilds from them. On error the rebuild reads whatever older tree is cached,
     * which is why onNext does nothing.
     */
    private void fetchChannelTree(Context context) {
        liveService.getLiveChannelTree()
                .doOnNext(LiveChannelPresenter::saveChannelTreeIfPresent)
                .observeOn(Schedulers.mainThread())
                .subscribe(new ApiObserver<ChannelLiveTreeResponse>() {
                    @Override
                    public void onNext(ChannelLiveTreeResponse response) {
                    }

                    @Override
                    public void onError(ApiException e) {
                        super.onError(e);
                        loadChannelTree(context);
                    }

                    @Override
                    public void onSubscribe(Disposable d) {
                        addDisposable(d);
                    }

                    @Override
                    public void onComplete() {
                        super.onComplete();
                        loadChannelTree(context);
                    }
                });
    }

    /**
     * Stores the serialized tree and stamps UPDATE_CHANNEL_DATE_KEY with the current time, which
     * resets the five-hour expiry that loadSchedule checks.
     */
    private static void saveChannelTree(ChannelLiveTreeResponse response) {
        String json = new Gson().toJson(response);
        XLog.info("dev", "ChannelLiveTreeResponse: " + json.length() + " 字");
        SpUtils.getInstance().putString("ChannelLiveTreeResponse", json);
        SpUtils.getInstance().putLong(UPDATE_CHANNEL_DATE_KEY, System.currentTimeMillis());
    }

    /**
     * Skipping responses without data keeps an empty reply from overwriting the cache and renewing
     * its timestamp.
     */
    private static void saveChannelTreeIfPresent(ChannelLiveTreeResponse response) throws Exception {
        if (response == null || response.getData() == null) {
            return;
        }
        saveChannelTree(response);
    }

    /**
     * Disposes the shared previous task, requests the favorite list for channelId, passes the
     * returned ids to LocalFavorites.hideChannels and hands the data to the view.
     */
    @Override
    public void changeChannel(int channelId) {
        if (MainActivity.sHomeTask != null) {
            MainActivity.sHomeTask.dispose();
        }
        liveService.getLiveFavoriteList(channelId)
                .observeOn(Schedulers.mainThread())
                .subscribe(new ApiObserver<ChannelListResponse>() {
                    @Override
                    public void onNext(ChannelListResponse response) {
                        XLog.info("dev", "xRequest requestFavoriteList:" + response.toString());
                        if (response.getData() != null && response.getData().getList() != null) {
                            List<Integer> hiddenIds = new ArrayList<>();
                            for (ChannelInfo channel : response.getData().getList()) {
                                if (channel != null) {
                                    hiddenIds.add(channel.getId());
                                }
                            }
                            LocalFavorites.hideChannels(hiddenIds);
                        }
                        view.get().showChannel(response.getData());
                    }

                    @Override
                    public void onError(ApiException e) {
                        super.onError(e);
                    }

                    @Override
                    public void onSubscribe(Disposable d) {
                        // Registers this request as the shared task, so the next changeChannel,
                        // setProgramPlaying or setLineIndex call cancels it.
                        MainActivity.sHomeTask = d;
                        disposable = d;
                        addDisposable(d);
                    }
                });
    }

    /**
     * programIndex is used as the channel id for favorites. LocalFavorites is updated before any
     * request, so local state changes even when the duplicate guard returns early or the server
     * call fails.
     */
    @Override
    public void setProgramPlaying(int programIndex, boolean isPlaying) {
        if (MainActivity.sHomeTask != null) {
            MainActivity.sHomeTask.dispose();
        }
        if (isPlaying) {
            LocalFavorites.addFavorite(programIndex);
        } else {
            LocalFavorites.removeFavorite(programIndex);
        }
        if (isPlaying) {
            if (pendingFavoriteId == programIndex) {
                return;
            }
            pendingFavoriteId = programIndex;
            liveService.favoriteLive(programIndex)
                    .observeOn(Schedulers.mainThread())
                    .subscribe(new ApiObserver<BaseHttpResponse>() {
                        @Override
                        public void onSubscribe(Disposable d) {
                            MainActivity.sHomeTask = d;
                            addDisposable(d);
                        }

                        @Override
                        public void onError(ApiException e) {
                            super.onError(e);
                            // Even on failure the view is shown the requested state, matching the
                            // local change already made.
                            if (view.get() != null) {
                                view.get().showPlayState(programIndex, isPlaying);
                                // Clearing the opposite pending id lets a later unfavorite of the
                                // same channel go out.
                                pendingUnfavoriteId = -1;
                            }
                        }

                        @Override
                        public void onNext(BaseHttpResponse response) {
                            view.get().showPlayState(programIndex, isPlaying);
                            pendingUnfavoriteId = -1;
                        }
                    });
        } else {
            if (pendingUnfavoriteId == programIndex) {
                return;
            }
            pendingUnfavoriteId = programIndex;
            liveService.unfavoriteLive(programIndex)
                    .observeOn(Schedulers.mainThread())
                    .subscribe(new ApiObserver<BaseHttpResponse>() {
                        @Override
                        public void onSubscribe(Disposable d) {
                            MainActivity.sHomeTask = d;
                            addDisposable(d);
                        }

                        @Override
                        public void onError(ApiException e) {
                            super.onError(e);
                            if (view.get() != null) {
                                // Clearing the opposite pending id lets a later favorite of the
                                // same channel go out again.
                                pendingFavoriteId = -1;
                                view.get().showPlayState(programIndex, isPlaying);
                            }
                        }

                        @Override
                        public void onNext(BaseHttpResponse response) {
                            pendingFavoriteId = -1;
                            view.get().showPlayState(programIndex, isPlaying);
                        }
                    });
        }
    }

    @Override
    public void saveChannel(int channelId) {
        // The current channel is stored through setChannelId and read back by getChannelId.
        // Ids of zero or less are not added to the recents list.
        settings.setChannelId(channelId);
        RecentChannels.addRecentChannel(channelId);
    }

    @Override
    public int getChannelId() {
        return settings.getChannelId();
    }

    /**
     * Builds the tree on the io scheduler and delivers it on the main thread to showLines; on
     * error the view receives nothing, and the failure is only logged.
     */
    @Override
    public void loadChannelTree(Context context) {
        io.reactivex.Observable.<ChannelLiveTreeResponse>create(emitter -> buildChannelTree(context, emitter))
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new DisposableObserver<ChannelLiveTreeResponse>() {
                    @Override
                    public void onError(@NonNull Throwable e) {
                        Log.e("dev", "SplashActivity ip onError：");
                    }

                    @Override
                    public void onComplete() {
                        Log.e("dev", "SplashActivity ip onComplete：");
                    }

                    @Override
                    public void onNext(@NonNull ChannelLiveTreeResponse response) {
                        view.get().showLines(response.getData());
                    }
                });
    }

    @Override
    public void saveColumn(int columnId) {
        settings.setColumnId(columnId);
    }

    @Override
    public int getColumnId() {
        return settings.getColumnId();
    }

    /**
     * index is used directly as the channel id. A fresh cache entry is shown without any network
     * call; a cache entry with no timeline shows an empty list.
     */
    @Override
    public void setLineIndex(int index) {
        if (MainActivity.sHomeTask != null) {
            MainActivity.sHomeTask.dispose();
        }
        XLog.info("dev", "onChannelTvShow:  requestPreview  liveId:" + index + ",lastId:" + lastChannelId);

        int channelId = index;
        lastChannelId = channelId;

        LiveScheduleCache cache = LiveScheduleCache.getInstance();
        if (cache.hasFreshEntry(channelId)) {
            LiveScheduleKt.ProgramTimeline timeline = cache.getTimeline(channelId);
            if (view.get() != null) {
                view.get().showSchedule(timeline == null
                        ? new ArrayList<>()
                        : timeline.programs);
            }
            return;
        }

        liveService.getLivePreview(channelId)
                .observeOn(Schedulers.mainThread())
                .subscribe(new ApiObserver<LivePreviewResponse>() {
                    @Override
                    public void onError(ApiException e) {
                        super.onError(e);
                    }

                    @Override
                    public void onSubscribe(Disposable d) {
                        MainActivity.sHomeTask = d;
                        addDisposable(d);
                    }

                    @Override
                    public void onNext(LivePreviewResponse response) {
                        XLog.info("xrequest", "requestPreview channelId：" + channelId + "，---" + response.toString());
                        // The cache gets an empty list when data is null, while the view below
                        // receives the raw data, which may be null.
                        LiveScheduleCache.getInstance().onLoaded(
                                channelId,
                                response.getData() == null ? new ArrayList<>() : response.getData());
                        if (view.get() != null) {
                            view.get().showSchedule(response.getData());
                        }
                    }
                });
    }

    /**
     * Only cancels the request from the latest changeChannel call and starts nothing new.
     */
    @Override
    public void refreshSchedule() {
        if (disposable != null) {
            disposable.dispose();
        }
    }

    /**
     * Fetches and saves the tree like fetchChannelTree, but hands the caller a map from channel id
     * to source URL instead of updating the view; a response without data yields an empty map, and
     * an error calls onEmpty.
     */
    @Override
    public void setProgramCallback(LiveContract.ProgramCallback callback) {
        liveService.getLiveChannelTree()
                .doOnNext(LiveChannelPresenter::saveChannelTreeIfPresent)
                .observeOn(Schedulers.mainThread())
                .subscribe(new ApiObserver<ChannelLiveTreeResponse>() {
                    @Override
                    public void onNext(ChannelLiveTreeResponse response) {
                        Map<Integer, String> tree_dict = new HashMap<>();
                        if (response != null && response.getData() != null) {
                            for (ColumnEntity columnEntity : response.getData()) {
                                if (columnEntity == null || columnEntity.getTreeList() == null) {
                                    continue;
                                }
                                for (ChannelInfo channel : columnEntity.getTreeList()) {
                                    if (channel == null || TextUtils.isEmpty(channel.getSourceUrl())) {
                                        continue;
                                    }
                                    tree_dict.put(channel.getId(), channel.getSourceUrl());
                                }
                            }
                        }
                        if (callback != null) {
                            callback.onLoaded(tree_dict);
                        }
                    }

                    @Override
                    public void onError(ApiException e) {
                        super.onError(e);
                        if (callback != null) {
                            callback.onEmpty();
                        }
                    }

                    @Override
                    public void onSubscribe(Disposable d) {
                        addDisposable(d);
                    }
                });
    }

    @Override
    public void loadSchedule(Context context) {
        String channelListResponse = SpUtils.getInstance().getString("ChannelLiveTreeResponse");

        long currentDate = System.currentTimeMillis();
        // Defaults to 0 when the key is unset, which marks the clock as invalid.
        long updateDate = SpUtils.getInstance().getLongOr(UPDATE_CHANNEL_DATE_KEY, 0);
        // an unset or future timestamp counts as invalid
        boolean clockValid = updateDate > 0 && updateDate <= currentDate;
        // Trace: saved six hours ago gives 21600 seconds, which is at least 18000, so the tree is
        // expired; saved two hours ago gives 7200, so it is not. An invalid timestamp always
        // counts as expired.
        boolean expired = !clockValid || ((currentDate - updateDate) / 1000) >= EXPIRE_SECONDS;
        boolean missingSourceUrl = TextUtils.isEmpty(channelListResponse)
                || !channelListResponse.contains("sourceUrl");
        // missingSourceUrl only counts together with an invalid clock, and that already makes
        // expired true, so in effect a refresh happens when the cache is empty or expired.
        boolean shouldRefreshTree = TextUtils.isEmpty(channelListResponse)
                || expired
                || (missingSourceUrl && !clockValid);
        XLog.info("dev",
                "refreshChannelTree expired:" + expired
                        + ", noSourceUrl:" + missingSourceUrl
                        + ", needRefresh:" + shouldRefreshTree);

        if (!shouldRefreshTree) {
            loadChannelTree(context);
            return;
        }

        // The filter criteria are stored under "filterjson" first; the tree fetch runs after them
        // whether that request completes or fails.
        liveService.getFilterCriteria()
                .observeOn(Schedulers.mainThread())
                .subscribe(new ApiObserver<FilterInfoResponse>() {
                    @Override
                    public void onNext(FilterInfoResponse response) {
                        String json = new Gson().toJson(response);
                        SpUtils.getInstance().putString("filterjson", json);
                    }

                    @Override
                    public void onError(ApiException e) {
                        super.onError(e);
                        fetchChannelTree(context);
                    }

                    @Override
                    public void onComplete() {
                        super.onComplete();
                        fetchChannelTree(context);
                    }

                    @Override
                    public void onSubscribe(Disposable d) {
                        addDisposable(d);
                    }
                });
    }

    /**
     * Warms the schedule cache without updating the view. It does not touch sHomeTask, so later
     * channel switches do not cancel it. On error it passes null to onLoaded, not the empty list
     * that a data-less success passes.
     */
    public void prefetchPreview(int channelId) {
        liveService.getLivePreview(channelId)
                .observeOn(Schedulers.mainThread())
                .subscribe(new ApiObserver<LivePreviewResponse>() {
                    @Override
                    public void onNext(LivePreviewResponse response) {
                        LiveScheduleCache.getInstance().onLoaded(
                                channelId,
                                (response == null || response.getData() == null)
                                ? new ArrayList<>()
                                : response.getData());
                    }

                    @Override
                    public void onError(ApiException e) {
                        LiveScheduleCache.getInstance().onLoaded(channelId, null);
                    }

                    @Override
                    public void onSubscribe(Disposable d) {
                        addDisposable(d);
                    }
                });
    }

}
