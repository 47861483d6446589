package com.zenvaria.fairy.ui.main;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.drarilin.android.ForceTV;
import com.zenvaria.dal.entity.ChannelInfo;
import com.zenvaria.dal.entity.MovieInfo;
import com.zenvaria.dal.entity.MovieType;
import com.zenvaria.dal.prefs.SpUtils;
import com.zenvaria.fairy.control.view.ZuiMarqueeTextView;
import com.zenvaria.fairy.ui.back.BackActivity;
import com.zenvaria.fairy.ui.base.BaseActivity;
import com.zenvaria.fairy.ui.detail.DetailActivity;
import com.zenvaria.fairy.ui.dialog.AccountDialog;
import com.zenvaria.fairy.ui.dialog.ChoiceDialog;
import com.zenvaria.fairy.ui.dialog.DiagnosticDialog;
import com.zenvaria.fairy.ui.history.HistoryActivity;
import com.zenvaria.fairy.ui.iptv.IptvManager;
import com.zenvaria.fairy.ui.iptv.IptvPlayActivity;
import com.zenvaria.fairy.ui.iptv.IptvSourceDialog;
import com.zenvaria.fairy.ui.list.ListActivity;
import com.zenvaria.fairy.ui.live.LiveActivity;
import com.zenvaria.fairy.ui.live.LocalFavorites;
import com.zenvaria.fairy.ui.main.adapter.HomePosterAdapter;
import com.zenvaria.fairy.ui.main.adapter.HomeTileAdapter;
import com.zenvaria.fairy.ui.main.widget.HomeScrollView;
import com.zenvaria.fairy.ui.main.widget.HomeTabBar;
import com.zenvaria.fairy.ui.search.SearchActivity;
import com.zenvaria.fairy.ui.setting.SettingActivity;
import com.zenvaria.fairy.ui.splash.SplashActivity;
import com.zenvaria.fairy.ui.topic.TopicPlayActivity;
import com.zenvaria.fairy.ui.topic.TopicPreviewController;
import com.zenvaria.fairy.ui.topic.TopicRepository;
import com.zenvaria.fairy.ui.widget.BackdropView;
import com.zenvaria.fairy.ui.widget.ColorPalette;
import com.zenvaria.fairy.ui.widget.FocusRowRecyclerView;
import com.zenvaria.fairy.ui.widget.ImageViewUtils;
import com.zenvaria.fairy.ui.widget.NetworkBadgeView;
import com.zenvaria.fairy.ui.widget.NoticeBanner;
import com.zenvaria.fairy.ui.widget.ThemeBackdropView;
import com.zenvaria.fairy.ui.widget.TvPillButton;
import com.newsunshine.turbo.R;

import butterknife.Unbinder;

import io.reactivex.disposables.Disposable;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import javax.inject.Inject;

/**
 * 首页：顶栏（tab、搜索/历史/设置、时间、网络、剩余天数），公告，推荐大图，按 tab 切换的内容行。
 * 极简样式下由 {@link ChannelHomeDialog} 盖在上面。
 */
