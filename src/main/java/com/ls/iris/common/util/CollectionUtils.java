/*
 * Helpers for id-keyed data. They look up a key by its value in a LongSparseArray, check a list of
 * ids against a collection, make a set match a collection in place, and unbox a Long collection
 * into a long array.
 */
package com.ls.iris.common.util;

import android.support.v4.util.LongSparseArray;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public final class CollectionUtils {

  public static <K> long findKeyByValue(LongSparseArray<K> map, K value) {
    // -1 means that no entry's value equals the given one; when several match, the first in key
    // order wins.
    long result = -1;
    for (int i = 0, s = map.size(); i < s; i++) {
      long key = map.keyAt(i);
      K v = map.get(key);
      if (v.equals(value)) {
        result = key;
        break;
      }
    }
    return result;
  }

  public static boolean containsAllIds(Collection<Long> collection, long[] ids) {
    // A null ids array gives false, while an empty one gives true.
    boolean result = false;
    if (ids != null) {
      boolean allFound = true;
      for (int i = 0; i < ids.length; i++) {
        if (!collection.contains(ids[i])) {
          allFound = false;
          break;
        }
      }
      result = allFound;
    }
    return result;
  }

  /**
   * Returns true if anything was removed or added; the non-short-circuit | makes addAll run even
   * after removals.
   */
  public static <T> boolean syncSetWith(Set<T> set, Collection<T> collection) {
    boolean changed = false;
    // Removals are collected first because removing from set while iterating over it would fail.
    Set<T> removed = new HashSet<>();
    // find removed
    for (T element : set) {
      if (!collection.contains(element)) {
        removed.add(element);
      }
    }
    // remove elements
    if (!removed.isEmpty()) {
      changed = true;
      for (T element : removed) {
        set.remove(element);
      }
      removed.clear();
    }
    // add elements
    return changed | set.addAll(collection);
  }

  public static long[] toLongArray(Collection<Long> longCollection) {
    long[] result = new long[longCollection.size()];
    int i = 0;
    for (Long id : longCollection) {
      result[i] = id;
      i++;
    }
    return result;
  }
}
