/*
 * Binds WordItem search results to a RecyclerView in one of two row styles, chosen once at
 * construction by compactMode: full rows, of which one at a time can be expanded, or compact rows
 * that toggle membership in a selection. Full rows show the item's text highlighted against the
 * current query, sound buttons, a progress icon, a known-word switch and a download pin, and in
 * the expanded state a thumbnail, report button and transcription. selectedIds is shared by every
 * bind callback, selectAll, clearSelection and the counter view. In full mode it is loaded from
 * favoritesStore and written back on each check toggle; in compact mode it also feeds the search
 * fragment and listener through notifySelectionChanged. updateItems swaps the list and, unless the
 * query is unchanged, schedules one delayed refresh through a single Handler runnable. The context
 * must be a BaseActivity for the constructor and a MainActivity for getSearchFragment, since both
 * cast it.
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
import app.games.model.RangeInfo;
import app.model.dashboard.DashboardEvent;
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
import stats.WordProgress;
import words.WordItem;

import base.BaseActivity;
import events2.NavigationEvent;

import com.norvotix.activities.MainActivity;
import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;
import com.norvotix.utils.FileDownloaderUtil;
import com.norvotix.widgets.battery.batteryImageView;
import com.norvotix.widgets.expendableLayoutExtends.ExpandableRelativeLayout;
import com.norvotix.widgets.expendableLayoutExtends.ExpandableWeightLayout;
import com.norvotix.widgets.linearLayout.imageView.RoundedImageViewAllForSearchV2;
import com.google.firebase.auth.FirebaseAuth;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

public class SearchResultsAdapter extends BaseResultsAdapter {

    /**
     * getItemViewType depends only on compactMode, so a list never mixes the two types:
     * VIEW_TYPE_ITEM is used for every full row and VIEW_TYPE_HEADER for every compact row, not
     * for a separate header row.
     */
    public final int VIEW_TYPE_ITEM = 1;
    public final int VIEW_TYPE_HEADER = 2;

    public Context context;
    public boolean isDarkMode = false;
    /**
     * This starting value is replaced by the stored language id in the constructor before anything
     * reads it.
     */
    public int languageId = 16;
    /**
     * Holds the item id, not the position, of the one row drawn expanded, or -1 when none is.
     * Changing it to another id makes the old row fall back to the collapsed layout on its next
     * bind.
     */
    public int expandedId = -1;
    /**
     * Adapter position of the row that shows the ready download bar and pin, or -1. It is set
     * through setExpandedPosition and reset to -1 once a pin tap starts a download. Because it is
     * a position rather than an id, it follows whichever item sits at that index.
     */
    public int progressPosition = -1;
    public int transparentColor;
    public int textColor;
    public int highlightColor;
    /**
     * Last query passed to updateItems, null before the first call. It drives highlighting and
     * decides whether a refresh is scheduled.
     */
    public String query;

    /**
     * Created lazily by scheduleRefresh, together with refreshTask, and reused afterwards so that
     * a pending refresh can be cancelled.
     */
    public Handler handler;
    public Runnable refreshTask;
    /**
     * Raw list of WordItem objects, cast on each access. It stays null until updateItems runs, and
     * getItemCount reports 0 until then.
     */
    public ArrayList items;
    /**
     * Holds item ids (WordItem.getId values, boxed) rather than positions, so a selection survives
     * reordering or filtering of items.
     */
    public HashSet selectedIds;
    public SearchListener listener;
    public GameResultCallback resultCallback;
    /**
     * Looked up once in the constructor from the activity's content view. It may be null, and
     * updateSelectionCounter checks for that.
     */
    public TextView selectionCounter;
    /**
     * Every add and remove in this class uses list key 3, the same key the constructor reads to
     * preload selectedIds.
     */
    public CourseItemRepository favoritesStore;

    public LayoutInflater inflater;
    public ProgressSyncTask progressLoader;

    /**
     * Alpha applied by AlphaTouchListener while a row or compact button is pressed.
     */
    public final float dimAlpha = 0.65f;
    /**
     * True when the stored language equals the app language. In that case rows show only the
     * primary text and hide the translation label.
     */
    public boolean isSameLanguage;
    public boolean compactMode;
    /**
     * Read in the constructor and again on each updateItems call, so a settings change is seen at
     * the next list update.
     */
    public boolean showSecondaryText;

    /**
     * Views of the full row layout. The four expandable layouts work in two pairs, top with bottom
     * and weight with progress, and each pair is swapped between the collapsed and expanded
     * states.
     */
    public static class ItemViewHolder extends RecyclerView.ViewHolder {
        public final LinearLayout leftButtons;
        public final LinearLayout rightButtons;
        public final ImageView speakerIcon;
        public final ImageView infoIcon;
        public final ImageView pinIcon;
        public final LinearLayout rowLayout;
        public final RoundedImageViewAllForSearchV2 thumbnail;
        public final ImageView lockIcon;
        public final SwitchCompat favoriteSwitch;
        public final ProgressBar progressBar;

        public final TextView nameLabel;
        public final TextView detailLabel;
        public final TextView translationLabel;
        public final TextView counterLabel;
        public final TextView extraLabel;
        public final TextView statusLabel;
        public final TextView titleLabel;
        public final TextView numberLabel;
        public final TextView hintLabel;

        public final ExpandableRelativeLayout expandableTop;
        public final ExpandableRelativeLayout expandableBottom;
        public final ExpandableWeightLayout expandableWeight;
        public final ExpandableRelativeLayout expandableProgress;

        public final batteryImageView batteryIcon;
        public final ImageView checkIconAlt;
        public final ImageView checkIcon;
        public final RelativeLayout badgeLayout;

        public ItemViewHolder(View itemView) {
            super(itemView);

            thumbnail = itemView.findViewById(ViewIds.result_thumbnail);
            lockIcon = itemView.findViewById(ViewIds.result_lock);
            infoIcon = itemView.findViewById(ViewIds.result_info_icon);
            checkIconAlt = itemView.findViewById(ViewIds.result_check_alt);
            checkIcon = itemView.findViewById(ViewIds.result_check);
            numberLabel = itemView.findViewById(ViewIds.result_number);
            titleLabel = itemView.findViewById(ViewIds.result_title);
            nameLabel = itemView.findViewById(ViewIds.result_name);
            detailLabel = itemView.findViewById(ViewIds.result_detail);
            translationLabel = itemView.findViewById(ViewIds.result_translation);
            extraLabel = itemView.findViewById(ViewIds.result_extra);
            statusLabel = itemView.findViewById(ViewIds.result_status);
            counterLabel = itemView.findViewById(ViewIds.result_counter);
            hintLabel = itemView.findViewById(ViewIds.result_hint);
            batteryIcon = itemView.findViewById(ViewIds.result_battery);
            progressBar = itemView.findViewById(ViewIds.result_progress);
            badgeLayout = itemView.findViewById(ViewIds.result_badge);

            rowLayout = itemView.findViewById(ViewIds.result_row);
            speakerIcon = itemView.findViewById(ViewIds.result_speaker);
            favoriteSwitch = itemView.findViewById(ViewIds.result_switch);
            // pinIcon is the download view, rightButtons the report area and leftButtons the
            // switch area. Bind uses them for the download tap, openRapport and flipping
            // favoriteSwitch.
            pinIcon = itemView.findViewById(ViewIds.result_download);
            rightButtons = itemView.findViewById(ViewIds.result_report_layout);
            leftButtons = itemView.findViewById(ViewIds.result_switch_layout);
            expandableTop = itemView.findViewById(ViewIds.result_expandable_top);
            expandableBottom = itemView.findViewById(ViewIds.result_expandable_bottom);
            expandableWeight = itemView.findViewById(ViewIds.result_expandable_weight);
            expandableProgress = itemView.findViewById(ViewIds.result_expandable_progress);
        }
    }

    /**
     * Views of the compact row layout. Both compact layouts inflated in onCreateViewHolder must
     * supply these ids.
     */
    public static class CompactViewHolder extends RecyclerView.ViewHolder {
        public final TextView titleLabel;
        public final TextView detailLabel;
        public final LinearLayout footerLayout;
        public final ImageButton menuButton;
        public final batteryImageView batteryIcon;
        public final LinearLayout buttonsLayout;
        public final RelativeLayout badgeLayout;

        public CompactViewHolder(View itemView) {
            super(itemView);

            titleLabel = itemView.findViewById(ViewIds.result_title);
            detailLabel = itemView.findViewById(ViewIds.result_detail);
            badgeLayout = itemView.findViewById(ViewIds.result_badge);

            buttonsLayout = itemView.findViewById(ViewIds.result_buttons);
            menuButton = itemView.findViewById(ViewIds.result_select_button);
            footerLayout = itemView.findViewById(ViewIds.result_footer);
            batteryIcon = itemView.findViewById(ViewIds.result_battery);
        }
    }

    /**
     * Steps that depend on the course language run after languageId is read, because
     * isSameLanguage, progressLoader and favoritesStore all use it.
     */
    public SearchResultsAdapter(Context context, boolean compactMode) {
        this.context = context;
        languageId = AppUtils.getStoredLanguageId(context);
        transparentColor = ContextCompat.getColor(context, android.R.color.transparent);
        textColor = ContextCompat.getColor(context, ColorRes.search_text);
        highlightColor = ContextCompat.getColor(context, ColorRes.search_highlight);
        isSameLanguage = languageId == AppUtils.getLanguageId(context);
        showSecondaryText = AppPreferences.getSettingsForCurrentCourse(context).getSecondaryVisibility(context) == 1;
        progressLoader = new ProgressSyncTask(context, languageId);
        // In compact mode the selection starts empty. In full mode the empty set is replaced below
        // by the ids stored in list 3.
        selectedIds = new HashSet();
        this.compactMode = compactMode;
        inflater = LayoutInflater.from(context);
        expandedId = -1;
        favoritesStore = new CourseItemRepository(context, languageId);
        if (!compactMode) {
            selectedIds = new HashSet(favoritesStore.findLinkedItemIds(3));
        }

        // Casts context to BaseActivity, so any other context type throws ClassCastException here.
        selectionCounter = ((BaseActivity) context).getWindow().getDecorView().findViewById(android.R.id.content).findViewById(ViewIds.selection_counter);
        // Dark mode is on only when the "dm" setting equals 1. In bind it hides the info, lock and
        // speaker icons.
        isDarkMode = AppPreferences.getSettingValue(context, 0, "dm") == 1;
    }

    @Override
    public int getItemViewType(int position) {
        if (compactMode) {
            return VIEW_TYPE_HEADER;
        } else {
            return VIEW_TYPE_ITEM;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;
        View itemView;

        switch (viewType) {
            case VIEW_TYPE_HEADER:
                // The compact layout differs by language, since same-language rows show only one
                // line of text.
                int layoutRes = isSameLanguage ? ResourceIdsMain.item_search_compact_same_language : ResourceIdsMain.item_search_compact;
                itemView = inflater.inflate(layoutRes, parent, false);

                holder = new CompactViewHolder(itemView);
                break;

            case VIEW_TYPE_ITEM:
                itemView = inflater.inflate(ResourceIdsMain.item_search_result, parent, false);

                holder = new ItemViewHolder(itemView);
                break;
        }

        // Null only for a view type other than the two that getItemViewType returns.
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // A null entry leaves the recycled holder showing whatever it was last bound to.
        WordItem item = (WordItem) items.get(position);
        if (item == null)
            return;

        switch (holder.getItemViewType()) {
            case VIEW_TYPE_ITEM: {

                // Unlocked means the item's sound file is already downloaded. The media id is
                // passed, and it drives the sound buttons, icon dimming and thumbnail choice
                // below.
                final boolean isUnlocked = isItemUnlocked(item.getMediaId());

                final ItemViewHolder itemHolder = ((ItemViewHolder) holder);
                // Only the last row gets the extra bottom padding. Every other row resets it to 0,
                // because recycled holders would otherwise keep it.
                if (position == items.size() - 1) {
                    itemHolder.badgeLayout.setPadding(0, 0, 0, context.getResources().getDimensionPixelSize(DimenRes.result_padding));
                } else {
                    itemHolder.badgeLayout.setPadding(0, 0, 0, 0);
                }
                // Tapping a collapsed row only records its id and reports the position to the
                // listener; the expanded layout appears when the row is next bound with a matching
                // expandedId. Tapping the expanded row collapses it in place and redraws its
                // collapsed content without waiting for a rebind. If no listener is set, a newly
                // recorded expansion stays invisible until something rebinds the row.
                AlphaTouchListener listInfoListener = new AlphaTouchListener(itemHolder.rowLayout, true, dimAlpha);
                listInfoListener.setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
                    @Override
                    public boolean onTouched(View view) {
                        if (expandedId != item.getId()) {
                            expandedId = item.getId();

                            if (listener != null) {
                                // The holder's current adapter position is passed, so changes to
                                // the list since bind do not leave the listener with a stale index.
                                listener.onItemExpanded(itemHolder.getAbsoluteAdapterPosition());
                            }

                            return false;
                        }

                        // Reverses the delayed expand posted during bind: top collapses while
                        // bottom expands, and weight collapses while progress expands.
                        expandedId = -1;
                        itemHolder.expandableTop.collapse();
                        itemHolder.expandableBottom.expand();
                        itemHolder.expandableWeight.collapse();
                        itemHolder.expandableProgress.expand();

                        //check on favorites sync condition
                        if (AppPreferences.isFavoritesSync(context)) {
                            itemHolder.checkIcon.setVisibility(View.VISIBLE);
                            itemHolder.checkIconAlt.setVisibility(View.VISIBLE);

                            if (selectedIds.contains(item.getId())) {
                                itemHolder.checkIcon.setImageResource(ResourceIds.ic_checked);
                                itemHolder.checkIconAlt.setImageResource(ResourceIds.ic_checked);
                            } else {
                                itemHolder.checkIcon.setImageResource(ResourceIds.ic_unchecked);
                                itemHolder.checkIconAlt.setImageResource(ResourceIds.ic_unchecked);
                            }

                            // Each tap flips the id in selectedIds and writes the change to
                            // favoritesStore list 3 immediately. Only checkIcon's image is updated
                            // here, while checkIconAlt keeps the image set when the row was drawn.
                            AlphaTouchListener checkInfoListener = new AlphaTouchListener(itemHolder.checkIcon, true);
                            checkInfoListener.setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
                                @Override
                                public boolean onTouched(View view) {
                                    if (selectedIds.contains(item.getId())) {
                                        selectedIds.remove(item.getId());
                                        itemHolder.checkIcon.setImageResource(ResourceIds.ic_unchecked);
                                        favoritesStore.removeVocabularyItem(3, item.getId());
                                    } else {
                                        selectedIds.add(item.getId());
                                        itemHolder.checkIcon.setImageResource(ResourceIds.ic_checked);
                                        favoritesStore.addVocabularyItem(3, item.getId());
                                    }
                                    return false;
                                }
                            });
                        } else {
                            itemHolder.numberLabel.setVisibility(View.INVISIBLE);
                            itemHolder.checkIcon.setVisibility(View.INVISIBLE);
                            itemHolder.checkIconAlt.setVisibility(View.INVISIBLE);
                        }

                        if (isDarkMode) {
                            itemHolder.infoIcon.setVisibility(View.GONE);
                        } else {
                            itemHolder.infoIcon.setImageResource(ResourceIds.ic_sound);
                            if (isUnlocked) {
                                itemHolder.infoIcon.setAlpha(1f);
                                AlphaTouchListener infoListener = new AlphaTouchListener(itemHolder.infoIcon, true);
                                infoListener.setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
                                    @Override
                                    public boolean onTouched(View view) {
                                        playLoudSound(item.getMediaId());
                                        return false;
                                    }
                                });
                            } else {
                                // A locked item only gets a dimmed icon, and no sound listener is
                                // attached in this branch.
                                itemHolder.infoIcon.setAlpha(0.6f);
                            }
                        }

                        if (isSameLanguage) {
                            itemHolder.nameLabel.setVisibility(View.INVISIBLE);
                            // Same-language rows show one highlighted primary text. Other rows
                            // show the highlighted translation and, when secondary text is enabled
                            // and non-empty, the secondary text followed by the primary text in
                            // parentheses, for example "secondary (primary)".
                            itemHolder.translationLabel.setText(buildPrimaryText(query, transparentColor, textColor, item.getText(), item.getNormalizedText(), item.getAlternativeText()));
                        } else {
                            itemHolder.nameLabel.setText(item.getHighlightedTranslation(context, query, transparentColor, textColor));

                            if (showSecondaryText && item.getSecondaryText() != null && !item.getSecondaryText().isEmpty()) {
                                itemHolder.translationLabel.setText(TextUtils.concat(AppUtils.highlightMatch(query, transparentColor, textColor, item.getSecondaryText(), item.getNormalizedSecondaryText()), buildSecondaryText(" (" + item.getText() + ") ", query, highlightColor, textColor)));
                            } else {
                                itemHolder.translationLabel.setText(buildPrimaryText(query, transparentColor, textColor, item.getText(), item.getNormalizedText(), item.getAlternativeText()));
                            }
                        }
                        return false;
                    }
                });

                if (expandedId == item.getId()) {
                    // Shared by the lock and speaker icons of a locked item. It opens the download
                    // dialog in its "open" wording.
                    View.OnClickListener openFullVersionListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            showConfirmDialog(item.getWordId(), true, itemHolder.getAbsoluteAdapterPosition());
                        }
                    };

                    itemHolder.thumbnail.setAppID(3);
                    // The drawable resource is cleared before the item's image is set, and the
                    // reverse happens for a locked item, so a recycled thumbnail never shows both.
                    if (isUnlocked) {
                        itemHolder.thumbnail.setImageResource(0);
                        itemHolder.thumbnail.setImage(item.getImageId());
                    } else {
                        itemHolder.thumbnail.setImage(0);
                        itemHolder.thumbnail.setImageResource(ResourceIds.img_locked);

                        // Tapping a locked thumbnail opens the same download dialog as the icons,
                        // but with isOpen false, which picks the other message.
                        itemHolder.thumbnail.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                showConfirmDialog(item.getWordId(), false, itemHolder.getAbsoluteAdapterPosition());
                            }
                        });
                    }

                    if (isSameLanguage) {
                        itemHolder.nameLabel.setVisibility(View.INVISIBLE);
                        itemHolder.translationLabel.setText(buildPrimaryText(query, transparentColor, textColor, item.getText(), item.getNormalizedText(), item.getAlternativeText()));
                    } else {
                        itemHolder.nameLabel.setText(item.getHighlightedTranslation(context, query, transparentColor, textColor));
                        if (showSecondaryText && item.getSecondaryText() != null && !item.getSecondaryText().isEmpty()) {
                            itemHolder.translationLabel.setText(TextUtils.concat(AppUtils.highlightMatch(query, transparentColor, textColor, item.getSecondaryText(), item.getNormalizedSecondaryText()), buildSecondaryText(" (" + item.getText() + ") ", query, highlightColor, textColor)));
                        } else {
                            itemHolder.translationLabel.setText(buildPrimaryText(query, transparentColor, textColor, item.getText(), item.getNormalizedText(), item.getAlternativeText()));
                        }
                    }

                    //check on favorites sync condition
                    if (AppPreferences.isFavoritesSync(context)) {
                        itemHolder.checkIcon.setVisibility(View.VISIBLE);
                        itemHolder.checkIconAlt.setVisibility(View.VISIBLE);

                        if (selectedIds.contains(item.getId())) {
                            itemHolder.checkIcon.setImageResource(ResourceIds.ic_checked);
                            itemHolder.checkIconAlt.setImageResource(ResourceIds.ic_checked);
                        } else {
                            itemHolder.checkIcon.setImageResource(ResourceIds.ic_unchecked);
                            itemHolder.checkIconAlt.setImageResource(ResourceIds.ic_unchecked);
                        }

                        AlphaTouchListener checkInfoListener = new AlphaTouchListener(itemHolder.checkIconAlt, true);
                        checkInfoListener.setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
                            @Override
                            public boolean onTouched(View view) {
                                if (selectedIds.contains(item.getId())) {
                                    selectedIds.remove(item.getId());
                                    itemHolder.checkIconAlt.setImageResource(ResourceIds.ic_unchecked);
                                    favoritesStore.removeVocabularyItem(3, item.getId());
                                } else {
                                    selectedIds.add(item.getId());
                                    itemHolder.checkIconAlt.setImageResource(ResourceIds.ic_checked);
                                    favoritesStore.addVocabularyItem(3, item.getId());
                                }
                                return false;
                            }
                        });
                    } else {
                        itemHolder.numberLabel.setVisibility(View.INVISIBLE);
                        itemHolder.checkIcon.setVisibility(View.INVISIBLE);
                        itemHolder.checkIconAlt.setVisibility(View.INVISIBLE);
                    }

                    // Both pairs swap after the holder is bound, at 15 ms and then 25 ms, in the
                    // opposite order to the collapse in the row tap. new Handler() uses the
                    // calling thread's looper, which is the main thread during binding.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            itemHolder.expandableBottom.collapse();
                            itemHolder.expandableTop.expand();
                        }
                    }, 15);

                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            itemHolder.expandableProgress.collapse();
                            itemHolder.expandableWeight.expand();
                        }
                    }, 25);

                    String pattern = item.getTranscription();

                    // Shown only when a transcription exists and secondary text is off, wrapped in
                    // slashes: "abc" becomes "/abc/".
                    if (pattern != null && !pattern.isEmpty() && !showSecondaryText) {
                        String newString = "/" + pattern + "/";

                        itemHolder.extraLabel.setVisibility(View.VISIBLE);
                        itemHolder.extraLabel.setText(newString);
                    } else {
                        itemHolder.extraLabel.setVisibility(View.GONE);
                    }

                    // Passes the item id, not its word id, as the key for the completion lookup.
                    bindProgressIcon(item.getId(), itemHolder.batteryIcon);

                    itemHolder.counterLabel.setText(buildCounterText(context, 3, item.getWordId()));
                    if (isSameLanguage) {
                        itemHolder.titleLabel.setVisibility(View.GONE);
                        itemHolder.detailLabel.setText(buildPrimaryText(query, transparentColor, textColor, item.getText(), item.getNormalizedText(), item.getAlternativeText()));
                    } else {
                        itemHolder.titleLabel.setText(item.getHighlightedTranslation(context, query, transparentColor, textColor));

                        if (showSecondaryText && item.getSecondaryText() != null && !item.getSecondaryText().isEmpty()) {
                            itemHolder.detailLabel.setText(TextUtils.concat(AppUtils.highlightMatch(query, transparentColor, textColor, item.getSecondaryText(), item.getNormalizedSecondaryText()), buildSecondaryText(" (" + item.getText() + ") ", query, highlightColor, textColor)));
                        } else {
                            itemHolder.detailLabel.setText(buildPrimaryText(query, transparentColor, textColor, item.getText(), item.getNormalizedText(), item.getAlternativeText()));
                        }
                    }

                    //setup exception label
                    if (item.getExceptionFlag() == 0) {
                        itemHolder.statusLabel.setText(ResourceIds2.exception_add);
                    } else {
                        itemHolder.statusLabel.setText(ResourceIds2.exception_remove);
                    }

                    if (isDarkMode) {
                        itemHolder.lockIcon.setVisibility(View.GONE);
                        itemHolder.speakerIcon.setVisibility(View.GONE);
                    } else if (!isUnlocked) {
                        itemHolder.lockIcon.setAlpha(0.5f);
                        itemHolder.speakerIcon.setAlpha(0.5f);

                        itemHolder.lockIcon.setOnClickListener(openFullVersionListener);
                        itemHolder.speakerIcon.setOnClickListener(openFullVersionListener);
                    } else {
                        // For an unlocked item the lock icon plays the sound at full volume and
                        // the speaker icon at half volume.
                        AlphaTouchListener lockListener = new AlphaTouchListener(itemHolder.lockIcon, true);
                        lockListener.setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
                            @Override
                            public boolean onTouched(View view) {
                                playLoudSound(item.getMediaId());
                                return false;
                            }
                        });

                        AlphaTouchListener speakListener = new AlphaTouchListener(itemHolder.speakerIcon, true);
                        speakListener.setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
                            @Override
                            public boolean onTouched(View view) {
                                playSoftSound(item.getMediaId());
                                return false;
                            }
                        });
                    }

                    AlphaTouchListener rightButtonsListener = new AlphaTouchListener(itemHolder.rightButtons, true);
                    rightButtonsListener.setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
                        @Override
                        public boolean onTouched(View view) {
                            openRapport(item);
                            return false;
                        }
                    });

                    // The old listener is removed before setChecked. Otherwise restoring this
                    // recycled switch's state would fire the previous item's listener and write a
                    // known-word flag for the wrong item.
                    itemHolder.favoriteSwitch.setOnCheckedChangeListener(null);
                    // The switch is on when the word is not marked known, and a change writes the
                    // inverse back, so on means "still learning".
                    itemHolder.favoriteSwitch.setChecked(!AppUtils.isWordKnown(context, languageId, 3, item.getId()));
                    itemHolder.favoriteSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                            AppUtils.setWordKnown(context, languageId, 3, item.getId(), !b);
                            org.greenrobot.eventbus.EventBus.getDefault().post(new DashboardEvent(2, 102, item.getId()));
                        }
                    });

                    // Tapping the area around the switch flips it, which fires the change listener
                    // above and persists the new state.
                    itemHolder.leftButtons.setOnClickListener(view -> toggleSwitch(itemHolder, view));
                } else {
                    //default view
                    itemHolder.thumbnail.setImageResource(0);
                    itemHolder.thumbnail.setImage(0);

                    //check on favorites sync condition
                    if (AppPreferences.isFavoritesSync(context)) {
                        itemHolder.checkIcon.setVisibility(View.VISIBLE);
                        if (selectedIds.contains(item.getId())) {
                            itemHolder.checkIcon.setImageResource(ResourceIds.ic_checked);
                        } else {
                            itemHolder.checkIcon.setImageResource(ResourceIds.ic_unchecked);
                        }

                        AlphaTouchListener checkInfoListener = new AlphaTouchListener(itemHolder.checkIcon, true);
                        checkInfoListener.setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
                            @Override
                            public boolean onTouched(View view) {
                                if (selectedIds.contains(item.getId())) {
                                    selectedIds.remove(item.getId());
                                    itemHolder.checkIcon.setImageResource(ResourceIds.ic_unchecked);
                                    favoritesStore.removeVocabularyItem(3, item.getId());
                                } else {
                                    selectedIds.add(item.getId());
                                    itemHolder.checkIcon.setImageResource(ResourceIds.ic_checked);
                                    favoritesStore.addVocabularyItem(3, item.getId());
                                }
                                return false;
                            }
                        });
                    } else {
                        itemHolder.checkIcon.setVisibility(View.INVISIBLE);
                    }

                    if (isDarkMode) {
                        itemHolder.infoIcon.setVisibility(View.GONE);
                    } else {
                        itemHolder.infoIcon.setImageResource(ResourceIds.ic_sound);
                        if (isUnlocked) {
                            itemHolder.infoIcon.setAlpha(1f);
                            AlphaTouchListener infoListener = new AlphaTouchListener(itemHolder.infoIcon, true);
                            infoListener.setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
                                @Override
                                public boolean onTouched(View view) {
                                    playLoudSound(item.getMediaId());
                                    return false;
                                }
                            });
                        } else {
                            itemHolder.infoIcon.setAlpha(0.6f);
                        }
                    }

                    if (isSameLanguage) {
                        itemHolder.nameLabel.setVisibility(View.INVISIBLE);
                        itemHolder.translationLabel.setText(buildPrimaryText(query, transparentColor, textColor, item.getText(), item.getNormalizedText(), item.getAlternativeText()));
                    } else {
                        itemHolder.nameLabel.setText(item.getHighlightedTranslation(context, query, transparentColor, textColor));

                        if (showSecondaryText && item.getSecondaryText() != null && !item.getSecondaryText().isEmpty()) {
                            itemHolder.translationLabel.setText(TextUtils.concat(AppUtils.highlightMatch(query, transparentColor, textColor, item.getSecondaryText(), item.getNormalizedSecondaryText()), buildSecondaryText(" (" + item.getText() + ") ", query, highlightColor, textColor)));
                        } else {
                            itemHolder.translationLabel.setText(buildPrimaryText(query, transparentColor, textColor, item.getText(), item.getNormalizedText(), item.getAlternativeText()));
                        }
                    }

                    // The collapsed state is set without animation. expandableWeight animates its
                    // collapse only when it is still expanded, for example when this holder last
                    // showed an expanded row.
                    itemHolder.expandableBottom.setExpanded(true);
                    itemHolder.expandableProgress.setExpanded(true);
                    itemHolder.expandableTop.setExpanded(false);

                    if (itemHolder.expandableWeight.isExpanded()) {
                        itemHolder.expandableWeight.collapse();
                    } else {
                        itemHolder.expandableWeight.setExpanded(false);
                    }

                }

                itemHolder.numberLabel.setOnClickListener(view -> onLabelClick(view));
                itemHolder.hintLabel.setOnClickListener(view -> onCounterClick(view));
                itemHolder.titleLabel.setOnClickListener(view -> onDetailClick(view));
                itemHolder.detailLabel.setOnClickListener(view -> onNoteClick(view));
                itemHolder.batteryIcon.setOnClickListener(view -> onStatusClick(view));
                itemHolder.statusLabel.setOnClickListener(view -> onTagClick(view));
                itemHolder.extraLabel.setOnClickListener(view -> onHintClick(view));
                itemHolder.counterLabel.setOnClickListener(view -> onSubtitleClick(view));

                //setup progress bar
                itemHolder.progressBar.setTag("3_" + languageId + "_1_" + AppUtils.getLevelIdForPresentation(context, 3, item.getWordId()) + "_bar");

                // Only the row at progressPosition shows the bar full with the ready drawable,
                // plus the pin. Every other row hides both and resets the drawable, so a recycled
                // holder does not carry them over.
                if (position == progressPosition) {
                    itemHolder.progressBar.setVisibility(View.VISIBLE);
                    itemHolder.progressBar.setProgress(100);
                    itemHolder.progressBar.setProgressDrawable(ContextCompat.getDrawable(context, ResourceIds.progress_download_ready));
                    itemHolder.pinIcon.setVisibility(View.VISIBLE);

                    itemHolder.pinIcon.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // requestAccess returns true only when a download was started.
                            // Offline, signed-out and anonymous cases leave the ready state in
                            // place for another try.
                            if (requestAccess(item.getWordId(), itemHolder.getAbsoluteAdapterPosition())) {
                                progressPosition = -1;
                                itemHolder.progressBar.setProgress(0);
                                itemHolder.progressBar.setProgressDrawable(ContextCompat.getDrawable(context, ResourceIds.progress_download));
                                itemHolder.pinIcon.setVisibility(View.GONE);
                            }
                        }
                    });
                } else {
                    itemHolder.progressBar.setVisibility(View.GONE);
                    itemHolder.pinIcon.setVisibility(View.GONE);

                    itemHolder.progressBar.setProgressDrawable(ContextCompat.getDrawable(context, ResourceIds.progress_download));
                }

                break;
            }

            case VIEW_TYPE_HEADER: {
                final CompactViewHolder compactHolder = ((CompactViewHolder) holder);
                if (position == items.size() - 1) {
                    // The last compact row gets three times the padding unit, against one unit for
                    // the last full row.
                    compactHolder.badgeLayout.setPadding(0, 0, 0, context.getResources().getDimensionPixelSize(DimenRes.result_padding) * 3);
                } else {
                    compactHolder.badgeLayout.setPadding(0, 0, 0, 0);
                }

                // The button's selected state is restored from selectedIds on every bind, because
                // holders are recycled across items.
                compactHolder.menuButton.setSelected(selectedIds.contains(item.getId()));

                // Deselecting is always allowed. Selecting needs fragmentCanSelect, and a refusal
                // shows the "too many items" message. In both cases the fragment, listener and
                // counter are refreshed afterwards.
                AlphaTouchListener.AlphaTouchCallback menuPressedCallback = new AlphaTouchListener.AlphaTouchCallback() {
                    @Override
                    public boolean onTouched(View view) {
                        if (selectedIds.contains(item.getId())) {
                            compactHolder.menuButton.setSelected(false);
                            selectedIds.remove(item.getId());
                        } else {
                            if (fragmentCanSelect()) {
                                compactHolder.menuButton.setSelected(true);
                                selectedIds.add(item.getId());
                            } else {
                                showTooManyItems();
                            }
                        }

                        notifySelectionChanged();
                        updateSelectionCounter();

                        return false;
                    }
                };

                // The whole buttons area and the button itself share one callback, so a tap on
                // either toggles the same id.
                AlphaTouchListener listInfoListener = new AlphaTouchListener(compactHolder.buttonsLayout, true, dimAlpha);
                listInfoListener.setTouchListener(menuPressedCallback);
                listInfoListener = new AlphaTouchListener(compactHolder.menuButton, true, dimAlpha);
                listInfoListener.setTouchListener(menuPressedCallback);

                if (isSameLanguage) {
                    // In the same-language case detailLabel is not set, so it keeps its content
                    // from the layout or from an earlier bind.
                    compactHolder.titleLabel.setText(buildPrimaryText(query, transparentColor, textColor, item.getText(), item.getNormalizedText(), item.getAlternativeText()));
                } else {
                    compactHolder.titleLabel.setText(item.getHighlightedTranslation(context, query, transparentColor, textColor));
                    if (showSecondaryText && item.getSecondaryText() != null && !item.getSecondaryText().isEmpty()) {
                        compactHolder.detailLabel.setText(TextUtils.concat(AppUtils.highlightMatch(query, transparentColor, textColor, item.getSecondaryText(), item.getNormalizedSecondaryText()), buildSecondaryText(" (" + item.getText() + ") ", query, highlightColor, textColor)));
                    } else {
                        compactHolder.detailLabel.setText(buildPrimaryText(query, transparentColor, textColor, item.getText(), item.getNormalizedText(), item.getAlternativeText()));
                    }
                }

                compactHolder.footerLayout.setVisibility(View.VISIBLE);

                // The compact row uses the same completion icon and dialog as the full row.
                bindProgressIcon(item.getId(), compactHolder.batteryIcon);

                break;
            }
        }
    }

    @Override
    public int getItemCount() {
        if (items != null) {
            return items.size();
        }
        return 0;
    }

    /**
     * Reads the secondary-text setting before the list is swapped, so the notify in this method
     * already draws with the current value.
     */
    public void updateItems(ArrayList results, String query, boolean isDelay) {
        int status = AppPreferences.getSettingsForCurrentCourse(context).getSecondaryVisibility(context);
        showSecondaryText = status == 1;

        // The list is replaced by reference and the view is notified at once; a further refresh
        // comes later through scheduleRefresh, or not at all for an identical query.
        items = results;
        notifyDataSetChanged();
        // A shorter query, as when deleting characters ("cat" to "ca"), drops the expanded row. An
        // equal or longer query keeps it.
        if (query != null && this.query != null) {
            if (query.length() < this.query.length()) {
                expandedId = -1;
            }
        }

        // A refresh is scheduled on the first call, when either query is empty, or when the two
        // differ. "cat" after "cat" schedules nothing, but "" after "" does.
        boolean needUpdate = false;
        if (this.query == null) {
            needUpdate = true;
        } else {
            if ((query == null || this.query == null) || this.query.isEmpty() || query.isEmpty() || !this.query.equals(query)) {
                needUpdate = true;
            }
        }

        // Stored only after the comparisons above, which need the previous query.
        this.query = query;
        if (needUpdate) {
            scheduleRefresh(isDelay);
        }
    }

    public void setListener(SearchListener listener) {
        this.listener = listener;
    }

    /**
     * Sets progressPosition, the row that shows the download bar. Nothing is notified here, so the
     * bar shows when that row is next bound.
     */
    public void setExpandedPosition(int progressPosition) {
        this.progressPosition = progressPosition;
    }

    /**
     * Does nothing on a null or empty list. It neither writes to favoritesStore nor calls
     * notifySelectionChanged, so only the rows and the counter change.
     */
    public void selectAll() {
        if (items != null && items.size() > 0) {

            if (selectedIds != null) {
                selectedIds.clear();
            } else {
                selectedIds = new HashSet();
            }
            Iterator iterator = items.iterator();
            while (iterator.hasNext()) {
                WordItem item = (WordItem) iterator.next();
                selectedIds.add(item.getId());
            }

            notifyDataSetChanged();
            updateSelectionCounter();
        }
    }

    /**
     * Also does nothing when the list is empty, even if ids are still selected.
     */
    public void clearSelection() {
        if (items != null && items.size() > 0) {
            if (selectedIds != null) {
                selectedIds.clear();
            } else {
                selectedIds = new HashSet();
            }

            notifyDataSetChanged();
            updateSelectionCounter();
        }
    }

    //Helpers
    public final void bindProgressIcon(int wordId, ImageView batteryImageView) {

        // Icon choice: completion 0 gives empty, anything below 1.0 gives partial, and full
        // completion is chosen by level, with 0 and 5 showing full and 1 to 4 their own icons. For
        // example, completion 0.4 gives partial and completion 1.0 at level 3 gives level 3. A
        // level outside 0 to 5 leaves the previous image on the recycled view.
        final WordProgress progress = progressLoader.calculateCompletion(wordId, 3);
        batteryImageView.setVisibility(View.VISIBLE);

        if (progress.getCompletion() == 0) {
            batteryImageView.setImageResource(ResourceIds.battery_empty);
        } else {
            if (progress.getCompletion() < 1.0f) {
                batteryImageView.setImageResource(ResourceIds.battery_partial);
            } else {
                switch (progress.getLevel()) {
                    case 0: {
                        batteryImageView.setImageResource(ResourceIds.battery_full);
                        break;
                    }
                    case 1: {
                        batteryImageView.setImageResource(ResourceIds.battery_level_1);
                        break;
                    }
                    case 2: {
                        batteryImageView.setImageResource(ResourceIds.battery_level_2);
                        break;
                    }
                    case 3: {
                        batteryImageView.setImageResource(ResourceIds.battery_level_3);
                        break;
                    }
                    case 4: {
                        batteryImageView.setImageResource(ResourceIds.battery_level_4);
                        break;
                    }
                    case 5: {
                        batteryImageView.setImageResource(ResourceIds.battery_full);
                        break;
                    }
                }
            }
        }

        // The dialog shows the level and completion captured at bind time, not values re-read at
        // tap time.
        AlphaTouchListener infoListener = new AlphaTouchListener(batteryImageView, true);
        infoListener.setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
            @Override
            public boolean onTouched(View view) {
                new TypedDialog().showWithType(context, progress.getLevel(), progress.getCompletion());
                return false;
            }
        });
    }

    public final void scheduleRefresh(boolean isDelay) {
        // Only one refresh is ever pending: a queued refreshTask is removed before it is posted
        // again, so repeated updateItems calls within the delay collapse into a single delayed
        // notifyDataSetChanged.
        if (refreshTask != null && handler != null) {
            handler.removeCallbacks(refreshTask);
        } else {
            // Reached on the first call, when neither object exists yet; both are then kept for
            // later calls.
            if (refreshTask == null) {
                refreshTask = new Runnable() {
                    @Override
                    public void run() {
                        // The runnable does nothing when context is null, which is checked at run
                        // time rather than when it is posted.
                        if (context != null) {
                            SearchResultsAdapter.this.notifyDataSetChanged();
                        }
                    }
                };
            }
            if (handler == null) {
                handler = new Handler();
            }
        }

        // isDelay true posts after 5 ms and false after 1200 ms.
        handler.postDelayed(refreshTask, isDelay ? 5 : 1200);
    }

    /**
     * With three ids selected, the formatted string is shown with a space on each side. With none
     * selected, the counter is hidden.
     */
    public final void updateSelectionCounter() {
        if (selectionCounter != null) {
            if (selectedIds.size() > 0) {
                selectionCounter.setVisibility(View.VISIBLE);
                selectionCounter.setText(" " + context.getResources().getString(ResourceIds2.selected_count, String.valueOf(selectedIds.size())) + " ");
            } else {
                selectionCounter.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Gives the search fragment the selection size and tells the listener whether every listed
     * item is selected. Each step is skipped when its target is absent.
     */
    public final void notifySelectionChanged() {
        SearchMainFragment fragment = getSearchFragment();
        if (fragment != null) {
            fragment.setPageExtra(selectedIds.size());
        }

        if (listener != null) {
            listener.onAllSelectionChanged(isAllSelected());
        }
    }

    /**
     * Returns the live set, so a caller's changes affect the adapter directly without any notify.
     */
    public HashSet getSelectedIds() {
        return selectedIds;
    }

    /**
     * Replaces the set with a copy of the given ids, including any set the constructor loaded. It
     * neither redraws rows nor updates the counter.
     */
    public void setSelectedIds(ArrayList ids) {
        selectedIds = new HashSet<Integer>(ids);
    }

    /**
     * The result comes from isItemUnlocked for the item's media id. A null list or a position at
     * or past the end gives false, and a negative position is passed on to items.get.
     */
    public boolean isItemSelected(int position) {
        if (items == null || items.size() <= position) {
            return false;
        }

        WordItem item = (WordItem) items.get(position);

        return isItemUnlocked(item.getMediaId());
    }

    /**
     * An empty list or an empty selection gives false. Otherwise the result is true when every
     * listed item's id is in the set; extra ids do not matter, so items {1, 2} with selected {1,
     * 2, 7} give true.
     */
    public final boolean isAllSelected() {
        boolean isSelected = true;
        if (items == null || items.isEmpty() || selectedIds == null || selectedIds.isEmpty()) {
            isSelected = false;
        } else {
            Iterator iterator = items.iterator();
            while (iterator.hasNext()) {
                WordItem item = (WordItem) iterator.next();
                if (!selectedIds.contains(item.getId())) {
                    isSelected = false;
                    break;
                }
            }
        }
        return isSelected;
    }

    /**
     * Casts context to MainActivity and looks the fragment up by tag. It returns null when no
     * fragment has that tag.
     */
    public final SearchMainFragment getSearchFragment() {
        SearchMainFragment searchFragment = null;
        Fragment fragment = ((MainActivity) context).getSupportFragmentManager().findFragmentByTag("fav_search_frag");
        if (fragment != null) {
            searchFragment = ((SearchMainFragment) fragment);
        }
        return searchFragment;
    }

    /**
     * Without a search fragment there is no limit, so selection is allowed.
     */
    public final boolean fragmentCanSelect() {
        boolean val = true;

        SearchMainFragment fragment = getSearchFragment();
        if (fragment != null) {
            val = fragment.hasMoreItems();
        }

        return val;
    }

    //Download/Unlock
    public final boolean requestAccess(int wordId, int stage) {
        // Three outcomes: a network state of 0 shows a no-connection message; a signed-in,
        // non-anonymous user starts the level download and gets true; any other user sees an
        // options dialog whose confirm posts a navigation event. A true result means the download
        // was started, not that it has finished.
        boolean update = false;

        if (AppUtils.getNetworkState(context) == 0) {
            MessageDialog2 messageDialog = new MessageDialog2();
            messageDialog.showMessage(context, context.getString(ResourceIds2.no_connection_title), context.getString(ResourceIds2.no_connection_message));
        } else {
            if (FirebaseAuth.getInstance().getCurrentUser() != null && !FirebaseAuth.getInstance().getCurrentUser().isAnonymous()) {

                // The level id comes from the word id, and stage is forwarded as the download's
                // last argument.
                int levelId = AppUtils.getLevelIdForPresentation(context, 3, wordId);
                //Download item file
                FileDownloaderUtil.getInstance(context, true).downloadLevel(3, languageId, 1, levelId, null, 3, stage);
                update = true;
            } else {
                new OptionsDialog(context, new OptionsDialog.OptionsListener() {
                    @Override
                    public void onConfirm() {
                        org.greenrobot.eventbus.EventBus.getDefault().post(new NavigationEvent(109));
                    }

                    @Override
                    public void onDismiss() {
                    }
                }).display(true);
            }
        }

        return update;
    }

    /**
     * The parameter is named wordId, but bind passes the item's media id.
     */
    public final boolean isItemUnlocked(int wordId) {
        return MediaFiles.isSoundDownloaded(context, 3, wordId);
    }

    public final void showConfirmDialog(final int wordId, final boolean isOpen, final int stage) {
        // The dialog names the item's level, translated into the app language rather than the
        // stored course language.
        int categoryId = AppUtils.getLevelIdForPresentation(context, 3, wordId);
        String category = AppUtils.getLevelTranslation(context, 3, AppUtils.getLanguageId(context), categoryId);

        ConfirmDialog dialog = new ConfirmDialog(context);
        dialog.showSimple(context.getResources().getString(ResourceIds2.download_dialog_title), context.getResources().getString(isOpen ? ResourceIds2.download_dialog_message_open : ResourceIds2.download_dialog_message, category), context.getResources().getString(ResourceIds2.download_dialog_cancel), context.getResources().getString(ResourceIds2.download_dialog_confirm), false);

        dialog.setChoiceListeners(new ConfirmDialog.ChoiceListener() {
            @Override
            public boolean onPositive() {
                return false;
            }

            @Override
            public boolean onNegative() {
                requestAccess(wordId, stage);
                return false;
            }
        });
    }

    public final void showTooManyItems() {
        MessageDialog2 messageDialog = new MessageDialog2();
        // Uses literal strings rather than string resources, so this message is not translated.
        messageDialog.showMessage(context, "Add exception", "Too many items");
    }

    public final void openRapport(WordItem item) {
        // Unsubscribed users get a message and nothing else happens. Subscribers get an event
        // posted and the item's details loaded before the fragment is built.
        if (AppUtils.isSubscribed(context)) {
            org.greenrobot.eventbus.EventBus.getDefault().post(new RangeInfo(6));

            GameLoadTask gameLoader = new GameLoadTask(context);
            WordDescription wpDescription = gameLoader.loadWordDetails(3, item.getId());

            try {
                Bundle bundle = new Bundle();
                bundle.putInt("AppID", 3);
                bundle.putParcelable("wpDescription", wpDescription);

                Fragment fragment = new ReportListFragment();
                fragment.setArguments(bundle);

                // If no search fragment is found, the null result throws here. The catch below
                // then prints the error and no report is shown.
                FragmentTransaction ft = getSearchFragment().getChildFragmentManager().beginTransaction(); // over the search page: a tab's page under it may hold a fragment_container too
                ft.setCustomAnimations(AnimRes.fragment_enter, AnimRes.fragment_exit);
                ft.replace(ViewIds.fragment_container, fragment, "rapportFragment");
                ft.commit();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            MessageDialog2 messageDialog = new MessageDialog2();
            messageDialog.showMessage(context, context.getResources().getString(ResourceIds2.subscription_required_title), context.getResources().getString(ResourceIds2.subscription_required_message));
        }
    }

    /**
     * Both sound helpers share one lazily created GameResultCallback and differ only in volume, 1
     * here and 0.5 in playSoftSound.
     */
    public final void playLoudSound(int wordId) {
        if (resultCallback == null) {
            resultCallback = new GameResultCallback(context);
        }

        resultCallback.play(3, wordId, 1f);
    }

    public final void playSoftSound(int wordId) {
        if (resultCallback == null) {
            resultCallback = new GameResultCallback(context);
        }

        resultCallback.play(3, wordId, 0.5f);
    }

    /**
     * Only flips the switch. The change listener set during bind then persists the known state and
     * posts the dashboard event.
     */
    public static void toggleSwitch(SearchResultsAdapter.ItemViewHolder holder, View view) {
        holder.favoriteSwitch.setChecked(!holder.favoriteSwitch.isChecked());
    }

    public static void onLabelClick(View view) {
    }

    public static void onCounterClick(View view) {
    }

    public static void onDetailClick(View view) {
    }

    public static void onNoteClick(View view) {
    }

    public static void onStatusClick(View view) {
    }

    public static void onTagClick(View view) {
    }

    public static void onHintClick(View view) {
    }

    public static void onSubtitleClick(View view) {
    }

    /**
     * onItemExpanded receives the adapter position of the row just marked expanded, so the
     * receiver can rebind it. onAllSelectionChanged is called from notifySelectionChanged after
     * each compact toggle.
     */
    public interface SearchListener {
        void onItemExpanded(int position);

        void onAllSelectionChanged(boolean isSelected);
    }
}
