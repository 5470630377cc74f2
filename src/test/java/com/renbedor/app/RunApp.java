/*
 * Helpers that do Android's part of service binding and start delivery under Robolectric, plus a
 * run test that plays a real stream through the page's bridge. startService registers the
 * service's binder so the controller created in launch can connect, and launch clears the
 * started-service queue so it holds only bridge commands. callBridge calls the bridge by
 * reflection, and deliverStarts then feeds the queued intents to the service. controller and
 * player read the objects the tests assert on.
 */
package com.renbedor.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import androidx.media3.common.Player;
import androidx.media3.session.MediaController;
import androidx.media3.session.MediaSessionService;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/**
 * The start: runs the app in its host, Robolectric, and plays a stream through the page's bridge.
 * Its helpers do the host's part for the tests too.
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {
    /** Creates the service and hands its session binder to Robolectric for the Activity's MediaController. */
    static ServiceController<RadioPlaybackService> startService() {
        // create() runs onCreate, so the player and session already exist when onBind is called.
        ServiceController<RadioPlaybackService> service = Robolectric.buildService(RadioPlaybackService.class).create();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, RadioPlaybackService.class),
                service.get().onBind(new Intent(MediaSessionService.SERVICE_INTERFACE)));
        return service;
    }

    /** Starts MainActivity; Robolectric lists its controller's bind intent as started, so that is dropped. */
    static ActivityController<MainActivity> launch() {
        ActivityController<MainActivity> activity = Robolectric.buildActivity(MainActivity.class).setup();
        // Idling runs the queued bind callbacks, so the controller is connected by the time launch
        // returns.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        return activity;
    }

    /** Hands each started intent to the service, as Android would. */
    static void deliverStarts(ServiceController<RadioPlaybackService> service) {
        Application app = RuntimeEnvironment.getApplication();
        // getNextStartedService removes each intent, so the loop empties the queue and a later
        // call delivers only newer starts.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            service.withIntent(intent).startCommand(0, 1);
        }
        // Idling lets session updates posted to the main looper reach the controller and the
        // notification.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static WebView webView(MainActivity activity) {
        return (WebView) shadowOf(activity).getContentView();
    }

    /** Calls the bridge the way the page's script does. */
    static void callBridge(MainActivity activity, String method, Object... args) throws Exception {
        Object bridge = shadowOf(webView(activity)).getJavascriptInterface("RadioBalkanNative");
        // Every public method with this name is invoked, so the arguments must fit each overload
        // or invoke throws.
        for (Method m : bridge.getClass().getMethods()) {
            if (m.getName().equals(method)) {
                m.setAccessible(true);
                m.invoke(bridge, args);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    static MediaController controller(MainActivity activity) throws Exception {
        // Reads the activity's private field named controller; if that field is renamed, every
        // caller fails with NoSuchFieldException.
        Field field = MainActivity.class.getDeclaredField("controller");
        field.setAccessible(true);
        return (MediaController) field.get(activity);
    }

    static Player player(ServiceController<RadioPlaybackService> service) {
        // Index 0 is the session added in onCreate, the only one the service registers.
        return service.get().getSessions().get(0).getPlayer();
    }

    @Test
    public void run() throws Exception {
        ServiceController<RadioPlaybackService> service = startService();
        MainActivity activity = launch().get();
        System.out.println("WebView loads " + shadowOf(webView(activity)).getLastLoadedUrl());

        // The stream URL and title come from system properties; by default they are a local server
        // on port 8000 and an empty title.
        callBridge(activity, "play", System.getProperty("stream", "http://127.0.0.1:8000/"), System.getProperty("title", ""));
        deliverStarts(service);
        Player player = player(service);
        // Waits at most 500 rounds of 10 ms, about 5 seconds. Each round sleeps so the player's
        // background threads get real time, then idles the looper by the same amount so its
        // main-thread messages run.
        for (int i = 0; i < 500 && !player.isPlaying(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        Notification shown = shadowOf(service.get()).getLastForegroundNotification();
        System.out.println("Player: state " + player.getPlaybackState() + ", playing " + player.isPlaying()
                + ", title " + player.getMediaMetadata().title + ", error " + player.getPlayerError());
        System.out.println("Notification: " + (shown == null ? null : shown.extras.getCharSequence(Notification.EXTRA_TITLE)));
        System.out.println("Activity's controller sees: " + controller(activity).getMediaMetadata().title);

        callBridge(activity, "stop");
        deliverStarts(service);
        System.out.println("After stop: state " + player.getPlaybackState() + ", playing " + player.isPlaying());
        service.destroy();
    }
}
