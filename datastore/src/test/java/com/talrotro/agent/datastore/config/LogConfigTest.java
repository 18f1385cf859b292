/*
 * Checks that initLogging, given a config folder that already holds a foreign log properties file,
 * rewrites that file with the agent's own configuration and then logs into the folder given by -l.
 */
package com.talrotro.agent.datastore.config;

import static org.junit.Assert.assertTrue;

import com.talrotro.agent.datastore.cli.CommandLineParser;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;
import org.slf4j.LoggerFactory;

public class LogConfigTest {

    @Test
    public void foreignLogPropertiesAreReplacedByTheAgentsOwn() throws Exception {
        Path root = Files.createTempDirectory("log-config");
        Path config = Files.createDirectories(root.resolve("config"));
        Path properties = config.resolve("datastoreagentlog.properties");
        // A one-line file in the older log4j properties style, which the test expects the agent to
        // replace.
        Files.writeString(properties, "log4j.rootLogger=INFO, stdout\n");

        // The -l folder is the temporary root itself, so the log file is looked for there and not
        // in a logs subfolder.
        LogConfig.initLogging(new CommandLineParser().parseCommandLine(new String[]{
                "-i", root.resolve("index").toString(), "-c", config.toString(), "-l", root.toString()}));
        LoggerFactory.getLogger(LogConfigTest.class).info("written to the log folder");

        // The rewritten file is recognised by the configuration name line it contains.
        assertTrue(Files.readString(properties).contains("name = log4j2_config"));
        assertTrue(Files.readString(root.resolve("datastoreagent.log")).contains("written to the log folder"));
    }
}
