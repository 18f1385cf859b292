package com.talrotro.agent.driver;

/**
 * Signals that an error occurred during an operation on the {@link ServiceManager}
 * and the underlying service.
 */
class ServiceManagerException extends Exception {

    /**
     * Carries only a message; callers format the Win32 error code into it.
     */
    ServiceManagerException(String message) {
        super(message);
    }
}
