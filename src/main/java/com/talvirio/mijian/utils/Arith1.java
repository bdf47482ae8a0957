/*
 * Compares dot-separated version strings part by part as integers, and rounds money values half up
 * to two decimals through BigDecimal.
 */
package com.talvirio.mijian.utils;

import java.math.BigDecimal;

/**
 * Number helpers for version checks and money amounts.
 */
public class Arith1 {

	/**
	 * True when latest is a newer version than current. The dot-separated parts are compared as
	 * whole numbers, so 1.10 is newer than 1.9, and a missing part counts as 0 (1.1 equals 1.1.0).
	 */
	public static boolean compare(String current, String latest) {
		String[] a = current.trim().split("\\.");
		String[] b = latest.trim().split("\\.");
		for (int i = 0; i < Math.max(a.length, b.length); i++) {
			// Example: current "1.9" against latest "1.10" gives 1 and 1 in the first part, then 9
			// and 10, so the method returns true. A part that is not a whole number throws
			// NumberFormatException.
			int x = i < a.length ? Integer.parseInt(a[i]) : 0;
			int y = i < b.length ? Integer.parseInt(b[i]) : 0;
			if (x != y) {
				return y > x;
			}
		}
		return false;
	}

	/**
	 * Rounds half up to two decimals.
	 */
	public static double round(double v) {
		// Building the BigDecimal from Double.toString keeps the decimal digits as printed. 2.675
		// becomes "2.675" and rounds to 2.68, while new BigDecimal(2.675) would hold 2.67499… and
		// give 2.67.
		return new BigDecimal(Double.toString(v)).setScale(2, BigDecimal.ROUND_HALF_UP)
				.doubleValue();
	}
}
