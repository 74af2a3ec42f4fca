/*
 * Declares an empty abstract class, which cannot be instantiated directly.
 */
package app.dialog;

public abstract class RatingHolderTag {
}
