/*
 * Builds data for drag-and-drop exercises off the main thread: one path pairs each learning item's
 * word with its translation, the other cuts each phrase's text into two pieces to be rejoined.
 * doInBackground chooses the path from its first argument, and onPostExecute hands the container
 * to a callback registered through setCallback. The phrase path pads the item list up to four,
 * queries translations from an attached per-language phrase database, splits each text with
 * splitPhrase and strips signs with cleanText. Split halves are gathered in the shared pieces list
 * that isDuplicate checks, so later phrases avoid reusing earlier pieces, and the sign lists are
 * loaded lazily into fields shared by several methods.
 */
package app.progress;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.database.LearningDatabase;
import app.database.PhrasesDatabase;
import app.exercise.IdPicker;
import app.games.model.DragDropItem;
import app.games.model.DragDropPair;
import app.games.model.GameDataContainer;
import app.games.model.GameSettings2;
import app.model3.GameItem;
import app.model3.WordDescription;

import com.norvotix.utils.AppUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;

public class PhraseSplitTask extends AsyncTask<Integer, Void, GameDataContainer> {
    public final int mode;
    public final int courseId;
    public final int languageId;
    public final int appId;
    public final String courseName;
    public final int levelId;
    public final int unitId;
    public final GameSettings2 settings;
    public final WeakReference<Context> contextRef;
    public final ArrayList<GameItem> selectedPhrases;
    /**
     * Halves produced so far by this task; null until the first recorded split, and loadPhrases
     * resets it to an empty list.
     */
    public ArrayList<String> pieces;
    /**
     * End signs, filled by loadPhrases for languageId, or lazily for appId by splitPhrase and
     * normalize when still null.
     */
    public ArrayList<String> stopWords;
    /**
     * Middle signs used only by cleanText; set by loadPhrases, so cleanText replaces none of them
     * before that call.
     */
    public ArrayList<String> breakWords;
    @Nullable
    public CallbackHolder callbackHolder;

    /**
     * Task that converts phrase records into drag-drop exercise data.
     * It prepares selected items, loads translations, and creates split phrase parts.
     */
    public PhraseSplitTask(Context context, int mode, int courseId, int languageId, int appId, int levelId, int unitId, GameSettings2 settings, ArrayList<GameItem> items) {
        this.contextRef = new WeakReference<>(context);
        this.mode = mode;
        this.courseId = courseId;
        this.languageId = languageId;
        this.appId = appId;
        LevelStateStore levelStateStore = new LevelStateStore(context);
        // courseName holds whatever getCompletedLevelIds returns for mode and is only passed on to
        // GameLoadTask in buildChoices.
        this.courseName = levelStateStore.getCompletedLevelIds(mode);
        this.levelId = levelId;
        this.unitId = unitId;
        this.settings = settings;
        this.selectedPhrases = items;
    }

