/*
 * Exposes one int constant, assigned once in a static initializer.
 */
package app.files;

public final class LayoutIds {

	public static final int resId;

	static {
		resId = 2130969194;
	}
}
