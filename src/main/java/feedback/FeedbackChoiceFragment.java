/*
 * Second page of the feedback pager. It inflates the choice layout and wires its two buttons to
 * post FeedbackEvent codes on the default EventBus, which NpsFragment receives while it is
 * started. Continue posts code 3, which moves the pager to the comment page. Close posts code 6,
 * which finishes the host activity with the current mark as the result.
 */
package feedback;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import app.resources.ResourceIdsMain;
import app.resources.ViewIds;

import org.greenrobot.eventbus.EventBus;

public class FeedbackChoiceFragment extends Fragment {

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(ResourceIdsMain.fragmentFeedbackChoice, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        TextView feedbackContinueButton, feedbackCloseButton;

        feedbackContinueButton = view.findViewById(ViewIds.feedbackContinue);
        feedbackCloseButton = view.findViewById(ViewIds.feedbackClose);

        feedbackContinueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Code 3 also clears NpsFragment's feedbackGiven, so the action card stays
                // disabled until comment text arrives.
                EventBus.getDefault().post(new FeedbackEvent(3));
            }
        });

        feedbackCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventBus.getDefault().post(new FeedbackEvent(6));
            }
        });
    }

}
