package com.fendenex.environet.evo.immediatejobbatch.svc;

import com.fendenex.environet.evo.EvoLogger;

import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Service;

/**
 * Starts up the {@link ImmediateJobManager} if it is enabled.
 */
@Service
public class ImmediateJobManagerInitializer {

    /**
     * Handed to the manager, whose job batch threads look up their services in it.
     */
    private final ApplicationContext applicationContext;

    public ImmediateJobManagerInitializer(ApplicationContext applicationContext) {
        this.applicationContext = applicationContext;
    }

    /**
     * Startup runs only when the manager reports itself enabled; otherwise no instance is fetched
     * and only a warning is logged.
     */
    public void initialize() {
        if (ImmediateJobManager.isEnabled()) {
            ImmediateJobManager.getInstance().startup(applicationContext);
        } else {
            EvoLogger.warning("Immediate Job manager is disabled.");
        }
    }
}
