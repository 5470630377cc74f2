/*
 * Robolectric tests that drive MainActivity's JavaScript bridge and check what reaches
 * RadioPlaybackService: first the queued start intent, then the player, notification and
 * MediaController once the intents are delivered. Robolectric only queues service starts, so
 * assertions on an intent come before deliverStarts and assertions on the player come after it.
 * Each test starts the service before the activity and destroys both afterwards. The stream URL
 * points at a loopback socket that never answers.
 */
package com.renbedor.app;

import static com.renbedor.app.RunApp.callBridge;
import static com.renbedor.app.RunApp.controller;
import static com.renbedor.app.RunApp.deliverStarts;
import static com.renbedor.app.RunApp.player;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.WebView;

import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.session.MediaController;

import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /** A loopback stream that never answers, so the player keeps buffering until it is stopped. */
    private ServerSocket silentStream;
    private String stream;
    private ServiceController<RadioPlaybackService> service;
    private ActivityController<MainActivity> activity;
    private WebView webView;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port; nothing reads or answers, so the player's
        // request gets no data and playback stays in buffering.
        silentStream = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        stream = "http://127.0.0.1:" + silentStream.getLocalPort() + "/live";
        // The service must exist first so its binder is registered when the activity's controller
        // binds during launch.
        service = RunApp.startService();
        activity = RunApp.launch();
        webView = RunApp.webView(activity.get());
    }

    @After
    public void tearDown() throws Exception {
        // teardownReleasesControllerWebViewAndPlayer destroys the activity itself, so this step is
        // skipped then.
        if (!activity.get().isDestroyed()) activity.destroy();
        service.destroy();
        silentStream.close();
    }

    @Test
    public void launchShowsTheSiteWithTheBridgeAndConnectsTheController() throws Exception {
        assertEquals("https://radio-web.example/", shadowOf(webView).getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertNotNull(shadowOf(webView).getJavascriptInterface("RadioBalkanNative"));
        assertTrue(controller(activity.get()).isConnected());
        // Links on the site's own host stay in the WebView (false), while other hosts are handed
        // off (true) and started as an activity whose data is the URL.
        assertFalse(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "https://radio-web.example/a"));
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "https://other.example/"));
        assertEquals("https://other.example/", shadowOf(activity.get()).getNextStartedActivity().getDataString());
    }

    @Test
    public void playHandsTheStreamToTheService() throws Exception {
        callBridge(activity.get(), "play", stream, "Radio Test");
        // peek leaves the intent queued so deliverStarts can still hand it over; at this point the
        // service has seen nothing.
        Intent started = shadowOf(app).peekNextStartedService();
        assertEquals("com.renbedor.app.PLAY", started.getAction());
        assertEquals(stream, started.getStringExtra("stream_url"));
        assertEquals("Radio Test", started.getStringExtra("station_title"));

        deliverStarts(service);
        Player player = player(service);
        assertEquals(stream, player.getCurrentMediaItem().localConfiguration.uri.toString());
        assertEquals("Radio Test", player.getMediaMetadata().title.toString());
        // The state is buffering, not ready, because the socket sends no data; play() has still
        // set playWhenReady.
        assertEquals(Player.STATE_BUFFERING, player.getPlaybackState());
        assertTrue(player.getPlayWhenReady());
        // The title in the foreground notification shows that the notification follows the session
        // registered by addSession.
        Notification shown = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("Radio Test", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    }

    @Test
    public void playStartsNothingForOtherUrlsAndNamesUntitledStations() throws Exception {
        // The bridge rejects both a file URL and a null URL, so no start is queued for either.
        callBridge(activity.get(), "play", "file:///sdcard/station.mp3", "Radio Test");
        callBridge(activity.get(), "play", null, "Radio Test");
        assertNull(shadowOf(app).peekNextStartedService());

        // A blank title is replaced by the default station name before it is sent.
        callBridge(activity.get(), "play", stream, " ");
        assertEquals("Radio uživo", shadowOf(app).peekNextStartedService().getStringExtra("station_title"));
    }

    @Test
    public void stopReachesTheServiceAndStopsTheStream() throws Exception {
        callBridge(activity.get(), "play", stream, "Radio Test");
        deliverStarts(service);
        // deliverStarts consumed the PLAY intent, so the next queued start must be this STOP.
        callBridge(activity.get(), "stop");
        assertEquals("com.renbedor.app.STOP", shadowOf(app).peekNextStartedService().getAction());

        deliverStarts(service);
        // Idle state and the self-stop come from the STOP branch, which calls player.stop() and
        // then stopSelf().
        assertEquals(Player.STATE_IDLE, player(service).getPlaybackState());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void pageFinishedInjectsThePatchScript() {
        // onPageFinished is called directly and no page runs, so only the text of the injected
        // script can be checked.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "https://radio-web.example/");
        String js = shadowOf(webView).getLastEvaluatedJavascript();
        assertTrue(js.contains("window.playStation=async function"));
        assertTrue(js.contains("RadioBalkanNative.play(audio.currentSrc"));
        assertTrue(js.contains("setInterval(sendHeartbeat,30000)"));
    }

    @Test
    public void backKeyGoesBackInTheWebViewOnlyWhenItCan() {
        shadowOf(webView).setCanGoBack(true);
        // With history, onKeyDown consumes BACK and goes back once.
        assertTrue(activity.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, shadowOf(webView).getGoBackInvocations());

        shadowOf(webView).setCanGoBack(false);
        // With no history, the down and up pair falls through to the default back handling, which
        // finishes the activity and leaves the goBack count at 1.
        activity.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertTrue(activity.get().isFinishing());
    }

    @Test
    public void controllerSeesTheTitleAndPausesThePlayer() throws Exception {
        callBridge(activity.get(), "play", stream, "Radio Test");
        deliverStarts(service);
        MediaController controller = controller(activity.get());
        assertEquals("Radio Test", controller.getMediaMetadata().title.toString());

        controller.pause();
        // The pause travels from the controller through the session, and idling the main looper
        // delivers it to the player.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(player(service).getPlayWhenReady());
    }

    @Test
    public void teardownReleasesControllerWebViewAndPlayer() throws Exception {
        MediaController controller = controller(activity.get());
        ExoPlayer player = (ExoPlayer) player(service);
        // Destroying the activity must disconnect the controller and destroy the WebView, while
        // the player stays alive until the service is destroyed.
        activity.destroy();
        assertFalse(controller.isConnected());
        assertTrue(shadowOf(webView).wasDestroyCalled());

        service.destroy();
        assertTrue(player.isReleased());
    }
}
