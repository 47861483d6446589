package com.zenvaria.fairy.ui.iptv;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.zenvaria.fairy.application.FairyApplication;
import com.zenvaria.fairy.ui.base.BaseActivity;
import com.zenvaria.fairy.ui.dialog.ChoiceDialog;
import com.zenvaria.fairy.ui.live.LiveDrawables;
import com.zenvaria.fairy.ui.widget.BufferingView;
import com.zenvaria.fairy.ui.widget.FavoriteFeedback;
import com.zenvaria.fairy.ui.widget.ImageViewUtils;
import com.zenvaria.support.util.DiagLog;
import com.zenvaria.support.util.OperationLog;
import com.zenvaria.support.util.ToastCompat;
import com.zenvaria.support.xlog.XLog;
import com.newsunshine.turbo.R;

import app.callback.PlayerCallback;
import app.callback.PlayerCallbacks;
import app.player.PlayerState;
import app.player.PlayerType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class IptvPlayActivity extends BaseActivity implements PlayerCallback {
    private static final String TAG = "IptvPlay";
    public static final String EXTRA_KEY = "iptv_key";
    public static final String EXTRA_SHOW_LIST = "iptv_show_list";

    private static final long INFO_HIDE_DELAY_MS = 5000;
    private static final long LIST_HIDE_DELAY_MS = 10000;
    private static final long PLAY_TIMEOUT_MS = 15000;
    private static final long RETRY_DELAY_MS = 30000;
    private static final long STALL_CHECK_INTERVAL_MS = 2000;
    private static final long STALL_TIMEOUT_MS = 12000;
    private static final long NUMBER_COMMIT_DELAY_MS = 1600;

    static final String FAVORITES_GROUP = "\u0001fav";

    private static final int DECODER_EXO = PlayerType.EXO_PLAYER.ordinal();
    private static final int DECODER_IJK_SOFT = PlayerType.IJK_PLAYER_SOFT.ordinal();
    private static final int DECODER_SYSTEM = PlayerType.SYSTEM_PLAYER.ordinal();
    // Last working {source, decoder} pair per channel key
    private static final Map<String, int[]> decoderMemory = new HashMap<>();
    private final Handler handler = new Handler(Looper.getMainLooper());

    private FrameLayout rootLayout;
    private IptvPlayerController player;
    private BufferingView statusView;
    private LinearLayout infoPanel;
    private ImageView logoView;
    private TextView logoText;
    private TextView channelNumberText;
    private TextView channelNameText;
    private TextView channelInfoText;
    private LinearLayout listPanel;
    private BoundedRecyclerView groupList;
    private BoundedRecyclerView channelList;
    private TextView listTitle;
    private TextView numberInputText;
    private final GroupAdapter groupAdapter = new GroupAdapter();
    private final ChannelAdapter channelAdapter = new ChannelAdapter();

    private Playlist playlist;
    private GestureDetector gestureDetector;


    private Channel currentChannel;
    private String currentGroup;
    private final List<int[]> sourceCandidates = new ArrayList<>();
    private int sourceIndex;
    private int playToken;
    /**
     * Counts source attempts. The video view reopens a failed source before it reports the error,
     * so one failure can be reported twice; it is handled once per attempt.
     */
    private int attemptNo;
    private int failedAttemptNo = -1;

    private boolean retryingSource;
    private long lastPlayPosition = -1;
    private long stallCheckTime;
    private boolean stallDetected;
    private boolean started;

    private final StringBuilder numberBuffer = new StringBuilder();

    private final Runnable playTimeoutTask = new Runnable() {
        @Override
        public void run() {
            onPlayFailed("timeout");
        }
    };

    private final Runnable replayTask = new Runnable() {
        @Override
        public void run() {
            if (currentChannel != null && !isFinishing() && started) {
                playChannel(currentChannel, -1);
            }
        }
    };

    // Reports a failure when the playback position stops advancing while the player claims to be playing
    private final Runnable stallCheckTask = new Runnable() {
        @Override
        public void run() {
            handler.postDelayed(this, STALL_CHECK_INTERVAL_MS);
            if (retryingSource && currentChannel != null) {
                PlayerState state = player.getPlayerState();
                if (state != PlayerState.PLAYER_STATE_PLAYING_CLEAR && state != PlayerState.PLAYER_STATE_PLAYING_SHOW) {
                    return;
                }
                long position = player.getCurrentPosition();
                long now = SystemClock.uptimeMillis();
                if (position != lastPlayPosition) {
                    if (lastPlayPosition >= 0) {
                        stallDetected = true;
                    }
                    lastPlayPosition = position;
                    stallCheckTime = now;
                } else if (stallDetected && now - stallCheckTime > STALL_TIMEOUT_MS) {
                    lastPlayPosition = -1;
                    onPlayFailed("stall");
                }
            }
        }
    };

    private final Runnable hideInfoTask = new Runnable() {
        @Override
        public void run() {
            infoPanel.setVisibility(View.GONE);
        }
    };

    private final Runnable hideListTask = new Runnable() {
        @Override
        public void run() {
            hideChannelList();
        }
    };

    private final Runnable commitNumberTask = new Runnable() {
        @Override
        public void run() {
            numberInputText.setVisibility(View.GONE);
            int number = -1;
            try {
                number = Integer.parseInt(numberBuffer.toString());
            } catch (NumberFormatException e) {
                // keep -1, reported as an unknown number below
            }
            numberBuffer.setLength(0);
            if (playlist == null) return;
            if (number >= 1 && number <= playlist.channels.size()) {
                playChannel(playlist.channels.get(number - 1), -1);
            } else {
                ToastCompat.makeToast(getApplicationContext(),
                        getString(R.string.iptv_no_number, number), Toast.LENGTH_SHORT).show();
            }
        }
    };

    private String groupDisplayName(String group) {
        if (FAVORITES_GROUP.equals(group)) return getString(R.string.iptv_fav_group);
        return TextUtils.isEmpty(group) ? getString(R.string.iptv_group_other) : group;
    }

    private List<String> collectGroups() {
        List<String> groups = new ArrayList<>(playlist.getGroupNames());
        if (!IptvManager.getFavorites(this).isEmpty() || FAVORITES_GROUP.equals(currentGroup)) groups.add(0, FAVORITES_GROUP);
        return groups;
    }

    private void hideChannelList() {
        listPanel.setVisibility(View.GONE);
        handler.removeCallbacks(hideListTask);
        rootLayout.requestFocus();
    }

    private boolean isChannelListShowing() {
        return listPanel.getVisibility() == View.VISIBLE;
    }

    private void onPlayFailed(String stage) {
        handler.removeCallbacks(playTimeoutTask);
        if (currentChannel == null || sourceCandidates.isEmpty() || !started) return;
        if (failedAttemptNo == attemptNo) return;
        failedAttemptNo = attemptNo;
        DiagLog.log("iptv", "失败（" + stage + "）" + currentChannel.name);
        final int token = playToken;
        if (retryingSource) {
            retryingSource = false;
            stallDetected = false;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (token == playToken) playCurrentSource();
                }
            }, 1000);
            return;
        }
        sourceIndex++;
        if (sourceIndex < sourceCandidates.size()) {
            int[] candidate = sourceCandidates.get(sourceIndex);
            statusView.setSubtitle(getString(R.string.iptv_trying, sourceSuffix(candidate[0])
                    + decoderName(candidate[1])));
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (token == playToken) playCurrentSource();
                }
            }, 300);
        } else {
            player.stop();
            statusView.setVisibility(View.VISIBLE);
            statusView.setSubtitle(buildSubtitle());
            statusView.setSlowMessage(getString(shouldBlockBack()
                    ? R.string.iptv_play_failed_tv : R.string.iptv_play_failed_phone));
            handler.removeCallbacks(replayTask);
            handler.postDelayed(replayTask, RETRY_DELAY_MS);
        }
    }


    private void appendDigit(int digit) {
        if (numberBuffer.length() >= 4) numberBuffer.setLength(0);
        numberBuffer.append(digit);
        numberInputText.setText(numberBuffer);
        numberInputText.setVisibility(View.VISIBLE);
        handler.removeCallbacks(commitNumberTask);
        handler.postDelayed(commitNumberTask, NUMBER_COMMIT_DELAY_MS);
    }


    private void playInitialChannel(Playlist pl) {
        Channel channel = pl.findChannel(getIntent().getStringExtra(EXTRA_KEY));
        if (channel == null) channel = pl.findChannel(IptvManager.getLastChannel(this));
        if (channel == null && !pl.isEmpty()) channel = pl.channels.get(0);
        if (channel == null) {
            statusView.setSlowMessage(getString(R.string.iptv_no_channel));
            return;
        }
        final Channel target = channel;
        rootLayout.post(new Runnable() {
            @Override
            public void run() {
                if (isFinishing()) return;
                playChannel(target, -1);
                if (getIntent().getBooleanExtra(EXTRA_SHOW_LIST, false)) showChannelList();
            }
        });
    }

    public static void launch(Context context, String key, boolean showList) {
        Intent intent = new Intent(context, IptvPlayActivity.class);
        if (key != null) intent.putExtra(EXTRA_KEY, key);
        intent.putExtra(EXTRA_SHOW_LIST, showList);
        context.startActivity(intent);
    }

    private void playChannel(Channel channel, int sourceHint) {
        if (channel == null || channel.aliases.isEmpty()) return;
        playToken++;
        currentChannel = channel;
        retryingSource = false;
        stallDetected = false;
        lastPlayPosition = -1;
        IptvManager.addRecent(this, channel);
        buildSourceOrder(channel, sourceHint);
        sourceIndex = 0;
        handler.removeCallbacks(replayTask);

        statusView.setData(1,
                channel.index + "  " + channel.name,
                buildSubtitle(), channel.url, channel.name);
        statusView.setVisibility(View.VISIBLE);
        if (sourceCandidates.isEmpty()) {
            handler.removeCallbacks(playTimeoutTask);
            player.stop();
            String scheme = unsupportedScheme(channel.aliases.get(0));
            DiagLog.log("iptv", "不支持的地址类型 " + scheme + "：" + channel.name);
            statusView.setSlowMessage(getString(shouldBlockBack()
                    ? R.string.iptv_unsupported_tv : R.string.iptv_unsupported_phone,
                    scheme == null ? "?" : (scheme + "://")));
        } else playCurrentSource();
        updateInfoPanel();
        channelAdapter.notifyDataSetChanged();
    }


    private void refreshPlaylist() {
        ToastCompat.makeToast(getApplicationContext(), R.string.iptv_refreshing, Toast.LENGTH_SHORT).show();
        IptvManager.refresh(this, true, new IptvManager.PlaylistCallback() {
            @Override
            public void onResult(Playlist pl, String error) {
                if (isFinishing()) return;
                if (pl != null && error == null) {
                    playlist = pl;
                    Channel found = currentChannel == null
                            ? null : pl.findChannel(currentChannel.getDisplayName());
                    if (found != null) currentChannel = found;
                    if (isChannelListShowing()) showChannelList();
                    ToastCompat.makeToast(getApplicationContext(),
                            getString(R.string.iptv_refreshed, pl.channels.size()), Toast.LENGTH_SHORT).show();
                } else ToastCompat.makeToast(getApplicationContext(),
                        getString(R.string.iptv_list_failed, IptvManager.getErrorMessage(IptvPlayActivity.this, error)), Toast.LENGTH_LONG).show();
            }
        });
    }


    private static StateListDrawable createItemBackground(boolean selected) {
        StateListDrawable drawable = new StateListDrawable();
        drawable.addState(new int[]{android.R.attr.state_focused},
                ImageViewUtils.createRoundedBackground(ImageViewUtils.colorAccent, 16));
        drawable.addState(new int[]{android.R.attr.state_pressed},
                ImageViewUtils.createRoundedBackground(ImageViewUtils.colorAccent, 16));
        drawable.addState(new int[]{},
                selected ? ImageViewUtils.createRoundedBackground(0x33FFFFFF, 16)
                        : ImageViewUtils.createRoundedBackground(0, 16));
        return drawable;
    }

    private static ColorStateList createTextColors(int normalColor) {
        return new ColorStateList(new int[][]{
                new int[]{android.R.attr.state_focused},
                new int[]{android.R.attr.state_pressed},
                new int[]{}
        }, new int[]{
                ImageViewUtils.colorSurfaceHigh, ImageViewUtils.colorSurfaceHigh, normalColor
        });
    }


    private void setupGestures() {
        gestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                if (e1 == null || e2 == null) return false;
                float dx = e2.getX() - e1.getX();
                float dy = e2.getY() - e1.getY();
                int threshold = ImageViewUtils.dpToPx(80);
                if (Math.abs(dy) > Math.abs(dx) && Math.abs(dy) > threshold) {
                    switchChannel(dy < 0 ? 1 : -1);
                    return true;
                }
                if (Math.abs(dx) > threshold) {
                    switchSource(dx < 0 ? 1 : -1);
                    return true;
                }
                return false;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                showChannelList();
                return true;
            }
        });
    }


    private void updateInfoPanel() {
        Channel channel = this.currentChannel;
        if (channel == null) return;
        channelNumberText.setText(String.valueOf(channel.index));
        channelNameText.setText(channel.name);
        String info = buildSubtitle();
        if (retryingSource) info += " · " + decoderName(currentDecoder());
        channelInfoText.setText(info);
        logoText.setText(channel.name.length() > 4 ? channel.name.substring(0, 4) : channel.name);
        if (!TextUtils.isEmpty(channel.url)) {
            logoText.setVisibility(View.GONE);
            Glide.with(this).load(channel.url).into(logoView);
        } else {
            Glide.with(this).clear(logoView);
            logoView.setImageDrawable(null);
            logoText.setVisibility(View.VISIBLE);
        }
        infoPanel.setVisibility(isChannelListShowing() ? View.GONE : View.VISIBLE);
        handler.removeCallbacks(hideInfoTask);
        handler.postDelayed(hideInfoTask, INFO_HIDE_DELAY_MS);
    }

    private void showChannelList() {
        if (playlist == null) return;
        infoPanel.setVisibility(View.GONE);
        List<String> groups = collectGroups();
        groupAdapter.setGroups(groups);
        String group = currentChannel != null ? currentChannel.group
                : (groups.isEmpty() ? "" : groups.get(0));
        currentGroup = group;
        selectGroup(group);
        listPanel.setVisibility(View.VISIBLE);
        final int groupPos = Math.max(0, groups.indexOf(currentGroup));
        final int channelPos = currentChannel != null ? Math.max(0, channelAdapter.channels.indexOf(currentChannel)) : 0;
        ((LinearLayoutManager) groupList.getLayoutManager()).scrollToPositionWithOffset(groupPos, ImageViewUtils.dpToPx(200));
        ((LinearLayoutManager) channelList.getLayoutManager()).scrollToPositionWithOffset(channelPos, ImageViewUtils.dpToPx(260));
        channelList.post(new Runnable() {
            @Override
            public void run() {
                focusChannel(channelPos);
            }
        });
        scheduleListHide();
    }

    private void showSettingsDialog() {
        final String[] items = {getString(R.string.iptv_settings_aspect),
                getString(R.string.iptv_settings_decoder),
                getString(R.string.iptv_settings_refresh)};
        final String[] subtitles = {aspectLabel(IptvManager.getAspect(this)),
                decoderLabel(IptvManager.getDecoder(this)),
                getString(R.string.iptv_settings_refresh_sub)};
        ChoiceDialog dialog = new ChoiceDialog(this, getString(R.string.iptv_settings_title), null,
                items, subtitles, 0, new ChoiceDialog.SwitchListener() {
            @Override
            public void onChoiceSelected(int which) {
                if (which == 0) showAspectDialog();
                else if (which == 1) showDecoderDialog();
                else refreshPlaylist();
            }
        });
        dialog.setCurrentIndex(0);
        dialog.show();
    }


    private String sourceSuffix(int sourceIndex) {
        if (currentChannel == null || currentChannel.aliases.size() <= 1) return "";
        return getString(R.string.iptv_source, sourceIndex + 1, currentChannel.aliases.size()) + " · ";
    }

    private void playCurrentSource() {
        if (currentChannel == null || sourceIndex >= sourceCandidates.size()) return;
        attemptNo++;
        int[] candidate = sourceCandidates.get(sourceIndex);
        String realUrl = currentChannel.aliases.get(candidate[0]);
        String url = IptvStreamProbe.buildStreamUrl(this, realUrl, candidate[1] == DECODER_IJK_SOFT);
        if (IptvStreamProbe.needsLocalAddress(this, realUrl)) IptvStreamProbe.acquireMulticastLock(this);
        handler.removeCallbacks(playTimeoutTask);
        handler.postDelayed(playTimeoutTask, PLAY_TIMEOUT_MS);
        statusView.setSlowMessage(null);
        FairyApplication.instance.configurePlayer(candidate[1], IptvManager.getAspect(this));
        XLog.info(TAG, "play #" + currentChannel.index + " source " + (candidate[0] + 1)
                + " decoder " + candidate[1]);
        DiagLog.log("iptv", "打开 " + currentChannel.name + " 线路" + (candidate[0] + 1)
                + " 解码" + decoderName(candidate[1]));
        player.setVideoUrl(url);
    }

    private String buildSubtitle() {
        if (currentChannel == null) return getString(R.string.iptv_title);
        String group = TextUtils.isEmpty(currentChannel.group) ? getString(R.string.iptv_group_other) : currentChannel.group;
        if (currentChannel.aliases.size() > 1) {
            return group + " · " + getString(R.string.iptv_source, currentSourceIndex() + 1, currentChannel.aliases.size());
        }
        return group;
    }

    private void switchChannel(int delta) {
        if (playlist == null || playlist.isEmpty()) return;
        int index = currentChannel == null ? -1 : playlist.indexOf(currentChannel);
        int size = playlist.channels.size();
        int start = index < 0 ? 0 : index + delta;
        int next = ((start % size) + size) % size;
        playChannel(playlist.channels.get(next), -1);
    }

    private void switchSource(int delta) {
        if (currentChannel == null) return;
        int sourceCount = currentChannel.aliases.size();
        if (sourceCount <= 1) {
            updateInfoPanel();
            return;
        }
        int sourceIndex = currentSourceIndex();
        int next = ((sourceIndex + delta) % sourceCount + sourceCount) % sourceCount;
        playChannel(currentChannel, next);
    }

    private static TextView createLabel(Context context, int textSizeDp, int color, boolean bold) {
        TextView view = new TextView(context);
        view.setTextColor(color);
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, ImageViewUtils.dpToPx(textSizeDp));
        if (bold) view.getPaint().setFakeBoldText(true);
        view.setSingleLine(true);
        view.setEllipsize(TextUtils.TruncateAt.END);
        return view;
    }


    private void toggleFavorite(Channel channel, int position) {
        scheduleListHide();
        boolean added = IptvManager.toggleFavorite(this, channel);
        FavoriteFeedback feedback = FavoriteFeedback.obtain(getWindow());
        if (feedback != null) feedback.show(added, channel.name, String.valueOf(channel.index), channel.url,
                getString(added ? R.string.iptv_fav_added_hint : R.string.fav_removed_hint_hold));
        if (position >= 0 && position < channelAdapter.getItemCount()) channelAdapter.notifyItemChanged(position);
        boolean favShown = groupAdapter.groups.contains(FAVORITES_GROUP);
        if (added && !favShown) groupAdapter.setGroups(collectGroups());
    }

    private void scheduleListHide() {
        handler.removeCallbacks(hideListTask);
        handler.postDelayed(hideListTask, LIST_HIDE_DELAY_MS);
    }

    /**
     * Returns the scheme of an address the players cannot open, or null when the
     * address has a supported scheme or none at all.
     */
    static String unsupportedScheme(String url) {
        if (url == null) return "";
        int end = url.indexOf("://");
        if (end <= 0) return null;
        String scheme = url.substring(0, end).trim().toLowerCase(Locale.US);
        switch (scheme) {
            case "mms":
            case "p2p":
            case "rtp":
            case "udp":
            case "http":
            case "igmp":
            case "mmsh":
            case "rtmp":
            case "rtsp":
            case "https":
            case "rtmps":
                return null;
            default:
                return scheme;
        }
    }

    private String aspectLabel(int mode) {
        if (mode == 0) return getString(R.string.dialog_player_size_origin);
        if (mode == 1) return getString(R.string.dialog_player_size_center);
        if (mode == 2) return getString(R.string.dialog_player_size_full);
        return getString(R.string.decoder_auto);
    }

    @Override
    public void onError(Throwable e) {
        XLog.info(TAG, "onVideoError: " + (e == null ? "" : e.getMessage()));
        onPlayFailed("error");
    }

    @Override
    public int[] transform(int[] info) {
        return PlayerCallbacks.passThroughInts(this, info);
    }

    @Override
    public void onBuffer() {
        if (!retryingSource) statusView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onPausing() {
        PlayerCallbacks.onStop(this);
    }

    @Override
    public void onHalt() {
        PlayerCallbacks.onResume(this);
    }

    @Override
    public void onReset() {
        PlayerCallbacks.onComplete(this);
    }

    @Override
    public void onSeekDone() {
        PlayerCallbacks.onSeek(this);
    }

    @Override
    public void onRelease() {
        PlayerCallbacks.onComplete(this);
    }

    @Override
    public void onEnd() {
        handler.removeCallbacks(playTimeoutTask);
        if (currentChannel != null && sourceIndex < sourceCandidates.size())
            decoderMemory.put(currentChannel.getDisplayName(), sourceCandidates.get(sourceIndex).clone());
        if (!retryingSource) {
            retryingSource = true;
            lastPlayPosition = -1;
            stallCheckTime = SystemClock.uptimeMillis();
            statusView.hide();
            if (infoPanel.getVisibility() == View.VISIBLE) updateInfoPanel();
        }
        statusView.setVisibility(View.GONE);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        OperationLog.onKeyEvent(event);
        int keyCode = event.getKeyCode();
        if (event.getAction() != KeyEvent.ACTION_DOWN) return super.dispatchKeyEvent(event);
        if (isChannelListShowing()) {
            scheduleListHide();
            if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_ESCAPE) {
                hideChannelList();
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_MENU) {
                showSettingsDialog();
                return true;
            }
            return super.dispatchKeyEvent(event);
        }
        if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) {
            appendDigit(keyCode - KeyEvent.KEYCODE_0);
            return true;
        }
        switch (keyCode) {
            case KeyEvent.KEYCODE_CHANNEL_UP:
            case KeyEvent.KEYCODE_DPAD_UP:
                switchChannel(-1);
                return true;
            case KeyEvent.KEYCODE_CHANNEL_DOWN:
            case KeyEvent.KEYCODE_DPAD_DOWN:
                switchChannel(1);
                return true;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                switchSource(-1);
                return true;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                switchSource(1);
                return true;
            case KeyEvent.KEYCODE_INFO:
                updateInfoPanel();
                return true;
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_NUMPAD_ENTER:
                if (event.getRepeatCount() == 0) showChannelList();
                return true;
            case KeyEvent.KEYCODE_MENU:
            case KeyEvent.KEYCODE_SETTINGS:
                showSettingsDialog();
                return true;
            default:
                return super.dispatchKeyEvent(event);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (!isChannelListShowing() && gestureDetector != null && gestureDetector.onTouchEvent(ev)) {
            return true;
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_MENU) return true;
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        buildPlayerLayout();
        setContentView(rootLayout);
        Playlist cached = IptvManager.getCachedPlaylist(this);
        playlist = cached;
        if (cached != null) {
            playInitialChannel(cached);
        } else {
            statusView.setData(1, getString(R.string.iptv_title), getString(R.string.iptv_loading), null,
                    getString(R.string.iptv_title));
            statusView.setVisibility(View.VISIBLE);
            IptvManager.refresh(this, false, new IptvManager.PlaylistCallback() {
                @Override
                public void onResult(Playlist pl, String error) {
                    if (isFinishing()) return;
                    if (pl != null && !pl.isEmpty()) {
                        playlist = pl;
                        playInitialChannel(pl);
                        return;
                    }
                    statusView.setSlowMessage(getString(R.string.iptv_list_failed,
                            IptvManager.getErrorMessage(IptvPlayActivity.this, error)));
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        player.setHqVideoViewListener(null);
        player.stop();
        IptvStreamProbe.releaseMulticastLock();
        FairyApplication.instance.applyPlayerPrefs();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        handler.removeCallbacks(stallCheckTask);
        if (retryingSource) player.reset();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (currentChannel != null && sourceCandidates.isEmpty()) {
            playChannel(currentChannel, -1);
        } else if (currentChannel != null && retryingSource) {
            player.pause();
        }
        handler.removeCallbacks(stallCheckTask);
        handler.postDelayed(stallCheckTask, STALL_CHECK_INTERVAL_MS);
    }

    @Override
    protected void onStart() {
        super.onStart();
        started = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        started = false;
        playToken++;
        handler.removeCallbacks(playTimeoutTask);
        handler.removeCallbacks(replayTask);
        player.stop();
        retryingSource = false;
        sourceCandidates.clear();
        IptvStreamProbe.releaseMulticastLock();
    }



    private void buildSourceOrder(Channel channel, int preferredIndex) {
        sourceCandidates.clear();
        int sourceCount = channel.aliases.size();
        if (preferredIndex >= 0 && preferredIndex < sourceCount
                && unsupportedScheme(channel.aliases.get(preferredIndex)) != null) preferredIndex = -1;
        int preferredDecoder = IptvManager.getDecoder(this);
        int[] remembered = decoderMemory.get(channel.getDisplayName());
        if (preferredIndex < 0 && remembered != null && remembered[0] < sourceCount
                && (preferredDecoder < 0 || preferredDecoder == remembered[1]))
            addSource(remembered[0], remembered[1]);
        if (preferredIndex < 0) preferredIndex = 0;
        int guard = 0;
        while (guard < sourceCount && unsupportedScheme(channel.aliases.get(preferredIndex)) != null) {
            preferredIndex = (preferredIndex + 1) % sourceCount;
            guard++;
        }
        if (unsupportedScheme(channel.aliases.get(preferredIndex)) != null) return;
        for (int offset = 0; offset < sourceCount; offset++) {
            int sourceIndex = (preferredIndex + offset) % sourceCount;
            if (unsupportedScheme(channel.aliases.get(sourceIndex)) != null) continue;
            addSource(sourceIndex, preferredDecoder);
        }
    }

    private void addSource(int sourceIndex, int decoder) {
        for (int[] candidate : sourceCandidates) {
            if (candidate[0] == sourceIndex && candidate[1] == decoder) return;
        }
        sourceCandidates.add(new int[]{sourceIndex, decoder});
    }

    private void buildPlayerLayout() {
        rootLayout = new FrameLayout(this);
        rootLayout.setBackgroundColor(0xFF000000);
        rootLayout.setFocusable(true);
        rootLayout.setFocusableInTouchMode(false);
        player = new IptvPlayerController(this);
        rootLayout.addView(player, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        player.setHqVideoViewListener(this);

        statusView = new BufferingView(this);
        rootLayout.addView(statusView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        buildInfoPanel(this);
        buildListPanel(this);

        numberInputText = createLabel(this, 96, ImageViewUtils.colorAccent, true);
        numberInputText.setGravity(Gravity.CENTER);
        numberInputText.setBackgroundDrawable(ImageViewUtils.createRoundedBackground(0xB3000000, 24));
        numberInputText.setPadding(ImageViewUtils.dpToPx(40), ImageViewUtils.dpToPx(10),
                ImageViewUtils.dpToPx(40), ImageViewUtils.dpToPx(10));
        numberInputText.setVisibility(View.GONE);
        FrameLayout.LayoutParams numberParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT);
        numberParams.topMargin = ImageViewUtils.dpToPx(60);
        numberParams.rightMargin = ImageViewUtils.dpToPx(80);
        rootLayout.addView(numberInputText, numberParams);

        setupGestures();
    }

    private void buildInfoPanel(Context context) {
        infoPanel = new LinearLayout(context);
        infoPanel.setOrientation(LinearLayout.HORIZONTAL);
        infoPanel.setGravity(Gravity.CENTER_VERTICAL);
        infoPanel.setBackgroundDrawable(ImageViewUtils.createRoundedBackground(0xD90E1116, 28));
        infoPanel.setPadding(ImageViewUtils.dpToPx(28), ImageViewUtils.dpToPx(24), ImageViewUtils.dpToPx(48), ImageViewUtils.dpToPx(24));
        infoPanel.setVisibility(View.GONE);
        FrameLayout.LayoutParams infoParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.LEFT);
        infoParams.leftMargin = ImageViewUtils.dpToPx(80);
        infoParams.bottomMargin = ImageViewUtils.dpToPx(70);
        rootLayout.addView(infoPanel, infoParams);

        FrameLayout logoContainer = new FrameLayout(context);
        logoContainer.setBackgroundDrawable(ImageViewUtils.createRoundedBackground(0x26FFFFFF, 20));
        int logoPadding = ImageViewUtils.dpToPx(14);
        logoContainer.setPadding(logoPadding, logoPadding, logoPadding, logoPadding);
        logoView = new ImageView(context);
        logoView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        logoContainer.addView(logoView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        logoText = createLabel(context, 30, 0xFFFFFFFF, true);
        logoText.setGravity(Gravity.CENTER);
        logoContainer.addView(logoText, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        infoPanel.addView(logoContainer, new LinearLayout.LayoutParams(ImageViewUtils.dpToPx(200), ImageViewUtils.dpToPx(120)));

        channelNumberText = createLabel(context, 64, ImageViewUtils.colorAccent, true);
        LinearLayout.LayoutParams numberLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        numberLp.leftMargin = ImageViewUtils.dpToPx(32);
        infoPanel.addView(channelNumberText, numberLp);

        LinearLayout textColumn = new LinearLayout(context);
        textColumn.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams textLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        textLp.leftMargin = ImageViewUtils.dpToPx(28);
        infoPanel.addView(textColumn, textLp);

        channelNameText = createLabel(context, 44, 0xFFFFFFFF, true);
        channelNameText.setMaxWidth(ImageViewUtils.dpToPx(900));
        textColumn.addView(channelNameText);
        channelInfoText = createLabel(context, 26, 0xB3FFFFFF, false);
        channelInfoText.setMaxWidth(ImageViewUtils.dpToPx(900));
        LinearLayout.LayoutParams infoLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        infoLp.topMargin = ImageViewUtils.dpToPx(6);
        textColumn.addView(channelInfoText, infoLp);
    }

    private void buildListPanel(Context context) {
        listPanel = new LinearLayout(context);
        listPanel.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable shade = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, LiveDrawables.getShadeColors());
        listPanel.setBackgroundDrawable(shade);
        listPanel.setPadding(ImageViewUtils.dpToPx(56), ImageViewUtils.dpToPx(48), ImageViewUtils.dpToPx(160), ImageViewUtils.dpToPx(36));
        listPanel.setVisibility(View.GONE);
        listPanel.setClickable(true);
        rootLayout.addView(listPanel, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.LEFT));

        listTitle = createLabel(context, 34, 0xFFFFFFFF, true);
        listPanel.addView(listTitle);

        LinearLayout columns = new LinearLayout(context);
        columns.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams columnsLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 0, 1);
        columnsLp.topMargin = ImageViewUtils.dpToPx(24);
        listPanel.addView(columns, columnsLp);

        groupList = new BoundedRecyclerView(context);
        groupList.setLayoutManager(new LinearLayoutManager(context));
        groupList.setAdapter(groupAdapter);
        groupList.setItemAnimator(null);
        columns.addView(groupList, new LinearLayout.LayoutParams(ImageViewUtils.dpToPx(300), ViewGroup.LayoutParams.MATCH_PARENT));

        channelList = new BoundedRecyclerView(context);
        channelList.setLayoutManager(new LinearLayoutManager(context));
        channelList.setAdapter(channelAdapter);
        channelList.setItemAnimator(null);
        LinearLayout.LayoutParams channelLp = new LinearLayout.LayoutParams(
                ImageViewUtils.dpToPx(620), ViewGroup.LayoutParams.MATCH_PARENT);
        channelLp.leftMargin = ImageViewUtils.dpToPx(20);
        columns.addView(channelList, channelLp);

        TextView favHint = createLabel(context, 22, 0x80FFFFFF, false);
        favHint.setSingleLine(false);
        favHint.setText(shouldBlockBack() ? R.string.iptv_list_hint_tv : R.string.iptv_list_hint_phone);
        LinearLayout.LayoutParams hintLp = new LinearLayout.LayoutParams(
                ImageViewUtils.dpToPx(940), ViewGroup.LayoutParams.WRAP_CONTENT);
        hintLp.topMargin = ImageViewUtils.dpToPx(16);
        listPanel.addView(favHint, hintLp);

        rootLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isChannelListShowing()) hideChannelList();
            }
        });
    }

    private static final class BoundedRecyclerView extends RecyclerView {
        BoundedRecyclerView(Context context) {
            super(context);
            setVerticalScrollBarEnabled(false);
            setClipToPadding(false);
            setPadding(0, ImageViewUtils.dpToPx(8), 0, ImageViewUtils.dpToPx(8));
        }

        private boolean isDescendant(View v) {
            for (ViewParent p = v.getParent(); p != null; p = p.getParent()) {
                if (p == this) return true;
            }
            return false;
        }

        @Override
        public View focusSearch(View focused, int direction) {
            View next = super.focusSearch(focused, direction);
            if (direction != View.FOCUS_UP && direction != View.FOCUS_DOWN) return next;
            return next != null && isDescendant(next) ? next : focused;
        }
    }

    private final class GroupAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        final List<String> groups = new ArrayList<>();

        void setGroups(List<String> items) {
            groups.clear();
            groups.addAll(items);
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return groups.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            TextView item = createLabel(parent.getContext(), 30, 0xFFFFFFFF, false);
            item.setGravity(Gravity.CENTER_VERTICAL);
            item.setPadding(ImageViewUtils.dpToPx(26), 0, ImageViewUtils.dpToPx(20), 0);
            item.setFocusable(true);
            item.setClickable(true);
            RecyclerView.LayoutParams lp = new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ImageViewUtils.dpToPx(76));
            lp.bottomMargin = ImageViewUtils.dpToPx(6);
            item.setLayoutParams(lp);
            return new RecyclerView.ViewHolder(item) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final String group = groups.get(position);
            final TextView item = (TextView) holder.itemView;
            item.setText(groupDisplayName(group));
            boolean active = TextUtils.equals(group, currentGroup);
            item.setBackgroundDrawable(createItemBackground(active));
            item.setTextColor(createTextColors(active ? 0xFFFFFFFF : 0xB3FFFFFF));
            item.getPaint().setFakeBoldText(active);
            item.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus && !TextUtils.equals(group, currentGroup)) selectGroup(group);
                }
            });
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    scheduleListHide();
                    if (!TextUtils.equals(group, currentGroup)) selectGroup(group);
                    focusCurrentChannel();
                }
            });
            item.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN
                            && keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                        focusCurrentChannel();
                        return true;
                    }
                    return false;
                }
            });
        }
    }

    private final class ChannelAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        final List<Channel> channels = new ArrayList<>();

        void setChannels(List<Channel> items) {
            channels.clear();
            channels.addAll(items);
            notifyDataSetChanged();
            channelList.scrollToPosition(0);
        }

        @Override
        public int getItemCount() {
            return channels.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            Context context = parent.getContext();
            LinearLayout row = new LinearLayout(context);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(ImageViewUtils.dpToPx(22), 0, ImageViewUtils.dpToPx(22), 0);
            row.setFocusable(true);
            row.setClickable(true);
            RecyclerView.LayoutParams lp = new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ImageViewUtils.dpToPx(84));
            lp.bottomMargin = ImageViewUtils.dpToPx(6);
            row.setLayoutParams(lp);

            TextView number = createLabel(context, 26, 0, false);
            number.setDuplicateParentStateEnabled(true);
            number.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            row.addView(number, new LinearLayout.LayoutParams(ImageViewUtils.dpToPx(72), ViewGroup.LayoutParams.WRAP_CONTENT));

            TextView name = createLabel(context, 32, 0, false);
            name.setDuplicateParentStateEnabled(true);
            LinearLayout.LayoutParams nameLp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            nameLp.leftMargin = ImageViewUtils.dpToPx(22);
            row.addView(name, nameLp);

            TextView info = createLabel(context, 22, 0, false);
            info.setDuplicateParentStateEnabled(true);
            LinearLayout.LayoutParams infoLp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            infoLp.leftMargin = ImageViewUtils.dpToPx(12);
            row.addView(info, infoLp);

            TextView fav = createLabel(context, 30, 0, false);
            fav.setDuplicateParentStateEnabled(true);
            LinearLayout.LayoutParams favLp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            favLp.leftMargin = ImageViewUtils.dpToPx(12);
            row.addView(fav, favLp);
            row.setLongClickable(true);
            return new RecyclerView.ViewHolder(row) {
            };
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
            final Channel channel = channels.get(position);
            final LinearLayout row = (LinearLayout) holder.itemView;
            TextView fav = (TextView) row.getChildAt(3);
            boolean isFav = IptvManager.isFavorite(IptvPlayActivity.this, channel);
            boolean favList = !isFav && FAVORITES_GROUP.equals(currentGroup);
            fav.setVisibility(isFav || favList ? View.VISIBLE : View.GONE);
            fav.setText(isFav ? "★" : "☆");
            fav.setTextColor(createTextColors(isFav ? ImageViewUtils.colorAccent : 0x99FFFFFF));
            row.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    int pos = holder.getAdapterPosition();
                    toggleFavorite(channel, pos);
                    return true;
                }
            });
            TextView number = (TextView) row.getChildAt(0);
            TextView name = (TextView) row.getChildAt(1);
            TextView info = (TextView) row.getChildAt(2);

            boolean playing = channel == currentChannel;
            number.setText(String.valueOf(channel.index));
            number.setTextColor(createTextColors(playing ? ImageViewUtils.colorAccent : 0x80FFFFFF));
            name.setText(channel.name);
            name.setTextColor(createTextColors(0xFFFFFFFF));
            name.getPaint().setFakeBoldText(playing);
            if (playing) {
                info.setText(R.string.iptv_playing);
                info.setVisibility(View.VISIBLE);
            } else if (channel.aliases.size() > 1) {
                info.setText(getString(R.string.iptv_sources_count, channel.aliases.size()));
                info.setVisibility(View.VISIBLE);
            } else {
                info.setVisibility(View.GONE);
            }
            info.setTextColor(createTextColors(playing ? 0xFFFF6B6B : 0x80FFFFFF));
            row.setBackgroundDrawable(createItemBackground(playing));
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (channel != currentChannel) playChannel(channel, -1);
                    hideChannelList();
                }
            });
            row.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
                        FavoriteFeedback fb = FavoriteFeedback.obtain(
                                IptvPlayActivity.this.getWindow());
                        if (fb != null) {
                            if (event.getAction() == KeyEvent.ACTION_DOWN
                                    && event.getRepeatCount() == 0) {
                                scheduleListHide();
                                fb.showProgressAt(v);
                            } else if (event.getAction() == KeyEvent.ACTION_UP) fb.dismissProgress();
                        }
                        return false;
                    }
                    if (event.getAction() == KeyEvent.ACTION_DOWN
                            && keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                        focusGroup(currentGroup);
                        return true;
                    }
                    return event.getAction() == KeyEvent.ACTION_DOWN
                            && keyCode == KeyEvent.KEYCODE_DPAD_RIGHT;
                }
            });
        }
    }

    private static final int[] ASPECT_MODES = {3, 0, 1, 2};

    private void showAspectDialog() {
        final int current = IptvManager.getAspect(this);
        String[] items = new String[ASPECT_MODES.length];
        int selected = 0;
        for (int i = 0; i < ASPECT_MODES.length; i++) {
            items[i] = aspectLabel(ASPECT_MODES[i]);
            if (ASPECT_MODES[i] == current) selected = i;
        }
        new ChoiceDialog(this, getString(R.string.iptv_settings_aspect), null, items, null,
                selected, new ChoiceDialog.SwitchListener() {
            @Override
            public void onChoiceSelected(int which) {
                IptvManager.setAspect(IptvPlayActivity.this, ASPECT_MODES[which]);
                FairyApplication.instance.configurePlayer(currentDecoder(), ASPECT_MODES[which]);
                player.relayoutAll();
            }
        }).show();
    }

    private void showDecoderDialog() {
        final int[] options = {DECODER_EXO, DECODER_IJK_SOFT, DECODER_SYSTEM};
        int current = IptvManager.getDecoder(this);
        String[] items = new String[options.length];
        String[] subtitles = new String[options.length];
        int currentIndex = 0;
        for (int i = 0; i < options.length; i++) {
            items[i] = decoderLabel(options[i]);
            if (options[i] == current) currentIndex = i;
        }
        new ChoiceDialog(this, getString(R.string.iptv_settings_decoder), null, items, subtitles,
                currentIndex, new ChoiceDialog.SwitchListener() {
            @Override
            public void onChoiceSelected(int which) {
                IptvManager.setDecoder(IptvPlayActivity.this, options[which]);
                if (currentChannel != null) {
                    decoderMemory.remove(currentChannel.getDisplayName());
                    playChannel(currentChannel, currentSourceIndex());
                }
            }
        }).show();
    }

    private int currentDecoder() {
        return sourceIndex < sourceCandidates.size() ? sourceCandidates.get(sourceIndex)[1]
                : DECODER_EXO;
    }

    private int currentSourceIndex() {
        return sourceIndex < sourceCandidates.size() ? sourceCandidates.get(sourceIndex)[0] : 0;
    }

    private String decoderName(int decoder) {
        if (decoder == DECODER_IJK_SOFT) return getString(R.string.dialog_player_type_soft);
        if (decoder == DECODER_SYSTEM) return getString(R.string.dialog_player_type_system);
        return getString(R.string.dialog_player_type_hard);
    }

    private String decoderLabel(int decoder) {
        return decoder < 0 ? getString(R.string.decoder_auto) : decoderName(decoder);
    }

    private List<Channel> favoriteChannels() {
        List<Channel> list = new ArrayList<>();
        for (String key : IptvManager.getFavorites(this)) {
            Channel channel = playlist.findChannel(key);
            if (channel != null && !list.contains(channel)) list.add(channel);
        }
        return list;
    }

    private void focusChannel(int position) {
        RecyclerView.ViewHolder holder = channelList.findViewHolderForAdapterPosition(position);
        if (holder != null) holder.itemView.requestFocus();
        else if (channelList.getChildCount() > 0) channelList.getChildAt(0).requestFocus();
    }

    private void focusCurrentChannel() {
        final int position = currentChannel != null ? Math.max(0, channelAdapter.channels.indexOf(currentChannel)) : 0;
        if (channelList.findViewHolderForAdapterPosition(position) == null) {
            ((LinearLayoutManager) channelList.getLayoutManager()).scrollToPositionWithOffset(position, ImageViewUtils.dpToPx(260));
            channelList.post(new Runnable() {
                @Override
                public void run() {
                    focusChannel(position);
                }
            });
        } else {
            focusChannel(position);
        }
    }

    private void focusGroup(String group) {
        final int position = Math.max(0, groupAdapter.groups.indexOf(group));
        RecyclerView.ViewHolder holder = groupList.findViewHolderForAdapterPosition(position);
        if (holder != null) holder.itemView.requestFocus();
        else {
            groupList.scrollToPosition(position);
            groupList.post(new Runnable() {
                @Override
                public void run() {
                    RecyclerView.ViewHolder target = groupList.findViewHolderForAdapterPosition(position);
                    if (target != null) target.itemView.requestFocus();
                }
            });
        }
    }

    private void selectGroup(String group) {
        currentGroup = group;
        groupAdapter.notifyItemRangeChanged(0, groupAdapter.getItemCount());
        List<Channel> channels = FAVORITES_GROUP.equals(group) ? favoriteChannels()
                : playlist.getChannelsInGroup(group);
        channelAdapter.setChannels(channels);
        String displayName = groupDisplayName(group);
        listTitle.setText(getString(R.string.iptv_list_title, displayName, channels.size()));
    }

}
