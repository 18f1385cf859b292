package com.talrotro.agent.driver;

/**
 * Represents a {@code Advapi32} service control manager.
 */
interface ServiceManager extends AutoCloseable {

    /**
     * Factory that opens a {@link ServiceManager} instance.
     */
    interface Factory {

        /**
         * Creates the {@link ServiceManager}.
         */
        ServiceManager open() throws ServiceManagerException;
    }

    /**
     * Installs the driver as a service.
     * @param driverName The driver service name.
     * @param driverPath The driver path.
     */
    void install(String driverName, String driverPath) throws ServiceManagerException;

    /**
     * Starts the driver.
     * @param driverName The driver service name.
     */
    void start(String driverName) throws ServiceManagerException;

    /**
     * Stops the driver.
     * @param driverName The driver service name.
     */
    void stop(String driverName) throws ServiceManagerException;

    /**
     * Uninstalls the driver.
     * @param driverName The driver service name.
     */
    void uninstall(String driverName) throws ServiceManagerException;

    /**
     * Closes the service manager.
     */
    @Override
    void close();
}
