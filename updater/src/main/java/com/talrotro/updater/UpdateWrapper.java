/*
 * Extracts two classpath resources, an updater executable and an installer, into the directory
 * that holds a given JAR, marks the updater executable and starts it as a separate process. The
 * updater receives the JVM working directory as the installation path, along with the installer
 * path and the log file path. On macOS, before the launch, it sets permissions on every file named
 * jspawnhelper under the installation's a5jre tree. A single logger is created when the class
 * loads, and every step appends timestamped lines through it. After the process starts, its output
 * is copied into the log for up to about five seconds before the process reference is returned.
 */
package com.talrotro.updater;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.nio.file.FileVisitResult;
import java.nio.file.FileVisitor;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.PosixFilePermission;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.jar.JarFile;

import static java.lang.String.format;
import static java.lang.System.currentTimeMillis;
import static java.lang.System.getProperties;
import static java.nio.file.FileVisitResult.CONTINUE;
import static java.nio.file.Files.exists;
import static java.nio.file.Files.isDirectory;
import static java.nio.file.Files.newOutputStream;
import static java.nio.file.Files.setPosixFilePermissions;
import static java.nio.file.Files.walkFileTree;
import static java.nio.file.StandardOpenOption.APPEND;
import static java.nio.file.StandardOpenOption.CREATE;
import static java.nio.file.StandardOpenOption.CREATE_NEW;
import static java.nio.file.StandardOpenOption.WRITE;
import static java.nio.file.attribute.PosixFilePermissions.fromString;
import static java.util.Optional.ofNullable;

public class UpdateWrapper {

    /**
     * The logger is built during class initialization, and its constructor throws if the log
     * directory is absent, so in that case the class cannot load at all.
     */
    private static final Logger LOGGER = new Logger();

    private static final String updaterName = "updater";
    private static final String installerName = "installer";

    /**
     * Entry point
     *
     * @param args program arguments - for all intents and purposes the only one
     *             that should be considered is the first one, which should be the
     *             JAR file to extract the updater from.
     * @throws Exception - any exception thrown unhandled
     */
    public static void main(String args[]) throws Exception {
        // Only the first argument is read, so running with no arguments throws
        // ArrayIndexOutOfBoundsException; the service argument is passed as null because
        // beforeUpdate never reads it.
        String jarPath = args[0];
        new UpdateWrapper().beforeUpdate(null, new JarFile(jarPath));
        LOGGER.info("wrapper exiting");
    }

    /**
     * Hands over control to the updater {@link Process}.  Returns a reference
     * to the updater process once some output lines have been read.
     *
     * @param service    - the calling service, not used here
     * @param updaterJar - the JAR file, which should contain the updater and installer
     * @return a reference to the updater process
     * @throws Exception any unexpected exception
     */
    public Process beforeUpdate(Object service, JarFile updaterJar) throws Exception {
        try {
            LOGGER.info("started update wrapper");
            Path jarPath = Paths.get(updaterJar.getName());
            // The JAR's parent directory serves as both the extraction target and the child's
            // working directory; a bare file name has no parent, so getParent returns null and the
            // IllegalArgumentException is thrown.
            Path updatesPath = ofNullable(jarPath.getParent())
                    .orElseThrow(() -> new IllegalArgumentException("temp directory is absent"))
                    .toAbsolutePath();
            // extractFile opens its target with CREATE_NEW, so an updater or installer already
            // present in this directory makes extraction throw FileAlreadyExistsException.
            Path updaterPath = extractFile(updaterName, updatesPath);
            Path installerPath = extractFile(installerName, updatesPath);
            LOGGER.info("make update executable");
            // The updater path is run directly as the command, so without the executable bit the
            // process could not start; setExecutable reports failure by returning false rather
            // than throwing.
            boolean isExecutable = updaterPath.toFile().setExecutable(true);
            if (!isExecutable) {
                throw new IllegalStateException("could not set executable bit on updater");
            }
            // user.dir is the JVM's current working directory, and it is taken as the installation
            // location here and in applyJreFix.
            String installationPath = ofNullable(System.getProperty("user.dir"))
                                        .orElseThrow(() -> new IllegalStateException("could not determine installation location from 'user.dir'"));
            applyJreFix(installationPath);
            LOGGER.info("invoking updater");
            // Argument order is updater executable, installation directory, installer path and log
            // file path, which gives the child the same log file this class appends to.
            String[] command = new String[] {
                updaterPath
                    .toAbsolutePath()
                    .toString(),
                installationPath,
                installerPath
                    .toAbsolutePath()
                    .toString(),
                LOGGER
                    .getLogFilePath()
                    .toAbsolutePath()
                    .toString()
            };
            LOGGER.info(format("command values: '%s'", String.join(" ", command)));
            ProcessBuilder processBuilder = new ProcessBuilder(command);
            // Stderr is merged into stdout so that the single reader below sees both streams.
            Process process = processBuilder
                    .directory(updatesPath.toFile())
                    .redirectErrorStream(true)
                    .start();
            LOGGER.info("updater invoked");
            BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
            final long startTime = currentTimeMillis();
            String line;
            // wait for output no longer than five seconds: readLine blocks while the updater prints nothing
            while ((currentTimeMillis() - startTime) < 5000 && (in.ready() || process.isAlive())) {
                // When nothing is buffered the loop sleeps 100 ms, so the deadline is checked
                // about ten times a second; an updater that prints a line and exits after one
                // second ends the loop soon after, while a silent running one returns after
                // roughly five seconds, still alive.
                if (!in.ready()) {
                    Thread.sleep(100);
                } else if ((line = in.readLine()) != null) {
                    LOGGER.info("process output: " + line);
                }
            }
            return process;
        } catch (Exception e) {
            // Every failure is logged with its stack trace and then rethrown unchanged.
            LOGGER.error("could not invoke updater", e);
            throw e;
        }
    }

