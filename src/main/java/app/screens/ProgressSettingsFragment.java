/*
 * Settings screen made of slider rows, each editing one numeric limit between a minimum and an
 * adaptive maximum. onViewCreated reads the minimums from remote config and the current values
 * from preferences, and passes each to bindRow. The slider's upper end is the value rounded up to
 * a hundred band capped at 500, so releasing near the top widens the range. Releasing the slider
 * or tapping reset stores the value locally and uploads it through UserSyncManager. Every row
 * shares the single value field, which each handler sets and reads again at once. Destroying the
 * fragment notifies an optional OnCloseListener, and the back key goes to handleAction(32).
 */
package app.screens;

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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import app.games.model.GameSettings;
import app.resources.ResourceIds;
import app.resources.ResourceIds2;
import app.resources.ResourceIdsMain;
import app.resources.ViewIds;
import app.sync.UserSyncManager;

import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;

public class ProgressSettingsFragment extends MoreBaseFragment {

    /**
     * Optional close callback; when it is null, onDestroy notifies no one.
     */
    public OnCloseListener listener;

    /**
     * Scratch value shared by every row. It holds whichever row was bound or changed most
     * recently, so after onViewCreated it holds the last row's value.
     */
    public int value;

    /**
     * A value within 10 of the next hundred is pushed one band higher, leaving room to drag
     * upward. Examples: 85 gives 100, 95 gives 200, 189 gives 200, 190 gives 300. Anything from
     * 390 up, and every value above 500, gives 500. Negative values give 100.
     */
    public final int roundUpToHundred(int value) {
        if (value < 90) {
            return 100;
        } else if (value < 190) {
            return 200;
        } else if (value < 290) {
            return 300;
        } else if (value < 390) {
            return 400;
        }

        return 500;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(ResourceIdsMain.fragmentProgressSettings, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The listener is told only when the fragment still has a context and a listener was set.
        if (getContext() != null && listener != null) {
            listener.onClose();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getView() != null) {
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();

            getView().setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                        handleAction(32);
                        return true;
                    }
                    return false;
                }
            });
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (getContext() != null) {
            // Uses the same screen number, 32, as the back handler below.
            setupHeader(32);
            int langId = AppUtils.getStoredLanguageId(getContext());
            GameSettings gameSettings = new RemoteConfigReader().getFavoriteLimits(getContext());

            LinearLayout llContainer = view.findViewById(ViewIds.settingsContainer);
            // The first row, child 0, uses level 0. Its minimum and start value both come from the
            // GameSettings read from remote config, not from preferences.
            bindRow(langId, 0, 0, llContainer.getChildAt(0), gameSettings.fontSize,
                    gameSettings.buttonHeight, ResourceIds2.favoritesLimitTitle,
                    ResourceIds2.favoritesLimitSubtitle, ResourceIds2.favoritesLimitValue);

            // Rows are bound at children 0, 2, 3, 5 and 6; children 1 and 4 are left untouched.
            // Children 2 and 3 use game 2 at levels 1 and 2, and children 5 and 6 use game 3 at
            // levels 1 and 2. All four take their minimum from the review item limit and read
            // their stored "ir" value for their own game and level.
            bindRow(langId, 2, 1, llContainer.getChildAt(2), new RemoteConfigReader().getReviewItemLimit(getContext()),
                    AppPreferences.getSettingValueForTimes(getContext(), langId,
                            2, "ir", 1),
                    ResourceIds2.repeatLevelOneTitle, ResourceIds2.reviewLimitSubtitle,
                    ResourceIds2.reviewLimitValue);

            bindRow(langId, 2, 2, llContainer.getChildAt(3), new RemoteConfigReader().getReviewItemLimit(getContext()),
                    AppPreferences.getSettingValueForTimes(getContext(), langId,
                            2, "ir", 2),
                    ResourceIds2.repeatLevelTwoTitle, ResourceIds2.reviewLimitSubtitle,
                    ResourceIds2.reviewLimitValue);

            bindRow(langId, 3, 1, llContainer.getChildAt(5), new RemoteConfigReader().getReviewItemLimit(getContext()),
                    AppPreferences.getSettingValueForTimes(getContext(), langId,
                            3, "ir", 1),
                    ResourceIds2.repeatLevelOneTitle, ResourceIds2.exploreLimitSubtitle,
                    ResourceIds2.exploreLimitValue);

            bindRow(langId, 3, 2, llContainer.getChildAt(6), new RemoteConfigReader().getReviewItemLimit(getContext()),
                    AppPreferences.getSettingValueForTimes(getContext(), langId,
                            3, "ir", 2),
                    ResourceIds2.repeatLevelTwoTitle, ResourceIds2.exploreLimitSubtitle,
                    ResourceIds2.exploreLimitValue);
        }
    }

    /**
     * maxTitle is a format string filled with one number and used for the minimum, maximum and
     * current labels. The seek bar works in offsets from min, so progress 0 means min. Example:
     * min 20 and value 150 give max 200, a bar max of 180 and progress 130, with labels reading
     * 20, 200 and 150. Nothing is bound when the context or the row view is null.
     */
    public final void bindRow(final int languageId, final int gameId, final int level, final View rootView, final int min, int value, final int title, final int subtitle, final int maxTitle) {
        if (getContext() != null && rootView != null) {
            TextView txtTitle = rootView.findViewById(ViewIds.settingTitle);
            TextView txtSubtitle = rootView.findViewById(ViewIds.settingSubtitle);
            final TextView txtValue = rootView.findViewById(ViewIds.settingValue);
            TextView txtMin = rootView.findViewById(ViewIds.settingMinValue);
            final TextView txtMax = rootView.findViewById(ViewIds.settingMaxValue);
            final SeekBar seekBar = rootView.findViewById(ViewIds.settingSeekBar);
            final LinearLayout llReset = rootView.findViewById(ViewIds.settingReset);

            ProgressSettingsFragment.this.value = value;
            final int max = roundUpToHundred(value);

            txtTitle.setText(getResources().getString(title));
            txtSubtitle.setText(getResources().getString(subtitle));
            txtMin.setText(getResources().getString(maxTitle, String.valueOf(min)));
            txtMax.setText(getResources().getString(maxTitle, String.valueOf(max)));
            txtValue.setText(getResources().getString(maxTitle, String.valueOf(ProgressSettingsFragment.this.value)));

            seekBar.setMax(max - min);
            seekBar.setProgress(ProgressSettingsFragment.this.value - min);
            seekBar.setThumb(ContextCompat.getDrawable(getContext(), ResourceIds.seekBarThumb));

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only the label follows the drag; nothing is stored until the finger lifts.
                    txtValue.setText(getResources().getString(maxTitle, String.valueOf(min + progress)));
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    int progress = seekBar.getProgress();
                    // On release the value becomes min plus progress, and the maximum is
                    // recomputed from it. Example: with min 20 and max 200, dragging to the end
                    // gives progress 180 and value 200, so the max becomes 300 and the bar range
                    // animates to 280. Dropping at progress 40 gives value 60 and max 100, and the
                    // bar shrinks to 80.
                    setValue(ProgressSettingsFragment.this, min + progress);
                    final int max = computeMax(ProgressSettingsFragment.this, getValue(ProgressSettingsFragment.this));

                    txtMax.setText(getResources().getString(maxTitle, String.valueOf(max)));
                    txtValue.setText(getResources().getString(maxTitle, String.valueOf(getValue(ProgressSettingsFragment.this))));

                    animateMaxInto(ProgressSettingsFragment.this, seekBar, max - min);

                    // Level 0 is the single default setting, stored and uploaded without a game
                    // id. Other levels are stored and uploaded per game and level.
                    if (level == 0) {
                        AppPreferences.setSettingValueDefault(getContext(), languageId, "ir",
                                getValue(ProgressSettingsFragment.this));

                        new UserSyncManager().uploadSimpleSetting(getContext(), "ir",
                                getValue(ProgressSettingsFragment.this));
                    } else {
                        AppPreferences.setSettingValue(getContext(), languageId, gameId, "ir",
                                level, getValue(ProgressSettingsFragment.this));

                        new UserSyncManager().uploadSetting(getContext(), "ir", gameId, level,
                                getValue(ProgressSettingsFragment.this));
                    }
                }
            });

            new AlphaTouchListener(llReset, true).setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
                @Override
                public boolean onTouched(View view) {
                    // Reset sets the value back to the minimum and recomputes the maximum from it.
                    // Example: min 20 gives max 100 and a bar max of 80.
                    setValue(ProgressSettingsFragment.this, min);
                    final int max = computeMax(ProgressSettingsFragment.this, getValue(ProgressSettingsFragment.this));

                    txtMax.setText(getResources().getString(maxTitle, String.valueOf(max)));
                    txtValue.setText(getResources().getString(maxTitle, String.valueOf(getValue(ProgressSettingsFragment.this))));

                    // Here the max is set directly rather than animated. Progress goes to 0, which
                    // is already value minus min after a reset.
                    seekBar.setMax(max - min);
                    seekBar.setProgress(0);
                    animateProgressInto(ProgressSettingsFragment.this, seekBar, getValue(ProgressSettingsFragment.this) - min);

                    if (level == 0) {
                        AppPreferences.setSettingValueDefault(getContext(), languageId, "ir",
                                getValue(ProgressSettingsFragment.this));

                        new UserSyncManager().uploadSimpleSetting(getContext(), "ir",
                                getValue(ProgressSettingsFragment.this));
                    } else {
                        AppPreferences.setSettingValue(getContext(), languageId, gameId, "ir",
                                level, getValue(ProgressSettingsFragment.this));

                        new UserSyncManager().uploadSetting(getContext(), "ir", gameId, level,
                                getValue(ProgressSettingsFragment.this));
                    }

                    return false;
                }
            });
        }
    }

    public void setListener(OnCloseListener listener) {
        this.listener = listener;
    }

    public interface OnCloseListener {
        void onClose();
    }

    /**
     * The static accessors below let the anonymous listeners read and write the shared value and
     * reach the instance helpers through the captured fragment.
     */
    public static int getValue(ProgressSettingsFragment progressSettingsFragment) {
        return progressSettingsFragment.value;
    }

    public static void setValue(ProgressSettingsFragment progressSettingsFragment, int value) {
        progressSettingsFragment.value = value;
    }

    public static int computeMax(ProgressSettingsFragment progressSettingsFragment, int value) {
        return progressSettingsFragment.roundUpToHundred(value);
    }

    public static void animateMaxInto(ProgressSettingsFragment progressSettingsFragment, SeekBar seekBar, int max) {
        progressSettingsFragment.animateMax(seekBar, max);
    }

    public static void animateProgressInto(ProgressSettingsFragment progressSettingsFragment, SeekBar seekBar, int progress) {
        progressSettingsFragment.animateProgress(seekBar, progress);
    }

    /**
     * Moves the bar's maximum from its current value to toValue over 350 ms, easing in and out,
     * and writes each animated int back with setMax.
     */
    public final void animateMax(final SeekBar seekBar, int toValue) {
        ValueAnimator elevationAnimator = ValueAnimator.ofInt(seekBar.getMax(), toValue);
        elevationAnimator.setDuration(350);
        elevationAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        elevationAnimator.start();

        elevationAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                seekBar.setMax((Integer) animator.getAnimatedValue());
            }
        });
    }

    /**
     * Same easing and 350 ms length as animateMax, but it moves the progress instead of the
     * maximum.
     */
    public final void animateProgress(final SeekBar seekBar, int toValue) {
        ValueAnimator elevationAnimator = ValueAnimator.ofInt(seekBar.getProgress(), toValue);
        elevationAnimator.setDuration(350);
        elevationAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        elevationAnimator.start();

        elevationAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                seekBar.setProgress((Integer) animator.getAnimatedValue());
            }
        });
    }
}
