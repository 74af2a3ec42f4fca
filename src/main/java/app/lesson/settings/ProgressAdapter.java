/*
 * Turns the base adapter's TopicListener events into SelectionListener calls: checked states pass
 * through unchanged as scores, and of the expansion events only one case is forwarded.
 */
package app.lesson.settings;

import android.content.Context;
import android.view.View;

import java.util.ArrayList;

import app.lesson.ui.TopicAdapter;

/**
 * Topic list of the hands-free screen: reports selection scores and asks to scroll when the last
 * topic opens.
 */
public class ProgressAdapter extends TopicAdapter {

    public interface SelectionListener {
        void onTopicChanged(int position, int score);

        void onSubtopicChanged(int topicPosition, int subtopicPosition, int score);

        void onScrollToEnd();
    }

    public ProgressAdapter(Context context, int mode, ArrayList topics) {
        super(context, mode, topics);
    }

    /**
     * Replaces any topic listener set before; the given listener must not be null, because each
     * callback calls it without a check.
     */
    public void setListener(final SelectionListener listener) {
        setTopicListener(new TopicListener() {
            @Override
            public void onTopicChecked(int position, int state) {
                listener.onTopicChanged(position, state);
            }

            @Override
            public void onSubtopicChecked(int position, int subposition, int state) {
                listener.onSubtopicChanged(position, subposition, state);
            }

            @Override
            public void onTopicExpanded(View view, int position, boolean expanded) {
                // Only expanding the last row asks for a scroll: with 5 topics only position 4
                // opening does, and collapsing or expanding any other row is ignored.
                if (expanded && position == getItemCount() - 1) listener.onScrollToEnd();
            }
        });
    }
}
