/*
 * Loads word and phrase items from the learning databases on a background thread and turns item
 * lists into playable game sets. A run goes through doInBackground, where loadForRequest routes on
 * requestType to queryWords, and then through onPostExecute, which hands the list to the listener
 * kept in callbackHolder; that listener must be set before the task finishes. The build methods
 * (buildRandomGames, buildGamesForWords, buildGamesForType, buildSessionGames) are called directly
 * and wrap items in GamesObjectData, taking game options from AppUtils, RemoteConfigReader or the
 * games table. Every query reads the language ids fixed at construction, and the level queries
 * also splice in the levelIds, topicId and subtopicId fields. Most methods reload the user's
 * GameSettings2 from AppPreferences before they query.
 */
package app.progress;

import achievements.RemoteConfigReader;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

import app.database.LearningDatabase;
import app.database.PhrasesDatabase;
import app.database.UserDataDbHelper;
import app.database.WordsDbHelper;
import app.games.model.GameOption;
import app.games.model.GameSettings;
import app.games.model.GameSettings2;
import app.model3.GameItem;
import app.model3.GamesObjectData;
import app.model3.WordDescription;
import app.resources.ResourceIds2;
import app.search.SearchRequest;

import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Random;

/**
 * Extends the raw AsyncTask type, so params, progress and result are all Object and each hook
 * casts them: params to SearchRequest[] and the result to ArrayList.
 */
public class GameLoadTask extends AsyncTask {

    /**
     * Held weakly so a running task does not keep its Context alive. Every method reads it through
     * get() and passes the result straight on, so the Context must still be reachable for as long
     * as the task works.
     */
    public final WeakReference<Context> contextRef;
    /**
     * Selects the branch in loadForRequest (8, 9 or 10) and also changes behaviour elsewhere. A
     * value of 8 forces the level query in queryWords even when ids are given, and 10 makes
     * buildGamesForWords take its options from AppUtils.getAllTiles.
     */
    public final int requestType;
    public final int learnLanguageId;
    public final int nativeLanguageId;
    /**
     * Spliced unquoted into the LevelID in (...) clause of the level queries, so it must hold a
     * comma-separated id list whenever those queries run. Only the first constructor sets it; the
     * others leave it null.
     */
    public final String levelIds;
    /**
     * Filled by the first, second and fourth constructors but not by the third. buildGamesForWords
     * and buildSessionGames reload it from AppPreferences, while buildGamesForType and
     * loadGameOptionsFor read whatever value it holds at that moment.
     */
    public GameSettings2 userSettings;
    /**
     * Created lazily by getCallbackHolder; deliverResult skips delivery while either it or its
     * listener is null.
     */
    public CallbackHolder callbackHolder;
    /**
     * Topic and subtopic filters for the level queries in queryWords. They are 0 from every
     * constructor except the first; loadWordsExcluding uses its own values instead.
     */
    public final int topicId, subtopicId;

    /**
     * Full form for level-based loads: it stores the level list, topic and subtopic that
     * queryWords splices into its SQL.
     */
    public GameLoadTask(Context context, int requestType, int learnLanguageId, int nativeLanguageId, String levelIds, int topicId, int subtopicId, GameSettings2 userSettings) {
        this.contextRef = new WeakReference<>(context);
        this.requestType = requestType;
        this.learnLanguageId = learnLanguageId;
        this.nativeLanguageId = nativeLanguageId;
        this.levelIds = levelIds;
        this.topicId = topicId;
        this.subtopicId = subtopicId;
        this.userSettings = userSettings;
    }

    /**
     * Leaves levelIds null and topic and subtopic at 0; a level query run on such a task splices
     * those values as they are.
     */
    public GameLoadTask(Context context, int requestType, int learnId, int nativeId, GameSettings2 userSettings) {
        contextRef = new WeakReference<>(context);
        this.requestType = requestType;
        this.learnLanguageId = learnId;
        this.nativeLanguageId = nativeId;
        this.levelIds = null;
        this.topicId = 0;
        this.subtopicId = 0;
        this.userSettings = userSettings;
    }

    /**
     * Same as the previous form, but userSettings stays null until a method that reloads it runs.
     */
    public GameLoadTask(Context context, int requestType, int learnId, int nativeId) {
        contextRef = new WeakReference<>(context);
        this.requestType = requestType;
        this.learnLanguageId = learnId;
        this.nativeLanguageId = nativeId;
        this.levelIds = null;
        this.topicId = 0;
        this.subtopicId = 0;
    }

    /**
     * Derives both language ids and the settings from the Context. requestType 2 matches no case
     * in loadForRequest, which then returns null.
     */
    public GameLoadTask(Context context) {
        contextRef = new WeakReference<>(context);
        this.requestType = 2;
        this.learnLanguageId = AppUtils.getStoredLanguageId(context);
        this.nativeLanguageId = AppUtils.getLanguageId(context);
        this.levelIds = null;
        this.topicId = 0;
        this.subtopicId = 0;
        this.userSettings = AppPreferences.loadSettings(context, learnLanguageId);
    }


    /**
     * Runs on the worker thread. Arrays.copyOf with SearchRequest[].class throws
     * ArrayStoreException if any argument is not a SearchRequest.
     */
    @Override
    public Object doInBackground(Object[] params) {
        return loadForRequest(java.util.Arrays.copyOf(params, params.length, SearchRequest[].class));
    }

    /**
     * Only params[0] is read, so types 8 to 10 need at least one request. Any other requestType
     * gives null rather than an empty list.
     */
    public final ArrayList loadForRequest(SearchRequest... params) {
        ArrayList listRes = null;
        switch (requestType) {

            case 8:
                // Type 8 loads every item of the request's app for the configured levels, topic
                // and subtopic.
                listRes = loadAllWords(params[0].getAppId());
                break;
            case 9:
                // Type 9 loads items of one app by id; each element of getItems() is an int[]
                // whose index 1 holds the id.
                listRes = loadWordsByIds(params[0].getAppId(), params[0].getItems());
                break;
            case 10:
                // Type 10 loads a mixed list of int[] {appId, id} pairs that can span words and
                // phrases.
                listRes = loadWordsByPairs(params[0].getItems());
                break;
        }
        return listRes;
    }


    /**
     * Splits the pairs by app, runs at most one query per app, then rebuilds the result in the
     * input order. Example: the pairs [2,5], [3,8], [2,7] query words with (5, 7) and phrases with
     * (8), and the output is word 5, phrase 8, word 7.
     */
    public ArrayList loadWordsByPairs(ArrayList listObj) {

        ArrayList<GameItem> listRes = new ArrayList<>();
        ArrayList<GameItem> listWordsPhrases = new ArrayList<>();
        ArrayList<Integer> listIdWords = new ArrayList<>();
        ArrayList<Integer> listIdPhrases = new ArrayList<>();

        for (int i = 0; i < listObj.size(); i++) {

            int[] tmpGame = (int[]) listObj.get(i);

            // Any first value other than 2 is treated as a phrase and queried with app id 3. The
            // matching step below still compares the original first value against the item's app
            // id.
            if (tmpGame[0] == 2) {
                listIdWords.add(tmpGame[1]);
            } else {
                listIdPhrases.add(tmpGame[1]);
            }
        }

        if (!listIdWords.isEmpty()) {
            // Arrays.toString gives [5, 7]; swapping the brackets yields the SQL list (5, 7).
            String listWp = Arrays.toString(listIdWords.toArray(new Integer[listIdWords.size()])).replace("[", "(").replace("]", ")");
            listWordsPhrases.addAll(queryWords(2, listWp));
        }

        if (!listIdPhrases.isEmpty()) {
            String listWp = Arrays.toString(listIdPhrases.toArray(new Integer[listIdPhrases.size()])).replace("[", "(").replace("]", ")");
            listWordsPhrases.addAll(queryWords(3, listWp));
        }

        if (!listWordsPhrases.isEmpty()) {
            // Walks the input pairs, not the query rows, so the order follows the caller. A pair
            // with no matching row is dropped, and a repeated pair adds the same GameItem again.
            for (int[] game : (ArrayList<int[]>) listObj) {

                for (GameItem wp : listWordsPhrases) {

                    // Takes the first item whose app id and progress id both equal the pair's
                    // values.
                    if (game[0] == wp.getAppId() && game[1] == wp.getProgressId()) {
                        listRes.add(wp);
                        break;
                    }
                }
            }

        }

        return listRes;
    }

    /**
     * A null id list makes queryWords fall back to the level, topic and subtopic query.
     */
    public ArrayList loadAllWords(int appId) {
        return queryWords(appId, null);
    }

