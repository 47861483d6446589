/*
 * Wraps a SimpleExoPlayer behind PlayerControl: prepareAsync turns the stored data source string
 * into a multicast, HLS or progressive media source and starts playback, while player, video, text
 * and analytics callbacks become the app's listener calls. Audio and subtitle tracks are exposed
 * as flat lists whose positions map to group and track index pairs, so getAudioTracks or
 * getSubtitleTracks must run before a track is selected or queried by position. Subtitle on/off
 * and language are read from and written back to SubtitleConfig. reset swaps in a fresh player and
 * selector, and release drops the player, after which the guarded calls do nothing.
 */
package com.zenvaria.xplayer.player;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.view.Surface;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.analytics.AnalyticsListener;
import com.google.android.exoplayer2.decoder.DecoderCounters;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.BaseMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.text.Cue;
import com.google.android.exoplayer2.text.TextOutput;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.upstream.AssetDataSource;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.util.EventLogger;
import com.google.android.exoplayer2.util.Util;
import com.google.android.exoplayer2.video.VideoListener;
import com.zenvaria.xplayer.audio.CustomRenderersFactory;
import com.zenvaria.xplayer.core.PlayerControl;
import com.zenvaria.xplayer.subtitle.CueListener;
import com.zenvaria.xplayer.subtitle.SubtitleConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.player.listener.CompletionListener;
import app.player.listener.ErrorListener;
import app.player.listener.InfoListener;
import app.player.listener.OnErrorListener;
import app.player.listener.OnVideoSizeChangedListener;

/**
 * Acts as its own video and player event listener, so every player it creates registers this
 * instance with addListener and addVideoListener.
 */
public final class ExoMediaPlayer implements PlayerControl, VideoListener, Player.EventListener {
    private final Context context;
    /**
     * Replaced by reset and set to null by release; every method that touches it checks for null
     * first.
     */
    private SimpleExoPlayer player;
    /**
     * Recreated together with the player in reset, so mapped track info and overrides never carry
     * over to a new player.
     */
    private DefaultTrackSelector trackSelector;

    /**
     * Parallel to audioTrackIndices: position i in both lists is display index i, and the int pair
     * is {groupIndex, trackIndex} within the audio renderer's track groups.
     */
    private final List<Format> audioTracks = new ArrayList<>();
    private final List<int[]> audioTrackIndices = new ArrayList<>();

    /**
     * Same layout as the audio lists, for the text renderer; both are rebuilt from scratch by each
     * call to getSubtitleTracks.
     */
    private final List<Format> subtitleTracks = new ArrayList<>();
    private final List<int[]> subtitleTrackIndices = new ArrayList<>();

    private ErrorListener errorListener;
    private OnVideoSizeChangedListener renderListener;
    private CompletionListener completionListener;

    /**
     * Despite its type name, this listener only gets onPrepared, called from prepareAsync.
     */
    private OnErrorListener preparedListener;
    private InfoListener bufferingListener;
    private CueListener subtitleListener;

    private String dataSource;
    /**
     * Width here is already corrected for non-square pixels in onVideoSizeChanged, so it is the
     * display width rather than the coded width.
     */
    private int videoWidth;
    private int videoHeight;
    /**
     * True only while prepareAsync runs; while set, a buffering state does not produce the 701
     * info callback.
     */
    private boolean preparing;
    /**
     * Set when 701 was sent, so that 702 is sent only once the matching ready state follows.
     */
    private boolean buffering;

    /**
     * Formats seen at decoder input; getMediaInfo prefers these and falls back to the player's
     * current formats when they are null.
     */
    private Format videoFormat;
    private Format audioFormat;

    private String videoDecoderName;
    private String audioDecoderName;
    /**
     * Kept even when the player is replaced, so reset can reapply a speed other than 1.
     */
    private float playbackSpeed = 1.0f;

