/*
 * Runs the startup sequence. It configures the web layer from the arguments, blocks until Spark
 * has finished initialising, and then prepares the index database and schedules writer cleanup. An
 * IOException from database setup is rethrown as an InitializationException, which the caller
 * turns into a process exit.
 */
package com.talrotro.agent.datastore.cls;

import com.talrotro.agent.datastore.cli.CommandLineArguments;
import com.talrotro.agent.datastore.cli.InitializationException;
import com.talrotro.agent.datastore.config.DatabaseConfig;
import com.talrotro.agent.datastore.config.WebConfiguration;
import com.talrotro.agent.datastore.scheduler.DatabaseScheduler;

import java.io.IOException;

import spark.Spark;

public class DataStoreAgentLoader {

    private WebConfiguration webConfig = new WebConfiguration();

    public void init(CommandLineArguments arguments){
        initWebConfiguration(arguments);
        // The database is set up only after the embedded server is ready.
        Spark.awaitInitialization();
        setupDatabase(arguments);
    }

    private void setupDatabase(CommandLineArguments commandLineArguments) {
        try {
            DatabaseConfig.init(commandLineArguments.getIndexPath(), commandLineArguments.isUpdate());
            //Init writer cleanup
            DatabaseScheduler scheduler = new DatabaseScheduler();
            scheduler.setupWriterCleanupSchedule();
        } catch (IOException e){
            // The IOException is wrapped so that it carries the INIT_FAILED exit code.
            throw new InitializationException(e);
        }
    }

    private void initWebConfiguration(CommandLineArguments commandLineArguments){
        webConfig.init(commandLineArguments);
    }
}
