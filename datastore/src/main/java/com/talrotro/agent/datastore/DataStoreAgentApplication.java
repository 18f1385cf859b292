/*
 * Entry point for the agent. It parses the command line, claims the PID file, configures logging,
 * and then starts the web server and the index database. A shutdown hook registered before startup
 * stops Spark and then cleans up index sessions through the shared context. An ExitCodeException
 * raised while parsing or during startup is turned into the process exit status through its
 * ExitCode.
 */
package com.talrotro.agent.datastore;

import com.talrotro.agent.datastore.cli.BadUsageException;
import com.talrotro.agent.datastore.cli.CommandLineArguments;
import com.talrotro.agent.datastore.cli.CommandLineParser;
import com.talrotro.agent.datastore.cli.ExitCode;
import com.talrotro.agent.datastore.cls.DataStoreAgentLoader;
import com.talrotro.agent.datastore.config.ApplicationState;
import com.talrotro.agent.datastore.config.LogConfig;
import com.talrotro.agent.datastore.scheduler.ShutdownScheduler;
import com.talrotro.agent.datastore.utils.PidFile;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import spark.Spark;

public class DataStoreAgentApplication {

    private Logger logger = LoggerFactory.getLogger(DataStoreAgentApplication.class);

    public static void main(String[] args) {
        CommandLineParser commandLineParser = new CommandLineParser();
        // This stays null only when parsing throws, and then System.exit ends the process before
        // the value is used.
        CommandLineArguments commandLineArguments = null;

        try {
            commandLineArguments = commandLineParser.parseCommandLine(args);
        } catch (BadUsageException ex) {
            // A BadUsageException built with no message carries none, so only the help text is
            // printed.
            if (null != ex.getMessage()) {
                System.err.println(ex.getMessage());
            }

            commandLineParser.printHelp();
            System.exit(ex.getExitCode());
        }

        // The PID check runs before logging is set up, so the already-running message goes to
        // stderr.
        initPID(commandLineArguments);
        LogConfig.initLogging(commandLineArguments);

        DataStoreAgentApplication dataStoreAgentApplication = new DataStoreAgentApplication();
        dataStoreAgentApplication.setupShutdownHook();
        dataStoreAgentApplication.start(commandLineArguments);
    }

    /**
     * This runs only when a run directory is given. A non-negative PID read from that directory is
     * taken as another running instance, and the process exits with ALREADY_RUNNING. Otherwise
     * this process's PID file is written.
     */
    private static void initPID(CommandLineArguments commandLineArguments) {
        if (commandLineArguments.getRunPath() != null) {
            int pid = PidFile.readPidFile(commandLineArguments.getRunPath());

            if (pid >= 0) {
                System.err.println("Process already running, exiting");
                System.exit(ExitCode.ALREADY_RUNNING.getExitCode());
            } else {
                PidFile.writePidFile(commandLineArguments.getRunPath());
            }
        }
    }

    private void start(CommandLineArguments commandLineArguments) {
        try {
            logger.info("DataStore agent application starting");

            long startTime = System.currentTimeMillis();
            DataStoreAgentLoader loader = new DataStoreAgentLoader();
            loader.init(commandLineArguments);
            // The flag is set only after loader.init returns, which is after Spark has finished
            // initialising and the database has been set up.
            ApplicationState.getInstance().setApplicationInitialised(true);

            logger.info("DataStore agent application started on port: {}", Spark.port());
            logger.info("DataStore agent application initialization completed in {} ms", System.currentTimeMillis() - startTime);
        } catch (ExitCodeException exitCodeException) {
            logger.error(exitCodeException.getMessage(), exitCodeException);
            System.exit(exitCodeException.getExitCode());
        }
    }


    private void setupShutdownHook() {
        ShutdownScheduler shutdownScheduler = new ShutdownScheduler();
        shutdownScheduler.setupShutdownScheduler();

        // The hook stops Spark and waits for it first, so no request reaches the index while the
        // session writers are cleaned up.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            logger.info("Shutdown - Stopping spark instance");
            Spark.stop();
            Spark.awaitStop();

            logger.info("Shutdown - Cleaning up writers");
            AgentApplicationContext.indexSessionCache().cleanupSessions(true);
        }));
    }
}
