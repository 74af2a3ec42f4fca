/*
 * Runs a listen-and-find round: a word is played aloud and the user taps its chip among up to ten
 * word chips laid out in centered rows. On a fresh start the chips come first from the selected
 * media, read from the database as type 14 rows in the stored language, then from mediaEntries
 * whose ids are not yet used. gameWords holds the chips and soundWordIds the play order, and each
 * is shuffled on its own. currentIndex walks soundWordIds and remaining counts chips still
 * enabled. A correct tap or the reveal button disables the chip, saves the answer, plays the next
 * word 500 ms later and calls finishGame(105, ...) after the last one; a wrong tap only flashes
 * the chip and replays the word.
 */
package app.rules;

import achievements.AlphaTouchListener;
import achievements.ScreenTracker;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import app.adapters.LessonAdapter;
import app.database.AlphabetDatabase;
import app.resources.ResourceIds;
import app.resources.ResourceIdsMain;
import app.resources.ViewIds;

import com.beloo.widget.chipslayoutmanager.ChipsLayoutManager;
import com.norvotix.utils.AppUtils;
import com.norvotix.widgets.textview.TextViewCustom;
import com.google.firebase.perf.metrics.Trace;

import tracing.PerformanceTracer;

import model2.ChipItem;
import model2.ColorList;
import model2.MediaEntry;
import model2.SoundWordRef;
import model2.StopList;

import com.beloo.widget.chipslayoutmanager.gravity.IChildGravityResolver;

import java.util.ArrayList;
import java.util.Collections;

public class RulesListenFindFragment extends BaseGameFragment {

