package com.zenvaria.fairy.ui.detail;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.text.Layout;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.gson.Gson;
import com.zenvaria.dal.entity.MovieInfo;
import com.zenvaria.dal.entity.MovieSource;
import com.zenvaria.dal.entity.MovieTag;
import com.zenvaria.dal.http.response.MovieDetailResponse.MovieDetailData;
import com.zenvaria.dal.prefs.SpUtils;
import com.zenvaria.fairy.ui.base.BaseActivity;
import com.zenvaria.fairy.ui.detail.adapter.EpisodeAdapter;
import com.zenvaria.fairy.ui.dialog.DiagnosticDialog;
import com.zenvaria.fairy.ui.feedback.FeedbackTarget;
import com.zenvaria.fairy.ui.history.LocalLibrary;
import com.zenvaria.fairy.ui.main.adapter.HomePosterAdapter;
import com.zenvaria.fairy.ui.player.PlayActivity;
import com.zenvaria.fairy.ui.widget.BufferingView;
import com.zenvaria.fairy.ui.widget.FavoriteFeedback;
import com.zenvaria.fairy.ui.widget.FocusRowRecyclerView;
import com.zenvaria.fairy.ui.widget.ImageViewUtils;
import com.zenvaria.fairy.ui.widget.TvPillButton;
import com.zenvaria.support.util.OperationLog;
import com.zenvaria.support.xlog.XLog;
import com.newsunshine.turbo.R;

import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.inject.Inject;

/**
 * Detail page for one movie, keyed by the "id" extra. The page paints from intent hints first,
 * then from presenter callbacks: showDetail, then showEpisodeRange and showEpisodes. D-pad focus
 * moves between regions by hand instead of by the default focus search.
 */
public class DetailActivity extends BaseActivity implements DetailContract.DetailView, EpisodeAdapter.EpisodeClickListener, HomePosterAdapter.OnItemActionListener {
    /**
     * Size of one range tab. For example, 75 episodes make 3 tabs: 1-30, 31-60 and 61-75.
     */
    private static final int EPISODES_PER_RANGE = 30;
    private static final String EPISODE_SORT_DESC_KEY = "episodeSortDesc";
    public static final String AUTO_PLAY_EXTRA = "autoPlay";
    public static final String DIRECT_TITLE_EXTRA = "directTitle";
    public static final String DIRECT_POSTER_EXTRA = "directPoster";
    public static final String TITLE_HINT_EXTRA = "titleHint";
    public static final String POSTER_HINT_EXTRA = "posterHint";
    public static final String BACKDROP_EXTRA = "backdrop";
    private static final int[] STATE_FOCUSED = {android.R.attr.state_focused};
    private static final int[] STATE_PRESSED = {android.R.attr.state_pressed};
    private static final int[] STATE_SELECTED = {android.R.attr.state_selected};
    private static final int[] STATE_NONE = new int[0];

    @Inject
    DetailPresenter presenter;

    @BindView(R.id.root)
    View rootView;
    @BindView(R.id.detail_scroll)
    ScrollView scrollView;
    @BindView(R.id.detail_info)
    View infoView;
    @BindView(R.id.detail_bg)
    ImageView bgIv;

    @BindView(R.id.activity_detail_cover_iv)
    ImageView coverIv;
    @BindView(R.id.activity_detail_title_tv)
    TextView titleTv;
    @BindView(R.id.activity_detail_play_rl)
    TvPillButton playRl;
    @BindView(R.id.activity_detail_collect_tv)
    TvPillButton collectTv;
    @BindView(R.id.activity_detail_feedback_tv)
    TvPillButton feedbackTv;

    @BindView(R.id.detail_chips)
    ViewGroup chipsLayout;
    @BindView(R.id.activity_detail_director_tv)
    TextView directorTv;
    @BindView(R.id.activity_detail_actor_tv)
    TextView actorTv;
    /** Synopsis text; the more entry appears when it overflows. */
    @BindView(R.id.activity_detail_desc_tv)
    TextView descTv;
    @BindView(R.id.detail_more_tv)
    TextView moreTv;

    @BindView(R.id.detail_episodes_block)
    View episodesBlock;
    @BindView(R.id.detail_range_scroll)
    View rangeScroll;
    @BindView(R.id.detail_range_tabs)
    ViewGroup rangeTabs;
    @BindView(R.id.detail_episodes_info)
    TextView episodesInfoTv;
    @BindView(R.id.rv)
    FocusRowRecyclerView recyclerView;
    EpisodeAdapter episodeAdapter;

    /** Related row (hidden when empty). */
    @BindView(R.id.detail_related_row)
    View relatedBlock;
    private FocusRowRecyclerView relatedRecyclerView;
    private HomePosterAdapter relatedAdapter;

    @BindView(R.id.detail_buttons)
    ViewGroup buttonsLayout;

    /** Full-screen LOADING view, ahead of any detail data. */
    @BindView(R.id.lv)
    View loadView;

    /** Cover card with a fixed width. */
    @BindView(R.id.detail_poster_frame)
    View posterFrame;

    int movieId;
    /** Backdrop URL passed in the intent. */
    private String backdropUrl;
    private String backdropKey;
    private boolean movieInfoRequested;
    private boolean autoPlayPending;
    MovieDetailData movieInfo;
    List<MovieSource> episodes;
    int currentEpIndex;
    long lastPlayTime;
    /** Overlay covering the page while auto-play is pending. */
    private BufferingView playerOverlay;
    /** Selected range tab; {@code -1} = nothing selected yet. */
    private int selectedRange = -1;
    /**
     * Episode sort order: {@code true} = descending, persisted under
     * {@link #EPISODE_SORT_DESC_KEY}.
     */
    private boolean episodesDesc;
    /** The sort toggle tab, cached for label updates. */
    private TextView sortTv;
    /** Movie name, used for titles and feedback. */
    String movieTitle;
    private DetailDescDialog synopsisDialog;

