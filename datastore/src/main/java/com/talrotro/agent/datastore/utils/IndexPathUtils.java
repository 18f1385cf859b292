package com.talrotro.agent.datastore.utils;

import com.talrotro.agent.datastore.config.DatabaseConfig;
import com.talrotro.agent.datastore.services.MetaInfoService;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

public class IndexPathUtils {

    /**
     * The layout is index root, then account, then scan id, then index name.
     */
    public static Path indexPath(String accountGuid, String scanId, String indexName) {
        return Paths
                .get(DatabaseConfig.getIndexPath())
                .resolve(accountGuid)
                .resolve(scanId)
                .resolve(indexName)
                ;
    }

    public static Path scansPath(String accountGuid) {
        return Paths
                .get(DatabaseConfig.getIndexPath())
                .resolve(accountGuid)
                ;
    }

    /**
     * Checks that all scans at the date-scanid level are complete.
     *
     * @param datePath            The date path i.e. the type and date
     * @param metaInfoService     To read states
     * @return true if every scan directory within has meta info whose state is valid
     * @throws RuntimeException I/O errors are caught and rethrown in a runtime ex
     */
    public static boolean scanPathValid(Path datePath, MetaInfoService metaInfoService) throws RuntimeException {
        // Only directories are checked, so an empty or file-only date path counts as valid because
        // allMatch over nothing is true. A directory without meta.json counts as invalid.
        try (Stream<Path> files = Files.list(datePath)) {
            return files
                    .filter(file -> file.toFile().isDirectory())
                    .allMatch(path ->
                            metaInfoService
                                    .getMetaInfo(path)
                                    .map(i -> i.getState().isValid())
                                    .orElse(false)
                    );
        } catch (NoSuchFileException ex) {
            // removed by a cleanup since the scans were listed
            return false;
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
    }

}
