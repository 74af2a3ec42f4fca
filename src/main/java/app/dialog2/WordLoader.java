/*
 * Builds the card list for the pairs game on a background thread and hands it back through a
 * callback on the UI thread. Loading runs only when enough time has passed since the stored skip
 * timestamp, or when forced. Candidate word ids are gathered from three progress sources without
 * duplicates, shuffled, and kept only if the asset list contains them. Each kept word becomes a
 * text card and an image card, up to 12 cards, and the list is shuffled again. The callback gets
 * null instead of a short list. updateProgress records a matched word through the same result
 * repository.
 */
package app.dialog2;

import achievements.GameResultCallback;

import android.app.Activity;
import android.content.Context;

import app.data.Badge;
import app.data.Quiz;
import app.progress.ProgressSyncTask;
import app.progress.StudyTimeTracker;

import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;

public class WordLoader {
    /**
     * Receives per-word progress from updateProgress.
     */
    private final GameResultCallback repository;
    private LoaderCallbackHolder callbackHolder;

    public WordLoader(Context context) {
        this.repository = new GameResultCallback(context);
    }

    /**
     * The result always comes through the callback, never as a return value, and null means no
     * game can start. The context must be an Activity, since the result is posted with
     * runOnUiThread.
     */
    public void loadCards(Context context, boolean forceLoad) {

        int languageId = AppUtils.getStoredLanguageId(context);
        long totalSeconds = new StudyTimeTracker().getTotalDays(context, languageId);
        long lastSeconds = AppPreferences.getFindPairsSkipTimestamp(context, languageId);
        int skipSeconds = AppPreferences.getFindPairsSkipMinutes(context, languageId) * 60;


        // Example: with totalSeconds 5000, lastSeconds 4000 and a stored 10 (skipSeconds 600),
        // 1000 ≥ 600 and loading starts; with a stored 20 (1200) the callback gets null at once.
        // forceLoad skips the check.
        if ((totalSeconds - lastSeconds) >= skipSeconds || forceLoad) {
            new Thread() {
                @Override
                public void run() {
                    ArrayList<Card> cards = new ArrayList<>();
                    // Card ids start at 1 and rise by one per card, so each id is unique on the
                    // board.
                    int id = 1;

                    ArrayList<Integer> assetWordIds = readWordIds(context);
                    ArrayList<Integer> candidateIds = new ArrayList<>();

                    final int type = 2;
                    String groupName = AppUtils.getDescriptorText(context, type);
                    ProgressSyncTask task = new ProgressSyncTask(context, languageId);

                    ArrayList<Badge> listForgotten = task.loadGroupedActivities(type, groupName);

                    // Each source adds an id only if it is not already present, so candidateIds
                    // holds no duplicates and keeps first-seen order until the shuffle.
                    if (!listForgotten.isEmpty()) {

                        for (int i = 0; i < listForgotten.size(); i++) {
                            if (listForgotten.get(i).getWordIds() != null && !listForgotten.get(i).getWordIds().isEmpty()) {
                                for (int iw = 0; iw < listForgotten.get(i).getWordIds().size(); iw++) {
                                    if (!candidateIds.contains(Integer.parseInt(listForgotten.get(i).getWordIds().get(iw)))) {
                                        candidateIds.add(Integer.parseInt(listForgotten.get(i).getWordIds().get(iw)));
                                    }
                                }
                            }
                        }
                    }

                    ArrayList<Integer> listDays = new ArrayList<>();
                    listDays.add(-180);
                    listDays.add(-90);
                    listDays.add(-30);
                    listDays.add(-14);
                    listDays.add(-7);

                    // Each offset is queried separately; an id returned for several offsets is
                    // kept once.
                    for (int i = 0; i < listDays.size(); i++) {
                        ArrayList<String> listDaysTime = task.getLearnedInPeriod(type, listDays.get(i), groupName);

                        if (!listDaysTime.isEmpty()) {

                            for (int j = 0; j < listDaysTime.size(); j++) {
                                if (!candidateIds.contains(Integer.parseInt(listDaysTime.get(j)))) {
                                    candidateIds.add(Integer.parseInt(listDaysTime.get(j)));
                                }
                            }
                        }
                    }

                    // In this source, each answer string of each question is parsed as a word id.
                    ArrayList<Quiz> listLearned = task.loadTopicsForMode(type, groupName, 6);

                    if (!listLearned.isEmpty()) {

                        for (int i = 0; i < listLearned.size(); i++) {
                            if (listLearned.get(i).getQuestions() != null && !listLearned.get(i).getQuestions().isEmpty()) {
                                for (int j = 0; j < listLearned.get(i).getQuestions().size(); j++) {
                                    if (listLearned.get(i).getQuestions().get(j).getAnswers() != null && !listLearned.get(i).getQuestions().get(j).getAnswers().isEmpty()) {
                                        for (int k = 0; k < listLearned.get(i).getQuestions().get(j).getAnswers().size(); k++) {
                                            if (!candidateIds.contains(Integer.parseInt(listLearned.get(i).getQuestions().get(j).getAnswers().get(k)))) {
                                                candidateIds.add(Integer.parseInt(listLearned.get(i).getQuestions().get(j).getAnswers().get(k)));
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }


                    // Shuffling before the filter picks the six words at random from all valid
                    // candidates, instead of favouring the first source.
                    Collections.shuffle(candidateIds);

                    for (int i = 0; i < candidateIds.size(); i++) {
                        int candidateId = candidateIds.get(i);
                        boolean contains = assetWordIds.contains(candidateId);

                        // Only ids listed in the asset file become pairs. Each gives a text card
                        // and then an image card with consecutive ids, so the fourth pair gets ids
                        // 7 and 8. The loop stops at 12 cards, which is six pairs.
                        if (contains) {
                            cards.add(new Card(id++, candidateId, getWordText(context, candidateId)));
                            cards.add(new Card(id++, candidateId));

                            if (cards.size() >= 3 * 4)
                                break;
                        }
                    }

                    // The second shuffle spreads the two cards of each pair, since the fragment
                    // lays cards out in list order.
                    Collections.shuffle(cards);

                    ((Activity) context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (callbackHolder != null && callbackHolder.callback != null) {
                                // With fewer than 12 cards the callback gets null, because the
                                // board reads exactly 12 entries.
                                callbackHolder.callback.onWordsLoaded(cards.size() < 3 * 4 ? null : cards);
                            }
                        }
                    });
                }
            }.start();
        } else {
            // Inside the skip window the callback runs at once on the calling thread, with no
            // background work.
            if (callbackHolder != null && callbackHolder.callback != null) {
                callbackHolder.callback.onWordsLoaded(null);
            }
        }
    }

    /**
     * Reads the whole asset file into one string and parses it as a JSON array of integers. A null
     * context, a read failure or an invalid array gives an empty list, which makes every candidate
     * fail the asset check and sends null to the callback.
     */
    private ArrayList<Integer> readWordIds(Context context) {
        ArrayList<Integer> wordIds = new ArrayList<>();

        if (context == null) return wordIds;

        try {
            StringBuilder builder = new StringBuilder();
            InputStream inputStream = context.getAssets().open("find_pairs_words.json");
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));

            String line;

            while ((line = bufferedReader.readLine()) != null) {
                builder.append(line);
            }

            bufferedReader.close();
            inputStream.close();

            try {
                JSONArray jsonArray = new JSONArray(builder.toString());

                for (int i = 0; i < jsonArray.length(); i++) {
                    wordIds.add((Integer) jsonArray.get(i));
                }
            } catch (JSONException e) {
            }
        } catch (IOException e) {
        }

        return wordIds;
    }

    /**
     * Looks the word up for the language currently stored in settings.
     */
    public String getWordText(Context context, int wordId) {
        String word = AppUtils.getWordText(context, AppUtils.getStoredLanguageId(context), wordId);

        return word;
    }

    public LoaderCallbackHolder getOrCreateHolder() {
        if (callbackHolder != null)
            return callbackHolder;

        callbackHolder = new LoaderCallbackHolder();
        return callbackHolder;
    }

    /**
     * Records value 1f for the word under type 2, the same type loadCards queries.
     */
    public void updateProgress(int wordId) {
        repository.saveWordProgress(2, wordId, 1f);
    }

    public void setCallback(WordsLoadedCallback callback) {
        getOrCreateHolder().callback = callback;
    }

    public interface WordsLoadedCallback {
        void onWordsLoaded(ArrayList<Card> cards);
    }

    /**
     * Holds the callback so it can be set before or after loadCards is called; loadCards reads it
     * when the result is ready.
     */
    public static class LoaderCallbackHolder {
        WordsLoadedCallback callback;
    }
}
