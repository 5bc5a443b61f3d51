/*
 * Replaces the scheduler singleton and starts it from the configuration when scheduling is
 * enabled.
 */
package com.fendenex.environet.evo.scheduling.svc;

import com.fendenex.environet.evo.EvoLogger;
import com.fendenex.environet.evo.admin.jaxrs.dto.ConfigurationDto;
import com.fendenex.environet.evo.admin.svc.ConfigurationService;

import org.springframework.stereotype.Service;

/**
 * Starts a new scheduler with the configured thread count and shutdown timeout, when the scheduler
 * is enabled.
 */
@Service
public class SchedulerInitializer {

    private final ConfigurationService configurationService;

    public SchedulerInitializer(ConfigurationService configurationService) {
        this.configurationService = configurationService;
    }

    public void initialize() {
        // Renewing first shuts down any running pool and gives a fresh instance, so startup cannot
        // hit "already running"; when scheduling is disabled, the new instance simply stays
        // unstarted.
        Scheduler.renewInstance();
        ConfigurationDto configurationDto = configurationService.getConfiguration();
        if (configurationDto.isSchedulerEnabled()) {
            Scheduler.getInstance().startup(configurationDto.getSchedulerThreadCount(),
                    configurationDto.getSchedulerShutdownTimeout());
        } else {
            EvoLogger.info("Scheduler is disabled.");
        }
    }
}
