/*
 * Holds one reassignable static int identifier in a non-instantiable abstract class.
 */
package app.resources;

@SuppressWarnings("unused")
public abstract class ResourceIdsAlt {
	public static int altResourceId = 2131886089;
}
