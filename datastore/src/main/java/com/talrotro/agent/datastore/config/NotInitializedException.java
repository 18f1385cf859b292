/*
 * Thrown when a writer is requested before DatabaseConfig.init has run; it carries
 * ExitCode.INIT_FAILED.
 */
package com.talrotro.agent.datastore.config;

import com.talrotro.agent.datastore.ExitCodeException;
import com.talrotro.agent.datastore.cli.ExitCode;

public class NotInitializedException extends ExitCodeException {
    public NotInitializedException() {
        super(ExitCode.INIT_FAILED);
    }
}
