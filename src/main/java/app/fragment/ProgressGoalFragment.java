/*
 * Lets the user pick a numeric goal on a slider and stores it. onViewCreated reads the saved goal
 * from AppPreferences under the "ir" setting. It then builds a SeekBar whose range runs from a
 * remote-config minimum to a rounded-up maximum. The goal is written back to AppPreferences and
 * UserSyncManager whenever a drag ends or the slider area is tapped. The SeekBar works in offsets
 * from min, so every conversion adds or subtracts min. dismiss is reached from the back button, or
 * from the hardware back key when openFromReview is false, and it calls any registered
 * DismissListener before AppUtils.replaceFragmentAnimated.
 */
package app.fragment;

import achievements.AlphaTouchListener;
import achievements.RemoteConfigReader;

import android.animation.ValueAnimator;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;

import app.games.model.RangeInfo;
import app.resources.ResourceIds;
import app.resources.ResourceIds2;
import app.resources.ResourceIdsMain;
import app.resources.ViewIds;
import app.sync.UserSyncManager;

public class ProgressGoalFragment extends Fragment
{
    public int subtopicId;
    public int appId;
    public int languageId;

    /**
     * Default used until onViewCreated loads the stored value; all the slider math treats it as an
     * absolute count, not a slider offset.
     */
    public int goal = 30;

