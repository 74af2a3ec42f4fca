package board;

/**
 * One cell of the challenge board or keyboard: its letter and its type (-1 a control key, 0 empty
 * or plain, 1 right place, 2 elsewhere in the word, 3 not in the word).
 */
public class LabelItem {
    public String text;
    public int type;

    public LabelItem(String text, int type) {
        this.text = text;
        this.type = type;
    }

    public String getText() { return text; }
    public void setText(String text) { this.text = text; }
    public int getType() { return type; }
    public void setType(int type) { this.type = type; }
}
