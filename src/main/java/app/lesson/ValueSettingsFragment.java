/*
 * Screen with a slider for one integer setting whose current value and minimum come from the
 * remote-config GameSettings (buttonHeight and buttonWidth). The SeekBar range is offset by the
 * minimum, so value = min + progress and the bar's max is roundToBucket(value) - min. When the
 * thumb is released the bucket is recomputed, the max is animated, and the value is saved locally
 * under key "ir" for the stored language and uploaded through UserSyncManager. The reset button
 * does the same with the minimum. Both the back button and the back key call closeFragment, which
 * notifies an optional DismissListener before the fragment is replaced.
 */
package app.lesson;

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
import androidx.fragment.app.Fragment;

import achievements.AlphaTouchListener;
import achievements.RemoteConfigReader;
import app.resources.ResourceIds;
import app.resources.ResourceIds2;
import app.resources.ResourceIdsMain;
import app.resources.ViewIds;
import app.sync.UserSyncManager;
import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;
import app.games.model.GameSettings;

public class ValueSettingsFragment extends Fragment {

    /**
     * currentValue keeps its default of 30 only until onViewCreated overwrites it from the remote
     * config.
     */
    public int languageId, currentValue = 30;
    /**
     * Stays null until getListenerHolder or setDismissListener creates it.
     */
    public ListenerHolder listenerHolder;

