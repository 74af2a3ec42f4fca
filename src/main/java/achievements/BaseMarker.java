/*
 * Declares an empty abstract class with no fields or methods.
 */
package achievements;

public abstract class BaseMarker {
}
