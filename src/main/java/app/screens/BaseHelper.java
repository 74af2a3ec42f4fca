/*
 * Empty abstract base type with no members or behaviour of its own.
 */
package app.screens;

abstract public class BaseHelper {
}
