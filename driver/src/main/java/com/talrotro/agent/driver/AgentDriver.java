package com.talrotro.agent.driver;

import java.util.List;

/**
 * Provides access to the agent driver.
 */
public interface AgentDriver {

    /**
     * Queries the driver for the list of opened files.
     *
     * @return The list of opened files.
     */
    List<OpenFile> getOpenFiles() throws AgentDriverException;
}
