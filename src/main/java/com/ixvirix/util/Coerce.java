package com.ixvirix.util;

/**
 * Converts request parameters, attribute text and element text to values. The forms that take a
 * default return it for null or empty text; the others throw on text they cannot read.
 */
public class Coerce {

	public static int toInteger(String text) {
		return Integer.parseInt(text.trim());
	}

	/**
	 * Returns the default for null, empty or unreadable text.
	 */
	public static Integer toInteger(String text, Integer def) {
		try {
			return toInteger(text);
		} catch (RuntimeException e) {
			return def;
		}
	}

	public static double toDouble(String text) {
		return Double.parseDouble(text.trim());
	}

	/**
	 * Returns the default for null, empty or unreadable text.
	 */
	public static Double toDouble(String text, Double def) {
		try {
			return toDouble(text);
		} catch (RuntimeException e) {
			return def;
		}
	}

	public static float toFloat(String text, float def) {
		try {
			return Float.parseFloat(text.trim());
		} catch (RuntimeException e) {
			return def;
		}
	}

	/**
	 * "1" and "true" (any case) are true; anything else, null included, is false.
	 */
	public static boolean toBoolean(String text) {
		return text != null && ("1".equals(text.trim()) || "true".equalsIgnoreCase(text.trim()));
	}

	public static boolean toBoolean(String text, boolean def) {
		return StringUtils.isBlank(text) ? def : toBoolean(text);
	}

	/**
	 * Null stays null; an enum gives its name and a number its decimal text.
	 */
	public static String toString(Object value) {
		return value == null ? null : value.toString();
	}

	/**
	 * Returns the text unchanged, or the default when it is null or empty.
	 */
	public static String toString(String text, String def) {
		return StringUtils.isEmpty(text) ? def : text;
	}
}
