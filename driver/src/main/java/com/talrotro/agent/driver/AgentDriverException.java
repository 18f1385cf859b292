package com.talrotro.agent.driver;

/**
 * Signals that an error has occurred within the agent driver.
 */
public class AgentDriverException extends Exception {

    /**
     * Package-private, so only classes in this package raise these exceptions.
     */
    AgentDriverException(String message) {
        super(message);
    }

    AgentDriverException(String message, Throwable cause) {
        super(message, cause);
    }
}
