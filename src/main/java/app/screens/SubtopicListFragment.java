/*
 * Screen listing tutorial categories in an expandable list that opens a video player for a chosen
 * entry. The list is built from CategoryRepository. When it comes back null or empty, a loading
 * dialog is shown while tutorials are fetched, and the list is set up when the download succeeds.
 * Tapping a child starts YoutubePlayerActivity with the group position and the child's id,
 * translation and name, using dark-mode-specific transition animations. The fragment stays on the
 * EventBus between onStart and onDestroyView. A NavigationEvent of type 105 restores the
 * configuration captured at creation and refreshes the remembered row.
 */
package app.screens;

import achievements.CategoryRepository;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapters4.ExpandableAdapter;
import app.dialog.LoadingDialog2;
import events2.NavigationEvent;
import app.resources.AnimRes;
import app.resources.ColorRes;
import app.resources.ResourceIdsMain;
import app.resources.ViewIds;

import com.norvotix.activities.baseGames.YoutubePlayerActivity;
import com.norvotix.utils.AppUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.ArrayList;

public class SubtopicListFragment extends MoreBaseFragment {
    /**
     * Copy of the resources configuration taken when the view is created; the copy constructor
     * keeps it independent of later changes to the live configuration.
     */
    public Configuration savedConfiguration;
    public ExpandableAdapter adapter;
    /**
     * -1 means nothing has been selected. Otherwise it holds the group position after a toggle or
     * the child position after a child tap.
     */
    public int selectedIndex = -1;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (getContext() != null) {
            savedConfiguration = new Configuration(getContext().getResources().getConfiguration());
        }

        return inflater.inflate(ResourceIdsMain.fragmentPlayList, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (getContext() != null) {
            setupHeader(34);
            CategoryRepository categoryRepository = new CategoryRepository();

            ArrayList<CategoryRepository.CategoryGroup> categoryRepositoryModels = categoryRepository.buildTutorialList(getContext());

            // A null or empty list starts a download. Until onDownloaded runs, the recycler has no
            // adapter.
            if (categoryRepositoryModels == null || categoryRepositoryModels.isEmpty()) {
                final LoadingDialog2 loadingDialog = new LoadingDialog2();
                loadingDialog.show(getContext());

                categoryRepository.fetchTutorials(getContext());
                categoryRepository.setListener(new CategoryRepository.LoadCallback() {
                    @Override
                    public void onDownloaded() {
                        loadingDialog.dismiss();
                        // The fragment may have been detached while downloading; the list is
                        // rebuilt and shown only when a context remains.
                        if (getContext() != null) {
                            final ArrayList<CategoryRepository.CategoryGroup> models = categoryRepository.buildTutorialList(getContext());
                            loadTopics(SubtopicListFragment.this, view, models);
                        }
                    }

                    @Override
                    public void onError(String message) {
                        // On error the dialog is closed and no list is set up.
                        loadingDialog.dismiss();
                    }
                });
            } else {
                setupList(view, categoryRepositoryModels);
            }
        }
    }

    public final void setupList(View view, final ArrayList<CategoryRepository.CategoryGroup> categoryRepositoryModels) {
        if (getContext() != null) {
            RecyclerView recyclerView = view.findViewById(ViewIds.playListRecycler);
            recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
            adapter = new ExpandableAdapter(getContext(), new CategoryRepository().buildTutorialList(getContext()));
            recyclerView.setAdapter(adapter);

            adapter.setListener(new ExpandableAdapter.OnChildClickListener() {
                @Override
                public void onGroupToggle(int groupPos, boolean isExpanding) {
                    setSelectedIndex(SubtopicListFragment.this, groupPos);
                }

                @Override
                public void onChildClick(int groupPos, int childPos, CategoryRepository.CategoryGroup child) {
                    // Without an activity the tap is ignored, including the selection update.
                    if (getActivity() != null) {
                        setSelectedIndex(SubtopicListFragment.this, childPos);

                        Intent intent = new Intent(getContext(), YoutubePlayerActivity.class);
                        // categoryID is the group position in the list, while the other extras
                        // come from the tapped child.
                        intent.putExtra("categoryID", groupPos);
                        intent.putExtra("subcategoryID", CategoryRepository.CategoryGroup.getIdOf(child));
                        intent.putExtra("subcategory", CategoryRepository.CategoryGroup.getTranslationOf(child));
                        intent.putExtra("url", CategoryRepository.CategoryGroup.getNameOf(child));
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                        startActivity(intent);

                        // On Android 14 and later the three-argument overload also sets the
                        // transition background colour. Either way, dark mode selects the
                        // alternate enter and exit animations.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                            getActivity().overridePendingTransition(AppUtils.isDarkModeNight(getActivity()) ? AnimRes.openEnterAlt : AnimRes.openEnter, AppUtils.isDarkModeNight(getActivity()) ? AnimRes.openExitAlt : AnimRes.openExit, ContextCompat.getColor(getActivity(), ColorRes.backgroundPrimary));
                        } else {
                            getActivity().overridePendingTransition(AppUtils.isDarkModeNight(getActivity()) ? AnimRes.openEnterAlt : AnimRes.openEnter, AppUtils.isDarkModeNight(getActivity()) ? AnimRes.openExitAlt : AnimRes.openExit);
                        }
                    }

                }
            });
        }
    }

    public static void loadTopics(SubtopicListFragment playListFragment, View view, ArrayList<CategoryRepository.CategoryGroup> models) {
        playListFragment.setupList(view, models);
    }

    @Override
    public void onStart() {
        super.onStart();
        // onStart can run several times for one view, and EventBus rejects registering the same
        // subscriber twice, so registration is checked first.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getView() != null) {
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();

            getView().setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                        handleAction(34);
                        return true;
                    }
                    return false;
                }
            });
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Paired with onStart; after the view is rebuilt, onStart registers the fragment again.
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(NavigationEvent event) {
        if (event != null) {
            // Only type 105 is handled. The saved configuration is pushed back into the resources
            // before the row is redrawn, so the row is drawn with it.
            if (event.getType() == 105) {
                if (getContext() != null && savedConfiguration != null) {
                    getContext().getResources().updateConfiguration(savedConfiguration, null);
                }

                // The bounds check keeps -1 and positions past the end of the current adapter from
                // being passed to notifyItemChanged.
                if (adapter != null && selectedIndex != -1 && selectedIndex < adapter.getItemCount()) {
                    adapter.notifyItemChanged(selectedIndex);
                }
            }
        }
    }

    /**
     * Static setter used by the adapter callbacks to record the selection on the captured
     * fragment.
     */
    public static void setSelectedIndex(SubtopicListFragment playListFragment, int index) {
        playListFragment.selectedIndex = index;
    }
}
