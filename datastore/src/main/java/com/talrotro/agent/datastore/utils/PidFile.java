/*
 * Records this process's id in a pid file under a given run directory and reads it back, getting
 * the id from the operating system through JNA. writePidFile stores the number as ASCII text and
 * registers a shutdown hook that deletes the file when the JVM exits. readPidFile returns that
 * number, or -1 when the file is absent or unreadable.
 */
package com.talrotro.agent.datastore.utils;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Platform;
import com.sun.jna.platform.win32.Kernel32;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class PidFile {

    private static final String PID_FILE = "datastoreagent.pid";

    private PidFile() {
    }

    public static int readPidFile(String runPath) {
        var pidFilePath = Paths.get(runPath).resolve(PID_FILE).toAbsolutePath();
        if (Files.exists(pidFilePath)) {
            try {
                // The whole file content is parsed, so surrounding whitespace or a newline makes
                // parseInt fail and the method return -1.
                String pidFileContents = new String(Files.readAllBytes(pidFilePath));
                return Integer.parseInt(pidFileContents);
            } catch (IOException | NumberFormatException e) {
                System.err.println("Unable to read pid file: " + e.getMessage());
            }
        }
        return -1;
    }


    public static void writePidFile(String runPath) {
        var pidFilePath = Paths.get(runPath).resolve(PID_FILE).toAbsolutePath();
        String errorMsg = "Cannot get pid. " + pidFilePath + " not written";
        try {
            int pid = getPid();
            // errorMsg changes only after getPid succeeds, so the catch reports which step failed.
            errorMsg = "Cannot write pid file " + pidFilePath;
            Files.createDirectories(pidFilePath.getParent());
            Files.write(pidFilePath, Integer.toString(pid).getBytes(StandardCharsets.US_ASCII));

            Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                try {
                    Files.deleteIfExists(pidFilePath);
                } catch (IOException ex) {
                    System.err.println("Cannot remove pid file " + pidFilePath);
                    ex.printStackTrace(System.err);
                }
            }));
        } catch (Exception ex) {
            System.err.println(errorMsg);
            ex.printStackTrace(System.err);

            // Don't leave a stale pid file behind
            try {
                // Runs after any failure, including one before the file was written;
                // deleteIfExists makes that case harmless.
                Files.deleteIfExists(pidFilePath);
            } catch (Exception ex2) {
                System.err.println("Cannot remove stale pid file " + pidFilePath);
                ex2.printStackTrace(System.err);
            }
        }
    }

    public static int getPid() {
        if (Platform.isWindows()) {
            return Kernel32.INSTANCE.GetCurrentProcessId();
        } else {
            return CLibrary.INSTANCE.getpid();
        }
    }

    private interface CLibrary extends Library {
        /**
         * Loaded only off Windows, where getPid uses it; on Windows INSTANCE stays null and getPid
         * calls Kernel32 instead.
         */
        CLibrary INSTANCE = Platform.isWindows() ? null : Native.load("c", CLibrary.class);

        int getpid();
    }
}
