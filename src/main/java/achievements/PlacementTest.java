/*
 * Runs a placement test as a process-wide singleton whose progress lives in static fields: 7
 * stages of 3 steps each, one game id per step, and a difficulty from 1 to 6. loadQuestions fills
 * word and sound question pools from an asset JSON and a per-language words database. Each step,
 * the caller uses pickNextWord to get a target, pickOptions to get distractors, and markAnswer to
 * record the outcome. advance moves to the next step or stage and adjusts the difficulty from the
 * results of the finished stage. reset restores the progress fields and question state for a new
 * run.
 */
package achievements;

import android.content.Context;
import android.database.Cursor;

import com.norvotix.utils.AppUtils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

import app.database.LearningDatabase;
import app.database.WordsDbHelper;

public class PlacementTest {

    /**
     * Question pools shared by every PlacementTest object. Type 2 selects wordItems and any other
     * input type selects soundItems, in every method that picks between them.
     */
    public static ArrayList<Question> wordItems;
    public static ArrayList<Question> soundItems;
    /**
     * Set by getInstance and cleared by release. release does not touch stage, step or difficulty,
     * so those survive until reset runs.
     */
    public static PlacementTest instance = null;
    /**
     * stage runs 1..7 and then reaches 8 when the test ends. step indexes the current stage's
     * 3-element id list, so it is 0..2.
     */
    public static int stage, step;
    public static int difficulty;
    public static int levelCount;
    /**
     * With the static defaults (1 and 10), isLimitedLevels is true until updateLevelCounts runs.
     */
    public static int levelLimit;

    public static void release() {
        if (instance != null) {
            if (wordItems != null) {
                wordItems.clear();
                wordItems = null;
            }
            if (soundItems != null) {
                soundItems.clear();
                soundItems = null;
            }
            instance = null;
        }
    }

    static {
        stage = 1;
        step = 0;
        difficulty = 1;
        levelCount = 1;
        levelLimit = 10;
    }

    /**
     * Each stage plays three games in order, one per step. getAppId takes the hundreds digit of
     * each id, so 208 gives 2 and 309 gives 3.
     */
    public static ArrayList<Integer> stageOneIds = new ArrayList<>(Arrays.asList(208, 214, 309));
    public static ArrayList<Integer> stageTwoIds = new ArrayList<>(Arrays.asList(202, 208, 303));
    public static ArrayList<Integer> stageThreeIds = new ArrayList<>(Arrays.asList(212, 214, 302));
    public static ArrayList<Integer> stageFourIds = new ArrayList<>(Arrays.asList(208, 202, 305));
    public static ArrayList<Integer> stageFiveIds = new ArrayList<>(Arrays.asList(214, 212, 309));
    public static ArrayList<Integer> stageSixIds = new ArrayList<>(Arrays.asList(202, 208, 302));
    public static ArrayList<Integer> stageSevenIds = new ArrayList<>(Arrays.asList(214, 212, 303));

    /**
     * Attaches the database Words_<languageId> and reads PosID from the first matching
     * WordTranslations row. It returns 0 when the cursor is null or has no rows.
     */
    public final int loadPosId(Context ctx, int wordId) {
        int posId = 0;
        LearningDatabase factory = WordsDbHelper.getWordsInstance(ctx);
        LearningDatabase openHelper = factory;
        int languageId = AppUtils.getLanguageId(ctx);
        final String dbName = "Words_" + languageId;
        openHelper.attachDatabase(ctx, dbName);
        String sql = "Select PosID from " + dbName + ".WordTranslations where WordID = " + wordId;
        Cursor c = openHelper.query(sql);
        if (c != null) {
            if (c.getCount() > 0) {
                c.moveToFirst();
                posId = c.getInt(0);
            }
            c.close();
        }
        return posId;
    }

    /**
     * Any stage outside 1..7, such as 8 after the last advance, falls back to the stage-one list,
     * so getCurrentId still indexes a valid list.
     */
    public final ArrayList<Integer> getCurrentStageIds() {
        switch (stage) {
            case 1:
                return stageOneIds;
            case 2:
                return stageTwoIds;
            case 3:
                return stageThreeIds;
            case 4:
                return stageFourIds;
            case 5:
                return stageFiveIds;
            case 6:
                return stageSixIds;
            case 7:
                return stageSevenIds;
            default:
                return stageOneIds;
        }
    }

