package game.model;

/**
 * Review state of one favourite item: answered flag, last answer, forgetting-curve cycle and the
 * time of the last answer.
 */
public class ItemProgress {
    public int answered, lastAnswer, cycle;
    public long timestamp;

    public ItemProgress(int answered, int lastAnswer, int cycle, long timestamp) {
        this.answered = answered;
        this.lastAnswer = lastAnswer;
        this.cycle = cycle;
        this.timestamp = timestamp;
    }
}
