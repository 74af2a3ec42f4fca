/*
 * Loads the rows of the Media table with TypeID 50, together with their translated texts, into the
 * shared media list, and uses that list as a dictionary for phoneme arrangement strings made of
 * '+'-separated parts such as "word(flag,flag)". formatPhrase renders an arrangement as small/bold
 * HTML text. parseStressPattern builds a compact transcription and the span of the stressed part
 * as a LessonInfo. createSegmentation runs mergeTokens, which relies on tokenize, then parseFlags,
 * to turn a standard string and a mask string into styled HighlightSpan segments. Only the Context
 * constructor fills media and the notes, so the lookups need that constructor to find anything.
 */
package app.learning;

import android.content.Context;
import android.database.Cursor;

import model2.HighlightedText;
import model2.LessonInfo;
import model2.HighlightSpan;

import com.norvotix.utils.AppUtils;

import app.database.AlphabetDatabase;
import app.resources.ResourceIds2;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.StringTokenizer;

public class PhonemeFormatter {

    /**
     * Localized note texts, each with a leading space, appended after a phrase that has a begin or
     * end flag; both are null when the no-argument constructor is used.
     */
    public String beginNote;
    public String endNote;
    /**
     * Filled once by the Context constructor and searched in order, so when several rows match a
     * key, the first one answers.
     */
    public final ArrayList<MediaInfo> media;

    /**
     * Leaves media empty, so formatPhrase returns "" and parseStressPattern returns null for any
     * input.
     */
    public PhonemeFormatter() {
        media = new ArrayList<>();
    }

    public PhonemeFormatter(Context context) {
        media = new ArrayList<>();
        beginNote = " " + context.getResources().getString(ResourceIds2.begin_note);
        endNote = " " + context.getResources().getString(ResourceIds2.end_note);
        // Info is picked by AppUtils.getLanguageId and InfoShort by getStoredLanguageId; each
        // sub-select gives NULL when that language has no translation row, and the lookups skip
        // such rows.
        String mediaQuery = "Select a.MediaID as MediaID, a.InfoS1 as InfoS1, (select Info from MediaTranslations where LanguageID = " + AppUtils.getLanguageId(context) + " and MediaID = a.MediaID) as Info, (select InfoShort from MediaTranslations where LanguageID = " + AppUtils.getStoredLanguageId(context) + " and MediaID = a.MediaID) as InfoShort from (Select MediaID, InfoS1 from Media where TypeID = 50)as a";
        Cursor c = AlphabetDatabase.getInstance(context).query(mediaQuery);

        // A null cursor leaves media empty; an open cursor is closed whether or not it had rows.
        if (c != null) {
            if (c.getCount() > 0) {
                c.moveToFirst();
                while (!c.isAfterLast()) {

                    // Column indexes follow the select order: MediaID, InfoS1, Info, InfoShort.
                    media.add(new MediaInfo(c.getInt(0), c.getString(1), c.getString(2), c.getString(3)));

                    c.moveToNext();
                }
            }
            c.close();
        }
    }

    /**
     * Both helpers wrap the text as it is, without escaping HTML characters.
     */
    public final String small(String etc) {
        return "<small>" + etc + "</small>";
    }

    public final String bold(String etc) {
        return "<b>" + etc + "</b>";
    }

    //----------------------- Phrase transcribing -------------------------------------------------------

