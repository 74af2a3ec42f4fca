/*
 * Shows a list of report rows for one learning item and opens a report form for the row the user
 * taps. onViewCreated reads the app id and either rulesData or wpDescription from the arguments.
 * setupRecyclerView then feeds the rows from buildReportItems into a GridAdapter. buildReportItems
 * uses rulesData when the app id is 1 and wpDescription otherwise. It calls the database helpers
 * in this file for the header texts. Tapping a row opens RapportItemFragment over container_top
 * when a connection exists, and otherwise shows a message dialog. Pressing back or touching the
 * exit icon posts ScoreState and RangeInfo events, then hands this fragment to
 * AppUtils.replaceFragmentAnimated.
 */
package app.endgame;

import achievements.AlphaTouchListener;
import achievements.MediaFiles;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norvotix.activities.MainActivity;
import com.norvotix.activities.baseGames.AbstractActivity;
import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;
import app.adapter2.GridAdapter;
import app.database.AlphabetDatabase;
import app.database.PhrasesDatabase;
import app.database.WordsDbHelper;
import app.dialog.MessageDialog2;
import app.model3.ScoreState;
import app.model3.WordDescription;
import app.games.model.RangeInfo;
import app.resources.AnimRes;
import app.resources.res.LayoutIds;
import app.resources.ResourceIds2;
import app.resources.ViewIds;
import app.models.CardItem;
import org.greenrobot.eventbus.EventBus;
import model2.ItemDetails;

import java.util.ArrayList;

public class ReportListFragment extends Fragment {

    public RecyclerView recyclerView;
    public int appId = 0;
    /**
     * Only present for app id 1; the other apps use wpDescription.
     */
    public ItemDetails rulesData;

    public WordDescription wpDescription;

