/*
 * Reads alphabet-learning content from the Media table of AlphabetDatabase and turns it into HTML
 * strings, QuestionDetail and MediaEntry lists, glyph path lists and filled-in views. Media rows
 * form a tree through ParentMediaID, with TypeID values 5, 9, 11 and 14 marking levels, and
 * several methods walk two or three levels of that tree with nested subqueries built by
 * concatenating ids into SQL. Quiz loading also reads per-word state from the user database and
 * keeps a per-formula reading position in AppPreferences, so successive calls page through a
 * formula's words. Translations come from a separate words database attached per language. The
 * class holds no fields, and every non-null cursor it opens is closed before the method returns.
 */
package app.learning;

import achievements.MediaFiles;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Paint;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import model2.HighlightedText;
import model2.MediaEntry;

import app.database.AlphabetDatabase;
import app.database.LearningDatabase;
import app.database.UserDataDbHelper;
import app.database.WordsDbHelper;

import app.model.quiz.QuestionDetail;

import app.resources.ColorRes;
import app.resources.ViewIds;

import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;

import glyph.GlyphPath;

import logging.Logger;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MediaRepository {

    // ── Title & topic ──────────────────────────────────────────────────────────

    public String getTitleHtml(Context context, int topicId) {
        // The first colour is chosen by dark mode; the other two colours passed to the markup
        // builder are fixed black.
        String colorStr = (AppUtils.isDarkModeEnabled(context) ? "#6BB5FF" : "#3D85EA");
        String html = "";
        // Joins each child of the topic (a) with those of its own children (b) that have InfoN1 =
        // 1, so one child can yield several rows; a.InfoS1 is segmented using b.InfoS2.
        Cursor formulasCursor = AlphabetDatabase.getInstance(context).query("Select a.InfoS1, b.InfoS2, b.InfoS1 from (Select MediaID, InfoS1 from Media where ParentMediaID = " + topicId + ")as a Join Media as b on a.MediaID = b.ParentMediaID and b.InfoN1 = 1");
        if (formulasCursor != null) {
            if (formulasCursor.getCount() > 0) {
                formulasCursor.moveToFirst();
                // Each row becomes one coloured segment, and a black ", " separator follows every
                // segment except the last, so three rows give "A, B, C" and one row gives no
                // separator; a null cursor or no rows returns the empty string.
                while (!formulasCursor.isAfterLast()) {
                    PhonemeFormatter formatter = new PhonemeFormatter();
                    HighlightedText h = formatter.createSegmentation(formulasCursor.getString(0), formulasCursor.getString(1));
                    html += h.buildColoredMarkup(colorStr, "#000000", "#000000") + (!formulasCursor.isLast() ? "<font color=" + "#000000" + ">, </font>" : "");
                    formulasCursor.moveToNext();
                }
            }
            formulasCursor.close();
        }
        return html;
    }

    public QuestionDetail loadFirstTopic(Context context, int languageId) {
        // Takes the TypeID 9 row with the lowest OrderID among grandchildren of active (InfoN1 =
        // 1) TypeID 5 rows in the language; the ORDER BY inside the IN subquery does not change
        // which rows qualify, only the outer ORDER BY decides.
        String query = "Select MediaID, InfoS1, InfoS2, InfoS4, InfoS6, ParentMediaID from Media where " +
                "LanguageID = " + languageId + " and TypeID = 9 and ParentMediaID in (Select MediaID from Media where ParentMediaID in " +
                "(Select MediaID from Media where LanguageID = " + languageId + " and TypeID = 5 and infoN1 = 1 order by orderID)) " +
                "order by OrderID ASC limit 1";
        // Stays null when the query finds no row or the cursor is null, so callers get null rather
        // than an empty detail.
        QuestionDetail detail = null;
        Cursor formulasCursor = AlphabetDatabase.getInstance(context).query(query);
        if (formulasCursor != null) {
            if (formulasCursor.getCount() > 0) {
                formulasCursor.moveToFirst();
                // Column mapping: MediaID, InfoS1, the initial of InfoS1, the first character of
                // InfoS2 (a space when InfoS2 is empty), InfoS4, InfoS6 and ParentMediaID;
                // loadWrongChoices and getWrongLetters build QuestionDetail the same way.
                detail = new QuestionDetail(
                        formulasCursor.getInt(0),
                        formulasCursor.getString(1),
                        AppUtils.getInitial(formulasCursor.getString(1)),
                        !formulasCursor.getString(2).isEmpty() ? formulasCursor.getString(2).charAt(0) : ' ',
                        formulasCursor.getString(3),
                        formulasCursor.getString(4),
                        formulasCursor.getInt(5)
                );
            }
            formulasCursor.close();
        }
        return detail;
    }

    public String formatHighlighted(Context context, String title, char pl, char pe) {
        // Yields the text before the highlight, the single highlighted character and the text
        // after it; splitByLetters returns null when the title contains neither pl nor pe, so this
        // method depends on one of them being present.
        String[] array = splitByLetters(title, pl, pe);
        String textColor = context.getResources().getString(ColorRes.textPrimary);
        // Only the middle part is bold and uses theme colour 1; the outer parts use the primary
        // text colour resource. Example: title "cat" with pl 'a' and pe ' ' splits into "c", "a",
        // "t".
        return "<font color='" + textColor + "'>" + array[0] + "</font>" +
                "<font color='" + AppUtils.getThemeColorHex(context, 1) + "'><b>" + array[1] + "</b></font>" +
                "<font color='" + textColor + "'>" + array[2] + "</font>";
    }

    // ── Stroke / fill loading ──────────────────────────────────────────────────

    public List loadStrokes(Context context, int mediaId, String key) {
        // Reads and parses the whole paths JSON file on every call; the file is an object keyed by
        // media id, each entry holding arrays of path strings under names such as key.
        List list = new ArrayList();
        String path = MediaFiles.getPathsJsonPath(context);
        JSONObject itemsJson = readJsonFile(new File(path));
        if (itemsJson != null) {
            // isNull is true both for a missing id and for an explicit JSON null, so either case
            // returns an empty list.
            if (!itemsJson.isNull(String.valueOf(mediaId))) {
                try {
                    JSONObject item = itemsJson.getJSONObject(String.valueOf(mediaId));
                    JSONArray array = item.getJSONArray(key);
                    // Each string becomes one GlyphPath with STROKE style; a missing key or a bad
                    // entry throws JSONException, caught outside the loop, so paths added before
                    // the failure remain in the returned list.
                    for (int i = 0; i < array.length(); i++) {
                        array.getString(i);
                        GlyphPath gp = new GlyphPath();
                        gp.setPath(array.getString(i));
                        gp.setStyle(Paint.Style.STROKE);
                        list.add(gp);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return list;
    }

    /**
     * Returns null when the file does not exist or when reading or parsing fails in any way, since
     * every exception is caught here.
     */
    public final JSONObject readJsonFile(File filePath) {
        JSONObject jsonObject = null;
        if (filePath.exists()) {
            try {
                InputStream is = new BufferedInputStream(new FileInputStream(filePath));
                // The content is read into one byte buffer and decoded as UTF-8 before being
                // parsed as a JSON object.
                byte[] bytes = new byte[is.available()];
                is.read(bytes);
                is.close();
                String json = new String(bytes, StandardCharsets.UTF_8);
                jsonObject = new JSONObject(json);
            } catch (Exception e) {
                e.printStackTrace();
                e.getMessage();
            }
        }
        return jsonObject;
    }

    /**
     * Same file, lookup and failure handling as loadStrokes; the only difference is the FILL style
     * set on each path.
     */
    public List loadFills(Context context, int mediaId, String key) {
        List list = new ArrayList();
        String path = MediaFiles.getPathsJsonPath(context);
        JSONObject itemsJson = readJsonFile(new File(path));
        if (itemsJson != null) {
            if (!itemsJson.isNull(String.valueOf(mediaId))) {
                try {
                    JSONObject item = itemsJson.getJSONObject(String.valueOf(mediaId));
                    JSONArray array = item.getJSONArray(key);
                    for (int i = 0; i < array.length(); i++) {
                        GlyphPath gp = new GlyphPath();
                        gp.setPath(array.getString(i));
                        gp.setStyle(Paint.Style.FILL);
                        list.add(gp);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return list;
    }

    // ── Word translation ───────────────────────────────────────────────────────

    public String getLinkedMediaText(Context context, int mediaId) {
        // Two hops: the inner select reads InfoN2 of mediaId as the id of another Media row, which
        // is then read in the stored language; its InfoS1 and InfoS2 are joined with no separator,
        // so "ab" and "c" give "abc". Returns "" when either row is missing.
        Cursor cursor = AlphabetDatabase.getInstance(context).query("Select InfoS1, InfoS2 from Media where LanguageID = " + AppUtils.getStoredLanguageId(context) + " and MediaId = (Select InfoN2 from Media where MediaID = " + mediaId + ")");
        String text = "";
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                text = cursor.getString(0) + cursor.getString(1);
            }
            cursor.close();
        }
        return text;
    }

    public String getTranslatedWord(Context context, int formulaId) {
        // Two language ids are in play: the stored one selects the Media row, while getLanguageId
        // chooses which words database the translation is read from.
        int languageId = AppUtils.getStoredLanguageId(context);
        int ownLanguage = AppUtils.getLanguageId(context);
        String query = "Select InfoN4 from Media where LanguageID = " + languageId + " and MediaID = " + formulaId;
        String translatedWord = "";
        Cursor formulasCursor = AlphabetDatabase.getInstance(context).query(query);
        if (formulasCursor != null) {
            if (formulasCursor.getCount() > 0) {
                formulasCursor.moveToFirst();
                // A non-zero InfoN4 is taken as a word id and looked up in the words database; 0
                // leaves the result as the empty string.
                if (formulasCursor.getInt(0) != 0) {
                    translatedWord = loadWordTranslation(context, ownLanguage, formulasCursor.getInt(0));
                }
            }
            formulasCursor.close();
        }
        return translatedWord;
    }

    public String loadWordTranslation(Context context, int ownLanguage, int wordId) {
        String resultText = "";
        LearningDatabase dbHelper = WordsDbHelper.getWordsInstance(context);
        // The per-language words file is attached under the schema name Words_<ownLanguage>, for
        // example ownLanguage 7 gives Words_7.WordTranslations; the attach must come before the
        // query, which names its table through that schema.
        String customAppName = "Words_" + ownLanguage;
        dbHelper.attachDatabase(context, customAppName);
        Cursor wordsCursor = dbHelper.query("Select LanguageTranslation from " + customAppName + ".WordTranslations where WordID = " + wordId);
        if (wordsCursor != null) {
            if (wordsCursor.getCount() > 0) {
                wordsCursor.moveToFirst();
                // Only the first matching row is used; no match returns "".
                resultText = wordsCursor.getString(0);
            }
            wordsCursor.close();
        }
        return resultText;
    }

    public int getMediaFlag(Context context, int mediaID) {
        // -1 is returned when no row has this id in the stored language.
        int result = -1;
        Cursor cursor = AlphabetDatabase.getInstance(context).query("Select InfoN1 from Media where MediaID = " + mediaID + " and LanguageID = " + AppUtils.getStoredLanguageId(context));
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                result = cursor.getInt(0);
            }
            cursor.close();
        }
        return result;
    }

    // ── String utilities ───────────────────────────────────────────────────────

    public String[] splitByLetters(String title, char pl, char pe) {
        // Always passes null, so splitAtMatch takes its single-character path and the highlighted
        // part is exactly one character.
        String partToFind = null;
        return splitAtMatch(title, partToFind, pl, pe);
    }

    // Splits the title into the text before the highlighted part, the part itself and the text after it.
    public String[] splitAtMatch(String title, String partToFind, char pl, char pe) {
        // Stays null, and is returned as null, when the contains check below fails.
        String[] array = null;
        // substringLength is the number of characters that follow indexMain in the middle part: 0
        // when no part is given, the part length minus one otherwise.
        int substringLength = 0;
        if (partToFind != null) {
            substringLength = partToFind.length() - 1;
        }
        // A space in pe stands for "no letter" here (the same placeholder used for an empty InfoS2
        // above), so the check falls back to pl.
        char magicChar = pe;
        if (pe == ' ') magicChar = pl;

        // Proceeds only when the title contains at least one of the two letters; otherwise the
        // method returns null.
        if (title.contains(String.valueOf(magicChar)) || title.contains(String.valueOf(pl == ' ' ? pe : pl))) {
            int indexStart = 0;
            int index = -1;
            int indexExtra = -1;
            int indexMain = -1;

            // Case-insensitive scan for the first position where every character of partToFind
            // matches; a part of length one skips this scan and falls to the branch that searches
            // pl and pe instead.
            if (partToFind != null && partToFind.length() > 1) {
                int len = partToFind.length();
                for (int i = indexStart; i < title.length(); i++) {
                    // indexStart stays 0, so this compares against the first character of
                    // partToFind before checking the rest.
                    if (Character.toLowerCase(title.charAt(i)) == Character.toLowerCase(partToFind.charAt(indexStart)) && len + i < title.length()) {
                        boolean matches = true;
                        for (int j = 0; j < partToFind.length(); j++) {
                            if (Character.toLowerCase(title.charAt(i + j)) != Character.toLowerCase(partToFind.charAt(j)))
                                matches = false;
                        }
                        if (matches) {
                            indexMain = i;
                            break;
                        }
                    }
                }

            } else {
                // The first occurrence of pl is preferred; pe is searched only when pl is absent
                // and pe is not a space. This branch compares case-sensitively, unlike the scan
                // above.
                if (title.contains(String.valueOf(pl))) {
                    indexMain = title.indexOf(String.valueOf(pl));
                    index = title.indexOf(String.valueOf(pl));
                } else {
                    if (pe != ' ') {
                        indexMain = title.indexOf(String.valueOf(pe));
                        index = title.indexOf(String.valueOf(pe));
                    }
                }
            }

            // indexExtra is the last occurrence of either letter, or of pl alone when pe is a
            // space.
            if (pe != ' ') {
                indexExtra = Math.max(title.lastIndexOf(String.valueOf(pl)), title.lastIndexOf(String.valueOf(pe)));
            } else {
                indexExtra = title.lastIndexOf(String.valueOf(pl));
            }
            // Moves the highlight to that last occurrence when the title ends with it or nothing
            // was found, unless the first match is at position 0. Example: "atat" with pl 't', pe
            // ' ' has indexMain 1 and indexExtra 3, the last index, so the split becomes "ata",
            // "t", ""; for "tat" indexMain 0 is kept, giving "", "t", "at".
            if (indexMain != 0 && (indexExtra == title.length() - 1 || indexMain == -1)) {
                indexMain = indexExtra;
            }


            StringBuilder prefix = new StringBuilder();
            StringBuilder middle = new StringBuilder();
            StringBuilder suffix = new StringBuilder();

            // One pass puts each character before indexMain into prefix, indexMain through
            // indexMain + substringLength into middle, and the rest into suffix, so the three
            // parts joined give back the title.
            for (int f = 0; f < title.length(); f++) {
                if (f < indexMain) {
                    prefix.append(title.charAt(f));
                }

                if (f >= indexMain && f <= indexMain + substringLength) {
                    middle.append(title.charAt(f));
                } else if (f > indexMain + substringLength) {
                    suffix.append(title.charAt(f));
                }
            }
            array = new String[]{String.valueOf(prefix), String.valueOf(middle), String.valueOf(suffix)};
        }

        return array;
    }

    // ── Letter quiz question loading ───────────────────────────────────────────

    public ArrayList loadQuizItems(Context context, int gameId, int topicId) {
        // Collects, for each formula of the topic, up to two weak words followed by a page of
        // further words; finalIDs records every added MediaID so that the page queries skip words
        // that were already added.
        ArrayList<MediaEntry> questions = new ArrayList<>();
        LearningDatabase dbHelper = UserDataDbHelper.getUserInstance(context);
        ArrayList<Integer> finalIDs = new ArrayList<>();
        // limit is reset for every formula in the loop. Each weak word added lowers the page size
        // for that formula.
        int limit = 6;
        int languageId = AppUtils.getStoredLanguageId(context);
        // Selects the topic's TypeID 11 children that have at least one TypeID 14 child in the
        // stored language; children with no such rows produce no questions.
        String query = "Select MediaID FROM Media WHERE TypeID = 11 AND ParentMediaID = " + topicId + " and MediaID IN(select ParentMediaID from Media where LanguageID = " + languageId + " and TypeID = 14 and ParentMediaID IN(Select MediaID from Media where LanguageID = " + languageId + " and TypeID = 11 and ParentMediaID = " + topicId + "))";
        LearningDatabase currentDB = AlphabetDatabase.getInstance(context);
        Cursor cursorMediaIDs = currentDB.query(query);
        ArrayList<Integer> mediaIDs = new ArrayList<>();
        if (cursorMediaIDs != null) {
            if (cursorMediaIDs.getCount() > 0) {
                cursorMediaIDs.moveToFirst();
                while (!cursorMediaIDs.isAfterLast()) {
                    mediaIDs.add(cursorMediaIDs.getInt(0));
                    cursorMediaIDs.moveToNext();
                }
            }
            cursorMediaIDs.close();
        }

        if (!mediaIDs.isEmpty()) {
            for (int formulaID : mediaIDs) {
                limit = 6;
                // Chooses up to two words with the highest Wrong count for this game, topic and
                // formula, restricted to LastType = -1; the outer random ORDER BY only shuffles
                // those already chosen.
                query = "Select WordID from (SELECT WordID FROM alphabetWordsState WHERE GameID = " + gameId + " and LastType = -1 and TopicID = " + topicId + " and FormulaID = " + formulaID + " order by Wrong DESC Limit 2)order by  random()";
                Cursor cursorState = dbHelper.query(query);
                ArrayList<Integer> mediaIDsState = new ArrayList<>();
                if (cursorState != null) {
                    if (cursorState.getCount() > 0) {
                        cursorState.moveToFirst();
                        while (!cursorState.isAfterLast()) {
                            mediaIDsState.add(cursorState.getInt(0));
                            cursorState.moveToNext();
                        }
                    }
                    cursorState.close();
                }

                int orderID = 0;

                // Each weak word is loaded with its parent row through the LEFT JOIN, and each row
                // found lowers limit, so two weak words leave room for a page of 4.
                for (int wordMedia : mediaIDsState) {
                    query = "Select m.MediaID as MediaID, m.ParentMediaID as ParentMediaID, m.InfoS1 as InfoS1, m.InfoS2 as InfoS2, f.InfoS1 as fInfoS1, " +
                            "f.MediaID as fMediaID, f.ParentMediaID as fParentMediaID, " +
                            "m.OrderID as OrderID from (Select MediaID, ParentMediaID, InfoS1, InfoS2, OrderID FROM Media WHERE MediaID = " + wordMedia + ") as m " +
                            "LEFT JOIN Media AS f ON m.ParentMediaID = f.MediaID ";
                    Cursor cursor = currentDB.query(query);
                    if (cursor != null) {
                        if (cursor.getCount() > 0) {
                            cursor.moveToFirst();
                            while (!cursor.isAfterLast()) {
                                // MediaEntry arguments: word MediaID, ParentMediaID, InfoS1,
                                // InfoS2, then the parent's InfoS1, MediaID and ParentMediaID;
                                // column 7, OrderID, is read only for the saved position.
                                questions.add(new MediaEntry(cursor.getInt(0), cursor.getInt(1), cursor.getString(2), cursor.getString(3), cursor.getString(4), cursor.getInt(5), cursor.getInt(6)));
                                finalIDs.add(cursor.getInt(0));
                                limit--;
                                cursor.moveToNext();
                            }
                        }

                        cursor.close();
                    }
                }

                int opSet = 0;
                // Next page of the formula's words after the position saved in AppPreferences, in
                // OrderID order, at most limit rows; opSet counts every row returned, including
                // any skipped below as already added.
                query = "Select m.MediaID as MediaID, m.ParentMediaID as ParentMediaID, m.InfoS1 as InfoS1, m.InfoS2 as InfoS2, f.InfoS1 as fInfoS1, " +
                        "f.MediaID as fMediaID, f.ParentMediaID as fParentMediaID, " +
                        "m.OrderID as OrderID from (Select MediaID, ParentMediaID, InfoS1, InfoS2, OrderID FROM Media WHERE TypeID = 14 and LanguageID = " + languageId + " AND  ParentMediaID = " + formulaID + " and OrderID > " + AppPreferences.getWordsOrder(context, formulaID) + " order by OrderID Limit " + limit + ") as m " +
                        "LEFT JOIN Media AS f ON m.ParentMediaID = f.MediaID ";
                Cursor cursor = currentDB.query(query);
                if (cursor != null) {
                    if (cursor.getCount() > 0) {
                        opSet = cursor.getCount();
                        cursor.moveToFirst();
                        orderID = 0;
                        while (!cursor.isAfterLast()) {
                            // orderID ends as the OrderID of the page's last row, which is saved
                            // as the position when the page was full.
                            orderID = cursor.getInt(7);
                            // Skips weak words already added above, so the page can add fewer
                            // entries than opSet.
                            if (finalIDs.isEmpty() || !finalIDs.contains(cursor.getInt(0))) {
                                questions.add(new MediaEntry(cursor.getInt(0), cursor.getInt(1), cursor.getString(2), cursor.getString(3), cursor.getString(4), cursor.getInt(5), cursor.getInt(6)));
                                finalIDs.add(cursor.getInt(0));
                            }

                            cursor.moveToNext();
                        }
                    }
                    cursor.close();
                }

                // A short page means the end of the formula's words was reached, so limit - opSet
                // more are taken from the start (lowest OrderIDs above 0). Example: limit 4, saved
                // position 10 and only OrderIDs 11 and 12 left give opSet 2 and two more rows from
                // the start; a full page of 11 to 14 instead saves 14.
                if (opSet < limit) {
                    query = "Select m.MediaID as MediaID, m.ParentMediaID as ParentMediaID, m.InfoS1 as InfoS1, m.InfoS2 as InfoS2, f.InfoS1 as fInfoS1, " +
                            "f.MediaID as fMediaID, f.ParentMediaID as fParentMediaID, " +
                            "m.OrderID as OrderID from (Select MediaID, ParentMediaID, InfoS1, InfoS2, OrderID FROM Media WHERE TypeID = 14 and LanguageID = " + languageId + " AND  ParentMediaID = " + formulaID + " and OrderID > 0 order by OrderID Limit " + (limit - opSet) + ") as m " +
                            "LEFT JOIN Media AS f ON m.ParentMediaID = f.MediaID ";
                    cursor = currentDB.query(query);
                    if (cursor != null) {
                        if (cursor.getCount() > 0) {
                            cursor.moveToFirst();
                            while (!cursor.isAfterLast()) {
                                if (finalIDs.isEmpty() || !finalIDs.contains(cursor.getInt(0))) {
                                    questions.add(new MediaEntry(cursor.getInt(0), cursor.getInt(1), cursor.getString(2), cursor.getString(3), cursor.getString(4), cursor.getInt(5), cursor.getInt(6)));
                                    finalIDs.add(cursor.getInt(0));
                                }
                                cursor.moveToNext();
                            }

                            // The saved position becomes the OrderID of the last wrapped row; when
                            // the wrap query returns no rows the saved position is left as it was.
                            cursor.moveToLast();
                            AppPreferences.setWordsOrder(context, formulaID, cursor.getInt(7));
                        }
                        cursor.close();
                    }
                } else {
                    AppPreferences.setWordsOrder(context, formulaID, orderID);
                }
            }
        }
        return questions;
    }

    public ArrayList loadRandomSubItems(Context context, ArrayList mediaIDForExam) {
        ArrayList mediaList = new ArrayList<>();
        String header;
        // toArray into a String array requires every element to be a String; Arrays.toString gives
        // "[3, 8]" and the bracket swap turns it into the SQL list "(3, 8)".
        String mediaIdList = (Arrays.toString((String[]) mediaIDForExam.toArray(new String[mediaIDForExam.size()])));
        // Selects the grandchildren of the given ids; the innermost MediaID IN select just keeps
        // ids that exist as Media rows.
        header = "Select MediaID from Media where ParentMediaID in (Select MediaID from Media where ParentMediaId in " +
                "(Select MediaID from Media where MediaID in " + mediaIdList.replace("[", "(").replace("]", ")") + "))";

        Cursor mediaIDs = AlphabetDatabase.getInstance(context).query(header);
        if (mediaIDs != null) {
            if (mediaIDs.getCount() > 0) {
                mediaIDs.moveToFirst();
                while (!mediaIDs.isAfterLast()) {
                    // For each grandchild, up to three of its TypeID 14 children are read with
                    // their parent data, one query per grandchild.
                    String query = "Select m.MediaID as MediaID, m.ParentMediaID as ParentMediaID, m.InfoS1 as InfoS1, m.InfoS2 as InfoS2, f.InfoS1 as fInfoS1, " +
                            "f.MediaID as fMediaID, f.ParentMediaID as fParentMediaID " +
                            "from (Select MediaID, ParentMediaID, InfoS1, InfoS2 FROM Media WHERE TypeID = 14 AND  ParentMediaID = " + mediaIDs.getInt(0) + " limit 3) as m " +
                            "LEFT JOIN Media AS f ON m.ParentMediaID = f.MediaID order by random()";
                    Cursor cursor = AlphabetDatabase.getInstance(context).query(query);
                    if (cursor != null) {
                        if (cursor.getCount() > 0) {
                            cursor.moveToFirst();
                            while (!cursor.isAfterLast()) {
                                mediaList.add(new MediaEntry(cursor.getInt(0), cursor.getInt(1), cursor.getString(2), cursor.getString(3), cursor.getString(4), cursor.getInt(5), cursor.getInt(6)));
                                cursor.moveToNext();
                            }
                        }
                        cursor.close();
                    }
                    mediaIDs.moveToNext();
                }
            }

            mediaIDs.close();
        }
        // The combined list is shuffled, so the grouping by parent from the per-grandchild queries
        // does not survive in the result.
        Collections.shuffle(mediaList);
        return mediaList;
    }

    public ArrayList loadWrongChoices(Context context, ArrayList mediaIDForExam, int wrongLetterCount) {
        String mediaIDS = "";
        StringBuilder mediaIDBuilder = new StringBuilder();
        // Each element is cast to QuestionDetail, and its getNumber value is excluded as a MediaID
        // in the query.
        for (QuestionDetail detail : (ArrayList<QuestionDetail>) mediaIDForExam) {
            mediaIDBuilder.append(detail.getNumber()).append(", ");
        }
        // Trims the trailing ", ": ids 4 and 9 build "4, 9, " and become "4, 9". The list must not
        // be empty, because trimming two characters from an empty builder throws.
        mediaIDS = mediaIDBuilder.replace(mediaIDBuilder.length() - 2, mediaIDBuilder.length(), "").toString();

        ArrayList labels = new ArrayList<>();
        LearningDatabase db = AlphabetDatabase.getInstance(context);
        // Candidates are grandchildren of active TypeID 5 rows in the stored language, minus the
        // excluded ids, picked at random up to wrongLetterCount; fewer rows come back when there
        // are not enough candidates.
        String query = "Select MediaID, InfoS1, InfoS2, InfoS4, InfoS6, ParentMediaID from Media where ParentMediaID in " +
                "(Select MediaID from Media where ParentMediaID in (Select MediaID from Media where LanguageID = " + AppUtils.getStoredLanguageId(context) + " and TypeID = 5 and InfoN1 = 1)) " +
                "and MediaID not in (" + mediaIDS + ") order by random() Limit " + (wrongLetterCount);
        Cursor formulasCursor = db.query(query);
        if (formulasCursor != null) {
            if (formulasCursor.getCount() > 0) {
                formulasCursor.moveToFirst();
                while (!formulasCursor.isAfterLast()) {
                    QuestionDetail item = new QuestionDetail(
                            formulasCursor.getInt(0),
                            formulasCursor.getString(1),
                            AppUtils.getInitial(formulasCursor.getString(1)),
                            !formulasCursor.getString(2).isEmpty() ? formulasCursor.getString(2).charAt(0) : ' ',
                            formulasCursor.getString(3),
                            formulasCursor.getString(4),
                            formulasCursor.getInt(5)
                    );
                    labels.add(item);
                    formulasCursor.moveToNext();
                }
            }
            formulasCursor.close();
        }
        Collections.shuffle(labels);

        return labels;
    }

    public ArrayList getWrongLetters(Context context, QuestionDetail mediaID, int wrongLetters) {
        ArrayList labels = new ArrayList();
        LearningDatabase db = AlphabetDatabase.getInstance(context);
        String query = "";
        // Each filter is dropped when its letter is the space placeholder; otherwise rows whose
        // InfoS1 equals the getFirstLetter value or whose InfoS2 equals the getLastLetter value
        // are excluded, with single quotes doubled so a quote character stays a valid SQL literal.
        String firstL = (mediaID.getFirstLetter() != ' ' ? " And InfoS1 != '" + String.valueOf(mediaID.getFirstLetter()).replace("'", "''") + "'" : "");
        String secondL = (mediaID.getLastLetter() != ' ' ? " And InfoS2 != '" + String.valueOf(mediaID.getLastLetter()).replace("'", "''") + "'" : "");

        // For stored language 35 candidates are only children of the row whose id getPoints
        // returns; for any other language they are grandchildren of active TypeID 5 rows. Both
        // queries exclude the detail's own getNumber id and take at most wrongLetters rows at
        // random.
        if (AppUtils.getStoredLanguageId(context) == 35) {
            query = "Select MediaID, InfoS1, InfoS2, InfoS4, InfoS6, ParentMediaID from Media where " +
                    "MediaID in (Select MediaID from Media where ParentMediaID = " + mediaID.getPoints() + ") " +
                    "and MediaID != " + mediaID.getNumber() + " and languageID = " + AppUtils.getStoredLanguageId(context) + firstL + secondL + " order by random() Limit " + wrongLetters;
        } else {
            query = "Select MediaID, InfoS1, InfoS2, InfoS4, InfoS6, ParentMediaID from Media where " +
                    "MediaID in (Select MediaID from Media where ParentMediaID in(Select MediaID from Media where ParentMediaID in " +
                    "(Select MediaID from Media where TypeID = 5 and InfoN1 = 1))) and MediaID != " + mediaID.getNumber() + " and languageID = " + AppUtils.getStoredLanguageId(context) + firstL + secondL + " order by random() Limit " + wrongLetters;
        }

        Cursor formulasCursor = db.query(query);
        if (formulasCursor != null) {
            if (formulasCursor.getCount() > 0) {
                formulasCursor.moveToFirst();
                while (!formulasCursor.isAfterLast()) {
                    new StringBuilder().append(formulasCursor.getInt(0)).append(" ").append(formulasCursor.getString(1)).append(" ").append(formulasCursor.getString(2));
                    QuestionDetail item = new QuestionDetail(
                            formulasCursor.getInt(0),
                            formulasCursor.getString(1),
                            AppUtils.getInitial(formulasCursor.getString(1)),
                            !formulasCursor.getString(2).isEmpty() ? formulasCursor.getString(2).charAt(0) : ' ',
                            formulasCursor.getString(3),
                            formulasCursor.getString(4),
                            formulasCursor.getInt(5)
                    );
                    labels.add(item);
                    formulasCursor.moveToNext();
                }
            }
            formulasCursor.close();
        }
        Collections.shuffle(labels);

        return labels;
    }

    public String[] findPhonemeWord(Context context, int mediaID, String phoneme, int wordMediaID, String fString, String bString) {
        String mediaFWord = null;
        String transcription = null;
        String[] response = new String[2];
        Cursor formulasCursor;
        // Picks one random TypeID 14 row whose InfoS3 does not contain bString and whose InfoS1
        // differs from phoneme, with a TypeID 9 grandparent in the stored language whose InfoS1 is
        // not bString; quotes are doubled, and a null bString or phoneme becomes the text "null"
        // through String.valueOf.
        String query="Select MediaID, InfoS1, InfoS2, InfoS3 from Media where TypeID = 14 and InfoS3 NOT LIKE '%" + String.valueOf(bString).replace("'", "''") + "%' and (InfoS1 != '" + String.valueOf(phoneme).replace("'", "''") + "' and ParentMediaID in (Select MediaID from Media where ParentMediaID in (Select MediaID from Media where TypeID = 9 and InfoS1 != '" + String.valueOf(bString).replace("'", "''") + "' and LanguageID = " + AppUtils.getStoredLanguageId(context) + "))) order by Random() limit 1";
        Logger.getInstance().info("frewfrewfe", "query_1: " + query);
        formulasCursor = AlphabetDatabase.getInstance(context).query(query);
        if (formulasCursor != null) {
            if (formulasCursor.getCount() > 0) {
                formulasCursor.moveToFirst();
                // response[0] is the MediaID read as a string and response[1] is InfoS1.
                mediaFWord = formulasCursor.getString(0);
                transcription = formulasCursor.getString(1);
                new StringBuilder().append("1: phoneme: ").append(bString).append(" formula: ").append(fString).append(" wordF:  formuleID: ").append(wordMediaID).append(" topicID: ").append(mediaID).append(formulasCursor.getString(2)).append(" pron: ").append(formulasCursor.getString(3));
                // mediaID, wordMediaID and fString only feed the log text; they play no part in
                // the query.
                Logger.getInstance().info("spGet", "1: phoneme: " + bString + " formula: " + fString + " wordF:  formuleID: " + wordMediaID + " topicID: " + mediaID + formulasCursor.getString(2) + " pron: " + formulasCursor.getString(3));
            }
            formulasCursor.close();
        }

        // Returns null when no word matched, instead of an array with null entries.
        if (mediaFWord == null) {
            return null;
        }
        response[0] = mediaFWord;
        response[1] = transcription;

        return response;
    }

    public void bindLetterViews(Context context, View view, QuestionDetail detail) {
        // Returns at once when any argument is null; each view looked up below is also optional
        // and skipped when not found.
        if (context == null || view == null || detail == null) return;

        TextView mediafWordTranscription = view.findViewById(ViewIds.transcriptionText);
        View viewLabels = view.findViewById(ViewIds.transcriptionContainer);
        LinearLayout llLower = view.findViewById(ViewIds.letterTypeLayout);
        TextView tvLower = view.findViewById(ViewIds.TVSlash1);
        TextView tvAlphabet = view.findViewById(ViewIds.Vowels);

        if (mediafWordTranscription != null) {
            // A hint is shown between slashes, so "kat" becomes "/kat/"; a null or empty hint
            // clears the text.
            mediafWordTranscription.setText(detail.getHint() != null && !detail.getHint().isEmpty() ? "/" + detail.getHint() + "/" : "");
        }

        if (viewLabels != null) {
            // The container is only hidden here; a non-empty hint does not set it back to VISIBLE.
            if (detail.getHint() == null || detail.getHint().isEmpty()) {
                viewLabels.setVisibility(View.GONE);
            }
        }
        if (tvLower != null && tvAlphabet != null) {
            // The bracketed short tags and the longer labels come from the media translations
            // keyed 56 and 55.
            String vowelTag = "[" + AppUtils.getMediaTranslation(context, "InfoShort", 56) + "]";
            String consonantTag = "[" + AppUtils.getMediaTranslation(context, "InfoShort", 55) + "]";
            String vowelText = AppUtils.getMediaTranslation(context, "Info", 56);
            String consonantText = AppUtils.getMediaTranslation(context, "Info", 55);

            // getNote is trimmed and matched exactly against "vowel" or "cons"; any other value
            // hides the letter-type row, if found, and leaves both texts unchanged. None of this
            // runs unless both text views were found.
            if (detail.getNote().trim().equals("vowel")) {
                tvLower.setText(vowelTag);
                tvAlphabet.setText(vowelText);
            } else if (detail.getNote().trim().equals("cons")) {
                tvLower.setText(consonantTag);
                tvAlphabet.setText(consonantText);
            } else {
                if (llLower != null) {
                    llLower.setVisibility(View.GONE);
                }
            }
        }
    }
}