    public int getCurrentId() {
        return getCurrentStageIds().get(step);
    }

    /** The app of the current game: game ids 2xx are words (2), 3xx phrases (3). */
    public int getAppId() {
        return getCurrentId() / 100;
    }

    public int getProgress() {
        // Each step is 1/21 of the test, scaled to 0..1000. For example, stage 3 and step 1 give
        // (6 + 1) / 21 * 1000, which is 333.
        return Math.round((float) ((stage - 1) * 3 + step) / 21 * 1000.0F);
    }

    public int getStepCount() {
        // Only the third step of a stage (step 2) reports 3 instead of 2.
        return step == 2 ? 3 : 2;
    }

    public int getDifficulty() {
        return difficulty;
    }

    /**
     * One test item. stage 0 means the item has not yet been drawn in any stage; pickNextWord and
     * reset are the only writers of a non-zero or zero stage here.
     */
    public static class Question {

        public final int wordId;
        public final int difficulty;
        /**
         * 999 = not seen
         * 1 = passed
         * 0 = failed 1 time
         * -1 = failed 2 times
         * -2 = failed 3 times
         * ... etc
         */
        public int status;
        /**
         * Part-of-speech id loaded from the words database for word items only. Sound items keep
         * 0.
         */
        public int posId;
        public int stage;

        public Question(int wordID, int level) {
            wordId = wordID;
            difficulty = level;
            status = 999;
            posId = 0;
            stage = 0;
        }

        public static int difficultyOf(Question question) {
            return question.difficulty;
        }

        public void markSeen() {
            status = 1;
        }

        /**
         * Any fresh or passed item drops to 0 on a wrong answer, and each later miss subtracts
         * one, so 999, 0, -1 record one, two and three misses. advance treats status 0 or below as
         * failed and below 0 as failed repeatedly.
         */
        public void decrementStatus() {
            if (status == 999 || status == 1) {
                status = 0;
            } else {
                status -= 1;
            }
        }

        public int getStatus() {
            return status;
        }

        public int getStage() {
            return stage;
        }

        public int getWordId() {
            return wordId;
        }

        public int getPosId() {
            return posId;
        }

        public void setStatus(int status) {
            this.status = status;
        }

        public void setStage(int stage) {
            this.stage = stage;
        }

        public void setPosId(int posId) {
            this.posId = posId;
        }

        @Override
        public String toString() {
            return " [" + wordId +
                    "_" + difficulty +
                    "_" + status +
                    "_" + stage +
                    "_" + posId + "] ";
        }

    }

    /**
     * Shuffles the shared pool in place, so its order changes for every later caller, then scans
     * for the first suitable item. Only a newly drawn item is tagged with the current stage. A
     * fallback pick keeps its earlier stage tag.
     */
    public ArrayList pickNextWord(int inputType) {
        ArrayList<Question> res = inputType == 2 ? wordItems : soundItems;
        Collections.shuffle(res);
        Question question = null;

        if (inputType == 2) {
            // Collects the posIds of words already drawn in this stage, so a second word of the
            // same posId is avoided when possible.
            ArrayList<Integer> stageExcludes = new ArrayList<>();
            for (Question q : wordItems) {
                if (q.getStage() == stage) {
                    stageExcludes.add(q.getPosId());
                }
            }

            for (Question q : res) {
                if (Question.difficultyOf(q) == difficulty && q.getStage() == 0 &&
                        !stageExcludes.contains(q.getPosId())) {
                    question = q;
                    question.setStage(stage);
                    break;
                }
            }

            // No fresh word with an unused posId at this difficulty, so any word of the same
            // difficulty is reused, even one from an earlier stage.
            if (question == null) {
                for (Question q : res) {
                    if (Question.difficultyOf(q) == difficulty) {
                        question = q;
                        break;
                    }
                }
            }
        } else {
            // When levels are limited, any sound at or below the current difficulty qualifies.
            // Otherwise only an exact match does.
            for (Question q : res) {
                if ((isLimitedLevels() ? Question.difficultyOf(q) <= difficulty : Question.difficultyOf(q) == difficulty) &&
                        q.getStage() == 0) {
                    question = q;
                    question.setStage(stage);
                    break;
                }
            }
            if (question == null) {
                for (Question q : res) {
                    if (isLimitedLevels() ? Question.difficultyOf(q) <= difficulty : Question.difficultyOf(q) == difficulty) {
                        question = q;
                        break;
                    }
                }
            }
        }

        return AppUtils.parseIdPairs(inputType, new String[]{String.valueOf(question.getWordId())});
    }

