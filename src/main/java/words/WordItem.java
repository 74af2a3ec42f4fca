/*
 * Holds one word or phrase row as public fields and answers searches against it. The fields are
 * filled through setters, several of which are aliases writing the same field. matches tries the
 * lower-cased query against the searched texts and, when asked, an accent-stripped form against
 * the normalized texts. matchesQuery tries both forms against all six texts, optionally ignoring
 * spaces. Getter names often differ from the field they read, so check the mapping before relying
 * on a name.
 */
package words;

import android.content.Context;

import com.norvotix.utils.AppUtils;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Locale;

/**
 * One searchable word or phrase row: its ids, the course-language text (title) and its translation,
 * each plain, without accents (normalized) and as searched (signs turned into spaces), with its
 * transliteration, phoneme and the group and grammar ids the search filters read.
 */
public class WordItem {
    /**
     * All ids default to 0. exceptionFlag has no setter in this class, so it stays 0 unless the
     * field is assigned directly.
     */
    public int presentationId, wordId, translationId, audioId, imageId, posId, learnGenderId, nativeGenderId,
            numberId, levelId, topicId, subtopicId, manWoman, informal, exceptionFlag;
    /**
     * Every text starts as an empty string rather than null, so the contains checks work on a row
     * that was never filled. Any null a setter stores is skipped by the null checks in contains
     * and matchesQuery.
     */
    public String title = "", titleNormalized = "", titleSearch = "", translation = "", translationNormalized = "",
            translationSearch = "", transliteration = "", transliterationNormalized = "", phoneme = "";

    public void setPresentationId(int value) { presentationId = value; }
    public void setWordId(int value) { wordId = value; }
    /**
     * Words and phrases share wordId, so this setter writes the same field as setWordId. The two
     * translation id setters below likewise share translationId.
     */
    public void setPhraseId(int value) { wordId = value; }
    public void setTranslationWordId(int value) { translationId = value; }
    public void setTranslationPhraseId(int value) { translationId = value; }
    public void setAudioId(int value) { audioId = value; }
    public void setImageId(int value) { imageId = value; }
    public void setPosId(int value) { posId = value; }
    public void setLearnGenderId(int value) { learnGenderId = value; }
    public void setNativeGenderId(int value) { nativeGenderId = value; }
    public void setNumberId(int value) { numberId = value; }
    public void setLevelId(int value) { levelId = value; }
    public void setTopicId(int value) { topicId = value; }
    public void setSubtopicId(int value) { subtopicId = value; }
    public void setManWoman(int value) { manWoman = value; }
    public void setInformal(int value) { informal = value; }
    /**
     * setNativeTranslation and setPrimaryText both fill title. Each following pair of text setters
     * likewise fills one field.
     */
    public void setNativeTranslation(String value) { title = value; }
    public void setPrimaryText(String value) { title = value; }
    public void setNativeNormalized(String value) { titleNormalized = value; }
    public void setNormalizedPrimary(String value) { titleNormalized = value; }
    public void setNativeSearchText(String value) { titleSearch = value; }
    public void setDisplayText(String value) { titleSearch = value; }
    public void setLearnTranslation(String value) { translation = value; }
    public void setSecondaryText(String value) { translation = value; }
    public void setLearnNormalized(String value) { translationNormalized = value; }
    public void setNormalizedSecondary(String value) { translationNormalized = value; }
    public void setLearnSearchText(String value) { translationSearch = value; }
    public void setSecondaryDisplay(String value) { translationSearch = value; }
    public void setTransliteration(String value) { transliteration = value; }
    public void setTransliterationNormalized(String value) { transliterationNormalized = value; }
    public void setNormalizedTransliteration(String value) { transliterationNormalized = value; }
    public void setPhoneme(String value) { phoneme = value; }

    /** The row's presentation id, which favourites, known flags and level lookups take. */
    public int getId() { return presentationId; }
    /**
     * Despite its name, this returns presentationId, like getId, not wordId.
     */
    public int getWordId() { return presentationId; }
    /** The word or phrase id, which the progress and known tables are keyed by. */
    public int getItemId() { return wordId; }
    /**
     * getMediaId returns audioId.
     */
    public int getMediaId() { return audioId; }
    public int getImageId() { return imageId; }
    public int getPosId() { return posId; }
    public int getLevelId() { return levelId; }
    public int getStage() { return levelId; }
    public int getTopicId() { return topicId; }
    public int getCategoryId() { return subtopicId; }
    public int getCategory() { return subtopicId; }
    /**
     * getSection reads informal and getGroupKey reads manWoman. The three stat getters below read
     * posId, learnGenderId and numberId, in that order.
     */
    public int getSection() { return informal; }
    public int getGroupKey() { return manWoman; }
    public int getExceptionFlag() { return exceptionFlag; }
    public int getPrimaryStat() { return posId; }
    public int getSecondaryStat() { return learnGenderId; }
    public int getTertiaryStat() { return numberId; }