    /**
     * Builds the IN list from index 1 of each int[], ignoring index 0, since the appId argument
     * already picks the database. Example: [[2,4],[2,9]] gives (4,9), and an empty list gives ().
     */
    public ArrayList loadWordsByIds(int appId, ArrayList listObj) {
        StringBuilder idsBuff = new StringBuilder();
        idsBuff.append("(");

        for (int i = 0; i < listObj.size(); i++) {

            int[] tmpWord = (int[]) listObj.get(i);
            idsBuff.append(tmpWord[1]);
            if (i != listObj.size() - 1) {
                idsBuff.append(",");
            }
        }
        idsBuff.append(")");
        return queryWords(appId, idsBuff.toString());
    }

    /**
     * Picks the database by app id: 2 uses the words database, 3 the phrases database, and any
     * other id returns an empty list. It attaches the native and learning translation databases,
     * runs one query and maps each row to a GameItem of id, audio id and known flag. The level
     * query runs when requestType is 8 or no id list is given; otherwise rows are fetched by id.
     * Settings are reloaded here into a local that hides the field.
     */
    public final ArrayList queryWords(int appId, String listOfIds) {

        GameSettings2 userSettings = AppPreferences.loadSettings(contextRef.get(), learnLanguageId);


        switch (appId) {

            case 2:

                // Names of the per-language databases. They are attached before the query so it
                // can address their WordTranslations tables by these prefixes.
                String baseNativeTable = "Words_" + nativeLanguageId;
                String baseLearnTable = "Words_" + learnLanguageId;

                LearningDatabase db = WordsDbHelper.getWordsInstance(contextRef.get());
                db.attachDatabase(contextRef.get(), baseNativeTable);
                db.attachDatabase(contextRef.get(), baseLearnTable);

                ArrayList<GameItem> wordList = new ArrayList<>();

                String firstQuery;
                //first we get word pair : word - translation
                if (requestType == 8 || listOfIds == null) {
                    // Level query: takes the presentations of the groups at the given levels,
                    // topic and subtopic, keeps only rows where both translation tables and the
                    // Words row exist, and sorts them in group order. Chapter 1 adds the Adult = 0
                    // filter. Example with levelIds "1,2", topic 4 and subtopic 0: LevelID in
                    // (1,2) and TopicID = 4 and SubtopicID = 0.
                    firstQuery = "Select a.WordID, a.TranslationWordID, a.AudioID, a.ImageID, b.Animation from" +
                            " (Select WordID, TranslationWordID, AudioID, ImageID, PresentationID from Presentations where PresentationID in" +
                            " (Select PresentationID from GroupRelations where GroupID in (Select GroupID from Groups where LevelID in " +
                            "(" + levelIds + ") and TopicID =  " + topicId + " and SubtopicID = " + subtopicId + "))) as a" +
                            " Join Images as b on b.ImageID = a.ImageID Join GroupRelations as c on a.PresentationID = c.PresentationID Join Words as w " +
                            "Join " + baseNativeTable + ".WordTranslations as q Join " + baseLearnTable + ".WordTranslations as z on a.WordID = w.WordID " +
                            "and a.WordID = q.WordID and a.WordID = z.WordID " + (userSettings.getChapter() == 1 ? "and w.Adult = " + 0 + " " : "") +
                            "order by c.OrderID";
                } else {
                    // Id query: listOfIds already carries its parentheses. The inner join with
                    // Images drops any presentation whose image row is missing.
                    firstQuery = "Select a.WordID, a.TranslationWordID, a.AudioID, a.ImageID, b.Animation from (Select WordID, TranslationWordID, AudioID, ImageID from Presentations where WordID in "
                            + listOfIds + ") as a Join Images as b on a.ImageID = b.ImageID";
                }

                // A null cursor or zero rows leaves the list empty; any non-null cursor is closed
                // either way.
                Cursor firstCursor = db.query(firstQuery);
                if (firstCursor != null) {
                    if (firstCursor.getCount() > 0) {
                        firstCursor.moveToFirst();

                        while (!firstCursor.isAfterLast()) {
                            int wordId = firstCursor.getInt(0);
                            // Only columns 0 and 2 are read. The translation id, image id and
                            // animation are selected but not kept in the GameItem.
                            int audioId = firstCursor.getInt(2);

                            // The known flag is looked up per row against the learning language,
                            // so there is one AppUtils call per item.
                            GameItem item = new GameItem(appId, wordId, audioId, AppUtils.isWordKnown(contextRef.get(), learnLanguageId, appId, wordId));
                            wordList.add(item);
                            firstCursor.moveToNext();
                        }
                    }
                    firstCursor.close();
                }

                return wordList;

            case 3:

                // Same flow as the word case, using the Phrases_ databases and their
                // PhraseTranslations tables.
                baseNativeTable = "Phrases_" + nativeLanguageId;
                baseLearnTable = "Phrases_" + learnLanguageId;

                db = PhrasesDatabase.getInstance(contextRef.get());
                db.attachDatabase(contextRef.get(), baseNativeTable);
                db.attachDatabase(contextRef.get(), baseLearnTable);

                ArrayList<GameItem> phraseList = new ArrayList<>();

                if (requestType == 8 || listOfIds == null) {
                    // Level query for phrases. The chapter 1 Adult filter is appended to the
                    // Phrases join condition, which filters the same way a WHERE clause would on
                    // this inner join.
                    firstQuery = "Select a.PhraseID, a.TranslationPhraseID, a.AudioID, a.ImageID from" +
                            "(Select PhraseID, TranslationPhraseID, AudioID, ImageID, PresentationID from Presentations " +
                            "where PresentationID in (Select PresentationID from GroupRelations where GroupID in (Select GroupID " +
                            "from Groups where LevelID in (" + levelIds + ") and TopicID =  " + topicId + " and SubtopicID = " + subtopicId + ")))" +
                            "as a Join GroupRelations as c " +
                            "Join " + baseNativeTable + ".PhraseTranslations as q Join " + baseLearnTable + ".PhraseTranslations as z " +
                            "on a.PresentationID = c.PresentationID and a.PhraseID = q.PhraseID and z.PhraseID = a.PhraseID " +
                            "Join Phrases as p on a.PhraseID = p.PhraseID " + (userSettings.getChapter() == 1 ? "and p.Adult = " + 0 + " " : "") +
                            " order by c.OrderID";
                } else {
                    // By-id phrase query with no Images join, so a phrase comes back even without
                    // an image row.
                    firstQuery = "Select PhraseID, TranslationPhraseID, AudioID, ImageID from Presentations where PhraseID in " + listOfIds;
                }

                firstCursor = db.query(firstQuery);

                if (firstCursor != null) {
                    if (firstCursor.getCount() > 0) {
                        firstCursor.moveToFirst();

                        while (!firstCursor.isAfterLast()) {
                            int wordId = firstCursor.getInt(0);
                            int audioId = firstCursor.getInt(2);

                            GameItem item = new GameItem(appId, wordId, audioId, AppUtils.isWordKnown(contextRef.get(), learnLanguageId, appId, wordId));
                            phraseList.add(item);

                            firstCursor.moveToNext();
                        }
                    }
                    firstCursor.close();
                }

                return phraseList;
            // Unknown app ids give an empty list, not null.
            default:
                return new ArrayList();
        }
    }

    /**
     * Runs on the main thread with the value from doInBackground, which is null when
     * loadForRequest had no branch for the request type.
     */
    @Override
    public void onPostExecute(Object results) {
        ArrayList loadedWords = (ArrayList) results;
        deliverResult(loadedWords);
    }

    /**
     * Calls the base hook, then forwards the list, possibly null, to the listener. With no holder
     * or no listener the result is dropped.
     */
    public void deliverResult(ArrayList result) {
        super.onPostExecute(result);
        if (callbackHolder != null && CallbackHolder.getListener(callbackHolder) != null) {
            CallbackHolder.getListener(callbackHolder).onResult(result);
        }
    }

    /**
     * Creates the holder if needed and replaces any earlier listener. The listener must be set
     * before onPostExecute runs, or it does not receive the result.
     */
    public void setResultListener(ResultListener listener) {
        CallbackHolder holder = getCallbackHolder();
        CallbackHolder.setListener(holder, listener);
    }

    public final CallbackHolder getCallbackHolder() {
        if (callbackHolder == null) {
            callbackHolder = new CallbackHolder();
        }
        return callbackHolder;
    }

