/*
 * Keeps per-item learning progress for one course language up to date and reads it back for
 * statistics and practice screens. Run as an AsyncTask, it merges answered LessonRecord items into
 * the user progress tables on a background thread through the inner ProgressCalculator. On the
 * main thread it then sets the sync status for types 2 and 3 to false, starts two
 * ProgressUploadTask runs, posts a NavigationEvent and calls the optional listener. The flags
 * captured by initialize, together with taskMode, drive applyGameMask, which decides which game
 * bits count toward completion in the write path and in the read helpers. The query builders
 * produce SQL over attached Words_ and Phrases_ databases, and the counting helpers turn the
 * cursors into ratios, counts and grouped lists.
 */
package app.progress;

import achievements.RemoteConfigReader;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.text.format.DateUtils;
import android.util.Log;

import app.course.CourseItemRepository;
import app.course.SyncTask;
import app.data.Badge;
import app.data.Category;
import app.data.Quiz;
import app.database.AlphabetDatabase;
import app.database.LearningDatabase;
import app.database.PhrasesDatabase;
import app.database.UserDataDbHelper;
import app.database.WordsDbHelper;
import app.games.model.GameOption;
import app.games.model.GameSettings2;
import app.games.model.Option;
import app.model.dashboard.DashboardEvent;
import app.model3.GameItem;
import app.model3.LessonRecord;
import app.resources.ResourceIds2;
import app.sync.ProgressUploadTask;
import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;
import events2.NavigationEvent;
import stats.WordProgress;

import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Runs with no parameters, progress values or result; doInBackground hands the work to a fresh
 * ProgressCalculator. The public query helpers on this class can be called without executing the
 * task. All fields are public and are read by the inner calculator, so changing them after
 * construction changes how masks and queries are built.
 */
public class ProgressSyncTask extends AsyncTask<Void, Void, Void> {

    /**
     * Held weakly so a finished Activity can be collected. Every helper calls get() again, and
     * only syncProgressRecords checks for null before use, so the other helpers expect the context
     * to still be alive.
     */
    public WeakReference<Context> contextRef;

    public int languageId;
    /**
     * Raw list whose elements the sync loop and countMatchingGames cast to LessonRecord. It is
     * null after the two-argument constructor, and then doInBackground writes nothing.
     */
    public ArrayList gameItems;
    /**
     * Stays null until setProgressListener or ensureListenerHolder runs; the sync loop and
     * finishSync skip their callbacks while it is null.
     */
    public ListenerHolder listener;
    /**
     * Defaults to 8. In mode 10 the sync loop hands each record to
     * CourseItemRepository.recordAnswer instead of writing progress rows, and SyncTask runs
     * afterwards. In mode 8 applyGameMask drops one more game bit when countMatchingGames returns
     * 1.
     */
    public int taskMode = 8;
    /**
     * sessionOption and sessionTag are read only in mode 10, where they are passed to
     * recordAnswer.
     */
    public int sessionOption;
    public String sessionTag;
    /**
     * When empty, the sync loop requires the full game mask; when non-empty, it switches to the
     * learn-games selection. The read helpers also pass it to buildProgressQuery. initialize
     * either replaces it or clears it in place.
     */
    public List selectedGames = new ArrayList();

    /**
     * Set only by initialize. It picks the Words_ or Phrases_ database whose translations the
     * query builders join, so after the constructor that skips initialize it stays 0.
     */
    public int interfaceLanguage;

    /**
     * Starts true and is recomputed by initialize. When false, applyGameMask removes some game
     * bits and restrictedMode is turned off.
     */
    public boolean lockedContent = true;
    public boolean restrictedMode;
    public boolean strictMode;
    public boolean filterAdult = false;
    /**
     * Only the boolean constructor sets this; when it is false the sync loop posts no
     * DashboardEvent.
     */
    public boolean notifyEnabled = true;

    /**
     * Counts passes of syncProgressRecords on this task; the retry block at the end of that method
     * reads it.
     */
    public int retryCount = 0;

    /**
     * Leaves gameItems null, which suits callers that only use the read helpers.
     */
    public ProgressSyncTask(Context context, int languageId) {
        initialize(context, languageId);
    }

    public ProgressSyncTask(Context context, int languageId, ArrayList items, int mode) {
        gameItems = items;
        taskMode = mode;

        initialize(context, languageId);
    }

    /**
     * Does not call initialize. interfaceLanguage stays 0, lockedContent stays true,
     * restrictedMode, strictMode and filterAdult stay false, selectedGames stays empty and
     * taskMode stays 8.
     */
    public ProgressSyncTask(Context context, int languageId, ArrayList items, boolean notifyEvent) {
        contextRef = new WeakReference<>(context);
        this.languageId = languageId;
        gameItems = items;
        this.notifyEnabled = notifyEvent;
    }

    /**
     * Used for mode 10 runs, where optionId and optionName reach recordAnswer.
     */
    public ProgressSyncTask(Context context, int languageId, ArrayList items, int mode, int optionId, String optionName) {
        gameItems = items;
        taskMode = mode;
        sessionOption = optionId;
        sessionTag = optionName;

        initialize(context, languageId);
    }

    /**
     * Copies the current course settings into the mode flags. Later settings changes are not seen
     * until initialize runs again. It returns this so the call can be chained.
     */
    public ProgressSyncTask initialize(Context context, int languageId) {
        contextRef = new WeakReference<>(context);
        this.languageId = languageId;

        interfaceLanguage = AppUtils.getLanguageId(context);

        GameSettings2 settings = AppPreferences.getSettingsForCurrentCourse(context);

        lockedContent = !AppUtils.isSimilarLanguage(context);

        // Each flag is true only when its settings value is exactly 1.
        restrictedMode = settings.getJumpSpeed() == 1;
        filterAdult = settings.getChapter() == 1;
        strictMode = settings.getDisplayMode() == 1;

        // A category value of 1 loads the learn-games list. Any other value empties the current
        // list, which makes the sync loop fall back to the full mask.
        if (settings.getCategory() == 1)
            selectedGames = AppPreferences.getLearnGames(context);
        else
            selectedGames.clear();

        // When lockedContent is false, the stored jump speed is written back as 0 and
        // restrictedMode is forced off, overriding the value read above. After initialize,
        // restrictedMode can only be true while lockedContent is true.
        if (!lockedContent) {
            settings.setJumpSpeed(context, 0);

            restrictedMode = false;
        }

        return this;
    }

    /**
     * Counts records whose getMaxCount equals the first record's getTotalCount. If that total is
     * 216 or 312, every record matches and the result is the list size. A null or empty list
     * returns -1. Example: first total 5 and max counts 5, 3, 5 give 2. applyGameMask compares the
     * result with 1.
     */
    public final int countMatchingGames() {

        if (gameItems != null && !gameItems.isEmpty()) {
            int count = 0;
            int value = ((LessonRecord) gameItems.get(0)).getTotalCount();

            for (Object item : gameItems) {

                if (((LessonRecord) item).getMaxCount() == value || value == 216 || value == 312)
                    count++;

            }

            return count;
        }

        return -1;
    }

    /**
     * Each run builds a new calculator, but retryCount lives on the task, so all passes of one
     * task share a single counter.
     */
    @Override
    protected Void doInBackground(Void... params) {

        ProgressCalculator calculator = new ProgressCalculator();

        calculator.syncProgressRecords(gameItems);

        return null;
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();

        cancel(true);
    }

    /**
     * Runs on the main thread after the background pass, whether or not that pass committed.
     */
    @Override
    protected void onPostExecute(Void result) {

        finishSync(result);
    }

    /**
     * Effects run in this order: the sync-status entries 2 and 3 for languageId are set to false,
     * two upload tasks start, NavigationEvent(16) is posted, and only then does the listener get
     * onStart. The method is public, so a caller can run the same finish without the AsyncTask.
     * contextRef.get() is read at each use and may be null if the context was collected.
     */
    public void finishSync(Void result) {
        AppPreferences.setSynchronizationStatus(contextRef.get(), languageId, 2, false);
        AppPreferences.setSynchronizationStatus(contextRef.get(), languageId, 3, false);

        ProgressUploadTask uploadTask = new ProgressUploadTask(contextRef.get());
        // Two separate tasks are needed because an AsyncTask instance can be executed only once.
        // The second run differs only in its second argument.
        uploadTask.execute(languageId, 2, 3);

        uploadTask = new ProgressUploadTask(contextRef.get());
        uploadTask.execute(languageId, 3, 3);

        org.greenrobot.eventbus.EventBus.getDefault().post(new NavigationEvent(16));

        if (listener != null) {
            listener.listener.onStart();
        }
    }

    /**
     * Creates the holder lazily. Once it exists, the sync loop and finishSync call into its
     * listener field, so a listener should be set on it too.
     */
    public final ListenerHolder ensureListenerHolder() {
        if (listener == null) {
            listener = new ListenerHolder();
        }

        return listener;
    }

    public void setProgressListener(final ProgressListener actionListener) {
        ensureListenerHolder().listener = actionListener;
    }

    /**
     * Inner rather than static, so it reads the task's languageId, contextRef, taskMode,
     * selectedGames, listener and retryCount. It relies on the schedule and query helpers it
     * inherits from ForgettingCurve, such as getActivityState, getNextDate and LAST_CYCLE.
     */
    public class ProgressCalculator extends ForgettingCurve {

        /**
         * stateActive and stateDone are the values the sync loop writes to activityState. The loop
         * also compares record.getStatus() against them to decide whether the schedule advances.
         */
        public final int stateNone = -1;
        public final int stateActive = 1;
        public final int stateDone = 2;

        // The stored progress row of one item, in the column order syncProgressRecords reads.
        public final String buildRecordQuery(int type) {
            return "Select gamesPlayedStatus, gamesBestAnswerStatus, gamesLastAnswerStatus, iterationsPlayedStatus, iterationsBestAnswerStatus, iterationsLastAnswerStatus, activityCorrectAnswerDate, activityCycle, activityState, activityExpiration, sessionDayStamp, sessionIterationsPlayedStatus, timestamp, learnedDay from " + getProgressTable(type) + " where languageID = ? and p_WP_ID = ?";
        }

