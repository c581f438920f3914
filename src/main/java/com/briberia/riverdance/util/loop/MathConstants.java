/*
 * Holds numeric constants, mostly time-unit conversions that FixedDelayLoopGovernor uses to split
 * a period into milliseconds and nanoseconds.
 */
package com.briberia.riverdance.util.loop;

/**
 * Constants for mathematics.
 * 
 */
public interface MathConstants {
    
    public static final double GOLDEN_RATIO = 1.618033988749895;
    
    // time stuff
    
    public static final long MILLISECONDS_PER_SECOND = 1000;
    /**
     * This product is 86,400,000, which stays within int range before it is widened to long.
     */
    public static final long MILLISECONDS_PER_DAY = 24 * 3600 * 1000;
    public static final long NANOSECONDS_PER_MILLISECOND = 1000 * 1000;
    public static final long NANOSECONDS_PER_SECOND =
            NANOSECONDS_PER_MILLISECOND * MILLISECONDS_PER_SECOND;
    public static final double SECONDS_PER_NANOSECOND =
            1 / (double) NANOSECONDS_PER_SECOND;
}
