/*
 * Thrown by TupleDict.addTuple when the dict already holds more than 255 tuples.
 */
package com.garvezo.android.kit.dict;

public class TooManyTuplesException extends RuntimeException {
	public TooManyTuplesException() {
		super("Too many tuples in dict");
	}
}
