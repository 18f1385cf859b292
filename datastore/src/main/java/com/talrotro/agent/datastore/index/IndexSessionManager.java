/*
 * Holds the state of one open index write session: its session service, index path, analyzer and
 * last access time. start marks the index as WRITING under the session id, touch pushes back
 * expiry, and close shuts the writer and, when committing, marks the index COMMITTED.
 */
package com.talrotro.agent.datastore.index;

import com.talrotro.agent.datastore.database.analyzers.AnalyzerController;
import com.talrotro.agent.datastore.index.models.IndexMetaInfo;
import com.talrotro.agent.datastore.services.MetaInfoService;
import com.talrotro.agent.datastore.web.ServerException;

import java.io.IOException;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Responsible for session cleanup and relevant actions
 */
class IndexSessionManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(IndexSessionManager.class);
    private static final int WRITER_CACHE_LIFESPAN_MINUTES = 5;

    private final IndexSessionService indexSessionService;
    private final MetaInfoService metaInfoService;

    private final Path indexPath;
    private final String sessionId;
    private final AnalyzerController analyzer;

    /**
     * Last accessed time
     */
    private final AtomicReference<Instant> lastAccessed;

    IndexSessionManager(IndexSessionService indexSessionService, Path indexPath, MetaInfoService metaInfoService,
                        String sessionId, AnalyzerController analyzer) {
        this.indexSessionService = indexSessionService;
        this.indexPath = indexPath;
        this.metaInfoService = metaInfoService;
        this.sessionId = sessionId;
        this.analyzer = analyzer;
        this.lastAccessed = new AtomicReference<>(Instant.now());
    }

    void touch() {
        lastAccessed.set(Instant.now());
    }

    IndexSessionService getIndexSessionService() {
        return indexSessionService;
    }

    boolean isExpired() {
        Instant minutesAgo = Instant.now()
                .minus(Duration.ofMinutes(WRITER_CACHE_LIFESPAN_MINUTES));
        // The check is strictly before: a session touched at time t is still live at exactly t
        // plus five minutes and is expired just after.
        return lastAccessed.get().isBefore(minutesAgo);
    }

    void start() {
        // The session id is recorded with the WRITING state; the COMMITTED state written on close
        // carries none.
        IndexMetaInfo indexMetaInfo = new IndexMetaInfo(IndexMetaInfo.State.WRITING, sessionId);
        metaInfoService.writeMetaInfo(indexPath, indexMetaInfo);
    }

    Path getIndexPath() {
        return indexPath;
    }

    public AnalyzerController getAnalyzer() {
        return analyzer;
    }

    IndexSessionManager update(IndexSessionService newIndexSessionService) {
        // The copy gets a fresh lastAccessed set to now, so updating a session also restarts its
        // expiry timer.
        return new IndexSessionManager(newIndexSessionService, indexPath, metaInfoService, sessionId, analyzer);
    }

    void close(boolean commit) {
        try {
            // The COMMITTED state is written only after the writer closes without error, so a
            // failed close leaves the meta info as it was.
            indexSessionService.close();
            if (commit) {
                IndexMetaInfo indexMetaInfo = new IndexMetaInfo(IndexMetaInfo.State.COMMITTED, null);
                metaInfoService.writeMetaInfo(indexPath, indexMetaInfo);
            }
        } catch (IOException ex) {
            LOGGER.error("Unable to close writer", ex);
            // A failed close without commit is only logged, so expiry cleanup keeps removing the
            // other sessions; with commit, the caller gets a ServerException.
            if (commit) {
                throw new ServerException("Could not commit the index", ex);
            }
        }
    }

}
