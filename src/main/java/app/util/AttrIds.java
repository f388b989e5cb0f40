/*
 * Keeps thirteen consecutive integer values in one public static array that other code reads by
 * index.
 */
package app.util;

public final class AttrIds {

	public static final int[] attrIds =
			new int[] {
					2130969603,
					2130969604,
					2130969605,
					2130969606,
					2130969607,
					2130969608,
					2130969609,
					2130969610,
					2130969611,
					2130969612,
					2130969613,
					2130969614,
					2130969615,
			};
}
