/*
 * Serves searches over per-scan index directories, plus endpoints for the newest scan and the
 * accepted schema range. A search is accepted only when its schema version lies in SchemaVersion's
 * inclusive range; the index path is built from account, scan and index name, and a missing
 * directory gives 404. ActiveQueryService counts in-flight queries per scanId: the first one
 * writes a READING meta-info state and, once the count falls below one, COMMITTED is written back,
 * so overlapping searches on one scan share a single READING period. latestIndex lists an
 * account's scan directories and returns the greatest valid name.
 */
package com.talrotro.agent.datastore.controller;

import com.google.common.base.Preconditions;
import com.talrotro.agent.datastore.AgentApplicationContext;
import com.talrotro.agent.datastore.exceptions.InvalidSearchRequestException;
import com.talrotro.agent.datastore.index.models.IndexMetaInfo;
import com.talrotro.agent.datastore.rest.PathVariable;
import com.talrotro.agent.datastore.rest.RequestBody;
import com.talrotro.agent.datastore.rest.RequestMapping;
import com.talrotro.agent.datastore.rest.RequestMethod;
import com.talrotro.agent.datastore.rest.RestController;
import com.talrotro.agent.datastore.rest.models.ErrorModel;
import com.talrotro.agent.datastore.search.SearchingIndexService;
import com.talrotro.agent.datastore.search.models.SearchRequests;
import com.talrotro.agent.datastore.services.ActiveQueryService;
import com.talrotro.agent.datastore.services.MetaInfoService;
import com.talrotro.agent.datastore.utils.IndexPathUtils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.MessageFormat;
import java.util.Comparator;
import java.util.Optional;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import spark.Response;

@RestController(path = "/search")
public class SearchController {

    /**
     * Inclusive bounds of the accepted request schema versions, also reported unchanged by
     * /versions.
     */
    private static class SchemaVersion {
        static final int min = 2;
        static final int max = 3;
    }

    private final static Logger LOGGER = LoggerFactory.getLogger(SearchController.class);
    private final SearchingIndexService searchingIndexService;
    private final MetaInfoService metaInfoService = AgentApplicationContext.metaInfoService();
    private final ActiveQueryService activeQueryService;

    public SearchController() {
        searchingIndexService = AgentApplicationContext.searchingIndexService();
        activeQueryService = AgentApplicationContext.activeQueryService();
    }

    @RequestMapping(path = "/:accountGuid/:scanId", method = RequestMethod.POST)
    public Object searchIndex(@PathVariable(name = "accountGuid") String accountGuid,
                              @PathVariable(name = "scanId") String scanId, @RequestBody SearchRequests searchRequests,
                              Response response) {
        final int schemaVersion = searchRequests.getSchemaVersion();
        // For example version 1 or 4 skips this block and falls through to the 400 "not supported"
        // reply at the end.
        if (schemaVersion >= SchemaVersion.min && schemaVersion <= SchemaVersion.max) {
            final Path indexPath = IndexPathUtils.indexPath(accountGuid, scanId, searchRequests.getIndexName());
            // Checked before the query is counted, so a 404 never touches the active-query counter
            // or the meta info.
            if (!indexPath.toFile().exists()) {
                response.status(404);
                return null;
            }

            try {
                // A result of 1 means this is the only query now running for the scan, so only it
                // marks the index READING; a second overlapping search gets 2 and skips the write.
                if (activeQueryService.addActiveQuery(scanId) == 1) {
                    metaInfoService.writeMetaInfo(indexPath, new IndexMetaInfo(IndexMetaInfo.State.READING, null));
                }
                // The search result becomes the response body; the finally block still runs after
                // it is computed.
                return searchingIndexService.search(indexPath, searchRequests);
            } catch (InvalidSearchRequestException ex) {
                // A rejected request becomes a 400 whose ErrorModel carries the exception's
                // message; any other failure below becomes a 500 naming the index path instead.
                final String message = MessageFormat.format("Error encountered while searching (''{0}'')", ex.getMessage());
                LOGGER.error(message, ex);
                response.status(400);
                return new ErrorModel(message);
            } catch (Exception ex) {
                final String message = MessageFormat.format("Error encountered while searching in ''{0}''",
                                                            indexPath.toString());
                LOGGER.error(message, ex);
                response.status(500);
                return new ErrorModel(message);
            } finally {
                // Runs after success and after both error paths, decrementing this scan's counter;
                // when it falls below 1 the last query has left and COMMITTED is written.
                if (activeQueryService.removeActiveQuery(scanId) < 1) {
                    metaInfoService.writeMetaInfo(indexPath, new IndexMetaInfo(IndexMetaInfo.State.COMMITTED, null));
                }
            }
        }
        // Reached only for unsupported versions, since every path inside the version block
        // returns.
        response.status(400);
        final String message = MessageFormat.format("Version ''{0}'' not supported", schemaVersion);
        LOGGER.error(message);
        return new ErrorModel(message);
    }

    @RequestMapping(path = "/:accountGuid/latest", method = RequestMethod.GET)
    public String latestIndex(@PathVariable(name = "accountGuid") String accountGuid, Response response) {
        final Path indexesPath = IndexPathUtils.scansPath(accountGuid);
        try (final Stream<Path> files = Files.list(indexesPath)) {
            final Optional<Path> latestIndex = files
                    .filter(path -> IndexPathUtils.scanPathValid(path, metaInfoService))
                    .max(Comparator.naturalOrder());
            if (!latestIndex.isPresent()) {
                response.status(404);
                return null;
            }
            // Only the last path element, the scan directory name, is returned; checkNotNull
            // guards getFileName, which returns null for a root path.
            return Preconditions.checkNotNull(latestIndex.get().getFileName()).toString();
        } catch (IOException ex) {
            // Listing failures, such as a missing account directory, answer 500 with no body.
            LOGGER.error(MessageFormat.format("Could not iterate over account index directory ''{0}''",
                                              indexesPath.toString()), ex);
            response.status(500);
            return null;
        } catch (Exception ex) {
            LOGGER.error("Could not determine latest scanId", ex);
            response.status(500);
            return null;
        }
    }

    @RequestMapping(path = "/versions", method = RequestMethod.GET)
    public SupportedVersionsModel supportedVersions() {
        return new SupportedVersionsModel(SchemaVersion.min, SchemaVersion.max);
    }

    /**
     * Carries the inclusive version bounds as the /versions response body.
     */
    private static class SupportedVersionsModel {
        private final int min;
        private final int max;

        private SupportedVersionsModel(int min, int max) {
            this.min = min;
            this.max = max;
        }
    }

}