    /** First tag with a positive id, or -1. */
    private static int pickFirstSourceId(List<MovieTag> types) {
        if (types != null) {
            for (MovieTag type : types) {
                if (type != null && type.getId() > 0) {
                    return type.getId();
                }
            }
        }
        return -1;
    }

    /** Last focused button, restored when focus re-enters the button row. */
    private View lastFocusedButton;

    /**
     * Remote traversal across the whole page: vertical D-pad moves walk an
     * ordered list of the visible regions; lateral moves stay inside the
     * current region.
     */
    private boolean handleDpadKey(int keyCode) {
        int direction;
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
                direction = View.FOCUS_UP;
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                direction = View.FOCUS_DOWN;
                break;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                direction = View.FOCUS_LEFT;
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                direction = View.FOCUS_RIGHT;
                break;
            default:
                return false;
        }
        // The key is consumed while LOADING is up, so focus cannot wander over views that have no
        // data yet.
        if (loadView.getVisibility() == View.VISIBLE) {
            // LOADING holds the page
            return true;
        }
        View focused = getCurrentFocus();
        if (focused == null) {
            // With nothing focused, the framework handles the key.
            return false;
        }
        // Regions run top to bottom: more entry, buttons, range strip, episodes, related row.
        // Hidden or empty regions are left out, so vertical moves skip them.
        List<View> regions = new ArrayList<>();
        if (moreTv.getVisibility() == View.VISIBLE) {
            regions.add(moreTv);
        }
        regions.add(buttonsLayout);
        if (episodesBlock.getVisibility() == View.VISIBLE) {
            if (rangeScroll.getVisibility() == View.VISIBLE && rangeTabs.getChildCount() > 0) {
                regions.add(rangeTabs);
            }
            if (recyclerView.getItemCountSafe() > 0) {
                regions.add(recyclerView);
            }
        }
        if (relatedBlock.getVisibility() == View.VISIBLE && relatedRecyclerView.getItemCountSafe() > 0) {
            regions.add(relatedRecyclerView);
        }
        int current = -1;
        for (int i = 0; i < regions.size(); i++) {
            if (ImageViewUtils.isDescendantOf(focused, regions.get(i))) {
                current = i;
                break;
            }
        }
        // Focus outside every region falls back to the default focus search.
        if (current < 0) {
            return false;
        }
        View currentRegion = regions.get(current);
        if (direction == View.FOCUS_LEFT || direction == View.FOCUS_RIGHT) {
            // keep lateral moves inside the current region (e.g. play <-> collect)
            View next = focused.focusSearch(direction);
            // The key is consumed when the next view lies outside the region or there is none, so
            // focus stops at the region's edge. Otherwise the framework moves focus within the
            // region.
            if (next == null || !ImageViewUtils.isDescendantOf(next, currentRegion)) {
                return true;
            }
            return false;
        }
        int step = direction == View.FOCUS_DOWN ? 1 : -1;
        // Walks further when a region refuses focus, so an unfocusable region is skipped.
        for (int i = current + step; i >= 0 && i < regions.size(); i += step) {
            if (focusView(regions.get(i))) {
                return true;
            }
        }
        // Vertical keys are always consumed, even past the first or last region, so focus never
        // leaves the ordered list.
        return true;
    }

    /** Focuses a region: rows by their last position, the range strip/button row by hand. */
    private boolean focusView(View region) {
        if (region instanceof FocusRowRecyclerView) {
            // enter a row at its last focused position
            return ((FocusRowRecyclerView) region).requestFocusAtLast();
        }
        if (region == rangeTabs) {
            // With selectedRange at -1 the target is child 0, the sort button. With a single range
            // and no pills, target 1 equals the child count and wraps to 0.
            int target = selectedRange + 1; // pill children are offset by the pinned sort button
            if (target >= rangeTabs.getChildCount()) {
                target = 0;
            }
            return rangeTabs.getChildAt(Math.max(0, target)).requestFocus();
        }
        if (region == buttonsLayout) {
            // The remembered button may no longer take focus. Play is the fallback.
            if (lastFocusedButton != null && lastFocusedButton.requestFocus()) {
                return true;
            }
            return playRl.requestFocus();
        }
        return region.requestFocus();
    }

    private void readIntentExtras() {
        movieId = getIntent().getIntExtra("id", 0);
        // Read with the literal key, which matches BACKDROP_EXTRA.
        backdropUrl = getIntent().getStringExtra("backdrop");
        autoPlayPending = getIntent().getBooleanExtra(AUTO_PLAY_EXTRA, false);
        // Title and poster hints let the page paint before the detail data returns.
        String titleHint = getIntent().getStringExtra("titleHint");
        if (!TextUtils.isEmpty(titleHint) && movieInfo == null) {
            String posterHint = getIntent().getStringExtra("posterHint");
            movieTitle = titleHint;
            titleTv.setText(titleHint);
            ImageViewUtils.loadPlaceholder(coverIv, posterHint, 12);
            // Record the composite key so the same backdrop/poster arriving later doesn't redraw
            backdropKey = backdropUrl + "\n" + posterHint;
            ImageViewUtils.loadImage(bgIv, backdropUrl, posterHint);
            // With a title hint the page paints at once, so LOADING is dropped before data
            // arrives.
            loadView.setVisibility(View.GONE);
        }
        // Picks which presenter request to issue, depending on whether detail data is already
        // bound.
        if (movieInfo == null) {
            presenter.onPlayRequested(movieId);
        } else {
            presenter.onRangeSelected(movieId);
        }

    }

    /**
     * Styles and wires every static view once, before any network data arrives.
     * The page opens with a LOADING placeholder.
     */
    private void initViews() {
        // LOADING stays until a title hint, showDetail, showEpisodeRange or showEmpty hides it.
        // Until then handleDpadKey swallows the arrow keys.
        loadView.setVisibility(View.VISIBLE);

        // --- cover card -------------------------------------------------------
        posterFrame.setBackgroundDrawable(ImageViewUtils.createRoundedBackground(872415231, 14));
        posterFrame.getLayoutParams().width = ImageViewUtils.dpToPx(326);
        // --- 3 buttons --------------------------------------------------------
        playRl.setIconAndLabel(R.drawable.home_ui_ic_play, getString(R.string.detail_ui_play_now));
        // A little bigger than the secondary buttons -- it is the primary action of the page
        playRl.setSizes(32, 38, 44);
        playRl.setBold(true);
        collectTv.setSizes(30, 36, 40);
        refreshCollectButton();
        feedbackTv.setIconAndLabel(R.drawable.home_ui_ic_feedback, getString(R.string.detail_ui_feedback));
        feedbackTv.setSizes(30, 36, 40);

        // --- synopsis ---------------------------------------------------------
        moreTv.setText(getString(R.string.detail_ui_more) + " ›");
        moreTv.setBackgroundDrawable(ImageViewUtils.createSelectorDrawable(Color.TRANSPARENT));
        moreTv.setTextColor(new ColorStateList(new int[][]{STATE_FOCUSED, STATE_NONE},
                new int[]{ImageViewUtils.colorSurfaceHigh, ImageViewUtils.colorAccent}));

        // --- episodes ---------------------------------------------------------
        episodeAdapter = new EpisodeAdapter();
        episodeAdapter.setOnEpisodeClickListener(this);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.setAdapter(episodeAdapter);

        // --- related: reuses the home row layout ------------------------------
        ((TextView) relatedBlock.findViewById(R.id.home_row_title)).setText(R.string.detail_ui_related);
        relatedRecyclerView = (FocusRowRecyclerView) relatedBlock.findViewById(R.id.home_row_rv);
        relatedRecyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        relatedRecyclerView.setHasFixedSize(true);
        relatedRecyclerView.setNestedScrollingEnabled(false);
        relatedAdapter = new HomePosterAdapter();
        relatedAdapter.setShowMore(false);// Related shows no trailing more tile
        relatedAdapter.setListener(this);
        relatedRecyclerView.setAdapter(relatedAdapter);
        ViewGroup.MarginLayoutParams relatedLp = (ViewGroup.MarginLayoutParams) relatedBlock.getLayoutParams();
        relatedLp.topMargin = ImageViewUtils.dpToPx(36);
        relatedBlock.setVisibility(View.GONE);

        // Removed again in onDestroy.
        rootView.getViewTreeObserver().addOnGlobalFocusChangeListener(globalFocusListener);

        // Play receives initial focus
        playRl.requestFocus();

    }

    /**
     * Follows remote focus: scrolls the page so each freshly-focused region is
     * fully visible, and remembers the last focused button so focus re-entering
     * the button row returns to where it left off.
     */
    private final ViewTreeObserver.OnGlobalFocusChangeListener globalFocusListener = new ViewTreeObserver.OnGlobalFocusChangeListener() {
        @Override
        public void onGlobalFocusChanged(View oldFocus, View newFocus) {
            if (newFocus == null) {
                return;
            }
            if (ImageViewUtils.isDescendantOf(newFocus, buttonsLayout)) {
                lastFocusedButton = newFocus;
            }
            // Touch-driven focus does not scroll the page.
            if (newFocus.isInTouchMode()) {
                // only key-driven focus should move the page
                return;
            }
            if (ImageViewUtils.isDescendantOf(newFocus, infoView)) {
                scrollView.smoothScrollTo(0, 0);
            } else if (ImageViewUtils.isDescendantOf(newFocus, episodesBlock)) {
                scrollToView(episodesBlock);
            } else if (ImageViewUtils.isDescendantOf(newFocus, relatedBlock)) {
                scrollToView(relatedBlock);
            }
        }
    };

    /**
     * 反馈入口.
     */
    private void openFeedback() {
        // 反馈内容带上当前片名与上次看到的集数
        int source = episodes == null ? 0 : episodes.size();

        String fbPosition = null;
        if (source > 1) {
            // Clamps the stored episode index into 0..count-1. For example, stored 7 with 5
            // episodes gives 4, labelled "第 5 集". No position is added for a single episode.
            int last = Math.max(0, Math.min(source - 1, SpUtils.getInstance().getIntOr("requestHeartBeatEpIndex" + movieId, 0)));
            fbPosition = "第 " + (last + 1) + " 集";
        }
        DiagnosticDialog.showExportDialog(this, "详情页 · " + (movieTitle != null ? movieTitle : "") + (fbPosition != null ? " · 上次看到" + fbPosition : ""));
    }

    /**
     * The play button: resumes the last watched episode, or starts with the
     * first one when there is no record.
     */
    private void resumeOrPlay() {
        if (episodes == null || episodes.isEmpty()) {
            // No episodes yet: play once they arrive
            autoPlayPending = true;
            return;
        }
        int resume = findResumeEpIndex();
        // Without a resume record the first list entry, index 0, is played.
        onEpisodeClick(resume >= 0 ? resume : 0);
    }

    /**
     * Adds the title and poster hints the detail page shows before its data loads.
     */
    public static void putMovieExtras(Intent intent, MovieInfo r) {
        if (r == null) return;
        intent.putExtra("titleHint", r.getLocalizedName());
        intent.putExtra("posterHint", r.getLogoUrl());
    }

    /**
     * @return 1-based "from-to" label of a range tab, in the current list order
     */
    private String rangeLabel(int rangeIndex, int total) {
        // Both ends pass through toListPosition, so labels follow the current sort order. In
        // ascending order, range 2 of 75 episodes gives "61-75".
        int from = episodeAdapter.toListPosition(rangeIndex * EPISODES_PER_RANGE) + 1;
        int to = episodeAdapter.toListPosition(Math.min(total, (rangeIndex + 1) * EPISODES_PER_RANGE) - 1) + 1;
        return from + "-" + to;

    }

    /**
     * Updates the play button label, the selected episode and the episode info line.
     */
    private void refreshPlayButton() {
        // Requires a non-null episode list. Every caller checks or sets it first.
        int total = episodes.size();
        int resume = findResumeEpIndex();
        if (resume >= 0) {
            // The stored value is in seconds. onEpisodeClick converts it to milliseconds.
            int secs = SpUtils.getInstance().getIntOr("requestHeartBeat" + movieId, 0);
            String label = total > 1
                    ? episodeLabel(resume) + " " + ImageViewUtils.formatDuration(secs)
                    : ImageViewUtils.formatDuration(secs);
            playRl.setLabel(getString(R.string.detail_ui_resume, label));
        } else {
            playRl.setLabel(getString(R.string.detail_ui_play_now));
        }
        // A value of -1 marks no episode as selected.
        episodeAdapter.setSelectedIndex(resume);
        String count = getString(R.string.detail_ui_episode_count, total);
        if (resume >= 0 && total > 1) {
            count += "  ·  " + getString(R.string.detail_ui_last_watched, episodeLabel(resume));
        }
        episodesInfoTv.setText(count);
    }

    /**
     * @return target episode index; -1 indicates no history / beyond the current source scope
     */
    private int findResumeEpIndex() {
        if (episodes == null || episodes.isEmpty()) {
            return -1;
        }
        int lastTime = SpUtils.getInstance().getIntOr("requestHeartBeat" + movieId, 0);
        int lastEpi = SpUtils.getInstance().getIntOr("requestHeartBeatEpIndex" + movieId, 0);
        // Resume needs a positive stored time and an index inside the current list. For example,
        // stored index 12 with 10 episodes gives -1.
        if (lastTime <= 0 || lastEpi < 0 || lastEpi >= episodes.size()) {
            return -1;
        }
        return lastEpi;
    }

    private void scrollToView(View target) {
        int y = ImageViewUtils.getOffsetTopWithin(target, (ViewGroup) scrollView.getChildAt(0));
        // Scrolls until the block's bottom plus a 40dp margin meets the viewport's bottom, clamped
        // at 0. For example, y 900, height 300, margin 60px and viewport 1080 give 180.
        int max = Math.max(0, y + target.getHeight() +ImageViewUtils.dpToPx(40) - scrollView.getHeight());
        scrollView.smoothScrollTo(0, max);
    }

    private void selectRange(int rangeIndex) {
        if (episodes == null) {
            return;
        }
        int total = episodes.size();
        // Ceiling division: 30 gives 1, 31 gives 2, 75 gives 3.
        int rangeCount = (total + EPISODES_PER_RANGE - 1) / EPISODES_PER_RANGE;
        // Clamped into range. An empty list yields rangeCount 0 and the index ends at 0.
        rangeIndex = Math.max(0, Math.min(rangeIndex, rangeCount - 1));
        // Child 0 of rangeTabs is the pinned sort button
        for (int i = 1; i < rangeTabs.getChildCount(); i++) {
            rangeTabs.getChildAt(i).setSelected(i - 1 == rangeIndex);
        }
        // Skips the window reset for the current range. Callers that must rebuild set
        // selectedRange to -1 first.
        if (rangeIndex == selectedRange) {
            return;
        }
        selectedRange = rangeIndex;
        int offset = rangeIndex * EPISODES_PER_RANGE;
        episodeAdapter.setWindow(offset, Math.min(total, offset + EPISODES_PER_RANGE));
        // Focus the last watched episode when it lies inside this range, else the first
        int relative = 0;
        int lastEpi = findResumeEpIndex();
        int abs = lastEpi >= 0 ? findEpisodePosition(lastEpi) : -1;
        // The resume position counts only when it falls inside this range's 30 slots. Otherwise
        // the row starts at 0.
        if (abs >= offset && abs < offset + EPISODES_PER_RANGE) {
            relative = abs - offset;
        }
        // The position is relative to the window, not to the full list.
        recyclerView.setLastFocusedPosition(relative);
        recyclerView.scrollToPosition(relative);
    }

    /**
     * Binds a metadata row: blank values hide the row.
     */
    private void bindOptionalText(TextView view, int labelRes, String value) {
        // Null, empty and whitespace-only values all hide the row.
        if (TextUtils.isEmpty(value) || TextUtils.isEmpty(value.trim())) {
            view.setVisibility(View.GONE);
            return;
        }
        view.setVisibility(View.VISIBLE);
        view.setText(getString(labelRes, value.trim()));
    }

    /**
     * Builds the range tab strip for a fully loaded series.
     */
    private void buildRangeTabs() {
        int total = episodes.size();
        // The sort order is a persisted preference shared by all detail pages.
        episodesDesc = SpUtils.getInstance().getBooleanOr(EPISODE_SORT_DESC_KEY, false);
        episodeAdapter.setReversed(episodesDesc);
        episodeAdapter.setEpisodes(episodes);
        // Reset so the selectRange call below never returns early.
        selectedRange = -1;
        rangeTabs.removeAllViews();
        // A single episode hides the whole block. Playing it goes through the play button.
        if (total <= 1) {
            episodesBlock.setVisibility(View.GONE);
            // No range strip: the window covers everything
            episodeAdapter.setWindow(0, total);
            return;
        }
        episodesBlock.setVisibility(View.VISIBLE);
        // The sort toggle leads the strip; the range pills follow.
        sortTv = createSortTab();
        rangeTabs.addView(sortTv);
        int rangeCount = (total + EPISODES_PER_RANGE - 1) / EPISODES_PER_RANGE;
        // With only one range no pills are added, and the strip holds just the sort toggle.
        if (rangeCount > 1) {
            for (int i = 0; i < rangeCount; i++) {
                rangeTabs.addView(createRangeTab(i, total));
            }
        }
        rangeScroll.setVisibility(View.VISIBLE);
        int resumeEpisodeIndex = findResumeEpIndex();
        // Dividing the list position by the range size gives the tab. For example, position 45
        // falls in range 1, "31-60".
        selectRange(resumeEpisodeIndex >= 0 ? findEpisodePosition(resumeEpisodeIndex) / EPISODES_PER_RANGE : 0);
    }

    /**
     * The full synopsis overlay.
     */
    private void showSynopsis() {
        if (movieInfo == null) {
            return;
        }
        String desc = movieInfo.getDesc();
        if (TextUtils.isEmpty(desc) || TextUtils.isEmpty(desc.trim())) {
            return;
        }
        // At most one synopsis dialog is open at a time.
        if (synopsisDialog != null && synopsisDialog.isShowing()) {
            return;
        }
        synopsisDialog = new DetailDescDialog(this, (movieTitle != null ? movieTitle + "  ·  " : "") + getString(R.string.detail_ui_synopsis), desc.trim());
        synopsisDialog.show();
    }

    /**
     * Covers the page with a full-screen overlay showing the handed-over
     * title and poster while auto-play is pending.
     */
    private void showDirectPreview() {
        playerOverlay = new BufferingView(this);
        // The overlay must own the touch stream while it is up.
        playerOverlay.setClickable(true);
        ((ViewGroup) findViewById(android.R.id.content)).addView(playerOverlay, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Poster fallback order: direct poster, backdrop, poster hint. Title fallback order:
        // direct title, title hint.
        String poster = getIntent().getStringExtra(DIRECT_POSTER_EXTRA);
        if (TextUtils.isEmpty(poster)) {
            poster = backdropUrl;
        }
        if (TextUtils.isEmpty(poster)) {
            poster = getIntent().getStringExtra("posterHint");
        }
        String preTitle = getIntent().getStringExtra(DIRECT_TITLE_EXTRA);
        if (TextUtils.isEmpty(preTitle)) {
            preTitle = getIntent().getStringExtra("titleHint");
        }
        playerOverlay.setData(0, preTitle, null, poster, null);
    }

    /**
     * Flips the sort order and persists the preference. Range pills are
     * re-cut around the <em>same</em> episode in the new numbering.
     */
    private void toggleSortOrder() {
        // No toggle is possible with one episode or fewer; buildRangeTabs creates no sort tab
        // then.
        if (episodes == null || episodes.size() <= 1) {
            return;
        }
        episodesDesc = !episodesDesc;
        SpUtils.getInstance().putBoolean(EPISODE_SORT_DESC_KEY, episodesDesc);
        int total = episodes.size();
        episodeAdapter.setReversed(episodesDesc);
        updateSortLabel(sortTv);
        int rangeCount = (total + EPISODES_PER_RANGE - 1) / EPISODES_PER_RANGE;
        if (rangeCount > 1) {
            for (int i = 0; i < rangeCount; i++) {
                ((TextView) rangeTabs.getChildAt(i + 1)).setText(rangeLabel(i, total));
            }
        }
        // Rebuild the selection + window + focus in the new numbering.
        // (selectRange returns early when the index is unchanged, so reset it.)
        selectedRange = -1;
        int resume = findResumeEpIndex();
        // Reselects the range that holds the same resume episode under its new list position.
        selectRange(resume >= 0 ? findEpisodePosition(resume) / EPISODES_PER_RANGE : 0);
    }

    /**
     * Re-skins the collect pill to the saved/unsaved state (star outline /
     * filled).
     */
    private void refreshCollectButton() {
        // No detail data yet shows the unsaved state.
        boolean saved = movieInfo != null && movieInfo.isMarked();
        collectTv.setIcon(saved ? R.drawable.home_ui_ic_star : R.drawable.home_ui_ic_star_outline);
        collectTv.setLabel(getString(saved ? R.string.detail_ui_favorited : R.string.detail_ui_favorite));
        // A saved movie's star lights up in the accent.
        collectTv.setNormalIconColor(saved ? ImageViewUtils.colorAccent : Color.WHITE);
    }

    private TextView createSortTab() {
        TextView tab = (TextView) getLayoutInflater().inflate(R.layout.view_detail_range_tab, rangeTabs, false);
        updateSortLabel(tab);
        StateListDrawable bg = new StateListDrawable();
        bg.addState(STATE_FOCUSED, ImageViewUtils.createRoundedBackground(ImageViewUtils.colorAccent, 200));
        bg.addState(STATE_PRESSED, ImageViewUtils.createRoundedBackground(872415231, 200));
        // No selected state: the sort order is a persisted preference, not a selection.
        bg.addState(STATE_NONE, ImageViewUtils.createStrokedBackground(352321535, 1728053247, 2, 200));
        tab.setBackgroundDrawable(bg);
        tab.setTextColor(new ColorStateList(new int[][]{STATE_FOCUSED, STATE_NONE},
                new int[]{ImageViewUtils.colorSurfaceHigh, Color.WHITE}));
        tab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleSortOrder();
            }
        });
        return tab;
    }

    /**
     * Sets the sort pill's label for the current sort order.
     */
    private void updateSortLabel(TextView tab) {
        tab.setText(getString(episodesDesc ? R.string.detail_sort_desc : R.string.detail_sort_asc));
    }

    private void addChip(String content, boolean emphasized) {
        if (TextUtils.isEmpty(content) || TextUtils.isEmpty(content.trim())) {
            return;
        }
        TextView chip = (TextView) getLayoutInflater().inflate(R.layout.view_detail_chip, chipsLayout, false);
        chip.setText(content.trim());
        if (emphasized) {
            chip.setTextColor(ImageViewUtils.colorAccent);
            chip.setBackgroundDrawable(ImageViewUtils.createRoundedBackground(787858513, 10));
        } else {
            chip.setBackgroundDrawable(ImageViewUtils.createRoundedBackground(704643071, 10));
        }
        chipsLayout.addView(chip);
    }

    /**
     * Binds the synopsis and reveals the more entry only when the text overflows.
     */
    private void bindDescription(String synopsis) {
        // Whitespace-only counts as empty and shows the no-description text.
        boolean empty = TextUtils.isEmpty(synopsis) || TextUtils.isEmpty(synopsis.trim());
        descTv.setText(empty ? getString(R.string.detail_ui_no_desc) : synopsis.trim());
        // Blank synopses are not clickable: there is nothing to open
        descTv.setClickable(!empty);
        moreTv.setVisibility(View.GONE);
        if (empty) {
            return;
        }
        // Posted so the check runs after layout. A null layout leaves the more entry hidden.
        descTv.post(new Runnable() {
            @Override
            public void run() {
                Layout layout = descTv.getLayout();
                if (layout == null) {
                    return;
                }
                // Overflow means more lines than maxLines, or an ellipsis on the last laid-out
                // line.
                boolean overflow = layout.getLineCount() > descTv.getMaxLines() || (layout.getLineCount() > 0 && layout.getEllipsisCount(layout.getLineCount() - 1) > 0);
                moreTv.setVisibility(overflow ? View.VISIBLE : View.GONE);
            }
        });
    }

    /**
     * Binds the metadata chips (year / region / type / tags / score).
     */
    private void bindChips(MovieDetailData detail) {
        chipsLayout.removeAllViews();
        // A year or score of zero or below adds no chip. addChip drops blank strings itself.
        if (detail.getYear() > 0) {
            addChip(String.valueOf(detail.getYear()), false);
        }
        addChip(detail.getArea(), false);
        addChip(joinSourceNames(detail.getTypeList()), false);
        addChip(detail.getTagIds(), false);
        if (detail.getScore() > 0) {
            // Locale.US keeps a dot as the decimal mark. For example, 7.86 becomes "★ 7.9".
            addChip("★ " + String.format(Locale.US, "%.1f", detail.getScore()), true);
        }
        // The chip row hides when every field was blank.
        chipsLayout.setVisibility(chipsLayout.getChildCount() > 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Builds the range tab with its states (focus fill / pressed / selected /
     * default).
     */
    private View createRangeTab(final int rangeIndex, final int total) {
        TextView tab = (TextView) getLayoutInflater().inflate(R.layout.view_detail_range_tab, rangeTabs, false);
        tab.setText(rangeLabel(rangeIndex, total));
        StateListDrawable bg = new StateListDrawable();
        bg.addState(STATE_FOCUSED, ImageViewUtils.createRoundedBackground(ImageViewUtils.colorAccent, 200));
        bg.addState(STATE_PRESSED, ImageViewUtils.createRoundedBackground(872415231, 200));
        bg.addState(STATE_SELECTED, ImageViewUtils.createStrokedBackground(653640785, ImageViewUtils.colorAccent, 2, 200));
        bg.addState(STATE_NONE, ImageViewUtils.createRoundedBackground(704643071, 200));
        tab.setBackgroundDrawable(bg);
        tab.setTextColor(new ColorStateList(new int[][]{STATE_FOCUSED, STATE_SELECTED, STATE_NONE},
                new int[]{ImageViewUtils.colorSurfaceHigh, ImageViewUtils.colorAccent, Color.WHITE}));
        tab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectRange(rangeIndex);
            }
        });
        // Focus moving onto a range tab switches to that segment immediately.
        tab.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    selectRange(rangeIndex);
                }
            }
        });
        return tab;
    }

    /**
     * @return the position of an absolute episode index in the adapter list (which may be reversed)
     */
    private int findEpisodePosition(int episodeIndex) {
        return episodeAdapter.toListPosition(episodeIndex);
    }

    /**
     * Removes the preview overlay and cancels the pending auto-play.
     */
    private void removePlayerOverlay() {
        if (playerOverlay == null) {
            return;
        }
        // Clears autoPlayPending too, so no later callback starts playback.
        ViewGroup parent = (ViewGroup) playerOverlay.getParent();
        if (parent != null) {
            parent.removeView(playerOverlay);
        }
        playerOverlay = null;
        autoPlayPending = false;
    }

    /**
     * Numeric names gain the unit word ("3" -> "第 3 集"); other names stay.
     */
    private String episodeLabel(int episodeIndex) {
        MovieSource source = episodes.get(episodeIndex);
        String name = source == null ? null : source.getSelectionName();
        // A blank name falls back to the 1-based index, so index 4 becomes "5".
        if (TextUtils.isEmpty(name)) {
            name = String.valueOf(episodeIndex + 1);
        }
        return ImageViewUtils.isNumeric(name) ? getString(R.string.home_ui_episode_num, name) : name;
    }

    /**
     * Resolves the feedback category for the player that will be opened.
     */
    private String buildFeedbackCategory() {
        int episodeCount = episodes == null ? 0 : episodes.size();
        if (movieInfo == null) {
            return FeedbackTarget.resolveCategory(-1, null, episodeCount);
        }
        return FeedbackTarget.resolveCategory(movieInfo.getChannelId(),
                joinSourceNames(movieInfo.getTypeList()), episodeCount);
    }

    public String joinSourceNames(List<MovieTag> types) {
        if (types == null) {
            return "";
        }
        StringBuilder result = new StringBuilder();
        for (MovieTag type : types) {
            // Null tags and blank names are skipped. Names join with "/", so "Drama" and "Crime"
            // give "Drama/Crime". A null list gives "".
            if (type == null || TextUtils.isEmpty(type.getLocalizedName())) {
                continue;
            }
            if (result.length() > 0) {
                result.append("/");
            }
            result.append(type.getLocalizedName());
        }
        return result.toString();
    }

    @Override
    public void onMoreClicked(HomePosterAdapter adapter) {
        // no more tile
    }

    @Override
    public void onItemFocused(HomePosterAdapter adapter, int position) {
    }

    @Override
    public void onItemClicked(HomePosterAdapter adapter, int position) {
        MovieInfo r = adapter.getEntity(position);
        if (r == null) {
            return;
        }
        // Open the recommended title in a new detail page
        Intent intent = new Intent(this, DetailActivity.class);
        intent.putExtra("id", r.getId());
        intent.putExtra("backdrop", r.getLogoUrl2());
        putMovieExtras(intent, r);
        startActivity(intent);
    }

    @OnClick({R.id.activity_detail_play_rl, R.id.activity_detail_collect_tv,
            R.id.activity_detail_feedback_tv, R.id.activity_detail_desc_tv, R.id.detail_more_tv})
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.activity_detail_play_rl:
                resumeOrPlay();
                break;
            case R.id.activity_detail_collect_tv:
                if (movieInfo != null) {
                    // The button flips before the server answers. The presenter receives the
                    // previous state, and the local library mirrors the new one.
                    boolean wasSaved = movieInfo.isMarked();
                    boolean saved = !wasSaved;
                    movieInfo.setMarked(saved);
                    refreshCollectButton();
                    presenter.onFavoriteChanged(movieId, wasSaved);
                    FavoriteFeedback feedback = FavoriteFeedback.obtain(getWindow());
                    if (feedback != null) {
                        feedback.show(saved, movieTitle, null, movieInfo.getLogoUrl(), getString(wasSaved ? R.string.fav_removed_hint_click : R.string.fav_added_hint_vod));
                    }
                    if (saved) {
                        LocalLibrary.addFavorite(LocalLibrary.createMovie(movieId, movieInfo));
                    } else {
                        LocalLibrary.removeFavorite(movieId);
                    }
                }
                break;
            case R.id.activity_detail_feedback_tv:
                openFeedback();
                break;
            case R.id.activity_detail_desc_tv:
            case R.id.detail_more_tv:
                showSynopsis();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(@NonNull Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail);
        // Injection must precede attachView. bind must precede initViews, which styles the bound
        // views.
        createViewerComponent().inject(this);
        presenter.attachView(this);
        ButterKnife.bind(this);
        initViews();
        // Runs after initViews, because it hides the LOADING view that initViews shows. The
        // overlay comes last so it sits on top.
        readIntentExtras();
        if (autoPlayPending) {
            showDirectPreview();
        }
    }

    @Override
    protected void onDestroy() {
        // The dialog is dismissed before the window goes away.
        if (synopsisDialog != null && synopsisDialog.isShowing()) {
            synopsisDialog.dismiss();
        }
        ViewTreeObserver observer = rootView.getViewTreeObserver();
        // Removing a listener from a dead observer throws, hence the check.
        if (observer.isAlive()) {
            observer.removeOnGlobalFocusChangeListener(globalFocusListener);
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Playback progress may have changed while away; refresh the play state
        if (episodes != null && !episodes.isEmpty()) {
            refreshPlayButton();
        }
    }

    /**
     * Intercepts D-pad keys at dispatch level and moves focus between the
     * page's regions by hand; unconsumed keys pass through to super.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        OperationLog.onKeyEvent(event);

        // Only key-down moves focus. Key-up and every other key go to super.
        if (event.getAction() == KeyEvent.ACTION_DOWN && handleDpadKey(event.getKeyCode())) {
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void showDetail(MovieDetailData detail) {
        if (detail == null) {
            return;
        }
        XLog.info("xRequest ", "onRequestMovieInfo：" + detail.toString());
        movieInfo = detail;
        loadView.setVisibility(View.GONE);
        // A locally saved favorite marks the movie even when the remote state doesn't
        if (!detail.isMarked() && LocalLibrary.isFavorite(movieId)) {
            detail.setMarked(true);
        }
        movieTitle = detail.getName();
        titleTv.setText(movieTitle != null ? movieTitle : "");
        // Update the overlay with the loaded title unless the intent fixed one
        if (playerOverlay != null && !TextUtils.isEmpty(movieTitle)
                && TextUtils.isEmpty(getIntent().getStringExtra(DIRECT_TITLE_EXTRA))) {
            // Prefer the backdrop, then the poster
            String overlayPoster = detail.getLogoUrl2();
            if (TextUtils.isEmpty(overlayPoster)) {
                overlayPoster = detail.getLogoUrl();
            }
            playerOverlay.setData(0, movieTitle, null, overlayPoster, null);
        }
        ImageViewUtils.loadPlaceholder(coverIv, detail.getLogoUrl(), 12);
        String bgUrl = detail.getLogoUrl2();
        if (TextUtils.isEmpty(bgUrl)) {
            bgUrl = backdropUrl;
        }
        // Only redraw the backdrop when the URLs changed
        String nextKey = bgUrl + "\n" + detail.getLogoUrl();
        // The backdrop loads again only when the backdrop/poster pair differs from the last load,
        // including the hint load.
        if (!nextKey.equals(backdropKey)) {
            backdropKey = nextKey;
            ImageViewUtils.loadImage(bgIv, bgUrl, detail.getLogoUrl());
        }
        // metadata rows: blank fields are hidden
        bindChips(detail);
        bindOptionalText(directorTv, R.string.detail_ui_director, detail.getDirector());
        bindOptionalText(actorTv, R.string.detail_ui_actor, detail.getStaror());
        bindDescription(detail.getDesc());
        refreshCollectButton();
        // Focus moves to play only when nothing holds focus, so a user's position is kept.
        if (getCurrentFocus() == null) {
            playRl.requestFocus();
        }
        // Later showDetail calls rebind the views but do not repeat this request.
        if (!movieInfoRequested) {
            // Requested only once per page
            movieInfoRequested = true;
            // The tag id is -1 when no tag has a positive id.
            presenter.onEpisodeSelected(detail.getChannelId(), pickFirstSourceId(detail.getTypeList()), movieId);
        }
    }

    @Override
    public void showEpisodes(List<MovieInfo> movies) {
        relatedAdapter.setEntitiesLimited(movies, 0);
        // The row shows only when the adapter kept at least one entry.
        relatedBlock.setVisibility(relatedAdapter.getEntityCount() > 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void showEpisodeRange(List<MovieSource> fullRange, boolean ready) {
        loadView.setVisibility(View.GONE);
        // An empty result keeps previously loaded episodes. The block hides only when none exist,
        // and the overlay closes only when ready is false.
        if (fullRange == null || fullRange.isEmpty()) {
            if (episodes == null || episodes.isEmpty()) {
                episodesBlock.setVisibility(View.GONE);
                if (!ready) {
                    removePlayerOverlay();
                }
            }
            return;
        }
        // Rebuild the range strip only when the episode count changed
        List<MovieSource> previous = episodes;
        // The strip is rebuilt only when the count changes. Same-size data just replaces the
        // adapter contents and keeps the current tab.
        boolean countChanged = previous == null || previous.size() != fullRange.size();
        // Copied, so later changes to the caller's list do not reach the adapter.
        episodes = new ArrayList<>(fullRange);
        if (countChanged) {
            buildRangeTabs();
        } else {
            episodeAdapter.setEpisodes(episodes);
        }
        refreshPlayButton();
        // A pending auto-play starts once here and only when ready is false.
        if (autoPlayPending && !ready) {
            autoPlayPending = false;
            resumeOrPlay();
        }
    }

    // --- state overlays ------------------------------------------------------

    @Override
    public void showEmpty() {
        loadView.setVisibility(View.GONE);
        // Pending playback continues when episodes already exist. Otherwise the overlay is removed
        // and auto-play is dropped.
        if (autoPlayPending && episodes != null && !episodes.isEmpty()) {
            // The episodes are here: continue the pending playback
            autoPlayPending = false;
            resumeOrPlay();
            return;
        }
        removePlayerOverlay();
    }

    /**
     * 开始播放。
     */
    @Override
    public void onEpisodeClick(int position) {
        // Indexes outside the list do nothing.
        if (episodes == null || position < 0 || position >= episodes.size()) {
            return;
        }
        autoPlayPending = false;
        // Playback counts as viewing history
        if (movieInfo != null) {
            LocalLibrary.addHistory(LocalLibrary.createMovie(movieId, movieInfo));
        }
        lastPlayTime = SpUtils.getInstance().getIntOr("requestHeartBeat" + movieId, 0);
        currentEpIndex = SpUtils.getInstance().getIntOr("requestHeartBeatEpIndex" + movieId, 0);

        Intent intent = new Intent(this, PlayActivity.class);
        intent.putExtra("source", new Gson().toJson(episodes));
        // Resume time applies only when the clicked index is the stored one, and is converted from
        // seconds to milliseconds: 95 becomes 95000. Any other episode starts at 0.
        if (position == currentEpIndex) {
            intent.putExtra("lasttime", lastPlayTime * 1000L); //Convert to millisecond
        } else {
            intent.putExtra("lasttime", 0L);
        }
        currentEpIndex = position;
        intent.putExtra("epIndex", position);
        intent.putExtra("title", movieTitle);
        if (movieInfo != null) {
            String backdrop = movieInfo.getLogoUrl2();
            intent.putExtra("poster", backdrop != null && !backdrop.trim().isEmpty() ? backdrop : movieInfo.getLogoUrl());
        }
        // Subtitles: the episode's own subtitles first, the movie's as fallback
        String fbSubs = movieInfo == null ? null : movieInfo.getSubtitles();
        String epSubs = episodes.get(position) == null ? null : episodes.get(position).getSubtitles();
        // The episode's own subtitles are used when not blank, otherwise the movie's.
        // subtitlesDefault always carries the movie's.
        intent.putExtra("subtitles", epSubs != null && epSubs.trim().length() > 0 ? epSubs : fbSubs);
        intent.putExtra("subtitlesDefault", fbSubs);
        // Feedback category and area for the player's feedback
        intent.putExtra("fbCategory", buildFeedbackCategory());
        if (movieInfo != null) {
            intent.putExtra("fbArea", movieInfo.getAreaCn());
        }
        startActivity(intent);
        // With the preview overlay up, the player replaces this page
        if (playerOverlay != null) {
            finish();
            overridePendingTransition(0, 0);
        }
        XLog.info("dev", "lastimttttte:" + lastPlayTime + ",epIndex:" + currentEpIndex);
    }
}
