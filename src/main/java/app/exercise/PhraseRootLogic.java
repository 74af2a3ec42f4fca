/*
 * Base for phrase exercises: it captures the context, two language ids and a level list at
 * construction, then answers SQLite queries from them. getRandomPhrases returns random phrase text
 * for the levels. getWrongListOfIdWithSameVoice collects distractor phrase ids whose ManWoman
 * value matches a given phrase, widening its search as needed. Queries on a Phrases_<id> table
 * first attach that database to the shared PhrasesDatabase instance. topicId and subtopicId are
 * not set here and stay 0 until assigned elsewhere.
 */
package app.exercise;

import android.content.Context;
import android.database.Cursor;

import app.database.CoursesDatabase;
import app.database.LearningDatabase;
import app.database.PhrasesDatabase;
import logging.Logger;

import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;

import java.util.ArrayList;
import java.util.Collections;

public abstract class PhraseRootLogic {

    public Context context;
    /**
     * languageId drives the alphabet and random-phrase queries, while wordLanguageId picks the
     * attached database and translation rows for distractor lookups.
     */
    public int languageId , wordLanguageId;
    /**
     * Spliced verbatim into SQL as the body of LevelID in (...), so it has to read as a value
     * list.
     */
    public String levelIds;
    public int topicId , subtopicId;

    public PhraseRootLogic(Context context)
    {
        this.context = context;
        this.levelIds = AppUtils.getDescriptorText(context , 3);
        this.languageId = AppUtils.getStoredLanguageId(context);
        this.wordLanguageId = AppUtils.getLanguageId(context);
    }


    /**
     * Returns the letters of the UpCase string for the current language, one string per character,
     * in random order. Returns null when the language has no row. The cursor is closed on both
     * paths.
     */
    public ArrayList getAlphabetLetters()
    {
        ArrayList list = new ArrayList();
        String query = "Select UpCase from Languages where LanguageID = " + languageId;

        Cursor cursor = CoursesDatabase.getInstance(context).rawQuery(query);
        if(cursor != null && cursor.getCount() > 0)
        {
            cursor.moveToFirst();
            for(int i  = 0 ; i < cursor.getString(0).length() ; i++)
            {
                list.add(String.valueOf(cursor.getString(0).charAt(i)));
            }
            Collections.shuffle(list);
            cursor.close();

            Logger.getInstance().debug("PhraseRootFragmentLogic->getAlphabetLetters=" + list.toString());
            return list;
        }
        if(cursor != null)
            cursor.close();
        return null;
    }

    public String getRandomPhrases(int numberOfWords)
    {
        String dbName = "Phrases_" + languageId;
        String result = "";

        if(context != null) {
            // Reads the PhraseSpace column when the language has phrase spaces, else
            // LanguageTranslation.
            boolean phrasesSpace = AppUtils.hasPhraseSpaces(context, languageId);

            // Random order and Limit sit inside the IN subquery over Presentations. Up to
            // numberOfWords translation ids are drawn, and the outer select can return fewer rows
            // when some ids lack a row for languageId.
            String query = "Select " + (phrasesSpace ? "PhraseSpace" : "LanguageTranslation") + " from " + dbName + ".PhraseTranslations where LanguageID = " + languageId + " and PhraseID in" +
                    " (Select TranslationPhraseID from Presentations where PresentationID in" +
                    " (Select PresentationID from GroupRelations where GroupID in" +
                    " (Select GroupID from Groups where LevelID in" +
                    " (" + levelIds + "))) order by Random() Limit " + numberOfWords + " )";

            LearningDatabase database = PhrasesDatabase.getInstance(context);
            // Attaching makes the dbName-qualified PhraseTranslations table resolvable in the
            // query.
            database.attachDatabase(context, dbName);
            Cursor phraseCursor = database.query(query);
            if (phraseCursor != null) {
                if (phraseCursor.getCount() > 0) {
                    phraseCursor.moveToFirst();
                    while (!phraseCursor.isAfterLast()) {
                        // Each row gets a leading space, so rows "a" and "b" give " a b". With no
                        // rows or a null context, the result stays empty.
                        result += " " + phraseCursor.getString(0);
                        phraseCursor.moveToNext();
                    }
                }
                phraseCursor.close();
            }
        }
        Logger.getInstance().debug("PhraseRootFragmentLogic->getRandomPhrases:" + numberOfWords + "=" + result);
        return result;
    }

