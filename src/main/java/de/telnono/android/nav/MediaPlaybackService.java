package de.telnono.android.nav;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaBrowserServiceCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;

import java.util.List;

// This class implements the media session service and media session callbacks.

public class MediaPlaybackService extends
        MediaBrowserServiceCompat {

    private MediaSessionCompat mediaSession;
    private static final String MY_MEDIA_ROOT_ID = "media_root_id";
    private static final String MY_EMPTY_MEDIA_ROOT_ID = "empty_root_id";
    private PlaybackStateCompat.Builder stateBuilder;

    @Override
    public void onCreate() {
        super.onCreate();

        // Create a MediaSessionCompat
        mediaSession = new MediaSessionCompat(this, "dw");
        // Set the MediaSessionCompat.Callback implementation to handle intent
        // actions received through the media buttons
        int flags = MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS;
        // Both flags go into one mask because setFlags replaces the whole flag set; two separate
        // calls would keep only the second flag.
        flags |= MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS;
        mediaSession.setFlags(flags);

        // Create a PlaybackStateBuilder to populate
        // the MediaSessionCompat with a playback state,
        // handle the stop, play and play/pause actions, and store the PlaybackStateCompat
        stateBuilder = new PlaybackStateCompat.Builder().setActions(
                PlaybackStateCompat.ACTION_STOP |
                        PlaybackStateCompat.ACTION_PLAY |
                        PlaybackStateCompat.ACTION_PLAY_PAUSE);
        // Only stop, play and play/pause are advertised, so controllers are offered just these
        // actions.
        mediaSession.setPlaybackState(stateBuilder.build());

        mediaSession.setCallback(new MediaSessionCompat.Callback() {
            @Override
            public boolean onMediaButtonEvent(Intent mediaButtonEvent) {
                KeyEvent ke = mediaButtonEvent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                // Only the key-up half of a press is recorded, so a press and release stores the
                // key code once; key-down events leave Settings.HandsFreeEvent unchanged.
                if (ke.getAction() == KeyEvent.ACTION_UP) {
                    Settings.HandsFreeEvent = ke.getKeyCode();
                }
                // Passing the event on to super keeps the default media button handling after the
                // key code is recorded.
                return super.onMediaButtonEvent(mediaButtonEvent);
            }
        });

        // Set the session's token so that client activities can communicate with it.
        setSessionToken(mediaSession.getSessionToken());
        // Start the media session
        mediaSession.setActive(true);
    }

    @Override
    public void onDestroy() {
        mediaSession.release();
        super.onDestroy();
    }


    // Every client gets the same root node of the media tree.
    @Override
    public MediaBrowserServiceCompat.BrowserRoot onGetRoot(String clientPackageName, int clientUid,
                                                           Bundle rootHints) {
        // Every caller gets the same root id "dw" with no extras, whatever its package or uid.
        return new MediaBrowserServiceCompat.BrowserRoot("dw", null);
    }

    @Override
    public void onLoadChildren(
            final String parentMediaId, final Result<List<MediaBrowserCompat.MediaItem>> result) {
        result.sendResult(null);
    }

}
