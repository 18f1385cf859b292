/*
 * Drives the driver library's AgentDriverFactory, DriverManager and ServiceManagerService against
 * WindowsStandIn, whose Advapi32, Kernel32 and NtDll proxies keep services in memory and report
 * this process's open files from /proc. JUnit makes a new test instance for each test, so each
 * test starts with a fresh WindowsStandIn and no services. The tests check the reported files,
 * that a query leaves no rsadrv service behind, and how a query fails when the driver file or the
 * device is missing.
 */
package com.talrotro.agent.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.sun.jna.platform.win32.WinBase;
import com.sun.jna.platform.win32.WinError;
import com.sun.jna.platform.win32.WinNT;
import com.sun.jna.platform.win32.Winsvc;

import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.junit.Test;

public class DriverTest {

    /**
     * Relative to the working directory, so these tests expect to run from a module folder that
     * sits beside stubs.
     */
    private static final String LIBRARY_PATH = Paths.get("..", "stubs", "driver", "lib").toString();

    private final WindowsStandIn windows = new WindowsStandIn();

    /**
     * Each call makes a new handle, but WindowsStandIn keeps all services in one map, so any
     * handle reaches the same services.
     */
    private Winsvc.SC_HANDLE serviceManager() {
        return windows.advapi32.OpenSCManager(null, null, Winsvc.SC_MANAGER_ALL_ACCESS);
    }

    /**
     * The last error is kept per thread, so GetLastError must follow OpenService on the same
     * thread to see ERROR_SERVICE_DOES_NOT_EXIST.
     */
    private void assertDriverRemoved() {
        assertNull(windows.advapi32.OpenService(serviceManager(), "rsadrv", Winsvc.SERVICE_ALL_ACCESS));
        assertEquals(WinError.ERROR_SERVICE_DOES_NOT_EXIST, windows.kernel32.GetLastError());
    }

    @Test
    public void openFilesHoldTheFileThatIsOpenForWriting() throws Exception {
        Path file = Files.createTempFile("open", ".txt");
        // The unix attribute view needs a Linux-like system; WindowsStandIn reports the device
        // number as the volume serial and the inode as the file id.
        long inode = (long) Files.getAttribute(file, "unix:ino");
        long device = (long) Files.getAttribute(file, "unix:dev");

        List<OpenFile> openFiles;
        // The stream stays open while getOpenFiles runs, so the temp file is among this process's
        // open descriptors.
        try (FileOutputStream ignored = new FileOutputStream(file.toFile())) {
            openFiles = windows.agentDriverFactory(LIBRARY_PATH).create().getOpenFiles();
        }

        // FileOutputStream opens write-only, access mode 1, which maps to WriteAccess 1 and
        // ReadAccess 0; the first 8 bytes of the file id are read little-endian and compared with
        // the inode.
        assertTrue(openFiles.stream().anyMatch(openFile -> openFile.isWriteAccess() && !openFile.isReadAccess()
            && openFile.getVolumeSerialNumber() == device
            && ByteBuffer.wrap(openFile.getFileId()).order(ByteOrder.LITTLE_ENDIAN).getLong() == inode));
        assertDriverRemoved();
        // With no rsadrv service left, CreateFile on the device returns INVALID_HANDLE_VALUE.
        assertEquals(WinBase.INVALID_HANDLE_VALUE, windows.kernel32.CreateFile("\\\\.\\RedstorAgentDriver",
            WinNT.GENERIC_READ, 0, null, WinNT.OPEN_EXISTING, 0, null));
    }

    @Test
    public void missingDriverFileFailsTheInstallation() throws Exception {
        // The empty folder holds no driver file; create still succeeds, and the failure comes only
        // from the query.
        AgentDriver driver = windows.agentDriverFactory(Files.createTempDirectory("no-driver").toString()).create();

        AgentDriverInstallationException exception = assertThrows(AgentDriverInstallationException.class,
            driver::getOpenFiles);
        assertEquals("Could not find rsadrv", exception.getMessage());
    }

    @Test
    public void serviceLeftInstalledIsDeletedAndInstalledAgain() throws Exception {
        // A started rsadrv service pointing at another file is left behind; the query must still
        // succeed and must remove it.
        assertTrue(windows.advapi32.StartService(windows.advapi32.CreateService(serviceManager(), "rsadrv", "rsadrv",
            Winsvc.SERVICE_ALL_ACCESS, WinNT.SERVICE_KERNEL_DRIVER, WinNT.SERVICE_DEMAND_START,
            WinNT.SERVICE_ERROR_NORMAL, "old.sys", null, null, null, null, null), 0, null));

        assertFalse(windows.agentDriverFactory(LIBRARY_PATH).create().getOpenFiles().isEmpty());
        assertDriverRemoved();
    }

    @Test
    public void deviceThatCannotBeOpenedFailsTheQuery() throws Exception {
        // Built without AgentDriverFactory so that a connection can be held open while the service
        // is changed.
        DriverManager manager = new DriverManager(windows.ntDll, windows.kernel32,
            new ServiceManagerService(windows.advapi32, windows.kernel32), LIBRARY_PATH);

        try (AgentDriverManager.Connection connection = manager.connect()) {
            // the driver stops under the connection
            assertTrue(windows.advapi32.ControlService(windows.advapi32.OpenService(serviceManager(), "rsadrv",
                Winsvc.SERVICE_ALL_ACCESS), Winsvc.SERVICE_CONTROL_STOP, new Winsvc.SERVICE_STATUS()));

            // ControlService STOP returns true only for a running service, so connect had started
            // it; once it is stopped, opening the device fails.
            AgentDriverException exception = assertThrows(AgentDriverException.class, connection::getOpenFiles);
            // 0x00000002 is ERROR_FILE_NOT_FOUND, the error WindowsStandIn's CreateFile sets for
            // the device while rsadrv is not started.
            assertEquals("Could not open the driver device (error 0x00000002)", exception.getMessage());
        }
    }
}
