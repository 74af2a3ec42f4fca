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

import iw.c_2;

public class MediaPlayerService extends j3.b_2 {

    public MediaSessionCompat mediaSession;
    public AudioManager.OnAudioFocusChangeListener audioFocusListener;

    @Override
    public void onCreate() {
        super.onCreate();

        mediaSession = new MediaSessionCompat(this, MediaPlayerService.class.getSimpleName());

        r(mediaSession.c());

        // Media buttons control hands-free play by changing the saved play state, not a player
        // inside this service.
        mediaSession.g(new MediaSessionCompat.b_2() {

            @Override
            public void C() {
                super.C();
                changePlaybackState(1);
            }

            @Override
            public boolean g(Intent mediaButtonEvent) {
                KeyEvent event = mediaButtonEvent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);

                if (event != null) {
                    // Only key-down events do anything, and other actions are still marked
                    // handled, so one press acts once.
                    if (event.getAction() != KeyEvent.ACTION_DOWN) {
                        return true;
                    }

                    switch (event.getKeyCode()) {
                        case KeyEvent.KEYCODE_MEDIA_PLAY:
                            changePlaybackState(3);
                            AppPreferences.setHandsFreePlayState(getApplicationContext(), true);
                            break;

                        case KeyEvent.KEYCODE_MEDIA_PAUSE:
                            changePlaybackState(2);
                            AppPreferences.setHandsFreePlayState(getApplicationContext(), false);
                            break;

                        case KeyEvent.KEYCODE_MEDIA_STOP:
                            changePlaybackState(2);
                            AppPreferences.setHandsFreePlayState(getApplicationContext(), false);
                            c_2.c().l(new EditSlot(5));
                            break;

                        // The headset hook flips play and pause.
                        case KeyEvent.KEYCODE_HEADSETHOOK:
                            AppPreferences.toggleHandsFreePlayState(getApplicationContext());
                            break;

                        case KeyEvent.KEYCODE_MEDIA_NEXT:
                            AppPreferences.enableHandsFreePlayNext(getApplicationContext());
                            break;

                        case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                            AppPreferences.enableHandsFreePlayPrev(getApplicationContext());
                            break;

                    }

                    return true;
                }

                return true;
            }

            @Override
            public void h() {
                super.h();
                changePlaybackState(2);
            }

            @Override
            public void i() {
                super.i();
                changePlaybackState(3);
            }
        });

        AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        if (audioManager != null) {
            // Losing focus for good is not handled; only gain and transient loss change the play
            // state.
            audioManager.requestAudioFocus(
                    audioFocusListener = focusChange -> onAudioFocusChanged(focusChange),
                    AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN
            );
        }
        // The session starts in the playing state, so the system sends pause as the first button
        // action.
        setPlaybackState(PlaybackStateCompat.STATE_PLAYING);

        mediaSession.f(true);
    }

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
        PlaybackStateCompat.d_2 playbackStateBuilder = new PlaybackStateCompat.d_2();
        long allowedActions;

        switch (state) {
            case PlaybackStateCompat.STATE_PLAYING: {
                allowedActions = PlaybackStateCompat.ACTION_PAUSE | PlaybackStateCompat.ACTION_PLAY_PAUSE;
                break;
            }
            case PlaybackStateCompat.STATE_PAUSED: {
                allowedActions = PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PLAY_PAUSE;
                break;
            }
            // Any state besides playing and paused allows only stop.
            default: {
                allowedActions = PlaybackStateCompat.ACTION_STOP;
            }
        }

        playbackStateBuilder.b(allowedActions);
        playbackStateBuilder.c(state, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 1f);

        mediaSession.i(playbackStateBuilder.a());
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
                // The same listener instance must be given back for the focus request to be
                // abandoned.
                audioManager.abandonAudioFocus(audioFocusListener);
            }
        }

        if (mediaSession != null) {
            mediaSession.e();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Sends media-button intents delivered to the service on to the session callback above.
        MediaButtonReceiver.e(mediaSession, intent);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public j3.b_2.e_2 f(String clientPackageName, int clientUid, Bundle rootHints) {
        return new j3.b_2.e_2(getString(ResourceIds2.mediaRootId), null);
    }

    @Override
    public void g(String parentId, j3.b_2.l_2 result) {
        // The browse tree is always empty; only the session is exposed.
        result.f(null);
    }
}
