package com.talrotro.agent.datastore.cli;

public class CommandLineArguments {
    private final String indexPath;
    private final String configPath;
    private final String logPath;
    private final String runPath;
    private final boolean update;
    private final boolean verbose;

    CommandLineArguments(String IndexPath, String ConfigPath, String LogPath, String RunPath, boolean Update, boolean Verbose) {
        indexPath = IndexPath;
        configPath = ConfigPath;
        logPath = LogPath;
        runPath = RunPath;
        update = Update;
        verbose = Verbose;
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