    public ArrayList getWrongListOfIdWithSameVoice(int phraseId, int numItems)
    {
        // Widen the scope (subtopic, then topic, then level) until enough ids are found
        ArrayList list = getWrongWordsListWithSameVoice(phraseId, numItems, 0);
        // A scope with too few matches returns null rather than a short list, which is what
        // triggers the next, wider attempt. For numItems 2, a subtopic with one match moves on to
        // the whole topic. The result can still be null after the level scope.
        if(list == null || list.size() < numItems)
        {
            list = getWrongWordsListWithSameVoice(phraseId, numItems, 1);
        }

        if(list == null || list.size() < numItems)
        {
            list = getWrongWordsListWithSameVoice(phraseId, numItems, 2);
        }

        Logger.getInstance().debug("PhraseRootFragmentLogic->getWrongListOfIdWithSameVoice:" + phraseId + "-" + numItems + "=" + list);
        return list;
    }

    public final ArrayList getWrongWordsListWithSameVoice(int wordId, int numItems, int testType)
    {
        String dbName = "Phrases_" + wordLanguageId;
        String query = null;
        ArrayList<Integer> listOfIds = null;
        String samePArtOfSpeech = "";
        // Each query keeps other phrases in the level list whose ManWoman equals that of wordId.
        // testType 1 limits them to topicId, 2 to the levels alone, and any other value to topicId
        // plus subtopicId.
        if (context != null) {
            // When the course chapter setting is 1, the WHERE clause gains a filter keeping only
            // rows with Adult = 0.
            boolean hideAdult = AppPreferences.getSettingsForCurrentCourse(context).getChapter() == 1;
            if(hideAdult)
            {
                samePArtOfSpeech = "b.Adult = 0 and";
            }
            //within the subtopic
            query = "Select a.PhraseID from (Select PhraseID, LanguageTranslation from " + dbName + ".PhraseTranslations where LanguageID = " + wordLanguageId + " and PhraseID != " + wordId + " and PhraseID in (Select TranslationPhraseID from Presentations where " +
                    "PresentationID in (Select PresentationID from GroupRelations where GroupID in (Select GroupID from Groups where LevelID in (" + levelIds + ") and " +
                    "TopicID = " + topicId + " and SubtopicID = " + subtopicId + ")))) as a Left Join Phrases as b on a.PhraseID == b.PhraseID where " + samePArtOfSpeech + " (b.ManWoman = (Select ManWoman from Phrases where PhraseID = " + wordId + ")) order by Random() Limit " + numItems;

            //on all Topic
            if(testType == 1)
            {
                query = "Select a.PhraseID from (Select PhraseID, LanguageTranslation from " + dbName + ".PhraseTranslations where LanguageID = " + wordLanguageId + " and PhraseID != " + wordId + " and PhraseID in (Select TranslationPhraseID from Presentations where " +
                        "PresentationID in (Select PresentationID from GroupRelations where GroupID in (Select GroupID from Groups where LevelID in (" + levelIds + ") and " +
                        "TopicID = " + topicId + ")))) as a Left Join Phrases as b on a.PhraseID == b.PhraseID where " + samePArtOfSpeech + " (b.ManWoman = (Select ManWoman from Phrases where PhraseID = " + wordId + ")) order by Random() Limit " + numItems;
            }
            else
                //  on all Level
                if(testType == 2)
                {
                    query = "Select a.PhraseID from (Select PhraseID, LanguageTranslation from " + dbName + ".PhraseTranslations where LanguageID = " + wordLanguageId + " and PhraseID != " + wordId + " and PhraseID in (Select TranslationPhraseID from Presentations where " +
                            "PresentationID in (Select PresentationID from GroupRelations where GroupID in (Select GroupID from Groups where LevelID in (" + levelIds + "))))) as a Left Join Phrases as b on a.PhraseID == b.PhraseID where " + samePArtOfSpeech + " (b.ManWoman = (Select ManWoman from Phrases where PhraseID = " + wordId + ")) order by Random() Limit " + numItems;

                }


            LearningDatabase database = PhrasesDatabase.getInstance(context);
            database.attachDatabase(context, dbName);
            Cursor wordsCursor = database.query(query);
            if (wordsCursor != null) {
                // Fewer rows than numItems give null. Since Limit caps the rows at numItems, a
                // non-null list always holds exactly numItems ids.
                if (wordsCursor.getCount() >= numItems) {
                    listOfIds = new ArrayList<>();
                    wordsCursor.moveToFirst();
                    while (!wordsCursor.isAfterLast()) {
                        listOfIds.add(wordsCursor.getInt(0));
                        wordsCursor.moveToNext();
                    }
                    wordsCursor.close();
                } else {
                    listOfIds = null;
                }
                wordsCursor.close();
            }
        }

        String list = listOfIds != null ? (listOfIds.toString()) : " empty list ";
        Logger.getInstance().debug("PhraseRootFragmentLogic->getWrongWordsListParentWithSameVoiceForPhrases:" + wordId + "-" + numItems + "-" + testType + "=" + list);

        return listOfIds;
    }
}
