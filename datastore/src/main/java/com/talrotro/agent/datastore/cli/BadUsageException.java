/*
 * Signals a malformed command line; the package-private constructor defaults the code to
 * ExitCode.BAD_USAGE.
 */
package com.talrotro.agent.datastore.cli;

import com.talrotro.agent.datastore.ExitCodeException;

public class BadUsageException extends ExitCodeException
{
    BadUsageException()
    {
        super(ExitCode.BAD_USAGE);
    }
    
    public BadUsageException(ExitCode exitCode) {
        super(exitCode);
    }
}
