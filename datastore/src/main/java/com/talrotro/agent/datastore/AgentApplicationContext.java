/*
 * Builds the agent's shared services once and hands them out through static accessors. A single
 * Gson and a single AnalyzerControllerFactory are passed to every service here that takes one. The
 * MetaInfoService and ActiveQueryService built here are the same objects held by the index cache,
 * the search service and the cleanup service. Construction follows the dependencies: metadata and
 * analyzers come first, then the index cache and search, and the cleanup chain last because it
 * needs both the cache and the query tracker.
 */
package com.talrotro.agent.datastore;

import com.google.gson.Gson;
import com.talrotro.agent.datastore.database.analyzers.AnalyzerControllerFactory;
import com.talrotro.agent.datastore.database.analyzers.AnalyzerFactory;
import com.talrotro.agent.datastore.index.IndexSessionCache;
import com.talrotro.agent.datastore.scheduler.CleanupScheduler;
import com.talrotro.agent.datastore.search.SearchRequestParser;
import com.talrotro.agent.datastore.search.SearchingIndexService;
import com.talrotro.agent.datastore.services.ActiveQueryService;
import com.talrotro.agent.datastore.services.CleanupService;
import com.talrotro.agent.datastore.services.MetaInfoService;

public class AgentApplicationContext {
    private static final IndexSessionCache indexSessionCache;
    private static final SearchingIndexService searchingIndexService;
    private static final CleanupScheduler cleanupScheduler;
    private static final MetaInfoService metaInfoService;
    private static final ActiveQueryService activeQueryService;

    static {
        // One Gson instance is shared by the metadata, analyzer, parser and search services.
        Gson gson = new Gson();

        activeQueryService = new ActiveQueryService();
        metaInfoService = new MetaInfoService(gson);

        AnalyzerFactory analyzerFactory = new AnalyzerFactory(gson);
        AnalyzerControllerFactory analyzerControllerFactory = new AnalyzerControllerFactory(analyzerFactory);

        indexSessionCache = new IndexSessionCache(metaInfoService, analyzerControllerFactory);

        // The parser shares the analyzer controller factory with the index cache.
        SearchRequestParser searchRequestParser = new SearchRequestParser(gson, analyzerControllerFactory);
        searchingIndexService = new SearchingIndexService(searchRequestParser, metaInfoService, gson);

        // Cleanup is wired to the same cache and query tracker that the accessors return, so it
        // acts on the live instances.
        CleanupService cleanupService = new CleanupService(metaInfoService, indexSessionCache, activeQueryService);
        cleanupScheduler = new CleanupScheduler(cleanupService);
    }

    public static IndexSessionCache indexSessionCache() {
        return indexSessionCache;
    }

    public static SearchingIndexService searchingIndexService() {
        return searchingIndexService;
    }

    public static CleanupScheduler cleanupScheduler() {
        return cleanupScheduler;
    }

    public static MetaInfoService metaInfoService() {
        return metaInfoService;
    }

    public static ActiveQueryService activeQueryService() {
        return activeQueryService;
    }
}
