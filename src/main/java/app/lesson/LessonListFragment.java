/*
 * Shows the children of the group held in mainData as a list, loading them off the main thread and
 * keeping a loading state on screen for at least 700 ms. On view creation it collapses the header
 * and sets loading state 5. A worker thread then fills mainData with dataHelper.loadChildren and
 * posts back to the UI thread, where setupRecyclerView builds the adapter and drag helper and the
 * view switches to state 1. Adapter callbacks route taps, selection changes and edits to inherited
 * helpers such as startGame, openGroupFragment and showActionDialog. The back key and the back
 * button both end in navigateBack, and the key listener is re-bound on resume, restore and
 * refresh.
 */
package app.lesson;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import achievements.AlphaTouchListener;
import app.favorite.BaseFavoriteFragment;
import app.adapters2.WordListAdapter;
import app.resources.ResourceIds2;
import app.resources.ResourceIdsMain;
import app.resources.ViewIds;
import com.norvotix.utils.AppUtils;
import game.model.Lesson;
import review.ReviewItemListener;
import review.ReviewItemTouchCallback;

public class LessonListFragment extends BaseFavoriteFragment implements ReviewItemListener {
    /**
     * Assigned only in setupRecyclerView, after the background load has finished; onItemBound uses
     * it to begin a drag.
     */
    public ItemTouchHelper itemTouchHelper;

