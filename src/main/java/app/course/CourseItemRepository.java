/*
 * Keeps one course's favourites lists in a local SQLite store. A `favorites` table indexes each
 * list, and each list has its own table named "f_" plus a Firestore-generated id. In a list table,
 * rows with typeID 1 are groups and rows with typeID 2 or 3 are words and phrases, linked by
 * parentID and ordered by orderID. Most edits write rows, renumber siblings through
 * renumberAfterChange, mark the parent chain through markAncestorsUnsynced and start a SyncTask
 * for the table. Deletion is soft: rows get sync = 2 and the live-row queries skip them, while
 * changed rows get sync = 0. Review progress lives in the lastAnswer, cycle and timestamp columns;
 * recordAnswer advances it and computeProgress reads it.
 */
package app.course;

import achievements.RemoteConfigReader;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;

import app.data.SelectableItem;
import app.database.FavoritesDatabase;
import app.database.LearningDatabase;
import app.database.PhrasesDatabase;
import app.database.WordsDbHelper;
import app.games.model.GameSettings;
import app.resources.ResourceIds2;

import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;
import com.google.firebase.firestore.FirebaseFirestore;

import game.model.ItemProgress;
import game.model.Lesson;
import game.model.Phrase;
import game.model.Stage;
import game.model.Tile;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import com.android.volley.VolleyError;

import com.android.volley.toolbox.StringRequest;

/**
 * Most queries below filter by the courseId field; methods that take their own course argument use
 * that argument instead.
 */
public class CourseItemRepository extends CourseItemQuery {

    /**
     * Used in most WHERE clauses; upsertGroup, renumberGroups, renumberLeaves, upsertLeaf and
     * loadCourseItems take a course id parameter that shadows this field.
     */
    public int courseId;
    /**
     * Read once in the constructor; canAddGroup, canAddItem and canAddLeaf compare counts against
     * its paddingTop, spacing, paddingBottom and timeLimitMs fields.
     */
    public GameSettings limits;
    public Context context;

    /**
     * Filled lazily by getListenerHolder; moveItemsToParent reads the field directly and skips
     * notification while it is null.
     */
    public ListenerHolder listenerHolder;

    /**
     * Called by moveItemsToParent after the moved rows are saved, renumbered and a sync is
     * started.
     */
    public interface ChangeListener {
        void onChanged();
    }

    /** Holds the listener that is told when items were moved. */
    public static class ListenerHolder {
        /**
         * May stay null; moveItemsToParent checks it before calling.
         */
        public ChangeListener listener;
    }

    public CourseItemRepository(Context context, int course) {
        this.context = context;
        this.courseId = course;

        // Limits are fetched only here, so a later change in the remote settings is not seen by
        // this instance unless limits is reassigned.
        RemoteConfigReader remoteConfigReader = new RemoteConfigReader();
        limits = remoteConfigReader.getGameSettings(context);
    }

    public final ListenerHolder getListenerHolder() {
        // Creates the holder on first use and returns the same instance afterwards.
        if (listenerHolder == null) {
            listenerHolder = new ListenerHolder();
        }

        return listenerHolder;
    }

    public void setChangeListener(ChangeListener listener) {
        // Replaces any earlier listener; passing null turns notification off.
        getListenerHolder().listener = listener;
    }

    /**
     * Creates a new favourites list: it takes a fresh id, creates table "f_<id>", adds an index
     * row to favorites and, for type 1, seeds a root group. Only types other than 2 are checked
     * against hasDefaultFavorite, and they return null when a default list already exists. Type 1
     * is therefore made at most once per course, while type 2 lists can be made again and again.
     * The returned Phrase carries the table name and the order given to the list.
     */
    public Phrase createFavoriteGroup(int typeId) {
        if (typeId != 2) {
            if (hasDefaultFavorite(context, courseId)) return null;
        }

        FirebaseFirestore firestore = FirebaseFirestore.getInstance();
        FavoritesDatabase db = FavoritesDatabase.getInstance(context);

        // The owner column is the current user's database file name without its ".db" suffix.
        String uid = AppPreferences.getCurrentUserDb(context).replace(".db", "");
        // document() with no path only generates a random id on the client; nothing is written to
        // Firestore, and the id becomes both the fid and part of the table name.
        String key = firestore.collection("app").document("c_v" + 1).collection("f").document().getId();
        String tableName = "f_" + key;

        if (typeId == 1) {
            // Runs before the table exists; it stores, under the new table name, the ids that
            // AppUtils.buildItemList returns and flags the list as changed in preferences.
            markOrderForSync(tableName);
        }

        // Type 1 lists always take order 0; other types take one past the user's highest order for
        // the course, e.g. existing orders 0 and 1 give 2.
        int count = typeId == 1 ? 0 : nextOwnFavoriteOrder();

        db.createTableIfMissing(tableName);


        ContentValues values = new ContentValues();
        values.put("uid", uid);
        values.put("course", courseId);
        values.put("fid", key);
        values.put("type", typeId);
        values.put("orderID", count);
        // The index row is inserted after createTableIfMissing, so the table is already there once
        // the list is listed.
        db.insertRow("favorites", null, values);

        // add default first group
        if (typeId == 1) {
            // The root group uses parent 0 and itemID 1, the key that loadRootItem reads.
            // findFreeItemId never hands out id 1 again while this group exists.
            upsertGroup(tableName, courseId, 0, 1, context.getResources().getString(ResourceIds2.favoritesGroupName), 0, 0);
        }

        // addItem reads getText() as the new table name and getCount() as the order.
        return new Phrase(tableName, typeId, count);
    }

