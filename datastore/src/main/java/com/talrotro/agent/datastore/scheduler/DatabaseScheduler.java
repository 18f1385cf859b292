/*
 * Owns a single-thread scheduled executor that, once setupWriterCleanupSchedule is called, asks
 * the index session cache to clean up sessions in non-forced mode every minute, starting after one
 * minute.
 */
package com.talrotro.agent.datastore.scheduler;

import com.talrotro.agent.datastore.AgentApplicationContext;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class DatabaseScheduler {

    private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);

    public void setupWriterCleanupSchedule() {
        // Each call adds another periodic task on the same thread; if a run throws, that task's
        // later runs are suppressed.
        this.scheduler.scheduleAtFixedRate(() ->
                AgentApplicationContext.indexSessionCache().cleanupSessions(false), 1, 1, TimeUnit.MINUTES);
    }
}
