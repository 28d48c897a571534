/*
 * Holds a single int constant set once when the class loads.
 */
package app.files;

public final class ResIds {

	public static final int resId;

	static {
		resId = 2131558402;
	}
}
