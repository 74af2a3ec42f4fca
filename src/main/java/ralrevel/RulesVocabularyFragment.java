/*
 * Shows a paged lesson of sound rules on a ViewPager2. It reads rule rows from the alphabet
 * database, adds a letter-sound page in front or, in tutorial mode, vowel and consonant pages with
 * sample rules, and hands the resulting TextSegment list to a LessonPagerAdapter. setupPager
 * builds the first pages at once; a LearningItemTask posted 500 ms later appends each further
 * segment it reports and refreshes the adapter. The field position follows the current page and
 * drives the buttons, progress, toolbar title and help animation. The lists, limit and page
 * survive recreation through the saved state, and needsRebuild decides whether restored pages are
 * reused or built again.
 */
package ralrevel;

import app.adapters.LessonPagerAdapter;

import achievements.ScreenTracker;
import achievements.ValueHolder;
import achievements.VolumeObserver;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.database.Cursor;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.viewpager2.widget.ViewPager2;

import app.database.AlphabetDatabase;
import app.database.LearningDatabase;
import app.learning.LearningItemTask;
import app.learning.PhonemeFormatter;
import app.resources.ResourceIdsMain;
import app.resources.ViewIds;
import app.rules.BaseGameFragment;
import tracing.PerformanceTracer;

import model.Counter;

import model2.HighlightedText;
import model2.ItemDetails;
import model2.PhonemeInfo;
import model2.SearchCondition;
import model2.SelectionList;
import model2.TagList;
import model2.TextSegment;
import model2.WordCard;
import model2.WordItem;

import overlays.HighlightAnimator;

import com.norvotix.activities.baseGames.AbstractActivity;
import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;
import com.google.firebase.perf.metrics.Trace;