    // one game per item from the shuffled rotation; level-3 games of the same app collect several items
    public ArrayList buildRandomGames(ArrayList listItems, int circleId, int[] rotation) {
        // Builds games for each round over all items, picking each item's game from the shuffled
        // rotation. The round count comes from remote settings: 30 items with a rotation of length
        // 4 and roundCount 3 run three rounds, while 60 items or a one-entry rotation run one.
        // listGamesObject is not cleared between rounds, so later rounds merge into, and re-split,
        // games from earlier ones. The caller's rotation array is shuffled in place.
        GameSettings gameSettings = new RemoteConfigReader().readGameSettings(contextRef.get());
        ArrayList<GamesObjectData> listGamesObject = new ArrayList<>();
        if (listItems != null && !listItems.isEmpty()) {
            int rounds = listItems.size() <= 50 && rotation.length != 1 ? gameSettings.roundCount : 1;
            for (int round = 0; round < rounds; round++) {
                // Labelled so that an item merged into an existing grouped game skips straight to
                // the next item.
                nextItem:
                for (GameItem item : (ArrayList<GameItem>) listItems) {
                    // pickGameFor reshuffles the rotation for every item, so consecutive items
                    // draw independently. If no game fits the app, the option has id -1 and a null
                    // title.
                    GameOption option = pickGameFor(item.getAppId(), -1, rotation);
                    // Games in level group 1 always hold exactly one item each.
                    if (AppUtils.getLevelGroup(item.getAppId(), option.getGameId()) == 1) {
                        ArrayList<GameItem> itemList = new ArrayList<>();
                        itemList.add(item);
                        listGamesObject.add(new GamesObjectData(item.getAppId(), circleId, option.getGameId(), option.getGameTitle(), itemList));
                        continue;
                    }
                    // Any other item joins the first existing level-group-3 game of its app, even
                    // if that game's id differs from the one just picked. A duplicate progress id
                    // is not added again, but the item still counts as placed.
                    for (GamesObjectData game : listGamesObject) {
                        if (game.getAppId() == item.getAppId() && AppUtils.getLevelGroup(game.getAppId(), game.getGameId()) == 3) {
                            ArrayList listWp = game.getListWp();
                            if (!containsWordId(listWp, item.getProgressId())) {
                                listWp.add(item);
                                game.setListWp(listWp);
                            }
                            continue nextItem;
                        }
                    }
                    // No grouped game of this app exists yet, so the item starts a new game under
                    // the picked option. That game becomes the merge target for later items when
                    // its game is in level group 3.
                    ArrayList<GameItem> itemList = new ArrayList<>();
                    itemList.add(item);
                    listGamesObject.add(new GamesObjectData(item.getAppId(), circleId, option.getGameId(), option.getGameTitle(), itemList));
                }

                // games 209, 306 and 304 with fewer than 3 items are split into single-item games
                for (int k = listGamesObject.size() - 1; k >= 0; k--) {
                    // Walks backwards from the last existing game, so games appended during the
                    // walk sit past the start index and are not visited. A 209 game is split at
                    // any size, a 306 game likewise, and a 304 game only when it has fewer than 3
                    // items. Each item of a split game gets a new game picked with the old id
                    // excluded.
                    GamesObjectData game = listGamesObject.get(k);
                    if (game.getGameId() != 209 && (game.getGameId() != 304 || game.getListWp().size() >= 3)) {
                        if (game.getGameId() == 306) {
                            for (GameItem item : (ArrayList<GameItem>) game.getListWp()) {
                                GameOption option = pickGameFor(item.getAppId(), game.getGameId(), rotation);
                                ArrayList<GameItem> itemList = new ArrayList<>();
                                itemList.add(item);
                                listGamesObject.add(new GamesObjectData(game.getAppId(), circleId, option.getGameId(), option.getGameTitle(), itemList));
                            }
                            listGamesObject.remove(game);
                        }
                    } else {
                        for (GameItem item : (ArrayList<GameItem>) game.getListWp()) {
                            GameOption option = pickGameFor(item.getAppId(), game.getGameId(), rotation);
                            ArrayList<GameItem> itemList = new ArrayList<>();
                            itemList.add(item);
                            listGamesObject.add(new GamesObjectData(game.getAppId(), circleId, option.getGameId(), option.getGameTitle(), itemList));
                        }
                        listGamesObject.remove(game);
                    }
                }
                // Shuffles the whole accumulated list at the end of each round, so the final order
                // is random.
                Collections.shuffle(listGamesObject);
            }
        }
        return listGamesObject;
    }

    /**
     * Builds games of one chosen gameId for an item list. Options come from getAllTiles when
     * requestType is 10 and from buildGameItemList for this app otherwise. The result is empty
     * when there are no options, the list is empty, or gameId is not among the options. Games in
     * level group 1 get one game per unknown item; any other game gets a single game holding the
     * whole selected list.
     */
    public ArrayList buildGamesForWords(int appId, ArrayList listNewWords, int circleId, int gameId, boolean isRandomWords) {

        userSettings = AppPreferences.loadSettings(contextRef.get(), learnLanguageId);

        ArrayList<GameOption> listGames;

        ArrayList<GamesObjectData> listGamesObject = new ArrayList<>();

        if (requestType == 10) {
            listGames = AppUtils.getAllTiles(contextRef.get(), AppUtils.getLanguageId(contextRef.get()),
                    8, -1, userSettings, countUnlearned(listNewWords));
        } else {
            listGames = AppUtils.buildGameItemList(contextRef.get(), AppUtils.getLanguageId(contextRef.get()), appId,
                    8, -1, userSettings, countUnlearned(listNewWords));
        }

        if (listGames.isEmpty() || listNewWords.isEmpty()) {
            return listGamesObject;
        }

        ArrayList<GameItem> listNewWords1;


        // Games 201 and 301 keep the caller's order; every other game id is shuffled below.
        if ((gameId == 201) || (gameId == 301)) {
            listNewWords1 = new ArrayList<>(listNewWords);

        } else {
            if (!isRandomWords) {
                listNewWords1 = new ArrayList<>(listNewWords);

            } else {
                ProgressSyncTask progressSyncTask = new ProgressSyncTask(contextRef.get(), AppUtils.getStoredLanguageId(contextRef.get()));
                // Keeps the items not yet played in this game, according to ProgressSyncTask. An
                // empty result falls back to the full list.
                listNewWords1 = progressSyncTask.filterGamesNotPlayed(appId, gameId, listNewWords);

                if (listNewWords1.isEmpty()) {
                    listNewWords1 = new ArrayList<>(listNewWords);
                } else {
                    // level-1 games need at least 2 items, other games at least 4
                    int minItems = AppUtils.getLevelGroup(appId, gameId) == 1 ? 2 : 4;

                    // Tops up with random items outside the filtered set. Example: minItems 4, one
                    // unplayed item and five others gives the one item plus three random others;
                    // with only one other item available, the result has two items.
                    if (listNewWords1.size() < minItems) {
                        ArrayList<GameItem> listNewWordsTmp = new ArrayList<>(listNewWords);
                        for (GameItem item : listNewWords1) {
                            // remove(Object) drops the first equal element, so GameItem equality
                            // decides which items count as already chosen.
                            listNewWordsTmp.remove(item);
                        }

                        if (!listNewWordsTmp.isEmpty()) {
                            Collections.shuffle(listNewWordsTmp);
                            listNewWords1.addAll(listNewWordsTmp.subList(0, Math.min(listNewWordsTmp.size(), minItems - listNewWords1.size())));
                        }
                    }
                }

            }

            Collections.shuffle(listNewWords1);
        }

        for (int j = 0; j < listGames.size(); j++) {

            // Uses the first option with this game id and stops there; the title comes from that
            // option.
            if (listGames.get(j).getGameId() == gameId) {
                if (AppUtils.getLevelGroup(listGames.get(j).getAppId(), gameId) == 1) {

                    for (int i = 0; i < listNewWords1.size(); i++) {

                        // Known items get no game in this branch, so a list made only of known
                        // items yields no games.
                        if (!listNewWords1.get(i).isKnowWp()) {
                            ArrayList<GameItem> tmpList = new ArrayList<>();
                            tmpList.add(listNewWords1.get(i));

                            listGamesObject.add(new GamesObjectData(listNewWords1.get(i).getAppId(), circleId, gameId, listGames.get(j).getGameTitle(), tmpList));
                        }
                    }
                } else {
                    // The grouped game holds the listNewWords1 instance itself and includes known
                    // items as well.
                    listGamesObject.add(new GamesObjectData(listGames.get(j).getAppId(), circleId, listGames.get(j).getGameId(), listGames.get(j).getGameTitle(), listNewWords1));
                }
                break;
            }
        }


        return listGamesObject;
    }

