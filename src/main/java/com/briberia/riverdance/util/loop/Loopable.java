package com.briberia.riverdance.util.loop;

/**
 * Interface for a class whose logic can be executed on a thread loop that uses
 * a {@link LoopGovernor} to maintain consistent logic speed.
 */
public interface Loopable
{
    /**
     * <p>
     * Repetitively called method.
     * 
     * @return true If the calling thread should continue.
     */
    boolean loop();
}
