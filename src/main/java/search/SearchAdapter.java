/*
 * Shows search results as WordItem rows in a RecyclerView, using one of two row layouts fixed at
 * construction: a full row that opens into a detail panel, or a compact row used for picking
 * items. setItems swaps in a new list and rebinds, and when the query text changed it also
 * schedules a delayed rebind. onBindViewHolder fills each row from the item, the current query and
 * shared state: activeItemId marks the opened full row, expandedPosition marks the row showing the
 * full progress bar, and selectedIds holds checked ids. Full rows write each check change to a
 * CourseItemRepository at once. Compact rows change selectedIds only in memory and report through
 * SelectionListener, the search fragment's page offset and a count label in the activity. Taps on
 * progress, rating, report and play controls open dialogs, record ratings, post event-bus events,
 * start level downloads or add a report fragment.
 */
package search;

import achievements.AlphaTouchListener;
import achievements.GameResultCallback;
import achievements.MediaFiles;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import app.course.CourseItemRepository;
import app.dialog.MessageDialog2;
import app.dialog.ConfirmDialog;
import app.dialog.OptionsDialog;
import app.dialog.TypedDialog;
import app.endgame.ReportListFragment;
import app.model3.WordDescription;
import app.progress.GameLoadTask;
import app.progress.ProgressSyncTask;
import app.resources.AnimRes;
import app.resources.ColorRes;
import app.resources.DimenRes;
import app.resources.ResourceIds;
import app.resources.ResourceIds2;
import app.resources.ResourceIdsMain;
import app.resources.ViewIds;
import app.search.SearchMainFragment;

import base.BaseActivity;

import com.norvotix.activities.MainActivity;
import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;
import com.norvotix.utils.FileDownloaderUtil;
import com.norvotix.widgets.battery.batteryImageView;
import com.norvotix.widgets.expendableLayoutExtends.ExpandableRelativeLayout;
import com.norvotix.widgets.expendableLayoutExtends.ExpandableWeightLayout;
import com.norvotix.widgets.linearLayout.imageView.RoundedImageViewAllForSearchV2;
import com.google.firebase.auth.FirebaseAuth;

import app.model.dashboard.DashboardEvent;
import events2.NavigationEvent;

import stats.WordProgress;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

import app.games.model.RangeInfo;

import words.WordItem;

/**
 * One adapter serves one layout mode for its whole life, and all of its state lives on the main
 * thread, since handlers, dialogs and view changes are all created and run there.
 */
public class SearchAdapter extends BaseResultsAdapter {

    //region variables
    private final float alpha = 0.65f;
    /**
     * The two view-type constants are switched on in both onCreateViewHolder and onBindViewHolder,
     * so they must stay distinct for each holder to be cast to the matching class.
     */
    private final int ITEM_VIEW_TYPE = 1;
    private final int COMPACT_VIEW_TYPE = 2;
    /**
     * Must be a BaseActivity for the count-view lookup in the constructor, and a MainActivity
     * wherever findSearchFragment runs; any other context fails at those casts.
     */
    private Context context;
    private boolean darkMode;
    private String query;
    /**
     * Raw list whose elements are all cast to WordItem on every read; null counts as an empty list
     * in getItemCount, isAllSelected, selectAll and clearSelection.
     */
    private ArrayList items;
    private boolean nativeLanguage;
    /**
     * The initializer value is replaced in the constructor by the stored language id, which then
     * keys progressStore, favoriteStore, the known-word flags and the progress bar tag.
     */
    private int themeId = 16;//by default is 16
    private int primaryColor, transparentColor;
    private LayoutInflater inflater;
    /**
     * Read in the constructor and again on every setItems. While true, rows show the secondary
     * text followed by the translation in parentheses, and the transcription hint stays hidden.
     */
    private boolean showSecondary;
    private boolean useCompactLayout;
    /**
     * expandedPosition is an adapter position and activeItemId is an item id, with -1 meaning none
     * for both. Inserting or removing items shifts which row the position points at, while the id
     * keeps following the same item.
     */
    private int expandedPosition = -1, activeItemId;
    /**
     * Stays null until setFullRating or setHalfRating first needs it.
     */
    private GameResultCallback progressTracker;
    private ProgressSyncTask progressStore;
    private CourseItemRepository favoriteStore;
    private int highlightColor;

    /**
     * Holds ids compared with item.getId(). In full mode it starts from the repository's linked
     * ids and every check tap updates the repository too; in compact mode it starts empty and
     * lives only in memory. getSelectedItems returns this same set.
     */
    private HashSet selectedIds;
    /**
     * Both are created by the first scheduleRefresh and then reused, which lets later calls cancel
     * the pending runnable before posting it again.
     */
    private Handler handler;
    private Runnable refreshTask;

    /**
     * Label found outside the list, in the activity's content view; when the layout lacks it this
     * stays null and updateSelectionCount does nothing.
     */
    private TextView countView;
    private SelectionListener selectionListener;
    //endregion

    public SearchAdapter(Context context, boolean useCompactLayout) {
        // Colors, language flags, dark mode and stores are resolved once here, so a change to any
        // of them needs a new adapter; only showSecondary is refreshed later, by setItems.
        this.context = context;

        themeId = AppUtils.getStoredLanguageId(context);

        transparentColor = ContextCompat.getColor(context, android.R.color.transparent);
        primaryColor = ContextCompat.getColor(context, ColorRes.primary_color);
        highlightColor = ContextCompat.getColor(context, ColorRes.highlight_color);
        // nativeLanguage holds when the stored course language equals the app language. Rows then
        // show only the highlighted translation, and compact rows inflate their native layout.
        nativeLanguage = themeId == AppUtils.getLanguageId(context);
        // A secondary visibility value of 1 turns the secondary text on; any other value leaves it
        // off.
        showSecondary = AppPreferences.getSettingsForCurrentCourse(context).getSecondaryVisibility(context) == 1;

        progressStore = new ProgressSyncTask(context, themeId);
        // This empty set is kept for compact rows and replaced just below for full rows.
        selectedIds = new HashSet();

        this.useCompactLayout = useCompactLayout;

        inflater = LayoutInflater.from(context);
        activeItemId = -1;

        favoriteStore = new CourseItemRepository(context, themeId);

        // Only full rows preload checked ids, passing 2 as the same first argument that the check
        // handlers give to addVocabularyItem and removeVocabularyItem.
        if (!useCompactLayout)
            selectedIds = new HashSet(favoriteStore.findLinkedItemIds(2));

        // Walks from the activity window to its content view to reach the count label; this cast
        // throws if context is not a BaseActivity.
        countView = ((BaseActivity) context).getWindow().getDecorView().findViewById(android.R.id.content).findViewById(ViewIds.tv_new_item);

        // When setting "dm" reads 1, the rating, sound and share icons are hidden instead of being
        // wired.
        darkMode = (AppPreferences.getSettingValue(context, 0, "dm") == 1);
    }

