package com.pelbetix.touda.common.util;

import com.google.common.base.Strings;

/**
 * 配置值转换，值为空或格式不符时取默认值
 */
public class ValueUtil {

	private ValueUtil() {
	}

	public static String getString(String value, String defaultValue) {
		return Strings.isNullOrEmpty(value) ? defaultValue : value;
	}

	/**
	 * Null, blank or non-numeric text ends in a caught runtime exception and gives the default;
	 * spaces are trimmed, so " 8 " gives 8.
	 */
	public static int getInt(String value, int defaultValue) {
		try {
			return Integer.parseInt(value.trim());
		} catch (RuntimeException e) {
			return defaultValue;
		}
	}

	/**
	 * Zero and negative results also give the default, even when the default itself is not
	 * positive.
	 */
	public static int getPositiveInt(String value, int defaultValue) {
		int result = getInt(value, defaultValue);
		return result > 0 ? result : defaultValue;
	}

	public static boolean getBoolean(String value, boolean defaultValue) {
		if (value != null && ("true".equalsIgnoreCase(value.trim()) || "false".equalsIgnoreCase(value.trim()))) {
			return Boolean.parseBoolean(value.trim());
		}
		return defaultValue;
	}
}