    /**
     * Acts only when os.name contains "mac" in any case; a missing a5jre directory and any
     * permission error are logged but not thrown, so the update still proceeds.
     */
    private void applyJreFix(String installationPath) {
        String os = getProperties().getProperty("os.name").toLowerCase();
        if (os.contains("mac")) {
            LOGGER.info("applying JRE fix");
            Path a5jrePath = new File(installationPath)
                .toPath()
                .resolve("a5jre");
            if (!exists(a5jrePath)) {
                LOGGER.error("could not find 'a5jre'");
                return;
            }
            final String EXECUTABLE_NAME = "jspawnhelper";
            // rwxr-xr-x gives the owner read, write and execute, and gives group and others read
            // and execute.
            final Set<PosixFilePermission> PERMISSIONS = fromString("rwxr-xr-x");
            LOGGER.info("locating jspawnhelper");
            try {
                // Every callback returns CONTINUE, so unreadable entries are skipped and every
                // matching file in the tree is updated, not just the first.
                walkFileTree(a5jrePath, new FileVisitor<Path>() {

                    @Override public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) {
                        return CONTINUE;
                    }

                    @Override public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                        Path fileName = file.getFileName();
                        // The name comparison ignores case; an IOException from
                        // setPosixFilePermissions ends the walk and reaches the catch below.
                        if (fileName != null && fileName.toString()
                            .equalsIgnoreCase(EXECUTABLE_NAME)) {
                            LOGGER.info("found 'jspawnhelper' at: " + file.toAbsolutePath());
                            setPosixFilePermissions(file, PERMISSIONS);
                            LOGGER.info("permissions updated");
                        }
                        return CONTINUE;
                    }

                    @Override public FileVisitResult visitFileFailed(Path file, IOException exc) {
                        return CONTINUE;
                    }

                    @Override public FileVisitResult postVisitDirectory(Path dir, IOException exc) {
                        return CONTINUE;
                    }
                });
            } catch (Exception e) {
                LOGGER.error("could not update permissions", e);
            }
        }
    }

    /**
     * Helper that 'extracts' the given file from resources
     */
    private Path extractFile(final String fileName, final Path targetPath) throws IOException {
        // Copies the resource at the classpath root with this name to targetPath/fileName in 8 KiB
        // chunks and returns that path.
        LOGGER.info("extracting " + fileName);
        Path filePath = targetPath
            .resolve(fileName);
        try (
            final InputStream source = UpdateWrapper.class
                .getResourceAsStream("/" + fileName);
            final OutputStream target = newOutputStream(filePath, CREATE_NEW)
        ) {
            if (null == source) {
                String message = "could not find " + fileName;
                LOGGER.error(message);
                throw new IllegalStateException(message);
            }
            int len;
            final byte[] buf = new byte[8 * 1024];
            // read blocks until at least one byte is available, so the loop ends only when it
            // returns -1 at end of stream.
            while ((len = source.read(buf, 0, buf.length)) > 0) {
                target.write(buf, 0, len);
            }
        }
        return filePath;
    }

    /**
     * A very basic logger implementation, which basically just prints the given
     * message to a 'log file'.
     */
    private static class Logger {

        /**
         * Fourteen digits running from year to second give log file names that sort by their start
         * time.
         */
        private static final DateFormat LOG_FILE_NAME = new SimpleDateFormat("yyyyMMddHHmmss");
        private static final DateFormat TIME_FORMAT = new SimpleDateFormat("HH:mm:ss.SSS");

        private static final String INFO = "INFO";
        private static final String ERROR = "ERROR";

        private final Path logFilePath;

        Logger() {
            // Lookup order is log.dir in a5backup.properties, then default.log.dir in
            // setup.properties, then "logs"; relative paths resolve against the working directory.
            Path logLocation = Paths.get(
                getProperty(Paths.get("a5backup.properties"), "log.dir")
                    .orElse(
                        getProperty(Paths.get("setup.properties")
                        , "default.log.dir")
                            .orElse("logs")
                    )
            );
            // The directory is never created here, so it must already exist.
            if (!exists(logLocation) || !isDirectory(logLocation)) {
                throw new IllegalStateException(
                    format("could not find log dir at '%s'"
                        , logLocation.toAbsolutePath()
                            .toString()
                    )
                );
            }
            this.logFilePath = logLocation
                .resolve("Update" + LOG_FILE_NAME.format(new Date()) + ".log");
        }

        public Path getLogFilePath() {
            return logFilePath;
        }

        /**
         * A missing file, a missing key or a read error all give an empty result, which lets the
         * caller fall back to the next source.
         */
        private static Optional<String> getProperty(Path propertyFile, String key) {
            if (exists(propertyFile)) {
                try (Reader reader = Files.newBufferedReader(propertyFile)) {
                    Properties properties = new Properties();
                    properties.load(reader);
                    return (properties.containsKey(key)
                        ? Optional.of(properties.getProperty(key))
                        : Optional.empty());
                } catch (IOException ex) {}
            }
            return Optional.empty();
        }

        /**
         * The key method for this class - writes a message to the log file.
         */
        private void logMessage(String level, String message) {
            // Produces lines such as "09:15:02.117 INFO extracting updater".
            String formattedMessage = format("%s %s %s"
                , TIME_FORMAT.format(new Date())
                , level
                , message);
            // The file is opened in append mode and closed for each message, and it is created on
            // first use, so no handle stays open while the updater runs.
            try (
                PrintWriter writer = new PrintWriter(
                    newOutputStream(logFilePath, CREATE, WRITE, APPEND)
                )
            ) {
                writer.println(formattedMessage);
            } catch (IOException ex) {
                // A failed write is rethrown unchecked, so a logging failure aborts the operation
                // that tried to log.
                throw new IllegalStateException(
                    format("could not log message '%s'"
                        , formattedMessage)
                    , ex);
            }
        }

        /**
         * Writes the given message to the log file with an 'INFO' tag.
         *
         * @param message message to write
         */
        void info(String message) {
            logMessage(INFO, message);
        }

        /**
         * Writes the given message to the log file with an 'ERROR' tag.
         *
         * @param message message to write
         */
        void error(String message) {
            logMessage(ERROR, message);
        }

        /**
         * Writes the given message and details of the {@link Exception} to the
         * log file with an 'ERROR' tag.
         *
         * @param message message to write
         * @param ex      exception to extract details from
         */
        void error(String message, Exception ex) {
            // Writes the message, the exception's message (printed as "null" if absent) and the
            // full stack trace as one ERROR entry; the catch exists because closing a StringWriter
            // declares IOException.
            try (
                StringWriter stringWriter = new StringWriter();
                PrintWriter printWriter = new PrintWriter(stringWriter)
            ) {
                printWriter.println(ex.getMessage());
                ex.printStackTrace(printWriter);
                error(format("%s: %s"
                    , message
                    , stringWriter.toString()));
            } catch (IOException ioEx) {
                // cannot throw exception
            }
        }
    }
}
