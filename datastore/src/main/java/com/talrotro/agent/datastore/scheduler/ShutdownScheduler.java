/*
 * Calls ApplicationState.shutdownIfExpired once a minute, starting one minute after
 * setupShutdownScheduler, on its own single-thread executor.
 */
package com.talrotro.agent.datastore.scheduler;

import com.talrotro.agent.datastore.config.ApplicationState;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class ShutdownScheduler {
    private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);

    public void setupShutdownScheduler() {
        // If a run throws, the executor suppresses all later runs of this task.
        this.scheduler.scheduleAtFixedRate(ApplicationState::shutdownIfExpired, 1, 1, TimeUnit.MINUTES);
    }
}