        /**
         * Merges each record into its progress row inside one transaction. For each record it
         * reads the row, combines the game and iteration bit masks, moves the repetition schedule
         * when every required game has a best answer, then inserts or updates. A read or write
         * failure rolls back the whole pass and triggers the retry at the end. Nothing is written
         * when items is null or empty or the context is gone.
         */
        public void syncProgressRecords(ArrayList items) {

            retryCount++;

            // An early exit here still reaches the reset of retryCount at the end.
            if (items != null && !items.isEmpty() && contextRef != null && contextRef.get() != null) {

                // Serves as now for expiration defaults, day stamps and elapsed-day counts.
                long currentDate = AppUtils.getTrueTimeMillis();
                // Used only in mode 10.
                CourseItemRepository repository = new CourseItemRepository(contextRef.get(), languageId);
                LearningDatabase database = UserDataDbHelper.getUserInstance(contextRef.get());

                // A null database skips the whole pass, and no retry follows.
                if (database != null) {
                    boolean success = true;

                    try {
                        database.database.beginTransaction();

                        // The indexes are dropped before the per-row writes and recreated
                        // afterwards on both progress tables. Any new index used by this loop has
                        // to be added to both the drop list and the create list, or a later pass
                        // will fail on a duplicate name.
                        database.execute("DROP index wpIndex");
                        database.execute("DROP index bestIndex");
                        database.execute("DROP index actStateIndex");
                        database.execute("DROP index if exists wpIndex3");
                        database.execute("DROP index if exists bestIndex3");
                        database.execute("DROP index if exists actStateIndex3");

                        // The drop results are not checked; from here on, success reflects only
                        // cursor reads and row writes.
                        success = true;

                        for (int i = 0; i < items.size(); i++) {
                            LessonRecord record = (LessonRecord) items.get(i);

                            // type selects the progress table and the bit layout, and the code
                            // tests it for 2 and 3. id is the p_WP_ID key under which the row is
                            // read and written.
                            int type = record.getSessionId();
                            int id = record.getWrongCount();

                            // In mode 10 no progress row is touched and no onProgress callback is
                            // made for the record. The answer counts as correct when getStatus()
                            // is not 0.
                            if (taskMode == 10) {
                                repository.recordAnswer(sessionTag, type, sessionOption, id, record.getStatus() != 0);
                                continue;
                            }

                            // a recorded answer time replaces the current date from here on
                            if (record.getTimestamp() > 0) {
                                currentDate = record.getTimestamp();
                            }

                            // gameBit marks the game that produced this answer; it is ORed into
                            // the played and best masks below.
                            int gameBit = AppUtils.getGameBit(type, record.getTotalCount());

                            // The totals 216 and 312 are kept as the iteration value; any other
                            // total uses getMaxCount instead, so iterationsSyncBit may differ from
                            // gameBit.
                            int maxValue;
                            if (record.getTotalCount() == 216 || record.getTotalCount() == 312)
                                maxValue = record.getTotalCount();
                            else
                                maxValue = record.getMaxCount();

                            int iterationsSyncBit = AppUtils.getGameBit(type, maxValue);

                            int countAllGames;

                            if (!selectedGames.isEmpty()) {

                                // The preference list is read again for every record instead of
                                // using selectedGames, so selectedGames only decides which branch
                                // runs. The mask starts with the default game bit. It adds only
                                // games in the range matching the type: below 300 for type 2, and
                                // 300 and up for type 3.
                                List selection = AppPreferences.getLearnGames(contextRef.get());
                                int selectionValue = AppUtils.getGameBit(type, type == 2 ? 201 : 301);
                                int value;

                                Iterator iterator = selection.iterator();

                                while (iterator.hasNext()) {
                                    value = (Integer) iterator.next();

                                    if (type == 2 && value < 300)
                                        selectionValue |= AppUtils.getGameBit(type, value);

                                    if (type == 3 && value >= 300)
                                        selectionValue |= AppUtils.getGameBit(type, value);
                                }

                                // countAllGames is a bit mask, not a count. The masked best-answer
                                // bits further down must contain all of its bits.
                                countAllGames = applyGameMask(type, selectionValue);
                            } else {
                                // 255 sets the low 8 bits and 4095 the low 12, before
                                // applyGameMask clears the bits of disabled games.
                                countAllGames = applyGameMask(type, type == 2 ? 255 : 4095);
                            }

                            // Posted only for records without their own timestamp, and only when
                            // notifyEnabled is set.
                            if (record.getTimestamp() <= 0 && notifyEnabled)
                                org.greenrobot.eventbus.EventBus.getDefault().post(new DashboardEvent(type, 102, id));

                            // A new row is inserted with these defaults; datePassed starts as the
                            // effective current date.
                            int gamesPlayed = 0;
                            int gamesBest = 0;
                            int gamesLast = 0;
                            int iterationsPlayed = 0;
                            int iterationsBest = 0;
                            int iterationsLast = 0;
                            int activityState = 0;
                            int activityCycle = 0;
                            long activityDate = 0;
                            long activityExpires = 0;
                            long datePassed = currentDate;
                            int dayIterations = 0;
                            int syncBit = 0;
                            long learnedDay = 0;
                            int isChanged = -1;
                            int correct = 0;
                            // -1: no cursor, 1: new row, 2: existing row
                            int rowState;

                            Cursor cursor = database.database.rawQuery(buildRecordQuery(type), new String[]{String.valueOf(languageId), String.valueOf(id)});

                            // A null cursor sets success to false. The write block tests success,
                            // so the write is skipped for this record and every later one, and the
                            // pass ends in rollback and retry.
                            if (cursor == null) {
                                rowState = -1;
                                success = false;
                            } else {

                                // With no stored row, rowState 1 selects the insert path.
                                if (cursor.getCount() <= 0) {
                                    rowState = 1;
                                } else {

                                    cursor.moveToFirst();

                                    // Played masks only ever gain bits, for right and wrong
                                    // answers alike.
                                    gamesPlayed = cursor.getInt(0) | gameBit;
                                    iterationsPlayed = cursor.getInt(3) | iterationsSyncBit;

                                    activityDate = cursor.getLong(6);
                                    activityCycle = cursor.getInt(7);
                                    activityState = cursor.getInt(8);

                                    // A stored expiration of 0 is replaced by the current date.
                                    if (cursor.getLong(9) == 0)
                                        activityExpires = currentDate;
                                    else
                                        activityExpires = cursor.getLong(9);

                                    // normalizeActivityDate returns the current time when the
                                    // stored day stamp is a day or more old. In that case the
                                    // day's iteration mask restarts with just this record's bit;
                                    // otherwise the bit is added to the stored mask. Example:
                                    // stored 0b0101 on the same day plus bit 0b0010 gives 0b0111.
                                    datePassed = normalizeActivityDate(cursor.getLong(10));

                                    if (datePassed != cursor.getLong(10))
                                        dayIterations = iterationsSyncBit;
                                    else
                                        dayIterations = cursor.getInt(11) | iterationsSyncBit;

                                    // syncBit is the bit mask kept in the timestamp column. New
                                    // bits are ORed in and written back to the same column.
                                    syncBit = cursor.getInt(12);
                                    learnedDay = cursor.getLong(13);

                                    // A correct answer sets this game's bit in both the best and
                                    // last masks, and the iteration bit in both iteration masks.
                                    if (record.getStatus() != 0) {
                                        gamesBest = cursor.getInt(1) | gameBit;
                                        gamesLast = cursor.getInt(2) | gameBit;
                                        iterationsBest = cursor.getInt(4) | iterationsSyncBit;
                                        iterationsLast = cursor.getInt(5) | iterationsSyncBit;

                                        // Only the first correct answer for a game adds its bit to
                                        // syncBit and marks the row changed. A repeat leaves
                                        // isChanged at -1, so the update leaves the changed column
                                        // alone.
                                        if ((cursor.getInt(1) & gameBit) == 0) {
                                            syncBit |= gameBit;
                                            isChanged = 1;
                                        } else
                                            isChanged = -1;

                                        // the default game bit is restored when an answered item lacks it
                                        int defaultBit = AppUtils.getGameBit(type, type == 2 ? 201 : 301);

                                        // Tested against gamesBest after gameBit was ORed in. It
                                        // fires only when the row has started a cycle and the
                                        // default game itself is still missing.
                                        if (activityCycle > 0 && (gamesBest & defaultBit) == 0) {
                                            gamesBest = cursor.getInt(1) | defaultBit;
                                            gamesLast = cursor.getInt(2) | defaultBit;
                                            iterationsBest = cursor.getInt(4) | defaultBit;
                                            syncBit |= defaultBit;
                                            iterationsLast = cursor.getInt(5) | defaultBit;
                                            isChanged = 1;
                                        }

                                        correct = 1;
                                    } else {
                                        // A wrong answer keeps the best masks but clears this game
                                        // from the last mask and this iteration from the last
                                        // iteration mask. Example: last mask 0b0110 with gameBit
                                        // 0b0010 becomes 0b0100.
                                        gamesBest = cursor.getInt(1);
                                        gamesLast = (~gameBit) & cursor.getInt(2);
                                        iterationsBest = cursor.getInt(4);
                                        iterationsLast = cursor.getInt(5) & (~iterationsSyncBit);
                                        correct = 0;
                                        isChanged = -1;
                                    }

                                    // the repetition schedule moves only when all required games are answered
                                    int applyMask = applyGameMask(type, gamesBest);

                                    // countAllGames holds the required bits, and the stored best
                                    // mask is first filtered by applyGameMask, so disabled games
                                    // are not required. Example: required 0b0011 and masked best
                                    // 0b0111 let the schedule move; masked best 0b0101 does not.
                                    if ((applyMask & countAllGames) == countAllGames) {

                                        // oldState is the stored state, read before activityState
                                        // may change below.
                                        int oldState = cursor.getInt(8);
                                        // Elapsed time is cut to whole days, so 36 hours since the
                                        // correct-answer date counts as 1 day.
                                        int currentState = getActivityState(activityCycle, (int) ((currentDate - activityDate) / DateUtils.DAY_IN_MILLIS));

                                        // A status other than 1 or 2 resets the schedule to cycle
                                        // 1, with the expiration counted from the stored
                                        // correct-answer date. activityState and activityDate stay
                                        // as they were.
                                        if (record.getStatus() != stateDone && record.getStatus() != stateActive) {

                                            if ((AppUtils.getGameBit(type, 411) & syncBit) == 0)
                                                syncBit |= AppUtils.getGameBit(type, 411);

                                            activityExpires = getNextDate(1, activityDate);
                                            activityCycle = 1;
                                            isChanged = 1;
                                        } else if (activityCycle == 0 || currentState != 0 && currentState != 5) {

                                            if (record.getTimestamp() > 0)
                                                activityDate = record.getTimestamp();
                                            else
                                                activityDate = AppUtils.getTrueTimeMillis();

                                            activityCycle++;

                                            if ((AppUtils.getGameBit(type, 411) & syncBit) == 0)
                                                syncBit |= AppUtils.getGameBit(type, 411);

                                            // A stored done state is kept; otherwise the row
                                            // becomes active. Reaching LAST_CYCLE also makes the
                                            // row done, and a done row has its cycle pinned to
                                            // LAST_CYCLE, so a done row always stores LAST_CYCLE.
                                            if (oldState == stateDone)
                                                activityState = stateDone;
                                            else
                                                activityState = stateActive;

                                            if (activityCycle == ForgettingCurve.LAST_CYCLE)
                                                activityState = stateDone;

                                            if (activityState == stateDone)
                                                activityCycle = ForgettingCurve.LAST_CYCLE;

                                            // The new expiration is measured from the
                                            // correct-answer date just set above.
                                            activityExpires = getNextDate(activityCycle, activityDate);

                                            // A stored state of 0 means the row had never entered
                                            // the schedule. This date therefore becomes
                                            // learnedDay, and bit 412 is flagged in syncBit.
                                            if (oldState == 0) {
                                                syncBit |= AppUtils.getGameBit(type, 412);
                                                learnedDay = activityDate;
                                            }

                                            isChanged = 1;
                                        }
                                    }

                                    rowState = 2;
                                }

                                cursor.close();
                            }

                            if (success) {

                                // A new row never has a schedule: its state, cycle, correct-answer
                                // date and learnedDay stay 0, because the schedule step runs only
                                // for stored rows. A wrong first answer is inserted with empty
                                // best and last masks.
                                if (rowState == 1) {

                                    if (record.getStatus() != 0) {
                                        syncBit |= gameBit;

                                        gamesBest = gameBit;
                                        gamesLast = gameBit;
                                        iterationsBest = iterationsSyncBit;
                                        iterationsLast = iterationsSyncBit;

                                        correct = 1;
                                    }

                                    ContentValues values = new ContentValues();

                                    values.put("p_WP_ID", id);
                                    values.put("languageID", languageId);
                                    // The played masks come from this single answer because there
                                    // is no stored value to combine them with.
                                    values.put("gamesPlayedStatus", gameBit);
                                    values.put("gamesBestAnswerStatus", gamesBest);
                                    values.put("gamesLastAnswerStatus", gamesLast);
                                    values.put("iterationsPlayedStatus", iterationsSyncBit);
                                    values.put("iterationsBestAnswerStatus", iterationsBest);
                                    values.put("iterationsLastAnswerStatus", iterationsLast);
                                    values.put("answers", 1);
                                    values.put("correctness", correct);
                                    values.put("activityState", activityState);
                                    values.put("activityCorrectAnswerDate", activityDate);
                                    values.put("activityCycle", activityCycle);
                                    values.put("activityExpiration", activityExpires);
                                    values.put("sessionDayStamp", datePassed);
                                    values.put("sessionIterationsPlayedStatus", iterationsSyncBit);
                                    values.put("sessionOptions", 0);
                                    values.put("views", 1);
                                    values.put("changed", 1);
                                    values.put("timestamp", syncBit);
                                    values.put("learnedDay", learnedDay);

                                    // insertRow's result replaces success, so a failed insert ends
                                    // the loop below.
                                    success = database.insertRow(getProgressTable(type), "", values);
                                } else {

                                    // Values are concatenated into the SQL as numbers. answers,
                                    // correctness and views are incremented inside the statement,
                                    // so they stay correct although their stored values were never
                                    // read.
                                    StringBuilder query = new StringBuilder();

                                    query.append("update ").append(getProgressTable(type));
                                    query.append(" set ").append("gamesPlayedStatus").append(" = ").append(gamesPlayed).append(", ");
                                    query.append("gamesBestAnswerStatus").append(" = ").append(gamesBest).append(", ");
                                    query.append("gamesLastAnswerStatus").append(" = ").append(gamesLast).append(", ");
                                    query.append("iterationsPlayedStatus").append(" = ").append(iterationsPlayed).append(", ");
                                    query.append("iterationsBestAnswerStatus").append(" = ").append(iterationsBest).append(", ");
                                    query.append("iterationsLastAnswerStatus").append(" = ").append(iterationsLast).append(", ");
                                    query.append("answers").append(" = ").append("answers").append(" + 1, ");
                                    query.append("correctness").append(" = ").append("correctness").append(" + ").append(correct).append(", ");
                                    query.append("activityState").append(" = ").append(activityState).append(", ");
                                    query.append("activityCorrectAnswerDate").append(" = ").append(activityDate).append(", ");
                                    query.append("activityCycle").append(" = ").append(activityCycle).append(", ");
                                    query.append("activityExpiration").append(" = ").append(activityExpires).append(", ");
                                    query.append("sessionDayStamp").append(" = ").append(datePassed).append(", ");
                                    query.append("sessionIterationsPlayedStatus").append(" = ").append(dayIterations).append(", ");
                                    query.append("views").append(" = ").append("views").append(" + 1, ");

                                    // changed is written only when it is 1 here, so it is never
                                    // lowered by this loop. A learnedDay of 0 leaves the column
                                    // untouched. Both fragments end in a comma, so timestamp has
                                    // to stay the last assignment.
                                    query.append((isChanged != -1 ? "changed = " + isChanged + ", " : ""));
                                    query.append((learnedDay != 0 ? "learnedDay = " + learnedDay + ", " : ""));

                                    query.append("timestamp").append(" = ").append(syncBit);

                                    query.append(" where ").append("languageID").append(" = ").append(languageId).append(" and ").append("p_WP_ID").append(" = ").append(id);

                                    success = database.execute(query.toString());
                                }

                                // Stops at the first failed write; the transaction is then not
                                // marked successful.
                                if (!success)
                                    break;

                                // The percentage uses the index before the record counts as done,
                                // so 4 records report 0, 25, 50 and 75, and 100 is never sent
                                // here. The callback runs on the background thread.
                                if (listener != null) {
                                    float progress = ((float) i / items.size()) * 100;

                                    listener.listener.onProgress(Math.round(progress));
                                }
                            }
                        }

                        // Indexes on both tables are recreated on every pass that gets here. This
                        // holds even when the loop broke early, and whatever types the records
                        // had.
                        database.execute("create index wpIndex on " + getProgressTable(2) + " (p_WP_ID)");
                        database.execute("create index bestIndex on " + getProgressTable(2) + " (gamesBestAnswerStatus)");
                        database.execute("create index actStateIndex on " + getProgressTable(2) + " (activityState)");

                        database.execute("create index wpIndex3 on " + getProgressTable(3) + " (p_WP_ID)");
                        database.execute("create index bestIndex3 on " + getProgressTable(3) + " (gamesBestAnswerStatus)");
                        database.execute("create index actStateIndex3 on " + getProgressTable(3) + " (activityState)");

                        // In mode 10, SyncTask runs while the transaction is still open and before
                        // it is marked successful.
                        if (taskMode == 10) {
                            SyncTask syncTask = new SyncTask(contextRef.get());
                            syncTask.executeSync();
                        }

                        if (success)
                            database.database.setTransactionSuccessful();
                    } catch (Exception ignored) {
                        // the transaction is closed below without being marked successful
                        success = false;
                    } finally {
                        // Ends the transaction on every path. Without setTransactionSuccessful,
                        // this pass's changes are rolled back.
                        if (database.database.inTransaction())
                            database.database.endTransaction();
                    }

                    // A failed pass is run again after a 300 ms pause. retryCount is raised on
                    // every entry and reset only at the end, so there are at most four passes in
                    // total. The whole item list is replayed each time; an aborted pass is rolled
                    // back, so an item written in it is not doubled.
                    if (!success && retryCount <= 3) {
                        // If the sleep is interrupted, the retry runs at once. return skips the
                        // reset below, so only the innermost pass clears the counter.
                        try {
                            Thread.sleep(300);
                            syncProgressRecords(items);
                            return;
                        } catch (Exception e) {
                            syncProgressRecords(items);
                            return;
                        }
                    }
                }
            }

            // Cleared after the final pass, so the next call on this task again gets up to four
            // passes.
            retryCount = 0;
        }

