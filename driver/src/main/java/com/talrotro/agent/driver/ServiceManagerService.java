/*
 * Opens the local service control manager and wraps it in Manager, which installs, starts, stops
 * and removes a kernel driver service by name. Each operation opens its own service handle through
 * Service and closes it when done. Every failed call becomes a ServiceManagerException carrying
 * the GetLastError code.
 */
package com.talrotro.agent.driver;

import com.sun.jna.platform.win32.Advapi32;
import com.sun.jna.platform.win32.Kernel32;
import com.sun.jna.platform.win32.WinError;
import com.sun.jna.platform.win32.WinNT;
import com.sun.jna.platform.win32.Winsvc;

/**
 * Implements {@link ServiceManager.Factory} based on {@code Advapi32}.
 */
class ServiceManagerService implements ServiceManager.Factory {

    private final Advapi32 advapi32;
    private final Kernel32 kernel32;

    ServiceManagerService(Advapi32 advapi32, Kernel32 kernel32) {
        this.advapi32 = advapi32;
        this.kernel32 = kernel32;
    }

    @Override
    public ServiceManager open() throws ServiceManagerException {
        // Null machine and database names select the default database on the local machine; full
        // access is needed to create and delete services.
        Winsvc.SC_HANDLE handle = advapi32.OpenSCManager(null, null, Winsvc.SC_MANAGER_ALL_ACCESS);
        if (handle == null) {
            int error = kernel32.GetLastError();
            throw new ServiceManagerException(R.messages.openServiceManagerFailed(error));
        }
        return new Manager(handle);
    }

    /**
     * Owns the manager handle, which close releases, so callers use it in try-with-resources.
     */
    class Manager implements ServiceManager {

        private final Winsvc.SC_HANDLE handle;

        public Manager(Winsvc.SC_HANDLE handle) {
            this.handle = handle;
        }

        @Override
        public void install(String driverName, String driverPath) throws ServiceManagerException {
            // Registers the binary as a kernel driver that starts on demand, using the name as the
            // display name too, with no group, dependencies or account. An existing service with
            // this name makes the call fail, and installDriver handles that by uninstalling and
            // retrying.
            Winsvc.SC_HANDLE handle = advapi32.CreateService(
                this.handle,
                driverName,
                driverName,
                Winsvc.SERVICE_ALL_ACCESS,
                WinNT.SERVICE_KERNEL_DRIVER,
                WinNT.SERVICE_DEMAND_START,
                WinNT.SERVICE_ERROR_NORMAL,
                driverPath,
                null, null, null, null, null
            );
            if (handle == null) {
                int error = kernel32.GetLastError();
                throw new ServiceManagerException(R.messages.couldNotCreateService(error));
            }
            // The new service handle is not needed, so it is closed at once; the service is
            // started separately through start.
            try (Service service = new Service(handle)) {
                // creates and closes the service instance only
            }
        }

        /**
         * Each caller gets a fresh handle with full access and must close it.
         */
        private Service open(String driverName) throws ServiceManagerException {
            Winsvc.SC_HANDLE handle = advapi32.OpenService(this.handle, driverName, Winsvc.SERVICE_ALL_ACCESS);
            if (handle == null) {
                int error = kernel32.GetLastError();
                throw new ServiceManagerException(R.messages.couldNotOpenService(error));
            }
            return new Service(handle);
        }

        @Override
        public void start(String driverName) throws ServiceManagerException {
            // start, stop and uninstall all open the service by name, act on it, and close the
            // handle even when the action throws.
            try (Service service = open(driverName)) {
                service.start();
            }
        }

        @Override
        public void stop(String driverName) throws ServiceManagerException {
            try (Service service = open(driverName)) {
                service.stop();
            }
        }

        @Override
        public void uninstall(String driverName) throws ServiceManagerException {
            // DeleteService only marks the service for deletion, and removal completes once every
            // handle to it is closed; the try block closes this one.
            try (Service service = open(driverName)) {
                service.delete();
            }
        }

        @Override
        public void close() {
            advapi32.CloseServiceHandle(handle);
        }
    }

    /**
     * Represents a {@code Advapi32} service.
     */
    private class Service implements AutoCloseable {

        private final Winsvc.SC_HANDLE handle;

        public Service(Winsvc.SC_HANDLE handle) {
            this.handle = handle;
        }

        public void start() throws ServiceManagerException {
            // A service that is already running counts as started, so start can be called more
            // than once.
            if (!advapi32.StartService(handle, 0, null)) {
                int error = kernel32.GetLastError();
                if (error == WinError.ERROR_SERVICE_ALREADY_RUNNING) {
                    return;
                }
                throw new ServiceManagerException(R.messages.couldNotStartService(error));
            }
        }

        public void stop() throws ServiceManagerException {
            Winsvc.SERVICE_STATUS status = new Winsvc.SERVICE_STATUS();
            // Sends the stop control and returns without waiting for the stopped state; status
            // receives the last reported status and is not read.
            if (!advapi32.ControlService(handle, Winsvc.SERVICE_CONTROL_STOP, status)) {
                int error = kernel32.GetLastError();
                throw new ServiceManagerException(R.messages.couldNotStopService(error));
            }
        }

        public void delete() throws ServiceManagerException {
            if (!advapi32.DeleteService(handle)) {
                int error = kernel32.GetLastError();
                throw new ServiceManagerException(R.messages.couldNotDeleteService(error));
            }
        }

        @Override
        public void close() {
            // Closes this service handle; the return value is ignored.
            advapi32.CloseServiceHandle(handle);
        }
    }
}
