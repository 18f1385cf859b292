/*
 * Drives the indexing session API over HTTP on the in-process agent shared by the test classes of
 * this JVM. A POST to /index/{account}/{scanDate}/{index} with the field definitions opens a
 * session whose id comes back in the Session header, and later calls to /index, /index/modify,
 * /index/keepalive, /index/commit and /index/invalidate name that session in the same header. Each
 * test uses its own account, so their scan folders do not collide on the shared agent. The checks
 * read HTTP statuses and the meta.json and IndexFormat.json files written in the scan's index
 * folder.
 */
package com.talrotro.agent.datastore.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.talrotro.agent.datastore.RunningAgent;

import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.Test;

public class IndexControllerTest {

    /**
     * The agent starts on first use and lives for the whole JVM, so state left by one test stays
     * visible to the others.
     */
    private static final RunningAgent AGENT = RunningAgent.inProcess();

    /**
     * One stored KEYWORD field called name.
     */
    private static final String FIELDS = "{\"entries\":[{\"name\":\"name\",\"type\":\"KEYWORD\",\"shouldStore\":true}]}";

    /**
     * The files index is a subfolder of the scan folder, index/<account>/<scanId>/files.
     */
    private static Path indexFolder(String account, long scanDate) {
        return AGENT.scanFolder(account, scanDate).resolve("files");
    }

    @Test
    public void sessionIndexesModifiesAndCommits() throws Exception {
        // The scan date in the URL is milliseconds since the epoch; the agent turns it into the
        // scan folder name, as RunningAgent.scanId does.
        String session = AGENT.startSession("indexing", 1_600_000_000_000L, "files", FIELDS);
        Path index = indexFolder("indexing", 1_600_000_000_000L);
        // While the session is open, meta.json holds the WRITING state and the session id, in
        // exactly this compact form.
        assertEquals("{\"state\":\"WRITING\",\"session\":\"" + session + "\"}",
                Files.readString(index.resolve("meta.json")));

        assertEquals(200, AGENT.post("/index", session, "{\"entries\":[{\"name\":\"a.txt\"}]}").statusCode());
        // modify adds a LONG field in the middle of the session; without it the size entry below
        // would be refused as an undefined field, as the 'owner' entry is in
        // badIndexingRequestsAreRefused.
        assertEquals(200, AGENT.post("/index/modify", session,
                "{\"entries\":[{\"name\":\"size\",\"type\":\"LONG\",\"shouldStore\":true}]}").statusCode());
        assertEquals(200, AGENT.post("/index", session, "{\"entries\":[{\"size\":12}]}").statusCode());
        assertEquals(200, AGENT.post("/index/keepalive", session, "").statusCode());
        // The commit's status is not checked; the file checks below show its effect.
        AGENT.post("/index/commit", session, "");

        // After the commit the session id is gone from meta.json.
        assertEquals("{\"state\":\"COMMITTED\"}", Files.readString(index.resolve("meta.json")));
        String format = Files.readString(index.resolve("IndexFormat.json"));
        // The format lists both the starting field and the one added by modify; the message
        // argument prints the file on failure.
        assertTrue(format, format.contains("\"name\":{\"type\":\"KEYWORD\"}") && format.contains("\"size\":{\"type\":\"LONG\"}"));
        // A committed session is no longer known, so the answer is 404, as for an unknown id.
        assertEquals(404, AGENT.post("/index", session, "{\"entries\":[]}").statusCode());
    }

