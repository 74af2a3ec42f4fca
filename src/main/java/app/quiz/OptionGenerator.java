/*
 * Supplies the content for word and phrase quiz questions: which characters of a label to blank,
 * random prefixes, the display details for given ids, and lists of wrong answer options, all read
 * from the learning databases with SQL. For translation, topic, detail and option lookups,
 * itemType 2 selects the words database with its Words_ tables, and every other value selects the
 * phrases database with its Phrases_ tables. Before a method queries a per-language table, it
 * attaches that database under the table's name and then qualifies the table with that name, so
 * the attach has to come first. buildDistractors runs a series of SQL searches, each wider than
 * the last, and checks each candidate with getTranslation, getSecondTranslation and isNotDuplicate
 * before cutting the result to the requested size. When a lookup finds nothing it returns the text
 * "null", an empty string, null or an empty list instead of failing.
 */
package app.quiz;

import android.content.Context;
import android.database.Cursor;

import app.database.LearningDatabase;
import app.database.PhrasesDatabase;
import app.database.UserDataDbHelper;
import app.database.WordsDbHelper;
import app.games.model.GameSettings2;
import logging.Logger;
import app.model3.LabeledValue;
import app.model3.WordDescription;

import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.regex.Pattern;

/**
 * Keeps no state beyond the four final values set by the constructor, so the database, the
 * attached table names and the languages of every call follow from them alone.
 */
public class OptionGenerator {

    /**
     * Every database lookup needs this. getTopicAndSubtopic, getTranslation, getSecondTranslation
     * and buildDistractors return their empty value when it is null, while the prefix and detail
     * methods use it without that check.
     */
    public final Context context;
    /**
     * The value 2 selects the words database, the Words_ tables and the WordID columns; any other
     * value selects the phrases database, the Phrases_ tables and the PhraseID columns.
     */
    public final int itemType;
    /**
     * Language of the second translation: getSecondTranslation and the hint tables joined in the
     * word branches of buildDistractors and loadPresentationDetails are named and filtered by it.
     */
    public final int secondLanguageId;
    /**
     * Language of the label texts: getTranslation, the prefix queries and the label columns of
     * each query read Words_ or Phrases_ tables named and filtered by this id.
     */
    public final int languageId;

    public OptionGenerator(Context context, int itemType, int secondLanguageId, int languageId) {
        this.context = context;
        this.itemType = itemType;
        this.secondLanguageId = secondLanguageId;
        this.languageId = languageId;
    }

    /** A letter or digit of any script, i.e. a character the player has to write. */
    public boolean isLetter(char c) {
        return Character.isLetterOrDigit(c);
    }

    /**
     * Returns true for whitespace and for characters matched by Java's default \w, which covers
     * only ASCII letters, ASCII digits and the underscore. An accented or non-Latin letter
     * therefore returns false, and pickBlankIndices never blanks it. The pattern is compiled again
     * on every call.
     */
    public boolean isWordCharacter(char c) {
        return !Pattern.compile("[^\\w\\s]").matcher(String.valueOf(c)).find();
    }

    /**
     * Returns the first index that may be blanked. When getLanguage() is 1, or the learn prefix is
     * null or the text "null", the whole label is open and the result is 0. Otherwise it is the
     * prefix length minus one: prefix "le " (3 characters) gives 2, which keeps indices 0 and 1
     * out of reach.
     */
    public final int getStartIndex(GameSettings2 gameSettings, WordDescription wordDescription) {
        return gameSettings.getLanguage() == 1 ? 0
                : wordDescription.getLearnPrefix() == null || wordDescription.getLearnPrefix().equalsIgnoreCase("null")
                ? 0 : wordDescription.getLearnPrefix().length() - 1;
    }

    /**
     * Builds the body of a SQL "not in (...)" list: the word id first, then getIndex() of each
     * LabeledValue, separated by ", ". Word id 12 with entries of index 5 and 9 gives "12, 5, 9",
     * and an empty list gives just "12".
     */
    public final String buildExclusionList(int wordId, ArrayList labeledValues) {

        // The separator after the word id is added only when entries follow, and the last entry
        // gets none, so the list never ends in a comma.
        String result = String.valueOf(wordId) + (labeledValues.isEmpty() ? "" : ", ");

        for (int i = 0; i < labeledValues.size(); i++) {
            if (i == (labeledValues.size() - 1)) {
                result += ((LabeledValue) labeledValues.get(i)).getIndex();
            } else {
                result += ((LabeledValue) labeledValues.get(i)).getIndex() + ", ";
            }
        }
        return result;
    }

    /**
     * Returns four values derived from the same bounds pickBlankIndices uses. [0] and [1] form a
     * half-open range over the part between prefix and suffix, and [2] and [3] are the raw
     * getStartIndex and getEndIndex results. For "le chat" with prefix "le " and no suffix, start
     * is 2 and end is 6, which gives {3, 7, 2, 6}.
     */
    public int[] computeBlankRange(GameSettings2 gameSettings, WordDescription wordDescription, char[] labelChars) {
        int[] blanks = new int[4];


        int leftBlankRange = getStartIndex(gameSettings, wordDescription);
        int rightBlankRange = getEndIndex(gameSettings, wordDescription, labelChars);

        // The lower bound steps past the index getStartIndex returned. It falls back to 0 when
        // that index is 0 or when getLanguage() is 1.
        blanks[0] = leftBlankRange > 0 && gameSettings.getLanguage() != 1 ? leftBlankRange + 1 : 0;
        // This is right + 1, which already equals the label length when there is no suffix (7 for
        // a 7-character label). When getLanguage() is 1 it is set to the full length.
        blanks[1] = rightBlankRange + 1 == labelChars.length || gameSettings.getLanguage() == 1 ? labelChars.length : rightBlankRange + 1;
        blanks[2] = leftBlankRange;
        blanks[3] = rightBlankRange;

        return blanks;
    }

    /**
     * Returns the last index that may be blanked. It is length - 1 when getLanguage() is 1 or
     * there is no suffix (null or "null"), and otherwise length - suffix length - 1. A
     * 10-character label with suffix "s" gives 8. An empty label with no suffix gives -1, so no
     * index qualifies.
     */
    public final int getEndIndex(GameSettings2 gameSettings, WordDescription wordDescription, char[] labelChars) {
        return (gameSettings.getLanguage() == 1 ? labelChars.length :
                wordDescription.getLearnSuffix() == null || wordDescription.getLearnSuffix().equalsIgnoreCase("null")
                        ? labelChars.length
                        : labelChars.length - wordDescription.getLearnSuffix().length()) - 1;
    }

