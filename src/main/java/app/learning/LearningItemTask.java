/*
 * Loads learning content in the background and hands it to a listener one message at a time. For
 * each given WordItem, doInBackground queries child word rows and keeps those whose pattern field
 * has exactly five comma-separated parts. It builds a WordCard and an ItemDetails from each and
 * posts it through a CallbackHandler under the bundle key "LearningItem". The handler's callback
 * unwraps that key and passes the TextSegment to the listener registered with setListener. Unless
 * the task was built as final, buildItemList then assembles a practice list from stored exception
 * words and per-letter order-id windows, and sends it as one closing message.
 */
package app.learning;

import achievements.CallbackHandler;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;

import model2.ItemDetails;
import model2.LetterSlot;
import model2.TextSegment;
import model2.WordCard;
import model2.WordItem;

import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;

import java.util.ArrayList;

import app.database.AlphabetDatabase;
import app.database.LearningDatabase;
import app.database.UserDataDbHelper;

public class LearningItemTask extends AsyncTask<Context, Void, Void> {

    /**
     * Source words whose media ids drive the per-item queries; buildItemList also takes the
     * category of the first entry, so it needs at least one element.
     */
    private ArrayList<WordItem> items;
    private int subtopicId;
    /**
     * Row cap for each item query; the constructor forces it to 1 when isFinal is true.
     */
    private int limit;
    /**
     * When an item's media id equals this value, one fewer row is fetched for that item.
     */
    private int currentId;
    /**
     * When true, no closing list message is sent after the per-item messages.
     */
    private boolean sendFinal;
    /**
     * Media id left out of every child-word query.
     */
    private int excludeId;
    /**
     * Carries every result message; the six-argument constructor creates it and attaches the
     * callback that forwards to the listener.
     */
    private CallbackHandler handler;

    /**
     * The boolean returned by onItem is not used by the handler callback.
     */
    public interface LearningItemListener {
        boolean onItem(TextSegment item);
    }

    /**
     * Null until setListener runs; the handler callback skips delivery while it is null, so
     * messages sent earlier are dropped.
     */
    private ListenerHolder listenerHolder;

    private static class ListenerHolder {
        private LearningItemListener listener;
    }

    public LearningItemTask() {
    }

    /**
     * Copies the query settings and wires the handler callback; excitedId becomes excludeId and
     * isFinal becomes sendFinal.
     */
    public LearningItemTask(ArrayList<WordItem> itemsList, int subtopicID, int limitItems, int currentInfoId, int excitedId, boolean isFinal) {

        items = itemsList;
        subtopicId = subtopicID;
        limit = limitItems;
        currentId = currentInfoId;
        excludeId = excitedId;
        sendFinal = isFinal;

        if(isFinal) {
            limit = 1;
        }

        // The callback reads the same "LearningItem" key that doInBackground writes, so the two
        // must stay in step.
        handler = new CallbackHandler();
        handler.setCallback(new CallbackHandler.MessageCallback() {
            @Override
            public boolean onMessage(Message msg) {

                Bundle b = msg.getData();
                TextSegment item = (TextSegment) b.getSerializable("LearningItem");

                if (listenerHolder != null) {
                    listenerHolder.listener.onItem(item);
                }

                // Returns false whatever the listener answered.
                return false;
            }
        });
    }

