/*
 * Turns the backslash escapes in stored script text back into the characters they stand for.
 */
package com.pelbetix.touda.common.util;

/**
 * JSON文本工具
 */
public class JSONUtil {

	private JSONUtil() {
	}

	/**
	 * 还原脚本存为JSON或properties值时的转义字符：\" \' \\ \n \r \t
	 */
	public static String simpleReplaceInnerChar(String text) {
		if (text == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			// Pairs are used left to right, so a doubled backslash before n gives a backslash and
			// a plain n. An unknown escape or a trailing backslash is copied unchanged.
			if (c == '\\' && i + 1 < text.length()) {
				char next = text.charAt(i + 1);
				String replacement = next == 'n' ? "\n" : next == 'r' ? "\r" : next == 't' ? "\t"
						: next == '"' || next == '\'' || next == '\\' ? String.valueOf(next) : null;
				if (replacement != null) {
					sb.append(replacement);
					i++;
					continue;
				}
			}
			sb.append(c);
		}
		return sb.toString();
	}
}
