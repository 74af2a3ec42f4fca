/*
 * Every play path builds a Uri and passes it to start(). start() stops whatever is playing or
 * scheduled, then runs a playback task at once or posts it to the main-thread handler after the
 * delay. The shared state is one MediaPlayer, the pending task and the current sound type. stop()
 * resets all three, and it is called by each new start, by completion and by errors. The three
 * listener interfaces are adapted into one Events holder, so only the listener set last gets
 * events. Word ratings go to a separate private preferences file.
 */
package achievements;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.norvotix.utils.AppUtils;

import java.io.File;

/**
 * Plays the course's sounds (letters, words, recordings, game results) one at a time, optionally
 * after a delay, and reports start, end and errors of each play with the sound id. It also keeps
 * the rating that the user gives a word (1 = known, 0.5 = half known).
 */
public class GameResultCallback
{
    public static final long DEFAULT_DURATION_MS = 1500;

    private final Context context;
    /**
     * Delayed plays run on the main thread through this handler; a play with no delay runs on the
     * caller's thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private MediaPlayer player;
    /**
     * The scheduled playback task; null once it has run or has been cancelled.
     */
    private Runnable pending;
    /**
     * -1 means idle; it takes the sound type only once a player has been created.
     */
    private int playingType = -1;
    private Events events;

