/*
 * An unchecked exception that carries an ExitCode, so the top-level code that catches it can pass
 * getExitCode() to System.exit. Its constructors mirror those of RuntimeException, and each one
 * also stores the code.
 */
package com.talrotro.agent.datastore;

import com.talrotro.agent.datastore.cli.ExitCode;

public class ExitCodeException extends RuntimeException {
    private final ExitCode exitCode;

    public ExitCodeException(ExitCode exitCode) {
        this.exitCode = exitCode;
    }

    /**
     * The constructors taking a message or cause are protected, so only subclasses can attach
     * them.
     */
    protected ExitCodeException(ExitCode exitCode, String message) {
        super(message);
        this.exitCode = exitCode;
    }

    protected ExitCodeException(ExitCode exitCode, String message, Throwable cause) {
        super(message, cause);
        this.exitCode = exitCode;
    }

    protected ExitCodeException(ExitCode exitCode, Throwable cause) {
        super(cause);
        this.exitCode = exitCode;
    }

    protected ExitCodeException(ExitCode exitCode, String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
        this.exitCode = exitCode;
    }

    /**
     * Returns the numeric value of the stored ExitCode, not the enum itself.
     */
    public int getExitCode() {
        return exitCode.getExitCode();
    }
}
