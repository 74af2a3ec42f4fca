/*
 * A media browser service that owns a MediaSession, so hardware media buttons and headset controls
 * reach the app. Button presses update the hands-free play state in AppPreferences and the
 * playback state the session publishes. Audio focus gain and transient loss update the same
 * preference. onStartCommand passes media-button intents to the session, and browsing offers a
 * root with no children. onDestroy gives up audio focus and releases the session.
 */
package com.norvotix.utils;

import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;

import androidx.media.session.MediaButtonReceiver;

import app.model3.EditSlot;
import app.resources.ResourceIds2;

import org.greenrobot.eventbus.EventBus;

public class MediaPlayerService extends androidx.media.MediaBrowserServiceCompat {

    public MediaSessionCompat mediaSession;
    public AudioManager.OnAudioFocusChangeListener audioFocusListener;

    @Override
    public void onCreate() {
        super.onCreate();

        mediaSession = new MediaSessionCompat(this, MediaPlayerService.class.getSimpleName());

        // The session token must be set so MediaBrowser clients can connect to this service.
        setSessionToken(mediaSession.getSessionToken());

        mediaSession.setCallback(new MediaSessionCompat.Callback() {

            @Override
            public void onStop() {
                super.onStop();
                // 1 is PlaybackStateCompat.STATE_STOPPED. setPlaybackState then allows only the
                // stop action.
                changePlaybackState(1);
            }

            @Override
            public boolean onMediaButtonEvent(Intent mediaButtonEvent) {
                KeyEvent event = mediaButtonEvent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);

                if (event != null) {
                    // Only ACTION_DOWN is acted on. Returning true for the up event swallows it,
                    // so each press is handled once.
                    if (event.getAction() != KeyEvent.ACTION_DOWN) {
                        return true;
                    }

                    switch (event.getKeyCode()) {
                        case KeyEvent.KEYCODE_MEDIA_PLAY:
                            // 3 is STATE_PLAYING, published together with a stored play state of
                            // true.
                            changePlaybackState(3);
                            AppPreferences.setHandsFreePlayState(getApplicationContext(), true);
                            break;

                        case KeyEvent.KEYCODE_MEDIA_PAUSE:
                            changePlaybackState(2);
                            AppPreferences.setHandsFreePlayState(getApplicationContext(), false);
                            break;

                        // Stop publishes STATE_PAUSED (2), not stopped. It also stores false and
                        // posts EditSlot(5) on the EventBus.
                        case KeyEvent.KEYCODE_MEDIA_STOP:
                            changePlaybackState(2);
                            AppPreferences.setHandsFreePlayState(getApplicationContext(), false);
                            EventBus.getDefault().post(new EditSlot(5));
                            break;

                        // The headset button flips only the stored preference. The published
                        // session state is left as it is.
                        case KeyEvent.KEYCODE_HEADSETHOOK:
                            AppPreferences.toggleHandsFreePlayState(getApplicationContext());
                            break;

                        // Next and previous set preference flags only, with no change to the
                        // session state.
                        case KeyEvent.KEYCODE_MEDIA_NEXT:
                            AppPreferences.enableHandsFreePlayNext(getApplicationContext());
                            break;

                        case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                            AppPreferences.enableHandsFreePlayPrev(getApplicationContext());
                            break;

                    }

                    // Every path returns true without calling super, so the default dispatch to
                    // onPlay and onPause does not happen for button events. Those callbacks below
                    // fire only from transport controls.
                    return true;
                }

                return true;
            }

            @Override
            public void onPause() {
                super.onPause();
                changePlaybackState(2);
            }

            @Override
            public void onPlay() {
                super.onPlay();
                changePlaybackState(3);
            }
        });

        AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        if (audioManager != null) {
            // The listener is kept in a field so onDestroy can abandon focus. The request result
            // is ignored, and the state is set to playing either way.
            audioManager.requestAudioFocus(
                    audioFocusListener = focusChange -> onAudioFocusChanged(focusChange),
                    AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN
            );
        }
        setPlaybackState(PlaybackStateCompat.STATE_PLAYING);

        mediaSession.setActive(true);
    }

    /**
     * Only focus gain and transient loss change the stored play state. Permanent loss and ducking
     * leave it unchanged.
     */
    public final void onAudioFocusChanged(int focusChange) {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                AppPreferences.setHandsFreePlayState(this.getApplicationContext(), true);
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                AppPreferences.setHandsFreePlayState(this.getApplicationContext(), false);
                break;
        }
    }

    public final void setPlaybackState(int state) {
        PlaybackStateCompat.Builder playbackStateBuilder = new PlaybackStateCompat.Builder();
        long allowedActions;

        // Playing allows pause and toggle. Paused allows play and toggle. Any other state, such as
        // stopped, allows only stop.
        switch (state) {
            case PlaybackStateCompat.STATE_PLAYING: {
                allowedActions = PlaybackStateCompat.ACTION_PAUSE | PlaybackStateCompat.ACTION_PLAY_PAUSE;
                break;
            }
            case PlaybackStateCompat.STATE_PAUSED: {
                allowedActions = PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PLAY_PAUSE;
                break;
            }
            default: {
                allowedActions = PlaybackStateCompat.ACTION_STOP;
            }
        }

        playbackStateBuilder.setActions(allowedActions);
        // Position is reported as unknown, with a playback speed of 1.
        playbackStateBuilder.setState(state, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 1f);

        mediaSession.setPlaybackState(playbackStateBuilder.build());
    }

    private void changePlaybackState(int state) {
        setPlaybackState(state);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (audioFocusListener != null) {
            AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
            if (audioManager != null) {
                audioManager.abandonAudioFocus(audioFocusListener);
            }
        }

        if (mediaSession != null) {
            mediaSession.release();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // handleIntent passes a media-button key event to the session callback, such as
        // onMediaButtonEvent above. Intents with other actions are not passed on.
        MediaButtonReceiver.handleIntent(mediaSession, intent);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public androidx.media.MediaBrowserServiceCompat.BrowserRoot onGetRoot(String clientPackageName, int clientUid, Bundle rootHints) {
        // The root id comes from a string resource, with no extras, so every client package is
        // given the same root.
        return new androidx.media.MediaBrowserServiceCompat.BrowserRoot(getString(ResourceIds2.mediaRootId), null);
    }

    @Override
    public void onLoadChildren(String parentId, androidx.media.MediaBrowserServiceCompat.Result result) {
        // Sending null means no children are listed, whatever the parent id.
        result.sendResult(null);
    }
}
