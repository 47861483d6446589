/*
 * Builds a full-screen channel-switching dialog entirely in code: a left panel previewing one
 * channel with a live button, a right-hand RecyclerView of every channel, and a bottom row of
 * three menu entries. Data enters through setChannels and setCurrentChannel. The adapter binds
 * rows straight from the shared channels, selectedIndex and markedIds fields. Because the list
 * blocks focus on its rows, remote keys reach handleKey, which moves selectedIndex. Digit keys are
 * collected and handed over after a pause, and every user action leaves through
 * ChannelHomeListener. The selectionPending flag decides whether restoreFocus pulls focus onto the
 * current channel in the list.
 */
package com.zenvaria.fairy.ui.main;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvaria.dal.entity.ChannelInfo;
import com.zenvaria.fairy.ui.base.BaseDialog;
import com.zenvaria.fairy.ui.widget.FocusAwareRecyclerView;
import com.zenvaria.fairy.ui.widget.ImageViewUtils;
import com.zenvaria.fairy.ui.widget.SkinManager;
import com.zenvaria.support.util.ToastCompat;
import com.newsunshine.turbo.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * 换台中间层：左侧为上一频道/选中频道并可直接开始直播，右侧是全部频道列表，最下方是 3 个入口。
 */
public class ChannelHomeDialog extends BaseDialog {
    /**
     * Callbacks the host implements. jumpToNumber must return false when no channel has the typed
     * number, which makes the dialog show a toast.
     */
    public interface ChannelHomeListener {
        boolean jumpToNumber(int channelNumber);
        void onBack();
        void playChannel(ChannelInfo channel);

        void openMine();
        void openReplay();
        void startLive();

        void openMovies();

        void selectChannelById(int channelId);
    }

    /**
     * Rows moved by one page-style key. For example, from index 3, page down asks for 9, and page
     * up asks for -3, which selectIndex clamps to 0.
     */
    private static final int PAGE_STEP = 6;

    private final ChannelHomeListener listener;
    /**
     * Runs the clock refresh and the delayed number jump on the main thread. dismiss clears every
     * pending callback on it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Reads the outer channels, selectedIndex and markedIds fields at bind time, so it must be
     * notified after any of them change.
     */
    private final ChannelAdapter adapter = new ChannelAdapter();
    private final List<ChannelInfo> channels = new ArrayList<>();
    /**
     * Ids of channels whose rows show the star. It is replaced by each setChannels call.
     */
    private final Set<Integer> markedIds = new HashSet<>();

    private FocusAwareRecyclerView channelList;
    private TextView timeView;
    private TextView dateView;
    private TextView lastLabel;
    private TextView lastNumber;
    private TextView lastName;
    private TextView hintView;
    private TextView extraView;
    private TextView liveButton;
    private TextView allTitle;
    private TextView loadingView;
    private TextView numberInput;

    /**
     * 第一次显示或重新显示时自动将焦点切换到右侧频道列表；后续用方向键切到左侧后停留在左侧。
     */
    private boolean selectionPending = true;

    /**
     * Typed channel digits, capped at four by onKeyDown. It is emptied by numberJumper, by BACK
     * and by dismiss.
     */
    private final StringBuilder digitBuffer = new StringBuilder();
    /**
     * Index into channels of the highlighted row, or -1 when nothing is selected. selectIndex
     * clamps every value it stores into range.
     */
    private int selectedIndex = -1;
    /**
     * The channel the host reports as current. It drives the "last channel" view and the
     * continue/start text on the live button.
     */
    private ChannelInfo currentChannel;
    /**
     * The channel the left panel is displaying right now. showLastChannel sets it even before the
     * views exist.
     */
    private ChannelInfo focusedChannel;

    public ChannelHomeDialog(Context context, ChannelHomeListener listener) {
        super(context);
        this.listener = listener;
        // Not cancelable, so BACK is handled only by onKeyDown, which either clears typed digits
        // or calls onBack.
        setCancelable(false);
    }

