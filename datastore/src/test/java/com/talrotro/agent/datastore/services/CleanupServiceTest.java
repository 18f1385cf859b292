/*
 * Checks, through one in-process agent, which scan folders an account keeps and which scan
 * /search/latest reports as sessions are started, committed and invalidated. The tests drive the
 * agent only through its HTTP endpoints and its scan folders on disk.
 */
package com.talrotro.agent.datastore.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.talrotro.agent.datastore.RunningAgent;

import java.nio.file.Files;

import org.junit.Test;

public class CleanupServiceTest {

    /**
     * Both tests share this agent, so each uses its own account, cleaning or latest, to keep their
     * scans apart.
     */
    private static final RunningAgent AGENT = RunningAgent.inProcess();

    private static final String FIELDS = "{\"entries\":[{\"name\":\"name\",\"type\":\"KEYWORD\",\"shouldStore\":true}]}";
    private static final String ENTRIES = "[{\"name\":\"a.txt\"}]";

    @Test
    public void accountKeepsItsLatestCommittedScanAndTheScansInUse() throws Exception {
        // This session stays open with the highest scan key, 3_000, while two lower-keyed scans
        // are committed.
        String writing = AGENT.startSession("cleaning", 3_000L, "files", FIELDS);
        AGENT.indexAndCommit("cleaning", 1_000L, "files", FIELDS, ENTRIES);
        AGENT.indexAndCommit("cleaning", 2_000L, "files", FIELDS, ENTRIES);

        // Committing 2_000 makes 1_000 removable, but the open session keeps 3_000 even with
        // nothing committed in it.
        RunningAgent.awaitGone(AGENT.scanFolder("cleaning", 1_000L));
        assertTrue(Files.isDirectory(AGENT.scanFolder("cleaning", 2_000L)));
        assertTrue(Files.isDirectory(AGENT.scanFolder("cleaning", 3_000L)));
        // Invalidating the session releases 3_000, and 2_000 stays as the latest committed scan.
        AGENT.post("/index/invalidate", writing, "");
        RunningAgent.awaitGone(AGENT.scanFolder("cleaning", 3_000L));
        assertTrue(Files.isDirectory(AGENT.scanFolder("cleaning", 2_000L)));
    }

    @Test
    public void latestIsTheNewestScanWhoseIndexesAreValid() throws Exception {
        String writing = AGENT.startSession("latest", 5_000L, "files", FIELDS);
        // Only an uncommitted session exists, so the account has no latest scan yet.
        assertEquals(404, AGENT.get("/search/latest/latest").statusCode());

        AGENT.indexAndCommit("latest", 4_000L, "files", FIELDS, ENTRIES);
        // 4_000 is below the open 5_000 but is the only committed scan, so it is reported.
        assertEquals(RunningAgent.scanId(4_000L), AGENT.get("/search/latest/latest").body());

        AGENT.post("/index", writing, "{\"entries\":" + ENTRIES + "}");
        AGENT.post("/index/commit", writing, "");
        assertEquals(RunningAgent.scanId(5_000L), AGENT.get("/search/latest/latest").body());
    }
}
