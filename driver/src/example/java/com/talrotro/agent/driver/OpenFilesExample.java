package com.talrotro.agent.driver;

/**
 * EXAMPLE: lists the open files through AgentDriverFactory, Driver, DriverManager and ServiceManagerService, on the
 * stand-in for Windows and the rsadrv driver (stubs/driver), and prints them.
 *
 * <p>Argument: the library path holding x64/rsadrv.sys and x86/rsadrv.sys (default stubs/driver/lib).
 */
public class OpenFilesExample {

    public static void main(String[] args) throws AgentDriverException {
        // Relative to the working directory. The folder must hold x64 and x86 subfolders.
        String libraryPath = args.length > 0 ? args[0] : "stubs/driver/lib";
        AgentDriver driver = new WindowsStandIn().agentDriverFactory(libraryPath).create();
        // Each open file is printed on its own line with its toString.
        driver.getOpenFiles().forEach(System.out::println);
    }
}
