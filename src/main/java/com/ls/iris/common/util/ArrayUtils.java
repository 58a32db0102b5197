/*
 * Static helpers for object arrays. They copy an array into a presized list, copy element by
 * element between two arrays of the same length whose declared types may differ, and test whether
 * an array holds a value, where null can match null.
 */
package com.ls.iris.common.util;

import java.util.ArrayList;

public final class ArrayUtils {


  public static <T> ArrayList<T> toList(T[] array) {
    ArrayList<T> list = new ArrayList<>(array.length);
    for (T item : array)
      list.add(item);
    return list;
  }

  public static <INPUT, OUTPUT> void copyArray(INPUT[] input, OUTPUT[] output) {
    if (input == null || output == null) {
      throw new IllegalArgumentException("input and output must not be null");
    }
    if (input.length != output.length) {
      throw new IllegalArgumentException("input and output lengths differ");
    }

    for (int i = 0; i < input.length; i++) {
      // The cast is unchecked, so a value the output array's runtime type cannot hold fails on the
      // store.
      output[i] = (OUTPUT) input[i];
    }
  }

  public static <T> boolean contains(T[] array, T value) {
    boolean result = false;
    if (array != null) {
      for (T item : array) {
        // A null element matches only a null value, so equals is never called on null.
        if (item == null) {
          if (value == null) {
            result = true;
            break;
          }
        } else {
          if (item.equals(value)) {
            result = true;
            break;
          }
        }
      }
    }
    return result;
  }
}
