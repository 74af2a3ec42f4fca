/*
 * Empty abstract class with no members, usable only as a supertype.
 */
package auth.credential;

public abstract class AuthResultBase {
}
