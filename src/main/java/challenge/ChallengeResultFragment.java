/*
 * Builds the result page in code on every view creation and reads the word, tries, counts and
 * countdown from a new ChallengeManager each time. Share opens the image dialog as a child
 * fragment. Both the close text and the back key lead to close(), which finishes only a wpActivity
 * host.
 */
package challenge;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import achievements.AlphaTouchListener;
import achievements.ScreenTracker;
import app.resources.ResourceIds2;
import com.norvotix.activities.baseGames.wpActivity;
import com.norvotix.utils.AppUtils;
import resources.StringIds;

/**
 * Results of the daily challenge (game type 13): the day's word, the tries used (or the loss),
 * the played/guessed/in-a-row counts and the time until the next challenge, with share and close.
 */
public class ChallengeResultFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = inflater.getContext();
        LinearLayout page = new LinearLayout(context);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setGravity(Gravity.CENTER);
        ChallengeManager manager = new ChallengeManager();
        String word = manager.getLastWord(context);
        if (word != null) AppUtils.addText(page, word.toUpperCase(), 36);
        // 0 tries means the word was not found within six.
        int tries = manager.getAttemptCount(context);
        // A count of 4 shows "4/6".
        AppUtils.addText(page, tries == 0 ? "X/6" : tries + "/6", 28);
        // The three counts are shown in order 0, 1 and 2, each put into its own format string.
        int[] stats = manager.getTodayStats(context);
        AppUtils.addText(page, AppUtils.toSpanned(getString(ResourceIds2.CHALLENGE_CORRECT, String.valueOf(stats[0]))), 18);
        AppUtils.addText(page, AppUtils.toSpanned(getString(ResourceIds2.CHALLENGE_INCORRECT, String.valueOf(stats[1]))), 18);
        AppUtils.addText(page, AppUtils.toSpanned(getString(ResourceIds2.CHALLENGE_EFFECT, String.valueOf(stats[2]))), 18);
        String[] time = manager.getTimeUntilNext();
        // The "<br>" only becomes a line break because the joined text goes through toSpanned as
        // HTML.
        AppUtils.addText(page, AppUtils.toSpanned(getString(ResourceIds2.CHALLENGE_ENDS_IN) + "<br>" + getString(ResourceIds2.CHALLENGE_TIME_LEFT, time[0], time[1])), 18);
        TextView share = AppUtils.addText(page, getString(ResourceIds2.CHALLENGE_SHARE), 20);
        // Top padding is larger than on the close text, which keeps the two actions apart.
        share.setPadding(48, 48, 48, 24);
        new AlphaTouchListener(share, true).setTouchListener(v -> {
            new ShareImageDialog().show(getChildFragmentManager());
            return false;
        });
        TextView close = AppUtils.addText(page, getString(StringIds.continueButton), 20);
        close.setPadding(48, 24, 48, 24);
        new AlphaTouchListener(close, true).setTouchListener(v -> {
            close();
            return false;
        });
        return page;
    }

    @Override
    public void onResume() {
        super.onResume();
        new ScreenTracker().logScreenView(getActivity(), "screen_challenge_result");
        // There is no view when creation failed. Focusable-in-touch-mode plus requestFocus lets
        // this view receive the back key.
        if (getView() != null) {
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();
            getView().setOnKeyListener((v, keyCode, event) -> {
                // Reacting only to ACTION_UP closes once per press. Returning true consumes the
                // key, so the activity's own back handling does not also run.
                if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                    close();
                    return true;
                }
                return false;
            });
        }
    }

    public void close() {
        // Any other host is left open.
        if (getActivity() instanceof wpActivity) ((wpActivity) getActivity()).finishWithAnimation();
    }
}
