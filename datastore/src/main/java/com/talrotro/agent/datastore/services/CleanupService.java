/*
 * Deletes old scan index folders under the configured index path while keeping the newest
 * committed one of each account. cleanup lists the account folders and handles each one inside
 * indexSessionCache.whileSessionsHeld. For an account, each scan entry is paired with the meta
 * infos read from its subfolders; the newest entry with a valid state is kept, and every other one
 * is deleted once notActive allows it. Read and delete failures are logged and never thrown to the
 * caller.
 */
package com.talrotro.agent.datastore.services;

import com.google.common.base.Preconditions;
import com.talrotro.agent.datastore.config.DatabaseConfig;
import com.talrotro.agent.datastore.index.IndexSessionCache;
import com.talrotro.agent.datastore.index.models.IndexMetaInfo;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CleanupService {

    private static final Logger LOGGER = LoggerFactory.getLogger(CleanupService.class);

    private final MetaInfoService metaInfoService;
    private final IndexSessionCache indexSessionCache;
    private final ActiveQueryService activeQueryService;

    public CleanupService(MetaInfoService metaInfoService, IndexSessionCache indexSessionCache,
            ActiveQueryService activeQueryService) {
        this.metaInfoService = metaInfoService;
        this.indexSessionCache = indexSessionCache;
        this.activeQueryService = activeQueryService;
    }

    public void cleanup(boolean force) {
        Path indexDataPath = Paths.get(DatabaseConfig.getIndexPath());

        // With no index folder yet there is nothing to clean.
        if (!indexDataPath.toFile().exists()) {
            return;
        }
        LOGGER.debug("Cleaning up index folders");

        try (Stream<Path> accountPaths = Files.list(indexDataPath)) {
            accountPaths.filter(path -> path.toFile().isDirectory())
                         .forEach(path -> indexSessionCache.whileSessionsHeld(() -> cleanupAccount(force, path)));

        } catch (IOException ex) {
            LOGGER.error(MessageFormat.format("could not iterate over index directory ''{0}''", indexDataPath.toString()), ex);
        }
    }

    private void cleanupAccount(boolean force, Path path) {
        try (Stream<Path> scanIds = Files.list(path)) {
            List<PathInfo> pathInfos = scanIds.map(this::mapInfo).collect(Collectors.toList());

            // The newest committed scan is the greatest path, by Path's natural ordering, among
            // scans with at least one meta info in a valid state; if none has one, no scan is kept
            // for that reason.
            Optional<Path> latestCommittedIndex = pathInfos
                .stream()
                .filter(info -> info.metaInfos.stream().anyMatch(meta -> meta.getState().isValid()))
                .map(info -> info.path)
                .max(Comparator.naturalOrder());

            // Files directly in the account folder get empty meta infos, so they are deleted too.
            pathInfos.stream()
                       .filter(info -> !latestCommittedIndex(latestCommittedIndex, info))
                       .filter(info -> notActive(force, info))
                       .forEach(info -> deletePath(info.path));

        } catch (IOException ex) {
            LOGGER.error(MessageFormat.format("could not iterate over account index directory ''{0}''", path.toString()), ex);
        }
    }

    /**
     * True with force, with no meta infos, or when the scan is not being read by an active query
     * and no meta info names a session the cache still holds.
     */
    private boolean notActive(boolean force, PathInfo info) {
        return force
                || info.metaInfos.isEmpty()
                || (!(info.metaInfos.stream().anyMatch(meta -> meta.getState() == IndexMetaInfo.State.READING)
                            && (activeQueryService.activeQueries(Preconditions.checkNotNull(info.path.getFileName()).toString())) > 0))
                        && !info.metaInfos.stream()
                .filter(meta -> meta.getSession() != null)
                .anyMatch(meta -> indexSessionCache.getSessionService(meta.getSession()).isPresent());
    }

    private Boolean latestCommittedIndex(Optional<Path> latestCommittedIndex, PathInfo info) {
        return latestCommittedIndex.map(path -> info.path.equals(path))
                                    .orElse(false);
    }

    private void deletePath(Path pathToBeDeleted) {
        try {
            if (pathToBeDeleted.toFile().isFile()) {
                Files.delete(pathToBeDeleted);
            } else {
                // Reverse order lists children before their parents, so each folder is already
                // empty when it is deleted; File.delete returns false instead of throwing.
                Files.walk(pathToBeDeleted)
                        .sorted(Comparator.reverseOrder())
                        .map(Path::toFile)
                        .forEach(File::delete);
            }
        } catch (Exception ex) {
            LOGGER.error(MessageFormat.format("Could not remove ''{0}''", pathToBeDeleted.toString()), ex);
        }
    }

    private PathInfo mapInfo(Path scanIdPath) {
        // A plain file has no index subfolders to read.
        if (scanIdPath.toFile().isFile()) {
            return new PathInfo(scanIdPath, Collections.emptyList());
        }
        try (Stream<Path> indexPath = Files.list(scanIdPath)) {

            List<IndexMetaInfo> metaInfos = indexPath.map(this::getMetaInfo)
                                                        .filter(Optional::isPresent)
                                                        .map(Optional::get)
                                                        .collect(Collectors.toList());

            return new PathInfo(scanIdPath, metaInfos);
        } catch (Exception ex) {
            // A scan that cannot be listed gets empty meta infos, which notActive treats as
            // removable.
            LOGGER.error(ex.getMessage(), ex);
            return new PathInfo(scanIdPath, Collections.emptyList());
        }
    }

    private Optional<IndexMetaInfo> getMetaInfo(Path path) {
        try {
            return metaInfoService.getMetaInfo(path);
        } catch (Exception ex) {
            // A meta file that cannot be read is logged and left out of the scan's meta infos.
            LOGGER.error(ex.getMessage(), ex);
            return Optional.empty();
        }
    }

    private final static class PathInfo {
        private Path path;
        private List<IndexMetaInfo> metaInfos;

        private PathInfo(Path path, List<IndexMetaInfo> metaInfos) {
            this.path = path;
            this.metaInfos = metaInfos;
        }
    }

}