    @Override
    protected Void doInBackground(Context... voids) {

        // Only the first Context argument is used; execute must be called with at least one.
        Context context = voids[0];
        WordCard wordItem;

        LearningDatabase learningDB = AlphabetDatabase.getInstance(context);

        // Any exception thrown inside the item loop ends all remaining items, but the closing list
        // is still built afterwards.
        try {

            for (WordItem item : items) {

                String parentImage = "";

                //Load the word representations of the media whose parent is the item's media
                int infoId = item.getMediaId();
                // For example, with limit 5 and a matching current id the query asks for 4 rows;
                // with limit 1 (the final case) and a match it asks for 0, so that item yields
                // nothing.
                int itemLimit = currentId == infoId ? limit - 1 : limit;

                // Selects TypeID 14 children of infoId other than excludeId, in random order,
                // capped at itemLimit; columns are 0 WordID, 1 InfoS3, 2 Word, 3 WordRep, 4 the
                // pattern field.
                Cursor cursorLearn = learningDB.query("Select c.WordID, d.InfoS3, c.Word, c.WordRep, c.simbol from " +
                        "(Select b.WordID as WordID, b.Word as Word, b.WordRep as WordRep, b.simpol as simbol from " +
                        "(Select MediaID, InfoS1 from Media where MediaID in (" + "Select ParentMediaID from Media where MediaID = " + infoId + ")) as a " +
                        "JOIN WordParameters as b where WordID in (Select MediaID from Media where ParentMediaID = " + infoId + " and TypeID = 14 and MediaID != " + excludeId + ")" +
                        ") as c " +
                        "Left JOIN Media as d where d.MediaID = c.WordID order by random() Limit " + itemLimit);

                if (cursorLearn != null) {
                    // The finally block closes the cursor even when parsing a row throws.
                    try {
                    if (cursorLearn.getCount() > 0) {

                        PhonemeFormatter formatter = new PhonemeFormatter(context);
                        String stressPatern;
                        String[] stressPatternSep;

                        cursorLearn.moveToFirst();

                        while (!cursorLearn.isAfterLast()) {

                            // The pattern field must hold five comma-separated parts; rows holding
                            // the text "null" or a different part count are skipped.
                            stressPatern = cursorLearn.getString(4);
                            stressPatternSep = stressPatern.split(",");

                            if(stressPatern.equalsIgnoreCase("null")) {
                                cursorLearn.moveToNext();
                                continue;
                            } else if(stressPatternSep.length != 5) {
                                cursorLearn.moveToNext();
                                continue;
                            }
                            // Swaps three fixed colour strings in the markup for the theme colours
                            // at indexes 1, 2 and 3.
                            String wordRep = cursorLearn.getString(3).replace("#00AFF0", AppUtils.getThemeColorHex(context, 1));
                            wordRep = wordRep.replace("#363636", AppUtils.getThemeColorHex(context, 2));
                            wordRep = wordRep.replace("#868686", AppUtils.getThemeColorHex(context, 3));

                            String word = cursorLearn.getString(2);
                            int mediaId = cursorLearn.getInt(0);

                            // Wraps the InfoS3 value in leading and trailing slashes.
                            String fullImage = "/" + cursorLearn.getString(1) + "/";

                            // Fetches InfoS1 of infoId's parent; if no row comes back, parentImage
                            // keeps its per-item starting value.
                            Cursor parentMediaCursor = learningDB.query("Select InfoS1 from Media where MediaID in (" + "Select ParentMediaID from Media where MediaID = " + infoId + ")");
                            if (parentMediaCursor != null) {

                                if (parentMediaCursor.getCount() > 0) {
                                    parentMediaCursor.moveToFirst();

                                    parentImage = parentMediaCursor.getString(0);

                                }
                                parentMediaCursor.close();
                            }

                            String stressWord =    stressPatternSep[0];
                            // A non-numeric part throws NumberFormatException, which the outer
                            // catch absorbs, ending the whole item loop.
                            int eu = Integer.parseInt(String.valueOf(stressPatternSep[1]));

                            // A part equal to "e" maps to -1; for instance "k,2,3,e,1" gives
                            // stressWord "k", eu 2, x1 3, y1 -1, x2 1.
                            int x1 = stressPatternSep[2].equalsIgnoreCase("e") ? -1 : Integer.parseInt(stressPatternSep[2]);
                            int y1 = stressPatternSep[3].equalsIgnoreCase("e") ? -1 : Integer.parseInt(stressPatternSep[3]);
                            int x2 = stressPatternSep[4].equalsIgnoreCase("e") ? -1 : Integer.parseInt(stressPatternSep[4]);

                            // Arguments go in the order y1, x2, x1, and the word's character
                            // length is passed as well.
                            wordItem = new WordCard(wordRep, cursorLearn.getString(2), y1, x2, x1, "", "", cursorLearn.getString(2).length(), true, stressWord, eu, new int[2], null);

                            int parentMediaId = 0;
                            int granParentMainId = 0;

                            MediaRepository repo = new MediaRepository();
                            // A new repository is created for every row to look up the translation
                            // of this word.
                            String translatedWord = repo.getTranslatedWord(context, mediaId);

                            // Column 0 is the media three parent steps above infoId and column 1
                            // is infoId's direct parent; both stay 0 when no row is found.
                            Cursor parentIDcursor = learningDB.query("Select a.ParentMediaID, b.MediaID from (Select ParentMediaID from Media where MediaID in (" +
                                    "Select ParentMediaID from Media where MediaID in (Select ParentMediaID from Media where mediaID = " + infoId + "))) as a Join Media as b where MediaID in (" +
                                    "Select ParentMediaID from Media where MediaID = " + infoId + ")");
                            if (parentIDcursor != null) {

                                if (parentIDcursor.getCount() > 0) {
                                    parentIDcursor.moveToFirst();

                                    granParentMainId = parentIDcursor.getInt(0);
                                    parentMediaId = parentIDcursor.getInt(1);

                                }
                                parentIDcursor.close();
                            }

                            // The phrase formatting and stress parsing use the source item's word,
                            // not the row's word.
                            ItemDetails itemDetailsOne = new ItemDetails(granParentMainId, parentMediaId, infoId, mediaId, wordRep, word, translatedWord, fullImage, parentImage, wordItem, formatter.formatPhrase(item.getWord()), formatter.parseStressPattern(item.getWord()), item.getCategoryId());

                            // Type code 101 marks a per-word message carrying ItemDetails; the
                            // closing list message uses 120 instead.
                            TextSegment sendItem = new TextSegment(item.getWord(), 101, null, itemDetailsOne, null);

                            Bundle b = new Bundle();
                            Message msg = new Message();

                            b.putSerializable("LearningItem", sendItem);

                            msg.setData(b);
                            // One message is sent per accepted row, so the listener may receive
                            // several messages for one item.
                            handler.sendMessage(msg);

                            cursorLearn.moveToNext();
                        }
                    }
                    } finally {
                        cursorLearn.close();
                    }
                }
            }
        } catch (Exception ignored) {}

        // Runs after the item loop even if that loop ended early on an exception.
        if(!sendFinal) {
            ArrayList<WordItem> phraseItems = buildItemList(context);

            // Type code 120 with an empty text carries the practice list in the last constructor
            // argument.
            TextSegment sendItem = new TextSegment("", 120, null, null, phraseItems);

            Bundle b = new Bundle();
            Message msg = new Message();

            b.putSerializable("LearningItem", sendItem);

            msg.setData(b);
            handler.sendMessage(msg);
        }

        return null;
    }

