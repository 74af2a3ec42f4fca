/*
 * Builds the ordered task lists for the media and letter games from the local Media table.
 * loadGameSlots turns the configured game rows into a sequence of slots, and buildRandomQuestions
 * and buildQuestionsFromWords fill those slots with PageRange pages. buildTasksFromIds and
 * buildChoiceTasks build Question lists for letters instead. The inherited gameType, gameConfig
 * mode, languageId, topicId and subtopicId steer every query and filter. buildChoiceTasks sets
 * currentMedia, which buildTasksFromIds then uses for its final 117 question, and both letter
 * builders reset and recount specialCount.
 */
package app.games.media;

import android.database.Cursor;
import android.os.Bundle;

import model2.MediaEntry;
import model2.PageRange;

import com.norvotix.activities.baseGames.AbstractActivity;
import com.norvotix.utils.AppUtils;

import logging.Logger;

import app.database.AlphabetDatabase;
import app.learning.MediaRepository;
import app.model.quiz.Question;
import app.model.quiz.QuestionDetail;

import model.TaskSlot;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;

public abstract class MediaGameActivity extends AbstractActivity {

    /**
     * Set to true by buildRandomQuestions only when a 121 slot finds tutorial rows, and never
     * reset to false here.
     */
    public boolean hasTutorial;
    /**
     * Letter detail loaded by buildChoiceTasks; buildTasksFromIds attaches it to its trailing 117
     * question.
     */
    public QuestionDetail currentMedia;
    /**
     * Concatenated as-is into the SQL IN list of buildTasksFromIds, so each entry must already be
     * a numeric id.
     */
    public String[] mediaIds;

    /**
     * Number of non-basic questions from the last build; buildTasksFromIds and buildChoiceTasks
     * each reset it to zero first.
     */
    public int specialCount = 0;

    /**
     * False for exactly 101, 105, 106, 107 and 121, which loadGameSlots drops in mode 1.
     */
    public final boolean isRegularType(int typeId) {
        return typeId != 101 && typeId != 105 && typeId != 106 && typeId != 107 && typeId != 121;
    }

