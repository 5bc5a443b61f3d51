package com.fendenex.environet.evo.updateScripts;

/**
 * Interface for containing scripts to alter the data during application updates.
 */
public interface UpdateScript {
    /**
     * Version string this script belongs to, such as "1.1.0".
     */
    String getVersion();
    void runUpdate();
}