        /**
         * Compares the stored stamp with now in whole days, counted from the start of the stamp's
         * day. Example: with that start at S and now at S + 30 hours, one day has passed and now
         * is returned. At S + 20 hours the stamp is returned unchanged.
         */
        public final long normalizeActivityDate(long timestamp) {
            long startOfDay = AppUtils.getLocalDayStartMillis(timestamp);
            long currentDiff = AppUtils.getTrueTimeMillis() - startOfDay;
            long daysPassed = currentDiff / DateUtils.DAY_IN_MILLIS;

            if (daysPassed >= 1) {
                return AppUtils.getTrueTimeMillis();
            }

            return timestamp;
        }

        /**
         * Adds two parts computed over the subtopic's ids: the ratio from buildLearnedQuery and
         * the column average from buildProgressQuery, each divided by the id count. The knownCount
         * passed on is countKnown's count of ids whose isKnow is not 1, or 0 when lockedContent is
         * false. Returns 0 when the subtopic has no ids.
         */
        public float calculateSubtopicProgress(int type, int topicId, int subtopicId, String levelId) {
            String query = buildSubtopicQueryText(type, topicId, subtopicId, levelId);
            Option wordIds = AppUtils.queryWordIds(contextRef.get(), type, query);
            float weight = wordIds.getWeight();
            float progress = 0;

            if (weight > 0) {
                LearningDatabase database = UserDataDbHelper.getUserInstance(contextRef.get());
                float knownRatio = firstValueFromCursor(database, buildLearnedQuery(languageId, type, wordIds.getLabel()), wordIds.getWeight());
                int knownCount = lockedContent ? countKnown(type, database, wordIds.getLabel()) : 0;

                progress = knownRatio + averageFromCursor(database, buildProgressQuery(languageId, type, wordIds.getLabel(), restrictedMode, strictMode, lockedContent, knownCount, false, selectedGames), wordIds.getWeight());
            }

            return progress;
        }

        /**
         * Counts distinct ids with isKnow = 1 and divides by total. When wordIds is null, both the
         * ids and total are looked up from the subtopic, replacing the total argument. Example: 3
         * known of 12 gives 0.25. Any exception yields 0.
         */
        public final float getKnownRatio(int type, LearningDatabase database, String levelId, int topicId, int subtopicId, float total, String wordIds) {
            if (database == null) {
                database = UserDataDbHelper.getUserInstance(contextRef.get());
            }

            float ratio = 0;

            try {

                if (wordIds == null) {
                    String query = buildSubtopicQueryText(type, topicId, subtopicId, levelId);
                    Option ids = AppUtils.queryWordIds(contextRef.get(), type, query);
                    total = ids.getWeight();
                    wordIds = ids.getLabel();
                }

                Cursor cursor = database.query("Select count() from (select distinct p_WP_ID from " + getProgressTable(type) + " where languageID = " + languageId + " and p_WP_ID in(" + wordIds + ") and isKnow = 1) as a");

                if (cursor != null) {

                    if (cursor.getCount() > 0) {
                        cursor.moveToFirst();
                        ratio = cursor.getInt(0) / total;
                    }

                    cursor.close();
                }

            } catch (Exception ignored) {
            }

            return ratio;
        }

