/*
 * Builds a filter panel of chip sections drawn from the words or phrases database and keeps the
 * user's picks in its selection fields. Each change goes out over EventBus as a FilterChangeEvent,
 * followed by a TopicSummary. onViewCreated reads the arguments set by newInstance, wires the
 * close, reset, apply and language-spinner controls, then lays out the sections through
 * addAllSections at fixed indexes of mainLayout. Chip taps update the fields, and topic and
 * subtopic taps also rebuild or recompute the subtopic section at index 4. Incoming
 * ResultCountEvent and TopicEntries are handled only when their mode or group id equals mode, and
 * the panel closes by hiding itself (close button, back key) or removing itself (apply).
 */
package app.search;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.database.LearningDatabase;
import app.database.PhrasesDatabase;
import app.database.WordsDbHelper;
import app.resources.AnimRes;
import app.resources.DimenRes;
import app.resources.ResourceIds;
import app.resources.ResourceIds2;
import app.resources.ResourceIdsMain;
import app.resources.ViewIds;
import app.search.model.FilterChangeEvent;
import app.search.model.FilterChipEntry;
import app.search.model.FilterOption;
import app.search.model.ResultCountEvent;
import app.search.model.StepInfo;
import app.search.model.TopicEntries;
import app.search.model.TopicSummary;

import com.norvotix.utils.AppUtils;
import com.nex3z.flowlayout.FlowLayout;

import events2.NavigationEvent;

