/*
 * Declares an abstract type with no members, fields or behavior of its own.
 */
package app.lesson;

public abstract class BaseHelper {}