    public void setChannels(List<ChannelInfo> list, Set<Integer> newMarkedIds) {
        // Checks whether the incoming list holds the same ids in the same order. If it does, only
        // the star marks can differ and the rows need a rebind rather than a reload.
        boolean sameListShape = list != null && list.size() == channels.size();
        if (sameListShape) {
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i).getId() != channels.get(i).getId()) {
                    sameListShape = false;
                    break;
                }
            }
        }
        // A null mark set counts as empty. The marks are copied in before any rebuild, so the full
        // refresh in updateEmptyState already sees them.
        Set<Integer> newMarkedSet = newMarkedIds == null ? new HashSet<>() : newMarkedIds;
        boolean sameMarks = newMarkedSet.equals(markedIds);
        markedIds.clear();
        markedIds.addAll(newMarkedSet);
        if (!sameListShape) {
            // Remembers the selected channel by id so the selection follows it to its new
            // position. For example, if id 7 moves from index 1 to index 2, selectedIndex becomes
            // 2. If the id is gone, or is below zero, selectedIndex becomes -1.
            int selectedId = (selectedIndex >= 0 && selectedIndex < channels.size())
                    ? channels.get(selectedIndex).getId() : -1;
            channels.clear();
            if (list != null) {
                channels.addAll(list);
            }
            selectedIndex = selectedId >= 0 ? indexOfId(selectedId) : -1;
            updateEmptyState();
            restoreFocus();
        } else if (!sameMarks) {
            adapter.notifyItemRangeChanged(0, adapter.getItemCount());
        }
    }

    public void setCurrentChannel(ChannelInfo channel) {
        currentChannel = channel;
        // Keeps a channel being previewed from the focused list on screen. Otherwise the left
        // panel switches to the new current channel.
        if (focusedChannel == null || channelList == null || !channelList.hasFocus()) {
            showLastChannel(currentChannel, false);
        }
        // While selectionPending is still set, this moves list focus onto the new current channel.
        restoreFocus();
    }

    public void onChannelEvent(int eventId, String channelNo, String channelName) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Context context = getContext();
        FrameLayout root = new FrameLayout(context);
        root.setBackgroundColor(SkinManager.remapColor(0xFF0A0C12));

        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        // Sizes below pass through scaleWidth/scaleHeight. A value of -1 in layout params means
        // MATCH_PARENT and -2 means WRAP_CONTENT.
        content.setPadding(scaleWidth(96), scaleHeight(60), scaleWidth(96), scaleHeight(44));
        root.addView(content, new FrameLayout.LayoutParams(-1, -1));

        LinearLayout top = new LinearLayout(context);
        top.setOrientation(LinearLayout.HORIZONTAL);
        top.setGravity(Gravity.CENTER_VERTICAL);

        ImageView logo = new ImageView(context);
        logo.setImageResource(R.drawable.ic_launcher);
        logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        top.addView(logo, new LinearLayout.LayoutParams(scaleHeight(64), scaleHeight(64)));

        TextView appTitle = createTextView(context, 38, 0xFFFFFFFF, true);
        appTitle.setText(R.string.app_name);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
                0, -2, 1f);
        titleParams.leftMargin = scaleWidth(20);
        top.addView(appTitle, titleParams);

        dateView = createTextView(context, 30, 0xB3FFFFFF, false);
        top.addView(dateView);
        timeView = createTextView(context, 56, 0xFFFFFFFF, true);
        LinearLayout.LayoutParams timeParams = new LinearLayout.LayoutParams(
                -2, -2);
        timeParams.leftMargin = scaleWidth(24);
        top.addView(timeView, timeParams);
        content.addView(top, new LinearLayout.LayoutParams(-1, scaleHeight(76)));

        LinearLayout main = new LinearLayout(context);
        main.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams mainParams = new LinearLayout.LayoutParams(
                -1, scaleHeight(620));
        mainParams.topMargin = scaleHeight(36);
        content.addView(main, mainParams);

        LinearLayout leftPanel = new LinearLayout(context);
        leftPanel.setOrientation(LinearLayout.VERTICAL);
        leftPanel.setBackgroundDrawable(ImageViewUtils.createRoundedBackground(ImageViewUtils.colorSurfaceAlt, 36));
        leftPanel.setPadding(scaleWidth(60), scaleHeight(52), scaleWidth(60), scaleHeight(52));
        // The left panel takes all width left over after the fixed-width right panel.
        main.addView(leftPanel, new LinearLayout.LayoutParams(0, -1, 1f));

        lastLabel = createTextView(context, 30, 0xB3FFFFFF, false);
        lastLabel.setText(R.string.simple_last_channel);
        leftPanel.addView(lastLabel);

        LinearLayout lastRow = new LinearLayout(context);
        lastRow.setOrientation(LinearLayout.HORIZONTAL);
        lastRow.setGravity(Gravity.CENTER_VERTICAL);
        leftPanel.addView(lastRow, new LinearLayout.LayoutParams(-1, 0, 1f));

        lastNumber = createTextView(context, 110, ImageViewUtils.colorAccent, true);
        lastNumber.setGravity(Gravity.CENTER);
        lastNumber.setBackgroundDrawable(ImageViewUtils.createRoundedBackground(ImageViewUtils.colorSurface, 40));
        lastRow.addView(lastNumber, new LinearLayout.LayoutParams(scaleHeight(200),
                scaleHeight(200)));

        LinearLayout lastInfo = new LinearLayout(context);
        lastInfo.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams lastInfoParams = new LinearLayout.LayoutParams(
                0, -2, 1f);
        lastInfoParams.leftMargin = scaleWidth(40);
        lastRow.addView(lastInfo, lastInfoParams);
        lastName = createTextView(context, 80, 0xFFFFFFFF, true);
        lastInfo.addView(lastName);
        hintView = createTextView(context, 36, 0xFFFFFFFF, false);
        LinearLayout.LayoutParams hintParams = new LinearLayout.LayoutParams(
                -2, -2);
        hintParams.topMargin = scaleHeight(18);
        lastInfo.addView(hintView, hintParams);
        extraView = createTextView(context, 30, 0xA6FFFFFF, false);
        LinearLayout.LayoutParams extraParams = new LinearLayout.LayoutParams(
                -2, -2);
        extraParams.topMargin = scaleHeight(12);
        lastInfo.addView(extraView, extraParams);

        liveButton = createTextView(context, 46, ImageViewUtils.colorSurfaceHigh, true);
        liveButton.setGravity(Gravity.CENTER);
        liveButton.setPadding(scaleWidth(64), 0, scaleWidth(64), 0);
        // The background switches to an accent stroke when focused, which is the only visible
        // focus cue for the button.
        liveButton.setBackgroundDrawable(createFocusBackground(ImageViewUtils.colorAccent, 54));
        liveButton.setTextColor(ImageViewUtils.colorSurfaceHigh);
        liveButton.setFocusable(true);
        liveButton.setClickable(true);
        liveButton.setOnClickListener(this::onStartLiveClick);
        liveButton.setOnFocusChangeListener(this::onLiveButtonFocus);
        liveButton.setOnKeyListener(this::onLiveButtonKey);
        leftPanel.addView(liveButton, new LinearLayout.LayoutParams(-2, scaleHeight(108)));

        LinearLayout rightPanel = new LinearLayout(context);
        rightPanel.setOrientation(LinearLayout.VERTICAL);
        rightPanel.setBackgroundDrawable(ImageViewUtils.createRoundedBackground(SkinManager.getPrimaryColor(), 36));
        rightPanel.setPadding(scaleWidth(28), scaleHeight(30), scaleWidth(28),
                scaleHeight(24));
        LinearLayout.LayoutParams rightParams = new LinearLayout.LayoutParams(
                scaleWidth(640), -1);
        rightParams.leftMargin = scaleWidth(40);
        main.addView(rightPanel, rightParams);

        allTitle = createTextView(context, 34, 0xFFFFFFFF, true);
        allTitle.setText(R.string.simple_all_channels);
        allTitle.setPadding(scaleWidth(16), 0, scaleWidth(16), scaleHeight(12));
        rightPanel.addView(allTitle);

        FrameLayout channelHost = new FrameLayout(context);
        rightPanel.addView(channelHost, new LinearLayout.LayoutParams(-1, 0, 1f));

        channelList = new FocusAwareRecyclerView(context);
        // 列表自身持有焦点，子项不获取焦点，方向键由 handleKey 处理。
        channelList.setLayoutManager(new LinearLayoutManager(context));
        // Stable ids come from channel ids through getItemId.
        adapter.setHasStableIds(true);
        channelList.setAdapter(adapter);
        channelList.setFocusable(true);
        channelList.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // Turns off the platform's default focus highlight on API 26 and later. The selected
            // row's activated state shows focus instead.
            channelList.setDefaultFocusHighlightEnabled(false);
        }
        channelList.setOnFocusChangeListener(this::onListFocusChanged);
        channelList.setOnKeyListener(this::onListKey);
        // Lets rows draw into the list's top and bottom padding while scrolling.
        channelList.setClipToPadding(false);
        channelList.setPadding(0, scaleHeight(4), 0, scaleHeight(4));
        channelHost.addView(channelList, new FrameLayout.LayoutParams(-1, -1));

        loadingView = createTextView(context, 28, 0x99FFFFFF, false);
        // 列表为空时显示。
        loadingView.setSingleLine(false);
        loadingView.setMaxLines(4);
        loadingView.setText(R.string.simple_all_loading);
        loadingView.setPadding(scaleWidth(16), scaleHeight(8), scaleWidth(16), 0);
        // Overlays the list inside the same frame. updateEmptyState shows it only when channels is
        // empty.
        channelHost.addView(loadingView);

        LinearLayout menuRow = new LinearLayout(context);
        menuRow.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams menuParams = new LinearLayout.LayoutParams(
                -1, scaleHeight(120));
        menuParams.topMargin = scaleHeight(36);
        content.addView(menuRow, menuParams);
        // Only the first entry has no left margin, so the three equal-weight items are spaced
        // evenly.
        addMenuItem(menuRow, R.drawable.home_ui_ic_movie, R.string.simple_movies, false, this::onMoviesClick);
        addMenuItem(menuRow, R.drawable.home_ui_ic_replay, R.string.simple_replay, true, this::onReplayClick);
        addMenuItem(menuRow, R.drawable.home_ui_ic_mine, R.string.simple_mine, true, this::onMineClick);

        TextView hintBottom = createTextView(context, 28, 0x9EFFFFFF, false);
        hintBottom.setText(R.string.simple_hint_list);
        LinearLayout.LayoutParams hintBottomParams = new LinearLayout.LayoutParams(
                -1, -2);
        hintBottomParams.topMargin = scaleHeight(28);
        content.addView(hintBottom, hintBottomParams);

        numberInput = createTextView(context, 160, ImageViewUtils.colorAccent, true);
        numberInput.setGravity(Gravity.CENTER);
        numberInput.setPadding(scaleWidth(60), scaleHeight(10), scaleWidth(60), scaleHeight(10));
        numberInput.setBackgroundDrawable(ImageViewUtils.createRoundedBackground(0xE6000000, 30));
        numberInput.setVisibility(View.GONE);
        // 数字输入提示显示在整屏中央。
        root.addView(numberInput, new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER));

        setContentView(root);
        super.onCreate(savedInstanceState);
        if (getWindow() != null) {
            // The dialog covers the screen itself, so it has no window dimming and no open/close
            // animation.
            getWindow().setDimAmount(0f);
            getWindow().setWindowAnimations(0);
        }
        // currentChannel may have been set before the views existed. This paints it now.
        showLastChannel(currentChannel, false);
        updateEmptyState();
        // Starts the self-rescheduling clock loop.
        clockUpdater.run();
        // 进入时尝试选中右侧列表中的当前频道。
        liveButton.requestFocus();
        // Focusing the live button just cleared selectionPending through onLiveButtonFocus.
        // Setting it again lets restoreFocus move focus to the list.
        selectionPending = true;
        restoreFocus();
    }

    @Override
    public void show() {
        super.show();
        // Drops any queued tick so only one clock loop stays posted after a re-show.
        handler.removeCallbacks(clockUpdater);
        clockUpdater.run();
        // Each showing starts pending again, so focus jumps back to the current channel in the
        // list.
        selectionPending = true;
        restoreFocus();
    }

    @Override
    public void dismiss() {
        // Stops the clock loop and any pending number jump. The clock resumes on the next show.
        handler.removeCallbacksAndMessages(null);
        digitBuffer.setLength(0);
        if (numberInput != null) {
            numberInput.setVisibility(View.GONE);
        }
        super.dismiss();
    }

    private void onStartLiveClick(View view) {
        listener.startLive();
    }

    private void onMoviesClick(View view) {
        listener.openMovies();
    }

    private void onReplayClick(View view) {
        listener.openReplay();
    }

    private void onMineClick(View view) {
        listener.openMine();
    }

    private boolean onListKey(View view, int keyCode, KeyEvent event) {
        return handleKey(keyCode, event);
    }

    private void onListFocusChanged(View view, boolean focused) {
        // Runs on both focus gain and loss, because bound rows are activated only while the list
        // has focus. The last line rebinds the selected row so its highlight changes.
        if (focused) {
            // 焦点移到列表时显示选中频道；尚无选中项时定位到当前频道。
            selectionPending = false;
            if (selectedIndex < 0 || selectedIndex >= channels.size()) {
                // With no valid selection, starts from the previewed channel, or the current one
                // if none is previewed, and falls back to the first row.
                int index = indexOfChannel(getActiveChannel());
                selectIndex(index < 0 ? 0 : index, false);
            } else {
                showLastChannel(channels.get(selectedIndex), true);
            }
        }
        refreshItem(selectedIndex);
    }

    private boolean onLiveButtonKey(View view, int keyCode, KeyEvent event) {
        // DPAD_RIGHT enters the list at the active channel, and a missing channel falls back to
        // row 0 through clamping. Passing false leaves selectionPending cleared, so later updates
        // do not steal focus back.
        if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            selectAndFocus(indexOfChannel(getActiveChannel()), false);
            return true;
        }
        return false;
    }

    private void onLiveButtonFocus(View view, boolean focused) {
        if (focused) {
            selectionPending = false;
            // Returning to the left side always shows the current channel under the "last channel"
            // label, dropping any list preview.
            showLastChannel(currentChannel, false);
        }
    }

    private boolean handleKey(int keyCode, KeyEvent event) {
        // Navigation keys are consumed on both down and up so they never leave the list, but they
        // act only on down.
        boolean down = event.getAction() == KeyEvent.ACTION_DOWN;
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
                if (down && !channels.isEmpty()) {
                    // With no selection the step starts from 0, so the first Up gives -1, which is
                    // clamped back to row 0.
                    selectIndex((selectedIndex < 0 ? 0 : selectedIndex) - 1, true);
                }
                return true;
            case KeyEvent.KEYCODE_CHANNEL_UP:
            case KeyEvent.KEYCODE_PAGE_UP:
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
            case KeyEvent.KEYCODE_MEDIA_REWIND:
                if (down && !channels.isEmpty()) {
                    selectIndex((selectedIndex < 0 ? 0 : selectedIndex) - PAGE_STEP, true);
                }
                return true;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                if (down && !channels.isEmpty()) {
                    selectIndex((selectedIndex < 0 ? 0 : selectedIndex) + 1, true);
                }
                return true;
            case KeyEvent.KEYCODE_CHANNEL_DOWN:
            case KeyEvent.KEYCODE_PAGE_DOWN:
            case KeyEvent.KEYCODE_MEDIA_NEXT:
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                if (down && !channels.isEmpty()) {
                    selectIndex((selectedIndex < 0 ? 0 : selectedIndex) + PAGE_STEP, true);
                }
                return true;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                // 向左把焦点移到左侧直播按钮，不改变列表选中项。
                if (down) {
                    liveButton.requestFocus();
                }
                return true;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                // Consumed so focus cannot leave the list to the right.
                return true;
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_NUMPAD_ENTER:
                // Only the first down event counts, so holding the key does not play the channel
                // repeatedly.
                if (down && event.getRepeatCount() == 0 && selectedIndex >= 0
                        && selectedIndex < channels.size()) {
                    listener.playChannel(channels.get(selectedIndex));
                }
                return true;
            default:
                // Unhandled keys, such as digits and BACK, fall through to the dialog's onKeyDown.
                return false;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) {
            // A fifth digit is dropped, but the timer still restarts. Pressing 1, 2, 3 with gaps
            // under 1.5 s jumps to 123 once 1.5 s pass after the 3.
            if (digitBuffer.length() < 4) {
                digitBuffer.append((char) ('0' + (keyCode - KeyEvent.KEYCODE_0)));
            }
            numberInput.setText(digitBuffer.toString());
            numberInput.setVisibility(View.VISIBLE);
            handler.removeCallbacks(numberJumper);
            handler.postDelayed(numberJumper, 1500L);
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // BACK first cancels a half-typed number. Only with an empty buffer does it go to the
            // listener.
            if (digitBuffer.length() > 0) {
                digitBuffer.setLength(0);
                numberInput.setVisibility(View.GONE);
                handler.removeCallbacks(numberJumper);
            } else {
                listener.onBack();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private final Runnable numberJumper = new Runnable() {
        @Override
        public void run() {
            String text = digitBuffer.toString();
            // Clears the buffer and overlay before calling out, so new digits typed during the
            // jump start a fresh number.
            digitBuffer.setLength(0);
            if (numberInput != null) {
                numberInput.setVisibility(View.GONE);
            }
            if (text.length() == 0) {
                return;
            }
            try {
                // Leading zeros are dropped here, so typing 0012 asks for channel 12 while the
                // toast shows the typed text 0012.
                int channelNumber = Integer.parseInt(text);
                boolean hasChannel = listener.jumpToNumber(channelNumber);
                if (!hasChannel) {
                    ToastCompat.makeToast(getContext(),
                            getContext().getString(R.string.simple_no_channel, text),
                            Toast.LENGTH_SHORT).show();
                }
            } catch (NumberFormatException ignored) {
            }
        }
    };

    private final Runnable clockUpdater = new Runnable() {
        @Override
        public void run() {
            // Before onCreate there are no views. The loop stops without rescheduling, and show
            // starts it again.
            if (timeView == null) {
                return;
            }
            Date now = new Date();
            timeView.setText(new SimpleDateFormat("HH:mm", Locale.getDefault()).format(now));
            dateView.setText(new SimpleDateFormat(getContext().getString(R.string.simple_date_format),
                    Locale.getDefault()).format(now));
            handler.removeCallbacks(this);
            // Refreshes every 20 seconds, so the shown minute can lag by up to that long. Removing
            // itself first keeps only one copy queued.
            handler.postDelayed(this, 20000L);
        }
    };

    private void selectAndFocus(int index, boolean allowReturnToLeft) {
        if (channels.isEmpty() || channelList == null) {
            return;
        }
        // requestFocus triggers onListFocusChanged, which clears selectionPending. The saved value
        // restores it afterwards, so an automatic focus keeps re-centering on later updates until
        // the user acts.
        boolean wasPending = selectionPending;
        selectIndex(index, false);
        channelList.requestFocus();
        selectionPending = allowReturnToLeft && wasPending;
    }

    private void restoreFocus() {
        // Acts only while pending, once the views exist, the list is non-empty and the dialog is
        // showing. That is why show repeats the call made in onCreate.
        if (!selectionPending || channelList == null || channels.isEmpty() || !isShowing()) {
            return;
        }
        // Targets the reported current channel rather than any preview, falling back to the first
        // row.
        int index = indexOfChannel(currentChannel);
        selectAndFocus(index < 0 ? 0 : index, true);
    }

    private void selectIndex(int index, boolean requestFocusFromLeft) {
        if (channels.isEmpty() || channelList == null) {
            return;
        }
        // Clamps into range. With 10 channels, 12 becomes 9 and -3 becomes 0.
        int target = Math.max(0, Math.min(index, channels.size() - 1));
        if (requestFocusFromLeft) {
            // Key-driven moves mean the user has taken over, so automatic refocusing stops.
            selectionPending = false;
        }
        int oldIndex = selectedIndex;
        selectedIndex = target;
        LinearLayoutManager layoutManager = (LinearLayoutManager) channelList.getLayoutManager();
        // 选中项滚动到距列表顶部固定偏移处。
        layoutManager.scrollToPositionWithOffset(target, scaleHeight(180));
        // Rebinding both the old and new rows moves the selected/activated background between
        // them.
        refreshItem(oldIndex);
        refreshItem(target);
        if (channelList.hasFocus()) {
            // The left panel follows the selection only while the list is focused. Otherwise it
            // keeps showing the current channel.
            showLastChannel(channels.get(target), true);
        }
    }

    private int indexOfChannel(ChannelInfo channel) {
        // A null channel, or an id not in the list, gives -1. Callers treat that as "start at row
        // 0".
        return channel == null ? -1 : indexOfId(channel.getId());
    }

    private int indexOfId(int channelId) {
        // Linear scan that returns the first row with a matching id.
        for (int i = 0; i < channels.size(); i++) {
            if (channels.get(i).getId() == channelId) {
                return i;
            }
        }
        return -1;
    }

    private void refreshItem(int index) {
        // Ignores -1 and stale indexes, so callers can pass an unset selection.
        if (index >= 0 && index < channels.size()) {
            adapter.notifyItemChanged(index);
        }
    }

    private void updateEmptyState() {
        if (channelList == null) {
            return;
        }
        // Full rebind, used when the list contents have been replaced. The title then shows the
        // channel count, or the plain title while empty.
        adapter.notifyDataSetChanged();
        loadingView.setVisibility(channels.isEmpty() ? View.VISIBLE : View.GONE);
        allTitle.setText(channels.isEmpty()
                ? getContext().getString(R.string.simple_all_channels)
                : getContext().getString(R.string.simple_all_count, channels.size()));
    }

    private ChannelInfo getActiveChannel() {
        // Prefers the channel on the left panel and falls back to the current channel when nothing
        // has been displayed yet.
        return focusedChannel == null ? currentChannel : focusedChannel;
    }

    private void showLastChannel(ChannelInfo channel, boolean focusedPreview) {
        // Recorded before the view check, so calls made before onCreate still decide what onCreate
        // later paints.
        focusedChannel = channel;
        if (lastName == null) {
            return;
        }
        lastLabel.setText(focusedPreview ? R.string.simple_selected_channel
                : R.string.simple_last_channel);
        if (channel == null) {
            lastNumber.setText("");
            lastName.setText(R.string.simple_no_last);
            hintView.setText(R.string.simple_no_last_desc);
            hintView.setVisibility(View.VISIBLE);
            extraView.setText("");
            extraView.setVisibility(View.GONE);
            liveButton.setText(R.string.simple_start_live);
        } else {
            // Shows the channel's sort value, not its id, as the number.
            lastNumber.setText(String.valueOf(channel.getSort()));
            String name = channel.getLocalizedName();
            lastName.setText(name == null ? "" : name.trim());
            // The button text depends on whether any current channel exists, not on which channel
            // is shown.
            liveButton.setText(currentChannel != null
                    ? R.string.simple_continue_live
                    : R.string.simple_start_live);
            hintView.setText("");
            hintView.setVisibility(View.GONE);
            extraView.setText("");
            extraView.setVisibility(View.GONE);
        }
    }

    private void addMenuItem(LinearLayout parent, int iconRes, int textRes,
                             boolean withMargin, View.OnClickListener listener) {
        Context context = parent.getContext();
        LinearLayout item = new LinearLayout(context);
        item.setOrientation(LinearLayout.HORIZONTAL);
        item.setGravity(Gravity.CENTER);
        // Focus and press states come from the background. The label color follows through
        // duplicated parent state.
        item.setBackgroundDrawable(createFocusBackground(ImageViewUtils.colorSurfaceAlt, 28));
        item.setFocusable(true);
        item.setClickable(true);
        item.setOnClickListener(listener);

        ImageView icon = new ImageView(context);
        icon.setImageResource(iconRes);
        icon.setDuplicateParentStateEnabled(true);
        item.addView(icon, new LinearLayout.LayoutParams(scaleHeight(48), scaleHeight(48)));

        TextView label = createTextView(context, 42, 0xFFFFFFFF, true);
        label.setText(textRes);
        label.setTextColor(focusTextColor(0xFFFFFFFF));
        label.setDuplicateParentStateEnabled(true);
        LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(
                -2, -2);
        labelParams.leftMargin = scaleWidth(20);
        item.addView(label, labelParams);
        // The icon is tinted by hand on focus changes instead of through a state list. The line
        // after it sets the white starting tint.
        item.setOnFocusChangeListener((view, focused) -> onMenuItemFocus(icon, view, focused));
        ImageViewUtils.tintImage(icon, 0xFFFFFFFF);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, -1, 1f);
        if (withMargin) {
            params.leftMargin = scaleWidth(32);
        }
        parent.addView(item, params);
    }

    private void onMenuItemFocus(ImageView icon, View view, boolean focused) {
        ImageViewUtils.tintImage(icon, focused ? ImageViewUtils.colorSurfaceHigh : 0xFFFFFFFF);
        if (focused) {
            // Focusing a menu entry ends pending auto-focus and returns the left panel to the
            // current channel.
            selectionPending = false;
            showLastChannel(currentChannel, false);
        }
    }

    static Drawable createFocusBackground(int defaultColor, int radiusDp) {
        // StateListDrawable uses the first matching state, so focused wins over pressed and the
        // empty state set is the fallback. It must stay last.
        StateListDrawable drawable = new StateListDrawable();
        drawable.addState(new int[]{android.R.attr.state_focused}, ImageViewUtils.createStrokedBackground(ImageViewUtils.colorAccent, 0xEBFFFFFF, 6, radiusDp));
        drawable.addState(new int[]{android.R.attr.state_pressed}, ImageViewUtils.createRoundedBackground(ImageViewUtils.colorAccent, radiusDp));
        drawable.addState(new int[]{}, ImageViewUtils.createRoundedBackground(defaultColor, radiusDp));
        return drawable;
    }

    private static TextView createTextView(Context context, int textSizeDp, int color, boolean bold) {
        TextView textView = new TextView(context);
        // The size is given in pixels after scaleHeight, so text scales like heights rather than
        // widths.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleHeight(textSizeDp));
        textView.setTextColor(color);
        textView.setSingleLine(true);
        textView.setEllipsize(TextUtils.TruncateAt.END);
        if (bold) {
            textView.getPaint().setFakeBoldText(true);
        }
        return textView;
    }

    private static int scaleWidth(int baseWidth) {
        return ImageViewUtils.getScaledSize(baseWidth);
    }

    private static int scaleHeight(int baseHeight) {
        return ImageViewUtils.dpToPx(baseHeight);
    }

    /**
     * An activated or pressed row turns its text colorSurfaceHigh, to contrast with the accent
     * background. Otherwise the given color is used.
     */
    static ColorStateList activatedTextColor(int selectedPrimaryColor) {
        int selectedSecondaryColor = ImageViewUtils.colorSurfaceHigh;
        return new ColorStateList(
                new int[][]{
                        new int[]{android.R.attr.state_activated},
                        new int[]{android.R.attr.state_pressed},
                        new int[]{}},
                new int[]{selectedSecondaryColor, selectedSecondaryColor, selectedPrimaryColor});
    }

    /**
     * Same pattern keyed on focus, used for the menu labels.
     */
    static ColorStateList focusTextColor(int defaultColor) {
        int selectedColor = ImageViewUtils.colorSurfaceHigh;
        return new ColorStateList(
                new int[][]{
                        new int[]{android.R.attr.state_focused},
                        new int[]{android.R.attr.state_pressed},
                        new int[]{}},
                new int[]{selectedColor, selectedColor, defaultColor});
    }

    private final class ChannelAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public int getItemCount() {
            return channels.size();
        }

        @Override
        public long getItemId(int position) {
            // A row's stable id is its channel id. Positions out of range give -1.
            return position >= 0 && position < channels.size() ? channels.get(position).getId() : -1L;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            Context context = parent.getContext();
            LinearLayout item = new LinearLayout(context);
            item.setOrientation(LinearLayout.HORIZONTAL);
            item.setGravity(Gravity.CENTER_VERTICAL);
            item.setPadding(scaleWidth(16), 0, scaleWidth(20), 0);
            StateListDrawable drawable = new StateListDrawable();
            // Activated, meaning selected while the list is focused, and pressed both use the
            // accent. Selected alone gets a faint white fill.
            drawable.addState(new int[]{android.R.attr.state_activated}, ImageViewUtils.createRoundedBackground(ImageViewUtils.colorAccent, 20));
            drawable.addState(new int[]{android.R.attr.state_pressed}, ImageViewUtils.createRoundedBackground(ImageViewUtils.colorAccent, 20));
            drawable.addState(new int[]{android.R.attr.state_selected},
                    ImageViewUtils.createRoundedBackground(0x26FFFFFF, 20));
            drawable.addState(new int[]{}, ImageViewUtils.createRoundedBackground(0x00000000, 20));
            item.setBackgroundDrawable(drawable);
            // Rows never take focus, which keeps focus and key handling on the list.
            item.setFocusable(false);
            item.setClickable(true);
            RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(-1, scaleHeight(96));
            params.bottomMargin = scaleHeight(6);
            item.setLayoutParams(params);

            TextView number = createTextView(context, 40, ImageViewUtils.colorAccent, true);
            number.setTextColor(activatedTextColor(ImageViewUtils.colorAccent));
            number.setDuplicateParentStateEnabled(true);
            // The child order here, number then texts (name, badge) then star, is what
            // onBindViewHolder reads by index. Both must change together.
            item.addView(number, new LinearLayout.LayoutParams(scaleWidth(110), -2));

            LinearLayout texts = new LinearLayout(context);
            texts.setOrientation(LinearLayout.VERTICAL);
            texts.setDuplicateParentStateEnabled(true);
            item.addView(texts, new LinearLayout.LayoutParams(0, -2, 1f));
            TextView name = createTextView(context, 34, 0xFFFFFFFF, true);
            name.setTextColor(activatedTextColor(0xFFFFFFFF));
            name.setDuplicateParentStateEnabled(true);
            texts.addView(name);
            TextView badge = createTextView(context, 24, 0x99FFFFFF, false);
            badge.setTextColor(activatedTextColor(0x99FFFFFF));
            badge.setDuplicateParentStateEnabled(true);
            texts.addView(badge);

            TextView star = createTextView(context, 32, ImageViewUtils.colorAccent, false);
            star.setText("★");
            star.setTextColor(activatedTextColor(ImageViewUtils.colorAccent));
            star.setDuplicateParentStateEnabled(true);
            LinearLayout.LayoutParams starParams = new LinearLayout.LayoutParams(
                    -2, -2);
            starParams.leftMargin = scaleWidth(12);
            item.addView(star, starParams);

            return new RecyclerView.ViewHolder(item) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ChannelInfo channel = channels.get(position);
            LinearLayout row = (LinearLayout) holder.itemView;
            TextView number = (TextView) row.getChildAt(0);
            LinearLayout texts = (LinearLayout) row.getChildAt(1);
            TextView name = (TextView) texts.getChildAt(0);
            TextView badge = (TextView) texts.getChildAt(1);
            TextView star = (TextView) row.getChildAt(2);
            // Compares against selectedIndex at bind time, so selection changes need the
            // refreshItem calls in selectIndex.
            boolean selected = position == selectedIndex;
            number.setText(String.valueOf(channel.getSort()));
            String channelName = channel.getLocalizedName();
            name.setText(channelName == null ? "" : channelName.trim());
            // 副标题始终隐藏。
            badge.setVisibility(View.GONE);
            star.setVisibility(markedIds.contains(Integer.valueOf(channel.getId())) ? View.VISIBLE : View.GONE);
            // Clicking a row, for example by touch, plays the channel captured at this bind.
            row.setOnClickListener(view -> listener.playChannel(channel));
            row.setSelected(selected);
            // 列表持有焦点时，选中项设为 activated。
            row.setActivated(selected && channelList != null && channelList.hasFocus());
        }

    }
}
