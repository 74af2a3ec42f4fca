/*
 * Shows end-of-lesson results read from PhraseRepository as a three-value array, saves the earned
 * amounts through EarningsStore, and posts a NavigationEvent once the views are bound. Separately,
 * onStart tells a BaseAuthActivity host that the lesson ended, once per instance. The continue
 * button and the back key both close the host activity with finishWithAnimation.
 */
package app.games.screens;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.game.screen.BaseGameFragment;
import app.progress.EarningsStore;
import app.resources.ResourceIds;
import app.resources.ResourceIds2;
import app.resources.ResourceIdsMain;
import app.resources.ViewIds;

import com.norvotix.activities.BaseAuthActivity;
import com.norvotix.activities.baseGames.wpActivity;

import events2.NavigationEvent;

import app.phrases.PhraseRepository;

import achievements.AlphaTouchListener;

public class ResultsFragment extends BaseGameFragment {

    /**
     * Back here closes the activity instead of advancing to a next game as the other screens do.
     */
    private boolean handleKeyEvent(View view, int keyCode, KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
            returnToMenu();
            return true;
        }
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(ResourceIdsMain.fragmentResults, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getView() != null) {
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();
            getView().setOnKeyListener((view, keyCode, event) -> handleKeyEvent(view, keyCode, event));
        }
    }

    /**
     * A plain field, so a newly created instance starts at false and logs the end of the lesson
     * again.
     */
    private boolean lessonEndLogged;

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, but the end-of-lesson log fires only once per fragment instance.
        if (!lessonEndLogged) {
            lessonEndLogged = true;
            notifyHostActivity();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bindViews(view);
        // Posted after bindViews, so results are already shown and saved when subscribers react.
        org.greenrobot.eventbus.EventBus.getDefault().post(new NavigationEvent(987));
    }

    private static void onContinueClicked(ResultsFragment fragment) {
        fragment.returnToMenu();
    }

    public final void returnToMenu() {
        // Does nothing when the activity is gone; the held activity must be a wpActivity.
        if (activityRef != null && activityRef.get() != null) {
            ((wpActivity) activityRef.get()).finishWithAnimation();
        }
    }

    public final void bindViews(View view) {
        ImageView imgResultMedal = view.findViewById(ViewIds.resultMedalImage);
        View layoutStarBonus = view.findViewById(ViewIds.starBonusLayout);
        TextView txtStarBonus = view.findViewById(ViewIds.starBonusText);
        TextView txtTitleResult = view.findViewById(ViewIds.resultTitleText);
        TextView txtResultPercent = view.findViewById(ViewIds.resultPercentText);
        View layoutTreeGrowthBonus = view.findViewById(ViewIds.treeGrowthBonusLayout);
        TextView txtTreeGrowthBonus = view.findViewById(ViewIds.treeGrowthBonusText);
        View btnContinue = view.findViewById(ViewIds.nextButton);

        // Index 0 feeds the star bonus, 1 the percent score and 2 the tree-growth bonus, as used
        // below.
        int[] results = PhraseRepository.getInstance(getContext()).getResults();

        // Only exactly 100 counts as perfect; e.g. 99 gets the normal medal and title.
        boolean perfectResult = results[1] == 100;
        imgResultMedal.setImageResource(perfectResult ? ResourceIds.medalPerfect : ResourceIds.medal);
        txtStarBonus.setText(String.valueOf(results[0]));
        txtTitleResult.setText(getResources().getString(perfectResult ? ResourceIds2.resultTitlePerfect : ResourceIds2.resultTitle));
        // The percent is shown with a sign appended, e.g. 85 becomes "85%".
        txtResultPercent.setText(results[1] + "%");
        txtTreeGrowthBonus.setText(String.valueOf(results[2]));

        // A bonus row is hidden when its value is 0 or less; e.g. results[0] of 0 removes the star
        // row even though its text was set to "0".
        layoutStarBonus.setVisibility(results[0] > 0 ? View.VISIBLE : View.GONE);
        layoutTreeGrowthBonus.setVisibility(results[2] > 0 ? View.VISIBLE : View.GONE);

        applyPercent(results[1]);

        EarningsStore earningsStore = new EarningsStore();
        // Runs each time the view is bound; the tree-growth value is passed before the star value.
        earningsStore.saveEarnings(getContext(), 2, results[2], results[0]);

        new AlphaTouchListener(btnContinue).setClickListener(
                view1 -> onContinueClicked(ResultsFragment.this)
        );
    }

    public final void applyPercent(int percent) {
    }

    public final void notifyHostActivity() {
        // Hosts that do not extend BaseAuthActivity, or a detached fragment, are skipped without
        // logging.
        if (getActivity() instanceof BaseAuthActivity) {
            ((BaseAuthActivity) getActivity()).logEndLesson();
        }
    }
}
