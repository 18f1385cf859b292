package com.talrotro.agent.driver;

import java.util.List;

/**
 * Manages the driver connections.
 */
interface AgentDriverManager {

    /**
     * Connects to the driver.
     *
     * The first client to connect is responsible for installing and starting the driver.
     * The last client to close is responsible for stopping and uninstalling the driver.
     *
     * @return A driver connection.
     * @throws AgentDriverInstallationException If an error occurs.
     */
    Connection connect() throws AgentDriverInstallationException;

    /**
     * Represents a connection to the driver.
     */
    interface Connection extends AutoCloseable {

        /**
         * Queries the driver for the list of opened files.
         *
         * @return The list of opened files.
         */
        List<OpenFile> getOpenFiles() throws AgentDriverException;

        /**
         * Closes the connection.
         */
        @Override
        void close();
    }
}
