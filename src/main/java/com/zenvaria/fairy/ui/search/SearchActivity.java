/*
 * Runs a TV-style search screen with three parts: a D-pad on-screen keyboard, chips for recent
 * searches, and a poster grid. The grid shows recommended items while the query is empty and paged
 * search results once text is entered. Text from the on-screen keys, hardware keys, chips or the
 * phone input server all reaches onQueryChanged. That method debounces through the main handler
 * and then calls runSearch, which increments searchSeq and asks the presenter for page 1.
 * showSearchResult drops any response whose sequence number is no longer current. Later pages load
 * when focus or scrolling nears the grid's bottom, guarded by loading and hasMore. Recent queries
 * are kept in preferences as one newline-joined string, most recent first, capped at ten on save.
 */
package com.zenvaria.fairy.ui.search;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.zenvaria.dal.entity.MovieInfo;
import com.zenvaria.dal.entity.MovieListPage;
import com.zenvaria.dal.prefs.SpUtils;
import com.zenvaria.fairy.application.FairyApplication;
import com.zenvaria.fairy.ui.base.BaseActivity;
import com.zenvaria.fairy.ui.detail.DetailActivity;
import com.zenvaria.fairy.ui.filter.FilterActivity;
import com.zenvaria.fairy.ui.main.adapter.HomePosterAdapter;
import com.zenvaria.fairy.ui.widget.FocusRowRecyclerView;
import com.zenvaria.fairy.ui.widget.ImageViewUtils;
import com.zenvaria.fairy.ui.widget.TvPillButton;
import com.zenvaria.fairy.util.PhoneInputServer;
import com.zenvaria.support.util.OperationLog;
import com.zenvaria.support.util.ToastCompat;
import com.newsunshine.turbo.R;

import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.inject.Inject;