    /**
     * Recursively splits the input text into random word-based or character-based parts.
     * The split prefers word boundaries when a language supports spaces and avoids duplicate pieces.
     *
     * @param item phrase text to split
     * @param repeat number of retries made so far
     * @return the two parts of the phrase
     */
    @NonNull
    public String[] splitPhrase(@NonNull String item, int repeat) {
        // Holds the character at the cut point, so a cut that lands on a space can be rejected
        // below.
        String code = "";
        String[] result = new String[]{"", ""};

        // Languages without word spaces are cut at sign boundaries, others between words; this
        // check uses appId, while loadPhrases picks its text column by languageId.
        if (!AppUtils.hasPhraseSpaces(this.contextRef.get(), this.appId)) {
            ArrayList<String> middleSigns = AppUtils.getMiddleSigns(this.contextRef.get(), this.appId);
            if (this.stopWords == null) {
                this.stopWords = AppUtils.getEndSignList(this.contextRef.get(), this.appId);
            }

            // Middle and end signs both become segment boundaries.
            middleSigns.addAll(this.stopWords);
            for (String sign : middleSigns) {
                // Appends a # marker after each sign so the split below keeps the sign at the end
                // of its segment: with "," as a sign, "ab,cd" becomes "ab,#cd" and splits into
                // "ab," and "cd".
                item = item.replace(sign, sign + "#");
            }

            String split = "" + "#";
            String[] base = item.split(split);
            for (int i = 0; i < base.length; i++) {
                base[i] = base[i].replaceAll(split, "");
            }

            // The marker-free text is used for the half split fallback, for retry limits and as
            // the input of each retry.
            String text2 = item.replaceAll(split, "");

            // With one segment there is no boundary to keep, so the text is cut near its middle
            // instead.
            if (base.length < 2) {
                result = this.splitHalves(text2, 0);
            } else {
                int rand;
                if (base.length == 2) {
                    rand = 1;
                } else {
                    rand = 0;
                }

                boolean ready = false;
                int count = 0;
                // Picks a random segment that is alphabetic and longer than two characters; after
                // about a thousand tries it keeps the last pick so a phrase with no such segment
                // still finishes.
                while(!ready) {
                    rand = (new Random()).nextInt(base.length);
                    if (!AppUtils.isNonAlphabetic(base[rand]) && base[rand].length() > 2) {
                        ready = true;
                    }

                    if (count > 1000) {
                        ready = true;
                    }
                    ++count;
                }

                // Cut position inside the chosen segment: length 1 gives 0, length 2 gives 1, and
                // longer segments get a random inner index moved off the first and last character,
                // so length 5 yields 1 to 3.
                int pos = 0;
                int length = base[rand].length();
                if (length > 1) {
                    pos = 1;
                }

                if (length > 2) {
                    pos = (new Random()).nextInt(length);
                    if (pos == 0) {
                        ++pos;
                    }

                    if (pos == length - 1) {
                        --pos;
                    }
                }

                // Segments before the chosen one go whole to the first half, later ones to the
                // second, and the chosen one is cut at pos; segments "ab," and "cdef" with rand 1
                // and pos 2 give "ab,cd" and "ef".
                for (int i = 0; i < base.length; ++i) {
                    if (i < rand) {
                        result[0] = result[0] + base[i];
                    } else if (i == rand) {
                        code = String.valueOf(base[rand].charAt(pos));
                        String head = base[i].substring(0, pos);
                        String tail = base[i].substring(pos);
                        result[0] = result[0] + head;
                        result[1] = result[1] + tail;
                    } else {
                        result[1] = result[1] + base[i];
                    }
                }


                // Retries are capped at the text length; once repeat reaches it the current result
                // is returned without being stored in pieces.
                if (repeat < text2.length()) {
                    // A half equal to an earlier piece, or a cut landing on a space, starts a
                    // fresh random split of the marker-free text with the retry count raised by
                    // one.
                    if (this.isDuplicate(result[0]) || this.isDuplicate(result[1]) || code.equalsIgnoreCase(" ")) {
                        return this.splitPhrase(text2, repeat + 1);
                    }
                    if (this.pieces == null) {
                        this.pieces = new ArrayList<>();
                    }

                    this.pieces.add(result[0]);
                    this.pieces.add(result[1]);
                }
            }
        } else {
            // Cuts between words; this branch neither checks nor records pieces.
            String[] text2 = item.split(" ");
            if (text2.length > 1) {
                int first;
                if (text2.length <= 3) {
                    // Two or three words cut after length/2 words, so "a b c" gives "a" and "b c".
                    first = text2.length / 2;
                } else {
                    first = (new Random()).nextInt(text2.length);
                    // For four or more words the leading count is clamped to 2..length-1, so the
                    // second half keeps at least one word.
                    first = Math.max(2, Math.min(first, text2.length - 1));
                }
                for (int i = 0; i < text2.length; ++i) {
                    if (i < first) {
                        if (result[0].isEmpty()) {
                            result[0] = result[0] + text2[i];
                        } else {
                            result[0] = result[0] + " " + text2[i];
                        }
                    } else if (result[1].isEmpty()) {
                        result[1] = result[1] + text2[i];
                    } else {
                        result[1] = result[1] + " " + text2[i];
                    }
                }
            } else {
                int first;
                // A single word is cut by characters: three letters or fewer at length/2, so "cat"
                // gives "c" and "at"; longer words at a random index clamped to 2..length-1.
                if (text2[0].length() <= 3) {
                    first = text2[0].length() / 2;
                } else {
                    first = (new Random()).nextInt(text2[0].length());
                    first = Math.max(2, Math.min(first, text2[0].length() - 1));
                    String word = text2[0].substring(text2[0].length() - 1);
                    // If the word ends with an end sign and the cut would leave only that sign,
                    // the cut moves one left so the second half keeps a letter.
                    if (this.stopWords != null && this.stopWords.contains(word) && first == text2[0].length() - 1) {
                        --first;
                    }
                }

                result[0] = text2[0].substring(0, first);
                result[1] = text2[0].substring(first);
            }
        }

        return result;
    }

