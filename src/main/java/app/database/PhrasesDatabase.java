/*
 * Gives the app one shared LearningDatabase over the file FEL_Phrases.db at version 29, built on
 * the first getInstance call and closed and cleared by releaseInstance.
 */
package app.database;

import android.content.Context;

public class PhrasesDatabase extends LearningDatabase {

	public static PhrasesDatabase instance;

	public PhrasesDatabase(Context context, String databasePath, Integer databaseVersion) {
		super(context.getApplicationContext(), databasePath, databaseVersion);
	}

	public static synchronized void releaseInstance(){
		if(instance != null){
			instance.close();
			instance = null;
		}
	}

	public static synchronized PhrasesDatabase getInstance(Context context){
		if(instance == null){
			instance = new PhrasesDatabase(context.getApplicationContext(), "FEL_Phrases.db", 29);
		}
		return instance;
	}
}
