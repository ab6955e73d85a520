package com.ixvirix.util;

/**
 * String helpers. They are commons-lang's, reached under this package's name.
 */
public class StringUtils extends org.apache.commons.lang.StringUtils {
}