    /**
     * Defaults to true and is overwritten from the "openFromReview" argument, which also defaults
     * to true; when false, the back key is intercepted and dismiss posts a RangeInfo event.
     */
    public boolean openFromReview = true;
    public ListenerHolder listenerHolder;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(ResourceIdsMain.fragmentProgressGoal, container, false);
    }

    public interface DismissListener
    {
        void onDismiss();
    }

    public static class ListenerHolder
    {
        public DismissListener listener;
    }

    /**
     * Creates the holder lazily so setDismissListener works on a fresh fragment; later calls
     * return the same instance.
     */
    public final ListenerHolder getOrCreateHolder()
    {
        if (listenerHolder != null)
        {
            return listenerHolder;
        }
        listenerHolder = new ListenerHolder();
        return listenerHolder;
    }

    public void setDismissListener(DismissListener dismissListener)
    {
        ListenerHolder holder = getOrCreateHolder();
        holder.listener = dismissListener;
    }

    /**
     * The listener runs first, before the fragment is passed to AppUtils.replaceFragmentAnimated;
     * with no holder or no listener that step is skipped.
     */
    public void dismiss()
    {
        if (listenerHolder != null && listenerHolder.listener != null)
        {
            listenerHolder.listener.onDismiss();
        }

        AppUtils.replaceFragmentAnimated(getActivity(), this);

        if (!openFromReview)
        {
            org.greenrobot.eventbus.EventBus.getDefault().post(new RangeInfo(7));
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // The view takes focus and catches the back key only when not opened from review;
        // otherwise back handling is left to the host.
        if (!openFromReview && getView() != null)
        {
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();
            getView().setOnKeyListener(new View.OnKeyListener()
            {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event)
                {
                    // Reacting only to ACTION_UP keeps one press from dismissing twice, since both
                    // the down and the up event reach this listener; returning true consumes the
                    // key.
                    if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK)
                    {
                        dismiss();
                        return true;
                    }
                    return false;
                }
            });
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState)
    {
        super.onViewCreated(v, savedInstanceState);

        // Without a context nothing is set up, leaving the layout with no texts or listeners.
        if (getContext() != null)
        {
            if (getArguments() != null)
            {
                // When arguments exist but a key is missing, appId falls back to 2, subtopicId to
                // 0 and openFromReview to true; with no arguments at all the fields keep their
                // current values.
                appId = getArguments().getInt("AppID", 2);
                subtopicId = getArguments().getInt("subtopicID");
                openFromReview = getArguments().getBoolean("openFromReview", true);
            }
            languageId = AppUtils.getStoredLanguageId(getContext());
            // The last argument is 1 for subtopic 3 and 2 otherwise; every save below passes the
            // same choice, so the value is read back from the same slot.
            goal = AppPreferences.getSettingValueForTimes(getContext(), languageId, appId, "ir", subtopicId == 3 ? 1 : 2);

            RemoteConfigReader remoteConfigReader = new RemoteConfigReader();
            final int min = remoteConfigReader.getReviewItemLimit(getContext());
            // Example: a stored goal of 150 gives a max of 200; with a remote minimum of 10 the
            // slider spans offsets 0 to 190 and starts at 140.
            final int max = roundUpToHundred(goal);

            View clBack = v.findViewById(ViewIds.backButton);
            TextView tvTitle = v.findViewById(ViewIds.titleText);
            TextView tvDescription = v.findViewById(ViewIds.descriptionText);
            TextView tvInfo = v.findViewById(ViewIds.infoText);

            final TextView tvBubble = v.findViewById(ViewIds.bubbleText);
            final TextView tvMin = v.findViewById(ViewIds.minText);
            final TextView tvMax = v.findViewById(ViewIds.maxText);
            final SeekBar seekBar = v.findViewById(ViewIds.goalSeekBar);
            final LinearLayout clSlider = v.findViewById(ViewIds.sliderLayout);

            tvTitle.setText(getResources().getString(appId == 2 ? ResourceIds2.goalTitleApp2 : ResourceIds2.goalTitle));
            tvDescription.setText(getResources().getString(subtopicId == 3 ? ResourceIds2.goalDescriptionSubtopic3 : ResourceIds2.goalDescription));
            tvInfo.setText(getResources().getString(appId == 2 ? ResourceIds2.goalInfoApp2 : ResourceIds2.goalInfo));
            tvMin.setText(getResources().getString(appId == 2 ? ResourceIds2.goalCountApp2 : ResourceIds2.goalCount, String.valueOf(min)));
            tvMax.setText(getResources().getString(appId == 2 ? ResourceIds2.goalCountApp2 : ResourceIds2.goalCount, String.valueOf(max)));


            tvBubble.setText(getResources().getString(appId == 2 ? ResourceIds2.goalCountApp2 : ResourceIds2.goalCount, String.valueOf(goal)));

            seekBar.setMax(max - min);
            // Progress is the goal's offset from min; a goal below min gives a negative value,
            // which SeekBar clamps to 0.
            seekBar.setProgress(goal - min);

            seekBar.setThumb(androidx.core.content.ContextCompat.getDrawable(getContext(), ResourceIds.seekBarThumb));
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                @Override
                public void onProgressChanged(SeekBar seekBarBottom, int progress, boolean fromUser)
                {
                    // Only the bubble follows the drag; goal, the max label and storage change
                    // when the touch ends.
                    tvBubble.setText(getResources().getString(appId == 2 ? ResourceIds2.goalCountApp2 : ResourceIds2.goalCount, String.valueOf((progress + min))));
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBarBottom)
                {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBarBottom)
                {
                    int progress = seekBarBottom.getProgress();
                    // Converts the offset back to an absolute count, e.g. progress 140 with min 10
                    // gives 150.
                    goal = (progress + min);
                    int newMax = roundUpToHundred(goal);

                    tvMax.setText(getResources().getString(appId == 2 ? ResourceIds2.goalCountApp2 : ResourceIds2.goalCount, String.valueOf((newMax))));
                    tvBubble.setText(getResources().getString(appId == 2 ? ResourceIds2.goalCountApp2 : ResourceIds2.goalCount, String.valueOf((goal))));

                    // roundUpToHundred never returns less than a goal reachable on this slider, so
                    // animating the range down does not cut the thumb's progress.
                    animateMax(seekBarBottom, newMax - min);

                    // Saved locally and uploaded with the same key and slot as the read in
                    // onViewCreated.
                    AppPreferences.setSettingValue(getContext(), languageId, appId, "ir", subtopicId == 3 ? 1 : 2, goal);
                    new UserSyncManager().uploadSetting(getContext(), "ir", appId, subtopicId == 3 ? 1 : 2, goal);
                }
            });

            // Tapping the slider area resets the goal to the minimum
            new AlphaTouchListener(clSlider, true).setTouchListener(new AlphaTouchListener.AlphaTouchCallback()
            {
                @Override
                public boolean onTouched(View view)
                {
                    // The range is set at once rather than animated, and progress drops to 0, the
                    // offset of min; e.g. a min of 10 gives a max of 100 and offsets 0 to 90.
                    goal = min;
                    int newMax = roundUpToHundred(goal);

                    tvMax.setText(getResources().getString(appId == 2 ? ResourceIds2.goalCountApp2 : ResourceIds2.goalCount, String.valueOf((newMax))));
                    tvBubble.setText(getResources().getString(appId == 2 ? ResourceIds2.goalCountApp2 : ResourceIds2.goalCount, String.valueOf((goal))));

                    seekBar.setMax(newMax - min);
                    seekBar.setProgress(0);
                    animateProgress(seekBar, goal - min);

                    // Persisted the same way as after a drag.
                    AppPreferences.setSettingValue(getContext(), languageId, appId, "ir", subtopicId == 3 ? 1 : 2, goal);
                    new UserSyncManager().uploadSetting(getContext(), "ir", appId, subtopicId == 3 ? 1 : 2, goal);
                    return false;
                }
            });

            new AlphaTouchListener(clBack, true).setTouchListener(new AlphaTouchListener.AlphaTouchCallback()
            {
                @Override
                public boolean onTouched(View view)
                {
                    dismiss();
                    return false;
                }
            });
        }
    }

    // Slider maximum for the given goal
    private int roundUpToHundred(int value)
    {
        // Picks the next hundred with a margin of 10: 85 gives 100, 95 gives 200, 389 gives 400,
        // and anything from 390 up gives 500.
        if (value < 90)
        {
            return 100;
        }
        else if (value < 190)
        {
            return 200;
        }
        else if (value < 290)
        {
            return 300;
        }
        else if (value < 390)
        {
            return 400;
        }
        else
        {
            return 500;
        }
    }

    /**
     * Animates the SeekBar's max from its current value to newMax over 350 ms; newMax is an offset
     * range (the absolute max minus min), not a count.
     */
    private void animateMax(SeekBar seekBarBottom, int newMax)
    {
        ValueAnimator animator = ValueAnimator.ofInt(seekBarBottom.getMax(), newMax);

        animator.setDuration(350);

        animator.setInterpolator(new AccelerateDecelerateInterpolator());

        animator.start();

        // The listener is attached right after start(); on each frame it writes the interpolated
        // value into setMax.
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
        {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator)
            {
                int animatedValue = (int) valueAnimator.getAnimatedValue();
                seekBarBottom.setMax(animatedValue);
            }
        });
    }

    /**
     * Same pattern as animateMax, but it moves the progress from its current value to newProgress.
     */
    private void animateProgress(SeekBar seekBarBottom, int newProgress)
    {
        ValueAnimator animator = ValueAnimator.ofInt(seekBarBottom.getProgress(), newProgress);

        animator.setDuration(350);

        animator.setInterpolator(new AccelerateDecelerateInterpolator());

        animator.start();

        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
        {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator)
            {
                int animatedValue = (int) valueAnimator.getAnimatedValue();
                seekBarBottom.setProgress(animatedValue);
            }
        });
    }
}
