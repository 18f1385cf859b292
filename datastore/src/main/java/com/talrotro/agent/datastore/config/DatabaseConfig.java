/*
 * Holds the index settings recorded once by init and opens Lucene IndexWriters on demand. init
 * creates the index directory and stores the path and the update flag. getWriterInstance refuses
 * to run before that. It uses CREATE_OR_APPEND when updating, and otherwise CREATE, which replaces
 * any existing index in the directory.
 */
package com.talrotro.agent.datastore.config;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;

public class DatabaseConfig {

    /**
     * getInstance alone leaves this false; only init sets it.
     */
    private static boolean initialized = false;

    private static DatabaseConfig instance = null;

    private static String indexPath;

    private boolean update;


    private DatabaseConfig(){

    }

    public static void init(String indexPath, boolean update) throws IOException {
        // Missing parent directories are created too. An IOException is thrown if the path exists
        // as a non-directory.
        Files.createDirectories(Paths.get(indexPath));

        DatabaseConfig config = getInstance();
        DatabaseConfig.indexPath = indexPath;
        config.update = update;
        initialized = true;
    }

    public static DatabaseConfig getInstance(){
        if(null == instance){
            instance = new DatabaseConfig();
        }
        return instance;
    }

    /**
     * The directory comes from the caller's argument, not from the stored index path.
     */
    public IndexWriter getWriterInstance(Path indexPath, Analyzer analyzer) throws IOException {
        if(!initialized){
            throw new NotInitializedException();
        }

        Directory indexDirectory = FSDirectory.open(indexPath);
        IndexWriterConfig iwc = new IndexWriterConfig(analyzer);

        if(update) {
            iwc.setOpenMode(IndexWriterConfig.OpenMode.CREATE_OR_APPEND);
        } else {
            iwc.setOpenMode(IndexWriterConfig.OpenMode.CREATE);
        }

        try {
            return new IndexWriter(indexDirectory, iwc);
        } catch (IOException | RuntimeException ex) {
            // The directory is closed only when the writer cannot be built, so a failed open does
            // not leave it open.
            indexDirectory.close();
            throw ex;
        }
    }

    public boolean isUpdate() {
        return update;
    }

    public static String getIndexPath() {
        return indexPath;
    }
}
