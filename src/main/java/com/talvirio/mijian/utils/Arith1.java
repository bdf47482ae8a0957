package com.talvirio.mijian.utils;

import java.math.BigDecimal;

/**
 * Number helpers for version checks and money amounts.
 */
public class Arith1 {

	/**
	 * True when latest is a newer version than current.
	 */
	public static boolean compare(double current, double latest) {
		return Double.compare(latest, current) > 0;
	}

	/**
	 * Rounds half up to two decimals.
	 */
	public static double round(double v) {
		return new BigDecimal(Double.toString(v)).setScale(2, BigDecimal.ROUND_HALF_UP)
				.doubleValue();
	}
}
