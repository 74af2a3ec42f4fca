package app.progress;

import android.text.format.DateUtils;

import com.norvotix.utils.AppUtils;

import java.util.List;

/**
 * Spaced repetition of learned items. After a correct answer in cycle n (1 to 5) an item rests for
 * INTERVALS[n] days; after that it is due again, more urgently the longer it waits (states 1 to 4).
 * State 0 means resting or not started, state 5 means every cycle is done.
 */
public class ForgettingCurve {
    public static final int[] INTERVALS = {0, 1, 3, 7, 14, 30};
    public static final int LAST_CYCLE = 5;

    public static String getProgressTable(int type) {
        return type == 2 ? "progressWords" : "progressPhrases";
    }

    public int getActivityState(int cycle, int daysPassed) {
        if (cycle <= 0) return 0;
        if (cycle > LAST_CYCLE) return 5;
        int interval = INTERVALS[cycle];
        if (daysPassed < interval) return 0;
        return Math.min(4, 1 + (daysPassed - interval) / interval);
    }

    /** How urgently an item needs review: 0 when it is not due (resting, new or done), else 1 to 4. */
    public int getKnowledgeLevel(int cycle, int daysPassed) {
        int state = getActivityState(cycle, daysPassed);
        return state == 5 ? 0 : state;
    }

    /** When an item answered at timestamp in the given cycle is due again. */
    public long getNextDate(int cycle, long timestamp) {
        return timestamp + INTERVALS[Math.max(1, Math.min(LAST_CYCLE, cycle))] * DateUtils.DAY_IN_MILLIS;
    }

    /**
     * One column per game that counts: the number of the items, not marked known, whose best (or
     * last) answer in that game is right. Divided by the number of items, the mean of the columns
     * is their completion apart from the known ones (see buildLearnedQuery). Games switched off by the modes, or not in
     * selectedGames when that list is not empty, do not count. No row comes back unless at least
     * minRows of the items have a progress row.
     */
    public String buildProgressQuery(int languageId, int type, String ids, boolean restrictedMode, boolean strictMode,
                                     boolean lockedContent, int minRows, boolean lastAnswers, List selectedGames) {
        int full = type == 2 ? 255 : 4095, mask = full;
        if (selectedGames != null && !selectedGames.isEmpty()) {
            mask = 0;
            for (Object game : selectedGames) mask |= AppUtils.getGameBit(type, ((Number) game).intValue());
            mask &= full;
        }
        int[] restricted = type == 2 ? new int[]{212, 213} : new int[]{306, 307, 308, 309, 310, 311};
        int[] locked = type == 2 ? new int[]{209} : new int[]{304, 305, 306, 308, 309};
        int[] strict = type == 2 ? new int[]{213, 214} : new int[]{303, 305, 307, 311};
        if (restrictedMode) for (int g : restricted) mask &= ~AppUtils.getGameBit(type, g);
        if (!lockedContent) for (int g : locked) mask &= ~AppUtils.getGameBit(type, g);
        if (strictMode) for (int g : strict) mask &= ~AppUtils.getGameBit(type, g);

        String column = lastAnswers ? "gamesLastAnswerStatus" : "gamesBestAnswerStatus";
        StringBuilder columns = new StringBuilder();
        for (int bit = 0; bit < 12; bit++) {
            if ((mask >> bit & 1) == 0) continue;
            if (columns.length() > 0) columns.append(", ");
            columns.append("sum(CASE WHEN isKnow = 1 THEN 0 ELSE (").append(column).append(" >> ").append(bit).append(") & 1 END)");
        }
        if (columns.length() == 0) columns.append("0");
        return "Select " + columns + " from " + getProgressTable(type) + " where languageID = " + languageId
                + " and p_WP_ID in (" + ids + ") having count() >= " + minRows;
    }

    /** First column: how many of the items are marked known. */
    public String buildLearnedQuery(int languageId, int type, String ids) {
        return "Select count(distinct p_WP_ID) from " + getProgressTable(type) + " where languageID = " + languageId
                + " and isKnow = 1 and p_WP_ID in (" + ids + ")";
    }
}
