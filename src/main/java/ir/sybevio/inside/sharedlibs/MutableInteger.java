/*
 * Wraps an int in a public field that every holder of the reference can change.
 */
package ir.sybevio.inside.sharedlibs;

public class MutableInteger {
	public int value;

	public MutableInteger(int value) {
		this.value = value;
	}
}
