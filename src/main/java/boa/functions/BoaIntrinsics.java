/*
 * Returns the very array it is given, with nothing copied or changed.
 */
package boa.functions;

public class BoaIntrinsics {
	public static <T> T[] basic_array(final T[] a) {
		return a;
	}
}
