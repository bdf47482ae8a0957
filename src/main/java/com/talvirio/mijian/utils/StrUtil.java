/*
 * One static length check on the text of the input forms.
 */
package com.talvirio.mijian.utils;

/**
 * Text checks for the input forms.
 */
public class StrUtil {

	/**
	 * Despite its name, answers true when the text has content and false when it is null or
	 * empty: every caller warns "…不能为空" on {@code !StrUtil.isEmpty(text)}.
	 */
	public static boolean isEmpty(String str) {
		// Only the length is tested, so whitespace counts as content: " " gives true.
		return str != null && str.length() > 0;
	}
}
