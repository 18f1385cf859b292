package com.talrotro.agent.driver;

/**
 * Signals that an error occurred during the driver installation.
 */
public class AgentDriverInstallationException extends AgentDriverException {

    /**
     * Package-private, so only this package raises installation failures.
     */
    AgentDriverInstallationException(String message) {
        super(message);
    }

    AgentDriverInstallationException(String message, Throwable cause) {
        super(message, cause);
    }
}
