/*
 * Empty abstract class with no members, used as a type marker.
 */
package achievements;

public abstract class ContentStubOne {
}