    /**
     * Returns the direct children of parentID and, for each child group, that group's own children
     * and its progress from computeProgress. Grandchild groups get neither children nor progress,
     * so each call expands only two levels. With a null table, parentID 0 yields one placeholder
     * root group (itemID 1, zero progress, no children), and any other parentID yields an empty
     * list.
     */
    public ArrayList loadChildren(String tableName, int parentID) {
        ArrayList lessons = new ArrayList();

        FavoritesDatabase db = FavoritesDatabase.getInstance(context);

        if (tableName != null) {
            // The list's position is read once and copied into every Lesson built below.
            Phrase favorite = AppUtils.loadFavorite(context, tableName);
            // The CASE gives groups NULL and words and phrases 1. SQLite sorts NULL first in
            // ascending order, so groups come before leaves, each part sorted by orderID. Rows
            // with sync 2 are left out.
            Cursor cursor = db.rawQuery("Select * from " + tableName + " where courseID = " + courseId + " and parentID = " + parentID +
                    " and sync != 2 order by CASE typeID WHEN 2 THEN 1 WHEN 3 THEN 1 END, orderID");

            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    while (!cursor.isAfterLast()) {

                        int itemID = cursor.getInt(cursor.getColumnIndex("itemID"));
                        int typeID = cursor.getInt(cursor.getColumnIndex("typeID"));
                        String name = cursor.getString(cursor.getColumnIndex("name"));
                        int order = cursor.getInt(cursor.getColumnIndex("orderID"));
                        if (typeID == 1) {
                            float[] progress = computeProgress(tableName, itemID);
                            ArrayList<Lesson> children = new ArrayList<>();
                            // Same query and ordering as the outer one, run once per child group;
                            // the inner cursor is closed before the outer loop moves on.
                            Cursor cursor2 = db.rawQuery("Select * from " + tableName + " where courseID = " + courseId + " and parentID = " + itemID +
                                    " and sync != 2 order by CASE typeID WHEN 2 THEN 1 WHEN 3 THEN 1 END, orderID");
                            if (cursor2 != null) {
                                if (cursor2.getCount() > 0) {
                                    cursor2.moveToFirst();
                                    while (!cursor2.isAfterLast()) {
                                        int itemID2 = cursor2.getInt(cursor2.getColumnIndex("itemID"));
                                        int typeID2 = cursor2.getInt(cursor2.getColumnIndex("typeID"));
                                        String name2 = cursor2.getString(cursor2.getColumnIndex("name"));
                                        int order2 = cursor2.getInt(cursor2.getColumnIndex("orderID"));

                                        // A nested group becomes a bare Lesson without progress or
                                        // children.
                                        if (typeID2 == 1) {
                                            children.add(new Lesson(tableName, favorite.getPosition(), typeID2, itemID2, name2, order2));
                                        } else {
                                            int lastAnswered = cursor2.getInt(cursor2.getColumnIndex("lastAnswer"));
                                            int cycle = cursor2.getInt(cursor2.getColumnIndex("cycle"));
                                            int timestamp = cursor2.getInt(cursor2.getColumnIndex("timestamp"));

                                            // Only typeID 2 reads word tables; every other leaf
                                            // type reads phrase tables.
                                            int tbl = typeID2 == 2 ? 2 : 3;
                                            String[] values = loadTranslatedPair(context, tbl, courseId, AppUtils.getLanguageId(context), itemID2);

                                            // Either text may be null when loadTranslatedPair
                                            // finds no matching translation row.
                                            children.add(new Lesson(tableName, favorite.getPosition(), typeID2, itemID2, values[0], values[1], order2, lastAnswered, cycle, timestamp));
                                        }
                                        cursor2.moveToNext();
                                    }
                                }
                                cursor2.close();
                            }

                            lessons.add(new Lesson(tableName, favorite.getPosition(), typeID, itemID, name, progress, order, children));
                        } else {
                            int lastAnswered = cursor.getInt(cursor.getColumnIndex("lastAnswer"));
                            int cycle = cursor.getInt(cursor.getColumnIndex("cycle"));
                            int timestamp = cursor.getInt(cursor.getColumnIndex("timestamp"));

                            int tbl = typeID == 2 ? 2 : 3;
                            String[] values = loadTranslatedPair(context, tbl, courseId, AppUtils.getLanguageId(context), itemID);

                            // A top-level leaf is built the same way as a nested one, with the two
                            // texts, its order and the lastAnswer, cycle and timestamp columns.
                            lessons.add(new Lesson(tableName, favorite.getPosition(), typeID, itemID, values[0], values[1], order, lastAnswered, cycle, timestamp));
                        } // else leaf
                        cursor.moveToNext();
                    }
                } // cursor 1 > 0
                cursor.close();
            } // cursor 1
        } else {
            // root create fake root_group
            if (parentID == 0){
                // Both progress values are 0 because the placeholder has no rows behind it.
                float[] progress = new float[2];
                lessons.add(new Lesson(null, 1, 1, 1,
                        context.getResources().getString(ResourceIds2.favoritesGroupName), progress, 0, new ArrayList()));
            }
        }

        return lessons;
    }

    /**
     * Loads the top level of the list named by AppUtils.getSelectedLanguage and treats the first
     * entry as the root group. Because groups sort before leaves, that entry is a group whenever
     * one exists at the top level. It returns the second value of each highlight cell whose first
     * value equals itemId, e.g. cells {5, 12} and {5, 14} with itemId 5 give [12, 14]. The result
     * is empty when no list is selected or the list has no top-level rows.
     */
    public ArrayList findLinkedItemIds(int itemId) {
        ArrayList idsToHighlight = new ArrayList<>();
        String frCourseName = AppUtils.getSelectedLanguage(context);
        
        if(frCourseName != null) {
            ArrayList lessons = loadChildren(frCourseName, 0);
            if (!lessons.isEmpty()) {
                Lesson rootGroup = (Lesson) lessons.get(0);
                ArrayList<int[]> highlightCells = rootGroup.getHighlightCells(context);

                for (int i[] : highlightCells) {
                    if (i[0] == itemId) {
                        idsToHighlight.add(i[1]);
                    }
                }
            }
        }
        
        return idsToHighlight;
    }

    public Lesson addItem(String tableName, int parentItem, String name) {
        int order;

        // get next order from db
        if (parentItem == 0) {
            // Parent 0 means a new top-level list: a fresh type 2 table is created, and the passed
            // table name is replaced by it.
            Phrase fav = createFavoriteGroup(2);
            if (fav != null) {
                // The new group takes the list's index order, from nextOwnFavoriteOrder, as its
                // own order.
                order = fav.getCount();
                tableName = fav.getText();
                markOrderForSync(tableName);
            } else {
                // With a null result the passed table is kept and the group gets order 0.
                order = 0;
            }
        } else {
            // One past the highest group order under the parent. For example, orders 1, 2 and 3
            // give 4; with no groups MAX yields NULL, which the cursor reads as 0, so the result
            // is 1.
            order = nextGroupOrder(tableName, parentItem);
        }

        // add new group with the following fields, (parentID, itemID, courseID, typeID, name, order, sync)
        int newItemId = findFreeItemId(tableName, courseId, parentItem);
        Lesson lesson = upsertGroup(tableName, courseId, parentItem, newItemId, name, order, 0);

        // The new row already has sync 0, so only the parent and the groups above it need marking.
        markAncestorsUnsynced(tableName, parentItem);
        new SyncTask(context).executeFor(tableName);
        return lesson;
    }

    /**
     * This call passes getTitle() as the table, getKind() as the item id and getStage() as the
     * type. A nested group's subtree is soft-deleted with it.
     */
    public void deleteItem(int parentItemId, Lesson lesson) {
        // mark the current group and all it's children eg. groups, word and phrases as deleted, sync = 2
        softDeleteItem(lesson.getTitle(), parentItemId, lesson.getKind(), lesson.getStage(), lesson.getUnit());

        // update the order for remaining items
        renumberAfterChange(lesson.getTitle(), courseId, parentItemId, lesson.getStage());

        // mark sync old for parents
        markAncestorsUnsynced(lesson.getTitle(), parentItemId);

        // sync task changed
        new SyncTask(context).executeFor(lesson.getTitle());

        // When getStage() is 1, getKind() is 1 and getUnit() is not 1, the whole list is also
        // removed through SyncTask.removeFavorite after its table is synced.
        if (lesson.getStage() == 1 && lesson.getUnit() != 1 && lesson.getKind() == 1) {
            new SyncTask(context).removeFavorite(lesson.getTitle());
        }
    }

    /**
     * Each lesson is written under the new parent with its current order and progress, then its
     * row under the old parent is soft-deleted. Both parents are renumbered with type 0, which
     * covers groups and leaves, and both ancestor chains are marked. Only after the sync has
     * started is the listener told.
     */
    public void moveItemsToParent(String tableName, ArrayList<Lesson> lessons, int oldParent, int newParent) {
        for (Lesson lesson : lessons) {
            // save the item under the new parent
            saveItem(tableName, courseId, newParent, lesson);

            // mark the row under the old parent as deleted, sync = 2
            softDeleteRow(tableName, oldParent, lesson.getKind(), lesson.getStage());
        }

        // update the order for remaining items
        renumberAfterChange(tableName, courseId, oldParent, 0);
        renumberAfterChange(tableName, courseId, newParent, 0);

        // mark sync old for parents
        markAncestorsUnsynced(tableName, oldParent);
        markAncestorsUnsynced(tableName, newParent);

        // sync task changed
        new SyncTask(context).executeFor(tableName);

        // The holder is read directly rather than through getListenerHolder, so no holder is
        // created here.
        if (listenerHolder != null && listenerHolder.listener != null) {
            listenerHolder.listener.onChanged();
        }
    }

    /**
     * Writes the lesson under parentItem, using getKind() as the item id and getStage() as the
     * type. A group keeps only its name (getSubtitle()) and order. A leaf also carries
     * getWordCount() as lastAnswer, getDifficulty() as cycle and its timestamp. Both kinds are
     * saved with sync 0, and then the siblings of the same type are renumbered.
     */
    public final void saveItem(String tableName, int courseID, int parentItem, Lesson lesson) {
        if (lesson.getStage() == 1) {
            upsertGroup(tableName, courseID, parentItem, lesson.getKind(), lesson.getSubtitle(), lesson.getOrder(), 0);
            // update the order for the parent's items
            renumberAfterChange(tableName, courseID, parentItem, lesson.getStage());
        } else {
            upsertLeaf(tableName, courseID, parentItem, lesson.getKind(), lesson.getStage(),
                    lesson.getOrder(), lesson.getWordCount(), lesson.getDifficulty(), lesson.getTimestamp(), 0);
            // update the order for the parent's items
            renumberAfterChange(tableName, courseID, parentItem, lesson.getStage());
        }
    }

    /**
     * In one transaction, each tile is first tried as an UPDATE of a live row keyed by itemID,
     * parentID, courseID and typeID. Tiles that match no row are inserted afterwards, so rerunning
     * a batch updates rows instead of duplicating them. The table comes from stage.getName() and
     * the course from stage.getLevel().
     */
    public void saveBatch(Stage stage) {
        SQLiteDatabase db = FavoritesDatabase.getInstance(context).getWritableDatabase();
        try {
            // Deleted rows (sync 2) never match, so a tile whose only row is soft-deleted is
            // inserted as a new live row.
            SQLiteStatement updateStatement = db.compileStatement("UPDATE " + stage.getName() +
                    " SET name =?, orderID =?, lastAnswer =?, cycle =?, timestamp =?, sync =? " +
                    "WHERE itemID =? AND parentID =? AND courseID =? AND typeID =? AND sync != 2"
            );

            db.beginTransaction();
            ArrayList<Stage.Rules> newElements = new ArrayList<>();

            for (Stage.Rules tile : (ArrayList<Stage.Rules>) stage.getTiles()) {
                updateStatement.clearBindings();

                // Values map as follows: name is always empty, getGroups() is orderID, getDelay()
                // is lastAnswer, getHintCount() is cycle, getStartTime() is timestamp and
                // getEndTime() is sync.
                updateStatement.bindString(1, "");
                updateStatement.bindLong(2, tile.getGroups());
                updateStatement.bindLong(3, tile.getDelay());
                updateStatement.bindLong(4, tile.getHintCount());
                updateStatement.bindLong(5, tile.getStartTime());
                updateStatement.bindLong(6, tile.getEndTime());

                //where
                updateStatement.bindLong(7, tile.getColumns());
                updateStatement.bindLong(8, tile.getRows());
                updateStatement.bindLong(9, stage.getLevel());
                updateStatement.bindLong(10, tile.getPairs());

                // The count of changed rows is 0 only when no live row has this key, which marks
                // the tile for insertion.
                int rowsUpdated = updateStatement.executeUpdateDelete();
                if (rowsUpdated == 0) {
                    newElements.add(tile);
                }
            } // end loop check update
            updateStatement.close();

            if (!newElements.isEmpty()) {
                SQLiteStatement insertStatement = db.compileStatement(
                        "INSERT INTO " + stage.getName() +
                                " (itemID, parentID, courseID, typeID, name, orderID, lastAnswer, cycle, timestamp, sync)" +
                                " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?) "
                );

                for (Stage.Rules tile : newElements) {
                    insertStatement.clearBindings();

                    // The insert binds the same getters to the same columns as the update above.
                    insertStatement.bindLong(1, tile.getColumns());
                    insertStatement.bindLong(2, tile.getRows());
                    insertStatement.bindLong(3, stage.getLevel());
                    insertStatement.bindLong(4, tile.getPairs());
                    insertStatement.bindString(5, "");
                    insertStatement.bindLong(6, tile.getGroups());
                    insertStatement.bindLong(7, tile.getDelay());
                    insertStatement.bindLong(8, tile.getHintCount());
                    insertStatement.bindLong(9, tile.getStartTime());
                    insertStatement.bindLong(10, tile.getEndTime());

                    insertStatement.executeInsert();
                }
                insertStatement.close();
            }

            // Reached only when every statement succeeded. Any exception skips it, and
            // endTransaction then rolls back the whole batch; no exception reaches the caller.
            db.setTransactionSuccessful();

        } catch (Exception e) {
            // the open transaction is ended without success below
        } finally {
            // If compileStatement fails before beginTransaction, no transaction is open, so this
            // check prevents an endTransaction call without a matching begin.
            if (db.inTransaction()) {
                db.endTransaction();
            }
        }
    }

    /**
     * Counts the lists whose position is 3 and allows another while that count is below
     * limits.paddingTop, e.g. 5 such lists with paddingTop 5 gives false.
     */
    public boolean canAddGroup() {
        ArrayList<Phrase> favoriteGroups = AppUtils.getFavorites(context);
        int rootGroups = 0;

        for (Phrase phrase : favoriteGroups) {
            if (phrase.getPosition() == 3) {
                rootGroups++;
            }
        }

        return rootGroups < limits.paddingTop;
    }

    /**
     * At parent 0 this counts the lists whose position is not 3 against limits.spacing. Under a
     * group it counts that group's direct child groups against limits.paddingBottom; deeper groups
     * are not counted.
     */
    public boolean canAddItem(String frCourse, int parentItem) {
        if (parentItem == 0) {
            ArrayList<Phrase> favoriteGroups = AppUtils.getFavorites(context);
            int rootGroups = 0;
            for (Phrase phrase : favoriteGroups) {
                if (phrase.getPosition() != 3) {
                    rootGroups++;
                }
            }

            return rootGroups < limits.spacing;
        } else {
            int groups = countSubGroups(frCourse, parentItem);
            return groups < limits.paddingBottom;
        }
    }

    /**
     * Only direct word and phrase children are counted. A null table name always gives false.
     */
    public boolean canAddLeaf(String frCourse, int parentItem) {
        int count = countLeaves(frCourse, parentItem);
        return frCourse != null && count < limits.timeLimitMs;
    }

    /**
     * The new name is written with sync 0 to the table from lesson.getTitle(), keyed by getKind()
     * as the item id and getStage() as the type, while the ancestor marks and the sync use
     * tableName. No renumbering is needed because the order does not change.
     */
    public void renameItem(String tableName, int parentId, Lesson lesson) {
        FavoritesDatabase db = FavoritesDatabase.getInstance(context);

        ContentValues values = new ContentValues();
        values.put("name", lesson.getSubtitle());
        values.put("sync", 0);

        db.updateRows(lesson.getTitle(), values, "courseID = ? and parentID = ? and itemID = ? and typeID = ? and sync != 2"
                , new String[]{String.valueOf(courseId), String.valueOf(parentId), String.valueOf(lesson.getKind())
                        , String.valueOf(lesson.getStage())});

        markAncestorsUnsynced(tableName, parentId);

        new SyncTask(context).executeFor(tableName);
    }

    /**
     * Inserts the group row or updates it when it already exists.
     */
    public Lesson upsertGroup(String frCourseName, int courseId
            , int parentId, int itemId, String name, int order, int sync) {
        // The existing javadoc covers the upsert. Here, existence is checked only among live group
        // rows with the same course, parent and itemID, so re-adding a soft-deleted group inserts
        // a new row beside the deleted one. The Lesson returned is built with order 0, whatever
        // order was written.
        FavoritesDatabase db = FavoritesDatabase.getInstance(context);

        Phrase phrase = AppUtils.loadFavorite(context, frCourseName);

        ContentValues values = new ContentValues();
        values.put("itemID", itemId);
        values.put("parentID", parentId);
        values.put("courseID", courseId);
        values.put("typeID", 1);
        values.put("name", name);
        values.put("orderID", order);
        values.put("sync", sync);

        // check if exits in db
        boolean exists = false;
        // typeID is fixed to 1 both here and in the written values, so this method only ever
        // writes group rows.
        Cursor cursor = db.rawQuery("Select * from " + frCourseName + " where courseID = " + courseId
                + " and parentID = " + parentId + " and itemID = " + itemId + " and typeID = 1 and sync != 2");

        if (cursor != null) {
            exists = cursor.getCount() > 0;
            cursor.close();
        }

        // modify
        if (exists) {
            db.updateRows(frCourseName, values, "courseID = ? and parentID = ? and itemID = ? and typeID = 1 and sync != 2"
                    , new String[]{String.valueOf(courseId), String.valueOf(parentId), String.valueOf(itemId)});
        } else {
            // new
            db.insertRow(frCourseName, null, values);
        }

        return new Lesson(frCourseName, phrase.getPosition(), 1, itemId, name, 0);
    }

    /**
     * A list counts as a favourite when the index has a row with the same owner, course and fid.
     */
    public boolean isFavorite(String uid, int course, String fid) {
        boolean isFavorite = false;

        FavoritesDatabase db = FavoritesDatabase.getInstance(context);

        Cursor cursor = db.rawQuery("Select fid from favorites where uid = '" + uid + "' and course = " + course
                + " and fid = '" + fid + "'");
        if (cursor != null) {
            isFavorite = cursor.getCount() > 0;
            cursor.close();
        }

        return isFavorite;
    }

    /**
     * Inserts an index row only when none exists yet for this owner, course and fid, so repeated
     * calls for the same fid add nothing. The course argument shadows the field.
     */
    public void addFavorite(String fid, int courseId, int typeId, int orderId) {
        String uid = AppPreferences.getCurrentUserDb(context).replace(".db", "");
        FavoritesDatabase db = FavoritesDatabase.getInstance(context);

        Cursor cursor = db.rawQuery("Select * from favorites where uid = '" + uid + "' and course = " + courseId
                + " and fid = '" + fid + "'");
        if (cursor != null) {
            if (cursor.getCount() <= 0){
                ContentValues values = new ContentValues();
                values.put("uid", uid);
                values.put("course", courseId);
                values.put("fid", fid);
                values.put("type", typeId);
                values.put("orderID", orderId);
                db.insertRow("favorites", null, values);
            }
            cursor.close();
        }
    }

    /**
     * Reads the root group (parent 0, itemID 1) of the table resolved by AppUtils.getFavoriteKey,
     * with its progress columns attached, and returns null when it is absent. The query has no
     * sync filter, so a soft-deleted root row is still returned.
     */
    public Tile loadRootItem(int courseId, String code) {
        FavoritesDatabase db = FavoritesDatabase.getInstance(context);

        Tile tile = null;
        Cursor cursor = db.rawQuery("Select * from " + AppUtils.getFavoriteKey(context, code)
                + " where parentID = 0 and itemID = 1 and courseID = " + courseId);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();

                ItemProgress progress = new ItemProgress(cursor.getInt(cursor.getColumnIndex("answered")),
                        cursor.getInt(cursor.getColumnIndex("lastAnswer")),
                        cursor.getInt(cursor.getColumnIndex("cycle")),
                        cursor.getLong(cursor.getColumnIndex("timestamp")));

                tile = new Tile(cursor.getInt(cursor.getColumnIndex("parentID")),
                        cursor.getInt(cursor.getColumnIndex("itemID")),
                        cursor.getInt(cursor.getColumnIndex("typeID")),
                        cursor.getString(cursor.getColumnIndex("name")),
                        cursor.getInt(cursor.getColumnIndex("sync")),
                        cursor.getInt(cursor.getColumnIndex("orderID")),
                        cursor.getInt(cursor.getColumnIndex("courseID")));

                tile.setProgress(progress);
            } // did not find it
            cursor.close();
        }

        return tile;
    }

    /**
     * Builds the deep-link JSON (key "favid" with the code, title, a description with the root
     * group's label and the course title, and an image) and sends it as a POST. Volley's method 1
     * is POST. The target is the "services.server.url" system property, with a local default, plus
     * the deep-link path. Success goes to shareLink and failure to onVolleyError.
     */
    public void shareFavorite(String code) {
        Tile root = loadRootItem(courseId, code);
        String name = AppUtils.getLanguageTitleSafe(context, courseId);
        JSONObject object = AppUtils.buildDeepLinkJson(context, "favid", code
                , context.getResources().getString(ResourceIds2.deepLinkTitle)
                , context.getResources().getString(ResourceIds2.deepLinkDescription, (root != null ? root.getLabel() : ""), name)
                , "https://static.app.example/app/resources/share.png");

        StringRequest request = new StringRequest(1
                , System.getProperty("services.server.url", "http://localhost:8081") + "/deeplink/api/v1"
                , response -> shareLink(root, name, response)
                , error -> onVolleyError(error)
        ) {
            // The body is the JSON text in UTF-8; the header below declares it as JSON.
            @Override
            public byte[] getBody() {
                try {
                    return object.toString().getBytes(StandardCharsets.UTF_8);

                } catch (Exception ignore) {
                    return null;
                }
            }

            @Override
            public Map getHeaders() {
                Map params = new HashMap();
                params.put("Content-Type", "application/json");

                return params;
            }
        };
        AppUtils.requestQueue(context).add(request);
    }

    /**
     * Errors are dropped, so a failed request shows nothing to the user.
     */
    public static void onVolleyError(VolleyError error) {
        // ignore
    }

    /**
     * Acts only on a response whose "code" is 1. It builds a plain-text send intent with the
     * subject and a message made from the root label, the course title and the returned "url",
     * then opens a chooser. Any other code does nothing, and so does a parse failure or a missing
     * field, because the catch block ends the method.
     */
    public final void shareLink(Tile root, String name, String response) {
        try {
            JSONObject object = new JSONObject(response);
            int code = object.getInt("code");

            if (code == 1) {
                Uri fancyUri = Uri.parse(object.getString("url"));
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");

                String title = context.getResources().getString(ResourceIds2.shareSubject);
                String text = context.getResources().getString(ResourceIds2.shareMessage, (root != null ? root.getLabel() : ""), name, fancyUri.toString());

                sendIntent.putExtra(Intent.EXTRA_SUBJECT, title);
                sendIntent.putExtra(Intent.EXTRA_TEXT, text);

                context.startActivity(Intent.createChooser(sendIntent, context.getResources().getString(ResourceIds2.shareChooserTitle)));
            }
        } catch (Exception ignore) {
            // no link
        }
    }

    public void removeVocabularyItem(int typeId, int itemID) {
        // Any type other than 2 is treated as a phrase (3). Every live copy of the item, under any
        // parent in the current list, is removed.
        deleteItemsByItemId(AppUtils.getFavoriteKey(context, null), itemID, typeId != 2 ? 3 : 2);
    }

    /**
     * Soft-deletes every live row of this item and type, whatever its parent, renumbers the leaves
     * under each affected parent and marks each parent chain; one sync runs at the end, and only
     * if a row was found. For example, item 42 under groups 1 and 7 gets both rows marked sync 2,
     * and groups 1 and 7 are renumbered.
     */
    public void deleteItemsByItemId(String tableName, int itemId, int typeId) {
        FavoritesDatabase db = FavoritesDatabase.getInstance(context);

        ArrayList<Integer> parentIds = new ArrayList<>();

        // check in db
        Cursor cursor = db.rawQuery("Select parentID from " + tableName + " where courseID = " + courseId +
                " and itemID = " + itemId + " and typeID = " + typeId + " and sync != 2");
        if (cursor != null) {
            if(cursor.getCount() > 0) {
                cursor.moveToFirst();

                while (!cursor.isAfterLast()) {
                    parentIds.add(cursor.getInt(0));
                    cursor.moveToNext();
                }
            }
            cursor.close();
        }

        if (!parentIds.isEmpty()) {
            for (int i : parentIds) {
                softDeleteRow(tableName, i, itemId, typeId);
                // update order for remaining items
                renumberAfterChange(tableName, courseId, i, typeId);

                // mark sync old for parents
                markAncestorsUnsynced(tableName, i);
            }

            // sync task changed
            new SyncTask(context).executeFor(tableName);
        }
    }

    public void addVocabularyItem(int typeId, int itemId) {
        // add new Item from Vocabulary, add game to root group with parent item 1
        insertVocabularyItem(AppUtils.getFavoriteKey(context, null), itemId, typeId != 2 ? 3 : 2);
    }

    public final void insertVocabularyItem(String tableName, int itemId, int typeId) {
        // The new item goes after the last word or phrase under group 1, e.g. leaves ordered up to
        // 4 give 5.
        int order = nextLeafOrder(tableName, 1);
        // If the item is already live under group 1, this update overwrites it and resets
        // lastAnswer, cycle and timestamp to 0.
        upsertLeaf(tableName, courseId, 1, itemId, typeId, order, 0, 0, 0L, 0);
        renumberAfterChange(tableName, courseId, 1, typeId);
        markAncestorsUnsynced(tableName, 1);
        new SyncTask(context).executeFor(tableName);
    }

    public void addItemsBatch(String tableName, int parentItem, int typeId, ArrayList<Integer> allIds) {
        // A null or empty id list leaves the table untouched and starts no sync.
        if (allIds != null && !allIds.isEmpty()) {
            // prepare order start number
            int order = nextLeafOrder(tableName, parentItem);

            ArrayList<Stage.Rules> tiles = new ArrayList<>();
            for (int i : allIds) {
                // Arguments line up with the column meanings used by saveBatch: the constructor
                // takes rows (parentID) first, so parentItem goes to rows and the item id to
                // columns (itemID).
                tiles.add(new Stage.Rules(parentItem, i, typeId, order, 0, 0, 0, 0));
                order++;
            }
            // saveBatch writes all tiles in one transaction, updating live rows that already exist
            // instead of adding duplicates.
            saveBatch(new Stage(tableName, courseId, tiles));
            // Renumbering closes any gaps that an update of an existing row may have left in the
            // leaf order.
            renumberAfterChange(tableName, courseId, parentItem, typeId);

            // mark sync old for parents
            markAncestorsUnsynced(tableName, parentItem);

            // sync task changed
            new SyncTask(context).executeFor(tableName);
        }
    }

    /**
     * Each item's row is written with the order its Lesson already carries, so both Lessons must
     * hold their new orders; nothing is swapped here. Both rows are looked up in the table from
     * obtainedItem.getTitle(), and no renumbering runs afterwards.
     */
    public void reorderItems(int parentId, Lesson obtainedItem, Lesson droppedItem) {
        String frCourse = obtainedItem.getTitle();
        FavoritesDatabase db = FavoritesDatabase.getInstance(context);

        ContentValues values = new ContentValues();
        values.put("orderID", obtainedItem.getOrder());
        values.put("sync", 0);

        db.updateRows(frCourse, values, "courseID = ? and parentID = ? and itemID = ? and typeID = ? and sync != 2"
                , new String[]{String.valueOf(courseId), String.valueOf(parentId), String.valueOf(obtainedItem.getKind())
                        , String.valueOf(obtainedItem.getStage())});

        values.clear();
        values.put("orderID", droppedItem.getOrder());
        values.put("sync", 0);

        db.updateRows(frCourse, values, "courseID = ? and parentID = ? and itemID = ? and typeID = ? and sync != 2"
                , new String[]{String.valueOf(courseId), String.valueOf(parentId), String.valueOf(droppedItem.getKind())
                        , String.valueOf(droppedItem.getStage())});

        // mark sync old for parents
        markAncestorsUnsynced(frCourse, parentId);

        // sync task changed
        new SyncTask(context).executeFor(frCourse);
    }

    /**
     * Loads all live rows of the course and flattens everything below parentId, at any depth, into
     * {type, itemId, lastAnswer} entries.
     */
    public ArrayList getOrderArrays(String tableName, int parentId) {
        ArrayList<Tile> allTiles = loadCourseItems(tableName, courseId);
        return buildOrderArrays(allTiles, parentId);
    }

    /**
     * A wrong answer sets answered to 1 and lastAnswer to 0, and leaves cycle and timestamp alone.
     * A correct answer also advances the cycle through advanceCycle. This method marks the
     * ancestors but starts no SyncTask.
     */
    public void recordAnswer(String tableName, int typeId, int parentId, int itemId, boolean result) {
        FavoritesDatabase db = FavoritesDatabase.getInstance(context);

        ContentValues values = new ContentValues();

        if(result) {
            // This lookup matches the same row that is updated below.
            Cursor answerCursor = null;
            try {
                // If the lookup throws, the cursor stays null and the answer is handled as a first
                // correct answer: cycle 1 with the current time.
                answerCursor = db.database.rawQuery("Select * from " + tableName + " where courseID = ? and parentID = ? and itemID = ? and typeID = ? and sync != 2",
                        new String[]{String.valueOf(courseId), String.valueOf(parentId), String.valueOf(itemId), String.valueOf(typeId != 2 ? 3 : 2)});
            } catch (Exception ignored) {
            }

            int cycle = 1;
            long timestamp = AppUtils.getTrueTimeMillis();
            if (answerCursor != null) {
                if (answerCursor.getCount() > 0) {
                    answerCursor.moveToFirst();

                    int lastCycle = answerCursor.getInt(answerCursor.getColumnIndex("cycle"));
                    long lastTimestamp = answerCursor.getLong(answerCursor.getColumnIndex("timestamp"));

                    // The timestamp moves to now only when the cycle advances; otherwise the old
                    // one is kept, so the interval keeps counting from the last advance. For
                    // example, cycle 1 set 3 days ago stays 1 with its old time, while after 8
                    // days it becomes 2 with the current time.
                    cycle = advanceCycle(lastCycle, lastTimestamp);
                    if (cycle <= lastCycle) {
                        timestamp = lastTimestamp;
                    }
                }
                answerCursor.close();
            }

            values.put("cycle", cycle);
            values.put("timestamp", timestamp);
        }
        values.put("answered", 1);
        values.put("lastAnswer", result ? 1 : 0);
        values.put("sync", 0);

        // Soft-deleted copies of the item are left untouched.
        db.updateRows(tableName, values, "courseID = ? and parentID = ? and itemID = ? and typeID = ? and sync != 2",
                new String[]{String.valueOf(courseId), String.valueOf(parentId), String.valueOf(itemId),
                String.valueOf(typeId != 2 ? 3 : 2)});

        // mark sync old for parents
        markAncestorsUnsynced(tableName, parentId);
    }

    /**
     * Uses the context argument and the active course from AppUtils rather than the fields. It
     * returns true when a live row of this item and type exists under any parent of the current
     * list, and false when no list key is available.
     */
    public boolean existsInCourse(Context context, int typeId, int itemId) {

        boolean found = false;
        String code = AppUtils.getFavoriteKey(context, null);

        if (code != null) {
            int courseId = AppUtils.getActiveCourseId(context);
            int tableID = typeId == 2 ? 2 : 3;

            FavoritesDatabase db = FavoritesDatabase.getInstance(context);
            Cursor cursor = db.rawQuery("Select * from " + code + " where courseID = " + courseId + " and typeID = " + tableID
                    + " and itemID = " + itemId + " and sync != 2");
            if (cursor != null) {
                found = cursor.getCount() > 0;
                cursor.close();
            }
        }
        return found;
    }

    public void markOrderForSync(String tableName) {
        // remember the ids of all items
        ArrayList<SelectableItem> groups = AppUtils.buildItemList(context, tableName, 2);
        ArrayList<SelectableItem> items = AppUtils.buildItemList(context, tableName, 3);

        List<Integer> ids = new ArrayList<>();
        for (SelectableItem item : groups) ids.add(item.getId());
        for (SelectableItem item : items) ids.add(item.getId());
        AppPreferences.setFavoriteGames(context, tableName, ids);
        AppPreferences.setFavoriteGamesChanged(context, tableName, true);
    }

    /**
     * Returns {translation in the course language, translation in the language given as course (the app language where the favourites list calls it)}; both are
     * null when no row matches or context is null.
     */
    public final String[] loadTranslatedPair(Context context, int type, int courses, int course, int word) {
        // Attaches the two language databases (Words_<n> or Phrases_<n>), selects the row for the
        // given id from the first and joins the second on the same id column. For example, type 2,
        // courses 4, course 7 and word 15 read WordID 15 from Words_4.WordTranslations, joined to
        // Words_7.WordTranslations. Any type other than 2 uses the phrase tables, and only the
        // first joined row is used.
        String[] values = new String[2];
        if (context != null) {
            String tablePrefix = (type == 2) ? "Words_" : "Phrases_";
            String table = (type == 2) ? ".WordTranslations" : ".PhraseTranslations";
            String tableOne = tablePrefix + courses;
            String tableTwo = tablePrefix + course;
            String row = (type == 2) ? "WordID" : "PhraseID";

            String rawQuery = "Select l.LanguageTranslation, p.LanguageTranslation from " +
                    "(Select * from " + tableOne + table + " where " + row + " = " + word + ") as l Join " + tableTwo + table + " as p on p." +
                    row + " = l." + row;

            LearningDatabase db = (type == 2) ? WordsDbHelper.getWordsInstance(context) : PhrasesDatabase.getInstance(context);
            db.attachDatabase(context, tableOne);
            db.attachDatabase(context, tableTwo);

            Cursor cursor = db.query(rawQuery);
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    values[0] = cursor.getString(0);
                    values[1] = cursor.getString(1);
                }
                cursor.close();
            }
        }
        return values;
    }

    /**
     * Depth-first: each group id is followed by the ids of the groups below it. For example, under
     * parent 1, group 2 containing group 5, followed by group 3, gives [2, 5, 3]. The order
     * follows the order of the tiles list.
     */
    public final ArrayList<Integer> collectSubGroupIds(ArrayList<Tile> tiles, int parentId) {
        ArrayList<Integer> ids = new ArrayList<>();
        if (!tiles.isEmpty()) {
            for (Tile tile : tiles) {
                if (tile.getParentId() == parentId && tile.getTypeId() == 1) {
                    ids.add(tile.getItemId());
                    ids.addAll(collectSubGroupIds(tiles, tile.getItemId()));
                }
            }
        }
        return ids;
    }

    public int countNestedGroups(String tableName, int parentId) {
        // Counts the live groups at every depth below parentId, not only the direct ones.
        return collectSubGroupIds(loadCourseItems(tableName, courseId), parentId).size();
    }

    /**
     * MAX over no rows returns a single NULL row, which the cursor reads as 0, so a user with no
     * lists gets 1. The initial 1 applies only when the cursor itself is null.
     */
    public int nextFavoriteOrder(String uid, int course) {
        Cursor cursor = FavoritesDatabase.getInstance(context)
                .rawQuery("Select Max(orderID) from favorites where uid = '" + uid + "' and course = " + course);
        int order = 1;
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                order = 1 + cursor.getInt(0);
            }
            cursor.close();
        }
        return order;
    }

    /**
     * Same as nextFavoriteOrder for the current user and course, except that a null cursor gives
     * 0. With no rows the result is still 1, because of the NULL-as-0 read.
     */
    public final int nextOwnFavoriteOrder() {
        Cursor cursor = FavoritesDatabase.getInstance(context)
                .rawQuery("Select Max(orderID) from favorites where uid = '"
                        + AppPreferences.getCurrentUserDb(context).replace(".db", "") + "' and course = " + courseId);
        int order = 0;
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                order = cursor.getInt(0) + 1;
            }
            cursor.close();
        }
        return order;
    }

    /**
     * Returns the first unused group id after a gap in the ids, or the highest id plus one.
     */
    public final int findFreeItemId(String tableName, int courseId, int parentId) {
        // The javadoc gives the rule; some traces follow. Ids 1, 2, 4 give 3; ids 1, 2, 3 give 4;
        // no rows give 1. Because lastId starts at 1, id 1 itself is never found as a gap: ids [2]
        // give 3, while ids [3] give 2. Soft-deleted groups and groups under any parent all hold
        // their ids.
        FavoritesDatabase db = FavoritesDatabase.getInstance(context);
        Cursor cursor = db.rawQuery("Select itemID from " + tableName + " where courseID = " + courseId
                + " and typeID = 1 order by itemID asc");
        int freeId = -1;
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                int lastId = 1;
                while (!cursor.isAfterLast()) {
                    if (cursor.getInt(0) - lastId > 1) {
                        freeId = lastId + 1;
                        break;
                    }
                    lastId = cursor.getInt(0);
                    cursor.moveToNext();
                }
                if (freeId == -1) {
                    cursor.moveToLast();
                    freeId = cursor.getInt(0) + 1;
                }
            }
            cursor.close();
        }
        return freeId != -1 ? freeId : 1;
    }

    /**
     * Moves a correctly answered item to the next review cycle when enough time has passed
     * (one week, two weeks, 30 days, 90 days).
     */
    public final int advanceCycle(int cycle, long timestamp) {
        long elapsed = 0L;
        // A timestamp of 0 or less leaves elapsed at 0, so cycles 1 to 3 cannot advance until a
        // real timestamp is stored.
        if (timestamp > 0L) {
            elapsed = AppUtils.getTrueTimeMillis() - timestamp;
        }
        if (cycle == 0) {
            // Cycle 0, an item never answered correctly, moves to 1 at once, whatever time has
            // passed.
            return 1;
        }
        if (cycle == 1) {
            // Cycle 1 moves to 2 once at least 7 days have passed (604800000 ms); answering
            // again too early keeps cycle 1.
            return elapsed >= 604800000L ? 2 : cycle;
        }
        if (cycle == 2) {
            // Cycle 2 moves to 3 once at least 14 days have passed (1209600000 ms).
            return elapsed >= 1209600000L ? 3 : cycle;
        }
        if (cycle == 3) {
            // Cycle 3 moves to 4 once at least 30 days have passed (2592000000 ms).
            return elapsed >= 2592000000L ? 4 : cycle;
        }
        // Cycle 4 is returned unchanged, and any value not handled above, including 5 or a
        // negative number, yields 5.
        return cycle != 4 ? 5 : cycle;
    }

    public final int nextGroupOrder(String tableName, int parentId) {
        Cursor cursor = FavoritesDatabase.getInstance(context)
                .rawQuery("Select Max(orderID) from " + tableName + " where courseID = " + courseId + " and parentID = " + parentId
                        + " and typeID = 1");
        // Only group rows are considered, including soft-deleted ones. Group orders 1 to 3 give 4;
        // with no groups MAX is NULL, read as 0, which gives 1.
        int order = 0;
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                order = cursor.getInt(0) + 1;
            }
            cursor.close();
        }
        return order;
    }

    public final int nextLeafOrder(String tableName, int parentId) {
        Cursor cursor = FavoritesDatabase.getInstance(context)
                .rawQuery("Select Max(orderID) from " + tableName + " where courseID = " + courseId + " and parentID = " + parentId
                        + " and (typeID = 2 or typeID = 3)");
        // Words and phrases share one order sequence under a parent, so both types are taken into
        // the maximum, soft-deleted rows included.
        int order = 0;
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                order = cursor.getInt(0) + 1;
            }
            cursor.close();
        }
        return order;
    }

    /**
     * Returns the share of answered items and the share of answered items whose review is not due yet.
     */
    public final float[] computeProgress(String tableName, int itemId) {
        // Every word and phrase at any depth below the group counts. For example, 4 leaves with 3
        // answered and 1 due give [0.75, 0.5]. With no leaves both values stay 0, which also
        // avoids dividing by zero.
        ArrayList<ItemProgress> progressList = collectProgress(itemId, loadItems(context, tableName, courseId));
        int answered = 0;
        int due = 0;
        for (ItemProgress progress : progressList) {
            // Summing answered treats it as a 0 or 1 flag, the values recordAnswer and upsertLeaf
            // write.
            answered += progress.answered;
            due += isReviewDue(progress.cycle, progress.timestamp) ? 1 : 0;
        }
        float[] result = new float[2];
        if (!progressList.isEmpty()) {
            result[0] = (float) answered / progressList.size();
            result[1] = result[0] - (float) due / progressList.size();
        }
        return result;
    }

    public final ArrayList<ItemProgress> collectProgress(int parentId, ArrayList<Tile> tiles) {
        ArrayList<ItemProgress> result = new ArrayList<>();
        for (Tile tile : tiles) {
            // Group rows add nothing of their own; only the leaves beneath them contribute
            // progress.
            if (tile.getParentId() == parentId) {
                if (tile.getTypeId() == 1) {
                    result.addAll(collectProgress(tile.getItemId(), tiles));
                    continue;
                }
                result.add(tile.getProgress());
            }
        }
        return result;
    }

    public final int countSubGroups(String tableName, int parentId) {
        int count = 0;
        // Only direct child groups of parentId are counted.
        for (Tile tile : (ArrayList<Tile>) loadItems(context, tableName, courseId)) {
            if (tile.getParentId() == parentId && tile.getTypeId() == 1) {
                count++;
            }
        }
        return count;
    }

    public final int countLeaves(String tableName, int parentId) {
        int count = 0;
        // Only direct word and phrase children are counted; anything that is not a group counts as
        // a leaf.
        for (Tile tile : (ArrayList<Tile>) loadItems(context, tableName, courseId)) {
            if (tile.getParentId() == parentId && tile.getTypeId() != 1) {
                count++;
            }
        }
        return count;
    }

    /**
     * Lists every word and phrase below the parent as {type, itemId, lastAnswer}.
     */
    public final ArrayList<int[]> buildOrderArrays(ArrayList<Tile> tiles, int parentId) {
        ArrayList<int[]> result = new ArrayList<>();
        if (!tiles.isEmpty()) {
            for (Tile tile : tiles) {
                if (tile.getParentId() == parentId) {
                    if (tile.getTypeId() == 1) {
                        result.addAll(buildOrderArrays(tiles, tile.getItemId()));
                        continue;
                    }
                    // Any leaf type other than 2 is reported as 3.
                    int type = 3;
                    int[] entry = new int[3];
                    if (tile.getTypeId() == 2) {
                        type = 2;
                    }
                    entry[0] = type;
                    entry[1] = tile.getItemId();
                    // Tiles from loadCourseItems get no progress attached, so this falls back to
                    // -1 when getProgress() is null.
                    entry[2] = tile.getProgress() != null ? tile.getProgress().lastAnswer : -1;
                    result.add(entry);
                }
            }
        }
        return result;
    }

    // review intervals per cycle: one week, two weeks, 30 days, 90 days
    public final boolean isReviewDue(int cycle, long timestamp) {
        // An unanswered item at cycle 0, or an item at cycle 5 or above, is never due. A timestamp
        // of 0 or less also keeps elapsed at 0, so the item is not due. The comparisons are
        // strict, so an item exactly 7 days into cycle 1 is not due, although advanceCycle, which
        // uses >=, would already move it on.
        long elapsed = 0L;
        if (timestamp > 0L) {
            elapsed = AppUtils.getTrueTimeMillis() - timestamp;
        }
        if (cycle == 1) {
            return elapsed > 604800000L;
        }
        if (cycle == 2) {
            return elapsed > 1209600000L;
        }
        if (cycle == 3) {
            return elapsed > 2592000000L;
        }
        if (cycle == 4) {
            return elapsed > 7776000000L;
        }
        return false;
    }

    /**
     * Marks the group and, walking up, every group above it as not synced.
     */
    public final void markAncestorsUnsynced(String tableName, int itemId) {
        // The given group is marked as well as every group above it. For example, group 7 under 3
        // under 1 under 0 marks 7, 3 and 1, then stops at parent 0. Groups are found by itemID
        // without their parent, which relies on group ids being unique in the table. The walk also
        // stops when a group is missing or soft-deleted.
        if (itemId != 0) {
            FavoritesDatabase db = FavoritesDatabase.getInstance(context);
            Cursor cursor = db.rawQuery("Select * from " + tableName + " where courseID = " + courseId + " and itemID = " + itemId
                    + " and typeID = 1 and sync != 2");
            int parentId = -1;
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    parentId = cursor.getInt(cursor.getColumnIndex("parentID"));
                }
                cursor.close();
            }
            if (parentId != -1) {
                ContentValues values = new ContentValues();
                values.put("sync", 0);
                db.updateRows(tableName, values, "courseID = ? and itemID = ? and parentID = ? and typeID = ? and sync != 2",
                        new String[]{String.valueOf(courseId), String.valueOf(itemId), String.valueOf(parentId), String.valueOf(1)});
                markAncestorsUnsynced(tableName, parentId);
            }
        }
    }

    /**
     * Reorders a parent's live groups as 1, 2, 3 in their current orderID order, e.g. orders 2, 5,
     * 9 become 1, 2, 3. Only rows whose order changes are written, each with sync 0. SQL leaves
     * the order of rows with equal orderID unspecified.
     */
    public final void renumberGroups(String tableName, int courseId, int parentId) {
        FavoritesDatabase db = FavoritesDatabase.getInstance(context);
        Cursor cursor = db.rawQuery("Select itemID, orderID from " + tableName + " where courseID = " + courseId + " and parentID = " + parentId
                + " and typeID = 1 and sync != 2 order by orderID ASC");
        ArrayList<int[]> rows = new ArrayList<>();
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    rows.add(new int[]{cursor.getInt(0), cursor.getInt(1)});
                    cursor.moveToNext();
                }
            }
            cursor.close();
        }
        if (!rows.isEmpty()) {
            int position = 0;
            while (position < rows.size()) {
                int[] row = rows.get(position);
                position++;
                if (row[1] != position) {
                    ContentValues values = new ContentValues();
                    values.put("orderID", position);
                    values.put("sync", 0);
                    db.updateRows(tableName, values, "courseID =? and parentID =? and typeID =? and itemID =? and sync != 2",
                            new String[]{String.valueOf(courseId), String.valueOf(parentId), String.valueOf(1),
                            String.valueOf(row[0])});
                }
            }
        }
    }

    // typeId 0 renumbers groups as well as words and phrases
    public final void renumberAfterChange(String tableName, int courseId, int parentId, int typeId) {
        // Type 0 renumbers groups and leaves under the parent; any other type renumbers nothing.
        if (typeId == 1 || typeId == 0) {
            renumberGroups(tableName, courseId, parentId);
        }
        if (typeId == 2 || typeId == 3 || typeId == 0) {
            renumberLeaves(tableName, courseId, parentId);
        }
    }

    /**
     * Words and phrases are renumbered together in one sequence starting at 1. Each row is written
     * back with its own typeID, because an item id alone does not tell a word row from a phrase
     * row.
     */
    public final void renumberLeaves(String tableName, int courseId, int parentId) {
        FavoritesDatabase db = FavoritesDatabase.getInstance(context);
        Cursor cursor = db.rawQuery("Select itemID, typeID, orderID from " + tableName + " where courseID = " + courseId + " and parentID = "
                + parentId + " and (typeID = 2 or typeID = 3) and sync != 2 order by orderID ASC");
        ArrayList<int[]> rows = new ArrayList<>();
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    rows.add(new int[]{cursor.getInt(0), cursor.getInt(1), cursor.getInt(2)});
                    cursor.moveToNext();
                }
            }
            cursor.close();
        }
        if (!rows.isEmpty()) {
            int position = 0;
            while (position < rows.size()) {
                int[] row = rows.get(position);
                position++;
                if (row[2] != position) {
                    ContentValues values = new ContentValues();
                    values.put("orderID", position);
                    values.put("sync", 0);
                    db.updateRows(tableName, values, "courseID =? and parentID =? and typeID =? and itemID =? and sync != 2",
                            new String[]{String.valueOf(courseId), String.valueOf(parentId), String.valueOf(row[1]),
                            String.valueOf(row[0])});
                }
            }
        }
    }

    /**
     * Writes every column, so an existing live row keeps none of its old progress. The name is
     * always empty because leaf texts come from the translation databases. A soft-deleted row with
     * the same key does not match, so a new row is inserted beside it.
     */
    public void upsertLeaf(String tableName, int courseId, int parentId, int itemId, int typeId, int order,
                           int lastAnswer, int cycle, long timestamp, int sync) {
        FavoritesDatabase db = FavoritesDatabase.getInstance(context);
        ContentValues values = new ContentValues();
        values.put("itemID", itemId);
        values.put("parentID", parentId);
        values.put("courseID", courseId);
        values.put("typeID", typeId);
        values.put("name", "");
        values.put("orderID", order);
        values.put("lastAnswer", lastAnswer);
        values.put("cycle", cycle);
        values.put("timestamp", timestamp);
        values.put("sync", sync);
        Cursor cursor = db.rawQuery("Select * from " + tableName + " where courseID = " + courseId + " and parentID = " + parentId
                + " and itemID = " + itemId + " and typeID = " + typeId + " and sync != 2");
        boolean exists = false;
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                exists = true;
            }
            cursor.close();
        }
        if (exists) {
            db.updateRows(tableName, values, "courseID = ? and parentID = ? and itemID = ? and typeID = ? and sync != 2",
                    new String[]{String.valueOf(courseId), String.valueOf(parentId), String.valueOf(itemId), String.valueOf(typeId)});
        } else {
            db.insertRow(tableName, null, values);
        }
    }

    /**
     * The row is marked first, and its children are then read by parentID = itemId, which still
     * finds them because only the row itself is marked. Recursion follows only nested groups:
     * top-level groups (parent 0) and groups with item id 1 keep their children live. The unit
     * value is passed down unchanged.
     */
    public final void softDeleteItem(String tableName, int parentId, int itemId, int typeId, int unit) {
        FavoritesDatabase db = FavoritesDatabase.getInstance(context);
        ContentValues values = new ContentValues();
        values.put("sync", 2);
        db.updateRows(tableName, values, "courseID = ? and parentID = ? and itemID = ? and typeID = ? and sync != 2",
                new String[]{String.valueOf(courseId), String.valueOf(parentId), String.valueOf(itemId), String.valueOf(typeId)});
        // nested groups take their children with them
        if (typeId == 1 && parentId != 0 && itemId != 1) {
            // loadChildren supplies each child's item id and type, and the recursion then handles
            // deeper levels one group at a time.
            for (Lesson child : (ArrayList<Lesson>) loadChildren(tableName, itemId)) {
                softDeleteItem(tableName, itemId, child.getKind(), child.getStage(), child.getUnit());
            }
        }
    }

    /**
     * Marks exactly one row as deleted, with no recursion into children.
     */
    public final void softDeleteRow(String tableName, int parentId, int itemId, int typeId) {
        FavoritesDatabase db = FavoritesDatabase.getInstance(context);
        ContentValues values = new ContentValues();
        values.put("sync", 2);
        db.updateRows(tableName, values, "courseID = ? and parentID = ? and itemID = ? and typeID = ? and sync != 2",
                new String[]{String.valueOf(courseId), String.valueOf(parentId), String.valueOf(itemId), String.valueOf(typeId)});
    }

    /**
     * Groups come before words and phrases, as in loadChildren, and soft-deleted rows are left
     * out. No progress is attached here, unlike in loadRootItem.
     */
    public final ArrayList<Tile> loadCourseItems(String tableName, int courseId) {
        ArrayList<Tile> tiles = new ArrayList<>();
        Cursor cursor = FavoritesDatabase.getInstance(context)
                .rawQuery("Select * from " + tableName + " where courseID = " + courseId
                        + " and sync != 2 order by CASE typeID WHEN 2 THEN 1 WHEN 3 THEN 1 END, orderID");
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    tiles.add(new Tile(cursor.getInt(cursor.getColumnIndex("parentID")),
                            cursor.getInt(cursor.getColumnIndex("itemID")),
                            cursor.getInt(cursor.getColumnIndex("typeID")),
                            cursor.getString(cursor.getColumnIndex("name")),
                            cursor.getInt(cursor.getColumnIndex("sync")),
                            cursor.getInt(cursor.getColumnIndex("orderID")),
                            cursor.getInt(cursor.getColumnIndex("courseID"))));
                    cursor.moveToNext();
                }
            }
            cursor.close();
        }
        return tiles;
    }
}
