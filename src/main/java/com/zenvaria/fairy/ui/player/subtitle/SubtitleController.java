package com.zenvaria.fairy.ui.player.subtitle;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import app.player.PlayerState;
import com.zenvaria.fairy.ui.live.video.ShortVideoView;
import com.zenvaria.fairy.ui.player.PlayMemory;
import com.zenvaria.fairy.ui.player.widget.PlayerControlOverlay;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Owns subtitle state for an active playback: tracks, loaded cues, the
 * display view and the periodic text refresh.
 */
public class SubtitleController implements PlayerControlOverlay.SubtitleProvider {

    /** Listener notified when the track selection changes or a track fails to load. */
    public interface SubtitleListener {
        void onTrackChanged();
        void onTrackUnavailable();
    }

    private static final long UPDATE_INTERVAL_MS = 150;
    private static final int MAX_CUE_LINES = 8;

    private final ShortVideoView videoView;
    private final SubtitleView textView;
    private final SubtitleListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final SubtitleLoader loader = new SubtitleLoader();

    private List<SubtitleTrack> tracks = Collections.emptyList();
    private final List<String> trackNames = new ArrayList<>();
    private List<SubtitleCue> cues;
    private int selectedIndex = -1;
    private int textSizeIndex = SubtitlePrefs.getSize();
    private int bottomMarginIndex = SubtitlePrefs.getPosition();
    private int backgroundIndex = SubtitlePrefs.getBackground();
    private boolean enabled = true;
    private boolean released;
    private boolean suspended;
    private long offsetMs;
    private String currentText;
    private String trackKey;
    private boolean avoidControls;
    private int controlsHeight;
    private int lastBottomMargin = -1;

    public SubtitleController(ShortVideoView videoView, SubtitleView textView, SubtitleListener listener) {
        this.videoView = videoView;
        this.textView = textView;
        this.listener = listener;
        textView.setVisibility(View.INVISIBLE);
        textView.applyStyle(textSizeIndex, backgroundIndex);
        updateBottomMargin();
    }

    private void notifyTrackChanged() {
        if (listener != null) listener.onTrackChanged();
    }

    private int findSelectedTrack() {
        if (tracks.isEmpty()) return -1;
        String saved = PlayMemory.getSavedSubtitle(trackKey);
        if (saved != null) {
            if ("\u0000off".equals(saved)) {
                return -1;
            }
            for (int i = 0; i < tracks.size(); i++) {
                if (saved.equals(tracks.get(i).name)
                        || saved.trim().equalsIgnoreCase(tracks.get(i).name.trim())) {
                    return i;
                }
            }
        }
        String choice = SubtitlePrefs.getChoice();
        if (choice == null) return 0;
        if ("__off__".equals(choice)) return -1;
        for (int i = 0; i < tracks.size(); i++) {
            if (choice.equals(tracks.get(i).name)) return i;
        }
        String trim = choice.trim();
        for (int i = 0; i < tracks.size(); i++) {
            if (trim.equalsIgnoreCase(tracks.get(i).name.trim())) return i;
        }
        return 0;
    }

    private void loadTrack(int index) {
        loader.cancel();
        cues = null;
        hideText();
        selectedIndex = (index >= 0 && index < tracks.size()) ? index : -1;
        cancelUpdates();
        notifyTrackChanged();
        if (selectedIndex < 0) return;

        final int requestIndex = selectedIndex;
        final SubtitleTrack track = tracks.get(requestIndex);
        loader.load(track.url, new SubtitleLoader.LoadCallback() {
            @Override public void onLoaded(String url, List<SubtitleCue> loadedCues) {
                if (released || selectedIndex != requestIndex) {
                    return;
                }
                cues = loadedCues;
                scheduleUpdates();
            }

            @Override public void onError(String url) {
                if (released || selectedIndex != requestIndex) {
                    return;
                }
                selectedIndex = -1;
                cues = null;
                hideText();
                notifyTrackChanged();
                if (listener != null) listener.onTrackUnavailable();
            }
        });
    }

    private void showText(String text) {
        if (text == null) {
            hideText();
            return;
        }
        if (!text.equals(currentText)) {
            currentText = text;
            textView.setText(text);
        }
        if (textView.getVisibility() != View.VISIBLE) {
            textView.setVisibility(View.VISIBLE);
        }
    }

    private void scheduleUpdates() {
        handler.removeCallbacks(updateTask);
        if (shouldUpdate()) handler.post(updateTask);
    }

    private void cancelUpdates() {
        handler.removeCallbacks(updateTask);
    }

    private void updateCurrentCue() {
        if (cues == null || selectedIndex < 0 || suspended) {
            hideText();
            return;
        }
        PlayerState state = videoView.getPlayerState();
        boolean active = (state == PlayerState.PLAYER_STATE_PLAYING_CLEAR
                || state == PlayerState.PLAYER_STATE_PLAYING_SHOW
                || state == PlayerState.PLAYER_STATE_PAUSED)
                && !videoView.isSeeking();
        if (!active) {
            hideText();
            return;
        }
        long position = videoView.getCurrentPosition() - offsetMs;
        showText(findTextAt(cues, position));
    }

    private final Runnable updateTask = new Runnable() {
        @Override public void run() {
            updateCurrentCue();
            if (shouldUpdate()) handler.postDelayed(this, UPDATE_INTERVAL_MS);
        }
    };

