/*
 * Holds process-wide state. A lazily created singleton keeps the init and shutdown flags, and a
 * static field keeps the time of last access for idle shutdown. touch() records activity.
 * shutdownIfExpired() exits once ten minutes pass without a touch, and shutdown(delay) exits after
 * sleeping. Both paths set the shutting-down flag and then call System.exit(0).
 */
package com.talrotro.agent.datastore.config;

import java.time.Duration;
import java.time.Instant;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ApplicationState {

    private static final int SHUTDOWN_IDLE_MINUTES = 10;

    private static final Logger logger = LoggerFactory.getLogger(ApplicationState.class);

    /**
     * This is set when the class loads, so idle time is counted from startup until the first
     * touch.
     */
    private static Instant lastAccessed = Instant.now();

    private static ApplicationState instance;

    private boolean shuttingDown = false;

    private boolean applicationInitialised = false;

    private ApplicationState() { }

    public static ApplicationState getInstance() {
        if (null == instance) {
            instance = new ApplicationState();
        }

        return instance;
    }

    void touch() {
        lastAccessed = Instant.now();
    }

    private boolean hasExpired(int minutes) {
        // For example, with minutes=10, a last access 10 minutes and 1 second ago has expired,
        // while one exactly 10 minutes ago has not, because isBefore is strict.
        final Instant minutesAgo = Instant.now().minus(Duration.ofMinutes(minutes));
        return lastAccessed.isBefore(minutesAgo);
    }

    boolean isShuttingDown() {
        return shuttingDown;
    }

    private void setShuttingDown() {
        shuttingDown = true;
    }

    public static void shutdownIfExpired() {
        if (getInstance().hasExpired(SHUTDOWN_IDLE_MINUTES)) {
            logger.info("Shutting down application after {} minutes of idle time", SHUTDOWN_IDLE_MINUTES);
            shuttingDown();
        }
    }

    public void shutdown(int delay) {
        logger.info("Shutting down application");

        try {
            // The delay is in milliseconds. An interrupt is only logged, and the exit still goes
            // ahead.
            Thread.sleep(delay);
        } catch (InterruptedException e) {
            logger.error("Shutdown thread sleep interrupted", e);
        }

        shuttingDown();
    }

    private static void shuttingDown() {
        getInstance().setShuttingDown();
        // System.exit runs registered shutdown hooks, such as the one that stops Spark and cleans
        // up sessions.
        System.exit(0);
    }

    public boolean isApplicationInitialised() {
        return applicationInitialised;
    }

    public void setApplicationInitialised(boolean applicationInitialised) {
        this.applicationInitialised = applicationInitialised;
    }
}
