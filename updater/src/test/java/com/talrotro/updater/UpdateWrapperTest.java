/*
 * Runs UpdateWrapper as a child JVM in a temporary installation folder and checks its exit status,
 * its log and what it leaves behind. runWrapper builds the updates folder and jar, starts the
 * wrapper with that folder as working directory and waits for it; each test varies the class path
 * or the folders present.
 */
package com.talrotro.updater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.Test;

public class UpdateWrapperTest {

    /**
     * Absolute, because the child process runs in the installation folder, where a relative
     * target/classes would not resolve.
     */
    private static final String CLASSES = Paths.get("target", "classes").toAbsolutePath().toString();

    /**
     * Runs the wrapper as a user does, from the installation folder, on an update jar in its updates folder; the
     * updater and installer are the first found on the class path.
     */
    private static Process runWrapper(Path installation, String classPath) throws Exception {
        Path updates = Files.createDirectories(installation.resolve("updates"));
        // The jar holds only an empty manifest; the wrapper gets it by the relative path
        // updates/update.jar.
        new JarOutputStream(Files.newOutputStream(updates.resolve("update.jar")), new Manifest()).close();
        Process wrapper = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", classPath,
                UpdateWrapper.class.getName(), Paths.get("updates", "update.jar").toString())
                .directory(installation.toFile()).redirectErrorStream(true)
                .redirectOutput(installation.resolve("output.txt").toFile()).start();
        // Fails the test if the wrapper has not ended within 60 seconds, rather than waiting
        // without a bound.
        assertTrue(wrapper.waitFor(60, TimeUnit.SECONDS));
        return wrapper;
    }

    @Test
    public void wrapperHandsOverToTheUpdaterAndLogsWhatItPrints() throws Exception {
        // The log holds absolute paths, so the expected strings are built from the folder's real
        // path.
        Path installation = Files.createTempDirectory("installation").toRealPath();
        Path logs = Files.createDirectories(installation.resolve("logs"));

        assertEquals(0, runWrapper(installation, CLASSES).exitValue());

        File[] logFiles = logs.toFile().listFiles();
        assertEquals(1, logFiles.length);
        String log = Files.readString(logFiles[0].toPath());
        Path updater = installation.resolve("updates").resolve("updater");
        // The expected command line is the updater, installation, installer and log file, in that
        // order, separated by single spaces.
        assertTrue(log, log.contains("INFO command values: '" + updater + " " + installation + " "
                + installation.resolve("updates").resolve("installer") + " " + logFiles[0].getAbsolutePath() + "'"));
        assertTrue(log, log.contains("INFO process output: updater: installer: recorded the update in "));
        assertTrue(log, log.contains("INFO process output: updater: installer exited with status 0"));
        assertTrue(Files.readString(installation.resolve("update-applied.txt"))
                .startsWith("update applied to " + installation + " at "));
        assertTrue(Files.isExecutable(updater));
    }

    @Test
    public void wrapperLeavesASilentUpdaterRunningAfterFiveSeconds() throws Exception {
        Path installation = Files.createTempDirectory("installation");
        Files.createDirectories(installation.resolve("logs"));
        Path silentUpdater = Files.createDirectories(installation.resolve("silent"));
        // The script sleeps 90 seconds, longer than runWrapper's 60-second wait, so a finished
        // wrapper proves it did not wait for the updater to end.
        Files.writeString(silentUpdater.resolve("updater"), "#!/bin/sh\nsleep 90\n");

        // silent comes first on the class path, so its updater is found before the one under
        // target/classes.
        assertEquals(0, runWrapper(installation, silentUpdater + File.pathSeparator + CLASSES).exitValue());
    }

    @Test
    public void wrapperNeedsALogFolder() throws Exception {
        Path installation = Files.createTempDirectory("installation");

        // Without a logs folder the wrapper exits non-zero; its message reaches output.txt because
        // error output is merged into it.
        assertNotEquals(0, runWrapper(installation, CLASSES).exitValue());
        assertTrue(Files.readString(installation.resolve("output.txt")).contains("could not find log dir"));
    }
}
