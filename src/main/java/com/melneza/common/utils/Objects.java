/*
 * Null check that throws a NullPointerException with no message, and null-safe equality in which
 * two nulls count as equal.
 */
package com.melneza.common.utils;

/**
 * 对象工具类
 */
public class Objects {

	public static <T> T checkNotNull(T reference) {
		if (reference == null) {
			throw new NullPointerException();
		}
		return reference;
	}

	public static boolean equals(Object a, Object b) {
		return a == b || (a != null && a.equals(b));
	}
}