    public Context context;
    public View rootView;
    public TextViewCustom scoreView;
    public RecyclerView recyclerView;
    /**
     * ChipItem entries in display order; an index here is the chip's adapter position, and a
     * chip's enabled flag turns false once it has been answered.
     */
    public ArrayList gameWords = new ArrayList<>();
    /**
     * SoundWordRef entries in the order the words are played; the entry at currentIndex is the
     * word the user must find, and its extra info is what saveAnswer receives.
     */
    public ArrayList soundWordIds = new ArrayList<>();
    /**
     * Chips still enabled, shown in scoreView; each correct answer lowers it by one and raises
     * currentIndex by one.
     */
    public int remaining;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(ResourceIdsMain.listenFindLayout, container, false);
    }
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The trace covers list building and setupViews and is stopped at the end of this method.
        Trace t=PerformanceTracer.startTrace("RulesListenFind");
        super.onViewCreated(view, savedInstanceState);
        context = getActivity();
        rootView = view;
        // On recreation only the two lists come back. currentIndex is not read from the bundle
        // here, remaining is recounted from the enabled chips, and no word is replayed.
        if (savedInstanceState != null) {
            StopList sl = (StopList) savedInstanceState.getSerializable("ListGameWords");
            if(sl !=null){
                gameWords = sl.getStops();
            }
            ColorList sil = (ColorList) savedInstanceState.getSerializable("ListSoundWordID");
            if(sil !=null){
                soundWordIds = sil.getColors();
            }
            // For example ten restored chips with three already disabled give remaining = 7.
            remaining = 0;
            for (Object chip : gameWords) {
                if (((ChipItem) chip).isEnabled()) {
                    remaining++;
                }
            }
        }
        else{
            currentIndex  =0;
            // Caps the round at ten words across both sources; each added word takes one from it.
            int count=10;
            if(selectedMedia !=null && !selectedMedia.isEmpty()){
                // Joins the selected ids into an IN list, so ids 4, 9 and 12 give "4, 9, 12".
                String mediaInConditionArray = "";
                for(int j=0; j<selectedMedia.size(); j++){
                    mediaInConditionArray = mediaInConditionArray + ((MediaEntry) selectedMedia.get(j)).getId();
                    if(j<selectedMedia.size()-1) {
                        mediaInConditionArray = mediaInConditionArray + ", ";
                    }
                }
                String sqlQuery = "Select MediaID, InfoS1 FROM Media WHERE TypeID = 14 AND LanguageID = " + AppUtils.getStoredLanguageId(context) + " AND  MediaID in(" + mediaInConditionArray +")";
                Cursor cursor = AlphabetDatabase.getInstance(context).query(sqlQuery);
                if(cursor != null) {
                    if (cursor.getCount() > 0) {
                        cursor.moveToFirst();
                        while (!cursor.isAfterLast()){
                            // Rows past the tenth word are skipped, but the cursor still runs to
                            // the end before it is closed.
                            if(count>0) {
                                gameWords.add(new ChipItem(cursor.getInt(0), cursor.getString(1), true));
                                // Words from the database get extra info 0, while top-up words
                                // below carry their entry's extra info.
                                soundWordIds.add(new SoundWordRef(cursor.getInt(0), 0));
                                count--;
                            }
                            cursor.moveToNext();
                        }
                    }
                    cursor.close();
                }
            }
            // Top up the game with media entries that are not already used
            if (count > 0){
                for(int j=0; j<mediaEntries.size(); j++){
                    // hasWord keeps an id already taken from the database from being added twice.
                    if(!hasWord(((MediaEntry) mediaEntries.get(j)).getId())){
                        if (count>0) {
                            count--;
                            gameWords.add(new ChipItem(((MediaEntry) mediaEntries.get(j)).getId(), ((MediaEntry) mediaEntries.get(j)).getWord(), true));
                            soundWordIds.add(new SoundWordRef(((MediaEntry) mediaEntries.get(j)).getId(), ((MediaEntry) mediaEntries.get(j)).getExtraInfo()));
                        }
                        else{
                            // Reached only once ten words are in and another unused entry is met,
                            // which ends the scan early.
                            break;
                        }
                    }
                }
            }
            // The two lists are shuffled separately, so chip order gives no hint of play order.
            Collections.shuffle(soundWordIds);
            Collections.shuffle(gameWords);
            remaining = soundWordIds.size();
            // The first word is played at once with no delay; a recreated fragment plays nothing
            // until a button or chip is tapped.
            playWord(((SoundWordRef) soundWordIds.get(0)).getWordId(), false, 0L);
        }
        setupViews();
        t.stop();
    }
    @Override
    public void onResume() {
        super.onResume();
        new ScreenTracker().logScreenView(getActivity(), "screen_alpha_rules_listen_find");
    }
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("ListGameWords", new StopList(gameWords));
        outState.putSerializable("ListSoundWordID", new ColorList(soundWordIds));
    }
    /** Highlight the expected correct chip */
    private void highlightExpectedChip() {
        // Nothing to do if the delayed call runs before setupViews has set the view.
        if (recyclerView == null) return;
        for (int i = 0; i < gameWords.size(); i++) {
            // Chip i is looked up as the i-th attached child, so a chip past the attached children
            // is not highlighted; the method returns after the first match it can show.
            if (currentIndex < soundWordIds.size()
                    && ((ChipItem) gameWords.get(i)).getId() == ((SoundWordRef) soundWordIds.get(currentIndex)).getWordId()
                    && i < recyclerView.getChildCount()) {
                RecyclerView.ViewHolder vh = recyclerView.getChildViewHolder(recyclerView.getChildAt(i));
                if (vh != null) {
                    showTutorialOnView(vh.itemView, true);
                    return;
                }
            }
        }
    }

    /**
     * Linear scan comparing ids; a null or empty list gives false.
     */
    public boolean hasWord(int listWordID) {
        if (gameWords != null && gameWords.size() > 0) {
            for (Object curentWordID : gameWords) {
                if (((ChipItem) curentWordID).getId() == listWordID) {
                    return true;
                }
            }
        }
        return false;
    }
    public void setupViews() {
        ImageView home = rootView.findViewById(ViewIds.findRevealButton);
        ImageView speaker = rootView.findViewById(ViewIds.playButton);
        ImageView speakerSlow = rootView.findViewById(ViewIds.playSlowButton);
        scoreView = rootView.findViewById(ViewIds.remainingText);
        // Shows either the fresh count or the one recounted from the restored chips.
        scoreView.setText(Integer.toString(remaining));

        recyclerView = rootView.findViewById(ViewIds.chipsRecyclerView);

        LessonAdapter adapter = new LessonAdapter(context, gameWords);

        recyclerView.setAdapter(adapter);
        ChipsLayoutManager manager = ChipsLayoutManager.newBuilder(context)
                .setChildGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL)
                .setScrollingEnabled(true)
                .setGravityResolver(new IChildGravityResolver() {
                    @Override
                    public int getItemGravity(int position) {
                        return Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
                    }
                })
                .setOrientation(1)
                .setRowStrategy(6)
                .withLastRow(true)
                .build();

        recyclerView.setLayoutManager(manager);

        // Delayed by 100 ms so the layout manager has had a chance to attach children; with none
        // attached, highlightExpectedChip shows nothing.
        new android.os.Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                highlightExpectedChip();
            }
        }, 100);

        adapter.setListener(new LessonAdapter.OnButtonClickListener() {
            @Override
            public void onItemClick(View v, int position) {
                // Taps are ignored while touchEnabled is false; position is the adapter position
                // and indexes gameWords.
                if (touchEnabled) {
                    handleChipClick(context, (LinearLayout) v,
                            v.findViewById(ViewIds.chipText), position);
                }
            }
        });

        new AlphaTouchListener(home, true).setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
            @Override
            public boolean onTouched(View view) {
                // Answers the current word for the user with the same steps as a correct tap, but
                // saves answer type 2 where a tap saves 1.
                if (!touchEnabled || !isInputEnabled()) return false;

                // With every word done there is no current word to reveal.
                if (currentIndex >= soundWordIds.size() || remaining <= 0) return false;

                for (int position = 0; position < gameWords.size(); position++) {
                    int gameWordID = ((ChipItem) gameWords.get(position)).getId();
                    int targetWordID = ((SoundWordRef) soundWordIds.get(currentIndex)).getWordId();

                    // Only a chip among the attached children can be revealed; otherwise the loop
                    // ends with no change.
                    if (gameWordID == targetWordID && position < recyclerView.getChildCount()) {
                        int idx = position;
                        View v = recyclerView.getChildAt(idx);
                        RecyclerView.ViewHolder vh = recyclerView.getChildViewHolder(v);

                        LinearLayout wordLayout = vh.itemView.findViewById(ViewIds.chipLayout);
                        TextViewCustom textView = vh.itemView.findViewById(ViewIds.chipText);

                        ((ChipItem) gameWords.get(idx)).setEnabled(false);

                        wordLayout.setClickable(false);
                        remaining--;
                        scoreView.setText(Integer.toString(remaining));

                        applyChipState(wordLayout, textView, 1);

                        saveAnswer(((SoundWordRef) soundWordIds.get(currentIndex)).getExtraInfo(), ((SoundWordRef) soundWordIds.get(currentIndex)).getWordId(), 2);
                        currentIndex++;
                        // Stays 0 when no next word is played, so finishGame gets no extra delay
                        // after the last answer.
                        long endPlay = 0;
                        if (currentIndex < soundWordIds.size()) {
                            endPlay = playWord(((SoundWordRef) soundWordIds.get(currentIndex)).getWordId(), false, 500L).getDuration();
                        }

                        if (currentIndex == soundWordIds.size()) {
                            finishGame(105, endPlay);
                        }
                        // Moves the tutorial highlight to the chip for the new current word; after
                        // the last word nothing matches.
                        highlightExpectedChip();
                        return false;
                    }
                }

                return false;
            }
        });
        new AlphaTouchListener(speaker, true).setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
            @Override
            public boolean onTouched(View view) {
                // Stops any word still playing before replaying the current one at normal speed;
                // after the last word nothing is replayed.
                stopPlayback();
                if (currentIndex < soundWordIds.size()) {
                    playWord(((SoundWordRef) soundWordIds.get(currentIndex)).getWordId(), false, 0);
                }
                return false;
            }
        });

        new AlphaTouchListener(speakerSlow, true).setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
            @Override
            public boolean onTouched(View view) {
                stopPlayback();
                // Same as the normal-speed button but with the slow flag set.
                if (currentIndex < soundWordIds.size()) {
                    playWord(((SoundWordRef) soundWordIds.get(currentIndex)).getWordId(), true, 0);
                }
                return false;
            }
        });
    }
    public final void handleChipClick(Context hostContext, LinearLayout wordLayout, TextViewCustom textView, int position) {
        // Taps on answered chips, or after every word is done, are ignored.
        if (((ChipItem) gameWords.get(position)).isEnabled() && currentIndex < soundWordIds.size() && remaining > 0) {
            if (((ChipItem) gameWords.get(position)).getId() == ((SoundWordRef) soundWordIds.get(currentIndex)).getWordId()) {
                // Disables the first chip whose id equals the target, while the view updated is
                // the tapped one; answer type 1 marks a tap rather than a reveal.
                for (int gameWordIndex = 0; gameWordIndex < gameWords.size(); gameWordIndex++) {
                    ChipItem cs = (ChipItem) gameWords.get(gameWordIndex);
                    if (cs.getId() == ((SoundWordRef) soundWordIds.get(currentIndex)).getWordId()) {
                        ((ChipItem) gameWords.get(gameWordIndex)).setEnabled(false);
                        wordLayout.setClickable(false);
                        remaining--;
                        scoreView.setText(Integer.toString(remaining));
                        applyChipState(wordLayout, textView, 1);
                        saveAnswer(((SoundWordRef) soundWordIds.get(currentIndex)).getExtraInfo(), cs.getId(), 1);
                        currentIndex++;
                        long endPlay = 0;
                        if (currentIndex < soundWordIds.size()) {
                            endPlay = playWord(((SoundWordRef) soundWordIds.get(currentIndex)).getWordId(), false, 500L).getDuration();
                        }
                        if (currentIndex == soundWordIds.size()) {
                            finishGame(105, endPlay);
                        }
                        return;
                    }
                }
                return;
            }
            // Wrong chip: the background fades between the wrong-answer colors over 500 ms and the
            // current word is replayed, with no change to remaining or currentIndex.
            AppUtils.crossfadeBackground(hostContext, wordLayout, ResourceIds.wrongAnswerFrom, ResourceIds.wrongAnswerTo, 500);
            playWord(((SoundWordRef) soundWordIds.get(currentIndex)).getWordId(), false, 0);
        }
    }
}
