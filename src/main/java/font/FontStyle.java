/*
 * Four font styles: bold and roman sans, plain and bold slab.
 */
package font;

public enum FontStyle {
	SansBold, SansRoman, Slab, SlabBold
}
