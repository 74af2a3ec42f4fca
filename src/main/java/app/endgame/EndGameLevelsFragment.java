/*
 * Runs the end-of-game levels screen: it shows how many words or phrases are available and a
 * highlighted pointer hint, and offers touch targets to continue, try again, close or toggle the
 * remove checkbox. The back key, the close button, a left swipe and any EditSlot event with slot
 * index 4 all end in exitLevels. That method sets the inherited game ids and asks the host
 * wpActivity to open another screen. Tapping the content instead syncs progress and finishes the
 * activity. The fragment listens on the default EventBus only between onStart and onStop.
 */
package app.endgame;

import achievements.AlphaTouchListener;
import achievements.ScreenTracker;

import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.game.WordGameFragment;
import app.progress.ProgressSyncTask;
import app.games.model.RangeInfo;
import app.model3.EditSlot;
import app.resources.ColorRes;
import app.resources.ResourceIds;
import app.resources.ResourceIds2;
import app.resources.ResourceIdsMain;
import app.resources.ViewIds;

import com.norvotix.activities.baseGames.wpActivity;
import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;
import com.norvotix.widgets.textview.TextViewCustom;

import java.util.ArrayList;

import org.greenrobot.eventbus.ThreadMode;

public class EndGameLevelsFragment extends WordGameFragment {
    private View rootView;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(ResourceIdsMain.endGameLevels, container, false);
    }

    /**
     * Delivered on the main thread, where exitLevels calls into the activity. The try-again button
     * posts an EditSlot with slot index 4, so while registered this fragment receives its own post
     * and exits through here.
     */
    @org.greenrobot.eventbus.Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(EditSlot event) {
        if (event != null && event.getSlotIndex() == 4) {
            exitLevels();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        new ScreenTracker().logScreenView(getActivity(), "screen_end_game_levels");

        // getView() is null when no view exists. Focus is requested so the key listener below can
        // receive the back key.
        if (getView() != null) {
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();
            getView().setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Acting only on ACTION_UP means one back press triggers one exit, not one for
                    // the down event and another for the up event.
                    if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                        exitLevels();
                        return true;
                    }
                    return false;
                }
            });
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();

        // EventBus rejects a second registration of the same subscriber, so the check keeps a
        // repeated onStart from failing.
        if (!org.greenrobot.eventbus.EventBus.getDefault().isRegistered(this)) {
            org.greenrobot.eventbus.EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Pairs with onStart: while the fragment is stopped, EditSlot events no longer reach
        // onMessageEvent.
        org.greenrobot.eventbus.EventBus.getDefault().unregister(this);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        rootView = view;

        LinearLayout llContent = view.findViewById(ViewIds.contentLayout);
        TextView tvTitle = view.findViewById(ViewIds.titleText);
        TextViewCustom tvPointer = view.findViewById(ViewIds.pointerText);

        LinearLayout llRemoveContent = view.findViewById(ViewIds.removeContentLayout);
        CheckBox chbRemove = view.findViewById(ViewIds.removeCheckBox);
        LinearLayout llClose = view.findViewById(ViewIds.closeLayout);
        ImageView llPointer = view.findViewById(ViewIds.pointerImage);
        LinearLayout llTryAgain = view.findViewById(ViewIds.tryAgainLayout);

        // An appId of 2 selects the words count and title. Any other value uses phrases.
        int availableResource = AppPreferences.getAvailableResource(getContext(), appId == 2 ? "words" : "phrases");
        // The count is passed as a string argument to the title format, so 120 available words
        // fills the words title with "120".
        tvTitle.setText(getResources().getString(appId == 2 ? ResourceIds2.endGameWordsTitle : ResourceIds2.endGamePhrasesTitle, String.valueOf(availableResource)));

        String colorString = getResources().getString(ColorRes.pointerHighlight);
        // The pointer text is HTML: the plain hint, a line break, then the highlight string inside
        // a font tag coloured with the resource colour string.
        tvPointer.setTextHtml(getResources().getString(ResourceIds2.endGamePointer) + "<br><font color='" +
                colorString + "'>" + getResources().getString(ResourceIds2.endGamePointerHighlight) + "</font>");

        llPointer.setBackgroundResource(ResourceIds.pointerBackground);

        // Tapping the content is the only path here that finishes the activity instead of calling
        // exitLevels.
        new AlphaTouchListener(llContent, true).setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
            @Override
            public boolean onTouched(View view) {
                // The sync task gets its own copy of the game results, so later changes to the list
                // don't reach it.
                ProgressSyncTask progressSyncTask = new ProgressSyncTask(getActivity(), AppUtils.getStoredLanguageId(getContext()), new ArrayList<>(((wpActivity) activityRef.get()).getGameResultAll()), gameType);
                progressSyncTask.execute();

                ((wpActivity) activityRef.get()).finishWithAnimation();

                // The RangeInfo(3) event is posted half a second after the game closes, not at the
                // same moment.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        org.greenrobot.eventbus.EventBus.getDefault().post(new RangeInfo(3));
                    }
                }, 500);
                return false;
            }
        });

        new AlphaTouchListener(llTryAgain, true).setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
            @Override
            public boolean onTouched(View view) {
                // The event carries the current circleGameId. onMessageEvent then calls
                // exitLevels, which overwrites circleGameId after the event was built.
                org.greenrobot.eventbus.EventBus.getDefault().post(new EditSlot(circleGameId, 4));
                return false;
            }
        });

        // getContext() is null when the fragment is detached, and then the checkbox keeps its
        // default button drawable.
        if (getContext() != null) {
            chbRemove.setButtonDrawable(androidx.core.content.ContextCompat.getDrawable(getContext(), ResourceIds.checkBoxButton));
        }

        new AlphaTouchListener(llRemoveContent, true).setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
            @Override
            public boolean onTouched(View view) {
                // Tapping the row flips the checkbox and stores the negation of its new state, so
                // the preference is true when the box is unchecked and false when it is checked.
                chbRemove.setChecked(!chbRemove.isChecked());
                AppPreferences.setEndGameLevel(getContext(), !chbRemove.isChecked());
                return false;
            }
        });

        chbRemove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A CheckBox toggles itself before onClick runs, so this stores the same negated
                // value as the row handler.
                AppPreferences.setEndGameLevel(getContext(), !chbRemove.isChecked());
            }
        });

        new AlphaTouchListener(llClose, true).setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
            @Override
            public boolean onTouched(View view) {
                exitLevels();
                return false;
            }
        });

        rootView.setOnTouchListener(new SwipeDismissListener());
    }

    private void exitLevels() {
        // The id depends only on appId: 201 when appId is 2, otherwise 301. nextGameId gets the
        // same value, and both are set before the host activity opens the next screen.
        circleGameId = appId == 2 ? 201 : 301;
        nextGameId = circleGameId;

        ((wpActivity) activityRef.get()).openScreen(appId, 24, -1, 1, true);
    }

    // Dragging the screen to the left and releasing it dismisses the screen
    private class SwipeDismissListener implements View.OnTouchListener {
        /**
         * The difference between the view's x and the finger's raw x at ACTION_DOWN, so raw x plus
         * dragOffset is where the view would sit if it followed the finger.
         */
        private float dragOffset = 0f;
        /**
         * The view's screen x, read on the first event this listener ever handles. Every snap-back
         * animates to it.
         */
        private float originX = 0f;
        /**
         * The leftmost x reached during the current drag. A move changes the view only if it goes
         * past this value.
         */
        private float lastX = 0;
        /**
         * False only when the latest ACTION_MOVE moved the view further left. ACTION_UP uses it to
         * decide whether to dismiss.
         */
        private boolean stayed = false;
        private boolean originRead = false;

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            int eventaction = event.getAction();

            if (!originRead) {
                int[] location = new int[2];
                view.getLocationOnScreen(location);
                originX = location[0];
                originRead = true;
            }

            // Example: with the view at x 0 and the finger down at raw x 300, dragOffset is -300,
            // and moving to 250 gives newPos -50. On ACTION_DOWN this value uses the previous
            // drag's offset and is ignored.
            float newPos = event.getRawX() + dragOffset;

            switch (eventaction) {
                case MotionEvent.ACTION_DOWN:
                    lastX = view.getX();
                    stayed = true;
                    dragOffset = view.getX() - event.getRawX();
                    return true;

                case MotionEvent.ACTION_MOVE: {
                    // Only leftward movement past lastX moves the view. In the example, moving
                    // back to 260 gives -40, which is not below -50, so stayed becomes true and
                    // the view stays put.
                    if (newPos < lastX) {
                        stayed = false;
                        lastX = newPos;
                        rootView.animate().x(newPos).setDuration(0).start();
                    } else {
                        stayed = true;
                    }
                    break;
                }

                // When stayed is true, this case falls through to default and the view slides back
                // to originX.
                case MotionEvent.ACTION_UP:
                    if (!stayed) {
                        // Slides the root view to x -1000 over 500 ms while exitLevels opens the
                        // next screen.
                        rootView.animate().x(-1000f).setDuration(500).setInterpolator(new LinearInterpolator()).start();
                        exitLevels();
                        return true;
                    }
                default: {
                    rootView.animate().x(originX).setDuration(500).start();
                    return false;
                }
            }
            // Reached only after ACTION_MOVE.
            rootView.animate().x(originX).setDuration(500).start();
            return false;
        }
    }
}
