/*
 * Reports mute changes of the music stream only, where muted means a volume of 0; without an audio
 * manager the stream always counts as unmuted. The constructor takes a snapshot of the current
 * state and onChange compares against it. The listener therefore hears only real transitions, not
 * settings changes that leave the mute state as it was.
 */
package achievements;

import android.content.Context;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.os.Handler;

/**
 * Watches the system settings (registered by the caller) and tells whether the music volume
 * is muted each time that changes.
 */
public class VolumeObserver extends ContentObserver
{
    private final AudioManager audioManager;
    private final VolumeListener listener;
    private boolean muted;

    public VolumeObserver(Context context, Handler handler, VolumeListener listener)
    {
        super(handler);
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        this.listener = listener;
        this.muted = isMuted();
    }

    private boolean isMuted()
    {
        return audioManager != null && audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) == 0;
    }

    @Override
    public void onChange(boolean selfChange)
    {
        super.onChange(selfChange);
        boolean now = isMuted();
        if (now != muted)
        {
            muted = now;
            if (listener != null) listener.onVolumeChanged(now);
        }
    }

    public interface VolumeListener
    {
        void onVolumeChanged(boolean muted);
    }
}
