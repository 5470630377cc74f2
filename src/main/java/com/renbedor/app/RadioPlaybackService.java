/*
 * Runs an ExoPlayer inside a media session service and takes commands from start intents: PLAY
 * carries the stream URL and station title in, and STOP halts playback and ends the service.
 * onCreate builds the one player and session that every later call uses, every controller gets
 * that same session, and onDestroy releases both.
 */
package com.renbedor.app;

import android.content.Intent;

import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.session.MediaSession;
import androidx.media3.session.MediaSessionService;

public class RadioPlaybackService extends MediaSessionService {
    private ExoPlayer player;
    private MediaSession session;

    @Override
    public void onCreate() {
        super.onCreate();
        player = new ExoPlayer.Builder(this).build();
        session = new MediaSession.Builder(this, player).build();
        // The media notification follows the session from the start, not only once a controller connects.
        addSession(session);
    }

    @Override
    public MediaSession onGetSession(MediaSession.ControllerInfo controllerInfo) {
        return session;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent gives a null action, which matches neither command and goes to the
        // superclass.
        String action = intent == null ? null : intent.getAction();
        if ("com.renbedor.app.PLAY".equals(action)) {
            MediaMetadata metadata = new MediaMetadata.Builder()
                    .setTitle(intent.getStringExtra("station_title"))
                    .build();
            // setMediaItem replaces the current item, so a second PLAY switches stations instead
            // of queueing one.
            player.setMediaItem(new MediaItem.Builder()
                    .setUri(intent.getStringExtra("stream_url"))
                    .setMediaMetadata(metadata)
                    .build());
            player.prepare();
            player.play();
            return START_NOT_STICKY;
        }
        if ("com.renbedor.app.STOP".equals(action)) {
            player.stop();
            // stop() leaves the player idle but not released; stopSelf ends the service, and
            // onDestroy does the releasing.
            stopSelf();
            return START_NOT_STICKY;
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // The session wraps the player, so it is released first.
        session.release();
        player.release();
        super.onDestroy();
    }
}