    /** Positions the subtitle from the bottom, keeping it above the controls when requested. */
    private void updateBottomMargin() {
        ViewGroup.LayoutParams lp = textView.getLayoutParams();
        if (!(lp instanceof ViewGroup.MarginLayoutParams)) {
            return;
        }
        int height = textView.getScreenHeight();
        float[] fractions = SubtitlePrefs.POSITION_FRACTIONS;
        int base = Math.round(fractions[bottomMarginIndex] * height);
        int margin = base;
        if (avoidControls && controlsHeight > 0) {
            int rise = controlsHeight + Math.round(height * 0.02f);
            margin = Math.max(base, rise);
        }
        if (margin == lastBottomMargin) {
            return;
        }
        lastBottomMargin = margin;
        ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) lp;
        mlp.bottomMargin = margin;
        if (mlp instanceof RelativeLayout.LayoutParams) {
            RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) mlp;
            rlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            rlp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        }
        textView.setLayoutParams(mlp);
    }

    /**
     * Find the active cues at {@code timeMs} and merge them for subtitle display.
     * @param sorted subtitle cues sorted by start time
     * @param timeMs playback position in milliseconds
     * @return formatted subtitle text, or null if no cue is active
     */
    static String findTextAt(List<SubtitleCue> sorted, long timeMs) {
        int low = 0;
        int high = sorted.size() - 1;
        int found = -1;

        while (low <= high) {
            int mid = (low + high) >>> 1;
            if (sorted.get(mid).startTime <= timeMs) {
                found = mid;
                low = mid + 1;
            } else {
                high = mid - 1;
            }
        }

        if (found < 0) return null;

        String result = null;
        // Collect the recent cues still active at timeMs (cues before found may overlap).
        for (int i = found; i >= 0 && i > found - MAX_CUE_LINES; i--) {
            SubtitleCue c = sorted.get(i);
            if (c.endTime > timeMs) {
                result = result == null ? c.text : c.text + "\n" + result;
            }
        }
        return result;
    }

    private void hideText() {
        if (currentText != null) {
            currentText = null;
            textView.setText("");
        }
        if (textView.getVisibility() != View.INVISIBLE) {
            textView.setVisibility(View.INVISIBLE);
        }
    }

    private boolean shouldUpdate() {
        return !released && enabled && selectedIndex >= 0 && cues != null;
    }

    // ==================== Public controls ====================

    public void loadSubtitles(String json) {
        if (released) {
            return;
        }
        loader.cancel();
        tracks = SubtitleParser.parseTracks(json);
        trackNames.clear();
        for (SubtitleTrack track : tracks) {
            trackNames.add(track.name);
        }
        offsetMs = 0L;
        cues = null;
        selectedIndex = -1;
        suspended = true;
        hideText();
        textView.applyStyle(textSizeIndex, backgroundIndex);
        int track = findSelectedTrack();
        if (track >= 0) {
            loadTrack(track);
        } else {
            notifyTrackChanged();
        }
    }

    public void resume() {
        suspended = false;
        scheduleUpdates();
    }

    public void enable() {
        enabled = true;
        scheduleUpdates();
    }

    public void disable() {
        enabled = false;
        cancelUpdates();
        hideText();
    }

    public void release() {
        released = true;
        loader.cancel();
        handler.removeCallbacksAndMessages(null);
        cues = null;
    }

    public void setTrackKey(String key) {
        trackKey = key;
    }

    public void setAvoidControls(boolean avoid, int height) {
        avoidControls = avoid;
        controlsHeight = height;
        updateBottomMargin();
    }

    // ==================== SubtitleProvider ====================

    @Override
    public void setSizeIndex(int index) {
        textSizeIndex = Math.max(0, Math.min(index, SubtitlePrefs.SIZE_FRACTIONS.length - 1));
        SubtitlePrefs.setSize(textSizeIndex);
        textView.applyStyle(textSizeIndex, backgroundIndex);
    }

    @Override
    public void setBackgroundIndex(int index) {
        backgroundIndex = Math.max(0, Math.min(index, 1));
        SubtitlePrefs.setBackground(backgroundIndex);
        textView.applyStyle(textSizeIndex, backgroundIndex);
    }

    @Override
    public void setPositionIndex(int index) {
        bottomMarginIndex = Math.max(0, Math.min(index, SubtitlePrefs.POSITION_FRACTIONS.length - 1));
        SubtitlePrefs.setPosition(bottomMarginIndex);
        updateBottomMargin();
    }

    @Override
    public int getSizeIndex() {
        return textSizeIndex;
    }

    @Override
    public int getBackgroundIndex() {
        return backgroundIndex;
    }

    @Override
    public int getPositionIndex() {
        return bottomMarginIndex;
    }

    @Override
    public List<String> getTrackLabels() {
        return trackNames;
    }

    @Override
    public int getSelectedTrack() {
        return selectedIndex;
    }

    @Override
    public void selectTrack(int index) {
        if (released) return;
        int resolved = (index >= 0 && index < tracks.size()) ? index : -1;
        SubtitlePrefs.setChoice(resolved >= 0 ? tracks.get(resolved).name : "__off__");
        if (trackKey != null) {
            PlayMemory.saveSubtitle(trackKey, resolved >= 0
                    ? tracks.get(resolved).name : "\u0000off");
        }
        if (resolved == selectedIndex) {
            return;
        }
        loadTrack(resolved);
    }

    @Override
    public long getSyncMs() {
        return offsetMs;
    }

    @Override
    public void setSyncMs(long offsetMs) {
        this.offsetMs = Math.max(-10_000L, Math.min(10_000L, offsetMs));
        updateCurrentCue();
    }
}