        /**
         * Divides the number of unknown rows whose best mask has gameId's bit by the rounded
         * unknown count. Example: 10 ids and known ratio 0.3 give 7 unknown; 5 matching rows give
         * about 0.714. The SUM counts rows, not distinct ids. The result stays 0 when nothing is
         * unknown or on any exception.
         */
        public float getGameRatio(int type, int topicId, int subtopicId, int gameId, String levelId) {
            float ratio = 0;

            try {
                String query = buildSubtopicQueryText(type, topicId, subtopicId, levelId);
                Option wordIds = AppUtils.queryWordIds(contextRef.get(), type, query);
                float total = wordIds.getWeight();
                String ids = wordIds.getLabel();
                LearningDatabase database = UserDataDbHelper.getUserInstance(contextRef.get());
                int gameBit = AppUtils.getGameBit(type, gameId);
                // The id string is non-null here, so getKnownRatio uses it and total as given
                // instead of querying them again.
                float knownRatio = getKnownRatio(type, database, levelId, topicId, subtopicId, total, String.valueOf(ids));
                float unknownCount = Math.round((1.0F - knownRatio) * total);

                Cursor cursor = database.query("Select SUM((gamesBestAnswerStatus & " + gameBit + ") > 0) as g  from " + getProgressTable(type) + " where languageID = " + languageId + " and p_WP_ID in(" + ids + ") and isKnow != 1");

                if (cursor != null) {

                    if (cursor.getCount() > 0) {
                        cursor.moveToFirst();

                        if (unknownCount > 0)
                            ratio = cursor.getFloat(0) / unknownCount;
                    }

                    cursor.close();
                }

            } catch (Exception ignored) {
            }

            return ratio;
        }

        /**
         * Fills [2] with the learned ratio, [0] with the progress average and [1] with
         * estimateWithCount scaled by [0]. [1] is computed only when [0] is positive. All three
         * stay 0 when the subtopic has no ids or a step throws.
         */
        public float[] calculateSyncStats(int type, int topicId, int subtopicId, String levelId) {
            float[] ratios = new float[3];

            try {
                String query = buildSubtopicQueryText(type, topicId, subtopicId, levelId);
                Option wordIds = AppUtils.queryWordIds(contextRef.get(), type, query);

                if (wordIds.getWeight() > 0) {

                    LearningDatabase database = UserDataDbHelper.getUserInstance(contextRef.get());
                    int knownCount = 0;

                    ratios[2] = firstValueFromCursor(database, buildLearnedQuery(languageId, type, wordIds.getLabel()), wordIds.getWeight());

                    if (lockedContent)
                        knownCount = countKnown(type, database, wordIds.getLabel());

                    ratios[0] = averageFromCursor(database, buildProgressQuery(languageId, type, wordIds.getLabel(), restrictedMode, strictMode, lockedContent, knownCount, false, selectedGames), wordIds.getWeight());

                    if (ratios[0] > 0)
                        ratios[1] = estimateWithCount(database, "SELECT distinct " + "activityCorrectAnswerDate" + ", " + "activityCycle" + ", " + "activityState" + " from " + getProgressTable(type) + " where p_WP_ID in(" + wordIds.getLabel() + ") and languageID = " + languageId + " and activityState != 0 and isKnow != 1", wordIds.getWeight(), ratios[0]);
                    else {
                        ratios[0] = 0;
                        ratios[1] = 0;
                    }

                } else
                    Log.e("djfkbnaskoireun", "countWp <= 0");
            } catch (Exception e) {
                Log.e("oerihnvjkerrev" + type, "" + e.getMessage());
            }

            return ratios;
        }

        /**
         * Reads only the first row, divides each column by total and averages the results.
         * Example: columns 6 and 3 with total 12 give (0.5 + 0.25) / 2 = 0.375. A null or empty
         * cursor or an exception gives 0, and any zero result also logs the query.
         */
        public final float averageFromCursor(LearningDatabase database, String query, float total) {
            Cursor cursor;
            float value = 0;

            try {
                cursor = database.query(query);

                if (cursor != null) {

                    if (cursor.getCount() > 0) {

                        float sum = 0;

                        cursor.moveToFirst();

                        float columns = cursor.getColumnCount();
                        for (int i = 0; i < columns; i++)
                            sum += (cursor.getFloat(i) / total);

                        value = sum / columns;
                    } else {
                        Log.e("djfkbnaskoireun", "cursor.getCount() < 0");
                        value = 0;
                    }

                    cursor.close();
                } else {
                    Log.e("djfkbnaskoireun", "cursor == null");
                    value = 0;
                }

            } catch (Exception e) {
                Log.e("djfkbnaskoireun", "" + e.getMessage());
            }

            if (value == 0)
                Log.e("djfkbnaskoireun", query);

            return value;
        }

        /**
         * Divides the first column of the first row by countWp; returns 0 when there is no row or
         * on any exception.
         */
        public final float firstValueFromCursor(LearningDatabase database, String query, float countWp) {
            Cursor cursor;
            float value = 0;

            try {
                cursor = database.query(query);

                if (cursor != null) {

                    if (cursor.getCount() > 0) {
                        cursor.moveToFirst();
                        value = (cursor.getFloat(0) / countWp);
                    }

                    cursor.close();
                }

            } catch (Exception ignored) {
            }

            return value;
        }

        /**
         * Starts from total minus the row count, then adds one for each row whose state for its
         * elapsed days is 0 or 5, and scales ratioKnow by that share. Example: total 10, 4 rows,
         * one in state 0 gives 7 / 10, so 0.7 × ratioKnow. An empty result returns ratioKnow
         * unchanged. A null cursor or an exception returns 0.
         */
        public final float estimateWithCount(LearningDatabase database, String query, float total, float ratioKnow) {
            Cursor cursor;

            try {
                cursor = database.query(query);

                if (cursor != null) {

                    if (cursor.getCount() > 0) {

                        float value = total - cursor.getCount();
                        long currentDate = AppUtils.getTrueTimeMillis();

                        cursor.moveToFirst();

                        while (!cursor.isAfterLast()) {

                            int daysPassed = (int) ((currentDate - cursor.getLong(0)) / DateUtils.DAY_IN_MILLIS);

                            int activityState = getActivityState(cursor.getInt(1), daysPassed);

                            if (activityState == 0 || activityState == 5) {
                                value++;
                            }

                            cursor.moveToNext();
                        }

                        cursor.close();

                        return ratioKnow * (value / total);
                    }

                    cursor.close();

                    return ratioKnow;
                }

            } catch (Exception ignored) {
            }

            return 0;
        }

    }

    /**
     * Counts rows that are due: they have a correct-answer date, every required game in the masked
     * best mask, and a state other than 0 or 5. It returns 1 minus that count over the level's
     * item count. Example: 20 items and 5 such rows give 0.75. Returns -1 when there are no items,
     * no rows, a null cursor or an exception.
     */
    public float calculateProgressRatio(int type, String levelId) {
        Cursor cursor;
        Option allWords;
        int activityState;
        float repeat;

        int knownCount;

        try {

            allWords = AppUtils.queryWordIds(contextRef.get(), type, buildTranslationQuery(type, levelId));

            if (allWords.getWeight() > 0 && (cursor = UserDataDbHelper.getUserInstance(contextRef.get())
                    .query(buildActivityQuery(type, levelId, allWords))) != null) {

                if (cursor.getCount() > 0) {

                    int applyMask;
                    long daysPassed;
                    long correctAnswerDay;
                    int activityCycle;
                    long actualDate = AppUtils.getTrueTimeMillis();

                    applyMask = applyGameMask(type, type == 2 ? 255 : 4095);

                    cursor.moveToFirst();
                    repeat = 0;

                    while (!cursor.isAfterLast()) {

                        knownCount = applyGameMask(type, cursor.getInt(cursor.getColumnIndex("gamesBestAnswerStatus")));

                        // Columns follow buildActivityQuery: 1 is the correct-answer date and 2 is
                        // the cycle. knownCount here holds a mask, not a count.
                        if (cursor.getInt(1) != 0 && knownCount == applyMask) {
                            correctAnswerDay = cursor.getLong(1);
                            activityCycle = cursor.getInt(2);

                            daysPassed = (actualDate - correctAnswerDay) / DateUtils.DAY_IN_MILLIS;

                            activityState = new ForgettingCurve().getActivityState(activityCycle, (int) daysPassed);

                            if ((activityState != 0) && (activityState != 5)) {
                                repeat++;
                            }
                        }

                        cursor.moveToNext();
                    }

                } else
                    repeat = -1;

                cursor.close();
            } else
                repeat = -1;

            if (repeat >= 0)
                return 1 - (repeat / (allWords.getWeight()));

        } catch (Exception ignored) {
        }

        return -1;
    }

    /**
     * Selects scheduled rows (state not 0, cycle above 0, isKnow not 1) for the given ids. With a
     * null allWords, the ids come from the level's translation query, at the cost of one more
     * query.
     */
    public final String buildActivityQuery(int type, String levelId, Option allWords) {

        if (allWords == null)
            allWords = AppUtils.queryWordIds(contextRef.get(), type, buildTranslationQuery(type, levelId));

        StringBuilder query = new StringBuilder();

        query.append("Select distinct ");
        query.append("p_WP_ID").append(", ");
        query.append("activityCorrectAnswerDate").append(", ");
        query.append("activityCycle").append(", ");
        query.append("activityState").append(", ");
        query.append("gamesBestAnswerStatus").append(" from ");
        query.append(ForgettingCurve.getProgressTable(type));

        query.append(" where ").append("languageID").append(" = ").append(languageId);
        query.append(" and ").append("activityState").append(" != 0 and ").append("activityCycle").append(" > 0 and isKnow != 1");

        query.append(" and p_WP_ID in (").append(allWords.getLabel()).append(")");

        return query.toString();
    }

