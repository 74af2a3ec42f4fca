/*
 * Lets the user set two playback rates, one for the words section (mode 2) and one for the phrases
 * section (mode 3), each bound by bindSpeedControl to its own slider block in one inflated layout.
 * Dragging a slider only relabels it; releasing it, or tapping the reset area, stores the rate
 * through applySpeedChange, uploads it, and plays one random clip at that rate through
 * startRandomPlayback. The single audioPlayer is shared by both sections, created on first
 * playback and released in onDestroy, after which playbackListener is told.
 */
package app.screens;

import achievements.AlphaTouchListener;
import achievements.GameResultCallback;

import android.database.Cursor;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.norvotix.utils.AppUtils;

import app.database.PhrasesDatabase;
import app.database.WordsDbHelper;
import app.endgame.InAppNotifier;
import app.resources.ResourceIds;
import app.resources.ResourceIds2;
import app.resources.ResourceIdsMain;
import app.resources.ViewIds;
import app.sync.UserSyncManager;

public class ModePickerFragment extends MoreBaseFragment {

    /**
     * With minRate these map the rate linearly onto slider progress 0 to 100, so one step is 1.5 /
     * 100 = 0.015 of rate.
     */
    public final float maxRate = 2F;
    public final float minRate = 0.5f;
    public final float rateRange = maxRate - minRate;
    public GameResultCallback audioPlayer;

    public ModePickerFragment() {}

    /**
     * The listeners capture mode, rateTV and seekBar, so each section updates only its own label
     * and stored rate; nothing is bound when the fragment has no context.
     */
    public final void bindSpeedControl(View v, final int mode) {
        if (getContext() != null) {
            setupHeader(31);
            // The stored rate is capped at maxRate so progress never exceeds 100; mode 2 reads
            // getZoomX, any other mode getZoomY.
            float rate = Math.min((mode == 2 ? prefs.getZoomX() : prefs.getZoomY()), 2F);

            TextView topTV = v.findViewById(ViewIds.speedTitleText);
            TextView bottomTV = v.findViewById(ViewIds.speedDescriptionText);
            final TextView rateTV = v.findViewById(ViewIds.playbackRateText);
            final SeekBar seekBar = v.findViewById(ViewIds.playbackRateSeekBar);
            LinearLayout actionArea = v.findViewById(ViewIds.playbackRateReset);

            topTV.setText(getResources().getString((mode == 2 ? ResourceIds2.wordsSpeedTitle : ResourceIds2.phrasesSpeedTitle)));
            bottomTV.setText(getResources().getString((mode == 2 ? ResourceIds2.wordsSpeedDescription : ResourceIds2.phrasesSpeedDescription)));
            rateTV.setText(getResources().getString(ResourceIds2.playbackRateFormat, String.valueOf(AppUtils.roundFloat(rate, 1))));

            // Inverse of the listener mapping: a stored 1.25 gives (0.75 / 1.5) * 100 = 50, and
            // the cap makes 2.0 give exactly 100.
            int progress = Math.round(((rate - minRate) / rateRange) * 100f);

            seekBar.setMax(100);
            seekBar.setProgress(progress);
            seekBar.setThumb(ContextCompat.getDrawable(getContext(), ResourceIds.seekBarThumb));
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                // Only refreshes the label while dragging; nothing is stored or played until the
                // touch ends. Step 50 gives 0.5 * 1.5 + 0.5 = 1.25 before AppUtils.roundFloat.
                @Override
                public void onProgressChanged(SeekBar seekBar, int step, boolean fromUser) {
                    float rate = AppUtils.roundFloat(((float) step / 100f) * rateRange + minRate, 1);

                    rateTV.setText(getResources().getString(ResourceIds2.playbackRateFormat, String.valueOf(rate)));
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {}

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // Same mapping as the label, so the stored rate matches the text last shown;
                    // it is stored before the sample plays.
                    float playBack = AppUtils.roundFloat(((float) seekBar.getProgress() / 100f) * rateRange + minRate, 1);

                    applySpeedChange(mode, playBack);
                    startRandomPlayback(mode, playBack);

                    new InAppNotifier().removeDefaultNotification(getContext(), 48);
                }
            });
            new AlphaTouchListener(actionArea, true).setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
                @Override
                public boolean onTouched(View v) {
                    // 1.0 maps to (0.5 / 1.5) * 100 = 33.3, rounded to 33, and step 33 maps back
                    // to 0.995, so the label is set to 1.0 explicitly after setProgress has fired
                    // onProgressChanged.
                    int progress = Math.round(((1F - minRate) / rateRange) * 100f);

                    seekBar.setProgress(progress);
                    rateTV.setText(getResources().getString(ResourceIds2.playbackRateFormat, String.valueOf(1F)));

                    applySpeedChange(mode, 1F);
                    startRandomPlayback(mode, 1F);

                    return false;
                }
            });
        }
    }

    /**
     * Picks one random AudioID among presentations whose groups belong to LevelID 1, from the
     * words database for mode 2 and the phrases database otherwise, and plays it at speedRate. An
     * empty result plays nothing, and the cursor is closed either way.
     */
    public final void startRandomPlayback(final int modelState, final float speedRate) {
        if (getContext() != null) {
            String selectQuery = "Select AudioID from Presentations where PresentationID in (Select PresentationID from GroupRelations where GroupID in (Select GroupID from Groups where LevelID in (1))) order by random() limit 1";

            Cursor cursor = (modelState == 2 ? WordsDbHelper.getWordsInstance(getContext()) : PhrasesDatabase.getInstance(getContext())).query(selectQuery);

            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();

                    if (audioPlayer == null)
                        audioPlayer = new GameResultCallback(getContext());

                    audioPlayer.playAudio(modelState, cursor.getInt(0), speedRate);
                }

                cursor.close();
            }
        }
    }

    /**
     * Both sections upload under the same "sr" key and are told apart by modelState.
     */
    public final void applySpeedChange(final int modelState, final float speedRate) {
        if (modelState == 2)
            prefs.setZoomX(getContext(), speedRate);
        else
            prefs.setZoomY(getContext(), speedRate);

        new UserSyncManager().uploadSettingFor(getContext(), "sr", modelState, speedRate);
    }

    /**
     * Fired from onDestroy, after the audio player is released.
     */
    public interface OnDismissListener {
        void onRelease();
    }

    public OnDismissListener playbackListener;

    public void setPlaybackListener(OnDismissListener playbackListener) {
        this.playbackListener = playbackListener;
    }


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(ResourceIdsMain.fragmentPlaybackSpeed, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (audioPlayer != null)
            audioPlayer.release();

        if (playbackListener != null)
            playbackListener.onRelease();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The view must hold focus to receive key events; back is acted on at key release, and the
        // matching key-down is left unconsumed.
        if (getView() != null) {
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();
            getView().setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                    if (keyEvent.getAction() == KeyEvent.ACTION_UP) {
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            handleAction(31);

                            return true;
                        }
                    }

                    return false;
                }
            });
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The second argument picks which preference and which database each section uses.
        bindSpeedControl(view.findViewById(ViewIds.wordsSpeedSection), 2);
        bindSpeedControl(view.findViewById(ViewIds.phrasesSpeedSection), 3);
    }
}
