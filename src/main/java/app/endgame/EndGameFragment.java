/*
 * Shows the screen that follows a game. The layout comes from the GameID argument, and the screen
 * has a close control and a share button that opens ShareDialogFragment with this fragment's ids
 * and theme. Arguments are read in onCreateView, so the branch in onViewCreated sees the same
 * gameId and fills either a themed topic header or a streak count with a strip of week days. The
 * fragment removes itself when the back key is released, when the close control is touched, or
 * when an EditSlot event with slot index 4 arrives while it is registered between onStart and
 * onStop. hostContext lives from onViewCreated to onDestroyView, and the late week callback checks
 * it before building the list.
 */
package app.endgame;

import achievements.AlphaTouchListener;
import achievements.ScreenTracker;
import app.dashboard2.TextItemAdapter;
import app.model3.EditSlot;
import app.progress.StudyTimeTracker;
import app.resources.AnimRes;
import app.resources.ColorRes;
import resources.DrawableIds;
import app.resources.ResourceIds;
import app.resources.ResourceIds2;
import app.resources.ResourceIdsMain;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import com.norvotix.utils.AppUtils;
import com.norvotix.utils.SpeedyLinearLayoutManager;
import com.norvotix.widgets.textview.TextViewCustom;
import com.google.firebase.perf.FirebasePerformance;
import com.google.firebase.perf.metrics.Trace;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class EndGameFragment extends Fragment {

    /**
     * These defaults hold only until onCreateView reads the arguments. With no arguments Bundle
     * they stay as written here, so gameId 30 still picks the streak layout, while appId and
     * colorTheme stay 0 instead of the argument defaults 2 and 1.
     */
    public int appId = 0;
    public int topicId = 0;
    public int subtopicId = 0;
    public int gameId = 30;
    public int colorTheme = 0;

    /**
     * Set to getContext() in onViewCreated and cleared in onDestroyView. The week callback reads
     * it through getHostContext, so a callback that arrives after the view is gone sees null and
     * builds nothing.
     */
    public Context hostContext;
    /**
     * Holds the content URI last stored by replaceShareUri, which deletes the old content through
     * the content resolver before keeping a new one.
     */
    public Uri shareUri;

    public EndGameFragment() {
    }

    /**
     * Deletes the currently held URI's content through the application content resolver and
     * swallows any exception. It then stores uri only when uri is non-null, so a null argument
     * deletes the old content but leaves the field unchanged. Nothing is deleted when the fragment
     * has no activity.
     */
    public final void replaceShareUri(@Nullable Uri uri) {
        if (getActivity() != null && shareUri != null) {
            try {
                getActivity().getApplicationContext().getContentResolver().delete(shareUri, null, null);
            } catch (Exception ignored) {}
        }

        if (uri != null) shareUri = uri;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Example: GameID 31 gives the plain layout, 30 or a missing key gives the streak layout,
        // and 29 or any other value gives the topic layout.
        int layout;

        if (getArguments() != null) {
            appId = getArguments().getInt("AppID", 2);
            topicId = getArguments().getInt("TopicID", 0);
            subtopicId = getArguments().getInt("SubtopicID", 0);
            gameId = getArguments().getInt("GameID", 30);
            colorTheme = getArguments().getInt("colorTheme", 1);
        }

        if (gameId == 31) {
            layout = ResourceIdsMain.endGamePlain;
        } else if (gameId == 30) {
            layout = ResourceIdsMain.endGameStreak;
        } else {
            layout = ResourceIdsMain.endGameTopic;
        }

        return inflater.inflate(layout, container, false);
    }

    @Override
    public void onDestroyView() {
        // Held share content is deleted before hostContext is cleared, so callbacks that arrive
        // after this point find no context.
        replaceShareUri(null);
        hostContext = null;
        super.onDestroyView();
    }

    /**
     * Delivered on the main thread only while registered between onStart and onStop. An EditSlot
     * whose slot index is 4 removes this fragment; a null event or any other index is ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(EditSlot manageSlot) {
        if (manageSlot != null && manageSlot.getSlotIndex() == 4) {
            removeSelf();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so returning from the share chooser logs the screen again.
        new ScreenTracker().logScreenView(getActivity(), "screen_end_game_share");

        if (getView() != null) {
            // The root view must be focusable in touch mode and hold focus, or the key listener
            // never receives the back key. Only ACTION_UP of back is handled and consumed by
            // returning true; other keys and actions return false.
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();
            getView().setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                    if (keyEvent.getAction() == KeyEvent.ACTION_UP) {
                        switch (keyCode) {
                            case KeyEvent.KEYCODE_BACK:
                                dismissFragment(EndGameFragment.this);
                                return true;
                        }
                    }
                    return false;
                }
            });
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();

        // EventBus throws if the same subscriber registers twice, so the check guards a repeated
        // onStart.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Pairs with the register in onStart, so events posted while the fragment is stopped do
        // not reach onMessageEvent.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle bundle) {
        // The performance trace covers all of the view setup, including the section binding, and
        // is stopped at the end even when there is no context.
        Trace trace = FirebasePerformance.startTrace("AdShare");
        super.onViewCreated(view, bundle);

        // hostContext is assigned inside the condition. With no context, no controls are wired and
        // no section is bound.
        if ((hostContext = getContext()) != null) {
            ImageView shareImage = view.findViewById(ResourceIds.closeButton);
            LinearLayout shareButton = view.findViewById(ResourceIds.shareButton);

            // Both touch callbacks return false after acting. The close control dismisses through
            // the static helper, which calls removeSelf.
            new AlphaTouchListener(shareImage, true).setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
                @Override
                public boolean onTouched(View v) {
                    dismissFragment(EndGameFragment.this);
                    return false;
                }
            });

            new AlphaTouchListener(shareButton, true).setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
                @Override
                public boolean onTouched(View v) {
                    // The dialog is shown through this fragment's child manager, so it belongs to
                    // this fragment. The ids and theme are copied into it before it is shown,
                    // because its layout choice reads them.
                    new ShareDialogFragment().showShareDialog(
                            getChildFragmentManager(),
                            getAppId(EndGameFragment.this),
                            getTopicId(EndGameFragment.this),
                            getSubtopicId(EndGameFragment.this),
                            getGameId(EndGameFragment.this),
                            getColorTheme(EndGameFragment.this)
                    );
                    return false;
                }
            });

            // 29: topic header, 30: weekly streak
            if (gameId == 29) {
                setupStatsView(view);
            } else if (gameId == 30) {
                setupRankingView(view);
            }
        }

        trace.stop();
    }

    /**
     * Maps colorTheme values 1 to 6 to their color resources. Any other value, including the field
     * default 0, falls back to themeColorOne.
     */
    private int getThemeColorRes() {
        switch (colorTheme) {
            case 1:
                return ColorRes.themeColorOne;
            case 2:
                return ColorRes.themeColorTwo;
            case 3:
                return ColorRes.themeColorThree;
            case 4:
                return ColorRes.themeColorFour;
            case 5:
                return ColorRes.themeColorFive;
            case 6:
                return ColorRes.themeColorSix;
        }
        return ColorRes.themeColorOne;
    }

    /**
     * Builds a drawable name from a prefix chosen by appId plus the topic number; for example,
     * appId 2 with topic 5 looks up d_words_top_5 through AppUtils. Any other appId, or a missing
     * context, gives defaultTopicIcon.
     */
    private int getTopIconRes(int topicId) {
        final Context context = getContext();

        if (context != null) {
            if (appId == 2) {
                return AppUtils.getDrawableIdOrDefault(context, "d_words_top_" + topicId);
            }

            if (appId == 3) {
                return AppUtils.getDrawableIdOrDefault(context, "d_ph_top_" + topicId);
            }
        }

        return DrawableIds.defaultTopicIcon;
    }

    private void setupStatsView(View rootView) {
        if (getContext() == null) {
            return;
        }

        final ConstraintLayout headerView = rootView.findViewById(ResourceIds.headerLayout);
        final ImageView topicIcon = rootView.findViewById(ResourceIds.topicIcon);
        final ImageView headerIcon = rootView.findViewById(ResourceIds.headerIcon);
        final TextViewCustom headerTitle = rootView.findViewById(ResourceIds.headerTitle);
        final int colorTheme = getThemeColorRes();

        // The same theme color fills the header background and tints the header icon's drawable.
        // The title is formatted with element [1] of the names AppUtils returns for the current
        // language, plus a fixed color string.
        headerView.setBackgroundColor(ContextCompat.getColor(getContext(), colorTheme));
        topicIcon.setImageResource(getTopIconRes(topicId));
        headerIcon.setBackground(ContextCompat.getDrawable(getContext(), DrawableIds.headerIconBackground));
        AppUtils.tintDrawable(headerIcon.getDrawable(), ContextCompat.getColor(getContext(), colorTheme));

        headerTitle.setTextHtml(getResources().getString(
                ResourceIds2.topicShareTitle,
                AppUtils.getTopicAndSubtopicNames(getContext(), appId, topicId, subtopicId, AppUtils.getLanguageId(getContext()))[1],
                "#000000"
        ));
    }

    @SuppressLint("SetTextI18n")
    private void setupRankingView(View rootView) {
        final RecyclerView rv = rootView.findViewById(ResourceIds.streakDaysList);
        TextView header = rootView.findViewById(ResourceIds.headerTitle);
        TextView counter = rootView.findViewById(ResourceIds.streakCounter);
        TextView counterLabel = rootView.findViewById(ResourceIds.streakCounterLabel);

        rv.setLayoutManager(new SpeedyLinearLayoutManager(hostContext, RecyclerView.HORIZONTAL, false));
        StudyTimeTracker tracker = new StudyTimeTracker();
        int[] streakInfo = tracker.getStreak(hostContext, AppUtils.getStoredLanguageId(hostContext));
        // The streak is element [1] of the array getStreak returns for the stored language id.
        int streak = streakInfo[1];

        header.setText(getResources().getString(ResourceIds2.streakHeader, String.valueOf(streak)));
        counter.setText(String.valueOf(streak));
        // Example: a streak of 1 picks the singular label, while 0 or 2 pick the plural one; the
        // same number also fills the header and the counter.
        counterLabel.setText(getResources().getString(streak == 1 ? ResourceIds2.streakDaysSingular : ResourceIds2.streakDaysPlural, String.valueOf(streak)));

        // Item width depends on the list's measured width, so the week data loads only after the
        // first layout pass. The listener removes itself so it runs once.
        rv.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                rv.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                // Splits the width into seven slots with integer division; for example, 700 px
                // gives 100 px per item and 703 px also gives 100.
                int userItemWidth = rv.getMeasuredWidth() / 7;

                StudyTimeTracker tracker = new StudyTimeTracker();
                tracker.setListener(new StudyTimeTracker.DurationListener() {
                    @Override
                    public void onDurationsLoaded(ArrayList weekLabelList) {
                        // The callback may arrive after onDestroyView; hostContext is null then,
                        // and no adapter is built.
                        if (getHostContext(EndGameFragment.this) != null) {
                            TextItemAdapter adapter = new TextItemAdapter(
                                    getHostContext(EndGameFragment.this),
                                    weekLabelList,
                                    userItemWidth,
                                    false,
                                    false
                            );

                            rv.setAdapter(adapter);
                            // Freezes layout and scrolling of the strip once the week items are
                            // set.
                            rv.suppressLayout(true);
                        }
                    }
                });
                tracker.loadWeek(getHostContext(EndGameFragment.this));
            }
        });
    }

    /**
     * Static accessors read the public fields of the fragment passed in; the anonymous listeners
     * above call them with EndGameFragment.this.
     */
    public static int getAppId(EndGameFragment fragment) {
        return fragment.appId;
    }

    public static int getTopicId(EndGameFragment fragment) {
        return fragment.topicId;
    }

    public static int getSubtopicId(EndGameFragment fragment) {
        return fragment.subtopicId;
    }

    public static int getColorTheme(EndGameFragment fragment) {
        return fragment.colorTheme;
    }

    public static int getGameId(EndGameFragment fragment) {
        return fragment.gameId;
    }

    public static Context getHostContext(EndGameFragment fragment) {
        return fragment.hostContext;
    }

    /**
     * Called by the back key and close listeners; it only forwards to removeSelf.
     */
    public static void dismissFragment(EndGameFragment fragment) {
        fragment.removeSelf();
    }

    /**
     * Removes this fragment from the activity's support fragment manager, with enter and exit
     * animations. It does nothing when there is no activity, and any exception from the
     * transaction is swallowed.
     */
    private void removeSelf() {
        try {
            if (getActivity() != null) {
                FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                ft.setCustomAnimations(AnimRes.fragmentEnter, AnimRes.fragmentExit);
                ft.remove(EndGameFragment.this).commit();
            }
        } catch (Exception ignored) {}
    }
}