    /**
     * Builds games for a mode code. Code 111 makes a single game titled from
     * ResourceIds2.hands_free_title; 8 makes one game per item across loadGameOptions; 4 and 5
     * choose games from stored progress bits; 7 spreads items over all available games. Any other
     * code, or a null or empty list, returns an empty list.
     */
    public final ArrayList buildGamesForType(int appId, ArrayList listNewWords, int gameType) {

        ArrayList<GamesObjectData> listGamesObject = new ArrayList<>();

        if (listNewWords == null || listNewWords.isEmpty())
            return listGamesObject;

        ArrayList<GameOption> listGames;

        switch (gameType) {

            case 111:
                // Game id 201 for app 2 and 301 otherwise; the same id also fills the circle id
                // slot.
                int gameId = appId == 2 ? 201 : 301;
                int order = AppPreferences.getHandsFreeOrder(contextRef.get(),
                        AppUtils.getStoredLanguageId(contextRef.get()), appId);
                // Order 2 shuffles the caller's list itself, so the argument is reordered as well.
                if (order == 2) {
                    Collections.shuffle(listNewWords);
                }
                listGamesObject.add(new GamesObjectData(appId, gameId, gameId, contextRef.get().getResources().getString(ResourceIds2.hands_free_title), listNewWords));
                break;

            case 8:
                // Positions 0 to 2 of this list are read directly, so three or more items need at
                // least three options.
                listGames = loadGameOptions(contextRef.get());
                int gamePos = 0;

                for (int g = 0; g < listNewWords.size(); g++) {

                    GameOption gameOption;

                    // the first three items take the games in order, later ones a random game other than the previous one
                    if (gamePos < 3) {
                        gameOption = listGames.get(gamePos);
                        gamePos++;
                    } else {
                        // Compares against the previous game created, so neighbouring items never
                        // share a game. The options are reloaded from the database on every call.
                        gameOption = pickRandomGameExcept(contextRef.get(), listGamesObject.get(listGamesObject.size() - 1).getGameId());
                    }

                    ArrayList<GameItem> tmpList = new ArrayList<>();
                    tmpList.add((GameItem) listNewWords.get(g));
                    listGamesObject.add(new GamesObjectData(appId, gameOption.getGameId(), gameOption.getGameId(), gameOption.getGameTitle(), tmpList));

                }


                break;

            case 4:
            case 5: {

                // Example: progress ids 4, 9 and 12 give the text "4, 9, 12" for the IN clause.
                StringBuilder ids = new StringBuilder();

                for (int i = 0; i < listNewWords.size(); i++) {
                    ids.append(((GameItem) listNewWords.get(i)).getProgressId());

                    if (i < listNewWords.size() - 1) {
                        ids.append(", ");
                    }
                }

                ArrayList<GamesObjectData> tmpList = new ArrayList<>();
                // The last argument is a fixed 3 here, where the other callers pass the unlearned
                // count. userSettings is read from the field, not reloaded.
                ArrayList<GameOption> listGamesAll = AppUtils.buildGameItemList(contextRef.get(),
                        AppUtils.getLanguageId(contextRef.get()), appId, 9, gameType, userSettings, 3);


                LearningDatabase db = UserDataDbHelper.getUserInstance(contextRef.get());
                Cursor cursor;
                String query;


                // Fetches one row per item from progressWords for app 2 or progressPhrases
                // otherwise, with three status fields. Each field is tested with the per-game mask
                // from AppUtils.getStatusMask.
                query = "Select " +
                        "p_WP_ID, " +
                        "gamesPlayedStatus, gamesBestAnswerStatus, gamesLastAnswerStatus " +
                        "from " + (appId == 2 ? "progressWords" : "progressPhrases") +
                        " where languageID = " + AppUtils.getStoredLanguageId(contextRef.get()) +
                        " and p_WP_ID in (" + ids + ")";

                cursor = db.query(query);

                if (cursor != null) {
                    if (cursor.getCount() > 0) {
                        cursor.moveToFirst();

                        while (!cursor.isAfterLast()) {
                            int wordId = cursor.getInt(0);
                            int playedStatus = cursor.getInt(1);
                            int anAnsStatus = cursor.getInt(2);
                            int lastAnsStatus = cursor.getInt(3);

                            // One single-item list, shared by every game built for this row.
                            ArrayList<GameItem> tmpWordList = new ArrayList<>();
                            tmpWordList.add(findWordById(listNewWords, wordId));

                            // Example with mask 8: best status 5 has that bit clear, so type 4
                            // includes the game. Type 5 needs the played bit set and the
                            // last-answer bit clear, as with played 12 and last 4.
                            for (GameOption g : listGamesAll) {

                                // type 4: games without a best answer; type 5: games played but last answered wrong
                                if (((gameType == 4) && ((anAnsStatus & AppUtils.getStatusMask(appId, g.getGameId())) == 0)) ||
                                        ((gameType == 5) &&
                                                (((playedStatus & AppUtils.getStatusMask(appId, g.getGameId())) != 0) &&
                                                        ((lastAnsStatus & AppUtils.getStatusMask(appId, g.getGameId())) == 0)))) {
                                    // Games 216 and 312 expand into a session set for this one
                                    // item through buildSessionGames, without the not-played
                                    // check.
                                    if ((g.getGameId() == 216) || (g.getGameId() == 312)) {
                                        ArrayList<GameItem> listNewWords2 = new ArrayList<>();
                                        listNewWords2.add(findWordById(listNewWords, wordId));
                                        tmpList.addAll(buildSessionGames(appId, listNewWords2, false));
                                    } else {
                                        tmpList.add(new GamesObjectData(appId, g.getGameId(), g.getGameId(), g.getGameTitle(), tmpWordList));
                                    }
                                }
                            }

                            cursor.moveToNext();
                        }
                    }
                    cursor.close();
                }

                ArrayList<GamesObjectData> tmpList1 = new ArrayList<>();
                ArrayList<GamesObjectData> tmpList2 = new ArrayList<>();

                // 209 and 304 games are merged into one game, 306 games into another
                for (int i = tmpList.size() - 1; i >= 0; i--) {
                    // Walks backwards so remove(i) does not shift entries not yet visited. As a
                    // result, tmpList1 and tmpList2 hold their games in reverse order.
                    if (tmpList.get(i).getGameId() == 209) {
                        tmpList1.add(tmpList.get(i));
                        tmpList.remove(i);
                    } else if (tmpList.get(i).getGameId() == 304) {
                        tmpList1.add(tmpList.get(i));
                        tmpList.remove(i);
                    } else if (tmpList.get(i).getGameId() == 306) {
                        tmpList2.add(tmpList.get(i));
                        tmpList.remove(i);
                    }
                }


                if (!tmpList1.isEmpty()) {
                    ArrayList<GameItem> tmpWordList1 = new ArrayList<>();

                    for (GamesObjectData g : tmpList1) {
                        tmpWordList1.addAll(g.getListWp());
                    }

                    // A merged game with a single item gets one more item from the same topic and
                    // subtopic through loadWordsExcluding, which may return none.
                    if (tmpWordList1.size() == 1) {
                        tmpWordList1.addAll(loadWordsExcluding(contextRef.get(), appId, tmpWordList1.get(0).getProgressId()));
                    }

                    // The merged game takes its circle id, game id and title from tmpList1's first
                    // entry, which is the last 209 or 304 game in tmpList. A mix of both ids
                    // therefore ends up under that one id.
                    tmpList.add(new GamesObjectData(appId, tmpList1.get(0).getCircleGameId(), tmpList1.get(0).getGameId(), tmpList1.get(0).getGameTitle(), tmpWordList1));
                }


                if (!tmpList2.isEmpty()) {
                    ArrayList<GameItem> tmpWordList2 = new ArrayList<>();

                    for (GamesObjectData g : tmpList2) {
                        tmpWordList2.addAll(g.getListWp());
                    }

                    if (tmpWordList2.size() == 1) {
                        tmpWordList2.addAll(loadWordsExcluding(contextRef.get(), appId, tmpWordList2.get(0).getProgressId()));
                    }

                    // The 306 games merge the same way into one game, topped up when it holds a
                    // single item.
                    tmpList.add(new GamesObjectData(appId, tmpList2.get(0).getCircleGameId(), tmpList2.get(0).getGameId(), tmpList2.get(0).getGameTitle(), tmpWordList2));
                }


                if (!tmpList.isEmpty()) {
                    listGamesObject.addAll(tmpList);
                    // Shuffles the final set, so single-item and merged games come out in random
                    // order.
                    Collections.shuffle(listGamesObject);
                }

                break;
            }

            case 7: {

                ArrayList<GamesObjectData> tmpList = new ArrayList<>();

                // Works on a shuffled copy, so the caller's list keeps its order.
                ArrayList<GameItem> shuffledWords = new ArrayList<>(listNewWords);
                Collections.shuffle(shuffledWords);

                // Options arrive with 209, 304 and 306 last, so the other games are filled first
                // in each pass.
                ArrayList<GameOption> listGamesAll = loadGameOptionsFor(appId, listNewWords, gameType);

                int limit = 0;

                // Sets how many item slots to fill: 3 items give 5, 150 items give 150, and 250
                // items are capped at 200. Below 5 items, level-1 games reuse random items to
                // reach the limit.
                if (shuffledWords.size() <= 200) {
                    limit = Math.max(shuffledWords.size(), 5);
                } else {
                    limit = 200;
                }

                int g = 0;

                // level-1 games take one item each, grouped games take up to 10 items at a time
                while (g < limit) {
                    int start = g;
                    for (int j = 0; j < listGamesAll.size(); j++) {
                        int tmpGameId = listGamesAll.get(j).getGameId();
                        if (g >= limit) {
                            break;
                        }
                        ArrayList<GameItem> gameWords = new ArrayList<>();

                        if (AppUtils.getLevelGroup(appId, tmpGameId) == 1) {
                            // When g is past the end of the list, which can only happen below 5
                            // items, a random item is reused.
                            gameWords.add(shuffledWords.get(g < shuffledWords.size() ? g :
                                    (new Random()).nextInt(shuffledWords.size())));

                            tmpList.add(new GamesObjectData(appId, listGamesAll.get(j).getGameId(), listGamesAll.get(j).getGameId(),
                                    listGamesAll.get(j).getGameTitle(), gameWords));

                            g++;
                        } else {
                            // Grouped games need at least 3 free slots and take up to 10 items.
                            // Example: 3 items, limit 5 and g at 1 leave four slots, so items 1
                            // and 2 are taken and g becomes 3.
                            int leftSpace = limit - g;

                            if (leftSpace >= 3) {
                                int itemsCount = leftSpace >= 10 ? g + 10 : Math.min(shuffledWords.size(), limit);

                                for (; g < itemsCount; g++) {
                                    gameWords.add(shuffledWords.get(g));
                                }

                                boolean exist = false;

                                // New items join an existing level-group-3 game with the same id
                                // instead of starting another.
                                for (GamesObjectData g2 : tmpList) {
                                    if ((g2.getAppId() == appId) && (g2.getGameId() == tmpGameId)) {
                                        if (AppUtils.getLevelGroup(g2.getAppId(), g2.getGameId()) == 3) {
                                            exist = true;
                                            g2.getListWp().addAll(gameWords);
                                            break;
                                        }
                                    }
                                }

                                if (!exist) {
                                    tmpList.add(new GamesObjectData(appId, listGamesAll.get(j).getGameId(), listGamesAll.get(j).getGameId(),
                                            listGamesAll.get(j).getGameTitle(), gameWords));
                                }

                            }
                        }

                    }

                    // A pass over every option that places nothing ends the loop. This happens
                    // when there are no options, or when only grouped games remain and fewer than
                    // 3 slots are left.
                    if (g == start) {
                        break;
                    }
                }
                // Regroups the games in option order: all games of the first option, then those of
                // the second, and so on.
                listGamesObject = filterByGameOrder(tmpList, listGamesAll);
                break;
            }
        }

        return listGamesObject;
    }

