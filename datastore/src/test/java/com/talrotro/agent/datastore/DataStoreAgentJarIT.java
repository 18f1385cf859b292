/*
 * Integration tests that launch target/datastore-agent.jar in a separate JVM on a fresh temporary
 * folder tree and talk to it over HTTP through RunningAgent. Each child's combined stdout and
 * stderr goes to its own output file in that tree, and output() concatenates all of them, so
 * assertions see what every launched process printed. The tests check the pid file, the refusal of
 * a second instance, appending across sessions, a stop on request and the usage text for a bad
 * command line.
 */
package com.talrotro.agent.datastore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * Starts the packaged jar as a user does.
 */
public class DataStoreAgentJarIT {

    /**
     * Runs the java executable of the test JVM with a jar path relative to the working directory,
     * so the jar has to be built under target first.
     */
    private static Process start(Path root, String... args) throws IOException {
        List<String> command = new ArrayList<>(Arrays.asList(Paths.get(System.getProperty("java.home"), "bin", "java")
                .toString(), "-jar", Paths.get("target", "datastore-agent.jar").toString()));
        command.addAll(Arrays.asList(args));
        // Merging stderr into stdout and writing to a file means the child never blocks on a full
        // pipe, and its output can still be read after it exits; the nanoTime suffix gives each
        // process its own file.
        return new ProcessBuilder(command).redirectErrorStream(true)
                .redirectOutput(root.resolve("output-" + System.nanoTime() + ".txt").toFile()).start();
    }

    private static String output(Path root) throws IOException {
        StringBuilder output = new StringBuilder();
        // listFiles gives no fixed order, so callers check for containment, or for the start of a
        // single file.
        for (File file : root.toFile().listFiles((folder, name) -> name.startsWith("output-"))) {
            output.append(Files.readString(file.toPath()));
        }
        return output.toString();
    }

    /**
     * Waits, as a caller does, for the address file and then for the agent's health to answer 200: the address is
     * written before the server listens.
     */
    private static RunningAgent awaitHealthy(Path root) throws InterruptedException {
        // 300 tries 100 ms apart give about 30 seconds; the RunningAgent constructor throws until
        // the config file with the port exists, and the GET throws until the port accepts
        // connections.
        for (int i = 0; i < 300; i++) {
            try {
                RunningAgent running = new RunningAgent(root);
                if (running.get("/service/health").statusCode() == 200) {
                    return running;
                }
            } catch (Exception notYetListening) {
                // no address file yet, or the server does not listen yet
            }
            Thread.sleep(100);
        }
        throw new AssertionError("the agent did not answer its health with 200");
    }

    @Test
    public void jarStartsOnceServesAndStopsOnRequest() throws Exception {
        // Only config is created here; the run and logs folders checked below are created by the
        // agent.
        Path root = Files.createTempDirectory("datastore-agent-jar");
        Files.createDirectories(root.resolve("config"));
        String[] arguments = RunningAgent.arguments(root);
        List<String> updating = new ArrayList<>(Arrays.asList(arguments));
        // -u is what lets the two sessions below add up, and -v is what puts the DEBUG lines in
        // the log checked at the end.
        updating.addAll(Arrays.asList("-u", "-v"));
        Process agent = start(root, updating.toArray(new String[0]));
        RunningAgent running = awaitHealthy(root);
        // The pid file holds exactly the pid of the launched JVM with no newline, because the
        // whole file is compared.
        assertEquals(String.valueOf(agent.pid()), Files.readString(root.resolve("run").resolve("datastoreagent.pid")));

        // A second launch on the same run folder must find the first instance and give up.
        Process second = start(root, arguments);
        assertTrue(second.waitFor(30, TimeUnit.SECONDS));
        // 3 is ExitCode.ALREADY_RUNNING.
        assertEquals(3, second.exitValue());
        // output() also holds the first agent's output, so this only shows that some process
        // printed the message.
        assertTrue(output(root).contains("Process already running, exiting"));

        // with -u a second session appends to the index
        String fields = "{\"entries\":[{\"name\":\"size\",\"type\":\"LONG\",\"shouldStore\":true}]}";
        // Both sessions target the same account, a scan date 1,000 ms after the epoch, and the
        // same index.
        running.indexAndCommit("account", 1_000L, "files", fields, "[{\"size\":1}]");
        running.indexAndCommit("account", 1_000L, "files", fields, "[{\"size\":2}]");
        // Sizes 1 and 2 sum to 3 only if the second commit kept the first session's entry.
        assertEquals("{\"results\":{\"sum\":{\"size\":3}}}", running.post(
                "/search/account/" + RunningAgent.scanId(1_000L), null,
                "{\"schemaVersion\":3,\"indexName\":\"files\",\"operations\":{\"sum\":{\"fields\":[\"size\"]}}}")
                .body());

        // 202 means the stop is accepted and carried out afterwards, so the process is awaited
        // below.
        assertEquals(202, running.post("/service/stop", null, "").statusCode());
        assertTrue(agent.waitFor(30, TimeUnit.SECONDS));
        // A requested stop ends with status 0, unlike exit codes 1 to 3.
        assertEquals(0, agent.exitValue());
        // The agent removes its pid file on the way out.
        assertFalse(Files.exists(root.resolve("run").resolve("datastoreagent.pid")));
        assertTrue(Files.readString(root.resolve("logs").resolve("datastoreagent.log")).contains(" DEBUG "));
    }

    @Test
    public void badUsagePrintsTheHelp() throws Exception {
        Path root = Files.createTempDirectory("datastore-agent-jar");
        // There is no -i argument, so the command line is refused before the agent starts.
        Process agent = start(root, "-c", root.toString());

        assertTrue(agent.waitFor(30, TimeUnit.SECONDS));
        // 1 is ExitCode.BAD_USAGE.
        assertEquals(1, agent.exitValue());
        // startsWith holds only because this root has a single output file, whose first text is
        // the usage.
        assertTrue(output(root).startsWith("usage: DataStoreAgentApplication"));
    }
}
