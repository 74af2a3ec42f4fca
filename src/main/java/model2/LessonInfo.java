package model2;

import java.io.Serializable;

/**
 * A word split into phonemes with its stressed part: type 1 stressed, 2 unstressed, 0 none;
 * start and end bound the stressed part in the text.
 */
public class LessonInfo implements Serializable {
    public String text;
    public int type, start, end;

    public LessonInfo(String text, int type, int start, int end) {
        this.text = text;
        this.type = type;
        this.start = start;
        this.end = end;
    }

    public String getText() { return text; }
    public String getWord() { return text; }
    public String getLabel() { return text; }
    public int getType() { return type; }
    public int getMarkType() { return type; }
    public int getStart() { return start; }
    public int getStartIndex() { return start; }
    public int getEnd() { return end; }
    public int getEndIndex() { return end; }
}
