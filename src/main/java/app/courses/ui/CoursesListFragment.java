/*
 * Lists the items returned by AppUtils.getUnownedItems in a RecyclerView through
 * CoursesListAdapter and logs a screen view once the view is built. onViewCreated records the
 * orientation so that onConfigurationChanged reacts only when the orientation actually changes.
 * The back button passes the fragment tagged courses_all_list_fragment, the tag
 * MainCoursesFragment.openAllCourses gives this fragment, to AppUtils.replaceFragment.
 */
package app.courses.ui;

import achievements.ScreenTracker;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.courses.ui2.CoursesListAdapter;

import app.resources.LayoutRes;
import app.resources.ViewIds;

import com.norvotix.utils.AppUtils;

public class CoursesListFragment extends Fragment {

    public RecyclerView recyclerView;
    public CoursesListAdapter adapter;
    public Integer lastConfig;

    public CoursesListFragment() {

    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        Integer newConfigValue = AppUtils.getOrientation(getActivity());

        // Relies on lastConfig having been set in onViewCreated. On an orientation change the same
        // adapter is attached again, so its rows are rebuilt for the new layout, and the first
        // visible position is carried over.
        if(!lastConfig.equals(newConfigValue) )
        {
            lastConfig = newConfigValue;

            if(recyclerView != null && adapter != null)
            {
                int firstItem = 0;

                if (recyclerView.getLayoutManager() != null)
                    firstItem = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition();

                recyclerView.setAdapter(adapter);

                // Position 0 needs no scroll, and findFirstVisibleItemPosition returns -1 when no
                // row is shown, so only positive positions are restored.
                if (firstItem > 0)
                    recyclerView.scrollToPosition(firstItem);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View childView = inflater.inflate(LayoutRes.courses_list, container, false);

        if (AppUtils.isRtlLanguage(getActivity(), AppUtils.getLanguageId(getActivity())))
            childView.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);

        return childView;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        lastConfig = AppUtils.getOrientation(getActivity());

        recyclerView = view.findViewById(ViewIds.courses_list_view);
        // Tells RecyclerView that adapter content changes do not change the list's own size, so it
        // can skip re-measuring its bounds.
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        // The items are read once here, so the list shows the unowned items as they were when the
        // view was created.
        adapter = new CoursesListAdapter(getActivity(), AppUtils.getUnownedItems(getActivity()));

        recyclerView.setAdapter(adapter);

        RelativeLayout backButton = view.findViewById(ViewIds.back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(getActivity() != null)
                    AppUtils.replaceFragment(getActivity(), getActivity().getSupportFragmentManager().findFragmentByTag("courses_all_list_fragment"));
            }
        });

        new ScreenTracker().logScreenView(getActivity(), "screen_courses_add");
    }
}
