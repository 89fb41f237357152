package com.alreza.decoder;

/**
 * Callback interface through which the native code reports decode results.
 *
 */
public interface CEDL
{
    /**
     * Called by the native interface code to report back results.
     */
    void pDR(final PD result);
}
