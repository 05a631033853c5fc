/*
 * Null-safe string helpers; a string counts as empty only when null or zero-length, so
 * whitespace-only text is not empty.
 */
package com.melneza.common.utils;

/**
 * 字符串工具类
 * 
 */
public class Strings {

	public static String EMPTY = "";


	/**
	 * 判断字符串是否为null或者空串
	 */
	public static boolean isNullOrEmpty(String str) {
		return (str == null || str.length() == 0);
	}
	
	public static String nullToEmpty(String str) {
		return isNullOrEmpty(str) ? "" : str;
	}
	
	public static String emptyToNull(String str) {
		return isNullOrEmpty(str) ? null : str;
	}

	/**
	 * 去除空格
	 */
	public static String trim(String str) {
		return isNullOrEmpty(str) ? str : str.trim();
	}



	public static String firstWordUpperCase(String str) {
		if (isNullOrEmpty(str)) {
			return str;
		}
		// E.g. abc becomes Abc; only the first character changes.
		return Character.toUpperCase(str.charAt(0)) + str.substring(1);
	}

	public static String contact(Object... objs) {
		StringBuilder total = new StringBuilder();
		for (Object obj : objs) {
			// A null element appends the text null.
			total.append(obj);
		}
		return total.toString();
	}
	
	public static String format(String str, String... params) {
	    if (isNullOrEmpty(str)) {
	        return str;
	    }
	    for (int i = 0; i < params.length; i++) {
	        String param = params[i];
	        // Placeholders are 1-based: format("{1}-{2}", "a", "b") gives a-b, and every
	        // occurrence of each placeholder is replaced.
	        str = str.replace("{"+ (i + 1) +"}", param);   
        }
	    return str;
	}

    public static boolean equalsIgnoreCase(String str1, String str2) {
        // False whenever str1 is null, even if str2 is null too.
        return str1 != null && str1.equalsIgnoreCase(str2);
    }

    public static void main(String[] args) {
        System.out.println(firstWordUpperCase(null));
    }

}