public class MainActivity extends BaseActivity implements MainContract.View,
        HomeTabBar.OnTabSelectedListener, HomePosterAdapter.OnItemActionListener,
        HomeTileAdapter.OnTileEventListener, ChannelHomeDialog.ChannelHomeListener,
        MoviesDialog.MoviesListener, MineDialog.MineListener {

    /** 首页与直播页共用的请求槽：新的请求开始前取消上一个。 */
    public static Disposable sHomeTask;

    private static final int ROW_LIMIT = 20;
    private static final int HERO_COUNT = 5;
    private static final String TILE_LIVE = "live";
    private static final String TILE_REPLAY = "replay";
    private static final String TILE_IPTV = "iptv";
    private static final String TILE_IPTV_SOURCE = "iptv_source";

    @Inject
    MainPresenter presenter;

    View rootView;
    BackdropView backdrop;
    View specialBg;
    ImageView specialIcon;
    ThemeBackdropView themeBg;
    ViewGroup topBar;
    View tabsScroll;
    HomeTabBar tabBar;
    ViewGroup topButtons;
    TvPillButton searchTitle;
    TvPillButton historyTitle;
    TvPillButton settingTitle;
    TextView timeTv;
    NetworkBadgeView networkBadge;
    TextView lastDayTv;
    View tipsRl;
    ImageView noticeIcon;
    ZuiMarqueeTextView tipsFtv;
    TextView macTv;
    View heroBlock;
    View heroPosterFrame;
    ImageView heroPoster;
    TextView heroLabel;
    TextView heroTitle;
    TextView heroMeta;
    TextView heroDesc;
    ViewGroup heroButtons;
    TvPillButton heroPlay;
    TvPillButton heroDetail;
    TvPillButton heroThird;
    ViewGroup heroDots;
    HomeScrollView rowsScroll;
    ViewGroup pagesView;
    ViewGroup rowsContainer;
    TextView tabMessage;

    private Unbinder unbinder;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<HomeTabs.TabInfo> tabs = new ArrayList<>();
    private final SparseArray<List<MovieInfo>> typeFilms = new SparseArray<>();
    private List<MovieType> types = new ArrayList<>();
    private List<MovieInfo> recommend = new ArrayList<>();
    private List<MediaItem> history = new ArrayList<>();
    private List<ChannelInfo> channels = new ArrayList<>();
    private int currentTab;
    private int heroIndex;
    /** -1 until the server tells the days left. */
    private long expireDays = -1;
    private long expireCheckedAt;
    private TopicPreviewController topicPreview;
    private ChannelHomeDialog channelHome;
    private MoviesDialog moviesDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        unbinder = new MainActivity_ViewBinding(this);
        createViewerComponent().inject(this);
        presenter.attachView(this);

        searchTitle.setIconAndLabel(R.drawable.home_ui_ic_search, getString(R.string.home_search));
        historyTitle.setIconAndLabel(R.drawable.home_ui_ic_history, getString(R.string.home_history));
        settingTitle.setIconAndLabel(R.drawable.home_ui_ic_settings, getString(R.string.home_setting));
        heroPlay.setIconAndLabel(R.drawable.home_ui_ic_play, getString(R.string.home_hero_play));
        heroDetail.setIconAndLabel(0, getString(R.string.home_hero_detail));
        heroThird.setIconAndLabel(0, getString(R.string.home_hero_next));
        tabBar.setListener(this);
        rowsScroll.setAutoScrollOnFocus(true);
        SplashActivity.showMacAddress(this, macTv);
        showNotice(SpUtils.getInstance().getString(NoticeBanner.KEY_NOTICE_TEXT));
        topicPreview = new TopicPreviewController(this, (ViewGroup) rootView, null);
        clockTick.run();
        showTypes(null);

        presenter.loadTypes();
        presenter.loadRecommend();
        presenter.loadHistory();
        presenter.loadExpireDays();
        presenter.loadNotice();
        TopicRepository.load(false, data -> {
            if (!isDestroyed()) refreshRecommendTab();
        });

        if (HomeStyleHelper.shouldAskStyle(this)) {
            askStyle();
        } else if (HomeStyleHelper.isSimpleStyle(this)) {
            showSimpleHome();
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Back in front: what was watched and the channel live TV was left on.
        presenter.loadHistory();
        if (channelHome != null) presenter.loadChannels();
    }

    @Override
    protected void onResume() {
        super.onResume();
        networkBadge.refresh();
    }

    @Override
    protected void onPause() {
        super.onPause();
        topicPreview.stopPreview();
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        if (channelHome != null) channelHome.dismiss();
        unbinder.unbind();
        ForceTV.onHomePageClosed();
        super.onDestroy();
    }

    private final Runnable clockTick = new Runnable() {
        @Override
        public void run() {
            timeTv.setText(new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date()));
            handler.postDelayed(this, 20000L);
        }
    };

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.activity_main_tab_search_tv:
                startActivity(new Intent(this, SearchActivity.class));
                break;
            case R.id.activity_main_tab_his_tv:
                openHistory(true);
                break;
            case R.id.activity_main_tab_setting_tv:
                onSettingsClick();
                break;
            case R.id.activity_main_last_day_tv:
                onStandardClick();
                break;
            case R.id.home_hero_third:
                heroIndex++;
                showHero();
                break;
            default:
                // Poster, detail and play all open the hero's detail; play also starts playback.
                if (!recommend.isEmpty()) {
                    MovieInfo movie = recommend.get(heroIndex);
                    openDetail(movie, movie.getId(), v.getId() == R.id.home_hero_play);
                }
                break;
        }
    }

    // ---- tabs and rows ------------------------------------------------------------------

    @Override
    public void showTypes(List<MovieType> list) {
        types = list == null ? new ArrayList<>() : list;
        List<HomeTabs.TabInfo> found = new ArrayList<>();
        found.add(new HomeTabs.TabInfo(HomeTabs.recommendTabId, getString(R.string.home_tab_recommend)));
        for (MovieType type : types) {
            found.add(new HomeTabs.TabInfo(String.valueOf(type.getId()), type.getLocalizedName()));
        }
        tabs.clear();
        List<String> labels = new ArrayList<>();
        for (HomeTabs.TabInfo tab : HomeTabs.getOrderedTabs(this, found)) {
            if (tab.hidden) continue;
            tabs.add(tab);
            labels.add(tab.title);
        }
        tabBar.setTabs(labels);
        currentTab = Math.min(currentTab, tabs.size() - 1);
        showTab(currentTab);
        tabBar.getTabView(currentTab).requestFocus();
    }

    @Override
    public void onTabFocus(int index) {
        if (index != currentTab) showTab(index);
    }

    @Override
    public void onTabClick(int index) {
        showTab(index);
    }

    private boolean isRecommendTab() {
        return HomeTabs.recommendTabId.equals(tabs.get(currentTab).tabId);
    }

    private void refreshRecommendTab() {
        if (!isRecommendTab()) return;
        // A focused card goes with its row: focus waits on the tab, then comes back to the same row and place.
        View focusedRow = rowsContainer.getFocusedChild();
        if (focusedRow != null) tabBar.getTabView(currentTab).requestFocus();
        showTab(currentTab);
        if (focusedRow == null) return;
        CharSequence title = ((TextView) focusedRow.findViewById(R.id.home_row_title)).getText();
        int position = ((FocusRowRecyclerView) focusedRow.findViewById(R.id.home_row_rv)).getLastFocusedPosition();
        for (int i = 0; i < rowsContainer.getChildCount(); i++) {
            View row = rowsContainer.getChildAt(i);
            if (TextUtils.equals(title, ((TextView) row.findViewById(R.id.home_row_title)).getText())) {
                ((FocusRowRecyclerView) row.findViewById(R.id.home_row_rv)).requestFocusAt(position);
            }
        }
    }

    private void showTab(int index) {
        currentTab = index;
        tabBar.setSelectedTab(index);
        HomeTabs.TabInfo tab = tabs.get(index);
        themeBg.setTheme(ThemeBackdropView.classify(tab.title), ColorPalette.pickColor(tab.title), false);
        rowsContainer.removeAllViews();
        tabMessage.setVisibility(View.GONE);
        heroBlock.setVisibility(isRecommendTab() && !recommend.isEmpty() ? View.VISIBLE : View.GONE);
        if (isRecommendTab()) {
            List<HomeTileAdapter.TileItem> entries = new ArrayList<>();
            entries.add(new HomeTileAdapter.TileItem(getString(R.string.home_entry_live), R.drawable.home_ui_ic_play, TILE_LIVE));
            entries.add(new HomeTileAdapter.TileItem(getString(R.string.home_entry_replay), R.drawable.home_ui_ic_replay, TILE_REPLAY));
            entries.add(new HomeTileAdapter.TileItem(getString(R.string.home_entry_iptv), null, "IPTV", null, true, TILE_IPTV));
            entries.add(new HomeTileAdapter.TileItem(getString(R.string.home_entry_iptv_source), R.drawable.home_ui_ic_settings, TILE_IPTV_SOURCE));
            addTileRow(getString(R.string.home_row_entries), entries);
            addTileRow(getString(R.string.home_row_sports), sportsTiles());
            HomePosterAdapter historyAdapter = new HomePosterAdapter();
            historyAdapter.setItems(history);
            addRow(getString(R.string.home_row_continue), historyAdapter);
            addPosterRow(getString(R.string.home_row_recommend), recommend, null);
            if (!recommend.isEmpty()) showBackdrop(recommend.get(0));
            return;
        }
        int typeId = Integer.parseInt(tab.tabId);
        List<MovieInfo> films = typeFilms.get(typeId);
        if (films == null || films.isEmpty()) {
            tabMessage.setText(films == null ? R.string.home_loading : R.string.home_empty);
            tabMessage.setVisibility(View.VISIBLE);
            if (films == null) presenter.loadTypeFilms(typeId);
            return;
        }
        MovieType type = null;
        for (MovieType t : types) {
            if (t.getId() == typeId) type = t;
        }
        addPosterRow(tab.title, films, type);
        showBackdrop(films.get(0));
    }

    /** Live matches and recordings of the sports topic; a row without any is left out. */
    private List<HomeTileAdapter.TileItem> sportsTiles() {
        List<HomeTileAdapter.TileItem> tiles = new ArrayList<>();
        TopicRepository.TopicData data = TopicRepository.getCache();
        if (data == null) return tiles;
        for (TopicRepository.LiveMatch match : data.liveMatches) {
            tiles.add(new HomeTileAdapter.TileItem(match.league, null, match.getTitle(), match.sport, true, match));
        }
        for (TopicRepository.Recording record : data.recordings) {
            tiles.add(new HomeTileAdapter.TileItem(record.league, null, record.getTitle(), record.getScoreText(), false, record));
        }
        return tiles;
    }

    private void addTileRow(String title, List<HomeTileAdapter.TileItem> tiles) {
        if (tiles.isEmpty()) return;
        HomeTileAdapter adapter = new HomeTileAdapter();
        adapter.setListener(this);
        adapter.setTiles(tiles);
        addRow(title, adapter);
    }

    private void addPosterRow(String title, List<MovieInfo> films, MovieType type) {
        HomePosterAdapter adapter = new HomePosterAdapter();
        adapter.setExtra(type);
        adapter.setShowMore(type != null);
        adapter.setEntitiesLimited(films, ROW_LIMIT);
        addRow(title, adapter);
    }

    private void addRow(String title, RecyclerView.Adapter<?> adapter) {
        if (adapter.getItemCount() == 0) return;
        if (adapter instanceof HomePosterAdapter) ((HomePosterAdapter) adapter).setListener(this);
        View row = getLayoutInflater().inflate(R.layout.view_home_row, rowsContainer, false);
        ((TextView) row.findViewById(R.id.home_row_title)).setText(title);
        FocusRowRecyclerView list = (FocusRowRecyclerView) row.findViewById(R.id.home_row_rv);
        list.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        list.setAdapter(adapter);
        rowsContainer.addView(row);
    }

    private void showBackdrop(MovieInfo movie) {
        backdrop.setContent(movie.getLogoUrl2(), movie.getLogoUrl(), null);
    }

    private void showHero() {
        int count = Math.min(HERO_COUNT, recommend.size());
        if (count == 0) return;
        heroIndex = heroIndex % count;
        MovieInfo movie = recommend.get(heroIndex);
        heroLabel.setText(R.string.home_hero_label);
        heroTitle.setText(movie.getLocalizedName());
        heroMeta.setText(HomePosterAdapter.buildSubtitle(this, movie));
        heroDesc.setText(movie.getTagNames());
        ImageViewUtils.loadPlaceholder(heroPoster, movie.getLogoUrl(), 12);
        heroDots.removeAllViews();
        for (int i = 0; i < count; i++) {
            View dot = new View(this);
            dot.setBackgroundDrawable(ImageViewUtils.createRoundedBackground(
                    i == heroIndex ? ImageViewUtils.colorAccent : 0x66FFFFFF, 4));
            ViewGroup.MarginLayoutParams lp = new ViewGroup.MarginLayoutParams(
                    ImageViewUtils.dpToPx(i == heroIndex ? 24 : 8), ImageViewUtils.dpToPx(8));
            lp.rightMargin = ImageViewUtils.dpToPx(8);
            heroDots.addView(dot, lp);
        }
    }

    @Override
    public void showRecommend(List<MovieInfo> list) {
        recommend = list == null ? new ArrayList<>() : list;
        heroIndex = 0;
        showHero();
        refreshRecommendTab();
    }

    @Override
    public void showTypeFilms(int typeId, List<MovieInfo> list) {
        typeFilms.put(typeId, list == null ? new ArrayList<>() : list);
        if (!isRecommendTab() && tabs.get(currentTab).tabId.equals(String.valueOf(typeId))) {
            showTab(currentTab);
        }
    }

    @Override
    public void showHistory(List<MediaItem> items) {
        history = items;
        if (moviesDialog != null) moviesDialog.setWatchedItems(items);
        refreshRecommendTab();
    }

    @Override
    public void showExpireDays(long days) {
        expireDays = days;
        expireCheckedAt = System.currentTimeMillis();
        AccountDialog.cacheAccount(days, expireCheckedAt);
        lastDayTv.setText(getString(R.string.account_days_left, days));
    }

    @Override
    public void showNotice(String text) {
        NoticeBanner.setNoticeText(text);
        tipsFtv.setText(text);
        tipsRl.setVisibility(NoticeBanner.isMarqueeEnabled() && !TextUtils.isEmpty(text) ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onItemClicked(HomePosterAdapter adapter, int position) {
        MovieInfo movie = adapter.getEntity(position);
        MediaItem item = adapter.getItem(position);
        openDetail(movie, item != null ? item.mediaId : movie.getId(), false);
    }

    @Override
    public void onItemFocused(HomePosterAdapter adapter, int position) {
        showBackdrop(adapter.getEntity(position));
    }

    @Override
    public void onMoreClicked(HomePosterAdapter adapter) {
        openList((MovieType) adapter.getExtra());
    }

    @Override
    public void onTileClicked(HomeTileAdapter adapter, int position) {
        Object tag = adapter.getTile(position).tag;
        if (TILE_LIVE.equals(tag)) {
            startLive();
        } else if (TILE_REPLAY.equals(tag)) {
            openReplay();
        } else if (TILE_IPTV.equals(tag) && IptvManager.hasAnySource(this)) {
            IptvPlayActivity.launch(this, null, true);
        } else if (TILE_IPTV.equals(tag) || TILE_IPTV_SOURCE.equals(tag)) {
            new IptvSourceDialog(this, url -> {
                if (IptvManager.hasAnySource(this)) IptvPlayActivity.launch(this, null, true);
            }).show();
        } else {
            TopicPlayActivity.launchItem(this, tag);
        }
    }

    @Override
    public void onTileFocused(HomeTileAdapter adapter, int position) {
        Object tag = adapter.getTile(position).tag;
        if (tag instanceof TopicRepository.LiveMatch && TopicPreviewController.isEnabled(this)) {
            topicPreview.onTopicSelected((TopicRepository.LiveMatch) tag);
        } else {
            topicPreview.stopPreview();
        }
    }

    @Override
    public void onMoreClicked(HomeTileAdapter adapter) {
    }

    private void openDetail(MovieInfo movie, int id, boolean autoPlay) {
        Intent intent = new Intent(this, DetailActivity.class);
        intent.putExtra("id", id);
        intent.putExtra(DetailActivity.BACKDROP_EXTRA, movie.getLogoUrl2());
        DetailActivity.putMovieExtras(intent, movie);
        if (autoPlay) {
            intent.putExtra(DetailActivity.AUTO_PLAY_EXTRA, true);
            intent.putExtra(DetailActivity.DIRECT_TITLE_EXTRA, movie.getLocalizedName());
            intent.putExtra(DetailActivity.DIRECT_POSTER_EXTRA, movie.getLogoUrl());
        }
        startActivity(intent);
    }

    private void openList(MovieType type) {
        Intent intent = new Intent(this, ListActivity.class);
        intent.putExtra("id", type.getId());
        intent.putExtra("title", type.getLocalizedName());
        startActivity(intent);
    }

    private void openHistory(boolean isHistory) {
        Intent intent = new Intent(this, HistoryActivity.class);
        intent.putExtra("isHistory", isHistory);
        startActivity(intent);
    }

    // ---- simple style -------------------------------------------------------------------

    private void askStyle() {
        HomeStyleHelper.markStyleAsked(this);
        new ChoiceDialog(this, getString(R.string.home_style_title), null,
                new String[]{getString(R.string.home_style_classic), getString(R.string.home_style_simple)},
                null, 0, index -> {
            HomeStyleHelper.setSimpleStyle(this, index == 1);
            if (index == 1) showSimpleHome();
        }).show();
    }

    private void showSimpleHome() {
        channelHome = new ChannelHomeDialog(this, this);
        channelHome.show();
        presenter.loadChannels();
    }

    @Override
    public void showChannels(List<ChannelInfo> list, ChannelInfo current) {
        channels = list;
        if (channelHome == null) return;
        channelHome.setChannels(list, new HashSet<>(LocalFavorites.loadFavorites()));
        channelHome.setCurrentChannel(current);
    }

    @Override
    public boolean jumpToNumber(int channelNumber) {
        for (ChannelInfo channel : channels) {
            if (channel.getSort() == channelNumber) {
                playChannel(channel);
                return true;
            }
        }
        return false;
    }

    @Override
    public void onBack() {
        channelHome.dismiss();
        finish();
    }

    @Override
    public void playChannel(ChannelInfo channel) {
        presenter.saveChannel(channel.getId());
        startLive();
    }

    @Override
    public void openMine() {
        new MineDialog(this, expireDays, expireCheckedAt, this).show();
    }

    @Override
    public void openReplay() {
        startActivity(new Intent(this, BackActivity.class));
    }

    @Override
    public void startLive() {
        startActivity(new Intent(this, LiveActivity.class));
    }

    @Override
    public void openMovies() {
        moviesDialog = new MoviesDialog(this, this);
        moviesDialog.setWatchedItems(history);
        moviesDialog.setRecentRecords(types);
        moviesDialog.show();
    }

    @Override
    public void selectChannelById(int channelId) {
        presenter.saveChannel(channelId);
    }

    @Override
    public void onItemClick(MediaItem item) {
        openDetail(item.movieInfo, item.mediaId, false);
    }

    @Override
    public void onRecordClick(MovieType record) {
        openList(record);
    }

    @Override
    public void onSearchClick() {
        startActivity(new Intent(this, SearchActivity.class));
    }

    @Override
    public void onHistoryClick() {
        openHistory(true);
    }

    @Override
    public void onFavoritesClick() {
        openHistory(false);
    }

    @Override
    public void onStandardClick() {
        new AccountDialog(this, expireDays, expireCheckedAt).show();
    }

    @Override
    public void onLogClick() {
        DiagnosticDialog.showExportDialog(this, "home");
    }

    @Override
    public void onSettingsClick() {
        startActivity(new Intent(this, SettingActivity.class));
    }
}
