package com.zenvaria.xplayer.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.drarilin.android.ForceTV;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.zenvaria.backend.BackendStandIn;
import com.zenvaria.dal.prefs.SpUtils;
import com.zenvaria.fairy.application.FairyApplication;
import com.zenvaria.fairy.p2p.P2pHostService;
import com.zenvaria.fairy.p2p.P2pManager;
import com.zenvaria.fairy.ui.live.video.ShortVideoView;
import com.zenvaria.testing.AppHost;
import com.zenvaria.testing.BackendApplication;
import com.zenvaria.testing.TestBackend;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.callback.PlayerCallback;
import app.player.PlayerState;
import app.player.PlayerType;

/**
 * The player layer as a screen uses it: a video view (ShortVideoView, PlayActivity's) plays a source of the
 * backend stand-in through the engine the app's decoder setting picks.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = BackendApplication.class)
public class VideoPlaybackTest {

    private static final long CLIP_MS = 10000;

    private BackendStandIn backend;
    private ShortVideoView videoView;
    /**
     * One Recorder is given to both listener setters, so events from both interfaces land in one
     * ordered list.
     */
    private final Recorder events = new Recorder();

    @Before
    public void setUp() {
        backend = TestBackend.get();
        // A bare Activity brought through setup() gives the view a window to attach to.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        videoView = new ShortVideoView(activity);
        activity.setContentView(videoView);
        videoView.setHqVideoViewListener(events);
        videoView.setShortVideoViewListener(events);
    }

    @After
    public void tearDown() {
        // Runs after failing tests as well, so a player left preparing or retrying is released.
        videoView.release();
    }

    /** The decoder setting, as the player settings store and apply it. */
    private static void chooseDecoder(PlayerType type) {
        // The setting is stored as the enum's ordinal, so reordering PlayerType changes what a
        // stored value selects.
        SpUtils.getInstance().putInt("playerType", type.ordinal());
        FairyApplication.instance.applyPlayerPrefs();
    }

    private String clipUrl() {
        return backend.baseUrl() + "/media/clip.mp4";
    }

    @Test
    public void playsAStreamThroughThePickedPlayerToItsEnd() {
        chooseDecoder(PlayerType.EXO_PLAYER);

        videoView.setVideoUrl(clipUrl());

        assertTrue(AppHost.until(() -> events.has("onEnd"), 10000));
        // Until the first onHalt, the only event may be a single onBuffer: for example [onBuffer,
        // onHalt, onEnd] passes, while a second onBuffer fails.
        assertEquals(Collections.singletonList("onBuffer"), events.before("onHalt"));
        assertEquals(PlayerType.EXO_PLAYER, videoView.getPlayerType());
        assertEquals(CLIP_MS, videoView.getDuration());
        long start = videoView.getCurrentPosition();
        // The wait's result is ignored here; the next line makes the assertion that the position
        // moved by at least 2 s.
        AppHost.until(() -> videoView.getCurrentPosition() >= start + 2000, 5000);
        assertTrue(videoView.getCurrentPosition() >= start + 2000);

        // After onEnd the view must also report onRelease, leave the state COMPLETED and stop at
        // the clip's full length.
        assertTrue(AppHost.until(() -> events.has("onRelease"), 15000));
        assertEquals(PlayerState.PLAYER_STATE_COMPLETED, videoView.getPlayerState());
        assertEquals(CLIP_MS, videoView.getCurrentPosition());
    }

    @Test
    public void aPlayerErrorReachesTheRetryPath() {
        chooseDecoder(PlayerType.EXO_PLAYER);

        videoView.setVideoUrl(backend.baseUrl() + "/media/missing.mp4");

        // A missing file must reach onError with ExoPlayer's HTTP exception carrying the 404 code.
        assertTrue(AppHost.until(() -> !events.errors.isEmpty(), 10000));
        Throwable error = events.errors.get(0);
        assertTrue(error instanceof HttpDataSource.InvalidResponseCodeException);
        assertEquals(404, ((HttpDataSource.InvalidResponseCodeException) error).responseCode);
        // The view reopens the same source: it is preparing again.
        assertTrue(AppHost.until(() -> events.count("onBuffer") >= 2, 10000));
        // A source that keeps failing is reopened a few times, not without end.
        AppHost.until(() -> events.count("onBuffer") > 4, 10000);
        // The wait above should time out; four onBuffer events in all means the first open plus
        // three reopens.
        assertEquals(4, events.count("onBuffer"));
    }

    @Test
    public void aFailedSourceIsNotAlsoReportedAsEnded() {
        for (PlayerType type : new PlayerType[]{PlayerType.SYSTEM_PLAYER, PlayerType.IJK_PLAYER_SOFT}) {
            events.clear();
            chooseDecoder(type);
            videoView.setVideoUrl(backend.baseUrl() + "/media/missing.mp4");

            // The type name labels the assertion so a failure shows which engine broke.
            assertTrue(type.name(), AppHost.until(() -> !events.errors.isEmpty(), 10000));
            // the screen hears of the failure only; an end would make a film play its next episode
            AppHost.until(() -> events.has("onRelease"), 3000);
            // The 3 s wait is expected to run out; had onRelease arrived, the failure would also
            // have been reported as an end.
            assertTrue(type.name(), !events.has("onRelease"));
        }
    }

    @Test
    public void bytesThatAreNoStreamFail() {
        chooseDecoder(PlayerType.EXO_PLAYER);

        // A playlist's text, read as a progressive stream: neither MP4 nor MPEG-TS.
        videoView.setVideoUrl(backend.baseUrl() + "/playlists/channels.m3u");

        assertTrue(AppHost.until(() -> !events.errors.isEmpty(), 10000));
        // Only an IOException is required, since the exact parser exception is left to ExoPlayer.
        assertTrue(events.errors.get(0) instanceof java.io.IOException);
    }

    @Test
    public void theDecoderSettingMakesTheViewUseThatEngine() {
        chooseDecoder(PlayerType.SYSTEM_PLAYER);
        videoView.setVideoUrl(clipUrl());
        assertTrue(AppHost.until(() -> events.has("onEnd"), 10000));
        assertEquals(PlayerType.SYSTEM_PLAYER, videoView.getPlayerType());

        // Each pass changes the setting and calls retryPlayback without setVideoUrl, so the same
        // URL must replay on the newly chosen engine.
        for (PlayerType type : new PlayerType[]{PlayerType.IJK_PLAYER_SOFT, PlayerType.EXO_PLAYER}) {
            events.clear();
            chooseDecoder(type);
            videoView.retryPlayback();

            assertTrue(type.name(), AppHost.until(() -> events.has("onEnd"), 10000));
            assertEquals(type, videoView.getPlayerType());
            assertEquals(clipUrl(), videoView.getVideoUrl());
            long start = videoView.getCurrentPosition();
            assertTrue(type.name(), AppHost.until(() -> videoView.getCurrentPosition() > start, 5000));
        }
    }

    @Test
    public void aP2pSourceReportsTheEngineUnavailable() {
        // The P2P service's process, bound as the system would bind it: its native engine can't load.
        Application app = RuntimeEnvironment.getApplication();
        // The service is created directly and its binder registered, so a bind to P2pHostService
        // returns it at once.
        P2pHostService service = Robolectric.buildService(P2pHostService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, P2pHostService.class),
                service.onBind(new Intent(app, P2pHostService.class)));
        ForceTV.startServer();
        // ForceTV.limit must reach LIB_NOT_LOADED before playback starts, and ensureRunning must
        // then answer "nolib".
        assertTrue(AppHost.until(() -> ForceTV.limit == P2pHostService.LIB_NOT_LOADED, 5000));
        assertEquals("nolib", P2pManager.ensureRunning("test"));

        videoView.setVideoUrl("p2p://127.0.0.1:7000/chan1");

        assertTrue(AppHost.until(() -> !events.errors.isEmpty(), 20000));
        assertEquals("p2p source error", events.errors.get(0).getMessage());
        // The status text must carry the same result code that limit showed.
        assertTrue(ForceTV.describeStatus().contains("r=" + P2pHostService.LIB_NOT_LOADED));
    }

    @Test
    public void aSwitchCommandTheP2pServiceRefusesIsAnError() throws Exception {
        // The local P2P service answers the switch command with HTTP 500.
        com.sun.net.httpserver.HttpServer p2p = com.sun.net.httpserver.HttpServer.create(
                new java.net.InetSocketAddress("127.0.0.1", 9906), 0);
        // Every path answers 500 with no body (length -1); the server binds a fixed loopback port,
        // so the test fails if that port is taken.
        p2p.createContext("/", ex -> { ex.sendResponseHeaders(500, -1); ex.close(); });
        p2p.start();
        try {
            videoView.setVideoUrl("p2p://127.0.0.1:7000/chan1");
            assertTrue(AppHost.until(() -> !events.errors.isEmpty(), 20000));
            assertEquals("p2p source error", events.errors.get(0).getMessage());
        } finally {
            // Stopping in finally frees the fixed port even when an assertion fails.
            p2p.stop(0);
        }
    }

    /** What the view tells its screen, in order. */
    private static final class Recorder implements PlayerCallback, ShortVideoView.ShortVideoListener {

        /**
         * Synchronized so callbacks delivered off the test thread can add entries while the test
         * thread reads them.
         */
        final List<String> names = Collections.synchronizedList(new ArrayList<>());
        final List<Throwable> errors = Collections.synchronizedList(new ArrayList<>());

        boolean has(String name) {
            return names.contains(name);
        }

        int count(String name) {
            return Collections.frequency(names, name);
        }

        List<String> before(String name) {
            int i = names.indexOf(name);
            // With the name absent, the whole list comes back; otherwise the returned view ends
            // just before the first occurrence.
            return i < 0 ? names : names.subList(0, i);
        }

        void clear() {
            names.clear();
            errors.clear();
        }

        /**
         * An error is recorded twice: its Throwable in errors and its name in names, so count and
         * order checks see it too.
         */
        @Override public void onError(Throwable throwable) { errors.add(throwable); names.add("onError"); }
        @Override public void onReset() { names.add("onReset"); }
        @Override public void onRelease() { names.add("onRelease"); }
        @Override public void onBuffer() { names.add("onBuffer"); }
        /**
         * Callbacks from here down are not recorded, so no test can wait on them.
         */
        @Override public void onSeekDone() { }
        @Override public void onEnd() { names.add("onEnd"); }
        @Override public void onHalt() { names.add("onHalt"); }
        @Override public void onPausing() { names.add("onPausing"); }
        /**
         * Tags pass through unchanged.
         */
        @Override public int[] transform(int[] tags) { return tags; }

        @Override public void onPlaying() { }
        @Override public void onIdle() { }
        @Override public void requestPrevious() { }
        @Override public void requestNext() { }
        @Override public void onError() { }
        @Override public void onPaused() { }
        @Override public void onProgress(int progress) { }
        @Override public void onCompleted() { }
        @Override public void onPrepared() { }
        @Override public void onBuffering() { }
    }
}
