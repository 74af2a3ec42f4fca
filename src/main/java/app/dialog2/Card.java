/*
 * Holds one tile of the pairs game: a card id unique on the board, a word id shared by the two
 * cards of a pair, a face state and optional text. A card with text shows the word. A card without
 * text shows the word's picture, which createImage loads through MediaFiles and paints over a
 * solid background color. The class is Serializable so a whole list of cards can be passed in a
 * Bundle through CardList.
 */
package app.dialog2;

import achievements.MediaFiles;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

import androidx.core.content.ContextCompat;

import app.resources.ColorRes;

import java.io.Serializable;

public class Card implements Serializable {
    private int cardId;
    private int wordId;
    private int state;
    private String text;

    /**
     * Placeholder card: a word id of -1 is what FindPairsFragment's selection slots test to mean
     * "no card chosen", and its text stays null.
     */
    public Card() {
        cardId = -1;
        wordId = -1;
        state = HIDDEN;
    }

    public Card(int cardId, int wordId, String text) {
        this.state = HIDDEN;

        this.cardId = cardId;
        this.wordId = wordId;
        this.text = text;
    }

    /**
     * Leaves text null, so getText returns null and the board shows this card as a picture;
     * WordLoader builds each pair as one text card and one card made here.
     */
    public Card(int cardId, int wordId) {
        this.state = HIDDEN;

        this.cardId = cardId;
        this.wordId = wordId;
    }

    public int getCardId() {
        return cardId;
    }

    public int getWordId() {
        return wordId;
    }

    public String getText() {
        return text;
    }

    /**
     * Returns null when no bitmap loads for the word or when any Exception or OutOfMemoryError is
     * thrown; the caller passes that null straight to the ImageView.
     */
    public Bitmap createImage(Context context) {
        try {
            int color = ContextCompat.getColor(context, ColorRes.cardImageBackground);
            Bitmap image = MediaFiles.loadBitmap(context, 2, wordId);

            if (image != null) {
                // A bitmap the size of the picture is filled with the background color and drawn
                // first, so transparent pixels of the picture end up showing that color.
                Bitmap imageMask = Bitmap.createBitmap(image.getWidth(), image.getHeight(), Bitmap.Config.ARGB_8888);
                imageMask.eraseColor(color);
                imageMask = imageMask.copy(Bitmap.Config.ARGB_8888, true);
                Bitmap scaledImage = Bitmap.createScaledBitmap(image, image.getWidth(), image.getHeight(), false);
                scaledImage = scaledImage.copy(Bitmap.Config.ARGB_8888, true);

                Bitmap bitmap = Bitmap.createBitmap(image.getWidth(), image.getHeight(), scaledImage.getConfig());

                Paint paint = new Paint();
                paint.setAntiAlias(true);
                Canvas canvas = new Canvas(bitmap);
                // Order matters: the color layer goes down first and the picture is drawn over it
                // at the origin.
                canvas.drawBitmap(imageMask, new Matrix(), paint);
                canvas.drawBitmap(scaledImage, 0, 0, paint);

                return bitmap;
            }
        } catch (OutOfMemoryError | Exception e) {}

        return null;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    /**
     * HIDDEN is face down, SHOWN is face up and unmatched, MATCHED is paired with its partner.
     */
    public static final int HIDDEN = 0;
    public static final int SHOWN = 1;
    public static final int MATCHED = 2;
}