    /**
     * Null entries, and a null or empty list, count as nothing. Example: [known, unknown, null,
     * unknown] gives 2.
     */
    public final int countUnlearned(ArrayList<GameItem> listWords) {
        int counter = 0;
        if (listWords != null && !listWords.isEmpty()) {
            for (GameItem item : listWords) {
                if (item != null) {
                    counter += item.isKnowWp() ? 0 : 1;
                }
            }
        }
        return counter;
    }

    /**
     * Builds one single-item game per unknown item for the session circle, 216 for app 2 and 312
     * otherwise, cycling through a shuffled option list. With check set, items not yet played in
     * that circle are used, topped up to at least two. A null list gives an empty result.
     */
    public ArrayList buildSessionGames(int appId, ArrayList listForLearn, boolean check) {

        userSettings = AppPreferences.loadSettings(contextRef.get(), learnLanguageId);
        ArrayList<GamesObjectData> listGamesObject = new ArrayList<>();

        int circle = appId == 2 ? 216 : 312;

        ArrayList<GameOption> listGames = AppUtils.buildGameItemList(contextRef.get(), AppUtils.getLanguageId(contextRef.get()),
                appId, circle, 0, userSettings, countUnlearned(listForLearn));

        if (listForLearn != null) {
            int wp = 0;

            ArrayList<GameItem> listNewWords1;

            if (!check) {
                listNewWords1 = new ArrayList<>(listForLearn);
            } else {
                ProgressSyncTask progressSyncTask = new ProgressSyncTask(contextRef.get(), AppUtils.getStoredLanguageId(contextRef.get()));
                listNewWords1 = progressSyncTask.filterGamesNotPlayed(appId, circle, listForLearn);

                if (listNewWords1.isEmpty()) {
                    listNewWords1 = new ArrayList<>(listForLearn);
                } else {
                    // at least 2 items; fill up with other items
                    if (listNewWords1.size() < 2) {

                        // Example: one unplayed item and three others give the unplayed item plus
                        // one random other.
                        ArrayList<GameItem> listForLearnTmp = new ArrayList<>(listForLearn);
                        for (GameItem item : listNewWords1) {
                            listForLearnTmp.remove(item);
                        }

                        if (!listForLearnTmp.isEmpty()) {
                            Collections.shuffle(listForLearnTmp);
                            listNewWords1.addAll(listForLearnTmp.subList(0, Math.min(listForLearnTmp.size(), 2 - listNewWords1.size())));
                        }
                    }
                }
            }
            Collections.shuffle(listNewWords1);

            // Shuffles the options in place; orderByGameOrder shuffles them again before grouping.
            Collections.shuffle(listGames);

            // each item gets the next game; known items skip their game slot
            while (wp < listNewWords1.size() && !listGames.isEmpty()) {
                // Each pass hands slot g to the next item, and a known item uses up the slot
                // without getting a game. Example: options [A, B] and items [known, x, y]: slot A
                // is skipped, x gets B, and the next pass gives y A. The non-empty check on the
                // options keeps the loop from spinning when there are none.
                for (int g = 0; g < listGames.size(); g++) {

                    if (wp >= listNewWords1.size())
                        break;

                    if (listNewWords1.get(wp).isKnowWp()) {
                        wp++;
                        continue;
                    }
                    ArrayList<GameItem> childList = new ArrayList<>();
                    childList.add(listNewWords1.get(wp));

                    // The circle id is the session circle, not the item's own game id.
                    listGamesObject.add(new GamesObjectData(appId, appId == 2 ? 216 : 312,
                            listGames.get(g).getGameId(), listGames.get(g).getGameTitle(), childList));

                    wp++;
                }
            }
        }
        return orderByGameOrder(listGamesObject, listGames);
    }


    /**
     * Groups games by game id in a freshly shuffled option order, so games sharing an id stay
     * together but the groups come out in random order. Games whose id matches no option are
     * dropped, and the caller's option list is reordered.
     */
    public final ArrayList orderByGameOrder(ArrayList<GamesObjectData> gameObjects, ArrayList<GameOption> listGames) {
        ArrayList<GamesObjectData> listGamesObject = new ArrayList<>();
        Collections.shuffle(listGames);
        //all elements must be saved in strict order, use list of games and compare
        for (int i = 0; i < listGames.size(); i++) {
            for (int g = 0; g < gameObjects.size(); g++) {
                if (listGames.get(i).getGameId() == gameObjects.get(g).getGameId()) {
                    listGamesObject.add(gameObjects.get(g));
                }
            }
        }

        return listGamesObject;
    }