    @Test
    public void concurrentRequestsOfOneSessionIndexEveryEntry() throws Exception {
        // path is TEXT and lowercased by its analyzer; size is stored so that it can be summed.
        String session = AGENT.startSession("concurrent", 1_600_000_000_000L, "files", """
                {"entries":[{"name":"path","type":"TEXT","shouldStore":false,"analyzer":{"filters":[{"type":"lower"}]}},
                 {"name":"size","type":"LONG","shouldStore":true}]}""");
        // Each request carries 500 copies of one entry; the Java text \\\\ becomes \\ in the JSON,
        // which is a single backslash in the value.
        String entries = "{\"entries\":[" + String.join(",",
                Collections.nCopies(500, "{\"path\":\"C:\\\\Users\\\\Bob\\\\A.txt\",\"size\":1}")) + "]}";
        Callable<Integer> request = () -> AGENT.post("/index", session, entries).statusCode();
        // Eight identical requests on four threads, so requests of the one session run at the same
        // time.
        ExecutorService threads = Executors.newFixedThreadPool(4);
        try {
            // invokeAll waits for all eight requests, and each must have answered 200.
            for (Future<Integer> status : threads.invokeAll(Collections.nCopies(8, request))) {
                assertEquals(200, (int) status.get());
            }
        } finally {
            threads.shutdown();
        }
        AGENT.post("/index/commit", session, "");

        // The filter value is lowercase while the stored path has capitals, so it matches only
        // through the field's lower filter.
        HttpResponse<String> sum = AGENT.post("/search/concurrent/" + RunningAgent.scanId(1_600_000_000_000L), null,
                "{\"schemaVersion\":3,\"indexName\":\"files\",\"filters\":[{\"match\":{\"field\":\"path\","
                + "\"value\":\"c:\\\\users\\\\bob\\\\a.txt\"}}],\"operations\":{\"sum\":{\"fields\":[\"size\"]}}}");
        // 8 requests × 500 entries × size 1 = 4000, so no entry was lost among the concurrent
        // requests.
        assertEquals("{\"results\":{\"sum\":{\"size\":4000}}}", sum.body());
    }

    @Test
    public void invalidatedSessionIsClosedAndItsScanCleanedUp() throws Exception {
        String session = AGENT.startSession("invalidating", 1_600_000_000_000L, "files", FIELDS);
        // The invalidate status is not checked; its effects are checked below.
        AGENT.post("/index/invalidate", session, "");

        // The invalidated session is closed at once, so the agent answers 404.
        assertEquals(404, AGENT.post("/index", session, "{\"entries\":[]}").statusCode());
        // getParent is the scan folder, which the background cleanup removes entirely, not just
        // the files index.
        RunningAgent.awaitGone(indexFolder("invalidating", 1_600_000_000_000L).getParent());
    }

    @Test
    public void badIndexingRequestsAreRefused() throws Exception {
        String session = AGENT.startSession("refusing", 1_600_000_000_000L, "files", FIELDS);

        // owner is not among the session's fields, so the entry is refused with 400 and this
        // message.
        HttpResponse<String> undefinedField = AGENT.post("/index", session, "{\"entries\":[{\"owner\":\"bob\"}]}");
        assertEquals(400, undefinedField.statusCode());
        assertEquals("{\"message\":\"Could not find defined field for 'owner'\"}", undefinedField.body());

        // A null session leaves the Session header out altogether.
        HttpResponse<String> noSession = AGENT.post("/index", null, "{\"entries\":[]}");
        assertEquals(400, noSession.statusCode());
        assertEquals("{\"message\":\"Invalid request, missing header 'Session'\"}", noSession.body());

        // An unknown session id gives 404 on modify, as on index.
        assertEquals(404, AGENT.post("/index/modify", "no-such-session", FIELDS).statusCode());

        // the index is locked by the open session: a server failure, not a bad request
        HttpResponse<String> locked = AGENT.post("/index/refusing/1600000000000/files", null, FIELDS);
        assertEquals(500, locked.statusCode());
        // Both the status and the exact message are checked, so changing either wording breaks
        // this test.
        assertEquals("{\"message\":\"Could not create Index writer session\"}", locked.body());
        // Invalidating releases the index, so the shared agent does not keep this session open for
        // the rest of the run.
        AGENT.post("/index/invalidate", session, "");
    }
}