import java.util.ArrayList;
import java.util.Random;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class RulesVocabularyFragment extends BaseGameFragment {
    /**
     * Starts from the per-session preference; once cleared by the close button or by leaving the
     * first page, the volume observer no longer shows or hides the overlay.
     */
    private boolean showNoSoundOverlay;
    private VolumeObserver settingsObserver;
    private ViewPager2 pager;
    private View overlayView;
    private LessonPagerAdapter adapter;
    /**
     * The same list instance is handed to the adapter, so appending to it and calling
     * notifyDataSetChanged updates the pager; it is set to null in onDestroyView.
     */
    private ArrayList<TextSegment> learningItems;

    private LinearLayout btn_next;
    private LinearLayout btn_previous;

    /**
     * When true, the list starts with a style 119 sound page, and the restore check and progress
     * formulas count one extra page.
     */
    private boolean firstRule = true; // show all letter sounds info

    private boolean tutorialAlphabet;

    /**
     * -1 means no page count per rule has been chosen yet; setupPager fills it from randomLimit
     * once the rules are loaded.
     */
    private int limit = -1;
    private ArrayList<WordItem> rulesItems;
    private Context context;
    /**
     * Both stay -1 unless the arguments carry them.
     */
    private int notifWordId;
    private int notifRuleId;

    private boolean paused = false;
    private boolean viewStopped = false;
    private static int scenePosition = -1;
    private int lastPronouncedSound = 0;
    private int currentCategory = 0;
    /**
     * Index of the current page; goNext and goPrevious change it before the pager moves, and
     * onPageSelected overwrites it with the page actually selected.
     */
    private int position;

    /**
     * Filled by loadMediaItem when firstRule is false and passed to LearningItemTask; both stay 0
     * when firstRule is true.
     */
    private int formulaId = 0;
    private int formulaCount = 0;

    /**
     * Holds the most recently created help animation, so that onPause can dismiss it.
     */
    private HighlightAnimator helpDialog;

    /**
     * Kept so that onDestroyView can cancel it if it has not finished.
     */
    private LearningItemTask loadTask;

    // whether learningItems still have to be built for the current rulesItems/limit
    private boolean needsRebuild = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(ResourceIdsMain.fragmentRulesVocabulary, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The trace covers only the synchronous setup below; the delayed loader runs after
        // trace.stop().
        Trace trace = PerformanceTracer.startTrace("RulesVocabulary");

        super.onViewCreated(view, savedInstanceState);

        // Stored for the database queries and translations, including those run later from the
        // delayed runnable.
        context = getActivity();

        pager = view.findViewById(ViewIds.rulesPager);
        btn_previous = view.findViewById(ViewIds.previousButton);
        btn_next = view.findViewById(ViewIds.nextButton);
        showNoSoundOverlay = AppPreferences.isShowNoSoundPerSession(getActivity());

        // Missing keys fall back to false for the flags and -1 for the notification ids.
        if (getArguments() != null) {
            firstRule = getArguments().getBoolean("firstRule", false);
            tutorialAlphabet = getArguments().getBoolean("tutorialAlphabet", false);
            notifWordId = getArguments().getInt("NotifWordID", -1);
            notifRuleId = getArguments().getInt("NotifRuleID", -1);
        }

        if (savedInstanceState != null) {
            TagList wrapperObj = (TagList) savedInstanceState.getSerializable("Learning_ArrayList");
            if (wrapperObj != null) {
                learningItems = wrapperObj.getTags();
            }
            SelectionList wrapperStatus = (SelectionList) savedInstanceState.getSerializable("Rules_Data");
            if (wrapperStatus != null) {
                rulesItems = wrapperStatus.getSelections();
            }
            scenePosition = savedInstanceState.getInt("scene_position");
            lastPronouncedSound = savedInstanceState.getInt("lastPronuncedSound");
            // A restored state without this key gives a limit of 1, not the -1 sentinel, so
            // randomLimit is not called again.
            limit = savedInstanceState.getInt("limit", 1);

            // Determine if we need to rebuild learningItems based on current rulesItems + limit + firstRule + tutorial
            if (!tutorialAlphabet
                    && learningItems != null
                    && rulesItems != null
                    && (limit * rulesItems.size() + (firstRule ? 2 : 1)) != learningItems.size()) {
                needsRebuild = true;
            } else {
                needsRebuild = false;
                // The saved page is restored only with the saved list that it indexes.
                position = savedInstanceState.getInt("position", 0);
            }
        }

        // Build or skip building learningItems depending on restore state
        setupPager();

        if (getActivity() != null && getActivity().getWindow() != null) {
            // The overlay and its close button belong to the activity window, not to this
            // fragment's layout, so they are looked up from the decor view.
            overlayView = getActivity().getWindow().getDecorView().findViewById(ViewIds.noSoundOverlay);
            ImageView gotItBtn = getActivity().getWindow().getDecorView().findViewById(ViewIds.noSoundCloseButton);

            AppUtils.setupToolbarIcon(getActivity(), gotItBtn, 2);

            gotItBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Dismissing the overlay clears showNoSoundOverlay, so volume changes no longer re-show
                    // it.
                    showNoSoundOverlay = false;
                    overlayView.setVisibility(View.GONE);
                }
            });

            AudioManager audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
            boolean soundAudible = true;
            if (audioManager != null) {
                // The no-sound overlay appears at start only when music volume is at or below 10%
                // and showNoSoundOverlay is set from the preference.
                float volumeLevel = (float) audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) / audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                // With a maximum of 15 steps, step 1 gives about 0.067, which counts as inaudible
                // and shows the overlay; step 2 gives about 0.133, which does not.
                soundAudible = volumeLevel > 0.1f;

                if (overlayView != null && !soundAudible && showNoSoundOverlay) {
                    overlayView.setVisibility(View.VISIBLE);
                }
            }
            // A new observer is created for each view, and onDestroyView unregisters it. A true
            // volumeMode hides the overlay and a false one shows it, but only while
            // showNoSoundOverlay is still set.
            settingsObserver = new VolumeObserver(getActivity(), new Handler(), new VolumeObserver.VolumeListener() {
                @Override
                public void onVolumeChanged(boolean volumeMode) {
                    if (showNoSoundOverlay) {
                        if (volumeMode) {
                            overlayView.setVisibility(View.GONE);
                        } else {
                            overlayView.setVisibility(View.VISIBLE);
                        }
                    }

                }
            });
            // The second argument makes the observer also fire for descendant URIs of the system
            // settings.
            getActivity().getContentResolver().registerContentObserver(Settings.System.CONTENT_URI, true, settingsObserver);
        }

        // On first creation position is 0, so the previous button starts hidden; after a restore
        // it follows the saved page. The next button is set only when a scroll settles.
        btn_previous.setVisibility((position > 0) ? View.VISIBLE : View.INVISIBLE);
        btn_previous.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goPrevious();
            }
        });

        btn_next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goNext();
            }
        });
        trace.stop();
    }

    /**
     * Needs the pager, the buttons and host to be set, so it runs after the view lookups in
     * onViewCreated. It builds the first pages when needed, then creates the adapter and the page
     * callback on every call, restores the page, and schedules the loader.
     */
    public void setupPager() {
        if (getActivity() == null) return;

        // Only rebuild learningItems if needsRebuild is true
        if (needsRebuild) {
            // Always start from a clean list here to avoid duplicates
            learningItems = new ArrayList<>();

            if (tutorialAlphabet) {
                // This replaces the fresh list and also refills rulesItems with the tutorial's
                // sample rules.
                learningItems = loadVowelConsonantItems();
            } else {
                // rulesItems is null only on first creation; restored rules, or rules kept on the
                // fragment after onDestroyView, skip this query and keep their limit.
                if (rulesItems == null) {
                    // First time initialization: load rules metadata
                    LearningDatabase db = AlphabetDatabase.getInstance(getActivity());

                    // MediaID is selected twice so that the fifth WordItem argument receives it as
                    // well.
                    String query = "Select MediaID, InfoS1, TypeID, ParentMediaID, MediaID from Media where LanguageID = " +
                            AppUtils.getStoredLanguageId(context) + " and TypeID = 11 and ParentMediaID = " + subtopicId;
                    Cursor cursor = db.query(query);

                    // If the cursor is null or empty the list stays empty, and randomLimit(0) then
                    // gives 1.
                    rulesItems = new ArrayList<>();

                    if (cursor != null) {
                        if (cursor.getCount() > 0) {
                            cursor.moveToFirst();

                            while (!cursor.isAfterLast()) {
                                String text = cursor.getString(1);
                                rulesItems.add(new WordItem(cursor.getInt(0), text
                                        , cursor.getString(2)
                                        , cursor.getString(3)
                                        , cursor.getString(4), -1));

                                cursor.moveToNext();
                            }
                        }
                        cursor.close();
                    }

                    if (limit == -1) {
                        // For example, 2 rules give a limit of 3 or 4.
                        limit = randomLimit(rulesItems.size());
                    }
                }

                // If we came from notification, push that rule to front to continue from it
                if(notifWordId!=-1) {
                    // This runs after loading, so the first rule, which loadMediaItem and the
                    // loader start from, is the notification's rule.
                    moveNotifRuleToFront();
                }

                if (firstRule) {
                    LearningDatabase db = AlphabetDatabase.getInstance(getActivity());

                    // Fetches the letter row of type 9 whose MediaID is the InfoN2 value of the
                    // topic's type 7 row; only the first row is used.
                    String query = "Select MediaID, InfoS1, InfoS2, InfoS4, InfoS6 from Media" +
                            " where LanguageID = " + AppUtils.getStoredLanguageId(context) +
                            " and TypeID = 9 And MediaID IN" +
                            "(SELECT InfoN2 from Media where TypeID = 7 AND MediaID = " +
                            topicId + ")";

                    // If no row is found the list stays empty, buildSoundInfo returns null, and no
                    // sound page is added.
                    ArrayList soundItems = new ArrayList<>();
                    Cursor cursor = db.query(query);
                    if (cursor != null) {
                        if (cursor.getCount() > 0) {
                            cursor.moveToFirst();

                            soundItems.add(new WordItem(cursor.getInt(0)
                                    , cursor.getString(1)
                                    , cursor.getString(2)
                                    , cursor.getString(3)
                                    , cursor.getString(4), -1));
                        }
                        cursor.close();
                    }

                    PhonemeInfo soundRules = buildSoundInfo(soundItems);
                    if (soundRules != null) {
                        learningItems.add(new TextSegment("", 119, soundRules, null, null));
                    }
                } else {
                    // loadMediaItem appends the style 101 page for the first rule itself and
                    // returns its ids.
                    int[] formulaInfo = loadMediaItem();
                    formulaId = formulaInfo[0];
                    formulaCount = formulaInfo[1];
                }
            }
        }

        // The practice page shows the word's sound markup as the other rules screens do.
        HighlightedText pronunciation = new PhonemeFormatter().createSegmentation(imagePath, audioPath);
        // When segmentation returns null the adapter gets audioPath unchanged; otherwise it gets
        // the segmentation text between slashes, so text ab becomes /ab/.
        adapter = new LessonPagerAdapter(getActivity(), learningItems, pronunciation == null ? audioPath : "/" + pronunciation.text + "/");
        pager.setAdapter(adapter);
        // One callback is registered per setupPager call, against the adapter just set.
        pager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageScrollStateChanged(int state) {
                super.onPageScrollStateChanged(state);
                // State 0 is the idle state. Button visibility is updated only after a scroll
                // settles, from the field position, and the next button is hidden on the last
                // page.
                if(state==0) {
                    btn_previous.setVisibility((position > 0) ? View.VISIBLE : View.INVISIBLE);
                    btn_next.setVisibility((position != learningItems.size() - 1) ? View.VISIBLE : View.INVISIBLE);
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                super.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }

            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);

                if (position > 0 && overlayView != null) {
                    // Leaving the first page hides the no-sound overlay for good in this view,
                    // because clearing showNoSoundOverlay also stops the volume observer from showing it
                    // again.
                    showNoSoundOverlay = false;
                    overlayView.setVisibility(View.GONE);
                }

                if (learningItems != null && learningItems.size() > position) {
                    int fromSubid = -1;
                    boolean onlyTab = false;

                    // The field still holds the page being left, so a Counter event with that
                    // page's media id is posted before the field is overwritten.
                    if (RulesVocabularyFragment.this.position < learningItems.size()) {
                        if (learningItems.get(RulesVocabularyFragment.this.position).getSizeSpan() != null) {
                            EventBus.getDefault().post(new Counter(2, learningItems.get(RulesVocabularyFragment.this.position).getSizeSpan().getMediaId()));
                        }
                    }

                    RulesVocabularyFragment.this.position = position;

                    Message msg = new Message();
                    Bundle b = new Bundle();
                    b.putInt("who", 1);
                    b.putInt("what", learningItems.get(position).getStyle());
                    msg.setData(b);

                    // Pages of style 120 get no help animation. Other pages open one after 900 ms
                    // with the subId of their size span, or -1 when they have none.
                    if (learningItems.get(position).getStyle() != 120) {
                        if (learningItems.get(position).getSizeSpan() != null) {
                            fromSubid = learningItems.get(position).getSizeSpan().getSubId();
                        }

                        openHelpDialog(RulesVocabularyFragment.this.position, fromSubid, 900);
                    }

                    // onlyTab is true only when the new page's style differs from the previous
                    // category, and it is passed on to the title update.
                    if (currentCategory != learningItems.get(position).getStyle()) {
                        onlyTab = true;
                    }

                    currentCategory = learningItems.get(position).getStyle();
                    // The denominator equals the restore check's expected size. For example, a
                    // limit of 3 with 2 rules and firstRule set gives 8, so the page at index 3
                    // reports 4/8 = 0.5.
                    float progress = ((float) (RulesVocabularyFragment.this.position + 1) / (float) (limit * rulesItems.size() + (firstRule ? 1 : 0) + 1));
                    host.publishProgress(true, progress);

                    host.setCurrentRuleId(currentCategory);
                    host.setTitleText(AppUtils.getGameOrMediaTranslation(context, 1, currentCategory), onlyTab);
                }
            }
        });

        // With an empty list currentCategory keeps its previous value, which is 0 on first
        // creation.
        if (position < learningItems.size()) {
            currentCategory = learningItems.get(position).getStyle();
        }

        host.setCurrentRuleId(currentCategory);
        // The last argument tells the toolbar whether the first page is showing.
        host.showToolbar(1, 101, AppUtils.getGameOrMediaTranslation(context, 1, currentCategory), position==0);

        // Restore the saved page when resuming
        if (position != 0) {
            // The pager starts at page 0, so a restored page is selected here. The page callback
            // then publishes progress and the title for it.
            pager.setCurrentItem(position);
        }else{
            // Page 0 is not reselected, so its progress is published directly, and only when there
            // is at least one rule.
            if (rulesItems != null && !rulesItems.isEmpty()) {

                float progress = ((float) (position + 1) / (float) (limit * rulesItems.size() + (firstRule ? 1 : 0) + 1));
                host.publishProgress(false, progress);
            }
        }

        // Instead of running the task immediately, post it.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // If we have already restored everything, we don't need to re-run the task
                if (needsRebuild) {
                    // The task receives the rules, subtopic, limit and first-rule ids, so it can
                    // continue after the pages built above.
                    loadTask = new LearningItemTask(
                            rulesItems, subtopicId, limit, RulesVocabularyFragment.this.formulaId,
                            RulesVocabularyFragment.this.formulaCount, tutorialAlphabet);
                    loadTask.setListener(new LearningItemTask.LearningItemListener() {
                        @Override
                        public boolean onItem(TextSegment segment) {
                            // learningItems is null after onDestroyView, so segments that arrive
                            // later are dropped; returning false is the listener's reply for every
                            // segment.
                            if (learningItems != null) {
                                learningItems.add(segment);
                                if (RulesVocabularyFragment.this.adapter != null) {
                                    RulesVocabularyFragment.this.adapter.notifyDataSetChanged();
                                }
                            }
                            return false;
                        }
                    });
                    loadTask.execute(context);

                    // The task is started, so it is not started again
                    needsRebuild = false;
                }
            }
        }, 500);
    }

    /**
     * Picks one word for the first rule, builds its ItemDetails and appends a style 101 page, then
     * returns {formulaId, formulaCount}. It needs a non-empty rulesItems and a non-null
     * learningItems; without an activity it returns {0, 0} and adds no page.
     */
    private int[] loadMediaItem() {
        int[] retVal = new int[2];

        if (getActivity() == null) {
            return retVal;
        }

        LearningDatabase db = AlphabetDatabase.getInstance(getActivity());
        String query;

        // This is the first rule's id, which is the notification's rule when moveNotifRuleToFront
        // has moved it.
        int formulaId = rulesItems.get(0).getId();

        // Without a notification word, a random type 14 child word of the rule is joined with its
        // WordParameters row; otherwise the notification word itself is loaded. Both queries
        // return the id, transcription, plain word, marked-up word and comma list in that column
        // order.
        if(ruleMediaIdOrNotif()) {
            query = "Select c.WordID, d.InfoS3, c.Word, c.WordRep, c.simbol from (Select b.WordID as WordID, b.Word as Word, b.WordRep as WordRep, b.simpol as simbol" +
                    " from (Select MediaID, InfoS1 from Media where MediaID in" +
                    " (Select ParentMediaID from Media where MediaID = " + formulaId + "))" +
                    " as a JOIN WordParameters as b where WordID in" +
                    " (Select MediaID from Media where ParentMediaID = " + formulaId + " and TypeID = 14)) as c" +
                    " Left JOIN Media as d where d.MediaID = c.WordID order by random() Limit 1";
        }else {
            query = "Select a.MediaID, a.InfoS3, a.InfoS1, b.WordRep, b.simpol" +
                    " from (Select MediaID, InfoS1, InfoS3 from Media where MediaID = " + notifWordId + ")"+
                    "as a Left Join WordParameters as b" +
                    " on b.WordID = a.MediaID";
        }

        // Stays 0 when no row is found; otherwise it takes column 0 of the row.
        int formulaCount = 0;

        Cursor cursor = db.query(query);
        ItemDetails details = null;

        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();

                formulaCount = cursor.getInt(0);
                // The three fixed colors in the markup are swapped for theme colors 1, 2 and 3, so
                // the word follows the current theme.
                String wordRep = cursor.getString(3).replace("#00AFF0", AppUtils.getThemeColorHex(context, 1))
                        .replace("#363636", AppUtils.getThemeColorHex(context, 2))
                        .replace("#868686", AppUtils.getThemeColorHex(context, 3));

                String wordRep_normal = cursor.getString(2);
                int id = cursor.getInt(0);
                String wordTranscr = "/" + cursor.getString(1) + "/";

                // ruleIdInfo is the InfoS1 of the rule's parent, and stays empty when there is
                // none.
                query = "Select InfoS1 from Media where MediaID in" +
                        " (Select ParentMediaID from Media where MediaID = " + formulaId + ")";
                Cursor ruleCursor = db.query(query);
                String ruleIdInfo = "";
                if (ruleCursor != null) {
                    if (ruleCursor.getCount() > 0) {
                        ruleCursor.moveToFirst();
                        ruleIdInfo = ruleCursor.getString(0);
                    }
                    ruleCursor.close();
                }

                String letterType_1 = "";
                String letterType_2 = "";
                String letterType_3 = "";
                String letterType_4 = "";

                String typeReplacement = "";

                // j counts only non-comma characters: slot 0 fills typeReplacement and slots 1 to
                // 4 fill letterType_1 to letterType_4, and an e in slots 2 to 4 becomes -1. For
                // example, a,1,e,2,3 gives a, 1, -1, 2 and 3. Each slot takes one character, so 12
                // would fill two slots, and characters after slot 4 are ignored.
                int j = 0;
                for (int i = 0; i < cursor.getString(4).length(); i++) {
                    if (cursor.getString(4).charAt(i) != ',') {
                        switch (j) {
                            case 0:
                                typeReplacement = Character.toString(cursor.getString(4).charAt(i));
                                break;

                            case 1:
                                letterType_1 = Character.toString(cursor.getString(4).charAt(i));
                                break;

                            case 2:
                                letterType_2 = Character.toString(cursor.getString(4).charAt(i));
                                if (letterType_2.equals("e")) letterType_2 = "-1";
                                break;

                            case 3:
                                letterType_3 = Character.toString(cursor.getString(4).charAt(i));
                                if (letterType_3.equals("e")) letterType_3 = "-1";
                                break;

                            case 4:
                                letterType_4 = Character.toString(cursor.getString(4).charAt(i));
                                if (letterType_4.equals("e")) letterType_4 = "-1";
                                break;
                        }

                        j++;
                    }
                }

                // Integer.parseInt throws NumberFormatException if any of slots 1 to 4 is empty or
                // holds anything but digits or the mapped -1.
                WordCard targetWord = new WordCard(wordRep, cursor.getString(2), Integer.parseInt(letterType_3), Integer.parseInt(letterType_4), Integer.parseInt(letterType_2)
                        , "", "", cursor.getString(2).length(), true, typeReplacement, Integer.parseInt(letterType_1), new int[]{0, 1}, null);

                // The translation uses getLanguageId, while the other queries use
                // getStoredLanguageId.
                query = "Select Info from MediaTranslations where LanguageID = " + AppUtils.getLanguageId(context) + " and MediaID = " + id;
                Cursor translationCursor = db.query(query);
                String wordTranslation = "";

                if (translationCursor != null) {
                    if (translationCursor.getCount() > 0) {
                        translationCursor.moveToFirst();
                        wordTranslation = translationCursor.getString(0);
                    }

                    translationCursor.close();
                }

                // Walks up from the rule: b is the rule's parent P1, and a.ParentMediaID is the
                // parent of P1's grandparent. So parentMediaLetterId gets that ancestor and
                // soundId gets P1, and both stay 0 without a row.
                query = "Select a.ParentMediaID, b.MediaID from" +
                        " (Select ParentMediaID from Media where MediaID in" +
                        " (Select ParentMediaID from Media where MediaID in (Select ParentMediaID from Media where mediaID = " + formulaId + ")))" +
                        " as a Join Media as b where MediaID in" +
                        " (Select ParentMediaID from Media where MediaID = " + formulaId + ")";
                Cursor letterCursor = db.query(query);
                int parentMediaLetterId = 0;
                int soundId = 0;

                if (letterCursor != null) {
                    if (letterCursor.getCount() > 0) {
                        letterCursor.moveToFirst();
                        parentMediaLetterId = letterCursor.getInt(0);
                        soundId = letterCursor.getInt(1);
                    }

                    letterCursor.close();
                }

                PhonemeFormatter pf = new PhonemeFormatter(context);

                details = new ItemDetails(parentMediaLetterId, soundId, formulaId, id, wordRep, wordRep_normal, wordTranslation, wordTranscr, ruleIdInfo,
                        targetWord, pf.formatPhrase(rulesItems.get(0).getLabel()), pf.parseStressPattern(rulesItems.get(0).getLabel()), -1);
            }
            cursor.close();
        }

        // The page is appended even when no word row was found, with null details.
        learningItems.add(new TextSegment(rulesItems.get(0).getLabel(), 101, null, details, null));
        retVal[0] = formulaId;
        retVal[1] = formulaCount;
        return retVal;
    }

    /**
     * True when the fragment was not opened for a notification word.
     */
    private boolean ruleMediaIdOrNotif() {
        return notifWordId == -1;
    }

    /**
     * Runs only while not paused, and only in tutorial mode or once the tutorial scene 2
     * preference is set. The position parameter shadows the field. A style 119 page gets animation
     * type 3 with no highlight; other pages get type 4, highlighted from their parent media info
     * when at least two values come back. Each call replaces helpDialog.
     */
    private void openHelpDialog(int position, int fromSubid, long delay) {
        if (!paused && (tutorialAlphabet || AppPreferences.isTutorialSceneShown(context, 2))) {
            if (position < learningItems.size()) {

                if (learningItems.get(position).getStyle() != 120) {

                    HighlightedText highlightedInfo = null;
                    int animationType;

                    if (learningItems.get(position).getStyle() == 119) {
                        animationType = 3;
                    } else {
                        animationType = 4;

                        String[] result = AppUtils.getParentMediaInfo(context, learningItems.get(position).getSizeSpan().getMediaId());
                        if (result != null && result.length > 1) {
                            PhonemeFormatter pf = new PhonemeFormatter();
                            highlightedInfo = pf.createSegmentation(result[1], result[0]);
                        }
                    }

                    helpDialog = new HighlightAnimator((AbstractActivity) context, highlightedInfo, animationType, position, false, tutorialAlphabet, delay, fromSubid, rulesItems.size());

                    // In tutorial mode the animation's action moves the pager one page forward, if
                    // a next page exists and the fragment is not paused.
                    if (tutorialAlphabet) {
                        helpDialog.setActionListener(new HighlightAnimator.ActionCallback() {
                            @Override
                            public boolean onAction(int dialogType) {
                                if (tutorialAlphabet && !paused) {
                                    if (pager != null && pager.getAdapter() != null) {
                                        int newPos = pager.getCurrentItem() + 1;
                                        if (newPos < adapter.getItemCount()) {
                                            pager.setCurrentItem(newPos, true);
                                        }
                                    }
                                }
                                return false;
                            }
                        });
                    }
                }
            }
        }
    }

    /**
     * Fewer rules get more pages each: 1 rule gives 5 or 6, 2 give 3 or 4, 3 give 2 or 3, 4 give 1
     * or 2, and any other count gives 1.
     */
    private int randomLimit(int size) {
        if (size == 1) {
            return new Random().nextInt(2) + 5;
        } else if (size == 2) {
            return new Random().nextInt(2) + 3;
        } else if (size == 3) {
            return new Random().nextInt(2) + 2;
        } else if (size == 4) {
            return new Random().nextInt(2) + 1;
        }

        return 1;
    }

    /**
     * Builds a new list with a style 119 page for the first vowel row, then one for the first
     * consonant row, in that order. It also refills rulesItems with up to six sample rules, giving
     * each the priority of the condition that found it.
     */
    private ArrayList loadVowelConsonantItems() {
        ArrayList learningItems = new ArrayList<>();
        if (getActivity() != null) {

            //inroduce letters Vowels & Consonnant
            for (int i = 0; i < 2; i++) {
                String type;
                if (i == 1) {
                    type = "cons";
                } else {
                    type = "vowel";
                }
                ArrayList items = null;
                String query = "Select MediaID, InfoS1, InfoS2, InfoS4, InfoS6 from" +
                        " Media where LanguageID = " + AppUtils.getStoredLanguageId(context) +
                        " and TypeID = 9 And InfoS6 = '" + type + "' Limit 1";

                Cursor cursor = AlphabetDatabase.getInstance(getActivity()).query(query);
                if (cursor != null) {
                    if (cursor.getCount() > 0) {
                        items = new ArrayList<>();

                        cursor.moveToFirst();
                        items.add(new WordItem(cursor.getInt(0)
                                , cursor.getString(1)
                                , cursor.getString(2)
                                , cursor.getString(3)
                                , cursor.getString(4), -1));
                    }
                    cursor.close();
                }

                if (items != null && !items.isEmpty()) {
                    PhonemeInfo info = buildSoundInfo(items);
                    if (info != null) {
                        learningItems.add(new TextSegment("", 119, info, null, null));
                    }
                }
            }

            // An existing non-empty list is cleared in place rather than replaced.
            if (rulesItems != null && rulesItems.size() > 0) {
                rulesItems.clear();
            } else {
                rulesItems = new ArrayList<>();
            }

            // Each condition's priority, 1 to 6, is stored on the rule it finds. A condition with
            // no match adds nothing, so rulesItems can end up with fewer than six entries.
            ArrayList<SearchCondition> res = new ArrayList<>();

            String fullRule = "(InfoS1 LIKE ('%vowel%') or InfoS1 LIKE ('%vowel%') or InfoS1" +
                    " LIKE ('%cons%') or InfoS1 LIKE ('%letter%') or InfoS1 LIKE ('%vowelcons%') or InfoS1 LIKE ('%diphthong%')" +
                    " or InfoS1 LIKE ('%triphthong%') or InfoS1 LIKE ('%vowelcons%'))";
            String beginRule = "InfoS1 LIKE ('%begin%')";
            String endRule = "InfoS1 LIKE ('%end%')";
            String allVowelRule = "∅";
            String stressedRule = "InfoS1 LIKE ('%,stressed%')";
            String unstressedRule = "InfoS1 LIKE ('%,unstressed%')";

            res.add(new SearchCondition(fullRule, 1));
            res.add(new SearchCondition(beginRule, 2));
            res.add(new SearchCondition(endRule, 3));
            res.add(new SearchCondition(allVowelRule, 4));
            res.add(new SearchCondition(stressedRule, 5));
            res.add(new SearchCondition(unstressedRule, 6));

            for (int j = 0; j < res.size(); j++) {

                String query;

                // The ∅ entry is a marker, not SQL: it selects the first child of a type 9 row
                // whose InfoS1 matches the marker, without the rule type filter. Other conditions
                // take the type 11 rule with the shortest InfoS1.
                if (res.get(j).getCondition().equalsIgnoreCase("∅")) {

                    query = "Select MediaID, InfoS1, TypeID, ParentMediaID from Media where LanguageID = " +
                            AppUtils.getStoredLanguageId(context) + " and ParentMediaID in(Select MediaID from" +
                            " Media where TypeID = 9 and InfoS1 LIKE ('∅')) Limit 1";
                } else {

                    query = "Select MediaID, InfoS1, TypeID, ParentMediaID from Media" +
                            " where TypeID = 11 and LanguageID = " + AppUtils.getStoredLanguageId(context) + " and " + res.get(j).getCondition() +
                            " ORDER BY LENGTH(InfoS1) ASC LIMIT 1";
                }

                Cursor cursor = AlphabetDatabase.getInstance(getActivity()).query(query);
                if (cursor != null) {
                    if (cursor.getCount() > 0) {
                        cursor.moveToFirst();

                        rulesItems.add(new WordItem(cursor.getInt(0), cursor.getString(1), cursor.getString(2),
                                cursor.getString(3), "", res.get(j).getPriority()));
                    }
                    cursor.close();
                }
            }
        }

        return learningItems;
    }

    /**
     * Only the first item is used. Its type picks the bracketed short and the full translation;
     * vowelcons counts as a vowel, and any other type gives empty strings. It returns null for a
     * null or empty list.
     */
    private PhonemeInfo buildSoundInfo(ArrayList<WordItem> items) {
        if (items != null && !items.isEmpty()) {
            String vowel = "[" + AppUtils.getMediaTranslation(context,"InfoShort", 56) + "]";
            String consonant = "[" + AppUtils.getMediaTranslation(context,"InfoShort", 55) + "]";
            String vowelFull = AppUtils.getMediaTranslation(context,"Info", 56);
            String consonantFull = AppUtils.getMediaTranslation(context,"Info", 55);
            // The letter text joins the label and sub-label, and the phonetic is wrapped in
            // slashes.
            String letterText = items.get(0).getLabel() + items.get(0).getSubLabel();
            String letterPhonetic = "/" + items.get(0).getPhonetic() + "/";
            String typeString;
            String fullType;
            if (items.get(0).getType().trim().equals("vowel")) {
                typeString = vowel;
                fullType = vowelFull;
            } else if (items.get(0).getType().trim().equals("cons")) {
                typeString = consonant;
                fullType = consonantFull;
            } else if (items.get(0).getType().trim().equals("vowelcons")) {
                typeString = vowel;
                fullType = vowelFull;
            } else {
                typeString = "";
                fullType = "";
            }

            return new PhonemeInfo(items.get(0).getId(), letterText, letterPhonetic, typeString, fullType);
        }

        return null;
    }

    /**
     * The keys must match the reads in onViewCreated, including the spelling lastPronuncedSound;
     * both lists are wrapped in serializable holders.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putSerializable("Learning_ArrayList", new TagList(learningItems));
        outState.putSerializable("Rules_Data", new SelectionList(rulesItems));
        outState.putInt("scene_position", scenePosition);
        outState.putInt("lastPronuncedSound", lastPronouncedSound);
        outState.putInt("limit", limit);
        outState.putInt("position", position);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ValueHolder event) {
        if (event != null && event.getValue() == 1) {
            boolean volumeLow = false;
            if (getActivity() != null) {
                AudioManager audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
                if (audioManager != null) {
                    // volumeLow is true when the music stream is at or below 10% of its maximum, and only
                    // then the overlay is shown.
                    volumeLow = !((float) audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) / audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) > 0.1f);
                }

                if (overlayView != null && volumeLow) {
                    overlayView.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        paused = false;
        // Registration here and unregistration in onStop limit event delivery to the started
        // state.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        paused = false;
        new ScreenTracker().logScreenView(getActivity(), "screen_alpha_rules_vocabulary_game");
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onPause() {
        // Dismissing helpDialog keeps a help animation from staying on screen across a pause.
        viewStopped = true;
        // paused blocks help dialogs and tutorial auto-advance until onResume.
        paused = true;
        if (helpDialog != null) {
            helpDialog.dismiss();
        }
        super.onPause();
    }

    /**
     * Cancelling the loader with interrupt and nulling learningItems stop late segments from
     * touching a dead view. needsRebuild is set to true so the next view builds its pages again,
     * while rulesItems and limit stay on the fragment.
     */
    @Override
    public void onDestroyView() {
        viewStopped = false;
        if (loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED) {
            loadTask.cancel(true);
        }

        learningItems = null;
        needsRebuild = true;
        loadTask = null;

        if (overlayView != null) {
            overlayView.setVisibility(View.GONE);
        }
        if (getActivity() != null && settingsObserver != null) {
            getActivity().getContentResolver().unregisterContentObserver(settingsObserver);
        }

        super.onDestroyView();
    }

    /**
     * Moves the first rule whose id matches notifRuleId to index 0, keeping the order of the
     * others; without a match nothing changes. For example, [A, B, C] with C becomes [C, A, B, C]
     * after the insert and [C, A, B] after removing index 3.
     */
    private void moveNotifRuleToFront() {
        for(int i = 0; i<rulesItems.size(); i++) {
            if(rulesItems.get(i).getId()==notifRuleId) {
                rulesItems.add(0,rulesItems.get(i));
                rulesItems.remove(i+1);
                break;
            }
        }
    }

    /**
     * The latest scroll animation; goNext cancels it before creating another.
     */
    public Animator scrollAnimator;
    /**
     * Last animated value already applied as a drag; it is reset to 0 when a drag ends, is
     * cancelled or repeats.
     */
    int scrollOffset = 0;

    /**
     * Animates from 0 to the pager width minus 1 over 700 ms, fake-dragging by the change at each
     * frame; dir true drags in the negative direction. The caller must call beginFakeDrag before
     * start. For a width of 1080, the drags add up to 1079 pixels.
     */
    public Animator createScrollAnimator(boolean dir) {
        ValueAnimator animator = ValueAnimator.ofInt(0, pager.getWidth() - 1);

        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // The drag is ended only while still dragging and while the fragment is attached
                // and not being removed; a NullPointerException here is swallowed.
                try {
                    if (pager != null
                            && pager.isFakeDragging()
                            && !isRemoving()
                            && isAdded()) {
                        pager.endFakeDrag();
                    }
                }catch (NullPointerException e) {
                    //ignored
                }

                scrollOffset = 0;
            }

            @Override
            public void onAnimationCancel(Animator animator) {
                try {
                    if (pager != null
                            && pager.isFakeDragging()
                            && !isRemoving()
                            && isAdded()) {
                        pager.endFakeDrag();
                    }
                }catch (NullPointerException e) {
                    //ignored
                }

                scrollOffset = 0;
            }

            @Override
            public void onAnimationRepeat(Animator animator) {

                // Ends the current drag and starts a new one from offset 0.
                try {
                    if (pager != null
                            && pager.isFakeDragging()
                            && !isRemoving()
                            && isAdded()) {
                        pager.endFakeDrag();
                    }

                    scrollOffset = 0;
                    if (pager != null) {
                        pager.beginFakeDrag();
                    }
                }catch (NullPointerException e) {
                    //ignored
                    scrollOffset = 0;
                }
            }
        });
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                try {
                    int currentOffset = (int) valueAnimator.getAnimatedValue();
                    // Each frame drags only the difference from the last value; for example,
                    // values 0, 40 and 100 give drags of 40 and 60. Zero differences are skipped.
                    int dragBy = (currentOffset - scrollOffset);
                    scrollOffset = currentOffset;

                    if (pager != null
                            && pager.isFakeDragging()
                            && !isRemoving()
                            && isAdded()) {
                        if(dragBy != 0) {
                            pager.fakeDragBy(dragBy * (dir ? -1 : 1));
                        }
                    }
                }catch (NullPointerException e) {
                    Log.e("oijesdfvoire","oijesdfvoire:"+e.getMessage());
                } catch (IllegalStateException e) {
                    Log.e("oijesdfvoire","IllegalStateException "+e.getMessage());
                }
            }
        });
        animator.setDuration(700);
        return animator;
    }

    public void goNext() {
        // position is advanced before the pager moves. When animations are disabled or the API
        // level is below 28, setCurrentItem is used; otherwise the move is a fake drag, and
        // onPageSelected later confirms the page.
        if (pager != null && pager.getAdapter() != null) {
            int lastPos = learningItems.size() - 1;

            if (position < lastPos) {
                position++;
                if (AppUtils.isAnimationsDisabled(getContext())) {
                    pager.setCurrentItem(position, true);
                } else {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                        pager.setCurrentItem(position, true);
                    } else {
                        if (scrollAnimator != null) {
                            scrollAnimator.cancel();
                        }
                        scrollAnimator = createScrollAnimator(true);
                        if (pager.beginFakeDrag()) {

                            scrollAnimator.start();
                        } else {
                            // The pager stays put, so position goes back to its page.
                            position--;
                        }
                    }
                }
            }
        }
    }

    public void goPrevious() {
        if (pager != null && pager.getAdapter() != null) {
            // Always moves with setCurrentItem and a smooth scroll, without the fake-drag path
            // that goNext uses.
            if (position > 0) {
                position--;
                pager.setCurrentItem(position, true);
            }
        }
    }
}