    public String getNativeText() { return title; }
    /**
     * getNativeText, getPrimaryText and getSecondText all return title.
     */
    public String getPrimaryText() { return title; }
    public String getSecondText() { return title; }
    public String getDisplayText() { return titleSearch; }
    public String getLearnText() { return translation; }
    /**
     * Four getters return translation. getSecondaryText below returns transliteration, not the
     * translation.
     */
    public String getFirstText() { return translation; }
    public String getTranslation() { return translation; }
    public String getText() { return translation; }
    public String getTranslationVariants() { return translationNormalized; }
    public String getNormalizedText() { return translationNormalized; }
    public String getTranslationDetails() { return translationSearch; }
    public String getAlternativeText() { return translationSearch; }
    public String getSecondaryText() { return transliteration; }
    public String getSecondaryVariants() { return transliterationNormalized; }
    public String getNormalizedSecondaryText() { return transliterationNormalized; }
    public String getTranscription() { return phoneme; }

    /** The title with the query's matches coloured. */
    public CharSequence getHighlightedTitle(Context context, String query, int faintColor, int color) {
        // Colours the query's matches in title, with titleNormalized passed as the accent-free
        // variant. The context argument is not read.
        return AppUtils.highlightMatch(query, faintColor, color, title, titleNormalized);
    }

    public CharSequence getHighlightedTranslation(Context context, String query, int faintColor, int color) {
        // Returns the highlighted title, not the translation text.
        return getHighlightedTitle(context, query, faintColor, color);
    }

    /** Whether the query is part of the title, the translation or the transliteration (also without accents when asked). */
    public boolean matches(String query, boolean ignoreAccents) {
        // Throws on a null query. Example: "Café" lowers to "café". If no searched text contains
        // it and ignoreAccents is true, NFD splits é into e plus a combining mark, the non-ASCII
        // filter drops the mark, and "cafe" is tried against the normalized texts.
        String q = query.toLowerCase(Locale.ROOT);
        if (contains(q, titleSearch, translationSearch, transliteration)) return true;
        // Without ignoreAccents, only the lower-cased query form is tried, and only against the
        // searched texts and transliteration.
        if (!ignoreAccents) return false;
        q = Normalizer.normalize(q, Normalizer.Form.NFD).replaceAll("[^\\p{ASCII}]", "");
        return contains(q, titleNormalized, translationNormalized, transliterationNormalized);
    }

    /** As matches, where search mode 1 ignores spaces; the query has had its stop words and signs turned into spaces already. */
    public boolean matchesQuery(String query, boolean ignoreSpaces, boolean narrowing, ArrayList stopWords, ArrayList stopPatterns) {
        // The stop word and stop pattern lists and the narrowing flag are not read here; only the
        // two query forms are tried.
        String q = query.toLowerCase(Locale.ROOT);
        String n = Normalizer.normalize(q, Normalizer.Form.NFD).replaceAll("[^\\p{ASCII}]", "");
        // Searched texts come first, then normalized ones. The first hit returns true, and null
        // texts are skipped.
        for (String text : new String[]{titleSearch, translationSearch, transliteration, titleNormalized, translationNormalized, transliterationNormalized}) {
            if (text == null) continue;
            String t = text.toLowerCase(Locale.ROOT);
            // With ignoreSpaces, both sides lose their spaces first, so the query "ice cream"
            // matches the text "icecream". Otherwise, plain containment of either query form is
            // checked.
            if (ignoreSpaces ? t.replace(" ", "").contains(q.replace(" ", "")) || t.replace(" ", "").contains(n.replace(" ", "")) : t.contains(q) || t.contains(n)) return true;
        }
        return false;
    }

    /**
     * Lower-cases each text but not the query, so callers must pass an already lower-cased query.
     * Null texts never match.
     */
    private static boolean contains(String q, String... texts) {
        for (String text : texts) if (text != null && text.toLowerCase(Locale.ROOT).contains(q)) return true;
        return false;
    }
}