    /**
     * Only the application context is held, so the player does not keep an activity alive.
     */
    public ExoMediaPlayer(Context context) {
        this.context = context.getApplicationContext();
        trackSelector = new DefaultTrackSelector();
        player = ExoPlayerFactory.newSimpleInstance(context, new CustomRenderersFactory(context), trackSelector);
        player.addListener(this);
        player.addVideoListener(this);
        // The EventLogger is attached only here; the player built in reset gets the other
        // listeners but not this one.
        player.addAnalyticsListener(new EventLogger(trackSelector));
        player.addAnalyticsListener(analyticsListener);
        player.addTextOutput(subtitleOutput);
        // Applies the saved subtitle preference before any media is prepared, so the first
        // selection already follows SubtitleConfig.
        applySubtitleSelection();
    }

    @Override
    public void setDataSource(String dataSource) {
        this.dataSource = dataSource;
    }

    @Override
    public String getDataSource() {
        return dataSource;
    }

    @Override
    public void setPreparedListener(OnErrorListener preparedListener) {
        this.preparedListener = preparedListener;
    }

    @Override
    public void setInfoListener(InfoListener bufferingListener) {
        this.bufferingListener = bufferingListener;
    }

    @Override
    public void prepareAsync() {
        // Runs on the caller's thread: builds the data source chain, then issues prepare and
        // returns; the media is not ready when the prepared listener is called.
        preparing = true;
        DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter.Builder(context).build();
        // The second argument is the application name string put into the user agent.
        String userAgent = Util.getUserAgent(context, "ExoPlayerDemo");
        HttpDataSource.Factory httpDataSourceFactory = OkHttpDataSource.Factory.create(userAgent, bandwidthMeter);

        // OkHttpDataSource.Factory.create may return null. The fallback uses 8000 ms connect and
        // read timeouts and allows redirects across http and https.
        if (httpDataSourceFactory == null) {
            httpDataSourceFactory = new DefaultHttpDataSourceFactory(userAgent, bandwidthMeter,
                    8000, 8000, true);

            // Only the fallback factory gets this header. A factory returned by OkHttpDataSource
            // is used as it comes.
            httpDataSourceFactory.getDefaultRequestProperties().set("Accept-Language", "zh-CN,zh;q=0.9");
        }

        // DefaultDataSourceFactory handles local and content URIs itself and hands http and https
        // to the factory chosen above.
        DataSource.Factory dataSourceFactory = new DefaultDataSourceFactory(context, bandwidthMeter, httpDataSourceFactory);
        Uri uri = Uri.parse(dataSource);
        // Asset URIs are opened immediately with their DataSpec as a check and closed again, and
        // the factory returns a new instance for each request. If opening throws, the error goes to
        // the error listener and nothing is prepared.
        if (TextUtils.equals(uri.getScheme(), "assets")) {
            try {
                AssetDataSource assetDataSource = new AssetDataSource(context);
                assetDataSource.open(new DataSpec(uri));
                assetDataSource.close();
                dataSourceFactory = () -> new AssetDataSource(context);
            } catch (Exception e) {
                e.printStackTrace();
                preparing = false;
                if (errorListener != null) {
                    errorListener.onError(e);
                }
                return;
            }
        }

        // createMediaSource throws IllegalStateException for DASH, SmoothStreaming and other
        // unsupported types; that exception leaves this method before prepare, with preparing
        // still true and no listener called.
        MediaSource mediaSource = createMediaSource(dataSourceFactory, uri);

        // After release the player is null, so prepare is skipped, but the prepared listener below
        // is still notified.
        if (player != null) {
            player.prepare(mediaSource);
            // Playback starts on its own as soon as the player reaches the ready state.
            player.setPlayWhenReady(true);
        }
        if (preparedListener != null) {
            preparedListener.onPrepared(this);
        }

        preparing = false;
    }

    /**
     * Records which format and decoder each renderer is using, keyed by track type, for
     * getMediaInfo and getVideoFrameRate; other track types are ignored.
     */
    final private AnalyticsListener analyticsListener = new AnalyticsListener() {
        @Override
        public void onDecoderInputFormatChanged(AnalyticsListener.EventTime eventTime, int trackType, Format format) {
            if (trackType == C.TRACK_TYPE_VIDEO) {
                videoFormat = format;
            } else if (trackType == C.TRACK_TYPE_AUDIO) {
                audioFormat = format;
            }
        }

        @Override
        public void onDecoderInitialized(AnalyticsListener.EventTime eventTime, int trackType, String decoderName, long initializationDurationMs) {
            if (trackType == C.TRACK_TYPE_VIDEO) {
                videoDecoderName = decoderName;
            } else if (trackType == C.TRACK_TYPE_AUDIO) {
                audioDecoderName = decoderName;
            }
        }

    };