    /**
     * Same grouping as orderByGameOrder, but it keeps the given option order. A game id listed
     * twice in the options copies its games twice.
     */
    public final ArrayList filterByGameOrder(ArrayList<GamesObjectData> gameObjects, ArrayList<GameOption> listGames) {
        ArrayList<GamesObjectData> listGamesObject = new ArrayList<>();

        //all elements must be saved in strict order, use list of games and compare
        for (int i = 0; i < listGames.size(); i++) {
            for (int g = 0; g < gameObjects.size(); g++) {
                if (listGames.get(i).getGameId() == gameObjects.get(g).getGameId()) {
                    listGamesObject.add(gameObjects.get(g));
                }
            }
        }
        return listGamesObject;
    }

    /**
     * Loads the full description for one word or phrase. It first reads the presentation row
     * (translation id, audio, image and, for words, animation), then joins the native and learning
     * translations. A blank WordDescription comes back when nothing matches, when the chapter
     * filter rejects the entry, or, for words, when the jump speed rule fails; unknown app ids
     * also get one.
     */
    public WordDescription loadWordDetails(int app_id, int wordId) {

        GameSettings2 settings;
        WordDescription wordDes;
        String query;
        String firstQuery;

        String baseNativeTable;
        String baseLearnTable;
        LearningDatabase db;

        switch (app_id) {
            case 2:
                settings = AppPreferences.loadSettings(contextRef.get(), learnLanguageId);
                baseNativeTable = "Words_" + nativeLanguageId;
                baseLearnTable = "Words_" + learnLanguageId;
                db = WordsDbHelper.getWordsInstance(contextRef.get());
                db.attachDatabase(contextRef.get(), baseNativeTable);
                db.attachDatabase(contextRef.get(), baseLearnTable);

                wordDes = new WordDescription();
                // Looks up the presentation by WordID; only the first row is used below.
                firstQuery = "Select a.WordID, a.TranslationWordID, a.AudioID, a.ImageID, b.Animation from (Select WordID, TranslationWordID, AudioID, ImageID from Presentations where WordID = " + wordId + ") as a Join Images as b on a.ImageID = b.ImageID";

                Cursor firstCursor = db.query(firstQuery);
                if (firstCursor != null) {
                    if (firstCursor.getCount() > 0) {
                        firstCursor.moveToFirst();

                        int wordIdNormal = firstCursor.getInt(0);
                        boolean isKnown = AppUtils.isWordKnown(contextRef.get(), learnLanguageId, app_id, wordIdNormal);
                        int tranId = firstCursor.getInt(1);
                        int audioId = firstCursor.getInt(2);
                        int imageId = firstCursor.getInt(3);
                        int animation = firstCursor.getInt(4);
                        // Joins the native row for the translation id with the learning row of the
                        // same WordID. Each CASE yields 0 when the id is 0, otherwise the
                        // translated id, name or short name in the named language. The columns
                        // ending in Native give the learning side's labels in the native language.
                        query = "Select b.WordID as WordID, b.LanguageTranslation as NativeWord, c.LanguageTranslation as LearnWord, " +
                                "case when b.PosID = 0 then b.PosID else (Select PosID from PosTranslations where PosID = b.PosID and " +
                                "LanguageID = " + nativeLanguageId + ") end as NativePosID, " + "case when c.PosID = 0 then c.PosID else (Select PosID from " +
                                "PosTranslations where PosID = c.PosID and LanguageID = " + learnLanguageId + ") end as LearnPosID, " + "case when b.PosID = 0 then b.PosID else (Select LanguageTranslation from " +
                                "PosTranslations where PosID = b.PosID and LanguageID = " + nativeLanguageId + ") end as NativePosTrl, " +
                                "case when c.PosID = 0 then c.PosID else (Select LanguageTranslation from " +
                                "PosTranslations where PosID = c.PosID and LanguageID = " + nativeLanguageId + ") end as LearnPosTrlNative, " +
                                "case when c.PosID = 0 then c.PosID else (Select LanguageTranslation from " +
                                "PosTranslations where PosID = c.PosID and LanguageID = " + learnLanguageId + ") end as LearnPosTrl, " +
                                "case when b.NumberID = 0 then b.NumberID else (Select NumberID from NumberTranslations where NumberID = b.NumberID and " +
                                "LanguageID = " + nativeLanguageId + ") end as NativeNumbID, " + "case when c.NumberID = 0 then c.NumberID else (Select NumberID from " +
                                "NumberTranslations where NumberID = c.NumberID and LanguageID = " + learnLanguageId + ") end as LearnNumbID, " + "case when b.NumberID = 0 then b.NumberID else (Select LanguageTranslation from " +
                                "NumberTranslations where NumberID = b.NumberID and LanguageID = " + nativeLanguageId + ") end as NativeNumbTrl, " +
                                "case when c.NumberID = 0 then c.NumberID else (Select LanguageTranslation from " +
                                "NumberTranslations where NumberID = c.NumberID and LanguageID = " + nativeLanguageId + ") end as LearnNumbTrlNative, " +
                                "case when c.NumberID = 0 then c.NumberID else (Select LanguageTranslation from " +
                                "NumberTranslations where NumberID = c.NumberID and LanguageID = " + learnLanguageId + ") end as LearnNumbTrl, " +
                                "case when b.GenderID = 0 then b.GenderID else (Select GenderID from GenderTranslations where GenderID = b.GenderID and " +
                                "LanguageID = " + nativeLanguageId + ") end as NativeGenderID, " + "case when c.GenderID = 0 then c.GenderID else (Select GenderID from " +
                                "GenderTranslations where GenderID = c.GenderID and LanguageID = " + learnLanguageId + ") end as LearnGenderID, " +
                                "case when b.GenderID = 0 then b.GenderID else (Select LanguageTranslation from " +
                                "GenderTranslations where GenderID = b.GenderID and LanguageID = " + nativeLanguageId + ") end as NativeGenderTrl, " +
                                "case when c.GenderID = 0 then c.GenderID else (Select LanguageTranslation from " +
                                "GenderTranslations where GenderID = c.GenderID and LanguageID = " + nativeLanguageId + ") end as LearnGenderTrlNative, " +
                                "case when c.GenderID = 0 then c.GenderID else (Select LanguageTranslation from " +
                                "GenderTranslations where GenderID = c.GenderID and LanguageID = " + learnLanguageId + ") end as LearnGenderTrl," +
                                "case when b.GenderID = 0 then b.GenderID else (Select ShortTranslation from " +
                                "GenderTranslations where GenderID = b.GenderID and LanguageID = " + nativeLanguageId + ") end as NativeGenderShort, " +
                                "case when c.GenderID = 0 then c.GenderID else (Select ShortTranslation from " +
                                "GenderTranslations where GenderID = c.GenderID and LanguageID = " + nativeLanguageId + ") end as LearnGenderShortNative, " +
                                "case when c.GenderID = 0 then c.GenderID else (Select ShortTranslation from " +
                                "GenderTranslations where GenderID = c.GenderID and LanguageID = " + learnLanguageId + ") end as LearnGenderShort," +
                                "c.Phoneme as Phoneme, b.Prefix as " +
                                "NativePrefix, b.Suffix as NativeSuffix, c.Prefix as LearnPrefix, c.Suffix as LearnSuffix, " +
                                "c.Transliteration as Transliteration, d.Adult as Adult, c.TranslationStressMarks as TranslationStressMarks from (Select * from " +
                                baseNativeTable + ".WordTranslations where LanguageID = " + nativeLanguageId + " and WordID = " + tranId + ") as b Join " +
                                baseLearnTable + ".WordTranslations as c on c.WordID = b.WordID Join Words as d on d.WordID = c.WordID and c.LanguageID = " + learnLanguageId;

                        Cursor cursor = db.query(query);

                        if (cursor != null) {

                            if (cursor.getCount() > 0) {

                                cursor.moveToFirst();

                                // Chapter 0 accepts every entry and chapter 1 only non-Adult rows;
                                // any other chapter leaves the description blank.
                                if (settings.getChapter() == 0 || (settings.getChapter() == 1 && cursor.getInt(cursor.getColumnIndex("Adult")) == 0)) {
                                    int mainPr = cursor.getColumnIndex("Phoneme");
                                    int natPre = cursor.getColumnIndex("NativePrefix");
                                    int natSuf = cursor.getColumnIndex("NativeSuffix");
                                    int lrnPre = cursor.getColumnIndex("LearnPrefix");
                                    int lrnSuf = cursor.getColumnIndex("LearnSuffix");
                                    int ph_tr = cursor.getColumnIndex("Transliteration");
                                    int stressNum = cursor.getColumnIndex("TranslationStressMarks");


                                    // Empty strings become null, so later code only has to test
                                    // for null.
                                    String mainPr1 = cursor.getString(mainPr) == null || (cursor.getString(mainPr) != null && cursor.getString(mainPr).isEmpty()) ? null : cursor.getString(mainPr);

                                    // Prefixes lose every # character, while suffixes are kept as
                                    // stored.
                                    String natPre1 = cursor.getString(natPre) == null || (cursor.getString(natPre) != null && cursor.getString(natPre).isEmpty()) ? null : cursor.getString(natPre).replace("#", "");
                                    String natSuf1 = cursor.getString(natSuf) == null || (cursor.getString(natSuf) != null && cursor.getString(natSuf).isEmpty()) ? null : cursor.getString(natSuf);

                                    String lrnPre1 = cursor.getString(lrnPre) == null || (cursor.getString(lrnPre) != null && cursor.getString(lrnPre).isEmpty()) ? null : cursor.getString(lrnPre).replace("#", "");
                                    String lrnSuf1 = cursor.getString(lrnSuf) == null || (cursor.getString(lrnSuf) != null && cursor.getString(lrnSuf).isEmpty()) ? null : cursor.getString(lrnSuf);

                                    // posTrl holds the Transliteration column.
                                    String posTrl = cursor.getString(ph_tr) != null && !cursor.getString(ph_tr).isEmpty() ?
                                            cursor.getString(ph_tr) : null;

                                    String stressMarks = cursor.getString(stressNum) != null && !cursor.getString(stressNum).isEmpty() ?
                                            cursor.getString(stressNum) : null;


                                    // Jump speed 0 always builds the description; jump speed 1
                                    // builds it only when a transliteration exists.
                                    if (settings.getJumpSpeed() == 0 || (settings.getJumpSpeed() == 1 && posTrl != null)) {
                                        wordDes = new WordDescription(wordIdNormal,
                                                cursor.getString(cursor.getColumnIndex("NativeWord")),
                                                cursor.getString(cursor.getColumnIndex("LearnWord")),
                                                cursor.getInt(cursor.getColumnIndex("NativePosID")),
                                                cursor.getInt(cursor.getColumnIndex("LearnPosID")),
                                                cursor.getString(cursor.getColumnIndex("NativePosTrl")),
                                                cursor.getString(cursor.getColumnIndex("LearnPosTrlNative")),
                                                cursor.getString(cursor.getColumnIndex("LearnPosTrl")),
                                                cursor.getInt(cursor.getColumnIndex("NativeNumbID")),
                                                cursor.getInt(cursor.getColumnIndex("LearnNumbID")),
                                                cursor.getString(cursor.getColumnIndex("NativeNumbTrl")),
                                                cursor.getString(cursor.getColumnIndex("LearnNumbTrlNative")),
                                                cursor.getString(cursor.getColumnIndex("LearnNumbTrl")),
                                                cursor.getInt(cursor.getColumnIndex("NativeGenderID")),
                                                cursor.getInt(cursor.getColumnIndex("LearnGenderID")),
                                                cursor.getString(cursor.getColumnIndex("NativeGenderTrl")),
                                                cursor.getString(cursor.getColumnIndex("LearnGenderTrlNative")),
                                                cursor.getString(cursor.getColumnIndex("LearnGenderTrl")),
                                                cursor.getString(cursor.getColumnIndex("NativeGenderShort")),
                                                cursor.getString(cursor.getColumnIndex("LearnGenderShortNative")),
                                                cursor.getString(cursor.getColumnIndex("LearnGenderShort")),
                                                mainPr1, posTrl, imageId, audioId, natPre1, natSuf1, lrnPre1, lrnSuf1, animation, isKnown, stressMarks);
                                    }
                                }
                            }

                            cursor.close();
                        }
                    }
                    firstCursor.close();
                }

                return wordDes;


            case 3:
                settings = AppPreferences.loadSettings(contextRef.get(), learnLanguageId);
                baseNativeTable = "Phrases_" + nativeLanguageId;
                baseLearnTable = "Phrases_" + learnLanguageId;
                db = PhrasesDatabase.getInstance(contextRef.get());
                db.attachDatabase(contextRef.get(), baseNativeTable);
                db.attachDatabase(contextRef.get(), baseLearnTable);

                wordDes = new WordDescription();

                // Phrases use no Images join and no animation column.
                firstQuery = "Select PhraseID, TranslationPhraseID, AudioID, ImageID from Presentations where PhraseID = " + wordId;
                firstCursor = db.query(firstQuery);

                if (firstCursor != null) {
                    if (firstCursor.getCount() > 0) {
                        firstCursor.moveToFirst();
                        // Loops over every presentation row and every translation row. A later
                        // match replaces an earlier one, so the last matching pair wins.
                        while (!firstCursor.isAfterLast()) {
                            int wordIdNormal = firstCursor.getInt(0);
                            boolean isKnown = AppUtils.isWordKnown(contextRef.get(), learnLanguageId, app_id, wordIdNormal);
                            int tranId = firstCursor.getInt(1);
                            int audioId = firstCursor.getInt(2);
                            int imageId = firstCursor.getInt(3);

                            query = "Select b.PhraseID as PhraseID, b.LanguageTranslation as NativeWord, c.LanguageTranslation as LearnWord, " +
                                    "c.Phoneme as Phoneme, c.Transliteration, d.Informal as Informal, c.PhraseSpace as PhraseSpace, d.Adult, c.TranslationStressMarks from (Select * from " + baseNativeTable + ".PhraseTranslations " +
                                    "where LanguageID = " + nativeLanguageId + " and PhraseID = " + tranId + " ) as b Join " + baseLearnTable + ".PhraseTranslations as c "
                                    + "on c.PhraseID = b.PhraseID and c.LanguageID = " + learnLanguageId + " Join Phrases as d on c.PhraseID = d.PhraseID";

                            Cursor cursor = db.query(query);

                            if (cursor != null) {
                                if (cursor.getCount() > 0) {
                                    cursor.moveToFirst();
                                    while (!cursor.isAfterLast()) {

                                        // Column 7 is d.Adult. The filter works as for words, but
                                        // phrases ignore jump speed.
                                        if (settings.getChapter() == 0 ||
                                                (settings.getChapter() == 1 && cursor.getInt(7) == 0)) {

                                            String phonemeTmp = cursor.getString(3) != null && !cursor.getString(3).isEmpty() ?
                                                    cursor.getString(3) : null;

                                            String ph_trTmp = cursor.getString(4) != null && !cursor.getString(4).isEmpty() ?
                                                    cursor.getString(4) : null;

                                            String stressNumTmp = cursor.getString(8) != null && !cursor.getString(8).isEmpty() ?
                                                    cursor.getString(8) : null;


                                            // Columns by position: 0 is the id, 1 the native text,
                                            // 2 the learning text, 5 Informal and 6 PhraseSpace.
                                            wordDes = new WordDescription(cursor.getInt(0),
                                                    cursor.getString(1),
                                                    cursor.getString(2),
                                                    phonemeTmp,
                                                    ph_trTmp,
                                                    imageId,
                                                    audioId,
                                                    cursor.getInt(5),
                                                    cursor.getString(6),
                                                    isKnown, stressNumTmp);
                                        }
                                        cursor.moveToNext();
                                    }
                                }
                                cursor.close();
                            }
                            firstCursor.moveToNext();
                        }
                    }

                    firstCursor.close();
                }
                return wordDes;
            default:
                return new WordDescription();
        }
    }