    /**
     * Only stores the position. Nothing rebinds here, so the bar appears when the row is next
     * bound.
     */
    public void setExpandedPosition(int position) {
        expandedPosition = position;
    }

    public boolean isItemExpanded(int position) {
        return position == expandedPosition;
    }

    /**
     * Puts a copy of the given ids in a new set without rebinding, updating the count label or
     * writing to the repository. A set returned earlier by getSelectedItems keeps its old
     * contents.
     */
    public void replaceSelection(ArrayList itemIds) {
        selectedIds = new HashSet(itemIds);
    }

    /**
     * Every position gets the same type, chosen by the constructor flag, so one adapter never
     * mixes the two layouts.
     */
    @Override
    public int getItemViewType(int position) {
        if (useCompactLayout) return COMPACT_VIEW_TYPE;
        return ITEM_VIEW_TYPE;
    }

    @Override
    public int getItemCount() {
        return (items != null) ? items.size() : 0;
    }

    /**
     * Replaces the list and rebinds at once, then decides from the old and new query whether to
     * schedule a second, delayed rebind.
     */
    public void setItems(ArrayList newItems, String newQuery, boolean instantUpdate) {
        // Re-read on every call, so a changed secondary-text setting shows on the next search
        // without building a new adapter.
        int secondaryVisibility = AppPreferences.getSettingsForCurrentCourse(context).getSecondaryVisibility(context);

        boolean showSecondaryData = (secondaryVisibility == 1) ? true : false;
        showSecondary = showSecondaryData;

        items = newItems;
        // This rebind runs whether or not the query changed, so a new list with the same query is
        // still shown.
        notifyDataSetChanged();

        // Only a shorter query closes the opened row. For example "cat" cut to "ca" clears
        // activeItemId, while "ca" to "cat" keeps it.
        if (newQuery != null && query != null && newQuery.length() < query.length())
            activeItemId = -1;

        // A null or empty query on either side counts as a change. So "ca" to "ca" schedules
        // nothing, while "" to "" still schedules a refresh.
        boolean isChanged = query == null || newQuery == null || query.isEmpty() || newQuery.isEmpty() || !query.equals(newQuery);
        query = newQuery;

        if (isChanged)
            scheduleRefresh(instantUpdate);
    }

    public void setSelectionListener(SelectionListener listener) {
        selectionListener = listener;
    }

    /**
     * Binds one row by its holder's view type. Click and touch handlers are attached anew on every
     * bind, so a recycled holder gets handlers for its new item.
     */
    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        // The element is cast without a check, so items must hold only WordItem. A null element
        // returns early and leaves a recycled row showing whatever it showed before.
        final WordItem item = (WordItem) items.get(position);

        if (item == null) return;

        switch (holder.getItemViewType()) {
            case ITEM_VIEW_TYPE:
                // Availability means the sound for the item's media id is downloaded. It decides
                // the thumbnail, the rating icon and whether sound and share act or ask to
                // download.
                final boolean itemExists = isItemAvailable(item.getMediaId());
                final ItemViewHolder suggestionHolder = (ItemViewHolder) holder;

                // Only the last row gets the list's bottom padding. Every other row resets its
                // padding to zero, since a recycled holder may come from the last position.
                if (position == (items.size() - 1)) {
                    suggestionHolder.rootLayout.setPadding(0, 0, 0, context.getResources().getDimensionPixelSize(DimenRes.list_bottom_padding));
                } else {
                    suggestionHolder.rootLayout.setPadding(0, 0, 0, 0);
                }

                // A tap on the top area is a two-step toggle keyed by item id. If a different
                // item, or none, was active, the tapped item becomes active and the listener gets
                // its position, and nothing else changes here, so the panel opens only when the
                // row is rebound. If the same item was already active, activeItemId is cleared and
                // the row closes in place.
                new AlphaTouchListener(suggestionHolder.topContainer, true, alpha).setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
                    @Override
                    public boolean onTouched(View view) {

                        if (activeItemId != item.getId()) {
                            activeItemId = item.getId();
                            if (selectionListener != null)
                                selectionListener.onItemSelected(suggestionHolder.getAbsoluteAdapterPosition());
                            return false;
                        } else {
                            activeItemId = -1;
                        }

                        // Reverses the open layout that the delayed runnables below set up: the
                        // top and weight panels close, and the middle and bottom panels open
                        // again.
                        suggestionHolder.expandTop.collapse();
                        suggestionHolder.expandMiddle.expand();
                        suggestionHolder.expandWeight.collapse();
                        suggestionHolder.expandBottom.expand();

                        // Check icons show only while favorites sync is on. Otherwise they, and
                        // titleTop, become invisible but keep their space.
                        if (AppPreferences.isFavoritesSync(context)) {
                            suggestionHolder.checkIcon.setVisibility(View.VISIBLE);
                            suggestionHolder.checkIconBottom.setVisibility(View.VISIBLE);

                            if (selectedIds.contains(item.getId())) {
                                suggestionHolder.checkIcon.setImageResource(ResourceIds.ic_check_selected);
                                suggestionHolder.checkIconBottom.setImageResource(ResourceIds.ic_check_selected);
                            } else {
                                suggestionHolder.checkIcon.setImageResource(ResourceIds.ic_check_unselected);
                                suggestionHolder.checkIconBottom.setImageResource(ResourceIds.ic_check_unselected);
                            }

                            // In this branch only the top check icon gets a handler, and only it
                            // changes image when tapped.
                            new AlphaTouchListener(suggestionHolder.checkIcon, true).setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
                                @Override
                                public boolean onTouched(View view) {
                                    // Each tap flips the id's membership in selectedIds and makes
                                    // the same change in the repository, so memory and storage
                                    // change together.
                                    if (selectedIds.contains(item.getId())) {
                                        selectedIds.remove(item.getId());
                                        suggestionHolder.checkIcon.setImageResource(ResourceIds.ic_check_unselected);
                                        favoriteStore.removeVocabularyItem(2, item.getId());
                                    } else {
                                        selectedIds.add(item.getId());
                                        suggestionHolder.checkIcon.setImageResource(ResourceIds.ic_check_selected);
                                        favoriteStore.addVocabularyItem(2, item.getId());
                                    }
                                    return false;
                                }
                            });
                        } else {
                            suggestionHolder.titleTop.setVisibility(View.INVISIBLE);
                            suggestionHolder.checkIcon.setVisibility(View.INVISIBLE);
                            suggestionHolder.checkIconBottom.setVisibility(View.INVISIBLE);
                        }

