package app.exercise;

import android.content.Context;
import android.database.Cursor;
import android.text.Html;
import android.text.SpannableStringBuilder;

import app.database.PhrasesDatabase;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Helpers of the phrase games: extra phrase ids from the same level and unit, a shuffled index
 * order, and phrase halves turned into styled text. first and second are the level and unit, or
 * the two languages of a phrase pair.
 */
public class IdPicker {
    public final Context context;
    public final int first, second;

    public IdPicker(Context context, int first, int second) {
        this.context = context;
        this.first = first;
        this.second = second;
    }

    /** Up to count random phrase ids of the level and unit, other than excludeId. */
    public ArrayList<Integer> pickIds(int excludeId, int count) {
        ArrayList<Integer> ids = new ArrayList<>();
        try (Cursor c = PhrasesDatabase.getInstance(context).getReadableDatabase().rawQuery(
                "Select distinct p.PhraseID from Presentations as p Join GroupRelations as r on r.PresentationID = p.PresentationID"
                        + " Join Groups as g on g.GroupID = r.GroupID where g.LevelID = ? and g.TopicID = ? and p.PhraseID != ?"
                        + " order by random() limit ?",
                new String[]{String.valueOf(first), String.valueOf(second), String.valueOf(excludeId), String.valueOf(count)})) {
            while (c.moveToNext()) ids.add(c.getInt(0));
        } catch (RuntimeException ignored) {
        }
        return ids;
    }

    /** 0 to size - 1 in random order. */
    public ArrayList<Integer> shuffledIndices(int size) {
        ArrayList<Integer> list = new ArrayList<>();
        for (int i = 0; i < size; i++) list.add(i);
        Collections.shuffle(list);
        return list;
    }

    /** The half's markup (colours, bold) as styled text; the second half has its leading blank removed. */
    public CharSequence formatSpannable(boolean secondHalf, String text) {
        if (text == null) return "";
        SpannableStringBuilder s = new SpannableStringBuilder(Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY));
        while (secondHalf && s.length() > 0 && Character.isWhitespace(s.charAt(0))) s.delete(0, 1);
        while (s.length() > 0 && s.charAt(s.length() - 1) == '\n') s.delete(s.length() - 1, s.length());
        return s;
    }
}