    @Override
    public void onItemBound(RecyclerView.ViewHolder viewHolder) {
        // Start dragging the given item
        itemTouchHelper.startDrag(viewHolder);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(ResourceIdsMain.lesson_base_layout, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Re-binding on every resume gives the root view focus and the back-key listener again
        // when the fragment becomes visible.
        bindBackKeyListener();
    }

    public static LessonListFragment newInstance() {
        return new LessonListFragment();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // With no mainData the layout stays inflated but nothing is loaded, wired or shown.
        if (mainData != null) {
            LinearLayout headerView = view.findViewById(ViewIds.frameHeader);
            LinearLayout backTextView = view.findViewById(ViewIds.btBackText);
            LinearLayout btOpenEdit = view.findViewById(ViewIds.btGroupEdit);
            // A zero height hides the header until animateHeader is called from a selection
            // change.
            ViewGroup.LayoutParams params = headerView.getLayoutParams();
            params.height = 0;
            headerView.setLayoutParams(params); //causes layout update

            updateButtonVisibility();
            updateViewsForState(5);

            // Taken before the worker thread starts, so the measured time covers the whole load.
            final long startTime = AppUtils.getTrueTimeMillis();
            new Thread() {
                @Override
                public void run() {
                    // Runs on the worker thread; the items written here are read by
                    // setupRecyclerView only after the post to the UI thread below.
                    mainData.setItems(dataHelper.loadChildren(mainData.getTitle(), mainData.getKind()));

                    // getContext returns null once the fragment is detached; the loaded items are
                    // then kept in mainData but the list is never built.
                    final Context hostContext = getContext();
                    if (hostContext != null) {
                        ((Activity) hostContext).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                long stopTime = AppUtils.getTrueTimeMillis();
                                long timeElapsed = stopTime - startTime;

                                // keep the loading state visible for at least 700 ms
                                final Handler handler = new Handler();
                                // The delay fills up to 700 ms: a load of 250 ms waits another 450
                                // ms, while a load of 900 ms gives a negative difference, so 0 is
                                // used and the list appears at once.
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        setupRecyclerView();
                                        updateViewsForState(1);
                                    }
                                }, (timeElapsed < 700) ? 700 - timeElapsed : 0);
                            }
                        });
                    }
                }
            }.start();


            new AlphaTouchListener(btOpenEdit, true).setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
                @Override
                public boolean onTouched(View v) {
                    showAddDialog();
                    return false;
                }
            });

            new AlphaTouchListener(backTextView, true).setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
                @Override
                public boolean onTouched(View v) {
                    navigateBack();
                    return false;
                }
            });
        }
    }


    /**
     * view and context are inherited fields; with no view nothing is built and itemTouchHelper
     * stays unset.
     */
    private void setupRecyclerView() {
        if (view != null) {
            RecyclerView recyclerView = view.findViewById(ViewIds.frameList);

            recyclerView.setLayoutManager(new LinearLayoutManager(context));

            adapter = new WordListAdapter(context, mainData.getKind(), mainData.getItems(), this, mainData);
            recyclerView.setAdapter(adapter);

            // The touch callback wraps the same adapter, so drags started from onItemBound act on
            // the list's items.
            ReviewItemTouchCallback touchCallback = new ReviewItemTouchCallback(adapter);
            itemTouchHelper = new ItemTouchHelper(touchCallback);
            itemTouchHelper.attachToRecyclerView(recyclerView);

            adapter.setItemActionListener(new WordListAdapter.ItemActionListener() {
                @Override
                public void onSelectionCountChanged(int count) {
                    // The header is resized from the new selection count; a count of zero reverses
                    // what the collapse in onViewCreated set up.
                    animateHeader(0, count);

                    int mode = adapter.getCurrentMode();
                    // Only in adapter modes 3 and 4 is the select-all label refreshed: it reads
                    // unselect all when every item is selected, and select all otherwise.
                    if (mode == 4 || mode == 3) {
                        int strId = adapter != null && adapter.allSelected()
                                ? ResourceIds2.unselect_all
                                : ResourceIds2.select_all;
                        ((TextView) view.findViewById(ViewIds.tvSelectAll)).setText(getResources().getString(strId));
                    }
                }

                @Override
                public void onPlayClicked(Lesson lesson, int lessonIndex) {
                    // Play and delete both go through startGame, with codes 11 and 12
                    // respectively.
                    startGame(lesson, 11);
                }

                @Override
                public void onEditClicked(Lesson lesson, int lessonIndex) {
                    openGroupFragment(lesson);
                }

                @Override
                public void onDeleteClicked(Lesson lesson, int lessonIndex) {
                    startGame(lesson, 12);
                }

                @Override
                public void onSelectionCleared() {
                    // Clearing the selection returns to the same state 1 used after loading.
                    updateViewsForState(1);
                    updateButtonVisibility();
                }

                @Override
                public void onItemsChanged() {
                    updateButtonVisibility();
                }

                @Override
                public void onItemTapped(Lesson lesson, int lessonIndex) {
                    // Lessons at stage 1 open action dialog 6; any other stage opens 7.
                    int actionType = lesson.getStage() == 1
                            ? 6
                            : 7;
                    showActionDialog(actionType, lesson, lessonIndex);
                }

                @Override
                public void onItemsReloaded() {
                    updateButtonVisibility();

                }
            });
        }
    }

    /**
     * The stored context must be a FragmentActivity for the cast; the view switches to the
     * fragment held in currentFragment.
     */
    public void navigateBack() {
        switchFragment(((FragmentActivity) context), currentFragment);
    }

    /**
     * Redraws every row, since it is not known which items changed, then takes back focus so the
     * back key reaches this fragment again.
     */
    public void restoreAdapter() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
            updateButtonVisibility();
        }

        bindBackKeyListener();
    }

    /**
     * Only the back-key binding is refreshed; the items are not reloaded here.
     */
    @Override
    public void refreshData() {
        bindBackKeyListener();
    }

    /**
     * A view must be focusable in touch mode and hold focus to receive key events, which is why
     * focus is requested before the listener is set.
     */
    public final void bindBackKeyListener() {
        if (getView() != null) {
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();
            getView().setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Reacting only to ACTION_UP handles one back press once rather than for both
                    // down and up; returning true consumes it.
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            navigateBack();
                            return true;
                        }
                    }
                    return false;
                }
            });
        }
    }
}
