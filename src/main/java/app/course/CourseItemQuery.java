/*
 * Reads course rows from the FavoritesDatabase singleton with raw SQL and turns them into Tile
 * objects. hasDefaultFavorite counts matching rows in the favorites table for the current user.
 * loadItems and loadPendingItems read a table named by the caller for one course; they differ in
 * which sync values they keep and in how typeID 1 rows are built. Each call opens its own cursor
 * and closes it before returning, and no state is shared, so the calls need no particular order.
 */
package app.course;

import android.content.Context;
import android.database.Cursor;

import com.norvotix.utils.AppPreferences;

import java.util.ArrayList;

import app.database.FavoritesDatabase;
import game.model.ItemProgress;
import game.model.Tile;

public abstract class CourseItemQuery {

    /**
     * True if the default favorites category exists (also when the query returns no cursor).
     */
    public boolean hasDefaultFavorite(Context context, int courseID) {
        boolean isExist = true;
        Cursor res = null;
        // The user key is the current user database name with every ".db" removed, e.g. "u17.db"
        // becomes "u17". It is quoted in the SQL, while courseID goes in as a bare number.
        String uid = AppPreferences.getCurrentUserDb(context).replace(".db","");
        FavoritesDatabase favoritesDatabase = FavoritesDatabase.getInstance(context);
        // A row of type 1 with orderID 0 marks the default, and more than one such row still
        // yields true.
        String query = "Select * from favorites where uid = '" + uid + "' and course = "
                + courseID + " and type = 1 and orderID = 0";
        res = favoritesDatabase.rawQuery(query);
        if (res != null) {
            // A cursor with no rows is the only case that gives false; the cursor is closed either
            // way.
            if (res.getCount() <= 0) {
                isExist = false;
            }
            res.close();
        }
        return isExist;
    }

    /**
     * The table name is concatenated straight into the SQL. Rows with sync 2 are
     * skipped.
     */
    public ArrayList loadItems(Context context, String tableName, int courseID){
        ArrayList result = new ArrayList();
        FavoritesDatabase favoritesDatabase = FavoritesDatabase.getInstance(context);
        // The CASE gives 1 for typeID 2 and 3 and NULL for any other typeID, which SQLite sorts
        // before 1. So typeID 1 rows come first, then types 2 and 3 mixed together, and each group
        // is ordered by orderID.
        Cursor resFavorites = favoritesDatabase.rawQuery("Select * from " + tableName + " where courseID = " + courseID +
                " and sync != 2" +
                " order by CASE typeID WHEN 2 THEN 1 WHEN 3 THEN 1 END, orderID");
        if (resFavorites != null) {
            // Checking the count first keeps moveToFirst off an empty cursor; a null or empty
            // cursor leaves the list empty.
            if (resFavorites.getCount() > 0) {
                resFavorites.moveToFirst();
                while (!resFavorites.isAfterLast()) {

                    // Progress comes from answered, lastAnswer, cycle and a long timestamp, and is
                    // attached to a Tile built from the remaining columns of the same row.
                    ItemProgress itemProgress = new ItemProgress(resFavorites.getInt(resFavorites.getColumnIndex("answered")),
                            resFavorites.getInt(resFavorites.getColumnIndex("lastAnswer")),
                            resFavorites.getInt(resFavorites.getColumnIndex("cycle")),
                            resFavorites.getLong(resFavorites.getColumnIndex("timestamp")));
                    Tile tile = new Tile(resFavorites.getInt(resFavorites.getColumnIndex("parentID")), resFavorites.getInt(resFavorites.getColumnIndex("itemID")),
                            resFavorites.getInt(resFavorites.getColumnIndex("typeID")), resFavorites.getInt(resFavorites.getColumnIndex("sync")),
                            resFavorites.getInt(resFavorites.getColumnIndex("orderID")), itemProgress, resFavorites.getInt(resFavorites.getColumnIndex("courseID")));

                    result.add(tile);
                    resFavorites.moveToNext();
                }
            }
            resFavorites.close();
        }
        return result;
    }

    /**
     * Runs the same query as loadItems but keeps rows whose sync is not 1. So a sync 2 row skipped
     * by loadItems appears here, a sync 1 row appears only there, and a sync 0 row appears in
     * both.
     */
    public ArrayList loadPendingItems(Context context, String tablefavorites, int courseID){
        ArrayList result = new ArrayList();
        FavoritesDatabase favoritesDatabase = FavoritesDatabase.getInstance(context);
        Cursor resFavorites = null;
        String query = "Select * from " + tablefavorites + " where courseID = " + courseID + " and sync != 1 " +
                "order by CASE typeID WHEN 2 THEN 1 WHEN 3 THEN 1 END, orderID";
        resFavorites = favoritesDatabase.rawQuery(query);
        if (resFavorites != null) {
            if (resFavorites.getCount() > 0) {
                resFavorites.moveToFirst();
                while (!resFavorites.isAfterLast()) {
                    // TypeID 1 rows become a Tile built with the name column, no ItemProgress and
                    // typeID fixed at 1; every other type is built as in loadItems.
                    if (resFavorites.getInt(resFavorites.getColumnIndex("typeID")) == 1) {
                        Tile tile = new Tile(resFavorites.getInt(resFavorites.getColumnIndex("parentID")), resFavorites.getInt(resFavorites.getColumnIndex("itemID")), 1, resFavorites.getString(resFavorites.getColumnIndex("name")),
                                resFavorites.getInt(resFavorites.getColumnIndex("sync")), resFavorites.getInt(resFavorites.getColumnIndex("orderID")), resFavorites.getInt(resFavorites.getColumnIndex("courseID")));
                        result.add(tile);
                    } else {
                        ItemProgress itemProgress = new ItemProgress(resFavorites.getInt(resFavorites.getColumnIndex("answered")),
                                resFavorites.getInt(resFavorites.getColumnIndex("lastAnswer")),
                                resFavorites.getInt(resFavorites.getColumnIndex("cycle")),
                                resFavorites.getLong(resFavorites.getColumnIndex("timestamp")));
                        Tile tile = new Tile(resFavorites.getInt(resFavorites.getColumnIndex("parentID")), resFavorites.getInt(resFavorites.getColumnIndex("itemID")),
                                resFavorites.getInt(resFavorites.getColumnIndex("typeID")), resFavorites.getInt(resFavorites.getColumnIndex("sync")),
                                resFavorites.getInt(resFavorites.getColumnIndex("orderID")), itemProgress, resFavorites.getInt(resFavorites.getColumnIndex("courseID")));

                        result.add(tile);
                    }
                    resFavorites.moveToNext();
                }
            }
            resFavorites.close();
        }
        return result;
    }

}
