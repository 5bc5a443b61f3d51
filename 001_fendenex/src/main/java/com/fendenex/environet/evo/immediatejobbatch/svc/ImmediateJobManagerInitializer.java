package com.fendenex.environet.evo.immediatejobbatch.svc;

import com.fendenex.environet.evo.EvoLogger;

/**
 * Starts up the {@link ImmediateJobManager} if it is enabled.
 */
public class ImmediateJobManagerInitializer {

    /**
     * Startup runs only when the manager reports itself enabled; otherwise no instance is fetched
     * and only a warning is logged.
     */
    public static void initialize() {
        if (ImmediateJobManager.isEnabled()) {
            ImmediateJobManager.getInstance().startup();
        } else {
            EvoLogger.warning("Immediate Job manager is disabled.");
        }
    }
}