    public GameResultCallback(Context context)
    {
        // Falls back to the given context when there is no application context.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public void setListener(ResultListener l)
    {
        // Method references adapt the interface into one Events, replacing any earlier listener;
        // null clears it.
        events = l == null ? null : new Events(l::onStarted, l::onFinished, l::onError);
    }

    public void setListener(Listener l)
    {
        events = l == null ? null : new Events(l::onStart, l::onEnd, l::onError);
    }

    public void setListener(RequestListener l)
    {
        events = l == null ? null : new Events(l::onStart, l::onComplete, l::onError);
    }

    /** Plays a sound of the given type for the language; subPath is the alphabet file prefix ("l_", "w_", "r_") or null. */
    public GameResultCallback play(int languageId, int soundType, String subPath, int id, float volume, long startAfter)
    {
        return start(soundType, id, MediaFiles.getAudioUri(context, languageId, soundType, subPath, id), volume, 1f, startAfter);
    }

    public GameResultCallback playLanguageFile(int languageId, int soundType, String prefix, String name, float volume, long startAfter)
    {
        // Resolves to AlphabetDirectory/<languageId>/audio/<prefix><name>.mp3 under the files
        // directory; the id reported to the listener is 0.
        File file = new File(context.getFilesDir(), "AlphabetDirectory/" + languageId + "/audio/" + prefix + name + ".mp3");
        return start(soundType, 0, Uri.fromFile(file), volume, 1f, startAfter);
    }

    public GameResultCallback playFile(int mode, String name, float volume)
    {
        File file = new File(context.getFilesDir(), "SoundsDirectory/" + AppUtils.getFolderPrefix(mode) + AppUtils.getStoredLanguageId(context) + "/" + name + ".mp3");
        return start(mode, 0, Uri.fromFile(file), volume, 1f, 0);
    }

    /** Plays a sound of the current course. */
    public GameResultCallback playFrom(int soundType, int id, float volume)
    {
        return start(soundType, id, MediaFiles.getSoundUri(context, soundType, id), volume, 1f, 0);
    }

    public GameResultCallback play(int soundType, int id, float volume)
    {
        return playFrom(soundType, id, volume);
    }

    public GameResultCallback playAudio(int soundType, int id, float speed)
    {
        return start(soundType, id, MediaFiles.getSoundUri(context, soundType, id), 1f, speed, 0);
    }

    /** The sound after a row or game: 0 wrong, 1 hint used, 2 solved, 3 lost; raw resource "game_result_N". */
    public void onGameResult(int result)
    {
        int res = context.getResources().getIdentifier("game_result_" + result, "raw", context.getPackageName());
        // getIdentifier returns 0 when no such raw resource exists, and then nothing plays and no
        // event fires. The type -1 is the same as the idle value of playingType.
        if (res != 0) start(-1, result, Uri.parse("android.resource://" + context.getPackageName() + "/" + res), 1f, 1f, 0);
    }

    public int getDuration()
    {
        try
        {
            // No player, or a player state in which getDuration throws IllegalStateException,
            // gives 0.
            return player != null ? player.getDuration() : 0;
        }
        catch (IllegalStateException e)
        {
            return 0;
        }
    }

    /** How long a course sound lasts at the given speed, in ms. */
    public long getSoundDuration(int soundId, int soundType, float speed)
    {
        // For example, a 1500 ms sound at speed 2 lasts 750 ms; a speed of zero or below counts as
        // 1.
        return Math.round(getDefaultSoundDuration(soundId, soundType) / (speed > 0 ? speed : 1f));
    }

    public long getDefaultSoundDuration(int soundId, int soundType)
    {
        Uri uri = MediaFiles.getSoundUri(context, soundType, soundId);
        // Only a file that exists on disk is measured; a missing one is assumed to last 1500 ms.
        if (uri == null || uri.getPath() == null || !new File(uri.getPath()).exists()) return DEFAULT_DURATION_MS;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try
        {
            retriever.setDataSource(uri.getPath());
            String ms = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            return ms != null ? Long.parseLong(ms) : DEFAULT_DURATION_MS;
        }
        catch (RuntimeException e)
        {
            return DEFAULT_DURATION_MS;
        }
        finally
        {
            try
            {
                // Runs on every path, whether the duration was read, missing or unreadable.
                retriever.release();
            }
            catch (Exception ignored)
            {
                // nothing to free
            }
        }
    }

    public void setProgress(int type, int wordId, float rating)
    {
        // The key joins type and word id, e.g. type 2 and word 15 give "2_15".
        ratings().edit().putFloat(type + "_" + wordId, rating).apply();
    }

    public void saveWordProgress(int type, int wordId, float rating)
    {
        setProgress(type, wordId, rating);
    }

    private SharedPreferences ratings()
    {
        return context.getSharedPreferences("word_ratings", Context.MODE_PRIVATE);
    }

    /** Stops the sound only if it is of the given type. */
    public void stopSequence(int soundType)
    {
        // For example, stopSequence(-1) also stops a game result sound, since it plays with type
        // -1.
        if (playingType == soundType) stop();
    }

    public void stop()
    {
        // Cancelling the scheduled task first keeps a delayed play from starting after a stop.
        if (pending != null) handler.removeCallbacks(pending);
        pending = null;
        if (player != null)
        {
            player.release();
            player = null;
        }
        playingType = -1;
    }

    public void release()
    {
        stop();
        events = null;
    }

    private GameResultCallback start(final int soundType, final int id, final Uri uri, final float volume, final float speed, long startAfter)
    {
        // Stopping first means there is at most one player and one scheduled task at any time.
        stop();
        pending = () -> {
            pending = null;
            // events is read when the task runs, so a listener set during the delay gets this
            // play's events.
            final Events e = events;
            MediaPlayer mp = uri == null ? null : MediaPlayer.create(context, uri);
            if (mp == null)
            {
                // A null Uri or a file MediaPlayer can't open reports an error with the id and no
                // start event.
                if (e != null) e.error.on(id);
                return;
            }
            player = mp;
            playingType = soundType;
            mp.setVolume(volume, volume);
            if (speed != 1f)
            {
                try
                {
                    mp.setPlaybackParams(new PlaybackParams().setSpeed(speed));
                }
                catch (RuntimeException ignored)
                {
                    // The speed stays normal where the device can't change it.
                }
            }
            mp.setOnCompletionListener(done -> {
                // The player is released before the end event, so a listener can start the next
                // sound from inside it.
                stop();
                if (e != null) e.end.on(id);
            });
            mp.setOnErrorListener((failed, what, extra) -> {
                stop();
                if (e != null) e.error.on(id);
                // Returning true marks the error as handled, so the completion listener is not
                // called as well.
                return true;
            });
            mp.start();
            if (e != null) e.start.on(id);
        };
        // A delay of zero or less runs the task at once, before start returns.
        if (startAfter > 0) handler.postDelayed(pending, startAfter);
        else pending.run();
        return this;
    }

    private interface Event
    {
        /**
         * The listeners' boolean results are ignored.
         */
        boolean on(int id);
    }

    private static class Events
    {
        final Event start, end, error;

        Events(Event start, Event end, Event error)
        {
            this.start = start;
            this.end = end;
            this.error = error;
        }
    }

    public interface ResultListener
    {
        boolean onStarted(int id);
        boolean onFinished(int id);
        boolean onError(int id);
    }

    public interface Listener
    {
        boolean onStart(int id);
        boolean onEnd(int id);
        boolean onError(int id);
    }

    public interface RequestListener
    {
        boolean onStart(int id);
        boolean onComplete(int id);
        boolean onError(int id);
    }
}
