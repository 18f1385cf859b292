/*
 * Keeps a Windows kernel driver installed while at least one connection is open, and queries it
 * for open files with a device I/O control request. connect and DriverConnection.close share a
 * reference count guarded by connectionMutex. The first connect installs and starts the service
 * through the service manager factory, and the close that brings the count to zero stops and
 * removes it. Each query opens the device with kernel32, sends the control code through
 * NtDeviceIoControlFile, grows the output buffer until the reply fits, and maps the returned
 * structure to OpenFile objects.
 */
package com.talrotro.agent.driver;

import com.sun.jna.Memory;
import com.sun.jna.Platform;
import com.sun.jna.platform.win32.Kernel32;
import com.sun.jna.platform.win32.NTStatus;
import com.sun.jna.platform.win32.WinBase;
import com.sun.jna.platform.win32.WinNT;
import com.sun.jna.platform.win32.Winioctl;
import com.sun.jna.platform.win32.WinioctlUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link AgentDriverManager} implementation based on the Windows service manager.
 */
class DriverManager implements AgentDriverManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(DriverManager.class);

    /**
     * Used both as the service name and as the base name of the binary, rsadrv.sys, which is
     * looked up under the platform directory.
     */
    private static final String DRIVER_NAME = "rsadrv";
    /**
     * Win32 device path passed to CreateFile; the doubled backslashes in the Java literal produce
     * the \\.\ prefix.
     */
    private static final String DEVICE_NAME = "\\\\.\\RedstorAgentDriver";

    private static final int RSADRV_TYPE = 0xA000;

    /**
     * Built with the standard CTL_CODE packing of device type, function number, buffered transfer
     * and any-access, and must equal the code the driver handles.
     */
    private static final int IOCTL_RSADRV_GET_OPEN_FILES = WinioctlUtil.CTL_CODE(
        RSADRV_TYPE, 0xA00, Winioctl.METHOD_BUFFERED, Winioctl.FILE_ANY_ACCESS
    );

    private final NtDllEx ntDll;
    private final Kernel32 kernel32;
    private final ServiceManager.Factory serviceManagerFactory;

    private final String libraryPath;

    /**
     * Guards connectionCount and each connection's connected flag, so installing, counting and
     * removing never interleave between threads.
     */
    private final Object connectionMutex = new Object();
    /**
     * Counts connections opened and not yet closed; while it is zero, the next connect installs
     * the driver.
     */
    private int connectionCount = 0;

    DriverManager(
        NtDllEx ntDll,
        Kernel32 kernel32,
        ServiceManager.Factory serviceManagerFactory,
        String libraryPath
    ) {
        this.ntDll = ntDll;
        this.kernel32 = kernel32;
        this.serviceManagerFactory = serviceManagerFactory;

        this.libraryPath = libraryPath;
    }

    @Override
    public Connection connect() throws AgentDriverInstallationException {
        // Installing inside the lock makes concurrent first callers wait until the driver is
        // running, instead of both trying to install it.
        synchronized (connectionMutex) {
            if (connectionCount == 0) {
                // If installation throws, the count is not incremented, so the next connect tries
                // to install again.
                installDriver();
            }
            connectionCount++;
        }
        return new DriverConnection();
    }

    /**
     * Holds no handle of its own: it only marks one counted use of the installed driver and opens
     * the device afresh for each query.
     */
    private class DriverConnection implements Connection {

        /**
         * Cleared on the first close, so later close calls do not decrement the shared count a
         * second time.
         */
        private boolean connected = true;

        DriverConnection() {
        }

        private Device openDevice() throws AgentDriverException {
            // Share mode 0 asks for exclusive access to the device for the lifetime of this
            // handle.
            WinNT.HANDLE handle = kernel32.CreateFile(
                DEVICE_NAME,
                WinNT.GENERIC_READ | WinNT.GENERIC_WRITE,
                0,
                null,
                WinNT.CREATE_ALWAYS,
                WinNT.FILE_ATTRIBUTE_NORMAL,
                null
            );
            // Both null and INVALID_HANDLE_VALUE are treated as failure, and GetLastError is read
            // at once so that no later call replaces the error code.
            if (handle == null || WinBase.INVALID_HANDLE_VALUE.equals(handle)) {
                int error = kernel32.GetLastError();
                throw new AgentDriverException(R.messages.couldNotOpenDriverDevice(error));
            }
            return new Device(handle);
        }

        @Override
        public List<OpenFile> getOpenFiles() throws AgentDriverException {
            // The device handle lives only for this one query and is closed even when the query
            // throws.
            try (Device device = openDevice()) {
                return device.getOpenFiles();
            }
        }

        @Override
        public void close() {
            synchronized (connectionMutex) {
                if (!connected) {
                    return;
                }
                connected = false;

                // The last connection to close stops and removes the driver while still holding
                // the lock, so a concurrent connect waits and then installs it again.
                DriverManager.this.connectionCount--;
                if (DriverManager.this.connectionCount == 0) {
                    DriverManager.this.uninstallDriver();
                }
            }
        }
    }

    private class Device implements AutoCloseable {

        private final WinNT.HANDLE handle;

        Device(WinNT.HANDLE handle) {
            this.handle = handle;
        }

        @Override
        public void close() {
            // Releases the handle opened in openDevice; the return value is ignored.
            kernel32.CloseHandle(handle);
        }

        public List<OpenFile> getOpenFiles() throws AgentDriverException {
            // The first attempt has room for the count field and a single entry.
            int size = RSA_GET_OPEN_FILES_INFORMATION.SIZE;
            Memory buffer = new Memory(size);

            // This loop is executed once if the first query is successful. If not, it will be executed
            // as many times as is required to retrieve the entire list of open files from the driver.
            while (true) {
                // Allocates the structure into which the driver writes the I/O status of the query
                IO_STATUS_BLOCK.ByReference ioStatusBlock = new IO_STATUS_BLOCK.ByReference();
                // Performs the query
                int result = ntDll.NtDeviceIoControlFile(
                    handle,
                    null, null, null,
                    ioStatusBlock,
                    IOCTL_RSADRV_GET_OPEN_FILES,
                    null, 0,
                    buffer, size
                );
                // On success the buffer is parsed from its start, with NumberOfElements read first
                // to size the entry array.
                if (result == NTStatus.STATUS_SUCCESS) {
                    return readOpenFilesInformation(new RSA_GET_OPEN_FILES_INFORMATION(buffer));
                } else if (result == NTStatus.STATUS_BUFFER_TOO_SMALL) {
                    // Increase the size of the IOCTL result buffer to the next 64 KiB boundary.
                    size = (ioStatusBlock.Information.intValue() / 0x10000 + 1) * 0x10000;
                    // The value left in Information is rounded up to a multiple of 0x10000 and
                    // always grows: 70000 gives (70000 / 65536 + 1) * 65536 = 131072, and exactly
                    // 65536 also gives 131072. The old buffer is dropped and the request is sent
                    // again.
                    buffer = new Memory(size);
                } else {
                    // Any other NTSTATUS, warnings included, ends the loop and puts its code in
                    // the message.
                    throw new AgentDriverException(R.messages.couldNotGetOpenFiles(result));
                }
            }
        }

        private List<OpenFile> readOpenFilesInformation(RSA_GET_OPEN_FILES_INFORMATION info) {
            // Each native entry becomes one OpenFile, in the driver's order, and a non-zero access
            // byte is read as true.
            List<OpenFile> list = new ArrayList<>(info.Elements.length);
            for (RSA_GET_OPEN_FILES_INFORMATION.ENTRY entry: info.Elements) {
                list.add(
                    new OpenFile(
                        entry.ReadAccess != 0,
                        entry.WriteAccess != 0,
                        entry.VolumeSerialNumber,
                        entry.FileId
                    )
                );
            }
            return list;
        }
    }

    /**
     * Runs under connectionMutex from connect; a missing binary fails before the service manager
     * is opened.
     */
    private void installDriver() throws AgentDriverInstallationException {
        File driver = getDriverFile();
        if (!driver.isFile()) {
            throw new AgentDriverInstallationException(R.messages.couldNotFind(DRIVER_NAME));
        }

        // The outer catch also covers failure to open the service manager, so every service error
        // reaches the caller as AgentDriverInstallationException.
        try (ServiceManager manager = serviceManagerFactory.open()) {
            try {
                manager.install(DRIVER_NAME, driver.getAbsolutePath());
                manager.start(DRIVER_NAME);
            } catch (ServiceManagerException ex) {
                // The service may already be installed: uninstall it first, then reinstall and start it.
                try {
                    manager.uninstall(DRIVER_NAME);

                    manager.install(DRIVER_NAME, driver.getAbsolutePath());
                    manager.start(DRIVER_NAME);
                } catch (ServiceManagerException ex2) {
                    // The first failure is the one thrown, with the retry failure attached as
                    // suppressed, so both error codes reach the caller.
                    ex.addSuppressed(ex2);
                    throw ex;
                }
            }
        } catch (ServiceManagerException ex) {
            throw new AgentDriverInstallationException(R.messages.couldNotInstall(), ex);
        }
    }

    private File getDriverFile() {
        File platformPath = getPlatformDir();
        File file = new File(platformPath, DRIVER_NAME + ".sys");
        return file.getAbsoluteFile();
    }

    /**
     * Chooses x64 or x86 under libraryPath from JNA's Platform.is64Bit, which reflects the running
     * JVM.
     */
    private File getPlatformDir() {
        File platformPath;
        if (Platform.is64Bit()) {
            platformPath = new File(libraryPath, "x64");
        } else {
            platformPath = new File(libraryPath, "x86");
        }
        return platformPath;
    }

    /**
     * Failures are only logged at debug level, so closing a connection never throws; if stop
     * fails, uninstall is not attempted.
     */
    private void uninstallDriver() {
        try (ServiceManager manager = serviceManagerFactory.open()) {
            manager.stop(DRIVER_NAME);
            manager.uninstall(DRIVER_NAME);
        } catch (ServiceManagerException ex) {
            LOGGER.debug(R.messages.couldNotUninstall(), ex);
        }
    }
}
