/*
 * Vector that rejects elements already present, as judged by contains, and re-sorts into natural
 * order after each insert or replace. The given index only decides where an element sits before
 * the sort. Both add overloads, both addAll overloads and set all route through insertSorted,
 * addSorted or replaceSorted.
 */
package com.ls.iris.common.sortedset;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;
import java.util.Vector;

public class UniqueSortedVector<T extends Comparable<T>> extends Vector<T> implements Set<T> {

	private static final long serialVersionUID = 2320225182783493028L;

	/**
	 * Duplicates are ignored. For example, inserting 2 at index 0 into [1, 3] gives [1, 2, 3].
	 */
	public void insertSorted(int index, T object) {
		if (!contains(object)) {
			super.add(index, object);
			Collections.sort(this);
		}
	}

	public boolean addSorted(T object) {
		boolean ret = false;
		if (!contains(object)) {
			ret = super.add(object);
			if (ret) {
				Collections.sort(this);
			}
		}
		return ret;
	}

	@Override
	public void add(int index, T object) {
		insertSorted(index, object);
	}

	@Override
	public boolean add(T object) {
		return addSorted(object);
	}

	@Override
	public boolean addAll(int index, Collection<? extends T> collection) {
		boolean ret = false;
		for (T t : collection) {
			if (!contains(t)) {
				insertSorted(index++, t);
				ret = true;
			}
		}
		if (ret) {
			Collections.sort(this);
		}
		return ret;
	}

	@Override
	public boolean addAll(Collection<? extends T> collection) {
		boolean ret = false;
		for (T t : collection) {
			if (!contains(t)) {
				addSorted(t);
				ret = true;
			}
		}
		if (ret) {
			Collections.sort(this);
		}
		return ret;
	}

	public T replaceSorted(int index, T object) {
		T t = null;

		// If the value already exists, nothing changes and the element at index is returned.
		if (contains(object)) {
			t = get(index);
		} else {
			t = super.set(index, object);
			Collections.sort(this);
		}

		return t;
	}

	@Override
	public T set(int index, T object) {
		return replaceSorted(index, object);
	}

}
