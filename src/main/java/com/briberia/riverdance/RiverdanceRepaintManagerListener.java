/*
 * Notified after each non-empty paint pass; the flag is true when the budget was hit.
 */
package com.briberia.riverdance;

public interface RiverdanceRepaintManagerListener {

    public void dirtyComponentsPainted( boolean stillDirty );

}