public class SearchActivity extends BaseActivity implements
        SearchContract.View2, HomePosterAdapter.OnItemActionListener {

    /**
     * Preference key whose value is all recent searches in one string, separated by newlines.
     */
    private static final String RECENT_PREF_KEY = "search2_recent";
    /**
     * saveRecentSearch trims the list to this many entries, dropping the oldest from the end.
     */
    private static final int    MAX_RECENT      = 10;
    /**
     * Each edit cancels the pending search and reposts it, so a search runs only after typing
     * pauses this long.
     */
    private static final long   SEARCH_DELAY_MS = 400;
    /**
     * The 36 characters split into six full rows of KEYS_PER_ROW, so every row ends on a key that
     * is recorded in rowEndViews.
     */
    private static final String KEYBOARD_CHARS  = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
    private static final int    KEYS_PER_ROW    = 6;
    /**
     * buildKeyboard derives key widths from this width so the keys fill the left panel that
     * setupViews resizes to match.
     */
    private static final int    LEFT_PANEL_WIDTH_DP = 600;
    private static final int    KEY_GAP_DP      = 10;
    private static final int    KEY_HEIGHT_DP   = 68;

    @Inject SearchPresenter presenter;

    @BindView(R.id.root)                 View               rootView;
    @BindView(R.id.search2_left)         View               leftPanel;
    @BindView(R.id.search2_filter_btn)   TvPillButton       filterBtn;
    @BindView(R.id.search2_input)        EditText           input;
    @BindView(R.id.search2_keyboard)     LinearLayout       keyboard;
    @BindView(R.id.search2_recent_block) View               recentBlock;
    @BindView(R.id.search2_recent_chips) LinearLayout       recentChips;
    @BindView(R.id.search2_section_title) TextView          sectionTitle;

    @BindView(R.id.search2_grid)         FocusRowRecyclerView grid;
    @BindView(R.id.search2_message)      TextView           messageTv;

    /**
     * Main-looper handler for debounced searches and the delayed soft-keyboard retry; onDestroy
     * clears everything posted to it.
     */
    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    /**
     * onQueryChanged posts this with SEARCH_DELAY_MS and removes it on every change, which
     * produces the debounce.
     */
    private final Runnable searchRunnable = new Runnable() {
        @Override public void run() {
            runSearch();
        }
    };

    private HomePosterAdapter adapter;
    /**
     * Created only in buildPhonePanel, when FairyApplication.isPhone() is false; otherwise it
     * stays null, so onStart and onStop check it first.
     */
    private PhoneInputServer  phoneRemote;
    private View              phonePanel;
    private ImageView         qrImage;
    private View              qrContainer;
    private TextView          phoneSubTitle;
    private TextView          phoneStatus;
    /**
     * URL currently encoded in the QR image; lets refreshPhoneQr skip rebuilding the bitmap when
     * start() returns the same URL again.
     */
    private String            lastPhoneUrl;
    /**
     * Trimmed input text as last accepted by onQueryChanged; empty means the hot list is showing.
     */
    private String            query          = "";
    /**
     * Incremented for every new search and whenever the query is cleared, then passed to the
     * presenter; showSearchResult compares it to drop late responses.
     */
    private int               searchSeq;
    /**
     * Page of the last applied result; loadNextPage requests currentPage + 1.
     */
    private int               currentPage;
    private int               totalCount;
    /**
     * True while a page request is in flight, so the focus and scroll triggers cannot send
     * duplicate requests.
     */
    private boolean           loading;
    /**
     * True only when the last page added items and fewer than totalCount are held.
     */
    private boolean           hasMore;
    /**
     * Last keyboard key that had focus; focusKeyboard returns to it when D-pad left leaves the
     * grid or the chips.
     */
    private View              lastFocusedKey;

    /**
     * showRecommend replaces this list rather than changing it; the grid shows it whenever the
     * query is empty.
     */
    private List<MovieInfo>   hotItems       = new ArrayList<>();
    /**
     * Accumulates results across pages; page 1 clears it first.
     */
    private final List<MovieInfo> resultItems = new ArrayList<>();

    /**
     * Rightmost key of each keyboard row; D-pad right from one of these jumps to the results or
     * the recent chips.
     */
    private final List<View> rowEndViews = new ArrayList<>();
    /**
     * The clear, delete and IME keys of the bottom row; D-pad down from them is consumed so focus
     * stays on the keyboard.
     */
    private final List<View> actionViews = new ArrayList<>();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search2);
        // Injection must come before attachView because the presenter field is filled by it.
        createViewerComponent().inject(this);
        presenter.attachView(this);
        // Binding must precede setupViews, which uses every bound view.
        ButterKnife.bind(this);
        setupViews();
        // Shows the hot section at once, with a loading message while hotItems is empty, until
        // showRecommend delivers data.
        showHotItems();
        presenter.loadRecommend();
    }

    @Override
    protected void onDestroy() {
        // Drops any pending debounced search or IME retry so none runs after the activity is
        // destroyed.
        uiHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clicking a poster saves the query before DetailActivity opens, so the chips are rebuilt
        // on return whenever the hot list is showing.
        if (query.length() == 0) refreshRecentChips();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Starts the phone input server each time the screen becomes visible; onStop stops it.
        refreshPhoneQr();
    }

    @Override
    protected void onStop() {
        if (phoneRemote != null) phoneRemote.stop();
        super.onStop();
    }

    @Override
    public boolean dispatchKeyEvent(android.view.KeyEvent event) {
        OperationLog.onKeyEvent(event);
        // Only key-down events are intercepted, D-pad first; key-up events always reach the
        // default dispatch.
        if (event.getAction() == android.view.KeyEvent.ACTION_DOWN && handleDpadKey(event.getKeyCode())) {
            return true;
        }
        // Next, letters, digits, space and delete from a hardware keyboard or remote are added to
        // the query when the EditText itself lacks focus.
        if (event.getAction() == android.view.KeyEvent.ACTION_DOWN && handleTypedKey(event)) {
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void showRecommend(List<MovieInfo> items) {
        // Copies the items without nulls into a new list; a null argument gives an empty list.
        ArrayList<MovieInfo> next = new ArrayList<>();
        if (items != null) {
            for (MovieInfo item : items) {
                if (item != null) next.add(item);
            }
        }
        hotItems = next;
        // The grid is repainted only when no search is active; otherwise the new list waits until
        // showHotItems runs on clearing.
        if (query.length() == 0) {
            adapter.setEntitiesLimited(hotItems, 0);
            messageTv.setVisibility(View.GONE);
        }
    }

    @Override
    public void showSearchResult(int seq, int page, MovieListPage result) {
        // Responses of superseded searches are ignored
        if (seq != searchSeq || query.length() == 0) return;
        loading = false;
        // A null result means a failed request. On page 1 the grid is emptied and a failure
        // message shown; on later pages the items stay and hasMore keeps its value, so the next
        // scroll near the bottom asks for the same page again.
        if (result == null) {
            if (page == 1) {
                resultItems.clear();
                adapter.setEntitiesLimited(resultItems, 0);
                sectionTitle.setText(getString(R.string.search2_result, 0));
                showMessage(getString(R.string.search2_load_fail));
            }
            return;
        }
        List<MovieInfo> items = result.getList();
        // Page 1 replaces earlier results and resets the grid's remembered focus and scroll
        // position to the top.
        if (page == 1) {
            resultItems.clear();
            grid.setLastFocusedPosition(0);
            grid.scrollToPosition(0);
        }
        if (items != null) {
            for (MovieInfo item : items) {
                if (item != null) resultItems.add(item);
            }
        }
        currentPage = page;
        // totalCount never drops below the number of items held, even if the server reports a
        // smaller total.
        totalCount  = Math.max(result.getTotalCount(), resultItems.size());
        // Example: total 40 with 20 held after page 1 gives hasMore true; a page that returns an
        // empty list sets it false even though fewer than 40 are held.
        hasMore     = items != null && !items.isEmpty() && resultItems.size() < totalCount;
        // The whole accumulated list is handed to the adapter on every page.
        adapter.setEntitiesLimited(resultItems, 0);
        sectionTitle.setText(getString(R.string.search2_result, totalCount));
        if (resultItems.isEmpty()) {
            showMessage(getString(R.string.search2_no_result));
        } else {
            messageTv.setVisibility(View.GONE);
        }
    }

    @Override
    public void onItemFocused(HomePosterAdapter adapter, int position) {
        // Focusing a poster near the end prefetches the next page, alongside the scroll trigger in
        // setupViews.
        if (SearchViewUtils.isNearBottom(grid)) {
            loadNextPage();
        }
    }

    @Override
    public void onItemClicked(HomePosterAdapter adapter, int position) {
        MovieInfo movie = adapter.getEntity(position);
        if (movie == null) return;
        // Only queries that lead to opening a title are saved as recent searches.
        if (query.length() > 0) saveRecentSearch(query);
        Intent intent = new Intent(this, DetailActivity.class);
        // The id and backdrop are passed explicitly, and the other movie fields through
        // DetailActivity.putMovieExtras.
        intent.putExtra("id", movie.getId());
        intent.putExtra("backdrop", movie.getLogoUrl2());
        DetailActivity.putMovieExtras(intent, movie);
        startActivity(intent);
    }

    @Override
    public void onMoreClicked(HomePosterAdapter adapter) {
    }

    private void setupViews() {
        filterBtn.setIconAndLabel(R.drawable.home_ui_ic_category, getString(R.string.search2_filter));
        filterBtn.setSizes(28, 32, 34);
        filterBtn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                startActivity(new Intent(SearchActivity.this, FilterActivity.class));
            }
        });

        // Forces the left column to the same dp width that buildKeyboard uses to size the keys.
        ViewGroup.LayoutParams leftParams = leftPanel.getLayoutParams();
        leftParams.width = ImageViewUtils.dpToPx(LEFT_PANEL_WIDTH_DP);

        int paddingH = input.getPaddingLeft();
        int paddingV = input.getPaddingRight();
        // Swaps in the focus-aware background and clears the vertical padding while keeping the
        // horizontal values read from the layout.
        input.setBackgroundDrawable(SearchViewUtils.createFocusBackground());
        input.setPadding(paddingH, 0, paddingV, 0);
        input.setFocusableInTouchMode(true);
        input.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override public void afterTextChanged(Editable s) {
                // Every edit, from on-screen keys, typed keys, chips or the phone, arrives here as
                // a debounced change.
                onQueryChanged(false);
            }
        });
        input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override public boolean onEditorAction(TextView v, int actionId, android.view.KeyEvent event) {
                // Search or Done on the soft keyboard skips the debounce and forces a search even
                // when the text is unchanged.
                if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE) {
                    hideKeyboard();
                    onQueryChanged(true);
                    return true;
                }
                return false;
            }
        });

        buildKeyboard();
        // The QR phone-input panel is added only on non-phone devices; on phones phoneRemote stays
        // null.
        if (!FairyApplication.isPhone()) {
            buildPhonePanel();
        }

        adapter = new HomePosterAdapter();
        adapter.setShowMore(false);
        adapter.setListener(this);

        // Starts with five columns; the layout listener below recomputes the span count when the
        // grid's width changes.
        grid.setLayoutManager(new GridLayoutManager(this, 5));
        grid.setAdapter(adapter);
        grid.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Changes that alter only the height are ignored; the span update is posted so it
                // runs after the current layout pass.
                if (right - left == oldRight - oldLeft) return;
                grid.post(new Runnable() {
                    @Override public void run() {
                        SearchViewUtils.updateGridSpanCount(grid);
                    }
                });
            }
        });
        // Scroll-based paging; loadNextPage's guards stop it from duplicating the focus trigger.
        grid.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                if (SearchViewUtils.isNearBottom(grid)) {
                    loadNextPage();
                }
            }
        });

        refreshRecentChips();
        // Gives initial focus to the first key of the first keyboard row.
        if (keyboard.getChildCount() > 0) {
            View first = keyboard.getChildAt(0);
            if (first instanceof ViewGroup && ((ViewGroup) first).getChildCount() > 0) {
                ((ViewGroup) first).getChildAt(0).requestFocus();
            }
        }
    }

    private void loadNextPage() {
        // Needs an active query, no request in flight and more results expected. The current
        // searchSeq is reused so showSearchResult accepts the page.
        if (query.length() == 0 || loading || !hasMore) return;
        loading = true;
        presenter.search(query, currentPage + 1, searchSeq);
    }

    private void buildKeyboard() {
        // Rebuilds all keys from scratch, so rowEndViews and actionViews are reset to match.
        keyboard.removeAllViews();
        rowEndViews.clear();

        // Six keys and five gaps fill the panel. Example with 1 px per dp: (600 - 5*10) / 6 = 91,
        // so a row spans 6*91 + 5*10 = 596 px, with 4 px lost to integer division.
        int keyWidth = (ImageViewUtils.dpToPx(LEFT_PANEL_WIDTH_DP)
                - ImageViewUtils.dpToPx(KEY_GAP_DP) * (KEYS_PER_ROW - 1)) / KEYS_PER_ROW;
        // A new row is created at every index divisible by KEYS_PER_ROW, so index 0 creates one
        // before row is first used.
        LinearLayout row = null;
        for (int i = 0; i < KEYBOARD_CHARS.length(); i++) {
            if (i % KEYS_PER_ROW == 0) {
                row = createKeyRow();
            }
            final String key = String.valueOf(KEYBOARD_CHARS.charAt(i));
            TextView keyView = createKeyView(key, keyWidth, (i % KEYS_PER_ROW) < KEYS_PER_ROW - 1);
            keyView.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    appendToQuery(key);
                }
            });
            row.addView(keyView);
            // Indexes 5, 11, … 35 are the last key of each row and get no right margin.
            if ((i % KEYS_PER_ROW) == KEYS_PER_ROW - 1) {
                rowEndViews.add(keyView);
            }
        }

        // Bottom row: the same formula with three action keys and two gaps.
        row = createKeyRow();
        int actionWidth = (ImageViewUtils.dpToPx(LEFT_PANEL_WIDTH_DP)
                - ImageViewUtils.dpToPx(KEY_GAP_DP) * 2) / 3;
        TextView clearKey = createKeyView(getString(R.string.search2_clear), actionWidth, true);
        clearKey.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Setting empty text fires the text watcher, which clears the query and restores
                // the hot list.
                input.setText("");
            }
        });

        TextView deleteKey = createKeyView(getString(R.string.search2_delete), actionWidth, true);
        deleteKey.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                Editable text = input.getText();
                if (text != null && text.length() > 0) {
                    // Removes the last character; the text watcher then reruns the debounced
                    // query.
                    text.delete(text.length() - 1, text.length());
                }
            }
        });

        TextView imeKey = createKeyView(getString(R.string.search2_ime), actionWidth, false);
        imeKey.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                showInputMethodPicker();
            }
        });

        row.addView(clearKey);
        row.addView(deleteKey);
        row.addView(imeKey);
        // The IME key ends the bottom row, so D-pad right from it also jumps to the results.
        rowEndViews.add(imeKey);
        actionViews.clear();
        actionViews.add(clearKey);
        actionViews.add(deleteKey);
        actionViews.add(imeKey);
    }

    private LinearLayout createKeyRow() {
        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.HORIZONTAL);
        // Children are not clipped, so key drawing can extend past the row's bounds.
        row.setClipChildren(false);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The gap below each row equals the gap between keys.
        params.bottomMargin = ImageViewUtils.dpToPx(KEY_GAP_DP);
        keyboard.addView(row, params);
        return row;
    }

    private TextView createKeyView(String text, int width, boolean rightMargin) {
        TextView key = new TextView(this);
        key.setText(text);
        key.setSingleLine(true);
        key.setGravity(Gravity.CENTER);
        key.setFocusable(true);
        key.setClickable(true);
        // Labels longer than one character, which are the action keys, get smaller text than
        // single characters.
        float textSize = text.length() > 1 ? 28 : 32;
        key.setTextSize(TypedValue.COMPLEX_UNIT_PX, ImageViewUtils.dpToPx((int) textSize));
        key.setBackgroundDrawable(SearchViewUtils.createPillBackground(12));
        key.setTextColor(SearchViewUtils.createPillTextColors());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width,
                ImageViewUtils.dpToPx(KEY_HEIGHT_DP));
        if (rightMargin) params.rightMargin = ImageViewUtils.dpToPx(KEY_GAP_DP);
        key.setLayoutParams(params);
        key.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override public void onFocusChange(View v, boolean hasFocus) {
                // Records the key so focusKeyboard can return to it later.
                if (hasFocus) lastFocusedKey = v;
            }
        });
        return key;
    }

    private boolean handleDpadKey(int keyCode) {
        // Returning true consumes the key; false leaves the move to the default focus search.
        View focus = getCurrentFocus();
        if (focus == null) return false;
        switch (keyCode) {
            case android.view.KeyEvent.KEYCODE_DPAD_RIGHT:
                // Right from a row's last key goes to the grid, or to the recent chips if the grid
                // is empty.
                return rowEndViews.contains(focus) && focusResultsOrRecent();
            case android.view.KeyEvent.KEYCODE_DPAD_LEFT:
                // Left leaves the grid only from the first column. Example: with 5 columns,
                // position 10 is in column 0 and goes to the keyboard, while position 11 is left
                // to default handling.
                if (ImageViewUtils.isDescendantOf(focus, grid)) {
                    int position = getGridPosition(focus);
                    return position >= 0 && position % SearchViewUtils.getSpanCount(grid) == 0 && focusKeyboard();
                }
                return recentChips.getChildCount() > 0 && focus == recentChips.getChildAt(0) && focusKeyboard();
            case android.view.KeyEvent.KEYCODE_DPAD_UP:
                if (ImageViewUtils.isDescendantOf(focus, grid)) {
                    int position = getGridPosition(focus);
                    // Up from the first grid row goes to the first recent chip when the chips are
                    // visible, otherwise to the filter button.
                    if (position >= 0 && position < SearchViewUtils.getSpanCount(grid)) {
                        if (recentBlock.getVisibility() == View.VISIBLE && recentChips.getChildCount() > 0) {
                            recentChips.getChildAt(0).requestFocus();
                        } else {
                            filterBtn.requestFocus();
                        }
                        return true;
                    }
                }
                return false;
            case android.view.KeyEvent.KEYCODE_DPAD_DOWN:
                // Down from a chip goes to the grid; down from an action key is consumed so focus
                // does not leave the keyboard.
                if (ImageViewUtils.isDescendantOf(focus, recentChips)) return focusGrid();
                return actionViews.contains(focus);
            default:
                return false;
        }
    }

    private boolean focusKeyboard() {
        // Prefers the last focused key if it is still visible and takes focus, otherwise the first
        // row's last key; returns true either way, so the press is consumed.
        if (lastFocusedKey != null && lastFocusedKey.getVisibility() == View.VISIBLE
                && lastFocusedKey.requestFocus()) {
            return true;
        }
        if (!rowEndViews.isEmpty()) rowEndViews.get(0).requestFocus();
        return true;
    }

    private boolean focusResultsOrRecent() {
        // Tries the grid when it has items, then the first chip; returns true when neither exists,
        // so the key is swallowed.
        if (adapter.getItemCount() > 0) return focusGrid();
        if (recentBlock.getVisibility() == View.VISIBLE && recentChips.getChildCount() > 0) {
            return recentChips.getChildAt(0).requestFocus();
        }
        return true;
    }

    private boolean focusGrid() {
        if (adapter.getItemCount() == 0) return true;
        // Focuses the first visible poster rather than position 0, so a scrolled grid does not
        // jump back.
        grid.requestFocusAt(SearchViewUtils.getFirstVisiblePosition(grid));
        return true;
    }

    private int getGridPosition(View view) {
        View child = view;
        // Walks up the parents to the grid's direct child; the result is -1 when focus is not
        // inside the grid or a parent that is not a View is reached.
        while (child != null && child.getParent() != grid) {
            child = child.getParent() instanceof View ? (View) child.getParent() : null;
        }
        return child == null ? -1 : grid.getChildAdapterPosition(child);
    }

    private boolean handleTypedKey(android.view.KeyEvent event) {
        // When the EditText has focus, keys reach it through normal dispatch.
        if (getCurrentFocus() == input) return false;
        // Key combinations with Ctrl, Alt or Meta are left to the system.
        if (event.isCtrlPressed() || event.isAltPressed() || event.isMetaPressed()) return false;
        int keyCode = event.getKeyCode();
        // Delete removes the last character and is consumed even when the text is already empty.
        if (keyCode == android.view.KeyEvent.KEYCODE_DEL) {
            Editable text = input.getText();
            if (text != null && text.length() > 0) {
                text.delete(text.length() - 1, text.length());
            }
            return true;
        }
        int unicode = event.getUnicodeChar();
        // Keys with no printable character, D-pad keys among them, give 0 and pass through, as do
        // symbols; only letters, digits and space are appended.
        if (unicode <= 0 || (!Character.isLetterOrDigit(unicode) && unicode != ' ')) {
            return false;
        }
        appendToQuery(String.valueOf((char) unicode));
        return true;
    }

    private void appendToQuery(String text) {
        Editable editable = input.getText();
        if (editable != null) editable.append(text);
    }

    private void onQueryChanged(boolean immediate) {
        // The query is trimmed, so added leading or trailing spaces do not count as a change.
        String newQuery = input.getText() == null ? "" : input.getText().toString().trim();
        // An unchanged query is ignored unless forced; a forced call reruns the same search.
        if (newQuery.equals(query) && !immediate) return;
        query = newQuery;
        // Any pending debounced search is cancelled before either branch runs.
        uiHandler.removeCallbacks(searchRunnable);
        if (query.length() == 0) {
            // Incrementing on clear turns any in-flight response stale.
            searchSeq++;
            showHotItems();
            return;
        }
        // Recent chips are hidden while a query is active.
        recentBlock.setVisibility(View.GONE);
        sectionTitle.setText(R.string.search2_searching);
        if (immediate) {
            runSearch();
        } else {
            uiHandler.postDelayed(searchRunnable, SEARCH_DELAY_MS);
        }
    }

    private void runSearch() {
        if (query.length() == 0) return;
        searchSeq++;
        currentPage = 1;
        loading = true;
        hasMore = false;
        // The searching message appears only when nothing is shown; when a query is refined, the
        // old results stay until page 1 arrives.
        if (resultItems.isEmpty()) {
            showMessage(getString(R.string.search2_searching));
        }
        // Always starts at page 1 with the new sequence number.
        presenter.search(query, 1, searchSeq);
    }

    private void showHotItems() {
        // Resets the results and paging state so loadNextPage stays idle while the hot list is
        // showing.
        resultItems.clear();
        loading = false;
        hasMore = false;
        sectionTitle.setText(R.string.search2_hot);
        refreshRecentChips();
        // With hotItems still empty, the loading message stays until showRecommend fills it.
        adapter.setEntitiesLimited(hotItems, 0);
        grid.setLastFocusedPosition(0);
        grid.scrollToPosition(0);
        if (hotItems.isEmpty()) {
            showMessage(getString(R.string.search2_loading));
        } else {
            messageTv.setVisibility(View.GONE);
        }
    }

    private void showMessage(String text) {
        messageTv.setText(text);
        messageTv.setVisibility(View.VISIBLE);
    }

    private void refreshRecentChips() {
        // Chips are rebuilt from preferences every time; the block is visible only with an empty
        // query and at least one saved entry.
        recentChips.removeAllViews();
        List<String> recent = loadRecentSearches();
        for (final String item : recent) {
            View chip = SearchViewUtils.createPillTextView(this, item);
            chip.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    // setText fires the watcher, which may post a debounced search; the forced
                    // call then cancels it and searches at once.
                    input.setText(item);
                    input.setSelection(item.length());
                    onQueryChanged(true);
                }
            });
            recentChips.addView(chip);
        }
        recentBlock.setVisibility(query.length() == 0 && !recent.isEmpty()
                ? View.VISIBLE : View.GONE);
    }

    private void showInputMethodPicker() {
        // Focuses the input and moves the cursor to the end before asking for the soft keyboard.
        if (!input.requestFocus()) input.requestFocusFromTouch();
        input.setSelection(input.getText() == null ? 0 : input.getText().length());
        final InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (imm == null) return;
        List<android.view.inputmethod.InputMethodInfo> enabled = null;
        // An error while reading the enabled list is ignored; a null list still goes on to
        // showSoftInput, and only an empty list shows the toast.
        try {
            enabled = imm.getEnabledInputMethodList();
        } catch (Throwable ignored) {
        }
        if (enabled != null && enabled.isEmpty()) {
            ToastCompat.makeToast(this, R.string.search2_no_ime, Toast.LENGTH_LONG).show();
            return;
        }
        imm.showSoftInput(input, 0);
        // Retry once the focus change has settled
        uiHandler.postDelayed(new Runnable() {
            @Override public void run() {
                // The retry is skipped if the activity is finishing or the input lost focus during
                // the 250 ms.
                if (isFinishing() || !input.hasFocus()) return;
                imm.showSoftInput(input, 0);
            }
        }, 250);
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
        }
    }

    private void refreshPhoneQr() {
        if (phoneRemote == null) return;
        // start() is called on every onStart; a null URL hides the QR code and shows the
        // no-network text.
        String url = phoneRemote.start();
        if (url == null) {
            lastPhoneUrl = null;
            qrContainer.setVisibility(View.GONE);
            phoneSubTitle.setText(R.string.search2_phone_no_network);
            phoneStatus.setText("");
            return;
        }
        qrContainer.setVisibility(View.VISIBLE);
        phoneSubTitle.setText(R.string.search2_phone_sub);
        // The bitmap is regenerated only for a new URL, and the status then resets to waiting.
        if (!url.equals(lastPhoneUrl)) {
            lastPhoneUrl = url;
            Bitmap bitmap = createQrBitmap(url, ImageViewUtils.dpToPx(148));
            qrImage.setImageBitmap(bitmap);
            setPhoneStatus(getString(R.string.search2_phone_wait), false);
        }
    }

    private static Bitmap createQrBitmap(String text, int size) {
        // Returns null for a non-positive size or any encoding error, and setImageBitmap then
        // receives null.
        if (size <= 0) return null;
        try {
            Hashtable<EncodeHintType, Object> hints = new Hashtable<>();
            hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
            // Low error correction and zero margin; the white frame with 8 dp padding in
            // buildPhonePanel surrounds the code instead.
            hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.L);
            hints.put(EncodeHintType.MARGIN, 0);
            BitMatrix matrix = new QRCodeWriter().encode(
                    text, BarcodeFormat.QR_CODE, size, size, hints);
            int[] pixels = new int[size * size];
            for (int y = 0; y < size; y++) {
                int offset = y * size;
                for (int x = 0; x < size; x++) {
                    // Dark modules become opaque black and the rest opaque white, written row by
                    // row with a stride of size.
                    pixels[offset + x] = matrix.get(x, y) ? 0xFF000000 : 0xFFFFFFFF;
                }
            }
            Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, size, 0, 0, size, size);
            return bitmap;
        } catch (Throwable e) {
            return null;
        }
    }

    private void buildPhonePanel() {
        // The panel is appended as the last child of the left column, so leftPanel must be a
        // ViewGroup.
        ViewGroup left = (ViewGroup) leftPanel;
        LinearLayout panel = new LinearLayout(this);
        panel.setOrientation(LinearLayout.HORIZONTAL);
        panel.setGravity(Gravity.CENTER_VERTICAL);
        panel.setFocusable(false);
        panel.setBackgroundDrawable(ImageViewUtils.createRoundedBackground(0x0FFFFFFF, 18));
        panel.setPadding(ImageViewUtils.dpToPx(18), ImageViewUtils.dpToPx(18),
                ImageViewUtils.dpToPx(18), ImageViewUtils.dpToPx(18));

        FrameLayout qrFrame = new FrameLayout(this);
        qrFrame.setBackgroundDrawable(ImageViewUtils.createRoundedBackground(0xFFFFFFFF, 10));
        qrFrame.setPadding(ImageViewUtils.dpToPx(8), ImageViewUtils.dpToPx(8),
                ImageViewUtils.dpToPx(8), ImageViewUtils.dpToPx(8));
        ImageView qr = new ImageView(this);
        qr.setScaleType(ImageView.ScaleType.FIT_XY);
        qrFrame.addView(qr, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // A 164 dp frame minus 8 dp padding on each side leaves 148 dp, the size refreshPhoneQr
        // encodes at.
        panel.addView(qrFrame, new LinearLayout.LayoutParams(
                ImageViewUtils.dpToPx(164), ImageViewUtils.dpToPx(164)));

        LinearLayout text = new LinearLayout(this);
        text.setOrientation(LinearLayout.VERTICAL);
        TextView title = new TextView(this);
        title.setText(R.string.search2_phone_title);
        title.setTextColor(Color.WHITE);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setIncludeFontPadding(false);
        title.setSingleLine(true);
        title.setTextSize(TypedValue.COMPLEX_UNIT_PX, ImageViewUtils.dpToPx(30));
        text.addView(title);

        TextView sub = new TextView(this);
        sub.setText(R.string.search2_phone_sub);
        sub.setTextColor(0x99FFFFFF);
        sub.setTextSize(TypedValue.COMPLEX_UNIT_PX, ImageViewUtils.dpToPx(22));
        sub.setLineSpacing(ImageViewUtils.dpToPx(4), 1);
        LinearLayout.LayoutParams subParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        subParams.topMargin = ImageViewUtils.dpToPx(12);
        text.addView(sub, subParams);

        TextView status = new TextView(this);
        status.setTextSize(TypedValue.COMPLEX_UNIT_PX, ImageViewUtils.dpToPx(22));
        status.setSingleLine(true);
        status.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams statusParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        statusParams.topMargin = ImageViewUtils.dpToPx(12);
        text.addView(status, statusParams);

        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        textParams.leftMargin = ImageViewUtils.dpToPx(24);
        panel.addView(text, textParams);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ImageViewUtils.dpToPx(200));
        params.topMargin = ImageViewUtils.dpToPx(12);
        left.addView(panel, params);

        phonePanel    = panel;
        qrContainer   = qrFrame;
        qrImage       = qr;
        phoneSubTitle = sub;
        phoneStatus   = status;
        // Text submitted from the phone goes into the normal search path, and opening the index
        // page sets the status to connected.
        phoneRemote   = new PhoneInputServer(getString(R.string.app_name),
                new PhoneInputServer.PhoneInputListener() {
                    @Override public void onSearch(String queryText) {
                        applyPhoneQuery(queryText);
                    }

                    @Override public void onIndexOpened() {
                        setPhoneStatus(getString(R.string.search2_phone_connected), true);
                    }
                });
    }

    private void applyPhoneQuery(final String queryText) {
        // Empty text, or an activity that is finishing, is ignored.
        if (TextUtils.isEmpty(queryText) || isFinishing()) return;
        input.setText(queryText);
        input.setSelection(input.getText() == null ? 0 : input.getText().length());
        // Forces the search, then shows the received text as the connected status.
        onQueryChanged(true);
        setPhoneStatus(getString(R.string.search2_phone_received, queryText), true);
    }

    private List<String> loadRecentSearches() {
        ArrayList<String> list = new ArrayList<>();
        String saved = SpUtils.getInstance().getString(RECENT_PREF_KEY);
        if (TextUtils.isEmpty(saved)) return list;
        // Splits the stored string, trimming entries and dropping blanks and repeats while keeping
        // the first occurrence's order.
        String[] parts = saved.split("\n");
        for (String part : parts) {
            String keyword = part.trim();
            if (keyword.length() > 0 && !list.contains(keyword)) list.add(keyword);
        }
        return list;
    }

    private void saveRecentSearch(String keyword) {
        if (TextUtils.isEmpty(keyword)) return;
        List<String> list = loadRecentSearches();
        // Moves the keyword to the front. Example: saving b into [a, b, c] gives [b, a, c]; with
        // ten entries, a new keyword pushes out the tenth.
        list.remove(keyword);
        list.add(0, keyword);
        while (list.size() > MAX_RECENT) {
            list.remove(list.size() - 1);
        }
        StringBuilder builder = new StringBuilder();
        for (String item : list) {
            // Joined with newlines to match the split in loadRecentSearches.
            if (builder.length() > 0) builder.append('\n');
            builder.append(item);
        }
        SpUtils.getInstance().putString(RECENT_PREF_KEY, builder.toString());
    }

    private void setPhoneStatus(String text, boolean connected) {
        // Does nothing on phones, where buildPhonePanel never ran.
        if (phoneStatus == null) return;
        // The connected state gets a bullet prefix and a green colour; otherwise the text is
        // dimmed white.
        phoneStatus.setText((connected ? "\u25CF " : "") + text);
        phoneStatus.setTextColor(connected ? 0xFF4ADE80 : 0x73FFFFFF);
    }
}