    /**
     * Builds up to optionsCount random distractor ids. It excludes every current-stage item still
     * at status 999, which is normally the target that was just drawn. For words, only the given
     * posId matches, and posId -1 accepts any posId. For sounds, the difficulty cap applies only
     * when levels are limited.
     */
    public ArrayList pickOptions(int inputType, int optionsCount, int posId) {
        ArrayList<Integer> res = new ArrayList<>();
        ArrayList<Question> questions = inputType == 2 ? wordItems : soundItems;
        ArrayList<Question> stageQuestions = getItemsByStage(stage);
        ArrayList<Integer> unseenIds = new ArrayList<>();
        for (Question item : stageQuestions) {
            if (item.getStatus() == 999) {
                unseenIds.add(item.getWordId());
            }
        }
        for (Question question : questions) {
            if (inputType == 2) {
                if ((question.getPosId() == posId || posId == -1) && !unseenIds.contains(question.getWordId())) {
                    res.add(question.getWordId());
                }
            } else {
                if (!isLimitedLevels() && !unseenIds.contains(question.getWordId())) {
                    res.add(question.getWordId());
                } else if (!unseenIds.contains(question.getWordId()) && Question.difficultyOf(question) <= difficulty) {
                    res.add(question.getWordId());
                }
            }
        }
        // When too few candidates exist, fewer options are returned: for example, 2 candidates
        // with optionsCount 4 yields 2 ids. An empty result list is possible.
        if (res.size() < optionsCount) {
            optionsCount = res.size();
        }
        Collections.shuffle(res);
        // Copying the sublist detaches the result from res, so later changes to one do not show in
        // the other.
        return new ArrayList(res.subList(0, optionsCount));
    }

    /**
     * Updates every item in the chosen pool whose id matches, so an id listed at two levels is
     * marked twice. isCorrect must be exactly 1 to count as a pass.
     */
    public void markAnswer(int inputType, int optionId, int isCorrect) {
        ArrayList<Question> questions = inputType == 2 ? wordItems : soundItems;

        for (Question item : questions) {
            if (item.getWordId() == optionId) {
                if (isCorrect == 1) {
                    item.markSeen();
                } else {
                    item.decrementStatus();
                }
            }
        }
    }

    /**
     * Merges both pools, so a stage's items include its word and sound draws alike.
     */
    public ArrayList<Question> getItemsByStage(int stage) {
        ArrayList<Question> result = new ArrayList<>();
        for (Question item : wordItems) {
            if (item.getStage() == stage) {
                result.add(item);
            }
        }
        for (Question item : soundItems) {
            if (item.getStage() == stage) {
                result.add(item);
            }
        }
        return result;
    }

    /**
     * Returns false once stage passes 7. An item that failed once or more counts the stage as
     * failed. Difficulty then drops when any item failed twice or more, or when nothing
     * passed. A stage with no failure raises difficulty, capped at 6. An empty stage changes
     * nothing.
     */
    public boolean advance() {
        // For example, with difficulty 3 and stage statuses {1, 999}, nothing is at or below 0, so
        // difficulty becomes 4. Statuses {1, 0} count as failed, but with a pass and no negative
        // status, difficulty stays 3. Statuses {0} give no pass, so it drops to 2. An item never
        // answered (999) counts as not failed.
        if (step < getCurrentStageIds().size() - 1) step++;
        else {
            boolean failed = false;
            if (!getItemsByStage(stage).isEmpty()) {
                for (Question item : getItemsByStage(stage)) {
                    if (item.getStatus() <= 0) {
                        failed = true;
                        break;
                    }
                }
                if (failed) {
                    // lower the difficulty when a word failed repeatedly or none was passed
                    boolean passed = false;
                    boolean failedAgain = false;
                    for (Question item : getItemsByStage(stage)) {
                        if (item.getStatus() == 1) {
                            passed = true;
                        }
                        // The loop stops at the first negative status, so passed may stay false.
                        // The drop happens either way, because failedAgain is already true.
                        if (item.getStatus() < 0) {
                            failedAgain = true;
                            break;
                        }
                    }
                    if (failedAgain || !passed) {
                        if (difficulty > 1) difficulty--;
                    }
                } else if (difficulty < 6 && stage <= 7) difficulty++;
            }
            // The stage counter moves even for an empty stage, and the return value becomes false
            // once it reaches 8.
            step = 0;
            stage++;
        }
        return stage <= 7;
    }

