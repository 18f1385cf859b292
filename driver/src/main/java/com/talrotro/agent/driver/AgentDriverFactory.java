package com.talrotro.agent.driver;

import com.sun.jna.platform.win32.Advapi32;
import com.sun.jna.platform.win32.Kernel32;

/**
 * Creates driver clients.
 */
public class AgentDriverFactory {

    private final AgentDriverManager manager;

    /**
     * Creates a new driver factory.
     *
     * The library path is used to locate the driver to install. It is expected to contain subdirectories for each of
     * the supported platforms (x86 and x64), which themselves contain the compiled driver (rsadrv.sys).
     *
     * @param libraryPath The base directory where driver binary files are contained.
     */
    public AgentDriverFactory(String libraryPath) {
        // Binds the native libraries through JNA; one manager is built here and shared by every
        // driver this factory creates.
        NtDllEx ntDll = NtDllEx.INSTANCE;
        Kernel32 kernel32 = Kernel32.INSTANCE;
        ServiceManager.Factory serviceManagerFactory = new ServiceManagerService(Advapi32.INSTANCE, kernel32);

        manager = new DriverManager(ntDll, kernel32, serviceManagerFactory, libraryPath);
    }

    /**
     * Lets a caller supply its own manager in place of the native bindings.
     */
    AgentDriverFactory(AgentDriverManager manager) {
        this.manager = manager;
    }

    /**
     * Creates a driver client.
     *
     * @return A valid driver instance.
     */
    public AgentDriver create() {
        return new Driver(manager);
    }
}
