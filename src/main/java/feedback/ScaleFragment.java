/*
 * First pager page: it asks the score question and shows the labels 0 to 10 in a single-row grid.
 * Touches on the grid go through RecyclerClickListener. Each pressed or released index is posted
 * as FeedbackEvent code 1 and also updates the adapter's highlight, so NpsFragment learns the mark
 * and enables its action card. The close button slides the dialog down and then finishes the
 * activity without setting a result.
 */
package feedback;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.resources.ResourceIdsMain;
import app.resources.StringIds;
import app.resources.ViewIds;

import org.greenrobot.eventbus.EventBus;

import com.norvotix.activities.baseGames.AbstractActivity;
import com.norvotix.utils.AppUtils;
import com.norvotix.widgets.textview.TextViewCustom;

import java.util.ArrayList;

public class ScaleFragment extends Fragment {

    /**
     * Index to preselect, set by FeedbackPagerAdapter before the page is shown; -1 means none.
     */
    public int selectedIndex = -1;

    public ScaleFragment() {
        // Required empty public constructor
    }

    public void setSelectedIndex(int index) {
        selectedIndex = index;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(ResourceIdsMain.fragmentScale, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        TextViewCustom scaleQuestion = view.findViewById(ViewIds.scaleQuestion);

        scaleQuestion.setTextHtml(getActivity().getResources().getString(StringIds.scaleQuestionText, AppUtils.getDisplayValue(getActivity())));

        final LinearLayout scaleDialog = view.findViewById(ViewIds.scaleDialog);
        final ImageView scaleClose = view.findViewById(ViewIds.closeButton);

        AppUtils.applyIconStyle(getActivity(), scaleClose, 2);

        scaleClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog moves to twice its current Y over 100 ms, and closeScreen runs after
                // the same 100 ms delay.
                scaleDialog.animate()
                        .x(scaleDialog.getX())
                        .y(scaleDialog.getY() * 2)
                        .setDuration(100)
                        .start();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        closeScreen();
                    }
                }, 100);
            }
        });

        RecyclerView scaleValues = view.findViewById(ViewIds.scaleValues);

        ArrayList<String> items = new ArrayList<>();
        // There are eleven labels and index equals score: index 7 shows the label 7 and is posted
        // as mark 7.
        for (int i = 0; i <= 10; i++) {
            items.add(String.valueOf(i));
        }

        final ScaleAdapter adapter = new ScaleAdapter(getActivity(), items, selectedIndex);
        // One column per item keeps all eleven cells in a single row.
        scaleValues.setLayoutManager(new GridLayoutManager(getActivity(), items.size()));
        scaleValues.setAdapter(adapter);
        scaleValues.addOnItemTouchListener(new RecyclerClickListener(new RecyclerClickListener.ItemSelectionListener() {
            @Override
            public void onItemPressed(int index) {
                // Press and release both post the index and differ only in style: pressed while
                // the finger moves, selected afterwards.
                EventBus.getDefault().post(new FeedbackEvent(1, String.valueOf(index)));
                adapter.setSelection(index, true);
            }

            @Override
            public void onItemReleased(int index) {
                EventBus.getDefault().post(new FeedbackEvent(1, String.valueOf(index)));
                adapter.setSelection(index, false);
            }
        }));

        // A page rebuilt with a saved mark posts it again, so NpsFragment sets feedbackGiven and
        // enables the card once more.
        if (selectedIndex != -1) {
            EventBus.getDefault().post(new FeedbackEvent(1, String.valueOf(selectedIndex)));
        }
    }

    /**
     * Uses the same animated-or-plain finish as NpsFragment.finishWithResult, but without setting
     * a result code.
     */
    public final void closeScreen() {
        if (getActivity() != null) {
            if (getActivity() instanceof AbstractActivity)
                ((AbstractActivity) getActivity()).finishWithAnimation();
            else getActivity().finish();
        }
    }
}
