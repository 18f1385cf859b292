package com.talrotro.agent.datastore.index;

import com.talrotro.agent.datastore.AgentApplicationContext;
import com.talrotro.agent.datastore.config.DatabaseConfig;
import com.talrotro.agent.datastore.database.analyzers.AnalyzerController;
import com.talrotro.agent.datastore.database.analyzers.AnalyzerControllerFactory;
import com.talrotro.agent.datastore.index.models.IndexField;
import com.talrotro.agent.datastore.index.models.IndexFields;
import com.talrotro.agent.datastore.index.models.analyzer.AnalyzerInfo;
import com.talrotro.agent.datastore.services.MetaInfoService;
import com.talrotro.agent.datastore.utils.DateFormat;
import com.talrotro.agent.datastore.utils.IndexPathUtils;
import com.talrotro.agent.datastore.web.ServerException;

import java.io.IOException;
import java.nio.file.Path;
import java.time.Instant;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.BiFunction;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexableField;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Cache index writers to be used to write entries to the index from one request to the next.
 */
public class IndexSessionCache {

    private final Logger LOGGER = LoggerFactory.getLogger(IndexSessionCache.class);

    /**
     * Static, so every instance shares one map of session id to manager. HashMap is not
     * thread-safe, so every access here synchronizes on this map.
     */
    private static final Map<String, IndexSessionManager> sessionCache = new HashMap<>();

    private final MetaInfoService metaInfoService;
    private final AnalyzerControllerFactory analyzerControllerFactory;

    public IndexSessionCache(MetaInfoService metaInfoService, AnalyzerControllerFactory analyzerControllerFactory) {
        this.metaInfoService = metaInfoService;
        this.analyzerControllerFactory = analyzerControllerFactory;
    }

    /**
     * Creates a new index session based on the given {@code indexFields}. Index fields written by a session will use
     * which ever analyzer was provided in the request.
     *
     * @param fields       The fields and configuration to use to write new entries in the session.
     * @param accountGuid  The account containing the index
     * @param scanDate     The date representing which snapshot to index to
     * @param indexName    The name of the index to add entries to.
     * @return The session id of the newly started index write session.
     */
    public String addSession(IndexFields fields, String accountGuid, long scanDate, String indexName) {
        // The lock is held while the writer is opened and the meta info is written, so no cleanup
        // or lookup sees a half-built session.
        synchronized (sessionCache) {
            try {
                String sessionId = UUID.randomUUID().toString();

                Path indexPath = IndexPathUtils.indexPath(accountGuid,
                        DateFormat.compactString(Instant.ofEpochMilli(scanDate)), indexName);
                AnalyzerController analyzer = analyzerControllerFactory.create();

                IndexWriter indexWriter = DatabaseConfig.getInstance().getWriterInstance(indexPath, analyzer);
                Map<String, BiFunction<String, Object, Stream<IndexableField>>> indexValueFunctionMap = getIndexFieldMapFunctions(fields, indexPath, analyzer);
                IndexSessionService indexSessionService = new IndexSessionService(indexWriter, indexValueFunctionMap);
                IndexSessionManager indexSessionManager = new IndexSessionManager(indexSessionService, indexPath,
                        metaInfoService, sessionId, analyzer);

                // The session is cached before start() marks the index as WRITING with this
                // session id.
                sessionCache.put(sessionId, indexSessionManager);
                indexSessionManager.start();
                return sessionId;
            } catch (IOException ex) {
                LOGGER.error("Unable to create a index writer session", ex);
                // The IOException is only logged; nothing was cached because the put comes after
                // the writer was opened.
                throw new ServerException();
            }
        }
    }

    /**
     * Modify index session with new or updated entries.
     *
     * @param fields    Index fields used in this request.
     * @param sessionId used to identify index session cached.
     * @throws SessionNotFoundException if session was not registered or expired.
     */
    public void modifySession(IndexFields fields, String sessionId) throws SessionNotFoundException {
        synchronized (sessionCache) {
            // Sessions that expired and were removed by cleanupSessions also end up here.
            if (!sessionCache.containsKey(sessionId)) {
                throw new SessionNotFoundException();
            }

            IndexSessionManager indexSessionManager = sessionCache.get(sessionId);
            Path indexPath = indexSessionManager.getIndexPath();
            AnalyzerController analyzer = indexSessionManager.getAnalyzer();

            Map<String, BiFunction<String, Object, Stream<IndexableField>>> indexValueFunctionMap = getIndexFieldMapFunctions(fields, indexPath, analyzer);

            // Services and managers are replaced, not mutated. Only the new map entry makes the
            // new field functions visible to later getSessionService calls.
            IndexSessionService indexSessionService = indexSessionManager.getIndexSessionService().update(indexValueFunctionMap);
            // The new manager's idle timer starts at now, so modifying a session also keeps it
            // from expiring.
            IndexSessionManager newIndexSessionManager = indexSessionManager.update(indexSessionService);

            sessionCache.put(sessionId, newIndexSessionManager);
        }
    }

