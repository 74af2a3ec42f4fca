/*
 * Supplies the four pages of the NPS pager: 0 is the score scale, 1 the continue or close choice,
 * 2 the comment page and 3 the result. Mark and comment text are fixed at construction, so
 * NpsFragment builds a new adapter after a configuration change to carry the current values into
 * fresh pages.
 */
package feedback;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.norvotix.fragments.nps.NpsCommentFragment;

public class FeedbackPagerAdapter extends FragmentStateAdapter {

    public final int initialMark;
    public final String feedback;

    public FeedbackPagerAdapter(@NonNull FragmentActivity fragmentActivity, int mark, String feedbackValue) {
        super(fragmentActivity);
        initialMark = mark;
        feedback = feedbackValue;
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        if (position == 1) {
            return new FeedbackChoiceFragment();
        } else if (position == 2) {
            NpsCommentFragment comment = new NpsCommentFragment();
            comment.setPendingText(feedback);
            return comment;
        } else if (position == 3) {
            return new ResultFragment();
        }

        // Any position other than 1 to 3 falls through to the scale page, preselected with the
        // mark, where -1 means none.
        ScaleFragment firstPage = new ScaleFragment();
        firstPage.setSelectedIndex(initialMark);

        return firstPage;

    }

    @Override
    public int getItemCount() {
        return 4;
    }
}
