package com.briberia.riverdance.util.loop;

/**
 * A fixed-delay implementation sleeps the same period on every call, however long the rest of the
 * loop took.
 */
public interface LoopGovernor {

    /**
     * Causes the calling thread of this method to block for at least some
     * specified time period, much like a {@link Thread#sleep(long, int)}. This
     * method may be invoked more than once to allow it to be applied at
     * different points within a larger loop.
     * 
     * @exception InterruptedException
     *                If another thread has interrupted the calling thread.
     */
    public void govern() throws InterruptedException;
}