    /**
     * Shuffles the caller's rotation in place, then returns the first entry that belongs to
     * AppUtils.getGameIdsForType(appId) and differs from excludeGameId; passing -1 excludes
     * nothing. With no such entry it returns an option with app id and game id -1 and a null
     * title.
     */
    public final GameOption pickGameFor(int appId, int excludeGameId, int[] rotation) {

        // shuffle the rotation and take the first game of this app other than the excluded one
        shuffleArray(rotation);
        for (int gameId : rotation) {
            if (AppUtils.getGameIdsForType(appId).contains(gameId)) {
                if (gameId != excludeGameId) {
                    return new GameOption(appId, gameId, AppUtils.getGameTitle(contextRef.get(), appId, gameId));
                }
            }
        }

        return new GameOption(-1, -1, null);
    }

    /**
     * Reads games 17, 18 and 19 with titles in the native language, in OrderID order, and returns
     * them under app 2. There are at most three options, and a game with no translation row is
     * left out.
     */
    public final ArrayList loadGameOptions(Context context) {
        ArrayList<GameOption> list = new ArrayList<>();

        StringBuilder query = new StringBuilder();
        query.append("Select ");
        query.append("a.GameID, a.LanguageTranslation ");

        query.append("from (Select GameID, LanguageTranslation from GameTranslations where LanguageID = ");
        query.append(AppUtils.getLanguageId(context));

        query.append(" and GameID in (Select GameID from Games where GameID = 17 or GameID = 18 or GameID = 19 order by OrderID))as a Join Games as b" +
                " on a.GameID = b.GameID order by b.OrderID");

        LearningDatabase db = WordsDbHelper.getWordsInstance(context);

        Cursor cursor = db.query(query.toString());


        if (cursor != null) {

            if (cursor.getCount() > 0) {

                cursor.moveToFirst();

                while (!cursor.isAfterLast()) {
                    // Example: GameID 18 becomes 218; the check below admits only the three
                    // shifted ids.
                    int gameId = cursor.getInt(0) + 200;

                    if (gameId == 217 || gameId == 218 || gameId == 219)
                        list.add(new GameOption(2, gameId, cursor.getString(1)));
                    cursor.moveToNext();
                }
            }

            cursor.close();
        }

        return list;
    }

