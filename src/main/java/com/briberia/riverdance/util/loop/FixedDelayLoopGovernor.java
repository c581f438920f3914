/*
 * Makes a loop wait a fixed time on each govern() call by sleeping for a stored millisecond part
 * plus a nanosecond part.
 */
package com.briberia.riverdance.util.loop;

public final class FixedDelayLoopGovernor implements LoopGovernor {

    private final long delayMillis;
    private final int delayNanos;

    public FixedDelayLoopGovernor(long delayMillis, int delayNanos) {
        this.delayMillis = delayMillis;
        this.delayNanos = delayNanos;
    }

    /**
     * Turns a rate in hertz into a period; for example, 60 gives 16,666,666 ns, stored as 16 ms
     * plus 666,666 ns.
     */
    public FixedDelayLoopGovernor(double frequency) {

        if (frequency <= 0.0) {
            throw new IllegalArgumentException("frequency <= 0.0");
        }

        final long periodNanos = (long) (MathConstants.NANOSECONDS_PER_SECOND / frequency);
        this.delayMillis = periodNanos / MathConstants.NANOSECONDS_PER_MILLISECOND;
        this.delayNanos = (int) (periodNanos % MathConstants.NANOSECONDS_PER_MILLISECOND);
    }

    @Override
    public void govern() throws InterruptedException {
        Thread.sleep(delayMillis, delayNanos);
    }
}
