package model2;

/**
 * A letter of the alphabet media with the number of its example words and their order id range.
 */
public class LetterSlot {
    public final int letterID, count, minOrderId, maxOrderId;

    public LetterSlot(int letterID, int count, int minOrderId, int maxOrderId) {
        this.letterID = letterID;
        this.count = count;
        this.minOrderId = minOrderId;
        this.maxOrderId = maxOrderId;
    }

    public int getLetterID() { return letterID; }
    public int getCount() { return count; }
    public int getMinOrderId() { return minOrderId; }
    public int getMaxOrderId() { return maxOrderId; }
}