    /**
     * Linear scan by media id; returns false for a null or empty list.
     */
    private boolean containsItem(ArrayList<WordItem> list, int mediaId) {

        if(list != null && list.size() > 0) {

            for(int i = 0; i < list.size(); i++) {
                if(list.get(i).getMediaId() == mediaId) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Builds up to a budget of ten practice words: stored exception words first, then words spread
     * across the subtopic's letters using remembered order-id positions.
     */
    private ArrayList<WordItem> buildItemList(Context context) {
        ArrayList<LetterSlot> list = new ArrayList<>();
        ArrayList<WordItem> finalList = new ArrayList<>();
        LearningDatabase learningDB = AlphabetDatabase.getInstance(context);
        int appLanguage = AppUtils.getLanguageId(context);

        String exceptionsWordID = "";
        Cursor mediaCursor = null;

        int itemLimit = 10;

        UserDataDbHelper dbHelper = UserDataDbHelper.getUserInstance(context);

        // Reads up to ten exception word ids for this subtopic and joins them into a list such as
        // "12, 15, 20" for an IN clause.
        Cursor exceptionCursor = dbHelper.query("Select ExcWordID from alphabetWrongExceptions where ExcSubtopicID = " + subtopicId + " Limit 10");
        if (exceptionCursor != null) {

            if (exceptionCursor.getCount() > 0) {
                exceptionCursor.moveToFirst();

                while (!exceptionCursor.isAfterLast()) {

                    exceptionsWordID += exceptionCursor.getString(0);

                    // No separator is added after the last id, which keeps the IN clause well
                    // formed.
                    if(!exceptionCursor.isLast()) {
                        exceptionsWordID += ", ";
                    }

                    exceptionCursor.moveToNext();
                }
            }
            exceptionCursor.close();
        }

        // With no exception ids, the exception query is skipped entirely.
        if(exceptionsWordID.isEmpty()) {
            mediaCursor = null;
        } else {
            // Fetches TypeID 16 words among the exception ids that have a translation in the app
            // language, in random order.
            mediaCursor = learningDB.query("Select d.WordID, e.InfoS1, d.WordRep, e.InfoS3, d.Info, e.ParentMediaID from " +
                    "(Select * from (Select * from WordParameters where WordID in " +
                    "(Select a.MediaID from (Select MediaID, ParentMediaID from Media Where MediaID in (" + exceptionsWordID + ") and TypeID = 16) as a" +
                    ")order by Random()) as b " +
                    "inner JOIN MediaTranslations AS c where b.WordID = c.MediaID and c.LanguageID = " + appLanguage +
                    ")as d " +
                    "JOIN Media as e where e.MediaID = d.MediaID order by random()");
        }

        if (mediaCursor != null) {
            if (mediaCursor.getCount() > 0) {

                mediaCursor.moveToFirst();

                while (!mediaCursor.isAfterLast()) {

                    String wordRep = mediaCursor.getString(2).replace("#00AFF0", AppUtils.getThemeColorHex(context, 1));
                    wordRep = wordRep.replace("#363636", AppUtils.getThemeColorHex(context, 2));
                    wordRep = wordRep.replace("#868686", AppUtils.getThemeColorHex(context, 3));

                    // Exception entries take the first source item's category, unlike per-letter
                    // entries, which use -1.
                    finalList.add(new WordItem(mediaCursor.getInt(0), mediaCursor.getString(1), wordRep, mediaCursor.getString(3), mediaCursor.getString(4), items.get(0).getCategoryId()));

                    // Each exception row uses up one slot of the budget left for the per-letter
                    // words.
                    itemLimit--;

                    mediaCursor.moveToNext();
                }
            }
            mediaCursor.close();
        }

        // Groups the TypeID 16 words under each child of the subtopic, giving per group its id,
        // word count, and lowest and highest OrderID.
        String query = "SELECT ParentMediaID AS MediaID, COUNT(*), Min(OrderID), Max(OrderID) AS count FROM Media where ParentMediaID in (Select MediaID from Media where ParentMediaID = " + subtopicId + ") and TypeID = 16 GROUP BY  ParentMediaID ORDER BY  OrderID ASC";

        Cursor cursor = learningDB.query(query);
        if (cursor != null) {

            if (cursor.getCount() > 0) {
                cursor.moveToFirst();

                while (!cursor.isAfterLast()) {

                    if(cursor.getInt(1) > 0) {
                        list.add(new LetterSlot(cursor.getInt(0), cursor.getInt(1), cursor.getInt(2), cursor.getInt(3)));
                    }

                    cursor.moveToNext();
                }
            }
            cursor.close();
        }

        int listLimits = 0;

        // Only the first min(letter count, remaining budget) letters get a share.
        listLimits = list.size() < itemLimit ? list.size() : itemLimit;

        // One item per letter first, then the rest of the limit spread over the letters
        ArrayList<Integer> intList = new ArrayList<>();
        // Example: budget 7 over 3 letters gives [1,1,1] with 4 left, then round-robin gives
        // [2,2,2] and [3,2,2].
        int tempLimit = itemLimit;
        for(int i = 0; i < listLimits; i++) {
            intList.add(1);
            tempLimit--;
        }

        if(tempLimit > 0) {

            for (int j = 0; j < itemLimit; j++) {

                if(tempLimit <= 0) {
                    break;
                }

                for (int i = 0; i < intList.size(); i++) {

                    if (tempLimit > 0) {
                        intList.set(i, intList.get(i) + 1);
                        tempLimit--;
                    } else {
                        break;
                    }
                }
            }
        }

        // Cap each letter at its word count and collect the excess
        int sumArrCount = 0;

        // Example: counts [1,5,5] turn [3,2,2] into [1,2,2] with 2 excess, which the next loop
        // moves to give [1,3,3].
        for(int i = 0; i < intList.size(); i++) {
            if(intList.get(i) > list.get(i).getCount()) {

                sumArrCount += intList.get(i) - list.get(i).getCount();

                intList.set(i, list.get(i).getCount());
            }
        }

        // Hand the excess to letters that still have room
        if(sumArrCount > 0) {

            // At most itemLimit passes are made; excess left over when every letter is full is
            // dropped.
            for (int j = 0; j < itemLimit; j++) {

                if(sumArrCount <= 0) {
                    break;
                }

                for (int i = 0; i < intList.size(); i++) {

                    if (sumArrCount > 0) {

                        if(intList.get(i) + 1 > list.get(i).getCount()) {
                            continue;
                        }

                        intList.set(i, intList.get(i) + 1);
                        sumArrCount--;
                    } else {
                        break;
                    }
                }
            }
        }

        for(int i = 0; i < intList.size(); i++) {

                int lim = intList.get(i);
                // Last order id used for this letter; -1 or a value above the maximum restarts the
                // window at the minimum.
                int appPref = AppPreferences.getExceptOrderId(context, list.get(i).getLetterID());

                int topboard = list.get(i).getMinOrderId();
                int bottomLimit = list.get(i).getMaxOrderId();

                // Continue after the last used order id, wrapping around to the first one
                int id = (appPref == -1 || appPref > bottomLimit) ? topboard : appPref + 1;

                String orderIds = "";

                int limitCount = lim;
                int localNumber = 0;

                // Example: min 1, max 10, stored 8, lim 4 gives id 9; this loop emits 9 and 10,
                // the wrap loop emits 1 and 2, giving "9, 10, 1, 2".
                for (int k = id; k < (id + limitCount > bottomLimit + 1 ? bottomLimit + 1 : id + limitCount); k++) {
                    orderIds += k;
                    localNumber = k;
                    lim--;

                    if(lim > 0) {
                        orderIds += ", ";
                    }
                }

                // Remaining slots wrap to the letter's lowest order id.
                if(lim > 0) {
                    for (int k = topboard, end = topboard + lim; k < end; k++) {
                        orderIds += k;
                        localNumber = k;
                        lim--;

                        if(lim > 0) {
                            orderIds += ", ";
                        }
                    }
                }

                // Fetches the words at the chosen order ids; grouping by MediaID keeps one row per
                // word despite the translation join.
                Cursor itemCursor = learningDB.query("Select a.MediaID, a.InfoS1, b.WordRep, a.InfoS3, c.Info, a.ParentMediaID, a.OrderID from (" +
                        "Select MediaID, InfoS1, InfoS3, ParentMediaID, OrderID from Media Where ParentMediaID = " + list.get(i).getLetterID() + " and TypeID = 16 and orderID in (" + orderIds + ")) as a " +
                        "Join WordParameters as b on a.MediaID = b.WordID " +
                        "Left Join MediaTranslations as c on c.MediaID = a.MediaID Group by a.MediaID Order by OrderID");
                if (itemCursor != null) {

                    if (itemCursor.getCount() > 0) {
                        itemCursor.moveToFirst();

                        while (!itemCursor.isAfterLast()) {

                            // Words already added, for instance from the exception list, are not
                            // added twice.
                            if (!containsItem(finalList, itemCursor.getInt(0))) {

                                String wordRep = itemCursor.getString(2).replace("#00AFF0", AppUtils.getThemeColorHex(context, 1));
                                wordRep = wordRep.replace("#363636", AppUtils.getThemeColorHex(context, 2));
                                wordRep = wordRep.replace("#868686", AppUtils.getThemeColorHex(context, 3));

                                MediaRepository repo = new MediaRepository();
                                String translatedWord = repo.getTranslatedWord(context, itemCursor.getInt(0));

                                finalList.add(new WordItem(itemCursor.getInt(0), itemCursor.getString(1), wordRep, itemCursor.getString(3), translatedWord, -1));
                            }

                            itemCursor.moveToNext();
                        }

                        // Saves the last order id placed in the window so the next run continues
                        // after it; nothing is saved when the query returns no rows.
                        AppPreferences.setExceptOrderId(context, list.get(i).getLetterID(), localNumber);

                    }
                    itemCursor.close();
                }
        }

        return finalList;
    }

    /**
     * Parses one word's pattern field the same way doInBackground does; returns null when the row
     * is missing or the pattern is "null" or lacks five parts.
     */
    public WordCard loadWordItem(Context context, int wordID) {

        String wordString;
        String symbol;
        WordCard wordItem;

        String wordRep;
        LearningDatabase learningDB = AlphabetDatabase.getInstance(context);

        Cursor cursorLearn = learningDB.query("Select WordID, Word, WordRep, simpol from WordParameters where WordID = " + wordID);
        if (cursorLearn != null) {

            if (cursorLearn.getCount() > 0) {
                cursorLearn.moveToFirst();

                symbol = cursorLearn.getString(3);
                String[] splitSymbol = symbol.split(",");

                if(!symbol.equalsIgnoreCase("null") && splitSymbol.length == 5) {

                    wordRep = cursorLearn.getString(2).replace("#00AFF0", AppUtils.getThemeColorHex(context, 1));
                    wordRep = wordRep.replace("#363636", AppUtils.getThemeColorHex(context, 2));
                    wordRep = wordRep.replace("#868686", AppUtils.getThemeColorHex(context, 3));

                    wordString =     splitSymbol[0];
                    int eu = Integer.parseInt(String.valueOf(splitSymbol[1]));

                    int x1 = splitSymbol[2].equalsIgnoreCase("e") ? -1 : Integer.parseInt(splitSymbol[2]);
                    int y1 = splitSymbol[3].equalsIgnoreCase("e") ? -1 : Integer.parseInt(splitSymbol[3]);
                    int x2 = splitSymbol[4].equalsIgnoreCase("e") ? -1 : Integer.parseInt(splitSymbol[4]);

                    wordItem = new WordCard(wordRep, cursorLearn.getString(1), y1, x2, x1, "", "", cursorLearn.getString(1).length(), true, wordString, eu, new int[2], null);
                    // Closed here because returning skips the close further down.
                    cursorLearn.close();
                    return wordItem;
                }
            }
            cursorLearn.close();
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        // Forwards to onResult on completion, after every message has been sent from the
        // background thread.
        onResult(aVoid);
    }

    /**
     * Does nothing here; subclasses override it to react when loading ends.
     */
    public void onResult(Void aVoid) {

    }

    /**
     * Creates the holder on first use, so registering a listener is what lets the handler callback
     * start delivering.
     */
    public void setListener(LearningItemListener listener) {
        ensureHolder().listener = listener;
    }

    private ListenerHolder ensureHolder() {
        if (listenerHolder != null) return listenerHolder;
        listenerHolder = new ListenerHolder();
        return listenerHolder;
    }
}
