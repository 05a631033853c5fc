package com.melneza.common.utils;

import java.lang.reflect.InvocationTargetException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Map;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WebUtils {
	private static final String URL_CHARSET = "UTF-8";// 编码字符集
	/**
	 * Matches a br tag with the spaces after it, a newline with the spaces after it, or any run of
	 * three or more spaces; each space class includes the ideographic space U+3000.
	 */
	private static final String STR_FLAG_BR = "<[b|B][r|R]/?>[\\s　]*|\\n([\\s　])*|[\\s　]{3,}";
	private static final String STR_FLAG_P_END = "</[pP]>|</[dD][iI][vV]>";
	private static final String STR_START = "^[\\s　]*";
	/**
	 * Matches tags, entities, dotted host-like tokens with an optional http or https scheme and a
	 * slash path, and empty parentheses; formatHtmlToText deletes all of these as its last step.
	 */
	private static final String STR_REMOVEMENT = "<([^>]+?)>|&#?[a-zA-Z0-9]+;|(?:https?\\://)?[a-zA-Z0-9]+\\.[a-zA-Z0-9]+(?:\\.[a-zA-Z0-9]+)*(?:/[a-zA-Z0-9\\.]+)*|\\([\\s　]*\\)[\\s　]*";
	private static final String STR_HTML_MARK = "<([^>]+?)>|&#?[a-zA-Z0-9]+;";
	private static final String MARK_QUOT = "&quot;";
	/**
	 * Captures the four hex digits of a literal backslash-u escape.
	 */
	private static final Pattern UNICODE_PATT = Pattern.compile("\\\\u([0-9a-fA-F]{4})");
	/**
	 * Group 1 takes a segment followed by '?', and group 2 takes a last segment that ends the
	 * string.
	 */
	private static final Pattern URL_ACTION = Pattern.compile("(?:/([^/]+)\\?|/([^/]+)$)");

	/**
	 * <p>
	 * Description: 编码请求参数
	 * </p>
	 */
	public static String urlEncoder(String value) {
		if (Strings.isNullOrEmpty(value)) {
			return value;
		}
		try {
			// Decoding first keeps an already encoded value from being encoded twice: "a%20b"
			// decodes to "a b" and then encodes to "a+b".
			return URLEncoder.encode(urlDecoder(value), URL_CHARSET);
		} catch (Exception e) {
			e.printStackTrace();
			return value;
		}
	}

	/**
	 * <p>
	 * Description: 解码请求参数
	 * </p>
	 */
	public static String urlDecoder(String value) {
		if (Strings.isNullOrEmpty(value)) {
			return value;
		}
		try {
			// URLDecoder throws on a malformed escape such as "%zz", and the input is then
			// returned undecoded.
			return URLDecoder.decode(value, URL_CHARSET);
		} catch (Exception e) {
			e.printStackTrace();
			return value;
		}
	}

	public static String htmlDecoder(String value) {
		if (Strings.isNullOrEmpty(value)) {
			return value;
		}
		// &lt; and &gt; are replaced before &amp;, so "&amp;lt;" ends as "&lt;" rather than "<".
		return value.replaceAll("&lt;", "<").replaceAll("&gt;", ">").replaceAll("&amp;", "&").replaceAll(MARK_QUOT, "\"").replaceAll("&reg;", "®").replaceAll("&copy;", "©").replaceAll("&trade;", "™").replaceAll("&ensp;", "\u2002").replaceAll("&emsp;", "　").replaceAll("&nbsp;", " ");
	}

	public static String formatHtmlToText(String html) {
		if (Strings.isNullOrEmpty(html)) {
			return html;
		}
		// Leading spaces become a two-character ideographic indent, line breaks and closing p or
		// div tags become a newline plus the same indent, and the remaining tags, entities and
		// URL-like tokens are removed last.
		return html.replaceAll(STR_START, "　　").replaceAll(STR_FLAG_BR, "\n　　").replaceAll(STR_FLAG_P_END, "\n　　").replaceAll(STR_REMOVEMENT, "");
	}

	public static String removeHtmlMarks(String value) {
		return Strings.isNullOrEmpty(value) ? value : value.replaceAll(STR_HTML_MARK, "");
	}

	/** 用正则替换HTML特殊符号 使其能组成正确的json对象 */
	public static String replaceSpecialSymbols(String text) {
		if (Strings.isNullOrEmpty(text)) {
			return text;
		}
		// Turns each escaped quote \" into &quot; only when its backslash is not itself escaped.
		// The even run of backslashes before it is kept through $1. For example x\\\" becomes
		// x\\&quot;, while x\\" is left unchanged.
		return text.replaceAll("(?<=[^\\\\]|^)((?:\\\\\\\\)*)(\\\\\")", "$1" + MARK_QUOT);
	}

	public static String restoreSpecialSymbols(String text) {
		if (Strings.isNullOrEmpty(text)) {
			return text;
		}
		// Puts back a bare quote, without the backslash that replaceSpecialSymbols dropped.
		return text.replaceAll(MARK_QUOT, "\"");
	}

	public static String translateUnicode(String value) {
		if (Strings.isNullOrEmpty(value)) {
			return value;
		}
		StringBuilder result = new StringBuilder(value);
		Matcher mc = UNICODE_PATT.matcher(value);
		char ch;
		int offset = 0;
		while (mc.find()) {
			String hex = mc.group(1);
			try {
				ch = (char) Integer.parseInt(hex, 16);
				result.replace(mc.start() - offset, mc.end() - offset, ch + "");
				offset += 5;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return result.toString();
	}

	/** 将字符串中字面的 \\r\\n、\\n 转义序列转换成换行符 */
	public static String translateEscape(String value) {
		if (Strings.isNullOrEmpty(value)) {
			return value;
		}
		return value.replaceAll("\\\\r\\\\n|\\\\n", "\n");
	}

	public static String setUrlParam(String url, String paramName, String value) {
		if (Strings.isNullOrEmpty(url)) {
			return url;
		}
		// paramName goes into the pattern as-is and is matched as regex text; the lookbehind
		// selects only the value after ?name= or &name=.
		Pattern pattern = Pattern.compile("(?<=[\\?&]" + paramName + "=)[^&]*");
		Matcher mc = pattern.matcher(url);
		String target = urlEncoder(Strings.nullToEmpty(value));
		// Every existing value for the name is replaced, as in "a?x=1" to "a?x=2". Otherwise the
		// pair is appended after '?' when the URL has no query, or after '&'. URL encoding turns
		// '$' and '\' into percent escapes, so the value has no special meaning as a replacement
		// string.
		return mc.find() ? mc.reset().replaceAll(target) : url + (url.indexOf('?') < 0 ? "?" : "&") + new ParamBuilder().append(paramName, target, false);
	}

	public static String getUrlParamValue(String url, String paramName) {
		if (Strings.isNullOrEmpty(url) || Strings.isNullOrEmpty(paramName)) {
			return null;
		}
		Pattern pattern = Pattern.compile("[&\\?]" + paramName + "=([^&]*)", Pattern.CASE_INSENSITIVE);
		Matcher mc = pattern.matcher(url);
		// Matches the name case-insensitively and takes only its first occurrence. The value stays
		// URL-encoded, and "x=" gives an empty string rather than null.
		return mc.find() ? mc.group(1) : null;
	}

	public static boolean same(String s1, String s2) {
		if (s1 == null || s2 == null) {
			return false;
		}
		String nospaceS1 = s1.replaceAll("[\\s　]", "");
		String nospaceS2 = s2.replaceAll("[\\s　]", "");
		// Null on either side gives false, even when both are null. Otherwise the strings are
		// compared without ASCII or ideographic spaces and ignoring case, and then again after
		// NumberUtils.toChineseFromMixed.
		return nospaceS1.equalsIgnoreCase(nospaceS2) || NumberUtils.toChineseFromMixed(nospaceS1).equalsIgnoreCase(NumberUtils.toChineseFromMixed(nospaceS2));
	}

	public static String getActionNameFromUrl(String url) {
		if (Strings.isNullOrEmpty(url)) { return null; }
		Matcher matcher = URL_ACTION.matcher(url);
		return matcher.find() ? matcher.group(1) == null ? matcher.group(2) : matcher.group(1) : null;
	}

	/** 返回不包含参数的url */
	public static String getUrlByCleanParams(String url) {
		if (Strings.isNullOrEmpty(url)) { return null; }
		int i = url.indexOf("?");
		// A '?' at index 0 counts like no '?', so the URL comes back whole.
		if (i <= 0) return url;
		return url.substring(0, i);
	}

	public static String getUrlWithHost(String partUrl, String host) {
		if (Strings.isNullOrEmpty(partUrl)) {
			return null;
		}
		// A URL starting with "http" in any case is kept as absolute, and any other URL is
		// prefixed with host. Only partUrl is entity-decoded, so "&amp;" in a link becomes "&" and
		// host is left as passed.
		return partUrl.length() >= 4 && "http".equalsIgnoreCase(partUrl.substring(0, 4)) ? htmlDecoder(partUrl) : host + htmlDecoder(partUrl);
	}

	public static Map<String, Object> jsonToMap(String json) {
		System.out.println(json = translateUnicode(json.trim()));
		final Stack<Character> stack = new Stack<Character>();
		char ch;
		final char[] chars = json.toCharArray();
		if (chars[0] != '{' && chars[0] != '[') {
			return null;
		}
		stack.push(chars[0]);
		StringBuilder buffer = new StringBuilder();
		for (int i = 1; i < chars.length; i++) {
			ch = chars[i];

			if (symbolEquals(stack.peek(), ch)) {
				stack.pop();
				System.out.println(buffer);
				buffer.setLength(0);
			} else if (ch == '"' || ch == '{' || ch == '}' || ch == ':' || ch == ',') {
				continue;
			} else {
				buffer.append(ch);
			}
		}

		System.out.println(stack);

		return null;
	}

	/**
	 * Pairs an opening symbol with its closer, treating ':' as closed by ','. Any other opener
	 * never matches.
	 */
	private static boolean symbolEquals(char open, char close) {
		switch (open) {
			case '{':
				return close == '}';
			case '"':
				return close == '"';
			case '[':
				return close == ']';
			case ':':
				return close == ',';
		}
		return false;
	}

	public static void main(String[] args) throws SecurityException, NoSuchMethodException, IllegalArgumentException, IllegalAccessException, InvocationTargetException {
		String url = "http://files.example//data2/music/10000001/10000001.mp3?xcode=XCODE_PLACEHOLDER&src=%22http%3A%2F%2Fshare.example%2Fshare%2Flink%3Fshareid%3D1000000000%26uk%3D1000000000%22";
		// Prints the sample URL cut at its first '?'.
		System.out.println(getUrlByCleanParams(url));
	}
}