    private Map<String, BiFunction<String, Object, Stream<IndexableField>>> getIndexFieldMapFunctions(IndexFields fields,
                                                                                                      Path indexPath,
                                                                                                      AnalyzerController analyzer) {
        // The stored index format is updated before the writer functions are built. setAnalyzers
        // changes the same controller the session's writer was opened with.
        metaInfoService.updateIndexFormat(fields, indexPath);
        // Fields without an analyzer are left out of the map. Duplicate field names make toMap
        // throw IllegalStateException.
        Map<String, AnalyzerInfo> analyzerMap = fields.getEntries().stream()
                .filter(e -> e.getAnalyzer().isPresent())
                .collect(Collectors.toMap(
                        IndexField::getName,
                        e -> e.getAnalyzer().get()
                ));
        analyzer.setAnalyzers(analyzerMap);

        // One value function per field name. Duplicate names throw here too.
        return fields.getEntries()
                .stream()
                .collect(Collectors.toMap(IndexField::getName, IndexEntryFunctionFactory::generate));
    }

    /**
     * Retrieves an index session cached by {@link #addSession(IndexFields, String, long, String)}
     *
     * @param sessionId is used to identify the session
     * @return The corresponding session service if it exists, otherwise empty.
     */
    public Optional<IndexSessionService> getSessionService(String sessionId) {
        synchronized (sessionCache) {
            Optional<IndexSessionManager> indexSessionManager = Optional.ofNullable(sessionCache.get(sessionId));
            // Any lookup counts as use and resets the idle timer.
            indexSessionManager.ifPresent(IndexSessionManager::touch);

            return indexSessionManager.map(IndexSessionManager::getIndexSessionService);
        }
    }

    /**
     * Closes the index writer session corresponding with the associated session id.
     *
     * @param sessionId used to identify the session being closed
     * @param commit    If true, the index will be committed and wil no longer be writable.
     */
    public void cleanupSession(String sessionId, boolean commit) {
        synchronized (sessionCache) {
            LOGGER.debug("Cleaning up writer with session ({})", sessionId);

            // An unknown or already removed id does nothing.
            Optional.ofNullable(sessionCache.get(sessionId))
                    .ifPresent(manager -> closeManager(manager, sessionId, commit));
        }

        // Queued outside the lock. With force false the scheduler does not wait for the cleanup to
        // finish.
        AgentApplicationContext.cleanupScheduler().queue(false);
    }

    /**
     * Closes detected expired, or all sessions if forced.
     *
     * @param force If true, all sessions will be closed
     */
    public void cleanupSessions(boolean force) {
        synchronized (sessionCache) {
            // shouldCloseManager closes the session as a side effect, so removal and close happen
            // in one pass. Sessions closed here are never committed.
            sessionCache.entrySet().removeIf(entry -> shouldCloseManager(force, entry));
        }

        // With force true this call blocks for up to 60 seconds while cleanup runs.
        AgentApplicationContext.cleanupScheduler().queue(force);
    }

    /**
     * Mark the session being used to prevent it from timing out.
     *
     * @param sessionId used to identify session being touched.
     */
    public void touchSession(String sessionId) {
        synchronized (sessionCache) {
            Optional<IndexSessionManager> indexSessionManager = Optional.ofNullable(sessionCache.get(sessionId));
            indexSessionManager.ifPresent(IndexSessionManager::touch);
        }
    }

    /**
     * Runs the action while no session starts, commits or closes, so that it finds each index's meta info and session
     * in the same state.
     *
     * @param action the action to run
     */
    public void whileSessionsHeld(Runnable action) {
        // The same lock guards every session change. The action should be short, because all
        // session calls wait for it.
        synchronized (sessionCache) {
            action.run();
        }
    }

    /**
     * Closes without committing before returning true, so a session is never removed while still
     * open.
     */
    private boolean shouldCloseManager(boolean force, Map.Entry<String, IndexSessionManager> entry) {
        IndexSessionManager manager = entry.getValue();
        if (force || manager.isExpired()) {
            manager.close(false);
            return true;
        }

        return false;
    }

    private void closeManager(IndexSessionManager indexSessionManager, String sessionId, boolean commit) {
        // Removed before closing, so a failed commit that throws ServerException still drops the
        // session from the cache.
        sessionCache.remove(sessionId);
        indexSessionManager.close(commit);
    }

    /**
     * Thrown when a session was not found.
     */
    public static class SessionNotFoundException extends Exception {
    }
}
