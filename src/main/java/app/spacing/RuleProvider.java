/*
 * Supplies the pair of rules checked for top and bottom spacing.
 */
package app.spacing;

public interface RuleProvider {
	Rule topRule();
	Rule bottomRule();
}