import java.util.ArrayList;
import java.util.Iterator;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SearchFilterFragment extends Fragment {

    /**
     * When true, closing the panel first makes the activity's searchOverlay view visible; the
     * value comes from the third newInstance argument.
     */
    public boolean showOverlay;
    /**
     * Picks the database and the strings: 2 uses the words database and word texts, and any other
     * value uses the phrases ones. It is also compared with the mode or group id of incoming
     * events and is sent in every FilterChangeEvent.
     */
    public int mode = 2;

    /**
     * Single-choice picks hold the chosen option id, or -1 when nothing in that group is selected.
     */
    public int selectedFavourite = -1;
    public int selectedHide = -1;
    public int selectedFormality = -1;
    public int selectedGender = -1;
    /**
     * Index of the chosen language-spinner entry. It stays -1 until first set, so the first
     * setSelectedSpinnerIndex call always posts an event.
     */
    public int selectedSortIndex = -1;
    /**
     * Set when any section's toggle is expanded and cleared when the subtopic section is built
     * empty; createSection reads it only for type 6.
     */
    public boolean collapsed = false;

    /**
     * Multi-choice picks hold boxed option ids. Removals pass Integer objects so that
     * ArrayList.remove(Object) runs, not remove(int index).
     */
    public ArrayList selectedWordTypes = new ArrayList();
    public ArrayList selectedPartOfSpeech = new ArrayList();
    public ArrayList selectedTopicIds = new ArrayList();
    /**
     * The subtopics in effect: every subtopic of the selected topics when no type-6 chip is
     * picked, otherwise a copy of selectedCategoryIds. updateSubtopicSection recomputes it.
     */
    public ArrayList selectedSubtopicIds = new ArrayList();
    /**
     * Ids of the type-6 chips the user picked. While this list is non-empty, topic changes are
     * sent as action 2 with an empty list instead of action 1 with the topic ids.
     */
    public ArrayList selectedCategoryIds = new ArrayList();
    public ArrayList selectedLevels = new ArrayList();

    public LinearLayout mainLayout;
    public LinearLayout closeLayout;
    public TextView resultCountText;
    public Spinner sortSpinner;
    public LayoutInflater inflater;
    public TextView emptyHint;
    /**
     * Stays false until onViewCreated finishes; until then every chip that is built is also
     * recorded in filterItems.
     */
    public boolean initialized = false;

    /**
     * Entries for the chips built before initialized was set. notifyFilterChanged appends
     * summaryItems to this list and then posts it.
     */
    public ArrayList filterItems = new ArrayList();
    /**
     * Entries for the subtopic options of the current topic selection, rebuilt on every
     * updateSubtopicSection call.
     */
    public ArrayList summaryItems = new ArrayList();


    public SearchFilterFragment() {
    }

    /**
     * Delivered on the main thread while the fragment is registered, from onStart to onStop.
     * Counts for another mode are ignored, and resultCountText is null before onViewCreated.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ResultCountEvent event) {
        if (event == null) {
            return;
        }

        if (event.getMode() != mode) {
            return;
        }

        if (resultCountText != null) {
            updateResultCount(event.getCount());
        }
    }

    /**
     * Relabels chips already on screen. Each entry's type and value form the tag filter_type_id
     * that createFilterChip put on the chip's text view, and entries with no matching chip are
     * skipped.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(TopicEntries event) {
        if (event == null)
            return;

        if (event.getGroupId() != mode)
            return;

        ArrayList<FilterChipEntry> items = event.getItems();

        for (FilterChipEntry item : items) {
            updateFilterLabel(item.getType(), item.getValue(), item.getTitle());
        }
    }

    /**
     * The arguments are read back in onViewCreated. An absent key leaves the field default: mode
     * 2, count 0, overlay off.
     */
    public static SearchFilterFragment newInstance(int mode, int resultCount, boolean showOverlay) {
        SearchFilterFragment fragment = new SearchFilterFragment();
        Bundle args = new Bundle();
        args.putInt("search_filter_main_fragment_1", mode);
        args.putInt("search_filter_main_fragment_2", resultCount);
        args.putBoolean("search_filter_main_fragment_3", showOverlay);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The container only supplies layout params here, because attachToRoot is false.
        View view = inflater.inflate(ResourceIdsMain.fragmentSearchFilter, container, false);
        // Forces right-to-left layout for languages that AppUtils.isRtlLanguage reports for
        // the current language id.
        if (AppUtils.isRtlLanguage(getActivity(), AppUtils.getLanguageId(getActivity()))) {
            view.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Re-arms the back-key handler on every resume, since the handler needs the root view to
        // hold focus.
        registerBackKey();
    }

    @Override
    public void onStart() {
        super.onStart();

        // EventBus rejects a second registration of the same subscriber, hence the check. onStop
        // unregisters so that no events arrive while the fragment is stopped.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

    }

    @Override
    public void onStop() {
        super.onStop();

        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Bundle args = getArguments();

        // This count is shown until the first ResultCountEvent for this mode arrives.
        int resultCount = 0;

        if (args != null) {
            if (args.containsKey("search_filter_main_fragment_1"))
                mode = args.getInt("search_filter_main_fragment_1");

            if (args.containsKey("search_filter_main_fragment_2"))
                resultCount = args.getInt("search_filter_main_fragment_2");

            if (args.containsKey("search_filter_main_fragment_3"))
                showOverlay = args.getBoolean("search_filter_main_fragment_3");
        }

        mainLayout = view.findViewById(ViewIds.filterSections);
        closeLayout = view.findViewById(ViewIds.closeButton);

        // The close button hides the fragment rather than removing it. updateResultCount disables
        // the button when the count is zero or below, and a disabled view delivers no clicks.
        closeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeFragment();
            }
        });

        NestedScrollView scrollView = view.findViewById(ViewIds.filterScroll);

        LinearLayout resetLayout = view.findViewById(ViewIds.resetButton);

        resetLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // selectedFavourite and selectedCategoryIds are not part of this test, though both
                // are cleared when it passes.
                boolean hasActiveFilters =
                        selectedHide != -1 ||
                                !selectedWordTypes.isEmpty() ||
                                !selectedPartOfSpeech.isEmpty() ||
                                !selectedTopicIds.isEmpty() ||
                                !selectedSubtopicIds.isEmpty() ||
                                !selectedLevels.isEmpty() ||
                                selectedFormality != -1 ||
                                selectedGender != -1;

                if (hasActiveFilters) {
                    selectedFavourite = -1;
                    selectedHide = -1;
                    selectedWordTypes.clear();
                    selectedPartOfSpeech.clear();
                    selectedTopicIds.clear();
                    selectedSubtopicIds.clear();
                    selectedCategoryIds.clear();
                    selectedLevels.clear();
                    selectedFormality = -1;
                    selectedGender = -1;

                    // Rebuilds every section in place, so all chips come back unselected. The
                    // subtopic section comes back with no topics chosen, so it shows its empty
                    // message.
                    addAllSections();

                    // This action-3 event with no type follows the type-6 event that
                    // updateSubtopicSection already posted during the rebuild.
                    dispatchFilterEvent(3, -1, new ArrayList());
                    scrollView.fullScroll(View.FOCUS_UP);
                }

                // Runs even when no filter was active. It posts a sort event only if the index was
                // not already 0.
                setSelectedSpinnerIndex(0);
            }
        });

        resultCountText = view.findViewById(ViewIds.resultCount);
        emptyHint = view.findViewById(ViewIds.resultHint);

        LinearLayout applyLayout = view.findViewById(ViewIds.applyButton);

        applyLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Posts the same action-3 event as reset, then removes the fragment through
                // closeFragmentAlt instead of hiding it.
                dispatchFilterEvent(3, -1, new ArrayList());
                closeFragmentAlt();
            }
        });

        // The spinner offers the stored language and the interface language, and it is hidden when
        // both are the same id.
        int currentLanguageId = AppUtils.getStoredLanguageId(getActivity());
        int languageId = AppUtils.getLanguageId(getActivity());

        if (currentLanguageId == languageId) {
            LinearLayout spinnerLayout = view.findViewById(ViewIds.sortLayout);
            spinnerLayout.setVisibility(View.GONE);
        } else {
            String[] languagesArr = new String[2];
            boolean rtlLanguage = AppUtils.isRtlLanguage(getActivity(), languageId);
            // U+200E is the Unicode left-to-right mark. Prefixing it when the interface language
            // is right-to-left gives each title a left-to-right start inside the RTL layout set in
            // onCreateView.
            String currentLanguage = (rtlLanguage ? "\u200e" : "") + AppUtils.getLanguageTitle(getActivity(), currentLanguageId);
            String interfaceLanguage = (rtlLanguage ? "\u200e" : "") + AppUtils.getLanguageTitle(getActivity(), languageId);
            languagesArr[0] = currentLanguage;
            languagesArr[1] = interfaceLanguage;

            sortSpinner = view.findViewById(ViewIds.sortSpinner);

            ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(getActivity(), ResourceIdsMain.itemSpinnerLanguage, languagesArr);
            sortSpinner.setAdapter(spinnerAdapter);

            // Restores an earlier choice when the view is recreated on the same fragment instance;
            // -1 means no choice has been made yet.
            if (selectedSortIndex != -1) {
                setSelectedSpinnerIndex(selectedSortIndex);
            }

            // Returning true consumes every touch, so the Spinner's own dropdown never opens. A
            // press opens SortOrderFragment instead, and its choice comes back through
            // setSelectedSpinnerIndex.
            sortSpinner.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                        showSortDialog();
                    }
                    return true;
                }
            });
        }

        // The sections must be built before the summary is posted, because building them fills
        // summaryItems and, while initialized is still false, filterItems.
        addAllSections();

        updateResultCount(resultCount);

        notifyFilterChanged();

        // From here on createFilterChip stops adding to filterItems, so later rebuilds do not
        // record their chips again.
        initialized = true;

        EventBus.getDefault().post(new StepInfo(8));
    }

    /**
     * Returns null when there is no activity or inflater. With options, the chips go into
     * sectionFlow, and a FilterLayoutListener trims the flow to two rows after layout. A type-6
     * section built while collapsed is the exception: it gets a 100-row limit and no toggle. With
     * no options, emptyMess is shown instead, and only the subtopic section passes one; a null
     * message leaves just the title.
     */
    public final View createSection(int type, String title, ArrayList options, String emptyMess) {
        FragmentActivity activity = getActivity();
        if (activity == null)
            return null;

        if (inflater == null) {
            inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (inflater == null) return null;
        }

        // Inflated with no parent, so the item root's layout params are not applied;
        // mainLayout.addView later gives it default ones.
        View row = inflater.inflate(ResourceIdsMain.itemFilterSection, null);
        if (row == null) return null;

        TextView titleView = row.findViewById(ViewIds.sectionTitle);
        titleView.setText(title);

        if (options != null && !options.isEmpty()) {
            FlowLayout flowLayout = row.findViewById(ViewIds.sectionFlow);

            if (type == 6 && collapsed) {
                flowLayout.setMaxRows(100);
            }

            FlowLayout flowLayoutExtra = row.findViewById(ViewIds.sectionFlowExtra);

            TextView toggleView = row.findViewById(ViewIds.sectionToggle);

            for (Object o : options) {
                FilterOption option = (FilterOption) o;
                // The section type is passed both as the chip's type and as its section type.
                View chip = createFilterChip(type, option, type);
                flowLayout.addView(chip);
            }

            // The listener removes itself after its first global layout pass.
            if (type != 6 || !collapsed) {

                // Vertical slack for FilterLayoutListener: a chip starts a new row when its y
                // exceeds the current row top by more than this many pixels.
                int offset = activity.getResources().getDimensionPixelSize(DimenRes.filterRowSpacing);

                ViewTreeObserver observer = flowLayout.getViewTreeObserver();

                observer.addOnGlobalLayoutListener(new FilterLayoutListener(this, flowLayout, offset, toggleView, flowLayoutExtra));
            }

        } else if (emptyMess != null) {

            // An empty subtopic section clears collapsed, so the next non-empty build trims its
            // rows and shows the toggle again.
            if (type == 6)
                collapsed = false;

            TextView emptyText = row.findViewById(ViewIds.sectionEmpty);
            emptyText.setVisibility(View.VISIBLE);
            emptyText.setText(emptyMess);
        }

        return row;
    }

    /**
     * Builds one chip and its click handler. The chip's root view carries the group and icon tags
     * for single-choice groups, the inner chipLayout carries the option id, and chipText carries
     * the string tag read by updateFilterLabel. Only type-6 chips can start selected, when their
     * id is in selectedCategoryIds; all other chips start unselected with the normal icon.
     */
    public final View createFilterChip(int type, FilterOption option, int sectionType) {
        FragmentActivity activity = getActivity();

        if (activity == null)
            return null;

        if (inflater == null) {
            inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (inflater == null) return null;
        }

        final View chip = inflater.inflate(ResourceIdsMain.itemFilterChip, null);
        if (chip == null) return null;

        final LinearLayout chipLayout = chip.findViewById(ViewIds.chipLayout);
        chipLayout.setTag(option.getId());

        final ImageView chipIcon = chip.findViewById(ViewIds.chipIcon);

        TextView chipText = chip.findViewById(ViewIds.chipText);

        if (sectionType == 6 && selectedCategoryIds.contains(option.getId())) {
            chip.setSelected(true);

            if (option.getSelectedIconId() != -1) {
                chipIcon.setImageResource(AppUtils.getDrawableIdOrDefault(activity, String.valueOf(option.getSelectedIconId())));
            }

        } else {
            // An icon id of -1 leaves the layout's own image in place.
            if (option.getIconId() != -1) {
                chipIcon.setImageResource(AppUtils.getDrawableIdOrDefault(activity, String.valueOf(option.getIconId())));
            }
        }

        // For type 5 and option id 12, the tag is filter_5_12.
        chipText.setTag("filter_" + (type) + "_" + option.getId());
        chipText.setText(option.getLabel());

        if (!initialized) {
            FilterChipEntry entry = new FilterChipEntry(type, option.getId(), option.getLabel());
            filterItems.add(entry);
        }

        chip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // This is the state before the tap; every branch below treats !selected as the
                // chip now being selected.
                boolean selected = chip.isSelected();

                // Single-choice groups: deselect the chip of the same group that was selected before
                if (type == 1 || type == 2 ||
                        type == 8 || type == 9) {
                    String groupTag = "";
                    switch (type) {
                        case 1:
                            groupTag = "favourite";
                            break;
                        case 2:
                            groupTag = "hide";
                            break;
                        case 8:
                            groupTag = "formal_informal";
                            break;
                        case 9:
                            groupTag = "man_woman";
                            break;
                    }

                    View groupChip = mainLayout.findViewWithTag(groupTag);

                    if (groupChip != null && groupChip.isSelected()) {
                        groupChip.setSelected(false);

                        // Icon ids stored as strings when the earlier chip was picked. Its icon is
                        // reset only when both stored ids and both of this option's ids are
                        // present.
                        String enabledChipIconResource = (String) groupChip.getTag(ViewIds.selectedIconTag);
                        String disabledChipIconResource = (String) groupChip.getTag(ViewIds.normalIconTag);

                        if (getActivity() != null) {
                            if (enabledChipIconResource != null && disabledChipIconResource != null) {
                                if (option.getSelectedIconId() != -1 && option.getIconId() != -1) {
                                    ImageView groupChipIcon = groupChip.findViewById(ViewIds.chipIcon);
                                    if (groupChipIcon != null) {
                                        int resId = AppUtils.getDrawableIdOrDefault(getActivity(), !selected ? disabledChipIconResource : enabledChipIconResource);
                                        groupChipIcon.setImageResource(resId);
                                    }
                                }
                            }
                        }

                        // Clearing the tags frees the group, so the next findViewWithTag no longer
                        // returns this chip.
                        groupChip.setTag(null);
                        groupChip.setTag(ViewIds.selectedIconTag, null);
                        groupChip.setTag(ViewIds.normalIconTag, null);
                    }

                    // The chip now being selected takes over the group tag and stores its own icon
                    // ids for the next switch.
                    if (!selected) {
                        chip.setTag(groupTag);
                        chip.setTag(ViewIds.selectedIconTag, String.valueOf(option.getSelectedIconId()));
                        chip.setTag(ViewIds.normalIconTag, String.valueOf(option.getIconId()));
                    } else {
                        chip.setTag(null);
                        chip.setTag(ViewIds.selectedIconTag, null);
                        chip.setTag(ViewIds.normalIconTag, null);
                    }
                }

                if (getActivity() != null) {
                    // Shows the icon for the new state: the normal icon when leaving selection,
                    // the selected icon when entering it. The switch is skipped unless both ids
                    // differ from -1.
                    if (option.getSelectedIconId() != -1 && option.getIconId() != -1) {
                        int resId = AppUtils.getDrawableIdOrDefault(getActivity(), String.valueOf(selected ? option.getIconId() : option.getSelectedIconId()));
                        chipIcon.setImageResource(resId);
                    }
                }

                chip.setSelected(!selected);

                switch (type) {
                    case 1:

                        // For example, selecting option 3 sends [3], and tapping it again sends
                        // [-1]; the list always carries exactly one value.
                        if (!selected) {
                            selectedFavourite = option.getId();
                        } else {
                            selectedFavourite = -1;
                        }

                        ArrayList favourite = new ArrayList();
                        favourite.add(selectedFavourite);

                        dispatchFilterEvent(1, type, favourite);

                        break;
                    case 2:

                        if (!selected) {
                            selectedHide = option.getId();
                        } else {
                            selectedHide = -1;
                        }

                        ArrayList hide = new ArrayList();
                        hide.add(selectedHide);

                        dispatchFilterEvent(1, type, hide);

                        break;
                    case 3:

                        // Multi-choice types send the shared field list itself.
                        if (!selected) {
                            selectedWordTypes.add(option.getId());
                        } else {
                            selectedWordTypes.remove(Integer.valueOf(option.getId()));
                        }

                        dispatchFilterEvent(1, type, selectedWordTypes);

                        break;
                    case 4:

                        if (!selected) {
                            selectedPartOfSpeech.add(option.getId());
                        } else {
                            selectedPartOfSpeech.remove(Integer.valueOf(option.getId()));
                        }

                        dispatchFilterEvent(1, type, selectedPartOfSpeech);

                        break;
                    case 5:

                        if (!selected) {
                            selectedTopicIds.add(option.getId());

                            // While type-6 chips are picked, topic changes are sent as action 2
                            // with an empty list instead of the topic ids.
                            if (selectedCategoryIds.isEmpty()) {
                                dispatchFilterEvent(1, 5, selectedTopicIds);
                            } else {
                                dispatchFilterEvent(2, 5, new ArrayList());
                            }

                            // Rebuilds the subtopic section at index 4 for the new set of topics.
                            updateSubtopicSection(4, true);

                        } else {
                            ArrayList tmpList = new ArrayList();
                            tmpList.add(option.getId());
                            selectedTopicIds.remove(Integer.valueOf(option.getId()));

                            // Subtopics of the deselected topic are dropped from the selection
                            ArrayList subtopicOptions = buildSubtopicOptions(getActivity(), mode, tmpList);

                            if (subtopicOptions != null && subtopicOptions.size() > 0) {
                                Iterator it = subtopicOptions.iterator();
                                while (it.hasNext()) {
                                    FilterOption subtopicOption = (FilterOption) it.next();
                                    int id = subtopicOption.getId();
                                    selectedSubtopicIds.remove(Integer.valueOf(id));
                                    selectedCategoryIds.remove(Integer.valueOf(id));
                                }
                            }

                            if (selectedCategoryIds.isEmpty()) {
                                dispatchFilterEvent(1, 5, selectedTopicIds);
                            } else {
                                dispatchFilterEvent(2, 5, new ArrayList());
                            }

                            updateSubtopicSection(4, true);
                        }

                        break;
                    case 6:

                        // The id is added to both lists. updateSubtopicSection below then replaces
                        // selectedSubtopicIds with a copy of selectedCategoryIds, or with every
                        // subtopic of the selected topics when no picks remain.
                        if (!selected) {
                            selectedCategoryIds.add(option.getId());
                            selectedSubtopicIds.add(option.getId());
                        } else {
                            selectedCategoryIds.remove(Integer.valueOf(option.getId()));
                            selectedSubtopicIds.remove(Integer.valueOf(option.getId()));
                        }

                        if (selectedCategoryIds.isEmpty()) {
                            dispatchFilterEvent(1, 5, selectedTopicIds);
                        } else {
                            dispatchFilterEvent(2, 5, new ArrayList());
                        }

                        // With showLabel false, the section view is not rebuilt, so the tapped
                        // chip keeps its state on screen. Only the lists, summaryItems and a
                        // type-6 event are refreshed.
                        updateSubtopicSection(4, false);

                        // Sends the in-effect subtopic list a second time, after the event that
                        // updateSubtopicSection already posted.
                        dispatchFilterEvent(1, type, selectedSubtopicIds);

                        break;
                    case 7:

                        if (!selected) {
                            selectedLevels.add(option.getId());
                        } else {
                            selectedLevels.remove(Integer.valueOf(option.getId()));
                        }

                        dispatchFilterEvent(1, type, selectedLevels);

                        break;
                    case 8:

                        if (!selected) {
                            selectedFormality = option.getId();
                        } else {
                            selectedFormality = -1;
                        }

                        ArrayList formal = new ArrayList();
                        formal.add(selectedFormality);

                        dispatchFilterEvent(1, type, formal);

                        break;
                    case 9:

                        if (!selected) {
                            selectedGender = option.getId();
                        } else {
                            selectedGender = -1;
                        }

                        ArrayList gender = new ArrayList();
                        gender.add(selectedGender);

                        dispatchFilterEvent(1, type, gender);

                        break;
                }

            }
        });

        return chip;
    }

    /**
     * Fills mainLayout by index: formality method at 0 (type 2), highlight at 1 (type 3), level at
     * 2 (type 4), topics at 3 (type 5) and subtopics at 4 (type 6). Then index 5 gets part of
     * speech (type 7) in mode 2, otherwise gender (type 8) at 5 and hide (type 9) at 6. Each call
     * replaces the child at its index or inserts it there. A first build must fill the indexes in
     * ascending order, since addView rejects an index past the child count.
     */
    public final void addAllSections() {
        addFormalitySection(0);
        addHighlightSection(1, mode);
        addLevelSection(2);
        addTopicSection(3);

        updateSubtopicSection(4, true);

        if (mode == 2) {
            addPartOfSpeechSection(5);
        } else {
            addGenderSection(5);
            addHideSection(6);
        }
    }

    /**
     * Returns early without a live activity. Topic chips are type 5, and only addAllSections
     * rebuilds this section, so the topic chips keep their selected state across topic taps.
     */
    public final void addTopicSection(int pos) {
        FragmentActivity activity = getActivity();

        if (activity == null || activity.isFinishing())
            return;

        if (mainLayout != null && mainLayout.getChildCount() > pos)
            mainLayout.removeViewAt(pos);

        ArrayList topicFilterList = buildTopicOptions(getActivity(), mode);
        View topicSection = createSection(5, getString(ResourceIds2.topicTitle), topicFilterList, null);

        mainLayout.addView(topicSection, pos);
    }

    /**
     * Recomputes selectedSubtopicIds and summaryItems, posts them as a type-6 event and, with
     * showLabel set, rebuilds the section view at pos. Example: topics [3] with subtopics 10 and
     * 11 and no picks give [10, 11]; after picking 11 the result is [11].
     */
    public final void updateSubtopicSection(int pos, boolean showLabel) {
        FragmentActivity activity = getActivity();

        if (activity == null || activity.isFinishing())
            return;

        if (showLabel) {
            if (mainLayout != null && mainLayout.getChildCount() > pos)
                mainLayout.removeViewAt(pos);
        }

        if (selectedCategoryIds.size() == 0) {
            selectedSubtopicIds.clear();

            ArrayList subtopicFilterList = buildSubtopicOptions(getActivity(), mode, selectedTopicIds);

            if (subtopicFilterList != null && subtopicFilterList.size() > 0) {
                Iterator it = subtopicFilterList.iterator();
                while (it.hasNext()) {
                    FilterOption option = (FilterOption) it.next();
                    selectedSubtopicIds.add(option.getId());
                }
            }
        } else {
            selectedSubtopicIds.clear();
            // The field is replaced by a new list copied from selectedCategoryIds, so later
            // category changes do not alter it until the next call.
            selectedSubtopicIds = new ArrayList(selectedCategoryIds);
        }

        // Queried again, whichever branch ran above, to list every subtopic chip of the selected
        // topics.
        ArrayList subtopicFilterList = buildSubtopicOptions(getActivity(), mode, selectedTopicIds);

        summaryItems.clear();
        for (Object o : subtopicFilterList) {
            FilterOption option = (FilterOption) o;

            FilterChipEntry entry = new FilterChipEntry(6, option.getId(), option.getLabel());
            summaryItems.add(entry);
        }

        dispatchFilterEvent(1, 6, selectedSubtopicIds);

        if (showLabel) {
            // With no topics selected the query returns nothing, so this section shows its empty
            // message.
            View subtopicSection = createSection(6, getString(ResourceIds2.subtopicTitle), subtopicFilterList, getString(ResourceIds2.subtopicEmpty));
            mainLayout.addView(subtopicSection, pos);
        }
    }

    public final void addLevelSection(int pos) {
        FragmentActivity activity = getActivity();

        if (activity == null || activity.isFinishing())
            return;

        if (mainLayout != null && mainLayout.getChildCount() > pos)
            mainLayout.removeViewAt(pos);

        ArrayList levelFilterList = buildLevelOptions(getActivity(), mode);
        // Chips built here have type 4, and createFilterChip stores type-4 taps in
        // selectedPartOfSpeech.
        View levelSection = createSection(4, getString(ResourceIds2.levelTitle), levelFilterList, null);

        mainLayout.addView(levelSection, pos);
    }

    public final void addPartOfSpeechSection(int pos) {
        FragmentActivity activity = getActivity();

        if (activity == null || activity.isFinishing())
            return;

        if (mainLayout != null && mainLayout.getChildCount() > pos)
            mainLayout.removeViewAt(pos);

        ArrayList posFilterList = buildPartOfSpeechOptions(getActivity());
        // Chips built here have type 7, whose taps go to selectedLevels.
        View posSection = createSection(7, getString(ResourceIds2.partOfSpeechTitle), posFilterList, null);

        mainLayout.addView(posSection, pos);
    }

    public final void addHighlightSection(int pos, int mode) {
        FragmentActivity activity = getActivity();

        if (activity == null || activity.isFinishing())
            return;

        View highlightSection;

        if (mainLayout != null && mainLayout.getChildCount() > pos)
            mainLayout.removeViewAt(pos);

        ArrayList highlightFilterList = buildHighlightOptions(getActivity(), mode);
        // Chips built here have type 3, whose taps go to selectedWordTypes.
        highlightSection = createSection(3, getString(ResourceIds2.highlightTitle), highlightFilterList, null);

        mainLayout.addView(highlightSection, pos);
    }

    public final void addFormalitySection(int pos) {
        FragmentActivity activity = getActivity();

        if (activity == null || activity.isFinishing())
            return;

        if (mainLayout != null && mainLayout.getChildCount() > pos)
            mainLayout.removeViewAt(pos);

        ArrayList formalityFilterList = buildFormalityOptions(getActivity());
        // Chips built here have type 2: a single-choice group whose pick goes to selectedHide.
        View formalitySection = createSection(2, getString(mode == 2 ? ResourceIds2.hideTitleWords : ResourceIds2.hideTitlePhrases), formalityFilterList, null);

        mainLayout.addView(formalitySection, pos);
    }

    public final void addGenderSection(int pos) {
        FragmentActivity activity = getActivity();

        if (activity == null || activity.isFinishing())
            return;

        if (mainLayout != null && mainLayout.getChildCount() > pos)
            mainLayout.removeViewAt(pos);

        ArrayList genderFilterList = buildGenderOptions(getActivity());
        // Chips built here have type 8: a single-choice group whose pick goes to
        // selectedFormality.
        View genderSection = createSection(8, getString(ResourceIds2.formalityTitle), genderFilterList, null);

        mainLayout.addView(genderSection, pos);
    }

    public final void addHideSection(int pos) {
        FragmentActivity activity = getActivity();

        if (activity == null || activity.isFinishing())
            return;

        if (mainLayout != null && mainLayout.getChildCount() > pos)
            mainLayout.removeViewAt(pos);

        ArrayList hideFilterList = buildHideOptions(getActivity());
        // Chips built here have type 9: a single-choice group whose pick goes to selectedGender.
        View hideSection = createSection(9, getString(ResourceIds2.genderTitle), hideFilterList, null);

        mainLayout.addView(hideSection, pos);
    }

    /**
     * Six fixed options with ids 1 to 6. Both icon arguments get the same resource, and only the
     * label text depends on mode.
     */
    public final ArrayList buildHighlightOptions(Context context, int mode) {
        ArrayList options = new ArrayList();
        options.add(new FilterOption(ResourceIds.highlightIcon1, ResourceIds.highlightIcon1, context.getResources().getString(mode == 2 ? ResourceIds2.highlightWordsOption1 : ResourceIds2.highlightPhrasesOption1), 1));
        options.add(new FilterOption(ResourceIds.highlightIcon2, ResourceIds.highlightIcon2, context.getResources().getString(mode == 2 ? ResourceIds2.highlightWordsOption2 : ResourceIds2.highlightPhrasesOption2), 2));
        options.add(new FilterOption(ResourceIds.highlightIcon3, ResourceIds.highlightIcon3, context.getResources().getString(mode == 2 ? ResourceIds2.highlightWordsOption3 : ResourceIds2.highlightPhrasesOption3), 3));
        options.add(new FilterOption(ResourceIds.highlightIcon4, ResourceIds.highlightIcon4, context.getResources().getString(mode == 2 ? ResourceIds2.highlightWordsOption4 : ResourceIds2.highlightPhrasesOption4), 4));
        options.add(new FilterOption(ResourceIds.highlightIcon5, ResourceIds.highlightIcon5, context.getResources().getString(mode == 2 ? ResourceIds2.highlightWordsOption5 : ResourceIds2.highlightPhrasesOption5), 5));
        options.add(new FilterOption(ResourceIds.highlightIcon6, ResourceIds.highlightIcon6, context.getResources().getString(mode == 2 ? ResourceIds2.highlightWordsOption6 : ResourceIds2.highlightPhrasesOption6), 6));
        return options;
    }

    /**
     * Two options with ids 0 and 1, built with the two-argument constructor.
     */
    public final ArrayList buildGenderOptions(Context context) {
        ArrayList options = new ArrayList();
        options.add(new FilterOption(context.getResources().getString(ResourceIds2.formalityOptionZero), 0));
        options.add(new FilterOption(context.getResources().getString(ResourceIds2.formalityOptionOne), 1));

        return options;
    }

    /**
     * Two options listed with id 1 first, then id 0.
     */
    public final ArrayList buildFormalityOptions(Context context) {
        ArrayList options = new ArrayList();
        options.add(new FilterOption(context.getResources().getString(ResourceIds2.hideOptionOne), 1));
        options.add(new FilterOption(context.getResources().getString(ResourceIds2.hideOptionZero), 0));

        return options;
    }

    /**
     * Two options with ids 1 and 2.
     */
    public final ArrayList buildHideOptions(Context context) {
        ArrayList options = new ArrayList();
        options.add(new FilterOption(context.getResources().getString(ResourceIds2.genderOptionOne), 1));
        options.add(new FilterOption(context.getResources().getString(ResourceIds2.genderOptionTwo), 2));
        return options;
    }

    /**
     * Reads every topic translated into the interface language, ordered by TopicID, from the words
     * database in mode 2 and the phrases database otherwise. getCount is checked before
     * moveToFirst, and any cursor returned is closed.
     */
    public final ArrayList buildTopicOptions(Context context, int mode) {
        ArrayList options = new ArrayList();

        LearningDatabase learningDatabase;

        if (mode == 2) {
            learningDatabase = WordsDbHelper.getWordsInstance(context);
        } else {
            learningDatabase = PhrasesDatabase.getInstance(context);
        }

        Cursor topicCursor = learningDatabase.query("Select LanguageTranslation, TopicID from TopicTranslations where LanguageID = " + AppUtils.getLanguageId(context) + " order by TopicID asc");

        if (topicCursor != null) {
            if (topicCursor.getCount() > 0) {
                topicCursor.moveToFirst();
                while (!topicCursor.isAfterLast()) {
                    options.add(new FilterOption(topicCursor.getString(0), topicCursor.getInt(1)));
                    topicCursor.moveToNext();
                }
            }

            topicCursor.close();
        }

        return options;
    }

    public final ArrayList buildSubtopicOptions(Context context, int mode, ArrayList topicIds) {
        ArrayList options = new ArrayList();

        // An empty id list would leave nothing inside the in ( ) clause, so no query runs.
        if (topicIds == null || topicIds.isEmpty())
            return options;

        String topicIdsString = "";

        // Joins the ids with commas: [3, 7] becomes 3,7.
        for (int i = 0; i < topicIds.size(); i++) {
            topicIdsString += topicIds.get(i);

            if (i < topicIds.size() - 1) {
                topicIdsString += ",";
            }
        }

        LearningDatabase learningDatabase;

        if (mode == 2) {
            learningDatabase = WordsDbHelper.getWordsInstance(context);
        } else {
            learningDatabase = PhrasesDatabase.getInstance(context);
        }

        // The group by in the subquery lists each subtopic once even when several selected topics
        // share it. Results are sorted by translated name.
        Cursor subtopicCursor = learningDatabase.query("Select LanguageTranslation, SubtopicID from SubtopicTranslations where LanguageID = " + AppUtils.getLanguageId(context) + " and SubtopicID in (Select SubtopicID from Groups where TopicID in ( " + topicIdsString + " ) group by SubtopicID) order by LanguageTranslation asc");

        if (subtopicCursor != null) {
            if (subtopicCursor.getCount() > 0) {
                subtopicCursor.moveToFirst();
                while (!subtopicCursor.isAfterLast()) {
                    options.add(new FilterOption(subtopicCursor.getString(0), subtopicCursor.getInt(1)));
                    subtopicCursor.moveToNext();
                }
            }

            subtopicCursor.close();
        }

        return options;
    }

    /**
     * Always uses the words database, whatever mode is. It attaches the database Words_ plus the
     * stored language id, collects the PosIDs found in its WordTranslations, then reads the
     * translations of only those parts of speech.
     */
    public final ArrayList buildPartOfSpeechOptions(Context context) {
        ArrayList options = new ArrayList();

        LearningDatabase learningDatabase = WordsDbHelper.getWordsInstance(context);
        String wordsDb = "Words_" + AppUtils.getStoredLanguageId(context);
        learningDatabase.attachDatabase(context, wordsDb);

        String existingPosIds = "";

        // Builds a list such as 1,2,5; the isLast check keeps the comma off the final id.
        Cursor wordsCursor = learningDatabase.query("Select PosID from " + wordsDb + ".WordTranslations group by PosID HAVING COUNT(*) > 0");

        if (wordsCursor != null) {
            if (wordsCursor.getCount() > 0) {
                wordsCursor.moveToFirst();
                while (!wordsCursor.isAfterLast()) {
                    existingPosIds += wordsCursor.getInt(0);
                    if (!wordsCursor.isLast()) {
                        existingPosIds += ",";
                    }

                    wordsCursor.moveToNext();
                }
            }

            wordsCursor.close();
        }

        Cursor posCursor = learningDatabase.query("Select LanguageTranslation, PosID from PosTranslations where LanguageID = " + AppUtils.getLanguageId(context) + " and PosID in (" + existingPosIds + ") order by PosID asc");

        if (posCursor != null) {
            if (posCursor.getCount() > 0) {
                posCursor.moveToFirst();
                while (!posCursor.isAfterLast()) {
                    options.add(new FilterOption(posCursor.getString(0), posCursor.getInt(1)));
                    posCursor.moveToNext();
                }
            }

            posCursor.close();
        }

        return options;
    }

    public final ArrayList buildLevelOptions(Context context, int mode) {
        ArrayList options = new ArrayList();

        LearningDatabase learningDatabase;

        if (mode == 2) {
            learningDatabase = WordsDbHelper.getWordsInstance(context);
        } else {
            learningDatabase = PhrasesDatabase.getInstance(context);
        }

        Cursor levelCursor = learningDatabase.query("Select LanguageTranslation, LevelID from LevelTranslations where LanguageID = " + AppUtils.getLanguageId(context) + " order by LevelID asc");

        if (levelCursor != null) {
            if (levelCursor.getCount() > 0) {

                // The lower of the two AppUtils limits caps the levels shown. With 5 and 3, levels
                // 1 to 3 are kept and the rest skipped.
                int maxLevel = Math.min(AppUtils.getMaxLevel(context, mode, AppUtils.getStoredLanguageId(context))
                        , AppUtils.getTranslationLevel(context, mode, AppUtils.getLanguageId(context)));

                levelCursor.moveToFirst();
                while (!levelCursor.isAfterLast()) {
                    String levelTranslation = levelCursor.getString(0);
                    int levelId = levelCursor.getInt(1);
                    if (levelId <= maxLevel) {
                        options.add(new FilterOption(levelTranslation, levelId));
                    }

                    levelCursor.moveToNext();
                }
            }

            levelCursor.close();
        }

        return options;
    }

    /**
     * findViewWithTag compares tags with equals, so this string must match createFilterChip's
     * format exactly.
     */
    public final void updateFilterLabel(int type, int id, String label) {
        if (mainLayout != null) {
            TextView textView = mainLayout.findViewWithTag("filter_" + type + "_" + id);
            if (textView != null) {
                textView.setText(label);
            }
        }
    }

    /**
     * Hides rather than removes, so the fields and the view survive for a later show.
     * commitAllowingStateLoss lets the commit go through even after state has been saved. The
     * FilterChangeEvent carries 1 when any type-6 chip is picked and 0 otherwise.
     */
    private void closeFragment() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            if (showOverlay)
                showOverlay();
            FragmentManager manager = activity.getSupportFragmentManager();
            FragmentTransaction transaction = manager.beginTransaction();
            transaction.setCustomAnimations(AnimRes.panelEnter, AnimRes.panelExit);
            transaction.hide(this).commitAllowingStateLoss();

            EventBus.getDefault().post(new FilterChangeEvent(4, mode, selectedCategoryIds.isEmpty() ? 0 : 1, null));
            EventBus.getDefault().post(new NavigationEvent(99));
            EventBus.getDefault().post(new StepInfo(0));
        }
    }

    /**
     * Works like closeFragment but removes the fragment; the apply button calls this one.
     */
    public final void closeFragmentAlt() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            if (showOverlay)
                showOverlay();
            FragmentManager manager = activity.getSupportFragmentManager();
            FragmentTransaction transaction = manager.beginTransaction();
            transaction.setCustomAnimations(AnimRes.panelEnter, AnimRes.panelExit);
            transaction.remove(this).commitAllowingStateLoss();

            EventBus.getDefault().post(new FilterChangeEvent(4, mode, selectedCategoryIds.isEmpty() ? 0 : 1, null));
            EventBus.getDefault().post(new NavigationEvent(99));
            EventBus.getDefault().post(new StepInfo(0));
        }
    }

    public final void showOverlay() {
        // Looks the overlay up in the activity's content view, not in this fragment's view. Both
        // callers check getActivity first.
        LinearLayout el = getActivity().getWindow().getDecorView().findViewById(android.R.id.content).findViewById(ViewIds.searchOverlay);
        el.setVisibility(View.VISIBLE);
    }


    /**
     * Adds the dialog to the activity's sortDialogContainer with the current index, and its pick
     * comes back through setSelectedSpinnerIndex.
     */
    public void showSortDialog() {
        FragmentActivity activity = getActivity();

        if (activity != null) {
            FragmentManager manager = activity.getSupportFragmentManager();
            FragmentTransaction transaction = manager.beginTransaction();

            SortOrderFragment sortDialog = new SortOrderFragment();
            sortDialog.setSelectedIndex(selectedSortIndex);
            sortDialog.setListener(new SortOrderFragment.SelectionListener() {
                @Override
                public void onSelected(int index) {
                    setSelectedSpinnerIndex(index);
                }
            });

            transaction.add(ViewIds.sortDialogContainer, sortDialog, null).commitAllowingStateLoss();
        }
    }

    /**
     * Posts StepInfo(8), applies the index, then after 1000 ms on a Handler bound to the calling
     * thread's looper calls registerBackKey, so the root view takes focus and the back key again.
     */
    public void onSortChanged(int value) {
        EventBus.getDefault().post(new StepInfo(8));
        setSelectedSpinnerIndex(value);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                registerBackKey();
            }
        }, 1000);
    }

    /**
     * Posts action 5 only when the index changes, so repeated resets to 0 send nothing.
     */
    public void setSelectedSpinnerIndex(int value) {
        if (selectedSortIndex != value) {
            selectedSortIndex = value;
            if (sortSpinner != null)
                sortSpinner.setSelection(selectedSortIndex);

            EventBus.getDefault().post(new FilterChangeEvent(5, -1, selectedSortIndex, null));
        }
    }

    /**
     * Posts the chip entries for this mode. Each call first appends the current summaryItems to
     * filterItems, and dispatchFilterEvent calls this after every filter event.
     */
    public final void notifyFilterChanged() {
        if (filterItems != null) {
            if (summaryItems != null) {
                filterItems.addAll(summaryItems);
            }
            EventBus.getDefault().post(new TopicSummary(mode, filterItems));
        }
    }

    /**
     * The root view must be focusable in touch mode and hold focus to receive key events. Only the
     * ACTION_UP of the back key is consumed, which hides the panel through closeFragment; other
     * keys pass on.
     */
    public final void registerBackKey() {
        if (getActivity() == null || getActivity().isFinishing())
            return;

        if (getView() != null) {
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();
            getView().setOnKeyListener(new View.OnKeyListener() {

                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {

                    if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                        closeFragment();
                        return true;
                    }

                    return false;
                }
            });
        }
    }

    /**
     * Passes action and type through unchanged, and every call is followed by a TopicSummary post.
     */
    public final void dispatchFilterEvent(int action, int type, ArrayList ids) {
        EventBus.getDefault().post(new FilterChangeEvent(action, mode, type, ids));
        notifyFilterChanged();
    }

    /**
     * Uses resultCountText, closeLayout and emptyHint, so it is only valid after onViewCreated has
     * found them.
     */
    public final void updateResultCount(int count) {
        String loadText;

        if (mode == 2) {
            loadText = getString(ResourceIds2.resultCountWords, String.valueOf(count));
        } else {
            loadText = getString(ResourceIds2.resultCountPhrases, String.valueOf(count));
        }

        resultCountText.setText(loadText);

        closeLayout.setEnabled(count > 0);

        LinearLayout.MarginLayoutParams params = (LinearLayout.LayoutParams) resultCountText.getLayoutParams();

        if (count == 0) {
            emptyHint.setVisibility(View.GONE);
            // Margin = large size minus small size plus AppUtils.dpToPixels(3.5f). For 24 px, 16
            // px and a return of 7, that is 15 px above and below.
            int networkVerticalMargin = getResources().getDimensionPixelSize(DimenRes.resultCountTextLarge) - getResources().getDimensionPixelSize(DimenRes.resultCountTextSmall) + AppUtils.dpToPixels(3.5f);

            params.setMargins(0, networkVerticalMargin, 0, networkVerticalMargin);

            resultCountText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(DimenRes.resultCountTextLarge));
        } else {
            emptyHint.setVisibility(View.VISIBLE);
            params.setMargins(0, 0, 0, 0);

            resultCountText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(DimenRes.resultCountTextSmall));
        }

        resultCountText.setLayoutParams(params);
    }

}
