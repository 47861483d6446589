/*
 * Runs a browsing screen with a category list on the left and, on the right, either a grid of
 * movies or a panel of filter rows. Focusing a category picks one of three modes by comparing its
 * localized name with the search and filter strings: keyword search through a KeyBoardDialog,
 * filter rows with a find button, or paging through a category. The presenter answers through the
 * show callbacks, which build or extend the MovieAdapter. The paging state (pageNumber, loading,
 * hasMore) is shared by all modes and is reset whenever a mode starts.
 */
package com.zenvaria.fairy.ui.second;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.zenvaria.fairy.control.view.seizerecyclerview.AdapterUtils;

import android.support.annotation.Nullable;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.zenvaria.dal.entity.GroupEntity;
import com.zenvaria.dal.entity.MovieInfo;
import com.zenvaria.dal.entity.MovieListPage;
import com.zenvaria.dal.entity.MovieType;
import com.zenvaria.fairy.application.FairyApplication;
import com.zenvaria.fairy.control.view.ZuiVerticalRecyclerView;
import com.zenvaria.fairy.ui.adapter.menuAdapter.MenuAdapter;
import com.zenvaria.fairy.ui.adapter.movieAdapter.MovieAdapter;
import com.zenvaria.fairy.ui.base.BaseActivity;
import com.zenvaria.fairy.ui.dialog.KeyBoardDialog;
import com.zenvaria.fairy.ui.search.rowAdapter.FilterRowAdapter;
import com.zenvaria.fairy.ui.setting.SettingActivity;
import com.zenvaria.fairy.util.AnimationUtil;
import com.zenvaria.support.gonzalez.view.GonImageView;
import com.zenvaria.support.gonzalez.view.GonTextView;
import com.zenvaria.support.xlog.XLog;
import com.newsunshine.turbo.R;

import java.util.List;

import javax.inject.Inject;

/**
 * 视频搜索
 */