    /**
     * Buckets one row per id into activities[1..4]. activities[0] gets the remaining items: item
     * count minus isKnow items minus buckets 1 to 3, never below 0. Example: 10 items, 2 known and
     * buckets of 3, 1 and 2 give 10 − 2 − 6 = 2. With no rows at all, activities[0] stays 0 rather
     * than the item count. A subtopicId of -1 counts the whole topic.
     */
    public int[] computeProgressCounts(int type, int groupId, int subtopicId) {
        long currentDate = AppUtils.getTrueTimeMillis();
        LearningDatabase database = UserDataDbHelper.getUserInstance(contextRef.get());
        ForgettingCurve forgettingCurve = new ForgettingCurve();
        int[] activities = new int[5];

        String query;

        if (subtopicId != -1)
            query = buildSubtopicQueryText(type, groupId, subtopicId, AppUtils.getDescriptorText(contextRef.get(), type));
        else
            query = buildTopicQuery(type, groupId, AppUtils.getDescriptorText(contextRef.get(), type));

        Option idsResult = AppUtils.queryWordIds(contextRef.get(), type, query);

        Cursor records = database.query("Select " + "activityCorrectAnswerDate" + ", " + "activityCycle" + ", " + "isKnow" + " from " + ForgettingCurve.getProgressTable(type) + " where languageID = " + languageId + " and p_WP_ID in(" + idsResult.getLabel() + ") group by p_WP_ID");

        int stateDone;
        int stateActive;

        if (records != null) {

            if (records.getCount() > 0) {

                records.moveToFirst();

                while (!records.isAfterLast()) {
                    long correctAnswerDay = records.getLong(0);
                    int activityCycle = records.getInt(1);

                    int daysPassed = (int) ((currentDate - correctAnswerDay) / DateUtils.DAY_IN_MILLIS);
                    stateActive = forgettingCurve.getActivityState(activityCycle, daysPassed);

                    // isKnow = 1 takes precedence. Otherwise state 5, or state 0 with a started
                    // cycle, goes to bucket 1; state 0 without a cycle goes to 2; any other state
                    // goes to 3.
                    if (records.getInt(2) == 1)
                        stateDone = 4;
                    else {
                        if ((stateActive == 5 || stateActive == 0 && records.getInt(1) != 0)) {
                            stateDone = 1;
                        } else {
                            if (stateActive == 0)
                                stateDone = 2;
                            else
                                stateDone = 3;
                        }
                    }

                    switch (stateDone) {
                        case 1:
                            activities[1] += 1;
                            break;
                        case 2:
                            activities[2] += 1;
                            break;
                        case 3:
                            activities[3] += 1;
                            break;
                        case 4:
                            activities[4] += 1;
                            break;
                    }

                    records.moveToNext();
                }

                activities[0] = Math.max(0, ((int) idsResult.getWeight() - activities[4]) - (activities[1] + activities[2] + activities[3]));
            }

            records.close();
        }

        return activities;
    }

    /**
     * Returns ids of scheduled items by learnedDay. Period 0 means learned before 180 days ago,
     * and 1 means from the start of today until now. Any other value is added to today's start as
     * a day offset and the range ends at today's start, so -7 covers the seven previous days. A
     * positive offset puts the start after the end and matches nothing.
     */
    public ArrayList getLearnedInPeriod(int type, int period, String levelId) {
        ArrayList learned = new ArrayList<>();
        int firstDayOfWeek = new RemoteConfigReader().getFirstDayOfWeek(contextRef.get());
        Calendar calendar = AppUtils.getDefaultCalendar();
        calendar.setFirstDayOfWeek(firstDayOfWeek);
        calendar.setTimeInMillis(AppUtils.getDayStartMillis());
        long endDate = AppUtils.getDayStartMillis();
        long startDate;

        if (period == 0) {
            calendar.add(Calendar.DATE, -180);
            startDate = calendar.getTimeInMillis();
        } else if (period == 1) {
            calendar.setTimeInMillis(AppUtils.getDayStartMillis());
            startDate = calendar.getTimeInMillis();
            endDate = AppUtils.getTrueTimeMillis();
        } else {
            calendar.add(Calendar.DATE, period);
            startDate = calendar.getTimeInMillis();
            endDate = AppUtils.getDayStartMillis();
        }

        try {
            String query = "Select distinct p_WP_ID from " + ForgettingCurve.getProgressTable(type) + " where " + "languageID" + " = " + languageId + " and "
                    + (period == 0 ? "learnedDay < " + startDate : "learnedDay >= " + startDate + " and learnedDay < " + endDate)
                    + " and " + "activityState" + " != " + 0 + " and " + "activityCycle" + " > 0 and " + "isKnow" + " != 1";

            Cursor cursor = UserDataDbHelper.getUserInstance(contextRef.get()).query(query);
            String wordIds = "";

            if (cursor != null) {

                if (cursor.getCount() > 0) {
                    String ids = "(";

                    cursor.moveToFirst();

                    while (!cursor.isAfterLast()) {
                        // Builds a parenthesized list such as (4,9,12) for the filtered
                        // translation query.
                        ids += cursor.getString(0);

                        if (!cursor.isLast())
                            ids += ",";

                        cursor.moveToNext();
                    }

                    wordIds = ids + ")";
                }

                cursor.close();
            }

            // The ids are checked in the words database for type 2 and the phrases database
            // otherwise. The first column of each translated row is collected.
            if (!wordIds.isEmpty()) {
                String translationQuery = buildFilteredTranslationQuery(type, levelId, wordIds);
                LearningDatabase database = type == 2 ? WordsDbHelper.getWordsInstance(contextRef.get()) : PhrasesDatabase.getInstance(contextRef.get());
                Cursor translations = database.query(translationQuery);

                if (translations != null) {

                    if (translations.getCount() > 0) {
                        translations.moveToFirst();

                        while (!translations.isAfterLast()) {
                            learned.add(translations.getString(0));
                            translations.moveToNext();
                        }
                    }

                    translations.close();
                }
            }

        } catch (Exception ignored) {
        }

        return learned;
    }

    /**
     * Returns {countKnown result, item count minus isKnow = 1 count}. Example: 30 items, 4 with
     * isKnow = 1 and 10 other distinct ids with rows give {10, 26}.
     */
    public int[] countTopicWords(int type, int topicId, String levelId) {
        LearningDatabase database = UserDataDbHelper.getUserInstance(contextRef.get());
        String query = buildTopicQuery(type, topicId, levelId);
        Option wordIds = AppUtils.queryWordIds(contextRef.get(), type, query);

        Cursor cursor = database.query("Select count() from (select distinct p_WP_ID from " + ForgettingCurve.getProgressTable(type) + " where languageID = " + languageId + " and p_WP_ID in(" + wordIds.getLabel() + ") and isKnow = 1) as a");
        int knownCount = 0;

        if (cursor != null) {

            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                knownCount = cursor.getInt(0);
            }

            cursor.close();
        }

