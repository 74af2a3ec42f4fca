package achievements;

import android.content.Context;

import com.norvotix.utils.AppUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * Keeps groups of related language ids, keyed by the id that leads each group.
 */
public class LanguageGroups {

	/**
	 * Each group list includes its own key as the first member, for example key 16 maps to [16,
	 * 80].
	 */
	public final HashMap<Integer, ArrayList<Integer>> groups = new HashMap<>();

	public LanguageGroups() {
		groups.put(16, new ArrayList<>(Arrays.asList(16, 80)));// en-GB en-US
		groups.put(47, new ArrayList<>(Arrays.asList(47, 65))); // pt-PT pt-BR
	}

	/**
	 * Finds group of languages by the group's leading language id
	 * Return null if language id is not a group key
	 *
	 * @param languageId - language id
	 * @return array of languages in this group
	 */
	public ArrayList<Integer> getGroup(int languageId) {
		return groups.get(languageId);
	}

	/**
	 * Checks if the current language leads a group
	 *
	 * @param context - context object
	 * @return true if the current language is a group key
	 */
	public boolean needsGroupFallback(Context context) {
		// True exactly when the current language id is a group key, such as 16 or 47.
		return !isLanguageUngrouped(context);
	}

	/**
	 * Checks if the current language is not a group key
	 *
	 * @param context - context object
	 * @return true if the current language does not lead a group
	 */
	public boolean isLanguageUngrouped(Context context) {
		// Only keys count here; a member such as 80 or 65 is reported as ungrouped.
		return !groups.containsKey(AppUtils.getDefaultCourse(context));
	}

	/**
	 * Finds the group that contains the language id.
	 *
	 * @param languageId - language id
	 * @return the group's key, or the language id itself if no group contains it
	 */
	public int findGroupLeader(int languageId) {
		for (int key : groups.keySet()) {
			// Iteration order of a HashMap is unspecified, so an id placed in two groups could
			// resolve to either key; for example 80 gives 16, 65 gives 47.
			if (groups.get(key).contains(languageId)) return key;
		}
		// Ids in no group lead themselves, so 34 returns 34.
		return languageId;
	}
}
