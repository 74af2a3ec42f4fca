package search;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import androidx.recyclerview.widget.RecyclerView;

import com.norvotix.utils.AppUtils;

import java.util.Locale;

import app.database.LearningDatabase;
import app.database.WordsDbHelper;
import app.resources.R;

/** Text helpers shared by the word and phrase search result lists. */
public abstract class BaseResultsAdapter extends RecyclerView.Adapter {

    /** The text with the query's matches coloured (matched without accents through variants); falls back to the searched form when the plain text has no match. */
    public CharSequence highlightTranslation(String query, int faintColor, int color, String text, String variants, String details) {
        boolean inText = query == null || query.isEmpty() || (text != null && (text.toLowerCase(Locale.ROOT).contains(query.toLowerCase(Locale.ROOT))
                || (variants != null && variants.toLowerCase(Locale.ROOT).contains(query.toLowerCase(Locale.ROOT)))));
        return inText || TextUtils.isEmpty(details) ? AppUtils.highlightMatch(query, faintColor, color, text, variants) : AppUtils.highlightMatch(query, faintColor, color, details, null);
    }

    public CharSequence buildPrimaryText(String query, int faintColor, int color, String text, String variants, String details) {
        return highlightTranslation(query, faintColor, color, text, variants, details);
    }

    /** The text in the colour, the query's matches in the highlight colour. */
    public CharSequence highlightText(String text, String query, int highlightColor, int color) {
        return AppUtils.highlightMatch(query, color, highlightColor, text, null);
    }

    public CharSequence buildSecondaryText(String text, String query, int highlightColor, int color) {
        return highlightText(text, query, highlightColor, color);
    }

    /** The name of the item's level. */
    public String buildLevelText(Context context, int type, int presentationId) {
        return AppUtils.getLevelTranslation(context, type, AppUtils.getLanguageId(context), AppUtils.getLevelIdForPresentation(context, type, presentationId));
    }

    public String buildCounterText(Context context, int type, int presentationId) {
        return buildLevelText(context, type, presentationId);
    }

    /** The word's part of speech in the user's language, with its gender (1, 2) when it has one. */
    public String buildStatsText(Context context, int posId, int genderId, int numberId) {
        String pos = "";
        LearningDatabase db = WordsDbHelper.getWordsInstance(context);
        if (db.ensureOpen()) {
            try (Cursor cursor = db.database.rawQuery("Select LanguageTranslation from PosTranslations where LanguageID = ? and PosID = ?",
                    new String[]{String.valueOf(AppUtils.getLanguageId(context)), String.valueOf(posId)})) {
                if (cursor.moveToFirst()) pos = cursor.getString(0);
            } catch (Exception ignored) {
            }
        }
        if (genderId == 1 || genderId == 2)
            pos = (pos.isEmpty() ? "" : pos + ", ") + context.getString(genderId == 1 ? R.string.genderOptionOne : R.string.genderOptionTwo);
        return pos;
    }
}