public class SecondActivity extends BaseActivity implements SecondContract.View2,
        MenuAdapter.MenuListener, View.OnFocusChangeListener, KeyBoardDialog.OnInputListener, FilterRowAdapter.FilterRowListener, MovieAdapter.MovieListener {
    @Inject
    SecondPresenter presenter;
    MenuAdapter menuAdapter;
    MovieAdapter movieAdapter;
    FilterRowAdapter rowAdapter;
    @BindView(R.id.activity_search_back_iv)
    GonImageView backIv;
    @BindView(R.id.activity_search_setting_iv)
    GonImageView settingIv;
    @BindView(R.id.activity_search_result_num_tv)
    GonTextView searchResultNumTv;
    @BindView(R.id.activity_search_left_title_tv)
    GonTextView titleTv;
    @BindView(R.id.left_rv)
    ZuiVerticalRecyclerView leftRv;
    @BindView(R.id.right_rv)
    RecyclerView rightRv;
    @BindView(R.id.right_filter_rv)
    ZuiVerticalRecyclerView rightFilterRv;
    @BindView(R.id.activity_search_find_tv)
    GonTextView findTv;
    /**
     * Set by onItemFocused; the scroll listener reads its name and id to choose which request
     * fetches the next page, so it must be set before the grid can scroll.
     */
    MovieType currentCategory;
    KeyBoardDialog keyBoardDialog;
    int categoryId;
    boolean loading;
    String keyword;
    /**
     * Current filter values, one per filter row kind; -1 means not chosen and is passed to
     * filterMovies as is.
     */
    private int selectedChannelId = -1;
    private int selectedTypeId = -1;
    private int selectedAreaId = -1;
    private int selectedYear = -1;
    /**
     * Number of the next page to request: every request post-increments it, so while page 1 is
     * loading it already holds 2.
     */
    int pageNumber = 1;
    /**
     * Becomes false once the adapter holds as many movies as the last page's total count, which
     * stops further paging.
     */
    boolean hasMore = true;

    @Override
    public void onItemSelected(MovieType channel) {

    }

    private void initFromIntent() {
        // The presenter is attached in onCreate before this runs, so the tab request can call back
        // into this view.
        this.categoryId = getIntent().getIntExtra("id", 0);
        titleTv.setText(getIntent().getStringExtra("title"));
        presenter.loadChannelTabs(this, categoryId);
    }

    private void updateFocusLinks() {
        // An id of 0 clears an explicit focus target. Down from either button goes to the movie
        // grid only while the grid is visible, and Right from the settings button goes to the back
        // button.
        settingIv.setNextFocusUpId(0);
        backIv.setNextFocusUpId(0);
        settingIv.setNextFocusDownId(rightRv.getVisibility() == View.VISIBLE ? rightRv.getId() : 0);
        backIv.setNextFocusDownId(rightRv.getVisibility() == View.VISIBLE ? rightRv.getId() : 0);
        settingIv.setNextFocusRightId(R.id.activity_search_back_iv);
        backIv.setNextFocusRightId(0);
    }

    @Override
    public void showChannelTabs(List<MovieType> channelTabs) {
        menuAdapter = new MenuAdapter();
        menuAdapter.setListener(this);
        leftRv.setAdapter(AdapterUtils.wrap(menuAdapter));
        menuAdapter.setItems(channelTabs);
        menuAdapter.notifyDataChanged();
        menuAdapter.setSelectedIndex(1);
        leftRv.setSelectedPosition(0);
        // When shouldBlockBack() is false, paging restarts and page 1 of the intent's category is
        // requested, leaving pageNumber at 2.
        if (!shouldBlockBack()) {
            hasMore = true;
            loading = false;
            pageNumber = 1;
            presenter.loadSearchPage(categoryId, pageNumber++);
        }
    }

    @OnClick({R.id.activity_search_back_iv, R.id.activity_search_setting_iv})
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.activity_search_back_iv:
                finish();
                break;
            case R.id.activity_search_setting_iv:
                startActivity(new Intent(this, SettingActivity.class));
                break;
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (FairyApplication.isPhone()) {
            setContentView(R.layout.phone_activity_second);
        } else {
            setContentView(R.layout.activity_second);
        }

        // Injection must come before attachView, and ButterKnife.bind must come before any use of
        // the bound views below.
        createViewerComponent().inject(this);
        presenter.attachView(this);
        ButterKnife.bind(this);

        settingIv.setOnFocusChangeListener(this);
        backIv.setOnFocusChangeListener(this);
        // On phone the result grid gets a 4-column GridLayoutManager here.
        if (FairyApplication.isPhone()) {
            GridLayoutManager layoutManager = new GridLayoutManager(this, 4);
            rightRv.setLayoutManager(layoutManager);
        }
        updateFocusLinks();
        // Find sends the current filter values and advances pageNumber. Focusing the filter tab
        // sets pageNumber to 1, so the first press asks for page 1 and showFilterResults then sees
        // 2.
        findTv.setOnClickListener(v -> presenter.filterMovies(selectedChannelId, selectedTypeId, selectedAreaId, selectedYear, pageNumber++));
        initFromIntent();
        rightRv.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // Both branches run the same checks and differ only in the layout manager they
                // cast to: the leanback GridLayoutManager when the grid is a
                // ZuiVerticalRecyclerView, otherwise the support GridLayoutManager.
                if (rightRv instanceof ZuiVerticalRecyclerView) {
                    com.zenvaria.support.leanback.widget.GridLayoutManager layoutManager = (com.zenvaria.support.leanback.widget.GridLayoutManager) recyclerView.getLayoutManager();
                    // 计算一共多少条数据
                    final int totalItemCount = recyclerView.getAdapter().getItemCount();

                    // The next page is requested only when scrolling has stopped, the last visible
                    // item is within 8 of the end, no request is pending and more pages exist. For
                    // example, with 40 items, position 31 returns early and position 32 triggers a
                    // load.
                    int lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition();

                    int visibleItemCount = recyclerView.getChildCount();

                    // 如果正在滑动就返回
                    if (newState != RecyclerView.SCROLL_STATE_IDLE) {
                        return;
                    }
                    // 如果小于总数-8就返回
                    if (lastVisibleItemPosition < (totalItemCount - 8)) {
                        return;
                    }
                    if (visibleItemCount <= 0) {
                        return;
                    }
                    // 如果正在加载就返回
                    if (loading) {
                        return;
                    }
                    // 如果加载到最后一页就返回
                    if (!hasMore) {
                        return;
                    }
                    // The mode is read from currentCategory's localized name, so the next page
                    // comes from the same kind of request that filled the grid.
                    if (getString(R.string.search).equals(currentCategory.getLocalizedName())) {
                        presenter.searchByKeyword(keyword, pageNumber++);
                    } else if (getString(R.string.filter).equals(currentCategory.getLocalizedName())) {
                        presenter.filterMovies(selectedChannelId, selectedTypeId, selectedAreaId, selectedYear, pageNumber++);
                    } else {
                        presenter.loadSearchPage(currentCategory.getId(), pageNumber++);
                    }
                    // Set after the request so that further idle events wait; the show results
                    // callbacks clear it.
                    loading = true;
                } else {
                    LinearLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
                    // 计算一共多少条数据
                    final int totalItemCount = recyclerView.getAdapter().getItemCount();

                    int lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition();

                    int visibleItemCount = recyclerView.getChildCount();

                    // 如果正在滑动就返回
                    if (newState != RecyclerView.SCROLL_STATE_IDLE) {
                        return;
                    }
                    // 如果小于总数-8就返回
                    if (lastVisibleItemPosition < (totalItemCount - 8)) {
                        return;
                    }
                    if (visibleItemCount <= 0) {
                        return;
                    }
                    // 如果正在加载就返回
                    if (loading) {
                        return;
                    }
                    // 如果加载到最后一页就返回
                    if (!hasMore) {
                        return;
                    }
                    if (getString(R.string.search).equals(currentCategory.getLocalizedName())) {
                        presenter.searchByKeyword(keyword, pageNumber++);
                    } else if (getString(R.string.filter).equals(currentCategory.getLocalizedName())) {
                        presenter.filterMovies(selectedChannelId, selectedTypeId, selectedAreaId, selectedYear, pageNumber++);
                    } else {
                        presenter.loadSearchPage(currentCategory.getId(), pageNumber++);
                    }
                    loading = true;
                }
            }
        });
    }

    @Override
    public void onItemFocused(MovieType channel) {
        currentCategory = channel;
        if (rightRv instanceof ZuiVerticalRecyclerView) {
            ((ZuiVerticalRecyclerView) rightRv).setGonMarginTop(0);
            ((ZuiVerticalRecyclerView) rightRv).setNumColumns(4);
        }
        // Old results are cleared at once, so the grid does not keep showing the previous category
        // while the new one loads.
        if (movieAdapter != null) {
            movieAdapter.getItems().clear();
            rightRv.getAdapter().notifyDataSetChanged();
        }
        // Filter mode: all filter values and paging are reset, the group rows are requested, and
        // the filter panel replaces the movie grid.
        if (getString(R.string.filter).equals(channel.getLocalizedName())) {
            findTv.setVisibility(View.VISIBLE);
            selectedChannelId = -1;
            selectedTypeId = -1;
            selectedAreaId = -1;
            selectedYear = -1;
            pageNumber = 1;
            hasMore = true;
            loading = false;
            presenter.loadFilterGroups(this,-1);
            rightFilterRv.setNumColumns(1);
            rightFilterRv.setVisibility(View.VISIBLE);
            rightRv.setVisibility(View.GONE);
        } else if (getString(R.string.search).equals(channel.getLocalizedName())) {
            // Search mode: paging is reset and the keyboard dialog, created once and then reused,
            // collects the keyword; the request itself starts in onTextInput.
            findTv.setVisibility(View.GONE);
            rightFilterRv.setVisibility(View.GONE);
            pageNumber = 1;
            hasMore = true;
            loading = false;
            if (keyBoardDialog == null) {
                keyBoardDialog = new KeyBoardDialog(this);
                keyBoardDialog.setListener(this);
            }
            keyBoardDialog.show();
        } else {
            // Any other category pages through its own movies from page 1.
            findTv.setVisibility(View.GONE);
            rightFilterRv.setVisibility(View.GONE);
            rightRv.setVisibility(View.VISIBLE);
            pageNumber = 1;
            hasMore = true;
            loading = false;
            presenter.loadSearchPage(channel.getId(), pageNumber++);
        }
    }

    @Override
    public void onItemFocused(MovieInfo channel, int position) {

    }

    @Override
    public void onRowItemSelected(String rowTitle, MovieType entity) {
        XLog.info("zxh", "onFilterItemSelect: "+rowTitle+",name:"+entity.getLocalizedName());
    }

    @Override
    public boolean onRightKey() {
        XLog.info("zxh", "onTypeItemRight");
        // Focus moves to the movie grid, and the key is reported as consumed.
        this.rightRv.requestFocus();
        XLog.info("zxh", "onTypeItemRight: rightRv.requestFocus()");
        return true;
    }

    @Override
    public void onTextInput(String string) {
        // A new keyword restarts paging: page 1 is requested and pageNumber becomes 2, which
        // showKeywordResults reads as a first page.
        hasMore = true;
        loading = false;
        keyword = string;
        pageNumber = 1;
        presenter.searchByKeyword(string, pageNumber++);
    }

    @Override
    public void showSearchResults(MovieListPage moviePage) {
        // Category pages and keyword results are displayed the same way.
        showKeywordResults(moviePage);
    }

    @Override
    public void showKeywordResults(MovieListPage moviePage) {
        loading = false;
        // The grid is made visible only when the total is positive; a zero total leaves its
        // visibility unchanged.
        if (moviePage.getTotalCount() > 0) {
            rightRv.setVisibility(View.VISIBLE);
        }
        if (rightRv instanceof ZuiVerticalRecyclerView) {
            ((ZuiVerticalRecyclerView) rightRv).setGonMarginTop(0);
        }
        // pageNumber equal to 2 means the page just received was page 1, so a new adapter replaces
        // the old one; later pages are appended.
        if (pageNumber == 2) {
            movieAdapter = new MovieAdapter();
            movieAdapter.setListener(this);
            movieAdapter.setItems(moviePage.getList());
            rightRv.setAdapter(AdapterUtils.wrap(movieAdapter));
        } else {
            movieAdapter.addItems(moviePage.getList());
        }
        movieAdapter.notifyDataChanged();
        updateFocusLinks();
        // For example, a total of 45 with 40 items loaded keeps hasMore true; once 45 items are
        // loaded it becomes false.
        hasMore = moviePage.getTotalCount() > movieAdapter.getItems().size() ? true : false;
    }

    @Override
    public boolean onDownBoundary() {
        return true;
    }

    @Override
    public void onLeftBoundary() {
        // Left from the first option of a filter row moves focus back to the category list.
        leftRv.requestFocus();
    }

    @Override
    public void onFilterChanged(int type, int entity) {
        // Rows with type 3 and above all write selectedYear.
        if (type == 0) {
            // type is the row index set by FilterRowViewHolder, so row 0 sets the channel, row 1
            // the type and row 2 the area.
            selectedChannelId = entity;
        } else if (type == 1) {
            selectedTypeId = entity;
        } else if (type == 2) {
            selectedAreaId = entity;
        } else {
            selectedYear = entity;
        }
    }

    @Override
    public void showFilterResults(MovieListPage moviePage) {
        // Switching from filter mode to results: the find button and the filter panel are hidden,
        // and the 4-column grid is shown.
        loading = false;
        findTv.setVisibility(View.GONE);
        if (rightRv instanceof ZuiVerticalRecyclerView) {
            ((ZuiVerticalRecyclerView) rightRv).setNumColumns(4);
        }
        rightRv.setVisibility(View.VISIBLE);
        if (rightRv instanceof ZuiVerticalRecyclerView) {
            ((ZuiVerticalRecyclerView) rightRv).setGonMarginTop(0);
        }
        rightFilterRv.setVisibility(View.GONE);
        // On the first page, focus also moves into the grid at item 0; later pages are only
        // appended.
        if (pageNumber == 2) {
            movieAdapter = new MovieAdapter();
            movieAdapter.setListener(this);
            movieAdapter.setItems(moviePage.getList());
            rightRv.setAdapter(AdapterUtils.wrap(movieAdapter));
            rightRv.requestFocus();
            if (rightRv instanceof ZuiVerticalRecyclerView) {
                ((ZuiVerticalRecyclerView) rightRv).setSelectedPosition(0);
            }
        } else {
            movieAdapter.addItems(moviePage.getList());
        }
        updateFocusLinks();
        movieAdapter.notifyDataChanged();
        hasMore = moviePage.getTotalCount() > movieAdapter.getItems().size() ? true : false;
    }

    @Override
    public void showFilterGroups(List<GroupEntity> filterItems) {
        // The row adapter is created once and reused; later calls only replace its items.
        rightFilterRv.setVisibility(View.VISIBLE);
        if (rowAdapter == null) {
            rowAdapter = new FilterRowAdapter();
            rightFilterRv.setAdapter(AdapterUtils.wrap(rowAdapter));
            rowAdapter.setListener(this);
        }
        rowAdapter.setItems(filterItems);
        // Rows from index 1 onward are notified one by one; for example, with 4 groups, rows 1, 2
        // and 3 are notified.
        for (int i = 1; filterItems.size() > i; i++) {
            rowAdapter.notifyItemChanged(i);
        }
    }

    @Override
    public void onItemClick(MovieInfo channel) {

    }

    @Override
    public void onItemLongClick(int i, MovieInfo channel) {

    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Text buttons switch between the focused and normal drawables; other views pulse in scale
        // and drop their background when unfocused.
        if (v instanceof GonTextView) {
            v.setBackgroundResource(hasFocus ? R.drawable.btn_foc : R.drawable.btn_nor);
        } else {
            AnimationUtil.pulseScale(v, hasFocus);
            v.setBackgroundResource(hasFocus ? R.drawable.btn_foc : 0);
        }
    }

    @Override
    public void onFirstRowUp() {
    }
}
