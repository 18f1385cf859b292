package com.talrotro.agent.datastore.config;

import com.talrotro.agent.datastore.cli.CommandLineArguments;
import com.talrotro.agent.datastore.utils.PidFile;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.slf4j.MDC;

/**
 * Configures log4j once at startup from the command-line paths and the verbose flag.
 */
public class LogConfig {

	private static final String LOG_CONFIG_FILE = "datastoreagentlog.properties";

	public static void initLogging(final CommandLineArguments commandLineArguments) {

		// put the pid id into the log documents with key 'PID'
		MDC.put("PID", PidFile.getPid() + "");

		// Set before any configure call so a properties file that refers to datastore.log.dir can
		// resolve it. Without a log path it falls back to the working directory.
		if (commandLineArguments.getLogPath() != null) {
			System.setProperty("datastore.log.dir", commandLineArguments.getLogPath());
		} else {
			System.setProperty("datastore.log.dir", System.getProperty("user.dir"));
		}

		File logProperties = null;
		if (commandLineArguments.getConfigPath() != null) {
			// check for log properties, if missing use resource
			logProperties = new File(commandLineArguments.getConfigPath(), LOG_CONFIG_FILE);
			if (!logProperties.exists()) {
				// load the bundled properties from the classpath
				loadLogProperties(LogConfig.class.getResourceAsStream("/" + LOG_CONFIG_FILE));
				// The bundled resource is used as is, so the verbose flag has no effect on this
				// path.
				return;
			} else {
				System.out.println("Loading log properties from " + logProperties.toString());
			}
		}
		// With no config path, logProperties is still null here, which selects the default
		// configurator.
		loadLogProperties(logProperties, commandLineArguments.isVerbose());
	}

	private static void loadLogProperties(InputStream properties) {
		// the configurator reads the stream but leaves it open
		try (InputStream stream = properties) {
			PropertyConfigurator.configure(stream);
		} catch (IOException e) {
			// the properties are loaded, only closing the stream failed
		}
	}

	/**
	 * Verbose only matters for the default configuration; a properties file sets its own levels.
	 */
	private static void loadLogProperties(final File propertiesFile, final boolean verbose) {
		if (propertiesFile != null && propertiesFile.exists()) {
			System.out.println("Loading log properties from file");
			PropertyConfigurator.configure(propertiesFile.getAbsolutePath());
		} else {
			// configure logging using the default configurator
			System.out.println("Loading default log properties");
			BasicConfigurator.configure();
			Logger.getRootLogger().setLevel(verbose ? Level.DEBUG : Level.INFO);
		}
	}
}
