/*
 * Sets up Log4j 2 at startup. It puts the PID into the MDC and sets datastore.log.dir to the -l
 * directory, or to the working directory. It then loads datastoreagentlog.properties from the -c
 * directory, or from the working directory. A missing file, or one whose name property is not
 * log4j2_config, is overwritten with the bundled classpath copy. Any failure falls back to Log4j's
 * default configuration at INFO, and -v then raises the root level to DEBUG in either case.
 */
package com.talrotro.agent.datastore.config;

import com.talrotro.agent.datastore.cli.CommandLineArguments;
import com.talrotro.agent.datastore.utils.PidFile;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Properties;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.config.Configurator;
import org.apache.logging.log4j.core.config.DefaultConfiguration;
import org.apache.logging.log4j.core.config.properties.PropertiesConfiguration;
import org.apache.logging.log4j.core.config.properties.PropertiesConfigurationBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

public class LogConfig {
    private static final Logger LOGGER = LoggerFactory.getLogger(LogConfig.class);
    private static final String LOG_CONFIG_FILE = "datastoreagentlog.properties";
    private static final String LOG_CONFIG_NAME = "log4j2_config";

    public static void initLogging(CommandLineArguments commandLineArguments){
        // Appending "" turns the PID into the String that MDC requires.
        MDC.put("PID", PidFile.getPid() + "");
        if(commandLineArguments.getLogPath() != null){
            // This is set before the configuration is built, so the property is already defined
            // when the properties file is read.
            System.setProperty("datastore.log.dir", commandLineArguments.getLogPath());
        }else {
            System.setProperty("datastore.log.dir", System.getProperty("user.dir"));
        }

        //Check if config exists in config location
        String configLocation = commandLineArguments.getConfigPath() != null ? commandLineArguments.getConfigPath() : System.getProperty("user.dir");
        File config = new File(configLocation, LOG_CONFIG_FILE);
        //If not create default
        try {
            // A file is kept only when its name property matches log4j2_config, ignoring case; any
            // other file is replaced.
            if(!configExists(config)){
                createConfig(config);
            }
            configureLogging(config);
        } catch (Exception e) {
            //This is a catch all case, as something broken with user config
            //Fallback to using default log4j2 values
            Configurator.reconfigure(new DefaultConfiguration());
            Configurator.setRootLevel(Level.INFO);
            LOGGER.error("Failed to configure logging", e);
        }

        // Applied after both paths, so -v overrides any root level set by the file.
        if(commandLineArguments.isVerbose()){
            Configurator.setRootLevel(Level.DEBUG);
        }
    }

    private static boolean configExists(File config) throws IOException {
        if(!config.exists()) {
            return false;
        }else {
            Properties properties = new Properties();
            try(BufferedReader reader = Files.newBufferedReader(config.toPath())){
                properties.load(reader);
                String configName = properties.getProperty("name");
                // equalsIgnoreCase returns false for null, so a file with no name property is
                // treated as absent.
                return LOG_CONFIG_NAME.equalsIgnoreCase(configName);
            }
        }
    }

    private static void createConfig(File config) throws IOException {
        try(InputStream stream = LogConfig.class.getResourceAsStream("/" + LOG_CONFIG_FILE)){
            // TRUNCATE_EXISTING makes the bundled content replace the whole existing file rather
            // than overlay it.
            Files.write(config.toPath(), stream.readAllBytes(), StandardOpenOption.CREATE, StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING);
        }
    }

    private static void configureLogging(File logConfig) throws IOException {
        try(InputStream inputStream = Files.newInputStream(logConfig.toPath(), StandardOpenOption.READ)){
            Properties properties = new Properties();
            properties.load(inputStream);
            // The loaded properties become the root of a PropertiesConfiguration, which replaces
            // the active configuration.
            PropertiesConfiguration config = new PropertiesConfigurationBuilder().setRootProperties(properties).build();
            Configurator.reconfigure(config);
        }
    }
}