    /**
     * Finds the topic and subtopic of the group that holds the given id, matching the id against
     * PresentationID in GroupRelations. Returns {TopicID, SubtopicID} from the first row. It
     * returns null when the context is null, no cursor comes back or no row matches. The query has
     * no ordering, so when several groups match, the row used is whichever SQLite returns first.
     */
    public int[] getTopicAndSubtopic(int wordId) {
        int[] topicSubtopic = null;
        if (context != null) {
            // Groups and GroupRelations are read unqualified from the database that itemType
            // selects, so no extra database is attached for this query.
            LearningDatabase learningDatabase = this.itemType == 2 ? WordsDbHelper.getWordsInstance(context)
                    : PhrasesDatabase.getInstance(context);

            String query = "Select TopicID, SubtopicID from Groups where GroupID in (Select GroupID from GroupRelations where PresentationID = " + wordId + ")";

            Cursor cursor = learningDatabase.query(query);

            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    topicSubtopic = new int[]{cursor.getInt(0), cursor.getInt(1)};
                }
                cursor.close();
            }

        }
        return topicSubtopic;
    }

    /**
     * Returns the label-language text of a word or phrase id. It returns the text "null" when the
     * context is null or no row exists, and callers compare against that text.
     */
    public final String getTranslation(int wordId) {
        String translatedWord = "null";
        if (context != null) {
            // The schema name is also the name the database is attached under: languageId 3 gives
            // Words_3, and the query reads Words_3.WordTranslations.
            String tableName = this.itemType == 2 ? "Words_" + languageId : "Phrases_" + languageId;
            String tableNameSuffix = this.itemType == 2 ? ".WordTranslations" : ".PhraseTranslations";
            String query1 = "Select LanguageTranslation from " + tableName + tableNameSuffix + " where " +
                    (this.itemType == 2 ? "WordID" : "PhraseID")
                    + " = " + wordId + " and LanguageID = " + languageId;

            LearningDatabase learningDatabase = this.itemType == 2 ? WordsDbHelper.getWordsInstance(context)
                    : PhrasesDatabase.getInstance(context);
            // The attach has to run before the query, because the query names its table through
            // this schema; attachDatabase is called on every lookup.
            learningDatabase.attachDatabase(context, tableName);
            Cursor cursor = learningDatabase.query(query1);

            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    // When several rows exist for the id and language, only the first one is used.
                    translatedWord = cursor.getString(0);
                }
                cursor.close();
            }
        }
        return translatedWord;
    }

    /**
     * Does the same lookup as getTranslation, but in the tables of secondLanguageId, and returns
     * the hint-language text or "null". buildDistractors calls it for each accepted option and
     * isNotDuplicate calls it inside its loop, so each call costs one attach and one query.
     */
    public String getSecondTranslation(int wordId) {
        String translatedWord = "null";
        if (context != null) {
            String tableName = this.itemType == 2 ? "Words_" + secondLanguageId : "Phrases_" + secondLanguageId;
            String tableNameSuffix = this.itemType == 2 ? ".WordTranslations" : ".PhraseTranslations";
            String query1 = "Select LanguageTranslation from " + tableName + tableNameSuffix + " where " +
                    (this.itemType == 2 ? "WordID" : "PhraseID")
                    + " = " + wordId + " and LanguageID = " + secondLanguageId;

            LearningDatabase learningDatabase = this.itemType == 2 ? WordsDbHelper.getWordsInstance(context)
                    : PhrasesDatabase.getInstance(context);
            learningDatabase.attachDatabase(context, tableName);
            Cursor cursor = learningDatabase.query(query1);

            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    translatedWord = cursor.getString(0);
                }
                cursor.close();
            }
        }
        return translatedWord;
    }

    /**
     * Returns one entry per character of the label: -1 for a blanked letter,
     * -2 for a character that is not a letter or digit, otherwise the character index.
     */
    public ArrayList pickBlankIndices(GameSettings2 gameSettings, WordDescription wordDescription) {
        // The start and end bounds come from the prefix and suffix lengths and are applied as
        // positions in this label.
        String label = AppUtils.buildLabel(wordDescription);
        char[] labelChars = label.toCharArray();

        // Determine word start/end
        int start = getStartIndex(gameSettings, wordDescription);
        int end = getEndIndex(gameSettings, wordDescription, labelChars);

        // Collect all character indices
        ArrayList validIndexes = new ArrayList();
        // Every position of the label enters the candidate list once, spaces and punctuation
        // included; the loop below filters them.
        for (int i = 0; i < labelChars.length; i++) {
            validIndexes.add(i);
        }

        // Shuffle for randomness
        Collections.shuffle(validIndexes);

        // Determine how many to choose
        int totalLetters = labelChars.length - start - (labelChars.length - end);
        // totalLetters reduces to end - start and counts every character in that span, spaces
        // included. For "le chat" (start 2, end 6) it is 4, so toBlank is 2. A span of 0 or 1
        // still asks for one blank.
        int toBlank = Math.max(1, totalLetters / 2); // pick at least 1, max half

        // count holds how many positions have been marked so far. If fewer eligible letters exist
        // than toBlank, fewer are blanked, and none are when no letter qualifies.
        int count = 0;
        // The list was shuffled, so taking the first toBlank eligible positions while walking it
        // front to back picks a random subset. The bounds are inclusive: both start and end may be
        // blanked.
        for (int i = 0; i < validIndexes.size(); i++) {

            // 1. check boundary
            if ((int) validIndexes.get(i) < start || (int) validIndexes.get(i) > end) continue;

            // 2. check not space
            if (labelChars[(int) validIndexes.get(i)] == ' ') continue;

            // Skips punctuation and symbols, and also non-ASCII letters, because isWordCharacter
            // uses Java's ASCII-only \w.
            if (!isWordCharacter(labelChars[(int) validIndexes.get(i)])) continue;

            // Skips the underscore, which isWordCharacter lets through.
            if (!Character.isLetterOrDigit(labelChars[(int) validIndexes.get(i)])) continue;

            // 3. stop once enough letters are blanked
            if (count >= toBlank) continue;

            // 4. mark as blanked
            count++;
            // Marks a chosen position in place by subtracting 1000, so index k becomes k - 1000.
            // Each position stays in the list exactly once while being flagged. The mark stays
            // apart from plain indices only while the label has fewer than 1000 characters.
            validIndexes.set(i, (int) validIndexes.get(i) - 1000);
        }

        // Shuffle again
        Collections.shuffle(validIndexes);

        // Logs the bounds, the blank count, the label length and the label with its prefix and
        // suffix under the tag shown.
        Logger.getInstance().i("dfenrievue", start + " " + end + " " + toBlank + " " + labelChars.length + " /" + label + "/-/" + wordDescription.getLearnPrefix() + "/-/" + wordDescription.getLearnSuffix() + "/");

        // Build result
        ArrayList indexes = new ArrayList();

        // Rebuilds the result in position order. For each position the inner scan finds its one
        // entry: a marked entry (value + 1000 equals the position) gives -1, and a plain entry
        // gives the position itself. The order of validIndexes therefore does not matter here, and
        // the second shuffle does not change the result.
        for (int i = 0; i < labelChars.length; i++) {
            for (int ii = 0; ii < validIndexes.size(); ii++) {
                if (i == (int) validIndexes.get(ii) + 1000) {
                    indexes.add(-1);
                } else if (i == (int) validIndexes.get(ii)) {
                    indexes.add(i);
                }
            }
        }

        // Replaces each position that cannot be typed with -2: spaces, punctuation, symbols, the
        // underscore and non-ASCII letters. Blanked positions passed the same tests, so no -1 is
        // replaced. For "le chat" with h and t chosen, the result is [0, 1, -2, 3, -1, 5, -1].
        for (int j = 0; j < labelChars.length; j++) {

            if (labelChars[j] == ' ' || !isWordCharacter(labelChars[j]) || !Character.isLetterOrDigit(labelChars[j])) {
                // set by position works because the list above holds exactly one entry per
                // character, in label order.
                indexes.set(j, -2);
            }
        }

        // Logs each entry as its own line.
        for (int j = 0; j < indexes.size(); j++) {
            Logger.getInstance().i("dfenrievue", indexes.get(j) + " ");
        }
        return indexes;
    }

    /**
     * Picks one random non-empty prefix from the label-language word translations that does not
     * start with the given prefix. It always uses the words database and the Words_ table for
     * languageId, whatever itemType is, and returns an empty string when no prefix qualifies.
     */
    public String getRandomPrefix(String prefix) {
        String selectedPrefix = "";
        String query;

        LearningDatabase learningDatabase = WordsDbHelper.getWordsInstance(context);
        String tableName = "Words_" + languageId;
        learningDatabase.attachDatabase(context, tableName);

        // Single quotes in the prefix are doubled, so the value stays one SQL string literal. A
        // null prefix becomes the text null, which excludes only prefixes that begin with "null".
        // SQLite's LIKE ignores ASCII case, so "Le" also excludes "le ", and any % or _ inside the
        // prefix acts as a wildcard.
        query = "Select Prefix from " + tableName + ".WordTranslations where LanguageID = " + languageId + " and length(Prefix) > 0 and Prefix not Like '" + (prefix != null ? prefix.replace("'", "''") : null) + "%' order by random() limit 1";

        Cursor cursor = learningDatabase.query(query);

        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                selectedPrefix = cursor.getString(0);
            }
            cursor.close();
        }

        return selectedPrefix;
    }

    /**
     * Uses the same filter as getRandomPrefix but returns up to prefixCount distinct prefixes in
     * random order, since group by Prefix merges repeats. The list is empty when nothing qualifies
     * or prefixCount is 0, and a negative count sets no limit in SQLite.
     */
    public ArrayList getRandomPrefixes(String prefix, int prefixCount) {
        String query;

        ArrayList prefixList = new ArrayList();

        LearningDatabase learningDatabase = WordsDbHelper.getWordsInstance(context);
        String tableName = "Words_" + languageId;
        learningDatabase.attachDatabase(context, tableName);

        query = "Select Prefix from " + tableName + ".WordTranslations where LanguageID = " + languageId + " and length(Prefix) > 0 and Prefix not Like '" + (prefix != null ? prefix.replace("'", "''") : null) + "%' group by Prefix order by random() limit " + prefixCount;

        Cursor cursor = learningDatabase.query(query);

        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    // Each occurrence of " #" is removed from every prefix. Because of the
                    // length(Prefix) > 0 filter, getString never returns null here.
                    prefixList.add(cursor.getString(0).replace(" #", ""));
                    cursor.moveToNext();
                }
            }
            cursor.close();
        }

        return prefixList;
    }

    /**
     * Loads the translation, transliteration, image and audio of the given word or phrase ids.
     */
    public ArrayList loadPresentationDetails(ArrayList list) {
        // Results follow the order of the Presentations rows, not the order of the given ids. An
        // id with several presentation rows appears once per row, and an id without a translation
        // row is left out.
        ArrayList translationListForSentence = new ArrayList();

        // Word items attach both the label-language table and the hint-language table; phrase
        // items, below, attach only the label-language table and carry no hint.
        if (this.itemType == 2) {
            LearningDatabase learningDatabase = WordsDbHelper.getWordsInstance(context);
            String languageTable = "Words_" + languageId;
            String hintLanguageTable = "Words_" + secondLanguageId;
            learningDatabase.attachDatabase(context, languageTable);
            learningDatabase.attachDatabase(context, hintLanguageTable);
            String itemIds = "";
            // Joins the ids with commas for the SQL in (...) list, each by its string form, so [4,
            // 7, 9] becomes "4,7,9".
            for (int i = 0; i < list.size(); i++) {
                itemIds += list.get(i);
                if (i < list.size() - 1) {
                    itemIds += ",";
                }
            }

            String presentationQuery = "Select AudioID, ImageID, WordID from Presentations where WordID in ( " + itemIds + ")";

            Cursor presentationCursor = learningDatabase.query(presentationQuery);
            if (presentationCursor != null) {
                if (presentationCursor.getCount() > 0) {
                    presentationCursor.moveToFirst();

                    while (!presentationCursor.isAfterLast()) {
                        int audioId = presentationCursor.getInt(0);
                        int imageId = presentationCursor.getInt(1);
                        int wordId = presentationCursor.getInt(2);

                        // Pairs the word's label-language text and transliteration (a) with its
                        // hint-language text (b) through a join on WordID. No LanguageID filter is
                        // applied, and only the first row of the join is used.
                        String sentenceQuery = "Select a.LanguageTranslation, a.Transliteration, b.LanguageTranslation" +
                                " from " +
                                languageTable + ".WordTranslations as a " +
                                "Join " + hintLanguageTable + ".WordTranslations as b on b.WordID = a.WordID and a.WordID = " + wordId;

                        Cursor sentenceCursor = learningDatabase.query(sentenceQuery);
                        if (sentenceCursor != null) {
                            if (sentenceCursor.getCount() > 0) {
                                sentenceCursor.moveToFirst();
                                String labelText = sentenceCursor.getString(0);
                                String transliteration = sentenceCursor.getString(1);
                                String hint = sentenceCursor.getString(2);
                                translationListForSentence.add(new LabeledValue(wordId, hint, labelText, imageId, audioId, transliteration));
                            }
                            sentenceCursor.close();
                        }

                        presentationCursor.moveToNext();
                    }
                }
                presentationCursor.close();
            }

        } else {
            // Phrase items read Presentations and PhraseTranslations from the phrases database,
            // row by row in the same way as the word branch.
            LearningDatabase learningDatabase = PhrasesDatabase.getInstance(context);
            String tableName = "Phrases_" + languageId;
            learningDatabase.attachDatabase(context, tableName);

            String itemIds = "";
            for (int i = 0; i < list.size(); i++) {
                itemIds += list.get(i);
                if (i < list.size() - 1) {
                    itemIds += ",";
                }
            }

            String presentationQuery = "Select AudioID, ImageID, PhraseID from Presentations where PhraseID in ( " + itemIds + ")";

            Cursor presentationCursor = learningDatabase.query(presentationQuery);
            if (presentationCursor != null) {
                if (presentationCursor.getCount() > 0) {
                    presentationCursor.moveToFirst();

                    while (!presentationCursor.isAfterLast()) {
                        int audioId = presentationCursor.getInt(0);
                        int imageId = presentationCursor.getInt(1);
                        int wordId = presentationCursor.getInt(2);

                        // Only the label-language text and transliteration are fetched, so these
                        // entries use the five-argument LabeledValue constructor, which takes no
                        // hint.
                        String sentenceQuery = "Select LanguageTranslation, Transliteration from " + tableName + ".PhraseTranslations where PhraseID = " + wordId;
                        Cursor sentenceCursor = learningDatabase.query(sentenceQuery);
                        if (sentenceCursor != null) {
                            if (sentenceCursor.getCount() > 0) {
                                sentenceCursor.moveToFirst();
                                String labelText = sentenceCursor.getString(0);
                                String transliteration = sentenceCursor.getString(1);
                                translationListForSentence.add(new LabeledValue(wordId, labelText, imageId, audioId, transliteration));
                            }
                            sentenceCursor.close();
                        }

                        presentationCursor.moveToNext();

                    }
                }

                presentationCursor.close();
            }
        }
        // The list is empty when no presentation row matched or none of the matched ids had a
        // translation row.
        return translationListForSentence;
    }

    /**
     * Collects up to itemsNeeded wrong answer options for the given word or phrase,
     * widening the search step by step when too few are found.
     */
    public ArrayList buildDistractors(
            int gameId,
            int chapterTopic,
            int chapterSubTopic,
            int packageSubType,
            String level,
            int inputId,
            int itemId,
            int gender,
            int itemsNeeded
    ) {
        // Filled stage by stage. The first stage starts from an empty list, and each later stage
        // runs only while the list is short, except the progress stages for games 214, 202 and
        // 303. Those always run, and any surplus they add is cut at the end.
        ArrayList distractorsList = new ArrayList();
        // This is the comparison applied to SubtopicID in the first stage and its phrase fallback.
        // Games 208 and 302 use "!=", so they draw from the topic's other subtopics; every other
        // game uses "=" and stays in the same subtopic.
        String operation = "=";
        if ((gameId == 208 || gameId == 302)) {
            operation = "!=";
        }

        // With no context, nothing is queried and an empty list is returned.
        if (context != null) {
            // getChapter() works as a content filter below. A value of 0 admits every candidate
            // and 1 admits only rows whose Adult flag is 0. Any other value makes the stages that
            // test the flag reject every candidate, while the level-wide stages either ignore the
            // flag or filter Adult only for 1.
            GameSettings2 gameSettings = AppPreferences.getSettingsForCurrentCourse(context);

            if (this.itemType == 2) {
                LearningDatabase learningDatabase = WordsDbHelper.getWordsInstance(context);
                String languageTable = "Words_" + languageId;
                String hintLanguageTable = "Words_" + secondLanguageId;
                learningDatabase.attachDatabase(context, languageTable);
                learningDatabase.attachDatabase(context, hintLanguageTable);
                // In every word stage but the last, itemId is compared with PosID. When itemId is
                // 5, the candidate must also have the given GenderID; otherwise this condition is
                // a single space.
                String genderCondition = " ";
                if (itemId == 5) {
                    genderCondition = " and GenderID = " + gender;
                }
                // For package sub-type 9, the topic and subtopic passed in are replaced by those
                // of the input's own group. If that lookup finds nothing, the passed values stay.
                if (packageSubType == 9) {
                    int[] topicSubtopic = getTopicAndSubtopic(inputId);
                    if (topicSubtopic != null) {
                        chapterTopic = topicSubtopic[0];
                        chapterSubTopic = topicSubtopic[1];
                    }
                }

                // The list is still empty here, so this stage runs whenever itemsNeeded is
                // positive.
                if (distractorsList.size() < itemsNeeded) {
                    // Candidates are presentations of other words in a group at the given levels,
                    // with the chosen topic and the subtopic selected by operation. level is
                    // inserted as it is, so it must already be a valid SQL list such as "1,2".
                    String query1 = "Select WordID, TranslationWordID, AudioID, ImageID from Presentations " +
                            "where WordID != " + inputId + " and " +
                            "PresentationID in (Select PresentationID from GroupRelations where GroupID in (" +
                            "Select GroupID from Groups where LevelID in (" + level + ") and " +
                            "TopicID =  " + chapterTopic + " and SubtopicID  " + operation + " " + chapterSubTopic + ")" +
                            ") ORDER BY random()";

                    Cursor cursor = learningDatabase.query(query1);

                    if (cursor != null) {
                        if (cursor.getCount() > 0) {
                            cursor.moveToFirst();

                            while (!cursor.isAfterLast()) {
                                if (distractorsList.size() < itemsNeeded) {
                                    // Each row pairs the candidate word (column 0) with the word
                                    // whose label text becomes the option (column 1,
                                    // TranslationWordID).
                                    int noAnswerWordId = cursor.getInt(0);
                                    int answerWordId = cursor.getInt(1);
                                    int audioId = cursor.getInt(2);
                                    int imageId = cursor.getInt(3);

                                    // Fetches the label-language text of the TranslationWordID
                                    // word when it has the required part of speech and gender and
                                    // its text differs from the input's translation. It also joins
                                    // the hint-language texts of the input (b) and of the
                                    // candidate (c), so that only candidates with a different hint
                                    // remain, and reads the Adult flag from Words. The input's
                                    // translation is looked up again for every candidate and
                                    // placed inside double quotes; when it is missing, the text
                                    // excluded is the word null.
                                    String query1_1 = "Select a.LanguageTranslation, a.Transliteration, d.Adult" +
                                            " from " +
                                            "(Select WordID, LanguageTranslation, Transliteration from " + languageTable + ".WordTranslations where LanguageID = " + languageId +
                                            " and LanguageTranslation not in (\"" + getTranslation(inputId) + "\") and PosID = " + itemId + genderCondition +
                                            " and WordID = " + answerWordId + ") " +
                                            "as a " +
                                            "Join " + hintLanguageTable + ".WordTranslations as b on b.WordID = " + inputId + " and b.LanguageTranslation != c.LanguageTranslation " +
                                            "Join " + hintLanguageTable + ".WordTranslations as c on c.WordID = a.WordID " +
                                            "Left Join Words as d on a.WordID = d.WordID" +
                                            " ORDER BY random()";

                                    Cursor cursor1_1 = learningDatabase.query(query1_1);


                                    if (cursor1_1 != null) {
                                        if (cursor1_1.getCount() > 0) {
                                            cursor1_1.moveToFirst();

                                            boolean allContentAllowed = gameSettings.getChapter() == 0;
                                            boolean nonAdultAllowed = gameSettings.getChapter() == 1 && cursor1_1.getInt(2) == 0;
                                            // Compares this text with the labels already in the
                                            // list, and the hint-language text of answerWordId
                                            // with their hints; see isNotDuplicate.
                                            boolean notDuplicate = isNotDuplicate(distractorsList, cursor1_1.getString(0), answerWordId);

                                            if ((allContentAllowed || nonAdultAllowed) && notDuplicate) {
                                                // An empty transliteration is stored as null, so an
                                                // option carries either a non-empty transliteration
                                                // or none.
                                                String transliteration = cursor1_1.getString(1) != null && !cursor1_1.getString(1).isEmpty() ? cursor1_1.getString(1) : null;
                                                // The option is built from the candidate's WordID,
                                                // the hint-language text of its TranslationWordID
                                                // word, the label text, the image, the audio and the
                                                // transliteration, in that order.
                                                distractorsList.add(new LabeledValue(noAnswerWordId, getSecondTranslation(answerWordId), cursor1_1.getString(0), imageId, audioId, transliteration));

                                                // The inner cursor is closed before the break
                                                // because the break skips the close below; the outer
                                                // cursor is still closed after the loop.
                                                if (distractorsList.size() >= itemsNeeded) {
                                                    cursor1_1.close();
                                                    break;
                                                }
                                            }
                                        }

                                        cursor1_1.close();
                                    }
                                } else {
                                    // Once the list is full, moveToLast followed by the moveToNext
                                    // below puts the cursor past its last row, which ends the
                                    // loop.
                                    cursor.moveToLast();
                                }

                                cursor.moveToNext();
                            }
                        }

                        cursor.close();
                    }
                }

                // Games 214 and 202 add a stage that the list size does not guard. It scans the
                // other subtopics of the topic and keeps only words that the user has in progress.
                if (gameId == 214 || gameId == 202) {
                    String query2 = "Select WordID, TranslationWordID, AudioID, ImageID from Presentations " +
                            "where PresentationID in (" +
                            "Select PresentationID from GroupRelations where GroupID in (" +
                            "Select GroupID from Groups where LevelID in (" + level + ") and " +
                            "TopicID =  " + chapterTopic + " and SubtopicID != " + chapterSubTopic + ")" +
                            ") ORDER BY random()";

                    Cursor cursor = learningDatabase.query(query2);

                    if (cursor != null) {
                        if (cursor.getCount() > 0) {
                            // Progress is read from the user data database, fetched once for this
                            // stage.
                            LearningDatabase userDbHelper = UserDataDbHelper.getUserInstance(context);
                            cursor.moveToFirst();

                            while (!cursor.isAfterLast()) {
                                int noAnswerWordId = cursor.getInt(0);
                                int answerWordId = cursor.getInt(1);
                                int audioId = cursor.getInt(2);
                                int imageId = cursor.getInt(3);
                                // A candidate passes when progressWords has a row for its WordID
                                // in the language from AppUtils.getStoredLanguageId, with
                                // activityState not 0, activityCycle above 0 and isKnow not 1.
                                String selectQuery =
                                        "Select p_WP_ID from progressWords " +
                                                "where languageID = " + AppUtils.getStoredLanguageId(context) + " and " +
                                                "p_WP_ID = " + noAnswerWordId + " and activityState != 0 and activityCycle > 0 and isKnow != 1";
                                Cursor cursor1 = userDbHelper.query(selectQuery);
                                if (cursor1 != null) {

                                    if (cursor1.getCount() > 0) {
                                        cursor1.moveToFirst();
                                        // Applies the same filters as the first stage, adds WordID
                                        // != inputId on the translation word, and moves the
                                        // differing-hint condition into WHERE.
                                        String query1_2 = "Select a.LanguageTranslation, a.Transliteration, d.Adult" +
                                                " from " +
                                                "(Select WordID, LanguageTranslation, Transliteration from " + languageTable + ".WordTranslations where LanguageID = " + languageId +
                                                " and WordID != " + inputId + " and LanguageTranslation not in (\"" + getTranslation(inputId) + "\") and PosID = " + itemId + genderCondition +
                                                " and WordID = " + answerWordId + ") " +
                                                "as a " +
                                                "Join " + hintLanguageTable + ".WordTranslations as b on b.WordID = " + inputId + " " +
                                                "Join " + hintLanguageTable + ".WordTranslations as c on c.WordID = a.WordID " +
                                                "Left Join Words as d on a.WordID = d.WordID where b.LanguageTranslation != c.LanguageTranslation " +
                                                "ORDER BY random()";

                                        Cursor cursor1_2 = learningDatabase.query(query1_2);

                                        if (cursor1_2 != null) {

                                            if (cursor1_2.getCount() > 0) {
                                                cursor1_2.moveToFirst();

                                                boolean allContentAllowed = gameSettings.getChapter() == 0;
                                                boolean nonAdultAllowed = gameSettings.getChapter() == 1 && cursor1_2.getInt(2) == 0;
                                                boolean notDuplicate = isNotDuplicate(distractorsList, cursor1_2.getString(0), answerWordId);

                                                if ((allContentAllowed || nonAdultAllowed) && notDuplicate) {
                                                    String transliteration = cursor1_2.getString(1) != null && !cursor1_2.getString(1).isEmpty() ? cursor1_2.getString(1) : null;
                                                    distractorsList.add(new LabeledValue(noAnswerWordId, getSecondTranslation(answerWordId), cursor1_2.getString(0), imageId, audioId, transliteration));
                                                    if (distractorsList.size() >= itemsNeeded) {
                                                        cursor1_2.close();
                                                        // Both inner cursors are closed before leaving,
                                                        // since the break skips their usual close calls.
                                                        // This stage also runs when the list is already
                                                        // full, so it can end one entry over itemsNeeded.
                                                        cursor1.close();
                                                        break;
                                                    }
                                                }

                                            }
                                            cursor1_2.close();
                                        }
                                    }
                                    cursor1.close();
                                }

                                cursor.moveToNext();
                            }
                        }
                        cursor.close();
                    }
                }

                // Widens to every subtopic of the topic, including the one the first stage used.
                if (distractorsList.size() < itemsNeeded) {
                    String query3 = "Select WordID, TranslationWordID, AudioID, ImageID from Presentations " +
                            "where PresentationID in (" +
                            "Select PresentationID from GroupRelations where GroupID in (" +
                            "Select GroupID from Groups where LevelID in (" + level + ") and " +
                            "TopicID =  " + chapterTopic + ")" +
                            ") ORDER BY random()";

                    Cursor cursor = learningDatabase.query(query3);
                    if (cursor != null) {
                        if (cursor.getCount() > 0) {
                            // The exclusion list is built once, from the input id and the ids of
                            // the options found so far. Options added during this stage are caught
                            // by isNotDuplicate instead.
                            String exclusionList = buildExclusionList(inputId, distractorsList);
                            cursor.moveToFirst();

                            while (!cursor.isAfterLast()) {
                                int noAnswerWordId = cursor.getInt(0);
                                int answerWordId = cursor.getInt(1);
                                int audioId = cursor.getInt(2);
                                int imageId = cursor.getInt(3);

                                // No Adult flag is read from here on in the word branch, so
                                // getChapter() does not filter this stage or the next one.
                                String query2_1 =
                                        "Select a.LanguageTranslation, a.Transliteration" +
                                                " from " +
                                                "(Select WordID, LanguageTranslation, Transliteration from " + languageTable + ".WordTranslations where LanguageID = " + languageId +
                                                " and WordID not in ( " + exclusionList + ") and" +
                                                " LanguageTranslation not in (\"" + getTranslation(inputId) + "\") and PosID = " + itemId + genderCondition +
                                                " and WordID = " + answerWordId + ") " +
                                                "as a " +
                                                "Join " + hintLanguageTable + ".WordTranslations as b on b.WordID = " + inputId + " " +
                                                "Join " + hintLanguageTable + ".WordTranslations as c on c.WordID = a.WordID " +
                                                "and b.LanguageTranslation != c.LanguageTranslation ORDER BY random()";

                                Cursor cursor2_1 = learningDatabase.query(query2_1);
                                if (cursor2_1 != null) {
                                    if (cursor2_1.getCount() > 0) {
                                        cursor2_1.moveToFirst();

                                        boolean check = isNotDuplicate(distractorsList, cursor2_1.getString(0), answerWordId);

                                        if (check) {
                                            String transliteration = cursor2_1.getString(1) != null && !cursor2_1.getString(1).isEmpty() ? cursor2_1.getString(1) : null;
                                            distractorsList.add(new LabeledValue(noAnswerWordId, getSecondTranslation(answerWordId), cursor2_1.getString(0), imageId, audioId, transliteration));
                                            if (distractorsList.size() >= itemsNeeded) {
                                                cursor2_1.close();
                                                break;
                                            }

                                        }
                                    }
                                    cursor2_1.close();
                                }
                                cursor.moveToNext();
                            }
                        }
                        cursor.close();
                    }
                }

                // Widens to every presentation at the given levels, whatever the topic.
                if (distractorsList.size() < itemsNeeded) {
                    String query4 = "Select WordID, TranslationWordID, AudioID, ImageID from Presentations " +
                            "where PresentationID in (" +
                            "Select PresentationID from GroupRelations where GroupID in (" +
                            "Select GroupID from Groups where LevelID in (" + level + "))) ORDER BY random()";

                    Cursor cursor = learningDatabase.query(query4);
                    if (cursor != null) {
                        if (cursor.getCount() > 0) {
                            // Rebuilt here so that it includes the options the previous stage
                            // added.
                            String exclusionList = buildExclusionList(inputId, distractorsList);
                            cursor.moveToFirst();

                            while (!cursor.isAfterLast()) {
                                int noAnswerWordId = cursor.getInt(0);
                                int answerWordId = cursor.getInt(1);
                                int audioId = cursor.getInt(2);
                                int imageId = cursor.getInt(3);

                                // Drops the test against the input's translation text. It still
                                // requires the part of speech, the gender, a differing hint text
                                // and an id outside the exclusion list.
                                String query3_1 =
                                        "Select a.LanguageTranslation, a.Transliteration" +
                                                " from " +
                                                "(Select WordID, LanguageTranslation, Transliteration from " + languageTable + ".WordTranslations where LanguageID = " + languageId +
                                                " and WordID not in (" + exclusionList + ") and PosID = " + itemId + genderCondition +
                                                " and WordID = " + answerWordId + ") " +
                                                "as a " +
                                                "Join " + hintLanguageTable + ".WordTranslations as b on b.WordID = " + inputId + " " +
                                                "Join " + hintLanguageTable + ".WordTranslations as c on c.WordID = a.WordID " +
                                                "and b.LanguageTranslation != c.LanguageTranslation ORDER BY random()";

                                Cursor cursor3_1 = learningDatabase.query(query3_1);
                                if (cursor3_1 != null) {
                                    if (cursor3_1.getCount() > 0) {
                                        cursor3_1.moveToFirst();

                                        boolean check = isNotDuplicate(distractorsList, cursor3_1.getString(0), answerWordId);

                                        if (check) {
                                            String transliteration = cursor3_1.getString(1) != null && !cursor3_1.getString(1).isEmpty() ? cursor3_1.getString(1) : null;
                                            distractorsList.add(new LabeledValue(noAnswerWordId, getSecondTranslation(answerWordId), cursor3_1.getString(0), imageId, audioId, transliteration));
                                            if (distractorsList.size() >= itemsNeeded) {
                                                cursor3_1.close();
                                                break;
                                            }

                                        }
                                    }
                                    cursor3_1.close();
                                }
                                cursor.moveToNext();
                            }
                        }
                        cursor.close();
                    }
                }

                // Last word stage: it takes at most itemsNeeded random presentations at the given
                // levels, and the query itself drops adult words when getChapter() is 1.
                if (distractorsList.size() < itemsNeeded) {
                    String query4 = "Select a.WordID, a.TranslationWordID, a.AudioID, a.ImageID " +
                            "from Presentations as a Join Words as b on a.WordID == b.WordID where PresentationID in (" +
                            "Select PresentationID from GroupRelations where GroupID in (" +
                            "Select GroupID from Groups where LevelID in (" + level + ")))" +
                            (gameSettings.getChapter() == 1 ? " and b.Adult = 0 " : "") +
                            " order by random() limit " + itemsNeeded;

                    Cursor cursor = learningDatabase.query(query4);
                    if (cursor != null) {
                        if (cursor.getCount() > 0) {
                            String exclusionList = buildExclusionList(inputId, distractorsList);
                            cursor.moveToFirst();

                            while (!cursor.isAfterLast()) {
                                int noAnswerWordId = cursor.getInt(0);
                                int answerWordId = cursor.getInt(1);
                                int audioId = cursor.getInt(2);
                                int imageId = cursor.getInt(3);

                                // Keeps only the exclusion list and the differing-hint test; part
                                // of speech and gender are no longer required. The query above
                                // returns at most itemsNeeded rows and some of them may be
                                // rejected here, so the method can still return fewer options than
                                // requested.
                                String query4_1 =
                                        "Select a.LanguageTranslation, a.Transliteration" +
                                                " from " +
                                                "(Select WordID, LanguageTranslation, Transliteration from " + languageTable + ".WordTranslations where LanguageID = " + languageId +
                                                " and WordID not in (" + exclusionList + ") and WordID = " + answerWordId + ") " +
                                                "as a " +
                                                "Join " + hintLanguageTable + ".WordTranslations as b on b.WordID = " + inputId + " " +
                                                "Join " + hintLanguageTable + ".WordTranslations as c on c.WordID = a.WordID " +
                                                "and b.LanguageTranslation != c.LanguageTranslation ORDER BY random()";

                                Cursor cursor4_1 = learningDatabase.query(query4_1);
                                if (cursor4_1 != null) {
                                    if (cursor4_1.getCount() > 0) {
                                        cursor4_1.moveToFirst();

                                        boolean check = isNotDuplicate(distractorsList, cursor4_1.getString(0), answerWordId);

                                        if (check) {
                                            String transliteration = cursor4_1.getString(1) != null && !cursor4_1.getString(1).isEmpty() ? cursor4_1.getString(1) : null;
                                            distractorsList.add(new LabeledValue(noAnswerWordId, getSecondTranslation(answerWordId), cursor4_1.getString(0), imageId, audioId, transliteration));
                                            if (distractorsList.size() >= itemsNeeded) {
                                                cursor4_1.close();
                                                break;
                                            }

                                        }
                                    }

                                    cursor4_1.close();
                                }
                                cursor.moveToNext();
                            }
                        }
                        cursor.close();
                    }
                }
            } else {
                // Phrase items attach only the label-language Phrases_ table. No hint table is
                // joined, so no differing-hint test is made in this branch.
                LearningDatabase learningDatabase = PhrasesDatabase.getInstance(context);
                String languageTable = "Phrases_" + languageId;
                learningDatabase.attachDatabase(context, languageTable);

                if (packageSubType == 9) {
                    int[] topicSubtopic = getTopicAndSubtopic(inputId);
                    if (topicSubtopic != null) {
                        chapterTopic = topicSubtopic[0];
                        chapterSubTopic = topicSubtopic[1];
                    }
                }

                // phrasesQuery1 matches the topic and the subtopic selected by operation.
                // phrasesQuery2 drops the topic and keeps only the subtopic condition, and it is
                // used only when the first query yields no rows.
                String phrasesQuery1 = "Select PhraseID, TranslationPhraseID, AudioID, ImageID from Presentations " +
                                "where PresentationID in (" +
                                "Select PresentationID from GroupRelations where GroupID in (" +
                                "Select GroupID from Groups where LevelID in (" + level + ") and " +
                                "TopicID =  " + chapterTopic + " and SubtopicID " + operation + " " + chapterSubTopic + ")" +
                                ") ORDER BY random()",

                        phrasesQuery2 = "Select PhraseID, TranslationPhraseID, AudioID, ImageID from Presentations " +
                                "where PresentationID in (" +
                                "Select PresentationID from GroupRelations where GroupID in (" +
                                "Select GroupID from Groups where LevelID in (" + level + ") and " +
                                "SubtopicID " + operation + " " + chapterSubTopic + ")" +
                                ") ORDER BY random()";

                Cursor cursor = learningDatabase.query(phrasesQuery1);

                // A null cursor or zero rows triggers the fallback query; an empty cursor is
                // closed first so that it is not left open.
                if (cursor == null || cursor.getCount() == 0) {
                    if (cursor != null) {
                        cursor.close();
                    }
                    cursor = learningDatabase.query(phrasesQuery2);
                }

                if (cursor != null) {
                    if (cursor.getCount() > 0) {
                        cursor.moveToFirst();

                        while (!cursor.isAfterLast()) {
                            int noAnswerPhraseId = cursor.getInt(0);
                            int answerPhraseId = cursor.getInt(1);
                            int audioId = cursor.getInt(2);
                            int imageId = cursor.getInt(3);
                            // Fetches the label-language text of the translation phrase, excluding
                            // the input phrase id, together with its Adult flag from Phrases.
                            String query1_1 =
                                    "Select a.LanguageTranslation, a.Transliteration, b.Adult" +
                                            " from " +
                                            "(Select PhraseID, LanguageTranslation, Transliteration from " + languageTable + ".PhraseTranslations where LanguageID = " + languageId +
                                            " and PhraseID != " + inputId + " and PhraseID = " + answerPhraseId + ") " +
                                            "as a " +
                                            "Left Join Phrases as b on a.PhraseID == b.PhraseID " +
                                            "ORDER BY random()";
                            Cursor cursor1_1 = learningDatabase.query(query1_1);
                            if (cursor1_1 != null) {
                                if (cursor1_1.getCount() > 0) {
                                    cursor1_1.moveToFirst();

                                    boolean allContentAllowed = gameSettings.getChapter() == 0;
                                    boolean nonAdultAllowed = gameSettings.getChapter() == 1 && cursor1_1.getInt(2) == 0;
                                    // A candidate is acceptable when its translation differs from
                                    // the input's (ignoring case) and it is not a duplicate. For
                                    // game 302 only, its translation must also end with the same
                                    // character as the input's, but that rule is waived on the
                                    // cursor's last row, so the final candidate always passes it.
                                    // Both translations are looked up again for each candidate,
                                    // and when both are missing they are both "null", so the
                                    // candidate is refused.
                                    boolean acceptable = !getTranslation(inputId).equalsIgnoreCase(getTranslation(noAnswerPhraseId))
                                            && isNotDuplicate(distractorsList, cursor1_1.getString(0), noAnswerPhraseId)
                                            && (
                                            gameId != 302
                                                    || (endsWithSameChar(getTranslation(inputId), getTranslation(noAnswerPhraseId)) || cursor.isLast())
                                    );

                                    if (allContentAllowed || nonAdultAllowed) {
                                        if (acceptable) {
                                            String transliteration = cursor1_1.getString(1) != null && !cursor1_1.getString(1).isEmpty() ? cursor1_1.getString(1) : null;
                                            distractorsList.add(new LabeledValue(noAnswerPhraseId, getSecondTranslation(answerPhraseId), cursor1_1.getString(0), imageId, audioId, transliteration));
                                            if (distractorsList.size() >= itemsNeeded) {
                                                cursor1_1.close();
                                                break;
                                            }
                                        }
                                    }
                                }
                                cursor1_1.close();
                            }
                            cursor.moveToNext();
                        }
                    }
                    cursor.close();
                }

                // Game 303 adds a stage that the list size does not guard. It covers the topic's
                // other subtopics, keeps only phrases the user has in progress, and can leave the
                // list one entry over itemsNeeded.
                if (gameId == 303) {
                    String phrasesQuery3 = "Select PhraseID, TranslationPhraseID, AudioID, ImageID from Presentations " +
                            "where PresentationID in (" +
                            "Select PresentationID from GroupRelations where GroupID in (" +
                            "Select GroupID from Groups where LevelID in (" + level + ") and " +
                            "TopicID =  " + chapterTopic + " and SubtopicID != " + chapterSubTopic + ")" +
                            ") ORDER BY random()";

                    Cursor cursor3 = learningDatabase.query(phrasesQuery3);
                    if (cursor3 != null) {
                        if (cursor3.getCount() > 0) {
                            LearningDatabase userDbHelper = UserDataDbHelper.getUserInstance(context);
                            cursor3.moveToFirst();

                            while (!cursor3.isAfterLast()) {
                                int noAnswerPhraseId = cursor3.getInt(0);
                                int answerPhraseId = cursor3.getInt(1);
                                int audioId = cursor3.getInt(2);
                                int imageId = cursor3.getInt(3);
                                // Applies the same progress test as the word stage, on
                                // progressPhrases.
                                String userQuery =
                                        "Select p_WP_ID from progressPhrases " +
                                                "where languageID = " + AppUtils.getStoredLanguageId(context) + " and " +
                                                "p_WP_ID = " + noAnswerPhraseId + " and activityState != 0 and activityCycle > 0 and isKnow != 1";

                                Cursor cursor3_1 = userDbHelper.query(userQuery);
                                if (cursor3_1 != null) {

                                    if (cursor3_1.getCount() > 0) {
                                        cursor3_1.moveToFirst();
                                        // Unlike the first phrase stage, this reads the text of
                                        // the candidate PhraseID itself rather than that of its
                                        // TranslationPhraseID.
                                        String query3_1 =
                                                "Select a.LanguageTranslation, a.Transliteration, b.Adult" +
                                                        " from " +
                                                        "(Select PhraseID, LanguageTranslation, Transliteration from " + languageTable + ".PhraseTranslations where LanguageID = " + languageId +
                                                        " and PhraseID != " + inputId + " and PhraseID = " + noAnswerPhraseId + ") " +
                                                        "as a " +
                                                        "Left Join Phrases as b on a.PhraseID == b.PhraseID " +
                                                        "ORDER BY random()";
                                        Cursor cursor3_2 = learningDatabase.query(query3_1);
                                        if (cursor3_2 != null) {

                                            if (cursor3_2.getCount() > 0) {
                                                cursor3_2.moveToFirst();

                                                boolean allContentAllowed = gameSettings.getChapter() == 0;
                                                boolean nonAdultAllowed = gameSettings.getChapter() == 1 && cursor3_2.getInt(2) == 0;
                                                boolean notDuplicate = isNotDuplicate(distractorsList, cursor3_2.getString(0), answerPhraseId);

                                                if (allContentAllowed || nonAdultAllowed) {
                                                    if (notDuplicate) {
                                                        String transliteration = cursor3_2.getString(1) != null && !cursor3_2.getString(1).isEmpty() ? cursor3_2.getString(1) : null;
                                                        distractorsList.add(new LabeledValue(noAnswerPhraseId, getSecondTranslation(answerPhraseId), cursor3_2.getString(0), imageId, audioId, transliteration));
                                                        if (distractorsList.size() >= itemsNeeded) {
                                                            cursor3_2.close();
                                                            cursor3_1.close();
                                                            break;
                                                        }
                                                    }
                                                }
                                            }
                                            cursor3_2.close();
                                        }
                                    }

                                    cursor3_1.close();
                                }
                                cursor3.moveToNext();
                            }
                        }

                        cursor3.close();
                    }
                }
            }

            // This phrase-table stage sits outside the word/phrase branch and runs only for
            // phrase items whenever the list is still short.
            if (this.itemType != 2 && distractorsList.size() < itemsNeeded) {
                // The Phrases_ schema is not attached again here; the phrase branch above attached
                // it on the PhrasesDatabase.getInstance result earlier in this call.
                String languageTable = "Phrases_" + languageId;
                LearningDatabase learningDatabase = PhrasesDatabase.getInstance(context);
                // Takes at most itemsNeeded random phrase presentations at the given levels, and
                // the query drops adult phrases when getChapter() is 1.
                String phrasesQuery4 = "Select a.PhraseID, a.TranslationPhraseID, a.AudioID, a.ImageID " +
                        "from Presentations as a Join Phrases as b on a.PhraseID == b.PhraseID where PresentationID in (" +
                        "Select PresentationID from GroupRelations where GroupID in (" +
                        "Select GroupID from Groups where LevelID in (" + level + ")))" +
                        (gameSettings.getChapter() == 1 ? " and b.Adult = 0" : "") +
                        " order by random() limit " + itemsNeeded;
                Cursor cursor = learningDatabase.query(phrasesQuery4);
                if (cursor != null) {
                    if (cursor.getCount() > 0) {
                        cursor.moveToFirst();

                        while (!cursor.isAfterLast()) {
                            int noAnswerPhraseId = cursor.getInt(0);
                            int answerPhraseId = cursor.getInt(1);
                            int audioId = cursor.getInt(2);
                            int imageId = cursor.getInt(3);
                            // Only the input-id exclusion and the duplicate test apply here; the
                            // Left Join to Phrases adds no column, because Adult was filtered in
                            // the query above.
                            String query4_1 =
                                    "Select a.LanguageTranslation, a.Transliteration" +
                                            " from " +
                                            "(Select PhraseID, LanguageTranslation, Transliteration from " + languageTable + ".PhraseTranslations where LanguageID = " + languageId +
                                            " and PhraseID != " + inputId + " and PhraseID = " + answerPhraseId + ") " +
                                            "as a " +
                                            "Left Join Phrases as b on a.PhraseID == b.PhraseID " +
                                            "ORDER BY random()";
                            Cursor cursor4_1 = learningDatabase.query(query4_1);
                            if (cursor4_1 != null) {

                                if (cursor4_1.getCount() > 0) {
                                    cursor4_1.moveToFirst();

                                    boolean notDuplicate = isNotDuplicate(distractorsList, cursor4_1.getString(0), noAnswerPhraseId);
                                    if (notDuplicate) {
                                        String transliteration = cursor4_1.getString(1) != null && !cursor4_1.getString(1).isEmpty() ? cursor4_1.getString(1) : null;
                                        distractorsList.add(new LabeledValue(noAnswerPhraseId, getSecondTranslation(answerPhraseId), cursor4_1.getString(0), imageId, audioId, transliteration));
                                        if (distractorsList.size() >= itemsNeeded) {
                                            cursor4_1.close();
                                            break;
                                        }
                                    }
                                }
                                cursor4_1.close();
                            }
                            cursor.moveToNext();
                        }
                    }
                    cursor.close();
                }
            }

            // The progress stages for games 214, 202 and 303 can leave the list one entry over
            // itemsNeeded. In that case the list is shuffled and cut to itemsNeeded, so the
            // surplus is dropped at random rather than from the end.
            if (distractorsList.size() > itemsNeeded) {
                Collections.shuffle(distractorsList);
                // subList returns a view, so it is copied into a new ArrayList to give an
                // independent list.
                distractorsList = new ArrayList(distractorsList.subList(0, itemsNeeded));
            }
        }

        // The list may hold fewer than itemsNeeded options when the levels have too few suitable
        // candidates, and it is empty when the context is null.
        return distractorsList;
    }

    /**
     * Returns true when either string is null or empty, so a missing text never blocks a
     * candidate. Otherwise it compares the last characters exactly, case included: "Hola." and
     * "Adiós." match on '.', while "Yes!" and "No." do not.
     */
    public final boolean endsWithSameChar(String first, String second) {
        if (first == null || first.isEmpty() || second == null || second.isEmpty())
            return true;
        Character firstLastChar = first.charAt(first.length() - 1);
        Character secondLastChar = second.charAt(second.length() - 1);

        return firstLastChar.equals(secondLastChar);
    }

    /**
     * Returns false when an option in the list has the same label as value, or the same hint as
     * the hint-language text of wordId, both ignoring case. A null or empty list accepts
     * everything. getSecondTranslation runs for each option whose label did not already match, so
     * the cost grows with the list.
     */
    public final boolean isNotDuplicate(ArrayList options, String value, int wordId) {
        boolean isNotDuplicate = true;
        if (options != null && !options.isEmpty()) {
            for (LabeledValue labeledValue : (ArrayList<LabeledValue>) options) {
                // getSecondTranslation gives the text "null" when no row exists, so if an earlier
                // option stored that text as its hint, a later candidate that also lacks a
                // hint-language translation counts as a duplicate.
                if (labeledValue.getLabel().equalsIgnoreCase(value)
                        || labeledValue.getHint().equalsIgnoreCase(getSecondTranslation(wordId))) {
                    isNotDuplicate = false;
                    break;
                }
            }
        }
        return isNotDuplicate;
    }
}
