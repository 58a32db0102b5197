/*
 * Thrown by Tuple.ofObject when data exceeds 65535 bytes or has no size.
 */
package com.garvezo.android.kit.dict;

public class TupleCapacityException extends RuntimeException {
	public TupleCapacityException() {
		super("Value exceeds tuple capacity");
	}
}
