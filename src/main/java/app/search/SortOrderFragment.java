/*
 * Shows two tappable labels: the stored course language on the left and the user's language on the
 * right. The label matching the selected index is highlighted, 0 for left and 1 for right. A tap
 * on a label updates the index and highlight, reports it to the listener, then calls openPicker
 * after a short delay. A tap elsewhere on the root view calls openPicker at once. setSelectedIndex
 * only sets the first highlight when called before onViewCreated, since later calls change the
 * field without redrawing.
 */
package app.search;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.resources.ResourceIds;
import app.resources.ResourceIdsMain;
import app.resources.ViewIds;

import com.norvotix.utils.AppUtils;

public class SortOrderFragment extends Fragment {

    private TextView leftView;
    private TextView rightView;
    /**
     * Read by updateSelection, where only 0 picks the left label and any other value picks the
     * right.
     */
    private int selected = 0;
    private SelectionListener listener;

    public void setListener(SelectionListener listener) {
        this.listener = listener;
    }

    public interface SelectionListener {
        void onSelected(int order);
    }

    public void setSelectedIndex(int selected) {
        this.selected = selected;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(ResourceIdsMain.fragment_sort_order, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openPicker();
            }
        });

        int courseId = AppUtils.getStoredLanguageId(getActivity());
        int userLanguageId = AppUtils.getLanguageId(getActivity());
        // When the user's language is right-to-left, both titles get a leading Unicode
        // left-to-right mark so their direction does not follow the surrounding RTL text.
        boolean addMark = AppUtils.isRtlLanguage(getActivity(), userLanguageId);
        String courseName = (addMark ? "\u200E" : "") + AppUtils.getLanguageTitle(getActivity(), courseId);
        String userName = (addMark ? "\u200E" : "") + AppUtils.getLanguageTitle(getActivity(), userLanguageId);
        leftView = view.findViewById(ViewIds.tvCourse);
        leftView.setText(courseName);
        leftView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selected = 0;
                updateSelection(true);
            }
        });

        rightView = view.findViewById(ViewIds.tvUserLanguage);
        rightView.setText(userName);
        rightView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selected = 1;
                updateSelection(true);
            }
        });

        // Sets the initial highlight without notifying the listener or opening the picker.
        updateSelection(false);
    }

    private void openPicker() {
        AppUtils.replaceFragment(getActivity(), this, false);
    }

    private void updateSelection(boolean callback) {
        if (selected == 0) {
            leftView.setBackground(androidx.core.content.ContextCompat.getDrawable(getActivity(), ResourceIds.selected_tab_background));
            // Resource id 0 clears the background, so only one label looks selected at a time.
            rightView.setBackgroundResource(0);
        } else {
            rightView.setBackground(androidx.core.content.ContextCompat.getDrawable(getActivity(), ResourceIds.selected_tab_background));
            leftView.setBackgroundResource(0);
        }

        if (callback) {
            if (listener != null) {
                listener.onSelected(selected);
            }

            // A Handler made without arguments binds to this thread's looper, here the main
            // thread. openPicker runs 100 ms after the tap, after the listener has already been
            // told.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    openPicker();
                }
            }, 100);
        }
    }
}