    public String formatPhrase(String s) {
        // Each '+' part is a plain word, or "word(flags)", or "flags)". Trace of
        // "cat(cons,stressed)+s(end)": the first part gives <small>cat</small><small> +
        // T</small><small> (S)</small>, where T and S are the lookups for cons and stressed; the
        // second part gives <small> + s</small> and then the end note, because "end" appears in
        // it.
        if (media.isEmpty()) return "";

        StringTokenizer partTokenizer = new StringTokenizer(s, "+");
        int tokenCount = partTokenizer.countTokens();

        boolean begin = false, end = false;
        String format = "";

        for (int i = 0; i < tokenCount; i++) {
            String curToken = partTokenizer.nextToken();
            // Both flags stay set once any part contains the substring; at the end, begin wins
            // over end.
            if (!begin) begin = curToken.contains("begin");
            if (!end) end = curToken.contains("end");
            StringTokenizer subTokens = new StringTokenizer(curToken, "(");

            if (subTokens.countTokens() > 1) {
                String first, second;

                // A part whose text contains "sp" anywhere gets its word in bold, with the " + "
                // separator kept outside the bold tag.
                if (curToken.contains("sp")) {
                    first = (!format.isEmpty() ? small(" + ") : "") + bold(subTokens.nextToken());
                } else
                    first = small((format.isEmpty() ? "" : " + ") + subTokens.nextToken());

                second = subTokens.nextToken();
                format += first;
                // format already holds first at this point, so the flag list is always rendered as
                // a continuation with " + " or " " separators.
                format += formatPhonemeList(format.isEmpty(), second);
            } else {
                String phoneme = subTokens.nextToken();
                // A single piece with ')' is a flag list with no leading word; a piece without ')'
                // is plain text.
                if (!phoneme.contains(")"))
                    format += small((format.isEmpty() ? "" : " + ") + phoneme);
                else format += formatPhonemeList(format.isEmpty(), phoneme);
            }
        }

        if (begin)
            format += small(beginNote);
        else if (end)
            format += small(endNote);

        return format;
    }

    public final String formatPhonemeList(boolean first, String list) {
        // Flags containing sp, begin or end add nothing. Stress flags are shown in parentheses
        // with no '+', and other flags are shown as their Info translation.
        StringTokenizer phonemes = new StringTokenizer(list, ",");
        String res = "";

        while (phonemes.hasMoreTokens()) {
            String token = phonemes.nextToken();

            if (token.contains("phoneme")) {
                // A phoneme flag must hold a '/' before "/)", or substring throws; "phoneme/x/)"
                // renders as " + x (" plus the phoneme translation and ")".
                String phon = token.substring(token.indexOf("/") + 1, token.indexOf("/)"));
                res += small(" + " + phon + " (" + lookupTranslation("phoneme") + ")");
                continue;
            }

            if (!token.contains("sp") && !token.contains("begin") && !token.contains("end")) {
                // Only one trailing ')' is removed, the one that closes the last flag, so that the
                // lookup key is the bare flag name.
                String ending = (token.charAt(token.length() - 1) == ')') ? token.substring(0, token.length() - 1) : token;
                String trans = lookupTranslation(ending);

                if (!token.contains("stressed") && !token.contains("unstressed")) {
                    res += small((first ? "" : " + ") + trans);
                } else res += small((first ? "" : " ") + "(" + trans + ")");
            }
        }
        return res;
    }

    //---------------------------------------------------------------------------------------------------

    //---------------------- Stress pattern parsing -----------------------------------------------------

    public LessonInfo parseStressPattern(String arrangement) {
        // Trace of "ab+cd(stressed)": "ab" gives res "ab+"; the second part sets bounds[0] to 2,
        // adds "cd" (the stress flag itself adds nothing), and sets bounds[1] to 5 and the type to
        // 1. The result is LessonInfo("ab+cd", 1, 2, 5), or type 2 for unstressed and 0 when no
        // stress flag is present.
        if (media == null || media.isEmpty()) return null;

        int stressType = 0;
        int[] bounds = new int[2];              //обмеження для підсвітки напруження
        StringTokenizer partTokenizer = new StringTokenizer(arrangement, "+");
        int tokenCount = partTokenizer.countTokens();
        String res = "";
        boolean begin = false, end = false;

        for (int i = 0; i < tokenCount; i++) {
            String curToken = partTokenizer.nextToken();
            if (!begin) begin = curToken.contains("begin");
            if (!end) end = curToken.contains("end");

            // When the first part carries the stress flag, res is still empty, so the start is
            // clamped to 0 instead of -1.
            if (curToken.contains("stressed") || curToken.contains("unstressed"))
                bounds[0] = (res.length() - 1 != -1) ? res.length() - 1 : 0;     //для рахунку сприймається '+' між словами

            StringTokenizer subTokens = new StringTokenizer(curToken, "(");

            if (subTokens.countTokens() > 1) {
                String first = subTokens.nextToken();
                String second = subTokens.nextToken();
                res += first + extractPhonemes(second);
            } else {
                String part = subTokens.nextToken();
                if (!part.contains(")")) res += part;
                else res += extractPhonemes(part);      //in между "(" та ")"
            }

            // A later stressed or unstressed part overwrites both the type and the bounds, so only
            // the last one is reported.
            if (curToken.contains("stressed") || curToken.contains("unstressed")) {
                stressType = curToken.contains("unstressed") ? 2 : 1;
                bounds[1] = res.length();
            }

            // The '+' is added after the bounds are set, so bounds[1] ends before the separator.
            if (i < tokenCount - 1) res += "+";
        }

        // begin appends "-" and end prepends it; when both flags are present only begin is
        // applied.
        if (begin)
            res += "-";
        else if (end)
            res = "-" + res;

        return new LessonInfo(res, stressType, bounds[0], bounds[1]);
    }

