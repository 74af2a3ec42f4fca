/*
 * Keeps one shared helper for FEL_Words.db at version 33; it is created on first request and
 * closed and cleared by releaseInstance.
 */
package app.database;

import android.content.Context;

public class WordsDbHelper extends LearningDatabase {
    public static WordsDbHelper wordsInstance;

    public static synchronized void releaseInstance(){
        if (wordsInstance != null) {
            wordsInstance.close();
            wordsInstance = null;
        }
    }

    public static synchronized WordsDbHelper getWordsInstance (Context context) {
        if (wordsInstance == null) {
            // Unlike the user-data getters there is no null check, so a null context throws at
            // getApplicationContext.
            wordsInstance = new WordsDbHelper(context.getApplicationContext(), "FEL_Words.db", 33);
        }
        return wordsInstance;
    }

    public WordsDbHelper(Context context, String dbName, Integer version) {
        super(context.getApplicationContext(), dbName, version);
    }
}
