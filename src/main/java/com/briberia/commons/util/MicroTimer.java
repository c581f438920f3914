package com.briberia.commons.util;

/**
 * A monotonic clock with sub-millisecond resolution.
 */
public final class MicroTimer {

	private MicroTimer() {
	}

	/**
	 * @return the time in milliseconds, fraction kept, from an arbitrary origin. Only differences
	 *         between two calls are meaningful.
	 */
	public static double queryTimer() {
		return System.nanoTime() / 1000000.0;
	}
}
