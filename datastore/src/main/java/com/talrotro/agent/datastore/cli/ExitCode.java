/*
 * Process exit statuses for the agent's command line: 1 for bad usage, 2 for failed initialisation
 * and 3 when another instance is already running.
 */
package com.talrotro.agent.datastore.cli;

public enum ExitCode {
    BAD_USAGE(1),
    INIT_FAILED(2),
    ALREADY_RUNNING(3);

    private final int exitCode;

    ExitCode(int exitCode) {
        this.exitCode = exitCode;
    }

    public int getExitCode() {
        return exitCode;
    }
}
