/*
 * Static helpers for lists that tolerate null: factories for ArrayList and LinkedList,
 * null-or-empty checks, and a checked element cast.
 */
package com.melneza.common.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * 集合工具类
 */
public class Lists {

	public static <E> ArrayList<E> newArrayList() {
		return new ArrayList<E>();
	}

	@SafeVarargs
	public static <E> ArrayList<E> newArrayList(E... elements) {
		// Presized to the argument count, so filling it never grows the backing array.
		ArrayList<E> list = new ArrayList<E>(elements.length);
		Collections.addAll(list, elements);
		return list;
	}

	public static <E> LinkedList<E> newLinkedList() {
		return new LinkedList<E>();
	}

	public static boolean isNullOrEmpty(Collection<?> collection) {
		return collection == null || collection.isEmpty();
	}

	public static <E> List<E> nullToEmpty(List<E> list) {
		// Collections.emptyList is immutable, so when the input was null a caller must not add to
		// the result.
		return list == null ? Collections.<E>emptyList() : list;
	}

	public static <E> List<E> emptyList() {
		return Collections.emptyList();
	}

	/**
	 * Every element must be an instance of type; the list is returned as a list of that type.
	 */
	public static <T> List<T> castType(List<? extends T> src, Class<T> type) {
		List<T> list = newArrayList();
		if (src != null) {
			for (Object element : src) {
				// Class.cast lets null elements through as null and throws ClassCastException at
				// the first element of another type, so nothing is returned.
				list.add(type.cast(element));
			}
		}
		return list;
	}
}
