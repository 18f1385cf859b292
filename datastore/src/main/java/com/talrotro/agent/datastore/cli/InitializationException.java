/*
 * Marks a startup failure with ExitCode.INIT_FAILED, built either from a message or by wrapping
 * the exception that caused it.
 */
package com.talrotro.agent.datastore.cli;

import com.talrotro.agent.datastore.ExitCodeException;

public class InitializationException extends ExitCodeException {
    public InitializationException(String message) {
        super(ExitCode.INIT_FAILED, message);
    }

    public InitializationException(Exception e) {
        super(ExitCode.INIT_FAILED, e);
    }
}