    /**
     * Rebuilds the text renderer's parameters from SubtitleConfig alone: existing overrides for
     * that renderer are cleared first, so a track picked earlier with selectSubtitleTrack does not
     * survive a call here.
     */
    private void applySubtitleSelection() {
        int subtitleRendererIndex = findSubtitleRendererIndex();
        if (trackSelector == null || subtitleRendererIndex < 0) {
            return;
        }

        DefaultTrackSelector.ParametersBuilder parametersBuilder = trackSelector.buildUponParameters()
                .clearSelectionOverrides(subtitleRendererIndex);
        
        if (SubtitleConfig.isEnabled()) {
            // 启用字幕渲染器，并优先选择已保存的字幕语言
            parametersBuilder.setRendererDisabled(subtitleRendererIndex, false);
            parametersBuilder.setPreferredTextLanguage(SubtitleConfig.getLanguage());
            // Lets tracks with no language tag be chosen when nothing matches the preferred
            // language.
            parametersBuilder.setSelectUndeterminedTextLanguage(true);
        } else {
            // 禁用渲染器
            parametersBuilder.setRendererDisabled(subtitleRendererIndex, true);
        }
        trackSelector.setParameters(parametersBuilder.build());
    }

    /**
     * Scans the player's renderers in order and returns the first text renderer's index, or -1
     * when there is no player or no text renderer.
     */
    private int findSubtitleRendererIndex() {
        if (player == null) {
            return -1;
        }
        for (int i = 0; i < player.getRendererCount(); i++) {
            if (player.getRendererType(i) == C.TRACK_TYPE_TEXT) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Works on the mapped track info rather than the player, so it only succeeds after the
     * selector has mapped tracks for prepared media.
     */
    private static int findAudioRendererIndex(MappingTrackSelector.MappedTrackInfo mappedTrackInfo) {
        for (int i = 0; i < mappedTrackInfo.getRendererCount(); i++) {
            if (mappedTrackInfo.getRendererType(i) == C.TRACK_TYPE_AUDIO) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Forwards cues as they arrive; with no subtitle listener set they are dropped.
     */
    final private TextOutput subtitleOutput = new TextOutput() {
        @Override
        public void onCues(List<Cue> cues) {
            if (subtitleListener != null) {
                subtitleListener.onCues(cues);
            }
        }
    };

    /**
     * Picks the source by URI scheme first, then by inferred content type; for rtp and udp the
     * passed data source factory is not used and MulticastDataSource.FACTORY reads the stream
     * instead.
     */
    private MediaSource createMediaSource(DataSource.Factory dataSourceFactory, Uri uri) {
        String scheme = uri == null ? null : uri.getScheme();
        if ("rtp".equalsIgnoreCase(scheme) || "udp".equalsIgnoreCase(scheme)) {
            DefaultExtractorsFactory extractorsFactory = new DefaultExtractorsFactory()
                    .setTsExtractorFlags(1);
            return new ProgressiveMediaSource.Factory(MulticastDataSource.FACTORY, extractorsFactory).createMediaSource(uri);
        }

        // inferContentType looks at the path; the fallback below also catches URIs that hold m3u8
        // anywhere else, in any case, for example before a query string or in upper case.
        int contentType = Util.inferContentType(uri);
        if (contentType == C.CONTENT_TYPE_OTHER && uri != null && uri.toString().toLowerCase(Locale.US).contains("m3u8")) {
            contentType = C.CONTENT_TYPE_HLS;
        }

        if (contentType == C.CONTENT_TYPE_DASH) {
            throw new IllegalStateException("Unsupported type: " + contentType);
        }
        if (contentType == C.CONTENT_TYPE_SS) {
            throw new IllegalStateException("Unsupported type: " + contentType);
        }

        // After the two explicit checks, only HLS and progressive reach a source; any other
        // content type falls to the default and throws.
        BaseMediaSource mediaSource;
        switch (contentType) {
            case C.CONTENT_TYPE_HLS:
                HlsMediaSource.Factory hlsFactory = new HlsMediaSource.Factory(dataSourceFactory);
                mediaSource = hlsFactory.createMediaSource(uri);
                break;

            case C.CONTENT_TYPE_OTHER:
                mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(uri);
                break;

            default:
                throw new IllegalStateException("Unsupported type: " + contentType);
        }
        return mediaSource;
    }

    @Override
    public void setCompletionListener(CompletionListener listener) {
        this.completionListener = listener;
    }

    @Override
    public void setFirstFrameListener(OnVideoSizeChangedListener renderListener) {
        this.renderListener = renderListener;
    }

    @Override
    public void setPlaybackSpeed(float speed) {
        // Zero and negative speeds are ignored, keeping the previous speed; pitch stays at 1
        // whatever the speed.
        if (speed <= 0f) {
            return;
        }
        playbackSpeed = speed;
        if (player != null) {
            player.setPlaybackParameters(new PlaybackParameters(speed, 1f));
        }
    }

    @Override
    public void setVolume(float volume) {
        if (player != null) {
            player.setVolume(volume);
        }
    }

    @Override
    public void setScaleMode(int count) {
        // 次数大于 1 时循环播放当前媒体
        if (player != null) {
            // A count of 0 or 1 passes 0 to setRepeatMode and a count of 2 or more passes 1.
            player.setRepeatMode(count <= 1 ? 0 : 1);
        }
    }

    @Override
    public void setSurface(Surface surface) {
        if (player != null) {
            // Clearing first detaches any previous surface before the new one is attached; passing
            // null leaves no surface.
            player.clearVideoSurface();
            player.setVideoSurface(surface);
        }
    }

    @Override
    public void clearVideoSurface() {
        if (player != null) {
            player.clearVideoSurface();
        }
    }

    @Override
    public void start() {
        if (player != null) {
            player.setPlayWhenReady(true);
        }
    }

    @Override
    public void pause() {
        if (player != null) {
            player.setPlayWhenReady(false);
        }
    }

    @Override
    public void stop() {
        if (player != null) {
            player.stop();
        }
    }

    @Override
    public void reset() {
        if (player != null) {
            // The old player is released before the new one is built, so two players never hold
            // decoders at once.
            player.release();
            player.removeListener(this);
        }
        // Listeners, the data source and the speed are kept, so prepareAsync can be called again
        // right after reset.
        trackSelector = new DefaultTrackSelector();
        player = ExoPlayerFactory.newSimpleInstance(context, new CustomRenderersFactory(context), trackSelector);
        player.addListener(this);
        player.addVideoListener(this);
        player.addAnalyticsListener(analyticsListener);
        player.addTextOutput(subtitleOutput);
        // Run after the new player exists, because the text renderer index is read from the
        // player.
        applySubtitleSelection();
        videoFormat = null;
        audioFormat = null;
        videoDecoderName = null;
        audioDecoderName = null;
        // Display indices handed out before reset no longer match anything; the track lists must
        // be fetched again after the new media is prepared.
        audioTracks.clear();
        audioTrackIndices.clear();
        subtitleTracks.clear();
        subtitleTrackIndices.clear();
        // The new player starts at normal speed, so only a changed speed needs to be applied.
        if (playbackSpeed != 1f) {
            player.setPlaybackParameters(new PlaybackParameters(playbackSpeed, 1f));
        }
    }

    /**
     * The display index is a position in the list last returned by getAudioTracks; with no list
     * built, audioTrackIndices is empty and every index returns early.
     */
    public void selectAudioTrack(int displayIndex) {
        if (trackSelector == null || displayIndex < 0 || displayIndex >= audioTrackIndices.size()) {
            return;
        }

        MappingTrackSelector.MappedTrackInfo mappedTrackInfo = trackSelector.getCurrentMappedTrackInfo();
        if (mappedTrackInfo == null) {
            return;
        }

        int rendererIndex = findAudioRendererIndex(mappedTrackInfo);
        if (rendererIndex < 0) {
            return;
        }

        TrackGroupArray trackGroups = mappedTrackInfo.getTrackGroups(rendererIndex);
        int[] indices = audioTrackIndices.get(displayIndex);

        // Checks the stored pair against the current groups, since the media may have changed
        // since the list was built; an out-of-range pair is ignored without changing anything.
        if (indices[0] < trackGroups.length && indices[1] < trackGroups.get(indices[0]).length) {
            // The override replaces automatic selection for the audio renderer and re-enables it
            // in case it was disabled.
            DefaultTrackSelector.Parameters parameters = trackSelector.buildUponParameters()
                    .setRendererDisabled(rendererIndex, false)
                    .setSelectionOverride(rendererIndex, trackGroups, new DefaultTrackSelector.SelectionOverride(indices[0], indices[1]))
                    .build();
            trackSelector.setParameters(parameters);
        }
    }

    public void selectSubtitleTrack(int displayIndex) {
        int rendererIndex = findSubtitleRendererIndex();

        if (trackSelector == null || rendererIndex < 0) {
            return;
        }

        // Any index outside the list, such as -1, means subtitles off; the choice is saved so
        // applySubtitleSelection keeps them off after the next reset.
        if (displayIndex < 0 || displayIndex >= subtitleTrackIndices.size()) {
            // 关闭字幕
            SubtitleConfig.setEnabled(false);
            // 禁用渲染器
            DefaultTrackSelector.ParametersBuilder parametersBuilder = trackSelector.buildUponParameters()
                    .clearSelectionOverrides(rendererIndex)
                    .setRendererDisabled(rendererIndex, true);
            trackSelector.setParameters(parametersBuilder.build());

            // 清空当前字幕显示
            if (subtitleListener != null) {
                // Null is passed so the listener removes cues already on screen, since a disabled
                // renderer sends no further cues.
                subtitleListener.onCues(null);
            }
            return;
        }

        // Unlike the off branch, selecting a track needs mapped track info, so before media is
        // prepared only turning subtitles off has an effect.
        MappingTrackSelector.MappedTrackInfo mappedTrackInfo = trackSelector.getCurrentMappedTrackInfo();
        if (mappedTrackInfo == null) {
            return;
        }

        TrackGroupArray trackGroups = mappedTrackInfo.getTrackGroups(rendererIndex);
        int[] indices = subtitleTrackIndices.get(displayIndex);

        if (indices[0] < trackGroups.length && indices[1] < trackGroups.get(indices[0]).length) {
            Format format = subtitleTracks.get(displayIndex);
            String language = format.language;
            
            // 更新全局配置
            SubtitleConfig.setEnabled(true);
            // An empty language is not saved, so the previous preferred language stays in
            // SubtitleConfig.
            if (!TextUtils.isEmpty(language)) {
                SubtitleConfig.setLanguage(language);
            }

            DefaultTrackSelector.ParametersBuilder parametersBuilder = trackSelector.buildUponParameters()
                    .setRendererDisabled(rendererIndex, false)
                    .setSelectUndeterminedTextLanguage(true)
                    .setSelectionOverride(rendererIndex, trackGroups, new DefaultTrackSelector.SelectionOverride(indices[0], indices[1]));

            if (!TextUtils.isEmpty(language)) {
                parametersBuilder.setPreferredTextLanguage(language);
            }

            trackSelector.setParameters(parametersBuilder.build());
        }
    }

    /**
     * Flattens every track of every group of the audio renderer in group order; for groups holding
     * 2 and 1 tracks, display indices 0, 1 and 2 map to {0,0}, {0,1} and {1,0}.
     */
    public List<Format> getAudioTracks() {
        // Cleared before the early returns, so a failed lookup leaves an empty list and empty
        // indices rather than stale ones.
        audioTracks.clear();
        audioTrackIndices.clear();

        if (trackSelector == null) {
            return audioTracks;
        }

        MappingTrackSelector.MappedTrackInfo mappedTrackInfo = trackSelector.getCurrentMappedTrackInfo();
        if (mappedTrackInfo == null) {
            return audioTracks;
        }

        int rendererIndex = findAudioRendererIndex(mappedTrackInfo);
        if (rendererIndex < 0) {
            return audioTracks;
        }

        TrackGroupArray trackGroups = mappedTrackInfo.getTrackGroups(rendererIndex);
        for (int groupIndex = 0; groupIndex < trackGroups.length; groupIndex++) {
            TrackGroup trackGroup = trackGroups.get(groupIndex);
            for (int trackIndex = 0; trackIndex < trackGroup.length; trackIndex++) {
                audioTracks.add(trackGroup.getFormat(trackIndex));
                audioTrackIndices.add(new int[]{groupIndex, trackIndex});
            }
        }

        return audioTracks;
    }

    public List<Format> getSubtitleTracks() {
        subtitleTracks.clear();
        subtitleTrackIndices.clear();

        if (trackSelector == null) {
            return subtitleTracks;
        }

        MappingTrackSelector.MappedTrackInfo mappedTrackInfo = trackSelector.getCurrentMappedTrackInfo();
        int rendererIndex = findSubtitleRendererIndex();
        // The renderer index comes from the player, so it is bounded against the mapped info's
        // renderer count before use.
        if (mappedTrackInfo == null || rendererIndex < 0 || rendererIndex >= mappedTrackInfo.getRendererCount()) {
            return subtitleTracks;
        }

        TrackGroupArray trackGroups = mappedTrackInfo.getTrackGroups(rendererIndex);
        for (int groupIndex = 0; groupIndex < trackGroups.length; groupIndex++) {
            TrackGroup trackGroup = trackGroups.get(groupIndex);
            for (int trackIndex = 0; trackIndex < trackGroup.length; trackIndex++) {
                subtitleTracks.add(trackGroup.getFormat(trackIndex));
                subtitleTrackIndices.add(new int[]{groupIndex, trackIndex});
            }
        }

        return subtitleTracks;
    }

    /**
     * Maps the player's active audio selection back to a display index; returns -1 when the lists
     * were never built, nothing is mapped, or the selected track is not in the list.
     */
    public int getCurrentAudioTrackIndex() {
        if (player == null || trackSelector == null || audioTrackIndices.isEmpty()) {
            return -1;
        }

        MappingTrackSelector.MappedTrackInfo mappedTrackInfo = trackSelector.getCurrentMappedTrackInfo();
        if (mappedTrackInfo == null) {
            return -1;
        }

        int rendererIndex = findAudioRendererIndex(mappedTrackInfo);
        if (rendererIndex < 0) {
            return -1;
        }

        TrackSelectionArray selections = player.getCurrentTrackSelections();
        if (selections == null || rendererIndex >= selections.length) {
            return -1;
        }

        TrackSelection selection = selections.get(rendererIndex);
        if (selection == null) {
            return -1;
        }

        // indexOf gives -1 when the selected group is not among the mapped groups, and then no
        // stored pair can match.
        int groupIndex = mappedTrackInfo.getTrackGroups(rendererIndex).indexOf(selection.getTrackGroup());
        int trackIndex = selection.getSelectedIndexInTrackGroup();
        for (int displayIndex = 0; displayIndex < audioTrackIndices.size(); displayIndex++) {
            int[] indices = audioTrackIndices.get(displayIndex);
            if (indices[0] == groupIndex && indices[1] == trackIndex) {
                return displayIndex;
            }
        }
        return -1;
    }

    /**
     * Same lookup as for audio but on the text renderer; a disabled text renderer has a null
     * selection, so subtitles off gives -1.
     */
    public int getCurrentSubtitleTrackIndex() {
        if (player == null || trackSelector == null || subtitleTrackIndices.isEmpty()) {
            return -1;
        }

        MappingTrackSelector.MappedTrackInfo mappedTrackInfo = trackSelector.getCurrentMappedTrackInfo();
        int rendererIndex = findSubtitleRendererIndex();
        if (mappedTrackInfo == null || rendererIndex < 0) {
            return -1;
        }

        TrackSelectionArray selections = player.getCurrentTrackSelections();
        if (selections == null || rendererIndex >= selections.length) {
            return -1;
        }

        TrackSelection selection = selections.get(rendererIndex);
        if (selection == null) {
            return -1;
        }

        int groupIndex = mappedTrackInfo.getTrackGroups(rendererIndex).indexOf(selection.getTrackGroup());
        int trackIndex = selection.getSelectedIndexInTrackGroup();
        for (int displayIndex = 0; displayIndex < subtitleTrackIndices.size(); displayIndex++) {
            int[] indices = subtitleTrackIndices.get(displayIndex);
            if (indices[0] == groupIndex && indices[1] == trackIndex) {
                return displayIndex;
            }
        }
        return -1;
    }

    public void setSubtitleListener(CueListener listener) {
        this.subtitleListener = listener;
    }

    @Override
    public void seekTo(long seekTimeMillis) {
        if (player != null) {
            player.seekTo(seekTimeMillis);
        }
    }

    /**
     * The listener is removed before release; the player reference is dropped, so later calls see
     * null and return defaults, until reset builds a new player.
     */
    @Override
    public void release() {
        if (player != null) {
            player.removeListener(this);
            player.release();
            player = null;
        }
    }

    @Override
    public boolean isPrepared() {
        return true;
    }

    @Override
    public int getVideoWidth() {
        return videoWidth;
    }

    @Override
    public int getVideoHeight() {
        return videoHeight;
    }

    /**
     * Counts buffering as playing when play-when-ready is set, so a stall during playback still
     * reports true; idle and ended always report false.
     */
    @Override
    public boolean isPlaying() {
        if (player == null) {
            return false;
        }
        int state = player.getPlaybackState();
        return (state == Player.STATE_BUFFERING || state == Player.STATE_READY) && player.getPlayWhenReady();
    }

    @Override
    public long getCurrentPosition() {
        if (player != null) {
            return player.getCurrentPosition();
        }
        return 0;
    }

    /**
     * The library returns C.TIME_UNSET while the duration is unknown, for example before the
     * source is prepared; 0 is returned only when there is no player.
     */
    @Override
    public long getDuration() {
        if (player != null) {
            return player.getDuration();
        }
        return 0L;
    }

    @Override
    public long getBufferedPosition() {
        if (player != null) {
            return player.getBufferedPosition();
        }
        return 0L;
    }

    /**
     * Stores a display width: when the pixel aspect ratio differs from 1 by more than 0.01, the
     * width is scaled and rounded, e.g. 720 × 1.3333 gives 960; a ratio of 1.005, 0 or below
     * leaves the width as is.
     */
    @Override
    public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
        if (pixelWidthHeightRatio > 0 && Math.abs(pixelWidthHeightRatio - 1f) > 0.01f) {
            videoWidth = Math.round(width * pixelWidthHeightRatio);
        } else {
            videoWidth = width;
        }
        videoHeight = height;
    }


    /**
     * Info codes are sent only when an info listener is set; ended reports completion every time
     * the player reaches that state.
     */
    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        // 701/702: buffering start/end, as in android.media.MediaPlayer
        switch (playbackState) {
            case Player.STATE_READY:
                if (buffering) {
                    if (bufferingListener != null) {
                        bufferingListener.onInfo(this, 702);
                        buffering = false;
                    }
                }
                break;
            case Player.STATE_BUFFERING:
                if (bufferingListener != null && !preparing) {
                    bufferingListener.onInfo(this, 701);
                    buffering = true;
                }
                break;
            case Player.STATE_ENDED:
                if (completionListener != null) {
                    completionListener.onCompletion(this);
                }
                break;
        }
    }

    @Override
    public void onRenderedFirstFrame() {
        if (renderListener != null) {
            renderListener.onFirstFrameRendered();
        }
    }

    @Override
    public void onPlayerError(ExoPlaybackException error) {
        // Takes the exception that matches the error type; remote and any unlisted type fall back
        // to getCause.
        Throwable cause;
        switch (error.type) {
            case ExoPlaybackException.TYPE_SOURCE:
                cause = error.getSourceException();
                break;
            case ExoPlaybackException.TYPE_RENDERER:
                cause = error.getRendererException();
                break;
            case ExoPlaybackException.TYPE_UNEXPECTED:
                cause = error.getUnexpectedException();
                break;
            case ExoPlaybackException.TYPE_OUT_OF_MEMORY:
                cause = error.getOutOfMemoryError();
                break;
            case ExoPlaybackException.TYPE_REMOTE:
            default:
                cause = error.getCause();
                break;
        }
        if (errorListener != null) {
            errorListener.onError(cause);
        }
    }

    @Override
    public void setErrorListener(ErrorListener error) {
        this.errorListener = error;
    }

    /**
     * Returns two counters of the video decoder, or {@code null} when none are available.
     */
    int[] getDecoderCounters() {
        // Returns {renderedOutputBufferCount, droppedBufferCount}, or null when there is no player
        // or no video decoder counters yet.
        DecoderCounters counters = player == null ? null : player.getVideoDecoderCounters();
        if (counters == null) {
            return null;
        }
        // ensureUpdated makes the counts written on the playback thread visible to this thread
        // before they are read.
        counters.ensureUpdated();
        return new int[]{counters.renderedOutputBufferCount, counters.droppedBufferCount};
    }

    /**
     * Returns a compact diagnostic summary of current video/audio/decoder metadata.
     */
    String getMediaInfo() {
        // Copies the fields into locals so the fallback to the player's formats does not overwrite
        // the values the analytics listener recorded.
        Format videoFormat = this.videoFormat;
        if (videoFormat == null && player != null) {
            videoFormat = player.getVideoFormat();
        }
        Format audioFormat = this.audioFormat;
        if (audioFormat == null && player != null) {
            audioFormat = player.getAudioFormat();
        }
        StringBuilder result = new StringBuilder();
        if (videoFormat != null) {
            // Size is written only when both sides are positive; for 1920 by 1080 the text starts
            // with "1920×1080 " followed by the codec name.
            if (videoFormat.width > 0 && videoFormat.height > 0) {
                result.append(videoFormat.width).append('×').append(videoFormat.height).append(' ');
            }
            result.append(PlaybackMonitor.formatCodecName(videoFormat.sampleMimeType));
            if (!TextUtils.isEmpty(videoFormat.codecs)) {
                result.append('（').append(videoFormat.codecs).append('）');
            }
            if (videoFormat.frameRate > 0f) {
                result.append(' ').append(PlaybackMonitor.formatFloat(videoFormat.frameRate)).append(" 帧");
            }
            String bitrate = PlaybackMonitor.formatCount(videoFormat.bitrate);
            if (bitrate != null) {
                result.append(" 码率 ").append(bitrate);
            }
            // Colour space and colour transfer are written as their raw integer values, separated
            // by a slash.
            if (videoFormat.colorInfo != null) {
                result.append(" 色彩 ")
                        .append(videoFormat.colorInfo.colorSpace)
                        .append('/')
                        .append(videoFormat.colorInfo.colorTransfer);
            }
        } else {
            result.append("没有视频轨");
        }

        // Decoder text is always appended, with a fixed fallback label when describeDecoder
        // returns null, even when there is no video track.
        String decoder = PlaybackMonitor.describeDecoder(videoDecoderName);
        result.append(" · 解码器 ").append(decoder == null ? "未知" : decoder);

        // Without an audio format the audio part is left out completely.
        if (audioFormat != null) {
            result.append(" · 声音 ").append(PlaybackMonitor.formatCodecName(audioFormat.sampleMimeType));
            if (audioFormat.channelCount > 0) {
                result.append(' ').append(audioFormat.channelCount).append(" 声道");
            }
            if (!TextUtils.isEmpty(audioDecoderName)) {
                result.append("（解码器 ").append(audioDecoderName).append('）');
            }
        }
        return result.toString();
    }

    /**
     * Returns detected video frame rate or {@code -1} when unavailable.
     */
    float getVideoFrameRate() {
        // Reads only the decoder-input format, so before the video decoder gets input this returns
        // -1; the format's own value can still be Format.NO_VALUE when the stream gives no rate.
        return videoFormat == null ? -1f : videoFormat.frameRate;
    }

    /**
     * Returns the current local playback speed.
     */
    float getPlaybackSpeed() {
        // Returns the last accepted speed, which setPlaybackSpeed keeps even while there is no
        // player.
        return playbackSpeed;
    }

}