    /**
     * Used as the Context for every database lookup and preference read in buildReportItems, so it
     * must be set before setupRecyclerView runs.
     */
    public Context hostActivity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedStateInstance) {

        return inflater.inflate(LayoutIds.fragment_report_list_layout, container, false);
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

                    // Only the release of back is consumed; the key-down event passes through.
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        if (keyCode == KeyEvent.KEYCODE_BACK) {

                            requestExitAndRefresh();
                            return true;
                        }
                    }

                    return false;
                }
            });
        }
    }

    @Override
    public void onViewCreated(@NonNull View v, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        // Assigned before setupRecyclerView, because buildReportItems reads it.
        hostActivity = getActivity();
        recyclerView = v.findViewById(ViewIds.listReport);
        if (getArguments() != null) {
            Bundle arguments = this.getArguments();
            appId = arguments.getInt("AppID");
            // A missing key leaves the field null; the branch taken in buildReportItems then needs
            // the matching object to be present.
            rulesData = arguments.containsKey("rulesData") ? (ItemDetails) arguments.getSerializable("rulesData") : null;
            wpDescription = arguments.containsKey("wpDescription") ? (WordDescription) arguments.getParcelable("wpDescription") : null;

            // Without an arguments bundle no adapter is set and the list stays empty.
            setupRecyclerView();
        }

        TextView header = v.findViewById(ViewIds.tvHeader);
        header.setText(getResources().getString(ResourceIds2.report_title));

        View exit = v.findViewById(ViewIds.imgExit);
        AlphaTouchListener touchListener = new AlphaTouchListener(exit, true);
        touchListener.setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
            @Override
            public boolean onTouched(View v) {

                // Exiting by touch follows the same path as the back key.
                requestExitAndRefresh();
                return false;
            }
        });
    }

    private void requestExitAndRefresh() {
        // The events are posted before the fragment is replaced.
        EventBus.getDefault().post(new ScoreState(1, false));
        EventBus.getDefault().post(new RangeInfo(7));

        AppUtils.replaceFragmentAnimated(getActivity(), this);
    }

    public final String getMediaInfo(Context context, int id) {
        String description = "";

        AlphabetDatabase db = AlphabetDatabase.getInstance(context);
        // Nested select: it takes the ParentMediaID of the given media row and returns that
        // parent's InfoS1 in the stored language.
        String query = "Select InfoS1 from Media where LanguageID = " + AppUtils.getStoredLanguageId(context) + " and MediaID in(Select ParentMediaID from Media where MediaID = " + id + ")";
        Cursor cursor = db.query(query);

        if (cursor != null) {

            // With no matching row the result stays "", not null.
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                description = cursor.getString(0);
            }

            cursor.close();
        }

        return description;
    }

    public final String getInformalLabel(Context context, int id) {
        String info = null;


        PhrasesDatabase db = PhrasesDatabase.getInstance(context);
        String query = "Select Informal from Phrases where PhraseID = " + id;
        Cursor cursor = db.query(query);

        if (cursor != null) {

            if (cursor.getCount() > 0) {

                cursor.moveToFirst();
                int informal = cursor.getInt(0);
                // Informal 0 maps to the formal label and any other value to the informal label;
                // with no row the result is null.
                if (informal == 0) info = context.getResources().getString(ResourceIds2.formal_label);
                else info = context.getResources().getString(ResourceIds2.informal_label);
            }

            cursor.close();
        }

        return info;
    }

    public final String getGenderLabel(Context context, int id) {
        String info = null;

        PhrasesDatabase db = PhrasesDatabase.getInstance(context);
        String query = "Select ManWoman from Phrases where PhraseID = " + id;
        Cursor cursor = db.query(query);

        if (cursor != null) {

            if (cursor.getCount() > 0) {

                cursor.moveToFirst();
                int informal = cursor.getInt(0);

                // Values 1 to 8 each map to a speaker label; any other value, or no row, leaves
                // the result null.
                switch (informal) {
                    case 1: {
                        info = context.getResources().getString(ResourceIds2.speaker_man);
                    }
                    break;

                    case 2: {
                        info = context.getResources().getString(ResourceIds2.speaker_woman);
                    }
                    break;

                    case 3: {
                        info = context.getResources().getString(ResourceIds2.speaker_man_off);
                    }
                    break;

                    case 4: {
                        info = context.getResources().getString(ResourceIds2.speaker_man_mid);
                    }
                    break;

                    case 5: {
                        info = context.getResources().getString(ResourceIds2.speaker_woman_off);
                    }
                    break;

                    case 6: {
                        info = context.getResources().getString(ResourceIds2.speaker_woman_mid);
                    }
                    break;

                    case 7: {
                        info = context.getResources().getString(ResourceIds2.speaker_girl);
                    }
                    break;

                    case 8: {
                        info = context.getResources().getString(ResourceIds2.speaker_boy);
                    }
                    break;

                }

            }

            cursor.close();
        }

        return info;
    }

    public final ArrayList buildReportItems() {
        ArrayList<CardItem> list = new ArrayList<>();

        // Setting "dm" equal to 1 removes the word-example row for app 1 and the audio row for the
        // other apps.
        boolean useDM = AppPreferences.getSettingValue(hostActivity, 0, "dm") == 1;

        if (appId == 1) {
            // Type 0 is the header row; the first constructor argument is the row type and the
            // second the id it refers to.
            list.add(new CardItem(0, rulesData.getLetterId(), getMediaInfo(hostActivity, rulesData.getMediaId())));
            list.add(new CardItem(10, rulesData.getLetterId(), getResources().getString(ResourceIds2.report_transcription), "/" + rulesData.getTranscription() + "/"));
            if (!useDM)
                list.add(new CardItem(11, rulesData.getMediaId(), getResources().getString(ResourceIds2.report_word_example), rulesData.getMediaId()));

            list.add(new CardItem(12, rulesData.getLetterId(), getResources().getString(ResourceIds2.report_letter_example), rulesData.getExample().getText()));
            list.add(new CardItem(13, rulesData.getLetterId(), getResources().getString(ResourceIds2.report_letter_case), rulesData.getLetterCase()));
            list.add(new CardItem(102, rulesData.getSoundId(), getResources().getString(ResourceIds2.report_sound_name), rulesData.getSoundName()));
            list.add(new CardItem(14, rulesData.getSoundId(), getResources().getString(ResourceIds2.report_letter_sound), rulesData.getSoundId()));
            list.add(new CardItem(2, rulesData.getSoundId(), getResources().getString(ResourceIds2.report_sound_info), rulesData.getSoundInfo()));

            // The sound-notes row is added only when the notes are non-empty.
            if (rulesData.getSoundNotes() != null && !rulesData.getSoundNotes().isEmpty())
                list.add(new CardItem(101, rulesData.getSoundId(), getResources().getString(ResourceIds2.report_sound_notes), rulesData.getSoundNotes()));

            list.add(new CardItem(15, rulesData.getLetterId(), getResources().getString(ResourceIds2.report_letter)));
            list.add(new CardItem(9, rulesData.getMediaId(), getResources().getString(ResourceIds2.report_other)));
        } else {

            if (appId == 2) {
                String word = getWordMeaning(hostActivity, wpDescription.getProgressID());
                String definition = AppUtils.getPlaceholder(hostActivity, wpDescription.getProgressID());

                // The header row is added if either the meaning or the placeholder exists, so one
                // of them may be null.
                if (word != null || definition != null) {
                    list.add(new CardItem(0, wpDescription.getProgressID(), word, definition));
                }
            } else {
                String info = getInformalLabel(hostActivity, wpDescription.getProgressID());
                String gender = getGenderLabel(hostActivity, wpDescription.getProgressID());

                // The header needs the formal/informal label; the gender label may still be null.
                if (info != null) {
                    list.add(new CardItem(0, wpDescription.getProgressID(), info, gender));
                }
            }

            // The full-name row and the closing "other" row are added for every non-1 app,
            // whatever the header lookup found.
            list.add(new CardItem(101, wpDescription.getProgressID(), getResources().getString(ResourceIds2.report_full_name), AppUtils.buildFullName(wpDescription)));
            if (wpDescription.getLearnWord() != null && !wpDescription.getLearnWord().isEmpty())
                list.add(new CardItem(102, wpDescription.getProgressID(), getResources().getString(ResourceIds2.report_learn_word), AppUtils.buildLabel(wpDescription)));
            if (wpDescription.getWordPhoneme() != null)
                list.add(new CardItem(2, wpDescription.getProgressID(), getResources().getString(ResourceIds2.report_phoneme), wpDescription.getWordPhoneme()));
            if (wpDescription.getTransliteration() != null && !wpDescription.getTransliteration().isEmpty())
                list.add(new CardItem(3, wpDescription.getProgressID(), getResources().getString(ResourceIds2.report_transliteration), wpDescription.getTransliteration()));

            // Part of speech, gender and number rows appear only for app id 2, each only when its
            // id is non-zero.
            if (appId == 2) {
                if (wpDescription.getLearnPosID() != 0)
                    list.add(new CardItem(4, wpDescription.getProgressID(), getResources().getString(ResourceIds2.report_part_of_speech), wpDescription.getLearnPosTrlNative()));
                if (wpDescription.getLearnGenderID() != 0)
                    list.add(new CardItem(5, wpDescription.getProgressID(), getResources().getString(ResourceIds2.report_gender), wpDescription.getLearnGenderTrlNative()));
                if (wpDescription.getLearnNumbID() != 0)
                    list.add(new CardItem(6, wpDescription.getProgressID(), getResources().getString(ResourceIds2.report_number), wpDescription.getLearnNumbTrlNative()));
            }

            // Audio and image rows appear only when an image bitmap loads for the item's image id.
            if (MediaFiles.loadBitmap(hostActivity, appId, wpDescription.getImageID()) != null) {
                if (!useDM)
                    list.add(new CardItem(7, wpDescription.getProgressID(), getResources().getString(ResourceIds2.report_audio), wpDescription.getSoundID()));
                list.add(new CardItem(8, wpDescription.getProgressID(), getResources().getString(ResourceIds2.report_image), wpDescription.getImageID()));
            }

            list.add(new CardItem(9, wpDescription.getProgressID(), getResources().getString(ResourceIds2.report_other)));
        }

        return list;
    }

    public final String getWordMeaning(Context context, int id) {
        String text = null;


        WordsDbHelper db = WordsDbHelper.getWordsInstance(context);
        // Returns null when no Words row matches, which buildReportItems checks before adding the
        // header.
        String query = "Select meaning from Words where WordID = " + id;
        Cursor cursor = db.query(query);

        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                text = cursor.getString(0);
            }
            cursor.close();
        }

        return text;
    }

    public final void setupRecyclerView() {
        // Does nothing when the layout has no listReport view.
        if (recyclerView != null) {
            GridAdapter adapter = new GridAdapter(hostActivity, appId, buildReportItems());
            recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
            recyclerView.setAdapter(adapter);

            adapter.setListener(new GridAdapter.ClickListener() {
                @Override
                public void onItemClick(int position, CardItem item) {
                    new StringBuilder().append("clicked position: ").append(position).append(" id: ").append(item.getId());

                    // The tapped CardItem is passed on unchanged as "reportData".
                    openReportFragment(item);
                }
            });
        }
    }

    public final void openReportFragment(CardItem item) {
        // A connection type of 0 (offline) shows an unavailable dialog instead of opening the form.
        int mode = AppUtils.getConnectionType(hostActivity);
        if (mode != 0) {
            try {
                // Both rulesData and wpDescription are passed on, so the form receives whichever
                // one this fragment had, with the other null.
                Bundle bundle = new Bundle();
                bundle.putInt("AppID", appId);
                bundle.putSerializable("rulesData", rulesData);
                bundle.putParcelable("wpDescription", wpDescription);
                bundle.putSerializable("reportData", item);

                RapportItemFragment fragmentAlbum = new RapportItemFragment();
                fragmentAlbum.setArguments(bundle);

                // The host is treated as an AbstractActivity if it is one, and otherwise as a
                // MainActivity.
                FragmentActivity activity = hostActivity instanceof AbstractActivity ? (AbstractActivity) hostActivity : (MainActivity) hostActivity;
                FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();

                // Night mode picks the start-side animation pair and day mode the end-side pair.
                int enters = AppUtils.isNightModeOn(hostActivity) ? AnimRes.enter_start : AnimRes.enter_end;
                int exits = AppUtils.isNightModeOn(hostActivity) ? AnimRes.exit_start : AnimRes.exit_end;

                transaction.setCustomAnimations(enters, exits);
                // add rather than replace keeps this list under the form, tagged
                // "rapportItemFragment".
                transaction.add(ViewIds.container_top, fragmentAlbum, "rapportItemFragment").commit();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else {
            // Reached when the connection type is 0.
            MessageDialog2 dialog = new MessageDialog2();
            dialog.showMessage(hostActivity, getResources().getString(ResourceIds2.report_unavailable_title), getResources().getString(ResourceIds2.report_unavailable_message));
        }
    }
}
