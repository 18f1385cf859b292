/*
 * Runs CleanupService.cleanup on the common fork-join pool through CompletableFuture.runAsync. A
 * non-forced run returns at once without waiting, while a forced run blocks the caller for up to
 * sixty seconds and logs, rather than rethrows, any failure or timeout.
 */
package com.talrotro.agent.datastore.scheduler;

import com.talrotro.agent.datastore.services.CleanupService;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CleanupScheduler {
    private static final int FORCE_COMPLETE_TIMEOUT = 60;
    private static final Logger LOGGER = LoggerFactory.getLogger(CleanupScheduler.class);

    private final CleanupService cleanupService;

    public CleanupScheduler(CleanupService cleanupService) {
        this.cleanupService = cleanupService;
    }

    public void queue(boolean force) {
        // On timeout the task is not cancelled; it keeps running in the background after this
        // method returns.
        CompletableFuture<Void> cleanupTask = CompletableFuture.runAsync(() -> cleanupService.cleanup(force));
        if(force) {
            try {
                cleanupTask.get(FORCE_COMPLETE_TIMEOUT, TimeUnit.SECONDS);
            } catch (InterruptedException ex) {
                // Restores the interrupt flag that the blocked get cleared, so code further up the
                // stack can still see the interruption.
                Thread.currentThread().interrupt();
                LOGGER.error("Could not complete cleanup task", ex);
            } catch (ExecutionException|TimeoutException ex) {
                LOGGER.error("Could not complete cleanup task", ex);
            }
        }
    }
}
