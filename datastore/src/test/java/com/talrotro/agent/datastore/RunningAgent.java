package com.talrotro.agent.datastore;

import com.talrotro.agent.datastore.utils.DateFormat;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A running agent and the HTTP calls of its REST API. The agent of the unit tests is started once per test JVM, on
 * temporary folders, as its command line starts it.
 */
public final class RunningAgent {

    private static final HttpClient CLIENT = HttpClient.newHttpClient();
    /**
     * The one agent shared by every test class in this JVM, created by the first call to
     * inProcess.
     */
    private static RunningAgent inProcess;

    public final Path root;
    private final String baseUrl;

    /**
     * The agent running on the folders under {@code root}, found through the port in its config folder.
     */
    public RunningAgent(Path root) throws IOException {
        this.root = root;
        // The port is read once, here, so the agent must already have written
        // datastoreagentserver.json. Requests only go to the loopback address.
        this.baseUrl = "http://127.0.0.1:" + port(root.resolve("config"));
    }

    /**
     * Synchronized so that test classes initialised at the same time start a single agent, not one
     * each.
     */
    public static synchronized RunningAgent inProcess() {
        if (inProcess == null) {
            try {
                Path root = Files.createTempDirectory("datastore-agent");
                Files.createDirectories(root.resolve("config"));
                // The port is read right after main returns, so main must have written the server
                // file before returning.
                DataStoreAgentApplication.main(arguments(root));
                inProcess = new RunningAgent(root);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return inProcess;
    }

    public static String[] arguments(Path root) {
        return new String[]{"-i", root.resolve("index").toString(), "-c", root.resolve("config").toString(),
                "-l", root.resolve("logs").toString(), "-r", root.resolve("run").toString()};
    }

    /**
     * Reads the port that the agent wrote to its config folder, as a caller does.
     */
    private static int port(Path configFolder) throws IOException {
        // No whitespace is allowed around the colon, and the first "port" in the file wins.
        Matcher matcher = Pattern.compile("\"port\":(\\d+)")
                .matcher(Files.readString(configFolder.resolve("datastoreagentserver.json")));
        if (!matcher.find()) {
            throw new IllegalStateException("no port in datastoreagentserver.json");
        }
        return Integer.parseInt(matcher.group(1));
    }

    public HttpResponse<String> get(String path) throws Exception {
        return send(HttpRequest.newBuilder(URI.create(baseUrl + path)).GET());
    }

    public HttpResponse<String> post(String path, String session, String body) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(baseUrl + path))
                .POST(HttpRequest.BodyPublishers.ofString(body));
        // A null session sends no Session header, which lets tests check how the agent answers a
        // missing header.
        if (session != null) {
            request.header("Session", session);
        }
        return send(request);
    }

    /**
     * Starts an indexing session and answers its id.
     */
    public String startSession(String account, long scanDate, String index, String fields) throws Exception {
        HttpResponse<String> response = post("/index/" + account + "/" + scanDate + "/" + index, null, fields);
        // Throws NoSuchElementException when the agent answers without a Session header, for
        // example when it refuses the session.
        return response.headers().firstValue("Session").orElseThrow();
    }

    /**
     * Indexes the entries, given as a JSON array, in one session and commits it.
     */
    public void indexAndCommit(String account, long scanDate, String index, String fields, String entries)
            throws Exception {
        String session = startSession(account, scanDate, index, fields);
        // The JSON array is wrapped as {"entries": ...}, and any status other than 200 fails.
        if (post("/index", session, "{\"entries\":" + entries + "}").statusCode() != 200) {
            throw new IllegalStateException("entries not indexed");
        }
        post("/index/commit", session, "");
    }

    /**
     * The scan id, and folder name, that the agent gives a scan date.
     */
    public static String scanId(long scanDate) {
        // Tests use this to build scan folders and search URLs the same way the agent names them.
        return DateFormat.compactString(Instant.ofEpochMilli(scanDate));
    }

    public Path scanFolder(String account, long scanDate) {
        return root.resolve("index").resolve(account).resolve(scanId(scanDate));
    }

    /**
     * Waits for the agent's cleanup, which runs in the background, to remove the folder.
     */
    public static void awaitGone(Path folder) throws InterruptedException {
        // Polls at most 100 times, 100 ms apart, so it gives up after about 10 seconds.
        for (int i = 0; i < 100 && Files.exists(folder); i++) {
            Thread.sleep(100);
        }
        if (Files.exists(folder)) {
            throw new AssertionError(folder + " was not cleaned up");
        }
    }

    private static HttpResponse<String> send(HttpRequest.Builder request) throws Exception {
        return CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }
}
