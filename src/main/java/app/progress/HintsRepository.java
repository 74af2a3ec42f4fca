/*
 * Keeps the user's three hint counts (easy, smart, crown) in the hints table of the user database.
 * The first read of an empty table seeds it from RemoteConfigReader. addHints reads the current
 * totals through loadHints, writes the adjusted totals back, records the deltas in AppPreferences
 * and uploads them with UserSyncManager.
 */
package app.progress;

import achievements.RemoteConfigReader;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import app.database.LearningDatabase;
import app.database.UserDataDbHelper;
import app.sync.UserSyncManager;
import com.norvotix.utils.AppPreferences;

public class HintsRepository {
    public int[] loadHints(Context context) {
        // Slot 0 is easy, 1 is smart and 2 is crown. All three stay 0 when the context is null or
        // any exception is thrown.
        int[] results = new int[3];
        if (context != null) {
            Cursor cursor;
            try {
                LearningDatabase db = UserDataDbHelper.getUserInstance(context);
                cursor = db.query("Select easyHints, smartHints, crownHints from hints");
                if (cursor != null) {
                    if (cursor.getCount() > 0) {
                        cursor.moveToFirst();
                        while (!cursor.isAfterLast()) {
                            // Easy counts add up across rows, while smart and crown take the last
                            // row's values. For example, easy values 2 and 3 in two rows give 5;
                            // with a single row every slot is that row's value.
                            results[0] += cursor.getInt(0);
                            results[1] = cursor.getInt(1);
                            results[2] = cursor.getInt(2);
                            cursor.moveToNext();
                        }
                    } else {
                        // no row yet: store the initial hint counts
                        int[] newHints = new RemoteConfigReader().getNewUserHints(context);
                        ContentValues cv = new ContentValues();
                        cv.put("easyHints", newHints[0]);
                        cv.put("smartHints", newHints[1]);
                        cv.put("crownHints", 0);
                        db.insertRow("hints", null, cv);
                        try {
                            AppPreferences.addHintsTemp(context, 1, newHints[0]);
                            AppPreferences.addHintsTemp(context, 2, newHints[1]);
                            // The returned array is whatever getNewUserHints produced, so its
                            // length may differ from 3. The crown hint is stored as 0 but is not
                            // part of that array.
                            results = newHints;
                        } catch (Exception ex) {
                            // If a preference update throws, the seeded counts are still returned.
                            return newHints;
                        }
                    }
                    cursor.close();
                }
            } catch (Exception ex) {
            }
        }

        return results;
    }

    public void addHints(Context context, int easyCount, int smartCount) {
        if (context != null) {
            try {
                LearningDatabase db = UserDataDbHelper.getUserInstance(context);

                // With both deltas zero nothing is written or uploaded.
                if (easyCount != 0 || smartCount != 0) {
                    if (easyCount != 0) {
                        AppPreferences.addHintsTemp(context, 1, easyCount);
                    }

                    if (smartCount != 0) {
                        AppPreferences.addHintsTemp(context, 2, smartCount);
                    }

                    // On the first call this may insert the seed row, so the update below then
                    // finds a row to change.
                    int[] currentHints = loadHints(context);

                    ContentValues cv = new ContentValues();
                    cv.put("easyHints", currentHints[0] + easyCount);
                    cv.put("smartHints", currentHints[1] + smartCount);
                    // A freshly seeded table returns only easy and smart counts; its stored crown count is 0.
                    cv.put("crownHints", currentHints.length > 2 ? currentHints[2] : 0);

                    // Updates every row in the table. The insert runs only when no row existed to
                    // update.
                    if (db.updateRows("hints", cv, null, null) == 0) {
                        db.insertRow("hints", null, cv);
                    }

                    UserSyncManager userSyncManager = new UserSyncManager();
                    // Uploads the deltas, not the new totals. Exceptions anywhere in the method
                    // are swallowed.
                    userSyncManager.uploadHintCounts(context, easyCount, smartCount);
                }
            } catch (Exception e) {
            }
        }
    }
}