    // rounds the value up to the slider maximum that fits it
    private int roundToBucket(int value) {
        // Each threshold sits 10 below a hundred, so 85 gives 100, 90 gives 200 and 195 gives 300;
        // everything from 390 upward, including values over 500, gives 500.
        if (value < 90) return 100;
        else if (value < 190) return 200;
        else if (value < 290) return 300;
        else if (value < 390) return 400;
        else return 500;
    }
    /**
     * Steps the bar's max from its current value to newMax over 350 ms, setting it on every
     * animation frame.
     */
    private void animateMax(SeekBar seekBar, int newMax) {
        ValueAnimator animator = ValueAnimator.ofInt(seekBar.getMax(), newMax);
        animator.setDuration(350);
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.start();
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                int val = (int) valueAnimator.getAnimatedValue();
                seekBar.setMax(val);
            }
        });
    }

    /**
     * Same easing and duration as animateMax, applied to the progress instead.
     */
    private void animateProgress(SeekBar seekBar, int newProgress) {
        ValueAnimator animator = ValueAnimator.ofInt(seekBar.getProgress(), newProgress);
        animator.setDuration(350);
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.start();
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                int val = (int) valueAnimator.getAnimatedValue();
                seekBar.setProgress(val);
            }
        });
    }


    /**
     * Creates the holder on first use and reuses it afterwards.
     */
    public final ListenerHolder getListenerHolder() {
        if (listenerHolder != null) return listenerHolder;
        else {
            listenerHolder = new ListenerHolder();
            return listenerHolder;
        }

    }

    /**
     * Called from closeFragment before the fragment is replaced.
     */
    public interface DismissListener {
        void onDismissed();
    }

    public static class ListenerHolder {
        public DismissListener listener;

        public static DismissListener getListener(ListenerHolder holder) {
            return holder.listener;
        }

        public static void setListener(ListenerHolder holder, DismissListener listener) {
            holder.listener = listener;
        }
    }


    /**
     * The listener, when one is set, runs before the replacement starts, so it still sees this
     * fragment attached.
     */
    public void closeFragment() {
        if (listenerHolder != null && ListenerHolder.getListener(listenerHolder) != null) {
            ListenerHolder.getListener(listenerHolder).onDismissed();
        }
        AppUtils.replaceFragmentAnimated(getActivity(), this);
    }

    public void setDismissListener(DismissListener listener) {
        ListenerHolder.setListener(getListenerHolder(), listener);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(ResourceIdsMain.fragment_value_settings, container, false);
    }


    @Override
    public void onResume() {
        super.onResume();
        if (getView() != null) {

            getView().setFocusableInTouchMode(true);
            getView().requestFocus();

            View.OnKeyListener keyListener = new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            closeFragment();
                            return true;
                        }
                    }
                    return false;
                }
            };

            getView().setOnKeyListener(keyListener);
        }
    }

    /**
     * Nothing is stored here, so after recreation the value is read again from the remote config
     * in onViewCreated.
     */
    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // With no context the view stays with its layout text and no listeners are attached.
        if (getContext() != null) {
            languageId = AppUtils.getStoredLanguageId(getContext());

            // For example, buttonHeight 150 and buttonWidth 20 give currentValue 150, min 20 and
            // maxValue 200, so the bar gets max 180 and progress 130.
            GameSettings settings = new RemoteConfigReader().getFavoriteLimits(getContext());
            currentValue = settings.buttonHeight;
            final int min = settings.buttonWidth;
            int maxValue = roundToBucket(currentValue);

            View btBack = view.findViewById(ViewIds.btBackText);

            TextView titleTextView = view.findViewById(ViewIds.tvTitle);
            TextView detailTextView = view.findViewById(ViewIds.tvDetails);
            TextView infoTextView = view.findViewById(ViewIds.tvInfo);
            TextView valueTextView = view.findViewById(ViewIds.tvValue);

            TextView minimumTextView = view.findViewById(ViewIds.tvMin);
            TextView maxTextView = view.findViewById(ViewIds.tvMax);
            SeekBar seekBar = view.findViewById(ViewIds.sbValue);
            LinearLayout btReset = view.findViewById(ViewIds.btReset);

            titleTextView.setText(getResources().getString(ResourceIds2.value_settings_title));
            detailTextView.setText(getResources().getString(ResourceIds2.value_settings_details));
            infoTextView.setText(getResources().getString(ResourceIds2.value_settings_info));

            minimumTextView.setText(getResources().getString(ResourceIds2.value_format, String.valueOf(min)));

            maxTextView.setText(getResources().getString(ResourceIds2.value_format, String.valueOf(maxValue)));
            valueTextView.setText(getResources().getString(ResourceIds2.value_format, String.valueOf(currentValue)));

            // The SeekBar always starts at 0, so the minimum is subtracted here and added back
            // wherever a value is shown or stored.
            seekBar.setMax(maxValue - min);
            seekBar.setProgress(currentValue - min);
            seekBar.setThumb(ContextCompat.getDrawable(getContext(), ResourceIds.seekbar_thumb));
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only the label follows the drag; currentValue, the bucket and storage change
                    // when the touch stops.
                    valueTextView.setText(getResources().getString(ResourceIds2.value_format, String.valueOf(progress + min)));
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    int progress = seekBar.getProgress();
                    currentValue = min + progress;

                    // This local shadows the outer maxValue: dragging to progress 180 with min 20
                    // gives value 200, bucket 300, and the bar's max animates from 180 to 280.
                    int maxValue = roundToBucket(currentValue);

                    maxTextView.setText(getResources().getString(ResourceIds2.value_format, String.valueOf(maxValue)));
                    valueTextView.setText(getResources().getString(ResourceIds2.value_format, String.valueOf(currentValue)));

                    animateMax(seekBar, maxValue - min);

                    // The value is stored for the current language, and the same value is uploaded
                    // under the same "ir" key.
                    AppPreferences.setSettingValueDefault(getContext(), languageId, "ir", currentValue);
                    new UserSyncManager().uploadSimpleSetting(getContext(), "ir", currentValue);
                }
            });

            new AlphaTouchListener(btReset, true).setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
                @Override
                public boolean onTouched(View v) {
                    // Reset with min 20 gives bucket 100, so the max is set to 80 at once without
                    // animation.
                    currentValue = min;
                    int maxValue = roundToBucket(currentValue);

                    maxTextView.setText(getResources().getString(ResourceIds2.value_format, String.valueOf(maxValue)));
                    valueTextView.setText(getResources().getString(ResourceIds2.value_format, String.valueOf(currentValue)));

                    seekBar.setMax(maxValue - min);
                    // Progress is set to 0 first; the animation then targets currentValue - min,
                    // which is also 0 after the reset.
                    seekBar.setProgress(0);
                    animateProgress(seekBar, currentValue - min);
                    AppPreferences.setSettingValueDefault(getContext(), languageId, "ir", currentValue);
                    new UserSyncManager().uploadSimpleSetting(getContext(), "ir", currentValue);
                    return false;
                }
            });

            new AlphaTouchListener(btBack, true).setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
                @Override
                public boolean onTouched(View v) {
                    closeFragment();
                    return false;
                }
            });
        }
    }
}