    private final static String PATHS_DATA_FILE = "placement_test.json";

    /**
     * Reads the whole asset in one call and decodes it as UTF-8. It returns null when the asset
     * cannot be opened or read.
     */
    public final String loadDataFromAssets(final Context context, String fileName) {
        String json = null;
        try {
            InputStream is = context.getAssets().open(fileName);
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            json = new String(buffer, StandardCharsets.UTF_8);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return json;
    }

    /**
     * Expects a JSON object keyed by numeric level strings, each holding arrays under "w" (words)
     * and "s" (sounds). An id in those arrays becomes a Question with that level as its
     * difficulty. Other type keys are ignored. Any exception, including a null asset, is swallowed
     * and can leave the pools partly filled.
     */
    public final void loadQuestions(Context ctx) {
        try {
            wordItems = new ArrayList<>();
            soundItems = new ArrayList<>();

            JSONObject levelsJson = new JSONObject(loadDataFromAssets(ctx, PATHS_DATA_FILE));

            Iterator<String> iterator = levelsJson.keys();
            while (iterator.hasNext()) {
                String level = iterator.next();
                JSONObject levelObj = levelsJson.getJSONObject(level);
                Iterator<String> lvlIterator = levelObj.keys();
                while (lvlIterator.hasNext()) {
                    String type = lvlIterator.next();
                    JSONArray list = levelObj.getJSONArray(type);
                    for (int i = 0; i < list.length(); i++) {
                        if (type.equals("w")) {
                            wordItems.add(new Question(list.getInt(i), Integer.valueOf(level)));
                        }
                        if (type.equals("s")) {
                            soundItems.add(new Question(list.getInt(i), Integer.valueOf(level)));
                        }
                    }
                }
            }

            // Word items need a posId for the per-stage posId filtering in pickNextWord and
            // pickOptions. That costs one database query per word.
            for (Question question : wordItems) {
                question.setPosId(loadPosId(ctx, question.getWordId()));
            }
        } catch (Exception er) {
        }
    }

    /**
     * levelCount takes the lower of the two level values for the current languages, and levelLimit
     * takes the lower of the two values for id 16. These two values drive isLimitedLevels.
     */
    public static void updateLevelCounts(Context ctx) {
        levelCount = Math.min(AppUtils.getLevel(ctx, 3, AppUtils.getStoredLanguageId(ctx)), AppUtils.getTranslationLevel(ctx, 3, AppUtils.getLanguageId(ctx)));
        levelLimit = Math.min(AppUtils.getLevel(ctx, 3, 16), AppUtils.getTranslationLevel(ctx, 3, 16));
    }

    public PlacementTest(Context ctx) {
        loadQuestions(ctx);
    }

    /**
     * Level counts are refreshed only when the instance is first built. After that, reset
     * refreshes them.
     */
    public static PlacementTest getInstance(Context ctx) {
        if (instance == null) {
            instance = new PlacementTest(ctx);
            updateLevelCounts(ctx);
        }
        return instance;
    }

    /**
     * Returns the progress fields and every question to their first-run state without reloading
     * the pools. posIds are kept.
     */
    public void reset(Context context) {
        stage = 1;
        step = 0;
        difficulty = 1;
        if (wordItems != null && wordItems.size() > 0) {
            for (Question item : wordItems) {
                item.setStatus(999);
                item.setStage(0);
            }
        }
        if (soundItems != null && soundItems.size() > 0) {
            for (Question item : soundItems) {
                item.setStatus(999);
                item.setStage(0);
            }
        }
        updateLevelCounts(context);
    }

    /**
     * True when levelCount < levelLimit, which switches sound picks and sound options to
     * "difficulty at or below the current one".
     */
    public boolean isLimitedLevels() {
        return levelCount < levelLimit;
    }

}