    /**
     * Returns slots as (game id, count) pairs; in gameType 4 outside mode 1 it instead returns a
     * sequence of single-use slots sized to about count questions, with 105 consuming blocks.
     */
    public final ArrayList<TaskSlot> loadGameSlots(int count) {
        ArrayList<TaskSlot> items = new ArrayList<>();

        // Each row is one enabled game: MediaID becomes the game id and InfoN1 becomes the slot
        // count.
        String q = "Select MediaID, InfoN1 from Media where TypeID = 2 and InfoN2 = 1";
        Cursor cursor = AlphabetDatabase.getInstance(this).query(q);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    Logger.getInstance().i("rudsfldsds", cursor.getInt(0) + " ");
                    // game ids are the media ids offset by 100
                    if (gameType == 2 || (gameType == 4 && cursor.getInt(0) + 100 != 101 && cursor.getInt(0) + 100 != 121)) {
                        // Rows reach this check for gameType 2 with any id, or gameType 4 with ids
                        // other than 101 and 121; any other gameType keeps no rows.
                        if (gameConfig.getMode() != 1 || isRegularType(cursor.getInt(0) + 100)) {
                            items.add(new TaskSlot(cursor.getInt(0) + 100, cursor.getInt(1)));
                        }
                    }
                    cursor.moveToNext();
                }
            }

            cursor.close();
        }

        // Only this case expands the list; every other case returns the rows in query order.
        if (gameType == 4 && gameConfig.getMode() != 1) {
            //move game 105 to the end of the list, the shuffles below leave the last item in place
            Collections.shuffle(items);
            // Swaps each 105 into the last position so the sublist shuffles below never move it.
            for (int i = 0; i < items.size(); i++) {
                if (items.get(i).getGameId() == 105) {
                    TaskSlot temp = items.get(i);
                    items.set(i, items.get(items.size() - 1));
                    items.set(items.size() - 1, temp);
                }
            }

            ArrayList<TaskSlot> finalSlots = new ArrayList<>();
            int moduleStep = 5;
            // The trailing 105 slot is left out of the divisor, because it consumes questions in
            // blocks rather than one at a time. The divisor is never less than one.
            int changeForCount = Math.max(items.size() - 1, 1);
            float total = count;
            float slotCount = changeForCount;
            // For count 40 and four regular slots: 0.66*40/4/5 = 1.32, plus 0.49 rounds to 2, so
            // repeat stays at moduleStep (5).
            int rounds = Math.round(0.66F * total / slotCount / moduleStep + 0.49F);
            int repeat;
            // For count 10 and four slots, rounds is 1: perSlot 2.5 gives repeat 2, and
            // round(2.99) = 3 > 2 sets rounds to 2. For count 8, perSlot 2 gives round(2.49) = 2,
            // so one round of 2 each.
            if (rounds <= 1) {
                float perSlot = total / slotCount;
                repeat = (int) perSlot;
                rounds = Math.round(perSlot + 0.49F) > repeat ? 2 : 1;
            } else {
                repeat = moduleStep;
            }

            int i = 0;
            int index = 0;
            for (int j = 0; j < rounds; j++) {
                // The last of several rounds spreads what is left evenly: with count 40, i is 30
                // after round one, so repeat becomes 10/4 = 2. A repeat of 0 still adds each item
                // once, since index is checked after adding.
                if (rounds >= 2 && j == rounds - 1) {
                    repeat = (count - i) / changeForCount;
                }
                // Excludes the last item, which holds 105 after the swap above.
                java.util.Collections.shuffle(items.subList(0, items.size() - 1));
                for (int k = 0; k < items.size(); k++) {
                    if (i < count) {
                        // A 105 slot is added only when at least 5 questions remain and accounts
                        // for up to 10 of them, matching the blocks taken in
                        // buildQuestionsFromWords.
                        if (items.get(k).getGameId() == 105) {
                            if ((count - i) >= 5) {
                                i += Math.min((count - i), 10);
                                finalSlots.add(items.get(k));
                            }
                        } else {
                            // Stepping k back repeats the same slot until it has been added repeat
                            // times, then index resets and the loop moves on. Once i reaches count
                            // nothing more is added.
                            i += 1;
                            index += 1;
                            finalSlots.add(items.get(k));
                            if (index < repeat) {
                                k -= 1;
                            } else {
                                index = 0;
                            }
                        }
                    }
                }
            }

            return finalSlots;
        }


        return items;
    }

    /**
     * Builds one basic game 5 question per letter in mediaIds, then appends the special groups in
     * random group order and a final 117 question.
     */
    public ArrayList buildTasksFromIds() {
        String in = "";
        for (int i = 0; i < mediaIds.length; i++) {
            in += mediaIds[i];
            if (i < mediaIds.length - 1) {
                in += ", ";
            }
        }

        // Keeps only ids whose grandparent is a TypeID 5, InfoN1 = 1 row in the current language.
        String query = "Select MediaID, InfoS1, InfoS2, InfoS4, InfoS5, InfoS6, ParentMediaID from Media where ParentMediaID in " +
                "(Select MediaID from Media where ParentMediaID in " + "(Select MediaID from Media where LanguageID = " + languageId + " and TypeID = 5 and InfoN1 = 1)) " +
                " and MediaID in (" + in + ")";

        Logger.getInstance().i("vkneorneorv", "2. " + query);

        ArrayList<QuestionDetail> allLetters = new ArrayList<>();

        Cursor c = AlphabetDatabase.getInstance(this).query(query);
        if (c != null) {
            if (c.getCount() > 0) {
                c.moveToFirst();
                while (!c.isAfterLast()) {
                    // The small letter is the first character of InfoS2, or a space when InfoS2 is
                    // empty; the fifth value comes from InfoS4, or InfoS5 when InfoS4 is empty.
                    QuestionDetail qd = new QuestionDetail(c.getInt(c.getColumnIndex("MediaID")),
                            c.getString(c.getColumnIndex("InfoS1")),
                            AppUtils.getInitial(c.getString(c.getColumnIndex("InfoS1"))),
                            !(c.getString(c.getColumnIndex("InfoS2")).isEmpty()) ? c.getString(c.getColumnIndex("InfoS2")).charAt(0) : ' ',
                            c.getString(c.getColumnIndex(c.getString(c.getColumnIndex("InfoS4")).isEmpty() ? "InfoS5" : "InfoS4")),
                            c.getString(c.getColumnIndex("InfoS6")),
                            c.getInt(c.getColumnIndex("ParentMediaID")));
                    allLetters.add(qd);

                    Logger.getInstance().i("tag", "" + c.getInt(0) + " " + c.getString(1) + " " + c.getString(2) + " " + c.getString(3) + " " + c.getString(4));
                    c.moveToNext();
                }
            }
            c.close();
        }


        ArrayList<Question> tasks = new ArrayList<>();
        specialCount = 0;

        for (QuestionDetail q : allLetters) {
            // Case "s" is chosen only when the random draw is 0 and the letter has a small form,
            // so letters without one always get "c".
            Question task = new Question(topicId, subtopicId, 5, gameType, new Random().nextInt(2) != 1 && q.getSmallLetter() != ' ' ? "s" : "c", q);
            tasks.add(task);
        }
        java.util.Collections.shuffle(tasks);

        ArrayList<Question> letters = new ArrayList<>();
        // Game 111 is added once per letter, only for allowed language categories.
        if (AppUtils.isAllowedCategory(languageId)) {
            for (QuestionDetail q : allLetters) {
                letters.add(new Question(topicId, subtopicId, 111, gameType, "c", q));
                specialCount++;
            }
            java.util.Collections.shuffle(letters);
        }

        ArrayList<Question> fillInBlank = new ArrayList<>();
        // Gathers letters that have a small form; they all go into a single 113 question.
        ArrayList<QuestionDetail> capitals = new ArrayList<>();
        for (QuestionDetail q : allLetters) {
            if (q.getSmallLetter() != ' ') {
                capitals.add(q);
            }
        }
        java.util.Collections.shuffle(capitals);
        if (!capitals.isEmpty()) {
            fillInBlank.add(new Question(topicId, subtopicId, 113, gameType, "s", capitals));
            specialCount++;
        }

        ArrayList<Question> listenChooseTasks = new ArrayList<>();
        // Game 127 is added once per letter outside mode 1.
        if (gameConfig.getMode() != 1) {
            for (QuestionDetail q : allLetters) {
                listenChooseTasks.add(new Question(topicId, subtopicId, 127, gameType, "c", q));
                specialCount++;
            }
            java.util.Collections.shuffle(listenChooseTasks);
        }

        ArrayList<QuestionDetail> vowelsAndConsonants = new ArrayList<>();
        for (QuestionDetail q : allLetters) {
            // Only letters typed "vowel" or "cons" (any case) join the single 112 question.
            if (q.getLetterType().equalsIgnoreCase("vowel") || q.getLetterType().equalsIgnoreCase("cons")) {
                vowelsAndConsonants.add(q);
            }
        }
        java.util.Collections.shuffle(vowelsAndConsonants);
        ArrayList<Question> vowelConsonantTasks = new ArrayList<>();
        if (!vowelsAndConsonants.isEmpty()) {
            vowelConsonantTasks.add(new Question(topicId, subtopicId, 112, gameType, "c", vowelsAndConsonants));
            specialCount++;
        }

        ArrayList<Question> uppercaseLowercaseTasks = new ArrayList<>();
        // Game 114 covers all letters together and is skipped in mode 1 and for language 3.
        if (gameConfig.getMode() != 1 && languageId != 3) {
            uppercaseLowercaseTasks.add(new Question(topicId, subtopicId, 114, gameType, "c", allLetters));
            specialCount++;
        }

        ArrayList<Question> constWord = new ArrayList<>();
        for (QuestionDetail q : allLetters) {
            // Looks up the word linked to the letter; a 129 question is added only when that word
            // is non-empty and can be split around the letter.
            MediaRepository mediaRepository = new MediaRepository();
            int parentId = mediaRepository.getMediaFlag(this, q.getMediaId());
            String word = mediaRepository.loadWordTranslation(this, languageId, parentId);
            String[] vowels = new MediaRepository().splitByLetters(word, q.getLetter(), q.getSmallLetter());

            if (!word.isEmpty() && vowels != null) {
                constWord.add(new Question(topicId, subtopicId, 129, gameType, "s", q));
                specialCount++;
            }
        }

        java.util.Collections.shuffle(constWord);

        ArrayList<ArrayList> allLists = new ArrayList<>();
        allLists.add(letters);        //1
        allLists.add(fillInBlank);    //2
        allLists.add(listenChooseTasks);    //3
        allLists.add(vowelConsonantTasks);    //4
        allLists.add(uppercaseLowercaseTasks);    //5
        allLists.add(constWord);      //6

        // Only the group order is shuffled; the basic tasks stay first and 117 stays last.
        java.util.Collections.shuffle(allLists);
        ArrayList<Question> tasksComplete = new ArrayList<>();
        tasksComplete.addAll(tasks);
        for (ArrayList ar : allLists) {
            tasksComplete.addAll(ar);
        }
        tasksComplete.add(new Question(topicId, subtopicId, 117, gameType, "s", currentMedia));

        return tasksComplete;
    }

    /**
     * Builds the fixed question sequence for the single letter whose MediaID equals subtopicId.
     */
    public ArrayList buildChoiceTasks() {
        ArrayList<Question> items = new ArrayList<>();

        // Only the first row is read even if several match.
        String query = "Select MediaID, InfoS1, InfoS2, InfoS4, InfoS5, InfoS6, ParentMediaID from Media where LanguageID = " + languageId + " and TypeID = 9" +
                " and MediaID = " + subtopicId + " order by OrderID ASC";
        Logger.getInstance().i("vkneorneorv", "2. " + query);

        Cursor c = AlphabetDatabase.getInstance(this).query(query);
        if (c != null) {
            if (c.getCount() > 0) {
                c.moveToFirst();
                QuestionDetail qd = new QuestionDetail(c.getInt(c.getColumnIndex("MediaID")),
                        c.getString(c.getColumnIndex("InfoS1")),
                        AppUtils.getInitial(c.getString(c.getColumnIndex("InfoS1"))),
                        !(c.getString(c.getColumnIndex("InfoS2")).isEmpty()) ? c.getString(c.getColumnIndex("InfoS2")).charAt(0) : ' ',
                        c.getString(c.getColumnIndex(c.getString(c.getColumnIndex("InfoS4")).isEmpty() ? "InfoS5" : "InfoS4")),
                        c.getString(c.getColumnIndex("InfoS6")),
                        c.getInt(c.getColumnIndex("ParentMediaID")));
                // If the query finds no row, currentMedia keeps whatever it held before, and the
                // null check below tests that field.
                currentMedia = qd;

                Logger.getInstance().i("tag", "" + c.getInt(0) + " " + c.getString(1) + " " + c.getString(2) + " " + c.getString(3) + " " + c.getString(4));
            }
            c.close();
        }

        specialCount = 0;
        if (currentMedia != null) {
            ArrayList<Question> tasksNew = new ArrayList<>();
            // Capital-form games 110, 3, 4, 5 always come first, followed by small-form games 2,
            // 3, 4, 5 when the letter has a small form.
            tasksNew.add(new Question(110, "c"));
            tasksNew.add(new Question(3, "c"));
            tasksNew.add(new Question(4, "c"));
            tasksNew.add(new Question(5, "c"));

            if (currentMedia.getSmallLetter() != ' ') {
                tasksNew.add(new Question(2, "s"));
                tasksNew.add(new Question(3, "s"));
                tasksNew.add(new Question(4, "s"));
                tasksNew.add(new Question(5, "s"));
            }

            // specialCount counts only 127, 128 and 129 in this builder.
            if (gameConfig.getMode() != 1) {
                tasksNew.add(new Question(127));
                specialCount++;
            }

            if (currentMedia.getLetterType().equalsIgnoreCase("vowel") || currentMedia.getLetterType().equalsIgnoreCase("cons")) {
                tasksNew.add(new Question(128));
                specialCount++;
            }

            MediaRepository mediaRepository = new MediaRepository();
            int parentId = mediaRepository.getMediaFlag(this, currentMedia.getMediaId());
            String word = mediaRepository.loadWordTranslation(this, languageId, parentId);
            String[] vowels = new MediaRepository().splitByLetters(word, currentMedia.getLetter(), currentMedia.getSmallLetter());

            // Unlike buildTasksFromIds, the empty-word check is not applied here; only the split
            // result decides 129.
            if (vowels != null) {
                tasksNew.add(new Question(129));
                specialCount++;
            }

            tasksNew.add(new Question(117));

            // Templates carry only game id and case; each is rebuilt with the current topic,
            // subtopic, gameType and letter.
            for (Question q : tasksNew) {
                items.add(new Question(topicId, subtopicId, q.getGameId(), gameType, q.getLetterCase(), currentMedia));
            }
        }

        return items;
    }

    /**
     * Turns the topic's quiz words into pages, one or more per slot, keeping the first page fixed
     * and shuffling the rest.
     */
    public ArrayList buildRandomQuestions() {
        ArrayList<PageRange> items = new ArrayList<>();
        ArrayList<MediaEntry> words = new MediaRepository().loadQuizItems(this, topicId, subtopicId);
        // Game 121 is only returned when gameType is 2 and mode is not 1, since other paths filter
        // it out.
        ArrayList<TaskSlot> slots = loadGameSlots(words.size());
        int extra = 0;

        for (TaskSlot slot : slots) {
            Logger.getInstance().i("rudsfldsds", "" + slot.getGameId() + " " + words.size());
            if (slot.getGameId() == 121) {
                // Checks for TypeID 16 rows under the subtopic's TypeID 11 media in the stored
                // language; without them no tutorial page is added.
                String query = "Select MediaID From Media Where TypeID = 16 and ParentMediaID in (select MediaID from Media where LanguageID = " + AppUtils.getStoredLanguageId(this) + " and TypeID = 11 and ParentMediaID = " + subtopicId + ")";
                Cursor c = AlphabetDatabase.getInstance(this).query(query);
                if (c != null) {
                    if (c.getCount() > 0) {
                        MediaEntry entry = words.get(0);
                        hasTutorial = true;
                        // The tutorial page uses the first word and all words; extra = 1 keeps the
                        // last page out of the shuffle below.
                        items.add(new PageRange(topicId, subtopicId, slot.getGameId(), gameType, words, entry, null));
                        extra = 1;
                    }

                    c.close();
                }
            } else {
                // Reshuffles for each slot, so every slot takes a fresh random pick of up to
                // getCount() words; a count larger than the word list is capped at its size.
                java.util.Collections.shuffle(words);
                for (int i = 0; i < slot.getCount(); i++) {
                    if (i < words.size()) {
                        MediaEntry entry = words.get(i);
                        items.add(new PageRange(topicId, subtopicId, slot.getGameId(), gameType, words, entry, null));
                    }
                }
            }
        }

        // keep the first item and the trailing tutorial item in place
        if (items.size() - extra > 1) {
            // For example, with 6 pages and extra = 1, positions 1 through 4 are shuffled while
            // positions 0 and 5 stay.
            java.util.Collections.shuffle(items.subList(1, items.size() - extra));
        }

        return items;
    }

    /**
     * Walks the slots in order, consuming the loaded sets one by one, and stops when either runs
     * out.
     */
    public ArrayList buildQuestionsFromWords(ArrayList<String> words) {
        ArrayList<PageRange> items = new ArrayList<>();
        ArrayList<MediaEntry> sets = new MediaRepository().loadRandomSubItems(this, words);
        ArrayList<TaskSlot> slots = loadGameSlots(sets.size());

        int j = 0;
        for (int i = 0; i < slots.size() && j < sets.size(); i++) {
            int mediaType = slots.get(i).getGameId();
            if (mediaType == 105) {
                ArrayList<MediaEntry> choiceList = new ArrayList<>();
                int index = j;
                int size = sets.size();
                // A 105 page takes the next block of up to 10 sets, so with 13 sets left it uses
                // 10 and leaves 3 for later slots.
                int max = Math.min(size - index, 10);
                int k = 0;
                while (k < max) {
                    choiceList.add(sets.get(j));
                    k += 1;
                    j += 1;
                }
                Logger.getInstance().i("fkdmfkvd", mediaType + " f: " + choiceList.isEmpty());
                if (!choiceList.isEmpty()) {
                    items.add(new PageRange(topicId, subtopicId, mediaType, gameType, choiceList, choiceList.get(0), null));
                }
            } else {
                Logger.getInstance().i("fkdmfkvd", "" + mediaType + " " + j + " " + sets.size() + " " + sets.get(j).getWord());
                // Other pages carry the whole set list plus the single entry at j, then j moves on
                // by one.
                items.add(new PageRange(topicId, subtopicId, mediaType, gameType, sets, sets.get(j), null));
                j += 1;
            }
        }

        return items;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
    }
}