    public final String extractPhonemes(String arrangement) {
        // Unlike formatPhonemeList, the slashes are kept ("phoneme/x/)" gives "/x/"), and the
        // flags other than sp, stress, begin and end become bracketed short texts from
        // bracketShortInfo.
        StringTokenizer phonemes = new StringTokenizer(arrangement, ",");
        String res = "";

        while (phonemes.hasMoreTokens()) {
            String token = phonemes.nextToken();

            if (token.contains("phoneme")) {
                String phoneme = token.substring(token.indexOf("/"), token.indexOf("/)") + 1);
                res += phoneme;
                continue;
            }

            if (!token.contains("sp") && !token.contains("stressed")
                    && !token.contains("unstressed") && !token.contains("begin")
                    && !token.contains("end")) {
                String ending = (token.charAt(token.length() - 1) == ')') ? token.substring(0, token.length() - 1) : token;
                res += bracketShortInfo(ending);
            }
        }
        return res;
    }

    //---------------------------------------------------------------------------------------------------

    public final String lookupTranslation(String ending) {
        // Matching is by substring of infoS1, so a key contained in several InfoS1 values is
        // answered by the earliest row; rows with a null Info are skipped, and with no match the
        // key itself is returned.
        if (ending == null || ending.isEmpty()) return ending;

        for (MediaInfo m : media) {
            if (m.getInfo() != null && m.getInfoS1().contains(ending))
                return m.getInfo();
        }

        return ending;
    }

    public final String bracketShortInfo(String ending) {

        // The first row with a non-null InfoShort whose InfoS1 contains the key gives
        // "[InfoShort]", or "" when that text is empty, which hides the flag; with no match the
        // bare key is returned without brackets.
        if (ending == null || ending.isEmpty()) return ending;

        for (int i = 0; i < media.size(); i++) {
            if (media.get(i).getInfoShort() != null && media.get(i).getInfoS1().contains(ending)) {
                if (!media.get(i).getInfoShort().isEmpty()) return "[" + media.get(i).getInfoShort() + "]";
                else return "";
            }
        }

        return ending;
    }

    //---------------------- Word stress highlight parsing ----------------------------------------------

    // styles[0]: symbol style (10 = none), styles[1]: stress style, styles[2]: begin/end marker
    public final int[] parseFlags(String flags) {
        // Tokens are trimmed, and unknown ones are ignored; a later token overwrites an earlier
        // one in the same slot. For example, "vowel, stressed" gives {2, 11, 0}, and an empty
        // string gives {10, 0, 0}.
        StringTokenizer partTokenizer = new StringTokenizer(flags, ",");
        int tokenCount = partTokenizer.countTokens();
        int[] styles = new int[3];
        styles[0] = 10;

        if (tokenCount > 0) {
            for (int i = 0; i < tokenCount; i++) {
                String curToken = partTokenizer.nextToken().trim();

                switch (curToken) {
                    case "cons":
                        styles[0] = 4;
                        break;
                    case "vowel":
                        styles[0] = 2;
                        break;
                    case "diphthong":
                        styles[0] = 6;
                        break;
                    case "triphthong":
                        styles[0] = 7;
                        break;
                    case "vowelcons":
                        styles[0] = 3;
                        break;
                    case "voicelesscons":
                        styles[0] = 5;
                        break;
                    case "phoneme":
                        styles[0] = 8;
                        break;

                    case "letter":
                        styles[0] = 9;
                        break;
                    case "sp":
                        styles[0] = 1;
                        break;

                    case "stressed":
                        styles[1] = 11;
                        break;
                    case "unstressed":
                        styles[1] = 12;
                        break;

                    case "begin":
                        styles[2] = 13;
                        break;
                    case "end":
                        styles[2] = 14;
                        break;
                }
            }
        }
        return styles;
    }

