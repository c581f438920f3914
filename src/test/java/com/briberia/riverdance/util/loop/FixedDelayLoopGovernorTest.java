/*
 * Tests that FixedDelayLoopGovernor at 20 per second sleeps at least 50 ms (1000 / 20) per govern
 * call and refuses a zero frequency.
 */
package com.briberia.riverdance.util.loop;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FixedDelayLoopGovernorTest {

	@Test
	public void governSleepsThePeriodOfTheFrequency() throws Exception {
		long start = System.nanoTime();
		new FixedDelayLoopGovernor(20.0).govern();
		assertTrue(System.nanoTime() - start >= 50 * 1000 * 1000L);
	}

	@Test(expected = IllegalArgumentException.class)
	public void zeroFrequencyIsRefused() {
		new FixedDelayLoopGovernor(0);
	}
}
