/*
 * Spells a non-negative whole number in Chinese numerals. It splits the number into four-digit
 * sections from the highest down, spells each section with sectionText, and appends the section
 * unit. getInstance returns the one shared instance whatever lang is passed.
 */
package com.melneza.common.utils;

/**
 * 数字转文字，如"12"转为"十二"
 */
public class NumberText {

	public enum Lang {
		ChineseSimplified
	}

	private static final String[] DIGITS = { "零", "一", "二", "三", "四", "五", "六", "七", "八", "九" };
	private static final String[] UNITS = { "", "十", "百", "千" };
	private static final String[] SECTIONS = { "", "万", "亿", "万亿" };

	private static final NumberText CHINESE_SIMPLIFIED = new NumberText();

	private NumberText() {
	}

	public static NumberText getInstance(Lang lang) {
		return CHINESE_SIMPLIFIED;
	}

	/**
	 * digits must be a run of ASCII digits that fits in a long; anything else throws.
	 */
	public String getText(String digits) {
		long number = Long.parseLong(digits);
		if (number < 0) {
			throw new NumberFormatException(digits);
		}
		if (number == 0) {
			return DIGITS[0];
		}
		StringBuilder text = new StringBuilder();
		boolean zero = false;
		for (int s = SECTIONS.length - 1; s >= 0; s--) {
			int section = (int) (number / pow10(4 * s) % 10000);
			if (section == 0) {
				zero = text.length() > 0;
				continue;
			}
			// A zero goes in between sections when a whole section was empty or the current one
			// lacks its thousands digit. Example: 10005 splits into sections 1 and 5, giving 一万,
			// then 零, then 五.
			if (text.length() > 0 && (zero || section < 1000)) {
				text.append(DIGITS[0]);
			}
			text.append(sectionText(section)).append(SECTIONS[s]);
			zero = false;
		}
		// A leading "一十" is read "十": 12 gives "十二", not "一十二".
		if (text.indexOf("一十") == 0) {
			text.deleteCharAt(0);
		}
		return text.toString();
	}

	private static String sectionText(int section) {
		StringBuilder text = new StringBuilder();
		boolean zero = false;
		for (int u = UNITS.length - 1; u >= 0; u--) {
			int digit = (int) (section / pow10(u) % 10);
			if (digit == 0) {
				zero = text.length() > 0;
				continue;
			}
			// A run of zero digits inside a section collapses into a single zero character, and
			// trailing zeros add none. For example, 1005 gives 一千零五 and 1200 gives 一千二百.
			if (zero) {
				text.append(DIGITS[0]);
				zero = false;
			}
			text.append(DIGITS[digit]).append(UNITS[u]);
		}
		return text.toString();
	}

	private static long pow10(int n) {
		long value = 1;
		for (int i = 0; i < n; i++) {
			value *= 10;
		}
		return value;
	}
}
