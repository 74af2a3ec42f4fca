/*
 * Records study time per course in three database tables: in-app time per day, in-game time per
 * day stored in a rotating cycle slot, and one streak row per course. recordDuration is the main
 * write path. It adds to today's in-app total, adds a capped amount to today's in-game row,
 * advances the streak, and then asks UserSyncManager to upload. Rows written this way carry sync =
 * 0. The getUnsynced methods read those rows for upload, and the mark methods set sync = 1
 * afterwards. WeekDurationLoader builds a seven-day list of DayItem values off the main thread and
 * passes it to the DurationListener registered through setListener.
 */
package app.progress;

import achievements.RemoteConfigReader;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;
import android.os.AsyncTask;

import app.database.DurationDatabase;
import app.database.LearningDatabase;
import app.model.DayItem;
import app.resources.ResourceIds;
import app.sync.UserSyncManager;

import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class StudyTimeTracker {

    /**
     * Stays null until setListener or getOrCreateHolder creates it, so readers such as loadWeek
     * must check for null first.
     */
    public DurationListenerHolder holder;

    /**
     * Static accessor used by the anonymous week listener in loadWeek, which reads the holder when
     * the result arrives, not when the load starts.
     */
    public static StudyTimeTracker.DurationListenerHolder getHolder(StudyTimeTracker d) {
        return d.holder;
    }

    /**
     * Reads the course's streak row, or zeros when there is none, and adds time to index 3. The
     * current streak changes only on the first call of a new day: it grows by one if the last
     * study day was yesterday, otherwise it restarts at 1. Example: best 5, last 3, last_day 100;
     * on day 101 last becomes 4; on day 103 it becomes 1. The array then goes to saveStreak with
     * sync 0, so the row is queued for upload.
     */
    public void addStreak(Context context, int course, int time) {
        int last_day = AppUtils.getCurrentDayNumber();
        // Layout shared by every streak array here: 0 best, 1 current streak, 2 day number of the
        // last study day, 3 total_d.
        int[] mLStreak = new int[]{0, 0, 0, 0};
        String mSql = "Select best, last, last_day, total_d from streak where course = " + course;

        Cursor mDurationCursor = DurationDatabase.getInstance(context)
                .query(mSql);

        if (mDurationCursor != null) {
            if (mDurationCursor.getCount() > 0) {
                mDurationCursor.moveToFirst();
                // Negative stored values are clamped to zero before any arithmetic.
                mLStreak[0] = Math.max(0, mDurationCursor.getInt(0));
                mLStreak[1] = Math.max(0, mDurationCursor.getInt(1));
                mLStreak[2] = Math.max(0, mDurationCursor.getInt(2));
                mLStreak[3] = Math.max(0, mDurationCursor.getInt(3));
            }
            mDurationCursor.close();
        }

        mLStreak[3] += time;

        // When the last day is already today, only the total changes, so several recordings on one
        // day count that day once.
        if (mLStreak[2] != last_day) {
            if (mLStreak[2] + 1 == last_day) {
                mLStreak[1]++;

            } else {
                mLStreak[1] = 1;
            }
            mLStreak[2] = last_day;
            // Best only rises here; a broken streak never lowers it.
            if (mLStreak[0] < mLStreak[1])
                mLStreak[0] = mLStreak[1];
        }

        saveStreak(context, course, mLStreak, 0);

    }

    /**
     * Takes the cycle of the course's most recent in-game row. It keeps that cycle if the row is
     * for today, otherwise it moves to the next one, wrapping from 91 back to 1. Example: latest
     * row cycle 90 on day 200, today 201, gives 91 and then 1. With no rows the result is 1. So a
     * course uses at most 90 cycle slots, and recordDuration reuses the slot this returns.
     */
    public final int getCycle(Context context, int mLanguageId) {
        int mCycle = 1;
        int mDay = AppUtils.getCurrentDayNumber();

        String mSql = "Select cycle, day from inGameDuration where courseID = " + mLanguageId + " order by day DESC Limit 1";

        Cursor mCycleCursor = DurationDatabase.getInstance(context)
                .query(mSql);
        if (mCycleCursor != null) {
            if (mCycleCursor.getCount() > 0) {
                mCycleCursor.moveToFirst();
                mCycle = mCycleCursor.getInt(0);
                if (mCycleCursor.getInt(1) != mDay) {
                    mCycle++;
                }

                if (mCycle > 90) {
                    mCycle = 1;
                }

            }
            mCycleCursor.close();
        }

        return mCycle;
    }

    /**
     * Runs the loader's query synchronously on the calling thread; the AsyncTask itself is never
     * executed.
     */
    public ArrayList getWeekDurations(Context context, long dayFrom, long dayTo) {
        WeekDurationLoader weekDurationLoader = new WeekDurationLoader(context);
        return weekDurationLoader.getDayDurations(context, dayFrom, dayTo);
    }

    /**
     * day is a millisecond time, converted to a day number for the lookup; returns 0 when the
     * course has no row for that day.
     */
    public long getInGameDuration(Context context, int mLanguageId, long day) {
        long inGameDuration = 0;

        String mSql = "Select duration from inGameDuration " +
                "where courseID = " + mLanguageId +
                " and day = " + AppUtils.toDayNumber(day) +
                " Limit 1";
        Cursor mCursor = DurationDatabase.getInstance(context)
                .query(mSql);

        if (mCursor != null) {
            if (mCursor.getCount() > 0) {
                mCursor.moveToFirst();
                inGameDuration = mCursor.getLong(0);
            }
            mCursor.close();
        }

        return inGameDuration;
    }

    /**
     * Lazily creates the holder, so every caller shares a single holder per tracker.
     */
    public StudyTimeTracker.DurationListenerHolder getOrCreateHolder() {
        if (holder != null) return holder;
        holder = new DurationListenerHolder();
        return holder;
    }

    /**
     * Each element is long[]{course, day, duration}, in ascending day order. Max per day collapses
     * duplicate rows for a day. Durations are capped at 20 hours, which is 72,000,000 ms.
     */
    public ArrayList getUnsyncedInAppDurations(Context context, int mLanguageId) {
        ArrayList mDurationList = new ArrayList();
        long[] mDurationItem;
        String mSql = "Select day, Max(duration) from inAppDuration " +
                "where courseID = " + mLanguageId +
                " and sync = 0" +
                " group by day" +
                " order by day ASC";

        Cursor mDurationCursor = DurationDatabase.getInstance(context)
                .query(mSql);

        if (mDurationCursor != null) {
            if (mDurationCursor.getCount() > 0) {
                mDurationCursor.moveToFirst();
                while (!mDurationCursor.isAfterLast()) {
                    mDurationItem = new long[]{mLanguageId, mDurationCursor.getLong(0), Math.min(1000 * 60 * 60 * 20L, mDurationCursor.getLong(1))};
                    mDurationList.add(mDurationItem);

                    mDurationCursor.moveToNext();
                }
            }
            mDurationCursor.close();
        }
        return mDurationList;
    }

    /**
     * Each element is long[]{cycle, day, duration}. Unlike the in-app list, it starts with the
     * cycle rather than the course id. It uses the same 20-hour cap.
     */
    public ArrayList getUnsyncedInGameDurations(Context context, int mLanguageId) {

        ArrayList mDurationList = new ArrayList();

        long[] mDurationItem;
        String mSql = "Select cycle, day, duration from inGameDuration " +
                "where courseID = " + mLanguageId +
                " and sync = 0" +
                " group by day" +
                " order by day ASC";

        Cursor mDurationCursor = DurationDatabase.getInstance(context)
                .query(mSql);

        if (mDurationCursor != null) {
            if (mDurationCursor.getCount() > 0) {
                mDurationCursor.moveToFirst();
                while (!mDurationCursor.isAfterLast()) {
                    mDurationItem = new long[]{mDurationCursor.getInt(0), mDurationCursor.getLong(1), Math.min(1000 * 60 * 60 * 20L, mDurationCursor.getLong(2))};
                    mDurationList.add(mDurationItem);

                    mDurationCursor.moveToNext();
                }
            }
            mDurationCursor.close();
        }

        return mDurationList;

    }

    /**
     * Returns all zeros when the course has no streak row with sync = 0. Unlike getStreak, it does
     * not reset the current streak for missed days.
     */
    public int[] getUnsyncedStreak(Context context, int mLanguageId) {
        int[] mLastStreak = new int[]{0, 0, 0, 0};
        String mSql = "Select best, last, last_day, total_d from streak " +
                "where course = " + mLanguageId +
                " and sync = 0 ";

        Cursor mCursor = DurationDatabase.getInstance(context)
                .query(mSql);

        if (mCursor != null) {
            if (mCursor.getCount() > 0) {
                mCursor.moveToFirst();
                mLastStreak[0] = Math.max(0, mCursor.getInt(0));
                mLastStreak[1] = Math.max(0, mCursor.getInt(1));
                mLastStreak[2] = Math.max(0, mCursor.getInt(2));
                mLastStreak[3] = Math.max(0, mCursor.getInt(3));
            }
            mCursor.close();
        }
        return mLastStreak;
    }

    /**
     * Reports a current streak of 0 when more than one day has passed since last_day, but leaves
     * the stored row unchanged. Example: last_day 100; on day 101 the streak is still shown
     * because it can continue today, and on day 102 it shows 0.
     */
    public int[] getStreak(Context context, int mLanguageId) {
        int[] mLastStreak = new int[]{0, 0, 0, 0};
        String mSql = "Select best, last, last_day, total_d from streak where course = " + mLanguageId;

        Cursor mCursor = DurationDatabase.getInstance(context)
                .query(mSql);

        if (mCursor != null) {
            if (mCursor.getCount() > 0) {
                mCursor.moveToFirst();
                mLastStreak[0] = Math.max(0, mCursor.getInt(0));
                mLastStreak[1] = Math.max(0, mCursor.getInt(1));
                mLastStreak[2] = Math.max(0, mCursor.getInt(2));
                mLastStreak[3] = Math.max(0, mCursor.getInt(3));
            }
            mCursor.close();
        }

        // the current streak is broken when more than one day was missed
        if (AppUtils.getCurrentDayNumber() > mLastStreak[2] + 1) {
            mLastStreak[1] = 0;
        }

        return mLastStreak;
    }

    /**
     * Loads the week on a background thread. The result reaches the DurationListener on the main
     * thread, or is dropped if no listener is set at delivery time, so setListener may also be
     * called after this.
     */
    public void loadWeek(Context context) {
        WeekDurationLoader weekDurationLoader = new WeekDurationLoader(context);
        weekDurationLoader.setListener(new WeekDurationLoader.WeekLoadListener() {
            @Override
            public void onWeekLoaded(ArrayList listItems) {
                if (getHolder(StudyTimeTracker.this) != null && DurationListenerHolder.getListener(getHolder(StudyTimeTracker.this)) != null) {
                    DurationListenerHolder.getListener(getHolder(StudyTimeTracker.this)).onDurationsLoaded(listItems);
                }
            }
        });
        // No arguments are passed; computeWeek ignores the parameter array.
        weekDurationLoader.execute();
    }

    /**
     * Index 3 of the streak array, total_d, which addStreak increases by seconds of study.
     */
    public int getTotalDays(Context context, int mLanguageId) {
        int[] lStreak = getStreak(context, mLanguageId);
        return lStreak[3];
    }

    /**
     * In-app time is recorded first with the uncapped value; InAppDurationStore applies its own
     * one-hour cap. Each call then adds at most one hour (3,600,000 ms) to today's in-game row. It
     * tries three writes in order: update today's row, update the row in the current cycle slot,
     * or insert a new row.
     */
    public void recordDuration(Context context, int mLanguageId, long duration) {
        // v2: only addition to in app and in game durations
        new InAppDurationStore().recordInAppDuration(context, mLanguageId, duration);
        if (duration > 1000 * 60 * 60) {
            duration = 1000 * 60 * 60;
        }

        long day = AppUtils.getCurrentDayNumber();

        LearningDatabase db = DurationDatabase.getInstance(context);

        ContentValues mInGameContent = new ContentValues();

        // New value = stored in-game total for today + duration. The same ContentValues object is
        // reused by all three write steps, so each writes this summed value.
        mInGameContent.put("duration", getInGameDuration(context, mLanguageId, AppUtils.getTrueTimeMillis()) + duration);
        mInGameContent.put("sync", 0);


        int mRowsUpdated = 0;

        // 1 Update by day
        String whereClause = "courseID=? and day =? ";
        mRowsUpdated = db.updateRows("inGameDuration",
                mInGameContent, whereClause,
                new String[]{String.valueOf(mLanguageId),
                        String.valueOf(day)});

        // No row exists for today, so the slot from getCycle is reused and its day is rewritten to
        // today. Because today's stored total was 0, the old slot's duration is replaced rather
        // than added to.
        if (mRowsUpdated == 0) {

            int cycle = getCycle(context, mLanguageId);

            // 2 Update by cycle
            mInGameContent.put("day", day);
            whereClause = "courseID=? and cycle =?";
            mRowsUpdated = db.updateRows("inGameDuration",
                    mInGameContent, whereClause,
                    new String[]{String.valueOf(mLanguageId),
                            String.valueOf(cycle)});


            // The slot has never been used, so a full row is inserted with course, cycle and day.
            if (mRowsUpdated == 0) {

                // 3 Insert
                mInGameContent.put("courseID", mLanguageId);
                mInGameContent.put("cycle", cycle);
                mInGameContent.put("day", day);

                db.insertRow("inGameDuration", null, mInGameContent);
            }
        }

        // The streak total is kept in seconds and uses the capped value: 5,400,000 ms becomes
        // 3,600,000, which adds 3600.
        addStreak(context, mLanguageId, (int) (duration / 1000));

        // The upload runs after all local writes, so the unsynced rows already include this call.
        new UserSyncManager().uploadDurations(context, mLanguageId);

    }

    /**
     * Each element is long[]{courseID, cycle, day, duration}. On a separate thread, one
     * transaction deletes the stored rows for each course and cycle pair, and a second transaction
     * inserts every element. A null or empty list returns before any write or timestamp change.
     * Exceptions on the thread are swallowed, so callers get no failure signal.
     */
    public void saveDurations(Context context, ArrayList durations, long timeStamp) {

        if (durations == null || durations.isEmpty())
            return;

        new Thread() {
            public void run() {
                try {

                    LearningDatabase db = DurationDatabase.getInstance(context);

                    SQLiteStatement statement = null;
                    try {

                        // remove the stored rows of the given course cycles before re-inserting them
                        String mSql = "DELETE FROM inGameDuration WHERE courseID = ? AND cycle = ?";
                        statement = db.database.compileStatement(mSql);

                        db.database.beginTransaction();


                        for (long[] duration : (ArrayList<long[]>) durations) {
                            statement.clearBindings();
                            // Positions 1 and 2 match the two placeholders: courseID, then cycle.
                            statement.bindLong(1, duration[0]);
                            statement.bindLong(2, duration[1]);
                            statement.execute();
                        }
                        db.database.setTransactionSuccessful();


                    } finally {
                        // endTransaction without setTransactionSuccessful rolls the deletes back;
                        // the check avoids ending a transaction that never began.
                        if (db.database.inTransaction()) {
                            db.database.endTransaction();
                        }
                        if (statement != null) statement.close();

                        SQLiteStatement mStmt = null;
                        try {

                            String mSqlInsert = "INSERT INTO inGameDuration (courseID, cycle, day, duration, sync) Values (?,?,?,?,?)";
                            mStmt = db.database.compileStatement(mSqlInsert);

                            db.database.beginTransaction();


                            for (long[] duration : (ArrayList<long[]>) durations) {
                                mStmt.clearBindings();
                                mStmt.bindLong(1, duration[0]);
                                mStmt.bindLong(2, duration[1]);
                                mStmt.bindLong(3, duration[2]);
                                mStmt.bindLong(4, duration[3]);
                                // A positive timestamp marks incoming rows as already synced;
                                // otherwise they stay queued with sync 0 for upload.
                                mStmt.bindLong(5, timeStamp > 0 ? 1 : 0);
                                mStmt.execute();
                            }
                            db.database.setTransactionSuccessful();


                        } finally {
                            if (db.database.inTransaction()) {
                                db.database.endTransaction();
                            }
                            if (mStmt != null) mStmt.close();
                        }

                        // updating the timestamp
                        if (timeStamp > 0) {
                            // The timestamp is stored only after both passes have run.
                            AppPreferences.setCnlTimestamp(context, "ds_d", timeStamp);
                        }
                    }

                } catch (Exception ignored) {

                }


            }
        }.start();
    }

    /**
     * day is a day number, matching the day column written by recordInAppDuration.
     */
    public void markInAppSynced(Context context, int mLanguageId, int cDay) {
        new InAppDurationStore().markSynced(context, mLanguageId, cDay);

    }

    /**
     * Marks every in-game row of that cycle synced, whatever its day.
     */
    public void markInGameSynced(Context context, int mLanguageId, int cycle) {
        LearningDatabase db = DurationDatabase.getInstance(context);
        ContentValues mCv = new ContentValues();
        mCv.put("sync", 1);
        String whereClause = "courseID=? AND cycle=?";
        db.updateRows("inGameDuration", mCv, whereClause,
                new String[]{String.valueOf(mLanguageId), String.valueOf(cycle)});
    }

    public void markStreakSynced(Context context, int mLanguageId) {
        LearningDatabase db = DurationDatabase.getInstance(context);
        ContentValues mCv = new ContentValues();
        mCv.put("sync", 1);
        String whereClause = "course=?";
        db.updateRows("streak", mCv, whereClause,
                new String[]{String.valueOf(mLanguageId)});
    }


    /**
     * Merges the given streak with the stored one and writes the result back into lStreak as well
     * as into the table. Best becomes the larger of the two. The current streak and last_day come
     * from the stored row only when its last_day is strictly later. total_d always comes from the
     * given array. Example: stored best 7, last 2, day 105; given best 4, last 3, day 103; the
     * saved row is best 7, last 2, day 105.
     */
    public void saveStreak(Context context, int mLanguageId, int[] lStreak, int sync) {
        int[] mSavedStreak = getStreak(context, mLanguageId);

        if (mSavedStreak[0] > lStreak[0]) {
            lStreak[0] = mSavedStreak[0];
        }
        if (mSavedStreak[2] > lStreak[2]) {
            lStreak[1] = mSavedStreak[1];
            lStreak[2] = mSavedStreak[2];
        }
        // Keeps the invariant best ≥ current after mixing values from two sources.
        if (lStreak[0] < lStreak[1])
            lStreak[0] = lStreak[1];

        int mRowsUpdated = 0;

        ContentValues mStreakContent = new ContentValues();

        mStreakContent.put("best", lStreak[0]);
        mStreakContent.put("last", lStreak[1]);
        mStreakContent.put("last_day", lStreak[2]);
        mStreakContent.put("total_d", lStreak[3]);
        // For any sync value other than 0, an update leaves the stored sync column unchanged.
        if (sync == 0)
            mStreakContent.put("sync", sync);
        String whereClause = "course=?";

        LearningDatabase db = DurationDatabase.getInstance(context);
        mRowsUpdated = db.updateRows("streak",
                mStreakContent, whereClause,
                new String[]{String.valueOf(mLanguageId)});

        if (mRowsUpdated == 0) {
            mStreakContent.put("course", mLanguageId);
            // A newly inserted streak row is always queued for upload, whatever sync was passed.
            mStreakContent.put("sync", 0);
            db.insertRow("streak", null, mStreakContent);
        }
    }

    public void setListener(DurationListener listener) {
        DurationListenerHolder.setListener(getOrCreateHolder(), listener);
    }

    /**
     * Keeps one in-app time row per course and day, keyed by day number.
     */
    public static class InAppDurationStore {

        /**
         * day is a millisecond time; Max guards against duplicate rows for the same day.
         */
        public final long getInAppDuration(Context context, int mLanguageId, long day) {
            long inAppDuration = 0;
            String mSql = "Select Max(duration) from inAppDuration " +
                    "where courseID = " + mLanguageId +
                    " and day = " + AppUtils.toDayNumber(day) +
                    " Limit 1";

            Cursor mCursor = DurationDatabase.getInstance(context)
                    .query(mSql);

            if (mCursor != null) {
                if (mCursor.getCount() > 0) {
                    mCursor.moveToFirst();
                    inAppDuration = mCursor.getLong(0);
                }
                mCursor.close();
            }

            return inAppDuration;
        }

        /**
         * Caps each call at one hour, adds it to today's stored total, and updates or inserts that
         * row. Example: stored 1,200,000 plus a call of 5,000,000 gives 1,200,000 + 3,600,000 =
         * 4,800,000.
         */
        public void recordInAppDuration(Context context, int mLanguageId, long duration) {

            int mRowsUpdated = 0;

            if (duration > 1000 * 60 * 60) {
                duration = 1000 * 60 * 60;
            }

            // The millisecond time is used for the lookup, and its day number is used as the row
            // key.
            long day = AppUtils.getTrueTimeMillis();
            long dayNumber = AppUtils.toDayNumber(day);

            LearningDatabase db = DurationDatabase.getInstance(context);

            ContentValues values = new ContentValues();

            duration = getInAppDuration(context, mLanguageId, day) + duration;

            values.put("duration", duration);
            values.put("sync", 0);

            String whereClause = "courseID=? and day =? ";
            mRowsUpdated = db.updateRows("inAppDuration",
                    values, whereClause,
                    new String[]{String.valueOf(mLanguageId),
                            String.valueOf(dayNumber)});

            if (mRowsUpdated == 0) {
                values.put("courseID", mLanguageId);
                values.put("day", dayNumber);

                db.insertRow("inAppDuration", null, values);
            }

        }

        public void markSynced(Context context, int mLanguageId, int cDay) {
            LearningDatabase db = DurationDatabase.getInstance(context);
            ContentValues mCv = new ContentValues();
            mCv.put("sync", 1);
            String whereClause = "courseID=? AND day=?";
            db.updateRows("inAppDuration", mCv, whereClause,
                    new String[]{String.valueOf(mLanguageId), String.valueOf(cDay)});
        }

    }

    /**
     * Holds the context through a WeakReference, so a running load does not keep it from being
     * garbage collected.
     */
    public static class WeekDurationLoader extends AsyncTask<Boolean, Void, ArrayList> {

        public WeekListenerHolder listenerHolder;

        public final WeakReference contextRef;

        public WeekDurationLoader(Context context) {
            contextRef = new WeakReference(context);
        }

        /**
         * Finds the first day of the current week from the remotely configured start day and reads
         * that week's in-game durations. For each slot whose date matches the walking calendar, it
         * emits a DayItem with an active or inactive icon, the short weekday name, a today marker,
         * and enabled when the duration is above zero. Any exception ends the loop and returns
         * whatever was built, possibly an empty list.
         */
        public ArrayList computeWeek(Boolean mOnAppAndroid[]) {


            ArrayList listItems = new ArrayList();

            try {
                // Setting the firstDayOfWeek also meaning with which day a week begins.
                int firstDayOfWeek = new RemoteConfigReader()
                        .getStartWeek((Context) contextRef.get());

                Locale locale = AppUtils.getLocale((Context) contextRef.get());

                Calendar myCal = Calendar.getInstance(locale);

                myCal.setTimeInMillis(AppUtils.getTrueTimeMillis());

                // The weekday is captured before the calendar moves, so marked compares each slot
                // against today.
                int current_day = myCal.get(Calendar.DAY_OF_WEEK);

                myCal.setFirstDayOfWeek(firstDayOfWeek);
                // Setting DAY_OF_WEEK moves to the configured start day within the current week,
                // keeping the time of day.
                myCal.set(Calendar.DAY_OF_WEEK, firstDayOfWeek);
                long day_start = myCal.getTimeInMillis();

                // The end of the range is six days later at the same time of day; stepping back
                // returns myCal to the start for the walk below.
                myCal.add(Calendar.DAY_OF_MONTH, 6);

                long day_end = myCal.getTimeInMillis();
                myCal.add(Calendar.DAY_OF_MONTH, -6);


                ArrayList mDurationList = getDayDurations((Context) contextRef.get(), day_start, day_end);

                Calendar calendar = Calendar.getInstance(locale);

                for (long[] dl : (ArrayList<long[]>) mDurationList) {
                    calendar.setTimeInMillis(dl[0]);
                    boolean enabled = false;
                    // An item is emitted and myCal advances only when the slot's date equals
                    // myCal's date, which keeps the two sequences aligned.
                    if (calendar.get(Calendar.YEAR) == myCal.get(Calendar.YEAR) && calendar.get(Calendar.MONTH) == myCal.get(Calendar.MONTH) && calendar.get(Calendar.DAY_OF_MONTH) == myCal.get(Calendar.DAY_OF_MONTH)) {
                        String dayTitle = myCal.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, locale);

                        int i = dl[1] > 0 ? ResourceIds.dayActive : ResourceIds.dayInactive;
                        boolean marked = myCal.get(Calendar.DAY_OF_WEEK) == current_day;
                        enabled = dl[1] > 0;
                        listItems.add(new DayItem(i, dayTitle, marked, enabled));
                        myCal.add(Calendar.DAY_OF_MONTH, 1);
                    }
                }

            } catch (Exception ignored) {

            }


            return listItems;
        }

        /**
         * @return list of long arrays - day start time - in-game duration of that day
         */
        public ArrayList getDayDurations(Context context, long startTime, long endTime) {

            // Builds one entry per local day, starting at the day containing startTime and
            // stopping before endTime, each with duration 0. It then fills in stored durations for
            // the course saved in preferences, not a caller-given one.
            ArrayList mDurationList = new ArrayList();
            long[] mDurationItem;
            int mLanguageId = AppUtils.getStoredLanguageId(context);

            int dayFrom = AppUtils.toDayNumber(startTime);
            long dayTo = AppUtils.toDayNumber(endTime);
            Calendar calendar = AppUtils.getDefaultCalendar();
            calendar.setTimeInMillis(AppUtils.getLocalDayStartMillis(startTime));
            // do-while gives at least one entry even when endTime is not after the start.
            do {
                mDurationItem = new long[]{calendar.getTimeInMillis(), 0};
                mDurationList.add(mDurationItem);

                calendar.add(Calendar.DAY_OF_MONTH, 1);
            } while (calendar.getTimeInMillis() < endTime);

            LearningDatabase db = DurationDatabase.getInstance(context);

            String mSql = "Select day, duration from inGameDuration " +
                    "where courseID = " + mLanguageId +
                    " and day >= " + dayFrom +
                    " and day <= " + dayTo +
                    " group by day" +
                    " order by day ASC";

            Cursor mDurationCursor = db
                    .query(mSql);

            if (mDurationCursor != null) {
                if (mDurationCursor.getCount() > 0) {
                    mDurationCursor.moveToFirst();
                    while (!mDurationCursor.isAfterLast()) {
                        // Each row matches a slot by converting the slot's start time to a day
                        // number; the first match wins and the search stops.
                        for (int i = 0; i < mDurationList.size(); i++) {
                            if (AppUtils.toDayNumber(((long[]) mDurationList.get(i))[0]) == mDurationCursor.getInt(0)) {
                                mDurationList.set(i, new long[]{((long[]) mDurationList.get(i))[0], mDurationCursor.getLong(1)});
                                break;
                            }
                        }
                        mDurationCursor.moveToNext();
                    }
                }
                mDurationCursor.close();
            }

            return mDurationList;
        }

        /**
         * Lazily creates the holder; setListener goes through here.
         */
        public WeekListenerHolder getListenerHolder() {
            if (listenerHolder != null) return listenerHolder;
            listenerHolder = new WeekListenerHolder();
            return listenerHolder;
        }

        /**
         * Reached from onPostExecute on the main thread; the list is delivered only if a listener
         * is present at that moment.
         */
        public void deliverResult(ArrayList list) {
            super.onPostExecute(list);

            if (listenerHolder != null && WeekListenerHolder.getListener(listenerHolder) != null) {
                WeekListenerHolder.getListener(listenerHolder).onWeekLoaded(list);
            }

        }

        @Override
        public ArrayList doInBackground(Boolean... booleans) {
            // Runs on the AsyncTask worker thread and passes the ignored argument array through.
            return computeWeek(booleans);
        }

        public void setListener(WeekLoadListener listener) {
            WeekListenerHolder.setListener(getListenerHolder(), listener);
        }

        @Override
        public void onPostExecute(ArrayList listItems) {
            deliverResult(listItems);
        }

        /**
         * Mutable box for the week listener, replaced by each setListener call.
         */
        public static class WeekListenerHolder {
            public WeekLoadListener listener;

            public WeekListenerHolder() {}

            public static WeekLoadListener getListener(WeekListenerHolder wListenerHolder) {
                return wListenerHolder.listener;
            }

            public static void setListener(WeekListenerHolder wListenerHolder, WeekLoadListener listener) {
                wListenerHolder.listener = listener;
            }
        }

        public interface WeekLoadListener {
            void onWeekLoaded(ArrayList listItems);
        }

    }

    /**
     * Mutable box for the tracker's listener; each setListener call overwrites the previous
     * listener.
     */
    public static class DurationListenerHolder {
        public DurationListener listener;

        public DurationListenerHolder() {}

        public static DurationListener getListener(StudyTimeTracker.DurationListenerHolder dListenerHolder) {
            return dListenerHolder.listener;
        }

        public static void setListener(DurationListenerHolder dListenerHolder, DurationListener listener) {
            dListenerHolder.listener = listener;
        }
    }

    /**
     * Receives the DayItem list built by computeWeek when loadWeek completes.
     */
    public interface DurationListener {
        void onDurationsLoaded(ArrayList list);
    }
}
