/*
 * Immutable holder of the parsed command-line values, built through a package-private constructor
 * such as the one CommandLineParser calls. When built by that parser, the index and config paths
 * are non-null and non-empty. The log and run paths may be null, and update and verbose record
 * whether -u and -v appeared.
 */
package com.talrotro.agent.datastore.cli;

public class CommandLineArguments {
    private final String indexPath;
    private final String configPath;
    private final String logPath;
    private final String runPath;
    private final boolean update;
    private final boolean verbose;

    CommandLineArguments(String indexPath, String configPath, String logPath, String runPath, boolean update, boolean verbose) {
        this.indexPath = indexPath;
        this.configPath = configPath;
        this.logPath = logPath;
        this.runPath = runPath;
        this.update = update;
        this.verbose = verbose;
    }

    public String getIndexPath() {
        return indexPath;
    }

    public boolean isUpdate() {
        return update;
    }

    public boolean isVerbose() {
        return verbose;
    }

    public String getConfigPath() {
        return configPath;
    }

     public String getRunPath() {
        return runPath;
    }

    public String getLogPath() {
        return logPath;
    }

}
