/*
 * Each getOpenFiles call opens a manager connection, queries it and closes it; with no other
 * connection open, the driver is installed before the query and removed after it.
 */
package com.talrotro.agent.driver;

import java.util.List;

/**
 * Implements {@link AgentDriver} based on an agent driver manager.
 */
class Driver implements AgentDriver {

    private final AgentDriverManager manager;

    Driver(AgentDriverManager manager) {
        this.manager = manager;
    }

    @Override
    public List<OpenFile> getOpenFiles() throws AgentDriverException {
        try (AgentDriverManager.Connection connection = manager.connect()) {
            return connection.getOpenFiles();
        }
    }
}
