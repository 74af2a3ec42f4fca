package model3;

/**
 * A purchase row as stored locally: course (index), its title (word), platform (sequence),
 * access (repeats), renew time (timestamp), state (errors), uploaded flag, period (points),
 * product id (translation) and product details (pronunciation).
 */
public class WordDetail {
    public int index, sequence, repeats, errors, points;
    public String word, translation, pronunciation;
    public long timestamp;
    public boolean uploaded;

    public WordDetail(int index, String word, int sequence, int repeats, long timestamp, int errors, boolean uploaded, int points,
                      String translation, String pronunciation) {
        this.index = index;
        this.word = word;
        this.sequence = sequence;
        this.repeats = repeats;
        this.timestamp = timestamp;
        this.errors = errors;
        this.uploaded = uploaded;
        this.points = points;
        this.translation = translation;
        this.pronunciation = pronunciation;
    }

    public int getIndex() { return index; }
    public String getWord() { return word; }
    public int getSequence() { return sequence; }
    public int getRepeats() { return repeats; }
    public long getTimestamp() { return timestamp; }
    public int getErrors() { return errors; }
    public boolean isUploaded() { return uploaded; }
    public int getPoints() { return points; }
    public String getTranslation() { return translation; }
    public String getPronunciation() { return pronunciation; }
}