    /**
     * Returns at most one other item from the excluded item's topic and subtopic at the configured
     * levels. Example: rows with ids [7, 12, 15] and 7 excluded skip 7, add 12, then jump past the
     * end. If only 7 exists, the list is empty.
     */
    public final ArrayList loadWordsExcluding(Context context, int appId, int excludeWpId) {

        // These locals hide the topic and subtopic fields, so the query follows the excluded item
        // rather than the task.
        int topicId = AppUtils.getTopicId(context, appId, excludeWpId);
        int subtopicId = AppUtils.getSubtopicId(context, appId, excludeWpId);

        ArrayList<GameItem> listRes = new ArrayList<>();

        String nativeDbName = (appId == 2 ? "Words" : "Phrases") + "_" + nativeLanguageId;
        String learnDbName = (appId == 2 ? "Words" : "Phrases") + "_" + learnLanguageId;

        LearningDatabase db;

        if (appId == 2) {
            db = WordsDbHelper.getWordsInstance(context);
        } else {
            db = PhrasesDatabase.getInstance(context);
        }

        db.attachDatabase(context, nativeDbName);
        db.attachDatabase(context, learnDbName);

        GameSettings2 userSettings = AppPreferences.loadSettings(context, learnLanguageId);

        String query = "";

        if (appId == 2) {
            query = "Select a.WordID, a.TranslationWordID, a.AudioID, a.ImageID, b.Animation from" +
                    " (Select WordID, TranslationWordID, AudioID, ImageID, PresentationID from Presentations where PresentationID in" +
                    " (Select PresentationID from GroupRelations where GroupID in (Select GroupID from Groups where LevelID in " +
                    "(" + levelIds + ") and TopicID =  " + topicId + " and SubtopicID = " + subtopicId + "))) as a" +
                    " Join Images as b on b.ImageID = a.ImageID Join GroupRelations as c on a.PresentationID = c.PresentationID Join Words as w " +
                    "Join " + nativeDbName + ".WordTranslations as q Join " + learnDbName + ".WordTranslations as z on a.WordID = w.WordID " +
                    "and a.WordID = q.WordID and a.WordID = z.WordID " + (userSettings.getChapter() == 1 ? "and w.Adult = " + 0 + " " : "") +
                    "order by c.OrderID";
        } else {
            query = "Select a.PhraseID, a.TranslationPhraseID, a.AudioID, a.ImageID from" +
                    "(Select PhraseID, TranslationPhraseID, AudioID, ImageID, PresentationID from Presentations " +
                    "where PresentationID in (Select PresentationID from GroupRelations where GroupID in (Select GroupID " +
                    "from Groups where LevelID in (" + levelIds + ") and TopicID =  " + topicId + " and subtopicID = " + subtopicId + ")))" +
                    "as a Join GroupRelations as c " +
                    "Join " + nativeDbName + ".PhraseTranslations as q Join " + learnDbName + ".PhraseTranslations as z " +
                    "on a.PresentationID = c.PresentationID and a.PhraseID = q.PhraseID and z.PhraseID = a.PhraseID " +
                    "Join Phrases as p on a.PhraseID = p.PhraseID " + (userSettings.getChapter() == 1 ? "and p.Adult = " + 0 + " " : "") +
                    " order by c.OrderID";

        }

        Cursor cursor = db.query(query);

        if (cursor != null) {

            if (cursor.getCount() > 0) {

                cursor.moveToFirst();

                while (!cursor.isAfterLast()) {
                    int wordId = cursor.getInt(0);
                    int audioId = cursor.getInt(2);


                    if (wordId != excludeWpId) {
                        GameItem item = new GameItem(appId, wordId, audioId,
                                AppUtils.isWordKnown(context, learnLanguageId, appId, wordId));
                        listRes.add(item);
                    }

                    // stop after the first item found
                    if (!listRes.isEmpty()) {
                        // moveToLast, followed by the moveToNext below, leaves the cursor after
                        // the last row and ends the loop.
                        cursor.moveToLast();

                    }

                    cursor.moveToNext();
                }
            }

            cursor.close();
        }

        return listRes;
    }

    /**
     * Shuffles in place, swapping each position i with a strictly lower index. Drawing i itself
     * redraws the same position, because i is raised by one and the loop's decrement brings it
     * back. For two or more entries every entry therefore moves: a two-entry array is always
     * swapped. Empty and one-entry arrays stay unchanged.
     */
    public static void shuffleArray(int[] ar) {
        Random rnd = new Random();
        for (int i = ar.length - 1; i > 0; i--) {
            int index = rnd.nextInt(i + 1);
            if (i == index) {
                // retry this position
                i = i + 1;
            } else { //swap
                int a = ar[index];
                ar[index] = ar[i];
                ar[i] = a;
            }
        }
    }

    /**
     * Receives the loaded list on the main thread through deliverResult; the list may be null.
     */
    public interface ResultListener {
        void onResult(ArrayList list);
    }

    /**
     * Holds the listener. Access goes through the static helpers, which need a non-null holder.
     */
    public static class CallbackHolder {
        public ResultListener listener;

        public CallbackHolder() {}

        public static ResultListener getListener(CallbackHolder holder) {
            return holder.listener;
        }

        public static void setListener(CallbackHolder holder, ResultListener listener) {
            holder.listener = listener;
        }
    }

    /**
     * Linear scan by progress id; an empty list gives false.
     */
    public final boolean containsWordId(ArrayList<GameItem> items, int wordId) {
        for (GameItem item : items) {
            if (item.getProgressId() == wordId) return true;
        }
        return false;
    }

    /**
     * Returns the first item with this progress id, or null when none has it.
     */
    public final GameItem findWordById(ArrayList<GameItem> listNewWords, int wordId) {
        for (GameItem item : listNewWords) {
            if (item.getProgressId() == wordId) {
                return item;
            }
        }
        return null;
    }

    /**
     * Reshuffles the options until the first one differs from excludeGameId. At least one option
     * must have another id.
     */
    public final GameOption pickRandomGameExcept(Context context, int excludeGameId) {
        ArrayList<GameOption> games = loadGameOptions(context);
        do {
            Collections.shuffle(games);
        } while (games.get(0).getGameId() == excludeGameId);
        return games.get(0);
    }

    /**
     * Builds the option list for mode 9 with the caller's game type and the unlearned count. It
     * then moves 209, 304 and 306 to the end, keeping their original order.
     */
    public final ArrayList<GameOption> loadGameOptionsFor(int appId, ArrayList<GameItem> listItems, int gameType) {
        ArrayList<GameOption> listGamesAll = AppUtils.buildGameItemList(contextRef.get(), AppUtils.getLanguageId(contextRef.get()),
                appId, 9, gameType, userSettings, countUnlearned(listItems));


        for (int j = 0, n = listGamesAll.size(); j < n; j++) {
            // move games 209, 304 and 306 to the end
            if ((listGamesAll.get(j).getGameId() == 209) || (listGamesAll.get(j).getGameId() == 304) || (listGamesAll.get(j).getGameId() == 306)) {
                // Example: [209, A, 304, B] becomes [A, B, 209, 304]. j steps back to recheck the
                // shifted slot, and n shrinks so moved entries are not visited again.
                listGamesAll.add(listGamesAll.get(j));
                listGamesAll.remove(listGamesAll.get(j));
                j--;
                n--;
            }
        }
        return listGamesAll;
    }

}