    public String [] splitHalves(@NonNull String text, int count) {
        String [] parts = new String[2];
        // Texts over two characters are cut at length/2, shorter ones after the first character,
        // so "abcde" gives "ab" and "cde".
        int mid = text.length() > 2 ? text.length() / 2 : 1;
        parts[0] = text.substring(0, mid);
        parts[1] = text.substring(mid);
        // The halves are recorded only when count is below the text length and neither half is a
        // duplicate; the returned parts are this call's cut either way.
        if (count < text.length()) {
            if (!this.isDuplicate(parts[0]) && !this.isDuplicate(parts[1])) {
                if (this.pieces == null) {
                    this.pieces = new ArrayList<>();
                }
                pieces.add(parts[0]);
                pieces.add(parts[1]);
            } else {
                this.splitHalves(text, count + 1);
            }
        }
        return parts;
    }

    @NonNull
    @Override
    public GameDataContainer doInBackground(@NonNull Integer... integers) {
        // Expects at least one argument; codes 209 and 304 build word pairs as the first
        // constructor argument, and any other code builds split phrases as the second.
        return (integers[0] == 209 || integers[0] == 304) ? new GameDataContainer(this.buildChoices(), null) : new GameDataContainer(null, this.loadPhrases());
    }

    // Synchronous use for short lists: each result is built once and kept, so a caller may
    // shuffle it in place before passing it on.
    public ArrayList<DragDropItem> allWords;
    /**
     * Cached loadPhrases result, filled on the first getDataList call.
     */
    public ArrayList<DragDropPair> dataList;

    public ArrayList<DragDropItem> getAllWords() {
        // Built once, so later calls return the same list even if selectedPhrases has since
        // changed.
        if (allWords == null) allWords = buildChoices();
        return allWords;
    }

    public ArrayList<DragDropPair> getDataList() {
        // loadPhrases appends filler items to selectedPhrases, so calling this first changes what
        // a later buildChoices sees.
        if (dataList == null) dataList = loadPhrases();
        return dataList;
    }

    @NonNull
    public ArrayList<DragDropItem> buildChoices() {
        ArrayList<WordDescription> loaded = new ArrayList<>();
        // tmp is never executed; only its loadWordDetails is called, once for each item not marked
        // known.
        GameLoadTask tmp = new GameLoadTask(this.contextRef.get(), this.courseId, this.languageId, this.appId, this.courseName, this.levelId, this.unitId, this.settings);
        for(GameItem item : this.selectedPhrases) {
            if (!item.isKnowWp()) {
                loaded.add(tmp.loadWordDetails(this.mode, item.getProgressId()));
            }
        }

        ArrayList<DragDropItem> items = new ArrayList<>();
        String part1, part2, aditionalInfo1 = "", aditionalInfo2 = "";
        // The same -1 is passed to every DragDropItem.
        int flag = -1;
        if (!loaded.isEmpty()) {
            for(WordDescription record : loaded) {
                // Null records are skipped, so the result can hold fewer pairs than selected
                // items.
                if (record == null) {
                    continue;
                }
                // Reset per record so a gender tag never carries over to the next item.
                aditionalInfo1 = "";
                aditionalInfo2 = "";
                // With setting value 1 the learned side can show transliteration text; otherwise
                // both sides come from the translation helpers.
                if (this.settings.getJumpSpeed() == 1) {
                    if (this.mode == 2) {
                        if (record.getTransliteration() == null) {
                            // A gender tag " (" + short form + ")" is added only for part of
                            // speech 5 with a nonzero gender id and a non-null short form.
                            if (record.getLearnGenderShort() != null && record.getLearnPosID() == 5 && record.getLearnGenderID() != 0 ) {
                                aditionalInfo1 = " (" + record.getLearnGenderShort() + ")";
                            }
                            if (record.getNativeGenderShort() != null && record.getNativePosID() == 5 && record.getNativeGenderID() != 0 ) {
                                aditionalInfo2 = " (" + record.getNativeGenderShort() + ")";
                            }
                            part1 = AppUtils.getPresentationTranslation(this.contextRef.get(), this.mode, record.getProgressID()) + aditionalInfo1;
                            part2 = AppUtils.getTranslation(this.contextRef.get(), this.mode, record.getProgressID()) + aditionalInfo2;
                        }
                        else {
                            if (record.getNativeGenderShort() != null && record.getNativePosID() == 5 && record.getNativeGenderID() != 0 ) {
                                aditionalInfo2 = " (" + record.getNativeGenderShort() + ")";
                            }
                            // Produces HTML: the transliteration, then the learned word in
                            // parentheses inside a font tag coloured with the background colour
                            // hex.
                            part1 = record.getTransliteration() + " <font color=" + AppUtils.getBackgroundColorHex(this.contextRef.get())  + ">  (" + record.getLearnWord() + ")</font>";
                            part2 = record.getNativeWord() + aditionalInfo2;
                        }
                    }
                    else {
                        part1 = record.getTransliteration() != null ? record.getTransliteration() : record.getLearnWord();
                        part2 = record.getNativeWord();
                    }

                } else {
                    if (this.mode == 2 && record.getLearnGenderShort() != null && record.getLearnPosID() == 5 && record.getLearnGenderID() != 0 ) {
                        aditionalInfo1 = " (" + record.getLearnGenderShort() + ")";
                    }
                    if (this.mode == 2 && record.getNativeGenderShort() != null && record.getNativePosID() == 5 && record.getNativeGenderID() != 0 ) {
                        aditionalInfo2 = " (" + record.getNativeGenderShort() + ")";
                    }
                    part1 = AppUtils.getPresentationTranslation(this.contextRef.get(), this.mode, record.getProgressID()) + aditionalInfo1;
                    part2 = AppUtils.getTranslation(this.contextRef.get(), this.mode, record.getProgressID()) + aditionalInfo2;
                }
                items.add(new DragDropItem(record.getProgressID(), part1, part2, true, flag));
            }
        }

        // Shuffled so pairs do not follow selection order; getAllWords callers receive this same
        // shuffled list.
        Collections.shuffle(items);
        return items;

    }