                        if (darkMode) {
                            suggestionHolder.toggleIcon.setVisibility(View.GONE);
                        } else {
                            suggestionHolder.toggleIcon.setImageResource(ResourceIds.icon_rate);

                            // The rating icon works only when the sound is downloaded. Otherwise
                            // it is dimmed to 0.6 and no handler is attached in this pass.
                            if (itemExists) {
                                suggestionHolder.toggleIcon.setAlpha(1f);

                                new AlphaTouchListener(suggestionHolder.toggleIcon, true).setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
                                    @Override
                                    public boolean onTouched(View view) {
                                        setFullRating(item.getMediaId());

                                        return false;
                                    }
                                });
                            } else {
                                suggestionHolder.toggleIcon.setAlpha(0.6f);
                            }
                        }

                        // Native mode hides the foreign word and shows the highlighted
                        // translation. Otherwise the title is highlighted, and if secondary text
                        // is on and not empty the line shows that text followed by " (translation)
                        // " highlighted with highlightColor; failing that, only the translation.
                        // Every text view below is filled by these same rules.
                        if (nativeLanguage) {
                            suggestionHolder.wordTop.setVisibility(View.INVISIBLE);
                            suggestionHolder.translationView.setText(highlightTranslation(query, transparentColor, primaryColor, item.getTranslation(), item.getTranslationVariants(), item.getTranslationDetails()));
                        } else {
                            suggestionHolder.wordTop.setText(item.getHighlightedTitle(context, query, transparentColor, primaryColor));

                            if (showSecondary && item.getSecondaryText() != null && !item.getSecondaryText().isEmpty())
                                suggestionHolder.translationView.setText(TextUtils.concat(AppUtils.highlightMatch(query, transparentColor, primaryColor, item.getSecondaryText(), item.getSecondaryVariants()), highlightText(" (" + item.getTranslation() + ") ", query, highlightColor, primaryColor)));
                            else
                                suggestionHolder.translationView.setText(highlightTranslation(query, transparentColor, primaryColor, item.getTranslation(), item.getTranslationVariants(), item.getTranslationDetails()));
                        }

                        return false;
                    }
                });

                // Opened row: the full detail panel is bound, then animated open by the delayed
                // runnables further down.
                if (activeItemId == item.getId()) {

                    // Used by the sound and share icons when the sound is missing; it asks for
                    // confirmation of the full download for the item's level.
                    final View.OnClickListener fullRemoveClickListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showRemoveConfirm(item.getWordId(), true, suggestionHolder.getAbsoluteAdapterPosition());
                        }
                    };
                    suggestionHolder.thumbnail.setAppID(2);

                    // With the sound present, any drawable is cleared and the item image is
                    // loaded. Without it, a placeholder shows and a tap on it asks to confirm the
                    // shorter download message.
                    if (itemExists) {
                        suggestionHolder.thumbnail.setImageResource(0);
                        suggestionHolder.thumbnail.setImage(item.getImageId());
                    } else {
                        suggestionHolder.thumbnail.setImage(0);
                        suggestionHolder.thumbnail.setImageResource(ResourceIds.image_not_downloaded);
                        suggestionHolder.thumbnail.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                showRemoveConfirm(item.getWordId(), false, suggestionHolder.getAbsoluteAdapterPosition());
                            }
                        });
                    }

                    if (nativeLanguage) {
                        suggestionHolder.wordTop.setVisibility(View.INVISIBLE);
                        suggestionHolder.translationView.setText(highlightTranslation(query, transparentColor, primaryColor, item.getTranslation(), item.getTranslationVariants(), item.getTranslationDetails()));
                    } else {
                        suggestionHolder.wordTop.setText(item.getHighlightedTitle(context, query, transparentColor, primaryColor));

                        if (showSecondary && item.getSecondaryText() != null && !item.getSecondaryText().isEmpty())
                            suggestionHolder.translationView.setText(TextUtils.concat(AppUtils.highlightMatch(query, transparentColor, primaryColor, item.getSecondaryText(), item.getSecondaryVariants()), highlightText(" (" + item.getTranslation() + ") ", query, highlightColor, primaryColor)));
                        else
                            suggestionHolder.translationView.setText(highlightTranslation(query, transparentColor, primaryColor, item.getTranslation(), item.getTranslationVariants(), item.getTranslationDetails()));
                    }

                    // Same visibility and image rules as in the tap handler above, except that
                    // here only the bottom check icon gets the toggle handler.
                    if (AppPreferences.isFavoritesSync(context)) {
                        suggestionHolder.checkIcon.setVisibility(View.VISIBLE);
                        suggestionHolder.checkIconBottom.setVisibility(View.VISIBLE);

                        if (selectedIds.contains(item.getId())) {
                            suggestionHolder.checkIcon.setImageResource(ResourceIds.ic_check_selected);
                            suggestionHolder.checkIconBottom.setImageResource(ResourceIds.ic_check_selected);
                        } else {
                            suggestionHolder.checkIcon.setImageResource(ResourceIds.ic_check_unselected);
                            suggestionHolder.checkIconBottom.setImageResource(ResourceIds.ic_check_unselected);
                        }

                        new AlphaTouchListener(suggestionHolder.checkIconBottom, true).setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
                            @Override
                            public boolean onTouched(View view) {
                                if (selectedIds.contains(item.getId())) {
                                    selectedIds.remove(item.getId());
                                    suggestionHolder.checkIconBottom.setImageResource(ResourceIds.ic_check_unselected);
                                    favoriteStore.removeVocabularyItem(2, item.getId());
                                } else {
                                    selectedIds.add(item.getId());
                                    suggestionHolder.checkIconBottom.setImageResource(ResourceIds.ic_check_selected);
                                    favoriteStore.addVocabularyItem(2, item.getId());
                                }
                                return false;
                            }
                        });
                    } else {
                        suggestionHolder.titleTop.setVisibility(View.INVISIBLE);
                        suggestionHolder.checkIcon.setVisibility(View.INVISIBLE);
                        suggestionHolder.checkIconBottom.setVisibility(View.INVISIBLE);
                    }

                    // The two panel swaps are posted 15 ms and 25 ms later on the current thread's
                    // looper, middle-to-top first and bottom-to-weight second, so both run after
                    // this bind returns. Every bind of an opened row posts both again.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            suggestionHolder.expandMiddle.collapse();
                            suggestionHolder.expandTop.expand();
                        }
                    }, 15);

                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            suggestionHolder.expandBottom.collapse();
                            suggestionHolder.expandWeight.expand();
                        }
                    }, 25);

                    // The transcription is wrapped in slashes, so "abc" shows as "/abc/". It is
                    // hidden when it is null, empty or when secondary text is on.
                    String hint = item.getTranscription();

                    if (hint == null || hint.isEmpty() || showSecondary) {
                        suggestionHolder.hintView.setVisibility(View.GONE);
                    } else {
                        hint = "/" + hint + "/";
                        suggestionHolder.hintView.setVisibility(View.VISIBLE);
                        suggestionHolder.hintView.setText(hint);
                    }

                    setProgressIcon(item.getId(), suggestionHolder.batteryView);

                    suggestionHolder.statsView.setText(buildStatsText(context, item.getPrimaryStat(), item.getSecondaryStat(), item.getTertiaryStat()));
                    suggestionHolder.detailView.setText(buildLevelText(context, 2, item.getWordId()));

                    // The lower part of the panel repeats the word in subtitleTop and the
                    // translation line in wordBottom. In native mode the subtitle is removed with
                    // GONE, unlike the header's INVISIBLE word.
                    if (nativeLanguage) {
                        suggestionHolder.subtitleTop.setVisibility(View.GONE);
                        suggestionHolder.wordBottom.setText(highlightTranslation(query, transparentColor, primaryColor, item.getTranslation(), item.getTranslationVariants(), item.getTranslationDetails()));
                    } else {
                        suggestionHolder.subtitleTop.setText(item.getHighlightedTitle(context, query, transparentColor, primaryColor));

                        if (showSecondary && item.getSecondaryText() != null && !item.getSecondaryText().isEmpty())
                            suggestionHolder.wordBottom.setText(TextUtils.concat(AppUtils.highlightMatch(query, transparentColor, primaryColor, item.getSecondaryText(), item.getSecondaryVariants()), highlightText(" (" + item.getTranslation() + ") ", query, highlightColor, primaryColor)));
                        else
                            suggestionHolder.wordBottom.setText(highlightTranslation(query, transparentColor, primaryColor, item.getTranslation(), item.getTranslationVariants(), item.getTranslationDetails()));
                    }

                    // Without the sound, sound and share are dimmed to 0.5 and lead to the
                    // download confirmation. With it, sound records a full rating and share a half
                    // rating.
                    if (darkMode) {
                        suggestionHolder.soundIcon.setVisibility(View.GONE);
                        suggestionHolder.shareIcon.setVisibility(View.GONE);
                    } else {
                        if (!itemExists) {
                            suggestionHolder.soundIcon.setAlpha(0.5f);
                            suggestionHolder.shareIcon.setAlpha(0.5f);

                            suggestionHolder.soundIcon.setOnClickListener(fullRemoveClickListener);
                            suggestionHolder.shareIcon.setOnClickListener(fullRemoveClickListener);
                        } else {
                            new AlphaTouchListener(suggestionHolder.soundIcon, true).setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
                                @Override
                                public boolean onTouched(View view) {
                                    setFullRating(item.getMediaId());

                                    return false;
                                }
                            });

                            new AlphaTouchListener(suggestionHolder.shareIcon, true).setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
                                @Override
                                public boolean onTouched(View view) {
                                    setHalfRating(item.getMediaId());

                                    return false;
                                }
                            });
                        }
                    }

                    // ---- Report section
                    new AlphaTouchListener(suggestionHolder.footerRow, true).setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
                        @Override
                        public boolean onTouched(View view) {
                            showReportFragment(item);

                            return false;
                        }
                    });
                    // ----------

                    suggestionHolder.favoriteSwitch.setOnCheckedChangeListener(null);
                    // The old listener is removed before setChecked, so restoring state on a
                    // recycled row cannot fire the previous item's handler. The switch shows
                    // checked when the word is not known.
                    suggestionHolder.favoriteSwitch.setChecked(!AppUtils.isWordKnown(context, themeId, 2, item.getId()));
                    suggestionHolder.favoriteSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                            // Saves the inverse of the switch state as the known flag, then posts
                            // a DashboardEvent with this item's id on the default EventBus.
                            AppUtils.setWordKnown(context, themeId, 2, item.getId(), !isChecked);
                            org.greenrobot.eventbus.EventBus.getDefault().post(new DashboardEvent(2, 102, item.getId()));
                        }
                    });

                    // A tap anywhere on the action row flips the switch, which runs the
                    // checked-change listener above.
                    suggestionHolder.actionRow.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            suggestionHolder.favoriteSwitch.setChecked(!suggestionHolder.favoriteSwitch.isChecked());
                        }
                    });

                } else {
                    // Closed row: the thumbnail's drawable and image are both cleared, so a
                    // recycled holder does not show the previous item's picture.
                    suggestionHolder.thumbnail.setImageResource(0);
                    suggestionHolder.thumbnail.setImage(0);

                    // Unlike the opened state, only the top check icon is handled here;
                    // checkIconBottom keeps whatever visibility it had.
                    if (AppPreferences.isFavoritesSync(context)) {
                        suggestionHolder.checkIcon.setVisibility(View.VISIBLE);

                        if (selectedIds.contains(item.getId()))
                            suggestionHolder.checkIcon.setImageResource(ResourceIds.ic_check_selected);
                        else
                            suggestionHolder.checkIcon.setImageResource(ResourceIds.ic_check_unselected);

                        new AlphaTouchListener(suggestionHolder.checkIcon, true).setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
                            @Override
                            public boolean onTouched(View view) {
                                if (selectedIds.contains(item.getId())) {
                                    selectedIds.remove(item.getId());
                                    suggestionHolder.checkIcon.setImageResource(ResourceIds.ic_check_unselected);
                                    favoriteStore.removeVocabularyItem(2, item.getId());
                                } else {
                                    selectedIds.add(item.getId());
                                    suggestionHolder.checkIcon.setImageResource(ResourceIds.ic_check_selected);
                                    favoriteStore.addVocabularyItem(2, item.getId());
                                }
                                return false;
                            }
                        });
                    } else {
                        suggestionHolder.checkIcon.setVisibility(View.INVISIBLE);
                    }

                    if (darkMode) {
                        suggestionHolder.toggleIcon.setVisibility(View.GONE);
                    } else {
                        suggestionHolder.toggleIcon.setImageResource(ResourceIds.icon_rate);

                        if (itemExists) {
                            suggestionHolder.toggleIcon.setAlpha(1f);

                            new AlphaTouchListener(suggestionHolder.toggleIcon, true).setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
                                @Override
                                public boolean onTouched(View view) {
                                    setFullRating(item.getMediaId());

                                    return false;
                                }
                            });
                        } else {
                            suggestionHolder.toggleIcon.setAlpha(0.6f);
                        }
                    }

                    if (nativeLanguage) {
                        suggestionHolder.wordTop.setVisibility(View.INVISIBLE);
                        suggestionHolder.translationView.setText(highlightTranslation(query, transparentColor, primaryColor, item.getTranslation(), item.getTranslationVariants(), item.getTranslationDetails()));
                    } else {
                        suggestionHolder.wordTop.setText(item.getHighlightedTitle(context, query, transparentColor, primaryColor));

                        if (showSecondary && item.getSecondaryText() != null && !item.getSecondaryText().isEmpty())
                            suggestionHolder.translationView.setText(TextUtils.concat(AppUtils.highlightMatch(query, transparentColor, primaryColor, item.getSecondaryText(), item.getSecondaryVariants()), highlightText(" (" + item.getTranslation() + ") ", query, highlightColor, primaryColor)));
                        else
                            suggestionHolder.translationView.setText(highlightTranslation(query, transparentColor, primaryColor, item.getTranslation(), item.getTranslationVariants(), item.getTranslationDetails()));
                    }

                    // Panels are set without animation to the closed layout. The weight panel is
                    // the exception: it animates shut if it was open, for example on the rebind
                    // right after the row is closed.
                    suggestionHolder.expandMiddle.setExpanded(true);
                    suggestionHolder.expandBottom.setExpanded(true);
                    suggestionHolder.expandTop.setExpanded(false);

                    if (suggestionHolder.expandWeight.isExpanded()) {
                        suggestionHolder.expandWeight.collapse();
                    } else {
                        suggestionHolder.expandWeight.setExpanded(false);
                    }
                }

                suggestionHolder.titleTop.setOnClickListener(v -> onAddClick(v));
                suggestionHolder.infoView.setOnClickListener(v -> onRemoveClick(v));
                suggestionHolder.subtitleTop.setOnClickListener(v -> onPlayClick(v));
                suggestionHolder.wordBottom.setOnClickListener(v -> onShareClick(v));
                suggestionHolder.batteryView.setOnClickListener(v -> onFavoriteClick(v));
                suggestionHolder.statsView.setOnClickListener(v -> onDetailClick(v));
                suggestionHolder.hintView.setOnClickListener(v -> onHelpClick(v));
                suggestionHolder.detailView.setOnClickListener(v -> onMoreClick(v));

                // ---------- Progress bar
                suggestionHolder.progressBar.setTag("2_" + themeId + "_1_" + AppUtils.getLevelIdForPresentation(context, 2, item.getWordId()) + "_bar");

                // The tag set just above joins 2, themeId, 1 and the item's level id, so theme 16
                // with level 7 gives "2_16_1_7_bar". Only the row at expandedPosition shows a full
                // bar and the play icon.
                if (position == expandedPosition) {
                    suggestionHolder.progressBar.setVisibility(View.VISIBLE);
                    suggestionHolder.progressBar.setProgress(100);
                    suggestionHolder.progressBar.setProgressDrawable(ContextCompat.getDrawable(context, ResourceIds.progress_bar_full));
                    suggestionHolder.playIcon.setVisibility(View.VISIBLE);

                    suggestionHolder.playIcon.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // processItemAction returns true only when a download started. Only
                            // then is the row reset in place, without a rebind: expandedPosition
                            // goes to -1, the bar empties and the play icon goes away.
                            boolean storedValue = processItemAction(item.getWordId(), suggestionHolder.getAbsoluteAdapterPosition());

                            if (storedValue) {
                                expandedPosition = -1;
                                suggestionHolder.progressBar.setProgress(0);
                                suggestionHolder.progressBar.setProgressDrawable(ContextCompat.getDrawable(context, ResourceIds.progress_bar_default));
                                suggestionHolder.playIcon.setVisibility(View.GONE);
                            }
                        }
                    });
                } else {
                    // Other rows hide the bar and the icon and put back the default drawable,
                    // since a recycled holder may still carry the full one.
                    suggestionHolder.progressBar.setVisibility(View.GONE);
                    suggestionHolder.playIcon.setVisibility(View.GONE);
                    suggestionHolder.progressBar.setProgressDrawable(ContextCompat.getDrawable(context, ResourceIds.progress_bar_default));
                }
                // ----------
                break;

            case COMPACT_VIEW_TYPE:
                final CompactViewHolder compactHolder = (CompactViewHolder) holder;

                if (position == (items.size() - 1)) {
                    // The last compact row gets three times the list's bottom padding, and every
                    // other row resets to zero.
                    int bottomPadding = context.getResources().getDimensionPixelSize(DimenRes.list_bottom_padding) * 3;
                    compactHolder.contentLayout.setPadding(0, 0, 0, bottomPadding);
                } else {
                    compactHolder.contentLayout.setPadding(0, 0, 0, 0);
                }

                // The button's selected state mirrors whether the item's id is in selectedIds.
                compactHolder.moreButton.setSelected(selectedIds.contains(item.getId()));
                // Shared by the row area and the button. A checked id is removed. An unchecked id
                // is added only while isFragmentIdle returns true, and otherwise a message dialog
                // shows. The listeners and the count label are updated after every tap, even when
                // nothing changed, and the repository is never written.
                final AlphaTouchListener.AlphaTouchCallback moreAction = new AlphaTouchListener.AlphaTouchCallback() {
                    @Override
                    public boolean onTouched(View view) {
                        if (selectedIds.contains(item.getId())) {
                            compactHolder.moreButton.setSelected(false);
                            selectedIds.remove(item.getId());
                        } else if (!isFragmentIdle()) {
                            showTooManyItems();
                        } else {
                            compactHolder.moreButton.setSelected(true);
                            selectedIds.add(item.getId());
                        }

                        notifySelectionListeners();
                        updateSelectionCount();
                        return false;
                    }
                };

                new AlphaTouchListener(compactHolder.topContainer, true, alpha).setTouchListener(moreAction);
                new AlphaTouchListener(compactHolder.moreButton, true, alpha).setTouchListener(moreAction);

                // Native mode sets only titleView, with the translation. The other mode sets the
                // title and the subtitle using the same highlighting rules as the full row.
                if (nativeLanguage) {
                    compactHolder.titleView.setText(highlightTranslation(query, transparentColor, primaryColor, item.getTranslation(), item.getTranslationVariants(), item.getTranslationDetails()));
                } else {
                    compactHolder.titleView.setText(item.getHighlightedTitle(context, query, transparentColor, primaryColor));

                    if (showSecondary && item.getSecondaryText() != null && !item.getSecondaryText().isEmpty())
                        compactHolder.subtitleView.setText(TextUtils.concat(AppUtils.highlightMatch(query, transparentColor, primaryColor, item.getSecondaryText(), item.getSecondaryVariants()), highlightText(" (" + item.getTranslation() + ") ", query, highlightColor, primaryColor)));
                    else
                        compactHolder.subtitleView.setText(highlightTranslation(query, transparentColor, primaryColor, item.getTranslation(), item.getTranslationVariants(), item.getTranslationDetails()));
                }

                // Compact rows always show the battery area and fill its icon from the item's
                // progress.
                compactHolder.actionRow.setVisibility(View.VISIBLE);
                setProgressIcon(item.getId(), compactHolder.batteryView);

                break;
        }
    }

    /**
     * Inflates the layout for the view type, choosing the native compact layout when
     * nativeLanguage holds. Any other type returns a null holder.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;

        switch (viewType) {
            case ITEM_VIEW_TYPE:
                View itemView = inflater.inflate(ResourceIdsMain.search_item, parent, false);
                holder = new ItemViewHolder(itemView);
                break;
            case COMPACT_VIEW_TYPE:
                View compactView = inflater.inflate(nativeLanguage ? ResourceIdsMain.search_compact_item_native : ResourceIdsMain.search_compact_item, parent, false);
                holder = new CompactViewHolder(compactView);
                break;
        }

        return holder;
    }

    /**
     * Tries to start the download of the level that holds the item and returns true only when it
     * did. With no network a message shows. With no user, or an anonymous Firebase user, an
     * options dialog offers to post NavigationEvent(109). Otherwise FileDownloaderUtil downloads
     * the level, and the adapter position is passed along.
     */
    private boolean processItemAction(int vocabularyId, int position) {
        // A network state of 0 counts as offline.
        if (AppUtils.getNetworkState(context) == 0) {
            MessageDialog2 dialog = new MessageDialog2();
            dialog.showMessage(context, context.getString(ResourceIds2.no_connection_title), context.getString(ResourceIds2.no_connection_message));
        } else {
            if (FirebaseAuth.getInstance().getCurrentUser() == null || FirebaseAuth.getInstance().getCurrentUser().isAnonymous()) {
                new OptionsDialog(context, new OptionsDialog.OptionsListener() {
                    @Override
                    public void onConfirm() {
                        org.greenrobot.eventbus.EventBus.getDefault().post(new NavigationEvent(109));
                    }

                    @Override
                    public void onDismiss() {

                    }
                }).display(true);
            } else {
                FileDownloaderUtil.getInstance(context, true).downloadLevel(2, themeId, 1, AppUtils.getLevelIdForPresentation(context, 2, vocabularyId), null, 2, position);

                return true;
            }
        }
        return false;
    }

    /**
     * Picks a battery image from the item's completion. A value of 0 gives the empty image and
     * anything below 1 the partial image, so 0.4 shows partial; at 1 or above the level picks the
     * image, so level 3 shows battery_full_3. A level with no case leaves the image from earlier
     * binds in place. A tap opens a TypedDialog with the level and progress read at bind time.
     */
    private void setProgressIcon(final int itemId, ImageView view) {
        final WordProgress progress = progressStore.calculateCompletion(itemId, 2);

        view.setVisibility(View.VISIBLE);
        if (progress.getProgress() == 0.0f) {
            view.setImageResource(ResourceIds.battery_empty);
        } else if (progress.getProgress() < 1.0f) { // NOT 100%
            view.setImageResource(ResourceIds.battery_partial);
        } else { // Progress is 100%
            switch (progress.getLevel()) {
                case 0:
                    view.setImageResource(ResourceIds.battery_full_0);
                    break;
                case 1:
                    view.setImageResource(ResourceIds.battery_full_1);
                    break;
                case 2:
                    view.setImageResource(ResourceIds.battery_full_2);
                    break;
                case 3:
                    view.setImageResource(ResourceIds.battery_full_3);
                    break;
                case 4:
                    view.setImageResource(ResourceIds.battery_full_4);
                    break;
                case 5:
                    view.setImageResource(ResourceIds.battery_full_0);
                    break;
            }
        }

        new AlphaTouchListener(view, true).setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
            @Override
            public boolean onTouched(View view) {
                new TypedDialog().showWithType(context, progress.getLevel(), progress.getProgress());

                return false;
            }
        });
    }

    /**
     * Records a rating of 1 for the media id through the lazily created GameResultCallback;
     * setHalfRating below does the same with 0.5.
     */
    private void setFullRating(int vocabularyId) {
        if (progressTracker == null) progressTracker = new GameResultCallback(context);

        progressTracker.setProgress(2, vocabularyId, 1f);
    }

    private void setHalfRating(int vocabularyId) {
        if (progressTracker == null) progressTracker = new GameResultCallback(context);

        progressTracker.setProgress(2, vocabularyId, 0.5f);
    }

    /**
     * Looks up the fragment tagged "fav_search_frag" in the MainActivity's support fragment
     * manager and returns null when none is attached.
     */
    private SearchMainFragment findSearchFragment() {
        Fragment fragment = ((MainActivity) context).getSupportFragmentManager().findFragmentByTag("fav_search_frag");

        return (fragment != null) ? (SearchMainFragment) fragment : null;
    }

    /**
     * Returns true when no search fragment is found, and otherwise whatever hasMoreItems reports.
     * Compact rows need true to add a new selection.
     */
    private boolean isFragmentIdle() {
        SearchMainFragment fragment = findSearchFragment();

        return (fragment != null) ? fragment.hasMoreItems() : true;
    }

    /**
     * Shows a confirmation naming the item's level in the app language, using the full or the
     * shorter message as completeRemove says. Only the onNegative callback calls
     * processItemAction; onPositive just returns false.
     */
    private void showRemoveConfirm(final int vocabularyId, boolean completeRemove, final int position) {
        int levelId = AppUtils.getLevelIdForPresentation(context, 2, vocabularyId);
        String levelName = AppUtils.getLevelTranslation(context, 2, AppUtils.getLanguageId(context), levelId);

        int stringId = completeRemove ? ResourceIds2.download_level_full_message : ResourceIds2.download_level_message;
        ConfirmDialog dialog = new ConfirmDialog(context);
        dialog.showSimple(context.getResources().getString(ResourceIds2.download_level_title), context.getResources().getString(stringId, levelName), context.getResources().getString(ResourceIds2.download_level_negative), context.getResources().getString(ResourceIds2.download_level_positive), false);
        dialog.setChoiceListeners(new ConfirmDialog.ChoiceListener() {
            @Override
            public boolean onPositive() {
                return false;
            }

            @Override
            public boolean onNegative() {
                processItemAction(vocabularyId, position);

                return false;
            }
        });
    }

    private void showTooManyItems() {
        MessageDialog2 dialog = new MessageDialog2();
        dialog.showMessage(context, "Add exception", "Too many items");
    }

    // Delays the list refresh and restarts the delay on each new request
    private void scheduleRefresh(boolean instantUpdate) {
        // The pending refresh is cancelled and reposted, or on the first call the runnable and
        // handler are created. For example, queries set 300 ms apart keep pushing the refresh
        // back, so it runs 1300 ms after the last of them.
        if ((refreshTask != null) && (handler != null)) {
            handler.removeCallbacks(refreshTask);
        } else {
            if (refreshTask == null) {
                refreshTask = new Runnable() {
                    @Override
                    public void run() {
                        if (context != null) {
                            notifyDataSetChanged();
                        }
                    }
                };
            }

            if (handler == null) handler = new Handler();
        }

        // The delay is 5 ms for instant updates and 1300 ms otherwise.
        int delay = instantUpdate ? 5 : 1300;

        handler.postDelayed(refreshTask, delay);
    }

    /**
     * Shows the selected_count string formatted with the set's size and a trailing space, so three
     * ids format it with "3". An empty set hides the label.
     */
    private void updateSelectionCount() {
        if (countView != null) {
            if (selectedIds.size() > 0) {
                countView.setVisibility(View.VISIBLE);

                String stringId = context.getResources().getString(ResourceIds2.selected_count, String.valueOf(selectedIds.size())) + " ";

                countView.setText(stringId);
            } else {
                countView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Passes the selection size to the search fragment as its page offset, then tells the listener
     * whether every listed item is selected.
     */
    private void notifySelectionListeners() {
        SearchMainFragment searchFragment = findSearchFragment();

        if (searchFragment != null)
            searchFragment.setPageOffset(selectedIds.size());

        if (selectionListener != null)
            selectionListener.onSelectionChanged(isAllSelected());
    }

    /**
     * True only when the list and the selection are both non-empty and every listed id is in the
     * set; selected ids missing from the list are ignored. For example, items 1 and 2 with
     * selection {1, 2, 9} give true, and with {1} give false.
     */
    private boolean isAllSelected() {
        if ((items != null && !items.isEmpty()) && (selectedIds != null && !selectedIds.isEmpty())) {
            Iterator iterator = items.iterator();

            while (iterator.hasNext()) {
                WordItem item = (WordItem) iterator.next();

                if (!selectedIds.contains(item.getId())) return false;
            }

            return true;
        }

        return false;
    }

    public static void onAddClick(View view) {

    }

    private static void onRemoveClick(View view) {

    }

    private static void onPlayClick(View view) {

    }

    private static void onShareClick(View view) {

    }

    private static void onFavoriteClick(View view) {

    }

    private static void onDetailClick(View view) {

    }

    private static void onHelpClick(View view) {

    }

    private static void onMoreClick(View view) {

    }

    /**
     * Replaces the selection with every listed id, rebinds and updates the count. A null or empty
     * list leaves everything as it was, and neither the repository nor the listeners hear of the
     * change.
     */
    public void selectAll() {
        if ((items != null) && (items.size() > 0)) {
            if (selectedIds != null) {
                selectedIds.clear();
            } else {
                selectedIds = new HashSet();
            }

            WordItem item;
            Iterator iterator = items.iterator();

            while (iterator.hasNext()) {
                item = (WordItem) iterator.next();

                selectedIds.add(item.getId());
            }

            notifyDataSetChanged();
            updateSelectionCount();
        }
    }

    /**
     * Empties the selection only when the list is non-empty, so on an empty list the old ids stay.
     * Nothing is written to the repository and no listener is called.
     */
    public void clearSelection() {
        if ((items != null) && (items.size() > 0)) {
            if (selectedIds != null) {
                selectedIds.clear();
            } else {
                selectedIds = new HashSet();
            }

            notifyDataSetChanged();
            updateSelectionCount();
        }
    }

    /**
     * Returns the live set itself, so a caller's changes show in rows at their next bind.
     */
    public HashSet getSelectedItems() {
        return selectedIds;
    }

    /**
     * Returns false when the list is null or the position is at or past its end. Otherwise it
     * reports whether the item's sound is downloaded, the same test the rows use.
     */
    public boolean isItemAvailableAt(int position) {
        if (items != null && items.size() > position) {
            WordItem item = (WordItem) items.get(position);

            return isItemAvailable(item.getMediaId());
        }

        return false;
    }

    private boolean isItemAvailable(int itemId) {
        return MediaFiles.isSoundDownloaded(context, 2, itemId);
    }

    /**
     * For subscribed users, posts RangeInfo(6), loads the word's description and shows
     * ReportListFragment in the search fragment's child container with enter and exit animations.
     * Others get an unavailable message. Any exception while building or committing the
     * transaction, including one from a missing search fragment, is caught and printed.
     */
    public final void showReportFragment(WordItem item) {
        if(AppUtils.isSubscribed(context)) {
            org.greenrobot.eventbus.EventBus.getDefault().post(new RangeInfo(6));

            GameLoadTask loadTask = new GameLoadTask(context);
            WordDescription wordDescription = loadTask.loadWordDetails(2, item.getId());

            try {
                Bundle arguments = new Bundle();
                arguments.putInt("AppID", 2);
                arguments.putParcelable("wpDescription", wordDescription);

                Fragment reportFragment = new ReportListFragment();
                reportFragment.setArguments(arguments);

                FragmentTransaction ft = findSearchFragment().getChildFragmentManager().beginTransaction(); // over the search page: a tab's page under it may hold a fragment_container too
                ft.setCustomAnimations(AnimRes.fragment_enter, AnimRes.fragment_exit);
                ft.replace(ViewIds.fragment_container, reportFragment, "rapportFragment").commit();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else {
            MessageDialog2 dialog = new MessageDialog2();
            dialog.showMessage(context, context.getResources().getString(ResourceIds2.report_unavailable_title), context.getResources().getString(ResourceIds2.report_unavailable_message));
        }
    }

    /**
     * onItemSelected receives the adapter position of a full row that is being opened.
     * onSelectionChanged receives, after each compact tap, whether every listed item is now
     * selected.
     */
    public interface SelectionListener {
        void onSelectionChanged(boolean selectedAll);

        void onItemSelected(int position);
    }

    // ItemViewHolder class
    public static class ItemViewHolder extends RecyclerView.ViewHolder {

        public final TextView infoView;
        public final TextView titleTop;
        public final TextView subtitleTop;
        public final TextView wordTop;
        public final RoundedImageViewAllForSearchV2 thumbnail;
        public final TextView wordBottom;
        public final TextView translationView;
        public final TextView hintView;
        public final TextView detailView;
        public final TextView statsView;
        public final ImageView checkIcon;
        public final ImageView checkIconBottom;
        public final ImageView toggleIcon;
        public final ExpandableRelativeLayout expandTop;
        public final ExpandableRelativeLayout expandMiddle;
        public final ExpandableWeightLayout expandWeight;
        public final ExpandableRelativeLayout expandBottom;
        public final RelativeLayout rootLayout;
        public final LinearLayout topContainer;
        public final LinearLayout footerRow;
        public final LinearLayout actionRow;
        public final batteryImageView batteryView;
        public final ProgressBar progressBar;
        public final ImageView playIcon;
        public final ImageView shareIcon;
        public final ImageView soundIcon;
        public final SwitchCompat favoriteSwitch;

        /**
         * Each view is looked up once when the holder is created, and none is checked for null, so
         * the full row layout must contain every id below.
         */
        public ItemViewHolder(View view) {
            super(view);
            infoView = view.findViewById(ViewIds.item_info);
            topContainer = view.findViewById(ViewIds.suggestion_top_lt);
            titleTop = view.findViewById(ViewIds.suggestion_title_top);
            toggleIcon = view.findViewById(ViewIds.suggestion_toggle_icon);
            checkIconBottom = view.findViewById(ViewIds.suggestion_check_bottom_icon);
            checkIcon = view.findViewById(ViewIds.suggestion_check_icon);
            subtitleTop = view.findViewById(ViewIds.suggestion_subtitle_top);
            wordTop = view.findViewById(ViewIds.suggestion_word_top);

            thumbnail = view.findViewById(ViewIds.suggestion_thumbnail);
            wordBottom = view.findViewById(ViewIds.item_word_bottom);
            translationView = view.findViewById(ViewIds.item_translation_bottom);
            hintView = view.findViewById(ViewIds.item_hint_bottom);
            detailView = view.findViewById(ViewIds.item_detail_bottom);
            statsView = view.findViewById(ViewIds.suggestion_stats);
            expandTop = view.findViewById(ViewIds.suggestion_expand_lt_top);
            expandMiddle = view.findViewById(ViewIds.suggestion_expand_lt_middle);
            expandWeight = view.findViewById(ViewIds.suggestion_expand_lt_weight);
            expandBottom = view.findViewById(ViewIds.suggestion_expand_lt_bottom);
            soundIcon = view.findViewById(ViewIds.suggestion_sound_icon);
            shareIcon = view.findViewById(ViewIds.suggestion_share_icon);
            rootLayout = view.findViewById(ViewIds.suggestion_ll_root);
            batteryView = view.findViewById(ViewIds.battery_icon);
            favoriteSwitch = view.findViewById(ViewIds.suggestion_switch);
            actionRow = view.findViewById(ViewIds.action_lt);
            footerRow = view.findViewById(ViewIds.suggestion_footer_lt);
            progressBar = view.findViewById(ViewIds.progressBar);
            playIcon = view.findViewById(ViewIds.suggestion_play_icon);
        }
    }

    /**
     * Compact rows reuse ids from the full layout: titleView is suggestion_subtitle_top,
     * subtitleView is item_word_bottom, and the battery area is battery_lt. Both compact layouts,
     * native and standard, are bound through this holder.
     */
    public static class CompactViewHolder extends RecyclerView.ViewHolder {

        public final TextView titleView;
        public final TextView subtitleView;
        public final RelativeLayout contentLayout;
        public final LinearLayout topContainer;
        public final LinearLayout actionRow;
        public final batteryImageView batteryView;
        public final ImageButton moreButton;

        public CompactViewHolder(View view) {
            super(view);
            titleView = view.findViewById(ViewIds.suggestion_subtitle_top);
            subtitleView = view.findViewById(ViewIds.item_word_bottom);
            contentLayout = view.findViewById(ViewIds.suggestion_ll_root);
            topContainer = view.findViewById(ViewIds.suggestion_top_lt);
            moreButton = view.findViewById(ViewIds.more_button);
            actionRow = view.findViewById(ViewIds.battery_lt);
            batteryView = view.findViewById(ViewIds.battery_icon);
        }
    }
}