    public final ArrayList<String> tokenize(String s) {
        // '_' and '+' both split pieces, and "#" is inserted between pieces. For example,
        // "ab(vowel)_c" gives ["ab", "(vowel)", "#", "c"]; a flag-only piece gets its '(' back,
        // and a piece with two or more '(' keeps only the text before the first one.
        StringTokenizer partTokenizer = new StringTokenizer(s, "_+");
        ArrayList<String> segments = new ArrayList<>();
        int tokenCount = partTokenizer.countTokens();

        for (int i = 0; i < tokenCount; i++) {
            StringTokenizer subTokens = new StringTokenizer(partTokenizer.nextToken(), "(");
            if (subTokens.countTokens() == 2) {
                segments.add(subTokens.nextToken());
                segments.add("(" + subTokens.nextToken());
            } else {
                String token = subTokens.nextToken();
                if (token.contains(")")) token = "(" + token;
                segments.add(token);
            }
            if (i < tokenCount - 1) segments.add("#");
        }
        return segments;
    }

    public final String mergeTokens(String first, String second) {
        // Walks the mask segments while j points into the standard segments. Text and "#" segments
        // of the mask are copied; a flag segment is kept only when it equals the flag expected at
        // j. For example, "ab(vowel)" against "ab(vowel)" returns "ab(vowel)", while "ab(vowel)"
        // against "xy" returns "xy" with no flags.
        ArrayList<String> target = tokenize(first.trim());
        ArrayList<String> trueT = tokenize(second.trim());
        ArrayList<String> result = new ArrayList<>();
        int j = 0;
        boolean addHelper = false;
        String curSubs = "";
        int charPos = -1;

        for (int i = 0; i < trueT.size(); i++) {
            if (!addHelper) {

                // A mismatched flag is dropped and j stays put. charPos records where the first
                // matched flag sits in result, but only while standard segments remain.
                if (trueT.get(i).charAt(0) == '(' && target.get(j).charAt(0) == '(') {
                    if (trueT.get(i).equalsIgnoreCase(target.get(j))) {
                        result.add(target.get(j));
                        if (target.size() > j + 1) {
                            if (charPos == -1) charPos = result.size() - 1;
                            j++;
                        } else {
                            addHelper = true;
                        }
                    }
                } else if (trueT.get(i).equalsIgnoreCase(target.get(j))) {     // виникає при незмінних елементах
                    result.add(trueT.get(i));
                    if (charPos != -1 && !target.get(j).equals("#"))
                        curSubs += trueT.get(i);   // доповнення всього фрагменту для відпов виноски

                    if (target.size() > j + 1) {
                        if (target.get(j + 1).charAt(0) == '#')       // позн що треба додати випереджу виноску
                            result.add("(letter)");
                        j++;
                    } else {                                          // вонко по перевищ. розмір.дійсного рядка
                        if (j == 0 || target.get(j - 1).charAt(0) != '(')
                            result.add("(letter)");
                        // From here on the loop only copies the mask's non-flag segments.
                        addHelper = true;
                    }
                } else if (target.get(j).charAt(0) == '(' && trueT.get(i).charAt(0) == '#') { // попад.вилученної вин.

                    if (j - 1 >= 0) {
                        if (charPos >= 0) {   // якщо був присутній раніше найден. вхід.фрагмент по '#'

                            result.subList(charPos, result.size()).clear();
                            result.add("#"); result.add(curSubs); result.add("#");
                        }

                        charPos = -1;
                        curSubs = "";
                        j = 0;
                    } else {

                        if (trueT.get(i).charAt(0) != '(') result.add(trueT.get(i));   // => знайд.вінос.на поч масиву

                        if (charPos != -1 && !trueT.get(i).equals("#"))
                            curSubs += trueT.get(i);
                    }
                } else {

                    // Differing text is copied and mask flags are dropped; j does not advance, so
                    // the standard waits for a later match.
                    if (trueT.get(i).charAt(0) != '(') result.add(trueT.get(i));

                    if (charPos != -1 && !trueT.get(i).equals("#")) curSubs += trueT.get(i);
                }
            } else {
                if (trueT.get(i).charAt(0) != '(') result.add(trueT.get(i));
            }
        }

        // '#' becomes '_', and runs of flag segments are joined into one group. For example,
        // "(a)", "(b)" gives "(a,b)": the first flag of the run writes "(a,", a middle one writes
        // "b,", and the last writes "b)". A lone flag is copied with its parentheses.
        String checkString = "";

        if (!result.isEmpty()) {
            for (int i = 0; i < result.size(); i++) {
                if (result.get(i).length() > 0) {
                    if (result.get(i).equals("#") || result.get(i).charAt(0) == '(') {

                        if (result.get(i).equals("#")) checkString += "_";
                        else if (result.get(i).charAt(0) == '(') {

                            if (result.size() > i + 1 && result.get(i + 1).charAt(0) == '(' && result.get(i - 1).charAt(0) == '(')
                                checkString += result.get(i).substring(1, result.get(i).length() - 1) + ",";
                            else if (result.size() > i + 1 && result.get(i + 1).charAt(0) == '(')
                                checkString += "(" + result.get(i).substring(1, result.get(i).length() - 1) + ",";
                            else if (result.size() > i + 1 && result.get(i - 1).charAt(0) == '(' && result.get(i + 1).charAt(0) != '(')
                                checkString += result.get(i).substring(1, result.get(i).length() - 1) + ")";
                            else if ((i == result.size() - 1) && result.get(i).charAt(0) != '(')
                                checkString += result.get(i);
                            else if (result.size() > i + 1 && result.get(i + 1).charAt(0) != '(')
                                checkString += result.get(i);
                            else if (result.get(i - 1).charAt(0) == '(')
                                checkString += result.get(i).substring(1, result.get(i).length() - 1) + ")";
                            else if (i == result.size() - 1)
                                checkString += result.get(i);
                        }
                    } else checkString += result.get(i);
                }
            }
        }

        return checkString;
    }

