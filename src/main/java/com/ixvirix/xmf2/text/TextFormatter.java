package com.ixvirix.xmf2.text;

/**
 * Converts a value to attribute text.
 */
public interface TextFormatter {

	String format(Object value);
}