    /**
     * Loads phrase translations and source text for selected phrase IDs,
     * then splits every phrase into two draggable parts.
     *
     * @return split phrase pairs
     */
    @NonNull
    public ArrayList<DragDropPair> loadPhrases() {
        // Sign lists are loaded for languageId, replacing any loaded earlier for appId, so
        // splitting and cleaning use the same lists.
        this.breakWords = AppUtils.getMiddleSigns(this.contextRef.get(), this.languageId);
        this.stopWords = AppUtils.getEndSignList(this.contextRef.get(), this.languageId);
        // Resets duplicate tracking on each load, so pieces only cover phrases from this call.
        this.pieces = new ArrayList<>();

        // Fill up to four phrases with additional ids
        if (this.selectedPhrases != null && this.selectedPhrases.size() > 0 && this.selectedPhrases.size() < 4) {
            IdPicker picker = new IdPicker(this.contextRef.get(), this.levelId, this.unitId);
            // pickIds is seeded with the first item's progress id and asked for 4 minus the count,
            // so one selected phrase requests three more; each id is appended in place to the
            // caller's list as GameItem(3, id).
            for (int id : picker.pickIds(this.selectedPhrases.get(0).getProgressId(), 4 - this.selectedPhrases.size())) {
                this.selectedPhrases.add(new GameItem(3, id));
            }
        }

        String filter = "";
        if (this.selectedPhrases != null && this.selectedPhrases.size() > 0) {
            // Known items are left out and the rest joined with commas, so ids 12 and 15 give
            // "12,15".
            for (int i = 0; i < this.selectedPhrases.size(); i++) {
                if (!this.selectedPhrases.get(i).isKnowWp()) {
                    filter = filter + this.selectedPhrases.get(i).getProgressId() + ",";
                }
            }

            // Drops the trailing comma; with no unknown items filter stays empty.
            if (filter.length() > 1) {
                filter = filter.substring(0, filter.length() - 1);
            }
        }

        ArrayList<DragDropPair> items = new ArrayList<>();
        // The per-language phrase database is attached under the Phrases_ plus language id name,
        // and the query reaches its PhraseTranslations table through that name, so attachDatabase
        // must run before the query.
        String translationColumn, table = "Phrases_" + this.languageId;
        String sourceText;
        boolean hasSpaces = AppUtils.hasPhraseSpaces(this.contextRef.get(), this.languageId);
        String query = "Select PhraseID, LanguageTranslation, PhraseSpace  from (Select PhraseID, LanguageTranslation, PhraseSpace from " + table + ".PhraseTranslations where PhraseID in (" + filter + ") and LanguageID = " + this.languageId + ")";
        LearningDatabase db = PhrasesDatabase.getInstance(this.contextRef.get());
        db.attachDatabase(this.contextRef.get(), table);
        Cursor cursor = db.query(query);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                    translationColumn = cursor.getString(1);
                    // Languages with spaces split the PhraseSpace column; others split
                    // LanguageTranslation, the same column that is passed on as the translation.
                    sourceText = cursor.getString(hasSpaces ? 2 : 1);
                    // Each phrase starts at retry count 0, while pieces from earlier rows can
                    // force retries for later ones.
                    String[] split = splitPhrase(sourceText,0);
                    // Halves are cleaned only after splitting, so the signs that guided the cut
                    // are removed or turned into spaces in the shown text.
                    items.add(new DragDropPair(cursor.getInt(0), cleanText(split[0]), cleanText(split[1]), translationColumn, true));
                }
            }

            cursor.close();
        }

        return items;
    }

    /**
     * Checks whether a generated phrase part already exists,
     * comparing normalized text so ending signs and surrounding spaces do not break duplicate detection.
     *
     * @param part current phrase piece to inspect
     * @return whether the piece was already generated
     */
    @NonNull
    public Boolean isDuplicate(@Nullable String part) {
        boolean variable = false;
        // Reports no duplicate when there are no pieces yet.
        if (this.pieces != null && this.pieces.size() > 0 && part != null) {
            try {
                // Both sides are normalized and compared ignoring case, so "Hello." matches
                // "hello" when "." is an end sign.
                part = this.normalize(part);
                for (String piece : this.pieces) {
                    if (this.normalize(piece).equalsIgnoreCase(part)) {
                        variable = true;
                        break;
                    }
                }
            } catch (Exception e) {
                // ignore silently
            }
        }

        return variable;
    }

    /**
     * Trims a text value and removes configured ending signs from it.
     *
     * @param text text to process
     * @return text value without ending signs
     */
    @NonNull
    public String normalize(@NonNull String text) {
        String result = text.trim();
        // Falls back to the list for appId when loadPhrases has not set stopWords.
        if (this.stopWords == null) {
            this.stopWords = AppUtils.getEndSignList(this.contextRef.get(), this.appId);
        }

        if (this.stopWords != null && this.stopWords.size() > 0) {
            try {
                for (String sign : this.stopWords) {
                    // Each sign is removed wherever it occurs, not only at the end.
                    result = result.replace(sign, "");
                }
            } catch (Exception e) {
                // ignore silently
            }
        }

        return result;
    }

    /**
     * Cleans phrase text by replacing configured middle signs with spaces,
     * removing configured end signs and trimming the result.
     *
     * @param text text to process
     * @return cleaned text value
     */
    @NonNull
    public String cleanText(@Nullable String text) {
        if (text == null) {
            return "";
        } else {
            String result = text.trim();
            if (this.breakWords != null && this.breakWords.size() > 0) {
                try {
                    for (String sign : this.breakWords) {
                        // Middle signs become spaces after the trim above, so spaces produced at
                        // either edge remain in the result.
                        result = result.replace(sign, " ");
                    }
                } catch (Exception e) {
                    // ignore silently
                }
            }

            if (this.stopWords != null && this.stopWords.size() > 0) {
                try {
                    for (String sign : this.stopWords) {
                        result = result.replace(sign, "");
                    }
                } catch (Exception e) {
                    // ignore silently
                }
            }

            return result;
        }
    }

    @NonNull
    public final CallbackHolder getListener() {
        // Creates the holder on first use and reuses it afterwards.
        return this.callbackHolder != null ? this.callbackHolder : (this.callbackHolder = new CallbackHolder());
    }

    public void setCallback(@Nullable ResultCallback callback) {
        // Passing null clears the callback, after which results are not forwarded.
        CallbackHolder.setCallback(this.getListener(), callback);
    }

    @Override
    public void onPostExecute(GameDataContainer result) {
        this.deliverResult(result);
    }

    public void deliverResult(@Nullable GameDataContainer result) {
        super.onPostExecute(result);
        // Forwards only when a callback is set; a null result is forwarded as is.
        if (this.callbackHolder != null && CallbackHolder.getCallback(this.callbackHolder) != null) {
            CallbackHolder.getCallback(this.callbackHolder).onResult(result);
        }
    }

    /**
     * The private constructor and accessors leave the callback reachable only through this task's
     * methods.
     */
    public static class CallbackHolder {
        private ResultCallback callback;

        private CallbackHolder() {}

        @Nullable
        private static ResultCallback getCallback(@NonNull CallbackHolder holder) {
            return holder.callback;
        }

        private static void setCallback(@NonNull CallbackHolder holder, @Nullable ResultCallback callback) {
            holder.callback = callback;
        }
    }

    public interface ResultCallback {
        void onResult(@Nullable GameDataContainer result);
    }
}