    public HighlightedText createSegmentation(String standard, String mask) {

        // The merged string is split on '_'. Each token's text before '(' is appended to the
        // transcription, and its span is [start, end) in that text.
        String s = mergeTokens(standard, mask);

        ArrayList<HighlightSpan> segments = new ArrayList<>();
        ArrayList<String> tokens = new ArrayList<>();
        StringTokenizer tokenizer = new StringTokenizer(s, "_");
        while (tokenizer.hasMoreTokens()) tokens.add(tokenizer.nextToken());

        // An empty merged string, or one made only of underscores, yields null.
        if (tokens.isEmpty()) return null;

        StringBuilder builder = new StringBuilder();
        int k;
        // Stays {-1, 0} when no token has flags. Otherwise it starts at the first flagged token
        // and grows by the text length of each flagged token. For "ab(vowel)_c" it ends as {0, 2},
        // with the transcription "abc" and the spans {0, 2} and {2, 3}.
        int[] underLimits = {-1,0};

        for (String token : tokens) {

            // Tokens without flags get the same styles as parseFlags returns for an empty list.
            int[] styles = new int[]{10,0,0};
            int[] segBoundaries = new int[2];

            k = token.indexOf("(");
            if(k == -1) k = token.length();

            String text = token.substring(0,k);

            if(token.contains("(")){
                if(underLimits[0] == -1) {
                    underLimits[0] = builder.length();
                    underLimits[1] = underLimits[0];
                }
                underLimits[1] += text.length();

                // A token with '(' must also have ')' after it, or substring throws.
                String flags = token.substring(token.indexOf("(") + 1, token.indexOf(")"));
                styles = parseFlags(flags);
            }

            segBoundaries[0] = builder.length();
            segBoundaries[1] = segBoundaries[0] + text.length();
            builder.append(text);

            segments.add(new HighlightSpan(text,styles,segBoundaries));
        }
        String transcription = builder.toString();
        return new HighlightedText(transcription,s,standard,underLimits,segments);
    }

    /**
     * Immutable holder for one Media row; any of the three strings is null when the column was
     * NULL in the cursor.
     */
    public static class MediaInfo implements Serializable{
        public final int mediaId;
        public final String infoS1, info, infoShort;

        public MediaInfo(int mediaId, String infoS1, String info, String infoShort) {
            this.mediaId = mediaId;
            this.infoS1 = infoS1;
            this.info = info;
            this.infoShort = infoShort;
        }

        public String getInfoS1() { return infoS1; }
        public String getInfo() { return info; }
        public String getInfoShort() { return infoShort;}
    }
}