        return new int[]{countKnown(type, database, wordIds.getLabel()), (int) wordIds.getWeight() - knownCount};
    }

    /**
     * Returns the same pair as countTopicWords, limited to one subtopic.
     */
    public int[] countSubtopicWords(int type, int topicId, int subtopicId, String levelId) {
        LearningDatabase database = UserDataDbHelper.getUserInstance(contextRef.get());
        String query = buildSubtopicQueryText(type, topicId, subtopicId, levelId);
        Option wordIds = AppUtils.queryWordIds(contextRef.get(), type, query);

        Cursor cursor = database.query("Select count() from (select distinct p_WP_ID from " + ForgettingCurve.getProgressTable(type) + " where languageID = " + languageId + " and p_WP_ID in(" + wordIds.getLabel() + ") and isKnow = 1) as a");
        int knownCount = 0;

        if (cursor != null) {

            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                knownCount = cursor.getInt(0);
            }

            cursor.close();
        }

        return new int[]{countKnown(type, database, wordIds.getLabel()), (int) wordIds.getWeight() - knownCount};
    }

    /**
     * Builds Quiz trees of topics and subtopics holding the ids to practise. Mode 4 keeps
     * unscheduled rows that miss a best answer for some listed game. Mode 5 keeps rows whose
     * played mask exceeds the last mask and that miss a last answer for some listed game. Mode 8
     * keeps scheduled ids that have a prefix, and other modes keep scheduled ids. An exception
     * stops the walk and returns what was built so far.
     */
    public ArrayList loadTopicsForMode(int type, String levelId, int mode) {
        ArrayList topics = new ArrayList<>();
        GameSettings2 settings = AppPreferences.getSettingsForCurrentCourse(contextRef.get());
        int interfaceLanguageId = AppUtils.getLanguageId(contextRef.get());
        // Only modes 4 and 5 can match against this list.
        ArrayList games = AppUtils.getGameList(contextRef.get(), interfaceLanguageId, type, 9, mode, settings, 3);

        try {

            for (Object topicObject : loadTopics(type, levelId)) {
                Category topic = (Category) topicObject;
                ArrayList subtopicItems = new ArrayList<>();
                int total = 0;

                for (Object subtopicObject : topic.getSubcategories()) {
                    Category subtopic = (Category) subtopicObject;

                    if (subtopic.getEntries().isEmpty())
                        continue;

                    // Arrays.toString gives [a, b]; swapping the brackets turns it into the SQL
                    // list (a, b).
                    String ids = Arrays.toString((String[]) subtopic.getEntries().toArray(new String[subtopic.getEntries().size()])).replace("[", "(").replace("]", ")");
                    LearningDatabase database = UserDataDbHelper.getUserInstance(contextRef.get());
                    String query;

                    if (mode == 4) {
                        query = "Select distinct p_WP_ID, gamesBestAnswerStatus, gamesLastAnswerStatus from " + ForgettingCurve.getProgressTable(type) + " where languageID = " + languageId + " and p_WP_ID in " + ids + " and activityState == 0 and activityCycle == 0 and isKnow != 1";
                    } else if (mode == 5) {
                        query = "Select distinct p_WP_ID, gamesBestAnswerStatus, gamesLastAnswerStatus from " + ForgettingCurve.getProgressTable(type) + " where languageID = " + languageId + " and p_WP_ID in " + ids + " and (gamesPlayedStatus - gamesLastAnswerStatus) > 0 and isKnow != 1";
                    } else if (mode == 8) {
                        // The prefix check runs against the stored-language word table, regardless
                        // of type.
                        ArrayList prefixedIds = filterWordsWithPrefix(ids);

                        if (!prefixedIds.isEmpty()) {
                            String prefixed = Arrays.toString((String[]) prefixedIds.toArray(new String[prefixedIds.size()])).replace("[", "(").replace("]", ")");
                            query = "Select distinct p_WP_ID from " + ForgettingCurve.getProgressTable(type) + " where languageID = " + languageId + " and p_WP_ID in " + prefixed + " and activityState != 0 and activityCycle > 0 and isKnow != 1";
                        } else {
                            query = null;
                        }
                    } else {
                        query = "Select distinct p_WP_ID from " + ForgettingCurve.getProgressTable(type) + " where languageID = " + languageId + " and p_WP_ID in " + ids + " and activityState != 0 and activityCycle > 0 and isKnow != 1";
                    }

                    if (query != null) {
                        Cursor cursor = database.query(query);

                        if (cursor != null) {

                            if (cursor.getCount() > 0) {
                                ArrayList found = new ArrayList<>();

                                cursor.moveToFirst();

                                while (!cursor.isAfterLast()) {

                                    // Modes 6 and 8 take every returned row. The others need at
                                    // least one listed game whose best bit (mode 4) or last bit
                                    // (mode 5) is missing.
                                    if (mode != 6 && mode != 8) {
                                        int best = cursor.getInt(1);
                                        int last = cursor.getInt(2);

                                        for (Object gameObject : games) {
                                            GameOption game = (GameOption) gameObject;
                                            int gameBit = AppUtils.getGameBit(type, game.getGameId());
                                            boolean missingBest = mode == 4 && (best & gameBit) == 0;
                                            boolean missingLast = mode == 5 && (last & gameBit) == 0;

                                            if (missingBest || missingLast) {
                                                found.add(cursor.getString(0));
                                                break;
                                            }
                                        }
                                    } else {
                                        found.add(cursor.getString(0));
                                    }

                                    cursor.moveToNext();
                                }

                                if (!found.isEmpty()) {
                                    total += found.size();
                                    subtopicItems.add(new Quiz(subtopic.getId(), subtopic.getName(), 0, found.size(), 0, found));
                                }
                            }

                            cursor.close();
                        }
                    }
                }

                // Subtopics with nothing found are left out, and a topic is added only if at least
                // one subtopic remains.
                if (!subtopicItems.isEmpty()) {
                    topics.add(new Quiz(topic.getId(), topic.getName(), topic.getIconId(), total, 0, false, subtopicItems));
                }
            }

        } catch (Exception ignored) {
        }

        // A single topic with a single subtopic is returned already finished, with score 1 on both
        // levels.
        if (topics.size() == 1 && ((Quiz) topics.get(0)).getQuestions().size() == 1) {
            ((Quiz) topics.get(0)).setFinished(true);
            ((Quiz) topics.get(0)).setScore(1);
            ((Quiz) ((Quiz) topics.get(0)).getQuestions().get(0)).setScore(1);
        }

        return topics;
    }

    /**
     * Counts this language's Media rows under parentId and returns the count in both slots.
     */
    public int[] countMediaItems(int parentId) {
        Cursor cursor = AlphabetDatabase.getInstance(contextRef.get()).query("Select count() from Media where languageId = " + languageId + " and parentMediaId = " + parentId);
        int count = 0;

        if (cursor != null) {

            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                count = cursor.getInt(0);
            }

            cursor.close();
        }

        return new int[]{count, count};
    }

    /**
     * Runs the same count as countMediaItems and returns it the same way.
     */
    public int[] countChildMediaItems(int parentId) {
        Cursor cursor = AlphabetDatabase.getInstance(contextRef.get()).query("Select count() from Media where languageId = " + languageId + " and parentMediaId = " + parentId);
        int count = 0;

        if (cursor != null) {

            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                count = cursor.getInt(0);
            }

            cursor.close();
        }

        return new int[]{count, count};
    }

    /**
     * Attaches the interface-language and course-language databases, then reads translated topics,
     * each topic's subtopics within the levels, and each subtopic's ids. levelId goes into an SQL
     * in list as given. Topics without subtopics are dropped; a subtopic may still have no ids,
     * and loadTopicsForMode skips those.
     */
    public final ArrayList loadTopics(int type, String levelId) {
        ArrayList topics = new ArrayList<>();
        String topicQuery = "Select a.TopicID, b.LanguageTranslation from (Select TopicID from Topics group by TopicID) as a Join TopicTranslations as b on b.TopicID = a.TopicID and LanguageID = " + interfaceLanguage;
        LearningDatabase database = AppUtils.getContentDatabase(contextRef.get(), type);
        String interfaceDatabase = (type == 2 ? "Words_" : "Phrases_") + interfaceLanguage;
        String courseDatabase = type == 2 ? "Words_" + languageId : "Phrases_" + languageId;

        database.attachDatabase(contextRef.get(), interfaceDatabase);
        database.attachDatabase(contextRef.get(), courseDatabase);

        Cursor cursor = database.query(topicQuery);

        if (cursor != null) {

            if (cursor.getCount() > 0) {
                cursor.moveToFirst();

                while (!cursor.isAfterLast()) {
                    int topicId = cursor.getInt(0);
                    String topicName = cursor.getString(1);
                    // The icon is looked up by a resource name built from the type prefix and the
                    // topic id.
                    int iconId = AppUtils.getResourceIdentifier(contextRef.get(), (type == 2 ? "d_words_top_" : "d_ph_top_") + topicId);
                    ArrayList subtopics = new ArrayList<>();

                    Cursor subtopicCursor = database.query("Select sub.SubtopicID, tr.LanguageTranslation from (Select SubtopicID from Groups where TopicID = " + topicId + " and LevelID in (" + levelId + ") group by SubtopicID) as sub Join SubtopicTranslations as tr on LanguageID = " + interfaceLanguage + " and sub.SubtopicID = tr.SubtopicID");

                    if (subtopicCursor != null) {

                        if (subtopicCursor.getCount() > 0) {
                            subtopicCursor.moveToFirst();

                            while (!subtopicCursor.isAfterLast()) {
                                int subtopicId = subtopicCursor.getInt(0);
                                String subtopicName = subtopicCursor.getString(1);
                                ArrayList itemIds = new ArrayList<>();

                                Cursor itemCursor = database.query(buildSubtopicQueryText(type, topicId, subtopicId, levelId));

                                if (itemCursor != null) {

                                    if (itemCursor.getCount() > 0) {
                                        itemCursor.moveToFirst();

                                        while (!itemCursor.isAfterLast()) {
                                            itemIds.add(itemCursor.getString(0));
                                            itemCursor.moveToNext();
                                        }
                                    }

                                    itemCursor.close();
                                }

                                subtopics.add(new Category(subtopicId, subtopicName, itemIds));
                                subtopicCursor.moveToNext();
                            }
                        }

                        subtopicCursor.close();
                    }

                    if (!subtopics.isEmpty()) {
                        topics.add(new Category(topicId, topicName, iconId, subtopics));
                    }

                    cursor.moveToNext();
                }
            }

            cursor.close();
        }

        return topics;
    }

    /**
     * Takes scheduled items whose masked best mask has every required game and groups them by
     * state. States 1, 2 and 3 go to level badges with that number, and state 4 goes to the
     * last-level badge. Other states are left out, and empty groups produce no badge. An exception
     * keeps the lists built so far.
     */
    public ArrayList loadGroupedActivities(int type, String levelId) {

        long currentDate = AppUtils.getTrueTimeMillis();
        long correctAnswerDay;
        int daysPassed;
        int applyMask;
        int knownCount;
        int activityState;
        int activityCycle;

        ArrayList achievements = new ArrayList<>();
        ArrayList<String> repeatLearning = new ArrayList<>();
        ArrayList<String> ratioOut = new ArrayList<>();
        ArrayList<String> ratioIn = new ArrayList<>();
        ArrayList<String> notLearned = new ArrayList<>();

        LearningDatabase database = UserDataDbHelper.getUserInstance(contextRef.get());

        try {

            Cursor cursor = database.query(buildActivityQuery(type, levelId, null));

            if (cursor != null) {

                if (cursor.getCount() > 0) {

                    applyMask = applyGameMask(type, type == 2 ? 255 : 4095);

                    cursor.moveToFirst();

                    while (!cursor.isAfterLast()) {

                        // Column 1 is the correct-answer date and column 3 the state; both must be
                        // non-zero.
                        if (cursor.getInt(1) != 0 && cursor.getInt(3) != 0) {

                            knownCount = cursor.getInt(cursor.getColumnIndex("gamesBestAnswerStatus"));
                            knownCount = applyGameMask(type, knownCount);

                            if (knownCount == applyMask) {
                                correctAnswerDay = cursor.getLong(1);
                                activityCycle = cursor.getInt(2);

                                daysPassed = (int) ((currentDate - correctAnswerDay) / DateUtils.DAY_IN_MILLIS);

                                activityState = new ForgettingCurve().getActivityState(activityCycle, daysPassed);

                                switch (activityState) {
                                    case 1:
                                        repeatLearning.add(cursor.getString(0));
                                        break;
                                    case 2:
                                        ratioOut.add(cursor.getString(0));
                                        break;
                                    case 3:
                                        ratioIn.add(cursor.getString(0));
                                        break;
                                    case 4:
                                        notLearned.add(cursor.getString(0));
                                        break;
                                }
                            }
                        }

                        cursor.moveToNext();
                    }
                }

                cursor.close();
            }

        } catch (Exception ignored) {
        }

        if (!repeatLearning.isEmpty())
            achievements.add(new Badge(1, contextRef.get().getResources().getString(ResourceIds2.levelTitle, (1 + "")), repeatLearning, false));

        if (!ratioOut.isEmpty())
            achievements.add(new Badge(2, contextRef.get().getResources().getString(ResourceIds2.levelTitle, (2 + "")), ratioOut, false));

        if (!ratioIn.isEmpty())
            achievements.add(new Badge(3, contextRef.get().getResources().getString(ResourceIds2.levelTitle, (3 + "")), ratioIn, false));

        if (!notLearned.isEmpty())
            achievements.add(new Badge(4, contextRef.get().getResources().getString(ResourceIds2.lastLevelTitle), notLearned, false));

        return achievements;
    }

    /**
     * For each Integer id, averages the columns of its buildProgressQuery row with knownCount 1. A
     * progress of exactly 1 also fetches the activity state. An id whose query throws is left out,
     * and the remaining ids continue.
     */
    public ArrayList calculateCompletionList(ArrayList items, int type) {
        ArrayList<WordProgress> progressList = new ArrayList<>();

        if (items != null && !items.isEmpty()) {

            ForgettingCurve forgettingCurve = new ForgettingCurve();
            LearningDatabase database = UserDataDbHelper.getUserInstance(contextRef.get());

            for (Object item : items) {

                try {
                    Cursor cursor;
                    float totalValue;
                    int totalColumns;
                    WordProgress progress = new WordProgress((Integer) item, 0, -1);

                    cursor = database.query(forgettingCurve.buildProgressQuery(languageId, type, String.valueOf(item), restrictedMode, strictMode, lockedContent, 1, false, selectedGames));

                    if (cursor != null) {

                        if (cursor.getCount() > 0) {

                            totalValue = 0;
                            cursor.moveToFirst();
                            totalColumns = cursor.getColumnCount();

                            for (int i = 0; i < totalColumns; i++)
                                totalValue += cursor.getFloat(i);

                            progress.setProgress(totalValue / totalColumns);
                        }

                        cursor.close();
                    }

                    if (progress.getProgress() == 1) {
                        int activityState = getActivityStateFor(type, (Integer) item);
                        progress.setActivityState(activityState);
                    }

                    progressList.add(progress);

                } catch (Exception ignored) {
                }
            }
        }

        return progressList;
    }

    /**
     * Single-id form of calculateCompletionList, except that a progress of 1 or more triggers the
     * state lookup. On any exception the partly filled result is returned.
     */
    public WordProgress calculateCompletion(int wordProgressId, int type) {
        Cursor cursor;
        WordProgress progress = new WordProgress(0, -1);

        try {

            ForgettingCurve forgettingCurve = new ForgettingCurve();
            String query = forgettingCurve.buildProgressQuery(languageId, type, String.valueOf(wordProgressId), restrictedMode, strictMode, lockedContent, 1, false, selectedGames);

            cursor = UserDataDbHelper.getUserInstance(contextRef.get()).query(query);

            if (cursor != null) {

                if (cursor.getCount() > 0) {
                    float value;
                    float totalValue = 0;
                    int totalColumns;

                    cursor.moveToFirst();
                    totalColumns = cursor.getColumnCount();

                    for (int i = 0; i < totalColumns; i++)
                        totalValue += cursor.getFloat(i);

                    value = totalValue / totalColumns;
                    progress.setProgress(value);
                }

                cursor.close();
            }

            if (progress.getProgress() >= 1) {
                int activityState = getActivityStateFor(type, wordProgressId);
                progress.setActivityState(activityState);
            }

        } catch (Exception ignored) {
        }

        return progress;
    }

    /**
     * Counts media two levels below this language's type 5 parents whose InfoN1 is 2, and returns
     * the count in both slots.
     */
    public int[] countMediaInSet() {
        int count = 0;

        Cursor cursor = AlphabetDatabase.getInstance(contextRef.get()).query("Select count() from Media where ParentMediaID in (Select MediaId from Media where ParentMediaID in (Select MediaID from Media where TypeID = 5 and LanguageID = " + languageId + " and InfoN1 = 2))");

        if (cursor != null) {

            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                count = (cursor.getInt(0));
            }

            cursor.close();
        }

        return new int[]{count, count};
    }

    /**
     * Returns {days with completed subtopics, completed subtopics}. Child ids of the type 5 media
     * whose InfoN1 is groupId form the topic list. progressAbc sums are taken per subtopic in date
     * order, and a subtopic counts when its sum is at least 1. A day is counted whenever its start
     * differs from the previous counted one, which with ascending order gives distinct days.
     * Example: complete rows on days A, A, B give {2, 3}.
     */
    public int[] countMediaProgress(int groupId) {

        int count = 0;
        int total = 0;
        DateFormat dateFormat;
        long currentYear = 0;

        LearningDatabase database = UserDataDbHelper.getUserInstance(contextRef.get());
        AlphabetDatabase abcDatabase = AlphabetDatabase.getInstance(contextRef.get());
        Cursor cursor = abcDatabase.query("Select MediaID from Media where ParentMediaID in (Select MediaID from Media where languageID = " + languageId + " and TypeID = 5 and InfoN1 = " + groupId + ")");
        String whereClause = "";

        if (cursor != null) {

            if (cursor.getCount() > 0) {
                cursor.moveToFirst();

                while (!cursor.isAfterLast()) {
                    whereClause += cursor.getString(0);

                    if (!cursor.isLast())
                        whereClause += ", ";

                    cursor.moveToNext();
                }
            }

            cursor.close();
        }

        cursor = database.query("SELECT SubtopicID, SUM(" + "Progress" + "), " + "DataTime" + " from " + "progressAbc" + " where " + "languageID" + " = " + languageId + " and " + "DataTime" + " > 0 and TopicID in (" + whereClause + ") group by SubtopicID order by DataTime ASC");

        if (cursor != null) {

            if (cursor.getCount() > 0) {

                long thisYear;
                Calendar calendar = AppUtils.getDefaultCalendar();

                dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

                try {

                    cursor.moveToFirst();

                    while (!cursor.isAfterLast()) {

                        if (cursor.getFloat(1) >= 1) {

                            // Formatting and then parsing with yyyy-MM-dd drops the time of day,
                            // so rows on the same calendar day give the same value.
                            calendar.setTime(dateFormat.parse(dateFormat.format(new Date(cursor.getLong(2)))));
                            thisYear = calendar.getTimeInMillis();

                            if (currentYear != thisYear) {
                                currentYear = thisYear;
                                count++;
                            }

                            total++;
                        }

                        cursor.moveToNext();
                    }

                } catch (Exception ignored) {
                }

            }

            cursor.close();
        }

        return new int[]{count, total};
    }

    /**
     * Returns three counts over items with any best answer and isKnow not 1, one row per id in
     * learnedDay order. [0] counts distinct learned days, [1] counts rows with learnedDay, state
     * and cycle all non-zero, and [2] counts the rest. A learnedDay of 0 falls on the epoch date
     * and adds one day of its own.
     */
    public int[] countDailyLearning(int type) {
        int[] longestStreak = new int[3];

        try {

            DateFormat dateFormat;
            Calendar calendar;
            Cursor cursor;

            String query;
            long currentYear = 0;
            long thisYear;
            LearningDatabase database;

            database = UserDataDbHelper.getUserInstance(contextRef.get());

            // Stripping .db gives the name that attachDatabase and detachDatabase take; the
            // database is attached for the join and detached afterwards.
            String attacher = (type == 2 ? "FEL_Words.db" : "FEL_Phrases.db").replace(".db", "");

            query = "SELECT learnedDay, activityState, activityCycle"
                    + "    FROM Groups AS g"
                    + "    LEFT JOIN GroupRelations AS gr ON g.GroupID = gr.GroupID"
                    + "    LEFT JOIN Presentations AS p ON p.PresentationID = gr.PresentationID"
                    + "    LEFT JOIN " + (type == 2 ? "progressWords" : "progressPhrases") + " AS i ON i.p_WP_ID = p." + (type == 2 ? "WordID" : "PhraseID")
                    + "    WHERE languageID = " + languageId + " and " + "gamesBestAnswerStatus" + " != 0 and " + "isKnow" + " != 1 group by p_WP_ID"
                    + "    ORDER BY learnedDay ASC";

            database.attachDatabase(contextRef.get(), attacher);

            cursor = database.query(query);

            if (cursor != null) {

                if (cursor.getCount() > 0) {

                    int state;

                    calendar = AppUtils.getDefaultCalendar();
                    dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

                    try {

                        cursor.moveToFirst();

                        while (!cursor.isAfterLast()) {

                            calendar.setTime(dateFormat.parse(dateFormat.format(new Date(cursor.getLong(0)))));
                            thisYear = calendar.getTimeInMillis();

                            if (currentYear != thisYear) {
                                currentYear = thisYear;
                                longestStreak[0]++;
                            }

                            state = cursor.getInt(cursor.getColumnIndex("learnedDay"));

                            if (state != 0 && cursor.getInt(cursor.getColumnIndex("activityState")) != 0 && cursor.getInt(cursor.getColumnIndex("activityCycle")) != 0)
                                longestStreak[1]++;
                            else
                                longestStreak[2]++;

                            cursor.moveToNext();
                        }

                    } catch (Exception ignored) {
                    }
                }

                cursor.close();
            }

            database.detachDatabase(contextRef.get(), attacher);

        } catch (Exception ignored) {
        }

        return longestStreak;
    }

    /**
     * Counts distinct ids that have a progress row and whose isKnow is not 1. Returns 0 on a null
     * cursor or any exception.
     */
    public final int countKnown(int type, LearningDatabase database, String wordsIds) {
        int learned = 0;
        Cursor cursor;

        try {
            cursor = database.query("Select " + "Count()" + " from (select distinct p_WP_ID from " + ForgettingCurve.getProgressTable(type) + " where languageID = " + languageId + " and isKnow != 1 and p_WP_ID in (" + wordsIds + ")) as a");

            if (cursor != null) {

                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    learned = cursor.getInt(0);
                }

                cursor.close();
            }

        } catch (Exception ignored) {
        }

        return learned;
    }

    /**
     * Returns the state of the last matching row with a non-zero correct-answer date, or 0 when
     * there is no such row.
     */
    public final int getActivityStateFor(int type, int wordId) {
        Cursor cursor;
        int stateValue = 0;
        long currentDate;
        LearningDatabase database;

        try {
            String query;

            currentDate = AppUtils.getTrueTimeMillis();

            query = "Select " + "activityCorrectAnswerDate" + ", " + "activityCycle" + " from " + ForgettingCurve.getProgressTable(type) + " where languageID = " + languageId + " and p_WP_ID = " + wordId + " and activityState != 0 and activityCycle > 0 and isKnow != 1";

            database = UserDataDbHelper.getUserInstance(contextRef.get());
            cursor = database.query(query);

            if (cursor != null) {

                if (cursor.getCount() > 0) {

                    cursor.moveToFirst();
                    stateValue = 0;

                    while (!cursor.isAfterLast()) {

                        if (cursor.getLong(0) != 0) {
                            int daysPassed = (int) ((currentDate - cursor.getLong(0)) / DateUtils.DAY_IN_MILLIS);
                            stateValue = new ForgettingCurve().getActivityState(cursor.getInt(1), daysPassed);
                        }

                        cursor.moveToNext();
                    }

                }

                cursor.close();
            }

        } catch (Exception ignored) {
        }

        return stateValue;
    }

    /**
     * Selects ids presented in the given levels that have a translation in both the
     * interface-language and course-language tables, so both databases must be attached. With
     * filterAdult, one more join drops ids marked Adult = 1. levelId goes into the in list as
     * given.
     */
    public final String buildTranslationQuery(int type, String levelId) {
        StringBuilder query = new StringBuilder();
        String translation;
        String translationMask;
        String translationTable;

        translationMask = type == 2 ? "Words_" + interfaceLanguage + ".WordTranslations" : "Phrases_" + interfaceLanguage + ".PhraseTranslations";
        translationTable = type == 2 ? "Words_" + languageId + ".WordTranslations" : "Phrases_" + languageId + ".PhraseTranslations";

        String mainName = type == 2 ? "Words" : "Phrases";
        translation = type == 2 ? "WordID" : "PhraseID";

        query.append("Select a.").append(translation).append(" from ");
        query.append("(Select ").append(translation).append(" from Presentations");
        query.append(" where PresentationID in (").append("Select PresentationID from GroupRelations where GroupID in (Select GroupID from Groups where LevelID in (").append(levelId).append(")))) as a ");
        query.append("Join ").append(translationMask).append(" as b ").append("on b.").append(translation).append(" = a.").append(translation).append(" ");
        query.append("Join ").append(translationTable).append(" as c ").append("on c.").append(translation).append(" = a.").append(translation);

        if (filterAdult)
            query.append(" Join " + mainName + " as d on d." + translation + " = a." + translation + " and Adult != 1");

        return query.toString();
    }

    /**
     * Same as buildTranslationQuery but limited to wordIds, which must already include the
     * parentheses.
     */
    public final String buildFilteredTranslationQuery(int type, String levelId, String wordIds) {
        StringBuilder query = new StringBuilder();
        String translation;
        String translationMask;
        String translationTable;

        translationMask = type == 2 ? "Words_" + interfaceLanguage + ".WordTranslations" : "Phrases_" + interfaceLanguage + ".PhraseTranslations";
        translationTable = type == 2 ? "Words_" + languageId + ".WordTranslations" : "Phrases_" + languageId + ".PhraseTranslations";

        String mainName = type == 2 ? "Words" : "Phrases";
        translation = type == 2 ? "WordID" : "PhraseID";

        query.append("Select a.").append(translation).append(" from ");
        query.append("(Select ").append(translation).append(" from Presentations");
        query.append(" where ").append(translation).append(" in ").append(wordIds);
        query.append(" and PresentationID in (").append("Select PresentationID from GroupRelations where GroupID in (Select GroupID from Groups where LevelID in (").append(levelId).append(")))) as a ");
        query.append("Join ").append(translationMask).append(" as b ").append("on b.").append(translation).append(" = a.").append(translation).append(" ");
        query.append("Join ").append(translationTable).append(" as c ").append("on c.").append(translation).append(" = a.").append(translation);

        if (filterAdult)
            query.append(" Join " + mainName + " as d on d." + translation + " = a." + translation + " and Adult != 1");

        return query.toString();
    }

    /**
     * Same joins as buildTranslationQuery, limited to groups of topic groupId.
     */
    public final String buildTopicQuery(int type, int groupId, String levelId) {
        StringBuilder query = new StringBuilder();
        String translation;
        String translationMask;
        String translationTable;

        translationMask = type == 2 ? "Words_" + interfaceLanguage + ".WordTranslations" : "Phrases_" + interfaceLanguage + ".PhraseTranslations";
        translationTable = type == 2 ? "Words_" + languageId + ".WordTranslations" : "Phrases_" + languageId + ".PhraseTranslations";

        String mainName = type == 2 ? "Words" : "Phrases";
        translation = type == 2 ? "WordID" : "PhraseID";

        query.append("Select a.").append(translation).append(" from ");
        query.append("(Select ").append(translation).append(" from Presentations");
        query.append(" where PresentationID in (").append("Select PresentationID from GroupRelations where GroupID in (Select GroupID from Groups where LevelID in (").append(levelId).append(") and TopicID = ").append(groupId).append(")))");
        query.append(" as a ");

        query.append("Join ").append(translationMask).append(" as b ").append("on b.").append(translation).append(" = a.").append(translation).append(" ");
        query.append("Join ").append(translationTable).append(" as c ").append("on c.").append(translation).append("  = a.").append(translation);

        if (filterAdult)
            query.append(" Join " + mainName + " as d on d." + translation + " = a." + translation + " and Adult != 1");

        return query.toString();
    }

    /**
     * Same joins, limited to one topic and subtopic. loadTopics runs this query directly; the
     * other callers pass it to AppUtils.queryWordIds.
     */
    public final String buildSubtopicQueryText(int type, int topicId, int subtopicId, String levelId) {
        StringBuilder query = new StringBuilder();
        String translation;
        String translationMask;
        String translationTable;

        translationMask = type == 2 ? "Words_" + interfaceLanguage + ".WordTranslations" : "Phrases_" + interfaceLanguage + ".PhraseTranslations";
        translationTable = type == 2 ? "Words_" + languageId + ".WordTranslations" : "Phrases_" + languageId + ".PhraseTranslations";

        String mainName = type == 2 ? "Words" : "Phrases";
        translation = type == 2 ? "WordID" : "PhraseID";

        query.append("Select a.").append(translation).append(" from ");
        query.append("(Select ").append(translation).append(" from Presentations");
        query.append(" where PresentationID in (").append("Select PresentationID from GroupRelations where GroupID in (Select GroupID from Groups where LevelID in (").append(levelId).append(") and TopicID = ").append(topicId).append(" and SubtopicID = ").append(subtopicId).append("))) as a ");
        query.append("Join ").append(translationMask).append(" as b ").append("on b.").append(translation).append(" = a.").append(translation).append(" ");
        query.append("Join ").append(translationTable).append(" as c ").append("on c.").append(translation).append("  = a.").append(translation);

        if (filterAdult)
            query.append(" Join " + mainName + " as d on d." + translation + " = a." + translation + " and Adult != 1");

        return query.toString();
    }

    /**
     * Clears the bits of games turned off by the current flags. Example: type 2 with
     * restrictedMode and strictMode clears the bits for 212, 213 and 214. In mode 8, when
     * countMatchingGames returns 1, the bit for 209 or 304 is cleared as well; a result of -1 for
     * no records changes nothing. Each call walks gameItems through countMatchingGames.
     */
    public final int applyGameMask(int type, int gameMask) {
        int filteredMask = gameMask;

        if (type == 2) {

            if (restrictedMode)
                filteredMask &= (~(AppUtils.getGameBit(type, 212)) & (~(AppUtils.getGameBit(type, 213))));

            if (!lockedContent)
                filteredMask &= (~(AppUtils.getGameBit(type, 209)));

            if (strictMode)
                filteredMask &= (~(AppUtils.getGameBit(type, 213))) & (~(AppUtils.getGameBit(type, 214)));

        } else {
            if (restrictedMode)
                filteredMask &= (~(AppUtils.getGameBit(type, 306)) & (~(AppUtils.getGameBit(type, 311))) & (~(AppUtils.getGameBit(type, 308))) & (~(AppUtils.getGameBit(type, 309))) & (~(AppUtils.getGameBit(type, 307))) & (~(AppUtils.getGameBit(type, 310))));

            if (!lockedContent)
                filteredMask &= (~(AppUtils.getGameBit(type, 304)) & (~(AppUtils.getGameBit(type, 306)) & (~(AppUtils.getGameBit(type, 305))) & (~(AppUtils.getGameBit(type, 309))) & (~(AppUtils.getGameBit(type, 308)))));

            if (strictMode)
                filteredMask &= (~(AppUtils.getGameBit(type, 303))) & (~(AppUtils.getGameBit(type, 305))) & (~(AppUtils.getGameBit(type, 307))) & (~(AppUtils.getGameBit(type, 311)));

        }

        if (taskMode == 8 && countMatchingGames() == 1)
            filteredMask &= ~AppUtils.getGameBit(type, type == 2 ? 209 : 304);

        return filteredMask;
    }

    /**
     * Keeps items that are not known and whose id has no best answer for gameId. items must be
     * non-empty, because the trailing comma is removed at index length − 1.
     */
    public ArrayList filterGamesNotPlayed(int type, int gameId, ArrayList items) {
        ArrayList<GameItem> filteredGames = new ArrayList<>();
        StringBuilder progressIds = new StringBuilder();
        GameItem gameItem;

        Iterator iterator = items.iterator();

        while (iterator.hasNext()) {
            gameItem = (GameItem) iterator.next();
            progressIds.append(gameItem.getProgressId()).append(",");
        }

        progressIds.deleteCharAt(progressIds.length() - 1);

        LearningDatabase database = UserDataDbHelper.getUserInstance(contextRef.get());

        String query = ("select " + "p_WP_ID" + " from " + ForgettingCurve.getProgressTable(type) + " where languageID = " + languageId + " and " + "gamesBestAnswerStatus" + " & " + AppUtils.getGameBit(type, gameId) + " > 0 and p_WP_ID in (" + progressIds + ")");

        Cursor cursor = database.query(query);

        ArrayList<Integer> checkedIds = new ArrayList<>();

        if (cursor != null) {

            if (cursor.getCount() > 0) {
                cursor.moveToFirst();

                while (!cursor.isAfterLast()) {
                    checkedIds.add(cursor.getInt(0));

                    cursor.moveToNext();
                }
            }

            cursor.close();
        }

        iterator = items.iterator();

        while (iterator.hasNext()) {
            gameItem = (GameItem) iterator.next();

            if (!gameItem.isKnowWp() && !checkedIds.contains(gameItem.getProgressId()))
                filteredGames.add(gameItem);
        }

        return filteredGames;
    }

    /**
     * translationTable is used as a parenthesized id list. Returns ids whose translation in the
     * stored language has a non-empty Prefix; the Words_ database of that language is attached
     * first.
     */
    public final ArrayList filterWordsWithPrefix(String translationTable) {
        StringBuilder query;
        ArrayList<String> output = new ArrayList<>();

        LearningDatabase database = WordsDbHelper.getWordsInstance(contextRef.get());
        String ids = "Words" + "_" + AppUtils.getStoredLanguageId(contextRef.get());

        database.attachDatabase(contextRef.get(), ids);

        query = new StringBuilder();

        query.append("Select distinct ").append("WordID").append(" from ");
        query.append(ids + ".WordTranslations").append(" where ").append("LanguageID").append(" = ");
        query.append(AppUtils.getStoredLanguageId(contextRef.get())).append(" and ").append("WordID").append(" in ").append(translationTable);
        query.append(" and length(Prefix) > 0");

        Cursor cursor = database.query(query.toString());

        if (cursor != null) {

            if (cursor.getCount() > 0) {

                cursor.moveToFirst();

                while (!cursor.isAfterLast()) {
                    output.add(cursor.getString(0));

                    cursor.moveToNext();
                }
            }

            cursor.close();
        }

        return output;
    }

    /**
     * onProgress is called from the background thread during the sync loop; onStart is called from
     * finishSync after the uploads start.
     */
    public interface ProgressListener {

        void onStart();

        void onProgress(int count);
    }

    /**
     * A mutable holder, so the listener can be swapped after the holder is created.
     */
    public static class ListenerHolder {
        public ProgressListener listener;
    }
}
