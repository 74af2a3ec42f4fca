/*
 * Builds a centred column with a title and two tappable texts for the end of a lesson. Continue
 * hands over to the host's result dialog. Later and the back key both go through leave. Each
 * action does nothing unless the host activity is a wpActivity.
 */
package endgame;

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
import com.norvotix.activities.baseGames.wpActivity;
import resources.StringIds;
import com.norvotix.utils.AppUtils;

/**
 * Game-loop screen after a finished subtopic (screen 33): continue moves on to the next
 * unfinished lesson (the host picks it, shows its card and reloads the games); later, or back,
 * returns to the game selection (23).
 */
public class EndGameLessonFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout page = new LinearLayout(inflater.getContext());
        page.setOrientation(LinearLayout.VERTICAL);
        page.setGravity(Gravity.CENTER);
        AppUtils.addText(page, getString(StringIds.successfullyCompletedTitle), 26);
        TextView next = AppUtils.addText(page, getString(StringIds.continue_learning), 20);
        // setPadding takes pixels, so the gap around the text varies with screen density.
        next.setPadding(48, 64, 48, 24);
        // The handler returns false and leaves the touch's further handling to AlphaTouchListener.
        new AlphaTouchListener(next, true).setTouchListener(v -> {
            if (getActivity() instanceof wpActivity) ((wpActivity) getActivity()).showResultDialog();
            return false;
        });
        TextView later = AppUtils.addText(page, getString(StringIds.later), 20);
        later.setPadding(48, 24, 48, 24);
        new AlphaTouchListener(later, true).setTouchListener(v -> {
            leave();
            return false;
        });
        return page;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Logged on every resume, so returning to this screen counts as a new view.
        new ScreenTracker().logScreenView(getActivity(), "screen_end_game_lesson");
        if (getView() != null) {
            // The root needs focus, even in touch mode, to receive key events at all. Otherwise
            // the back key listener below never fires.
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();
            getView().setOnKeyListener((v, keyCode, event) -> {
                // Acting only on ACTION_UP runs leave once per press. Returning true consumes the
                // key, so the default back handling does not run as well.
                if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                    leave();
                    return true;
                }
                return false;
            });
        }
    }

    public void leave() {
        // Shared by the later button and the back key so both leave the same way.
        if (getActivity() instanceof wpActivity) ((wpActivity) getActivity()).openFragment(23, 1);
    }
}
