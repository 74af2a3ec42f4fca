/*
 * A message posted on the EventBus: code selects the branch in NpsFragment.onMessageEvent, and
 * text stays null with the one-argument constructor.
 */
package feedback;

public class FeedbackEvent {

    public int code;
    public String text;

    public FeedbackEvent(int code) {
        this.code = code;
    }

    public FeedbackEvent(int code, String text) {
        this.code = code;
        this.text = text;
    }

    public int getCode() {
        return code;
    }

    public String getText() {
        return text;
    }
}
