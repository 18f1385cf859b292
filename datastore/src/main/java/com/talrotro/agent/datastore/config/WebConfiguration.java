/*
 * Picks the local loopback address and a port for the embedded Spark server, then registers the
 * REST routes. A port saved in the configuration path is reused if it is still free. Otherwise a
 * free port is searched for and written back, so later runs can find the same address. A read or
 * write failure of that store is only logged: a failed read falls back to a fresh port, and a
 * failed write leaves the server running.
 */
package com.talrotro.agent.datastore.config;

import com.talrotro.agent.datastore.cli.CommandLineArguments;
import com.talrotro.agent.datastore.cli.InitializationException;
import com.talrotro.agent.datastore.utils.SocketUtil;
import com.talrotro.agent.datastore.web.WebServerAddress;
import com.talrotro.agent.datastore.web.WebServerAddressLocation;
import com.talrotro.agent.datastore.web.WebServerAddressLocationImpl;
import com.talrotro.agent.datastore.web.WebServerAddressPersistence;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import spark.Spark;

public class WebConfiguration {

    private final static Logger logger = LoggerFactory.getLogger(WebConfiguration.class);

    public void init(CommandLineArguments commandLineArguments) {
        // Spark's address and port must be set before any route is declared, so the server setup
        // has to run before RestConfiguration.init.
        setupServer(commandLineArguments);
        RestConfiguration restConfiguration = new RestConfiguration();
        restConfiguration.init();
    }

    private void setupServer(CommandLineArguments commandLineArguments) {
        WebServerAddressLocationImpl webServerAddressLocation =
                new WebServerAddressLocationImpl(commandLineArguments.getConfigPath());
        Optional<WebServerAddress> webServerAddress = read(webServerAddressLocation);
         int freePort = -1;
        boolean saveAddress = false;
        boolean findFreePort = true;
        // logic to try and get previous port from the persistence store . Else , calculate a new port
        // and then persist it
        if (webServerAddress.isPresent()) {
            WebServerAddress address = webServerAddress.get();
            // A stored port is reused only if it is free now, and then it is not saved again. A
            // taken or missing port falls through to a new search.
            if (SocketUtil.isPortAvailable(address.getPort())) {
                freePort = address.getPort();
                findFreePort = false;
            }
        }

        if(findFreePort) {
            freePort = SocketUtil.findFreePort();
            saveAddress = true;
        }

        String hostAddress = InetAddress.getLoopbackAddress().getHostAddress();
        // -1 is the starting value. The check rejects startup if no port was assigned, or if the
        // search returned -1.
        if (freePort == -1) {
            throw new InitializationException("Unable to find a free port");
        }

        logger.debug("Setting up server with address ({}) and port ({})", hostAddress, freePort);
        // Binds to the loopback interface only, so the server is reachable just from the local
        // machine.
        Spark.ipAddress(hostAddress);
        Spark.port(freePort);

        // update persistence store
        if(saveAddress) {
            persistAddress(hostAddress,
                    freePort,
                    new WebServerAddressLocationImpl(commandLineArguments.getConfigPath()));
        }
    }

    private void persistAddress(String host, int port, WebServerAddressLocation webServerAddressLocation) {
        try {
            // Rebuilds an InetAddress from the host string and stores it with the "http" scheme
            // next to the chosen port.
            WebServerAddress address = new WebServerAddress(InetAddress.getByName(host), port, "http");
            WebServerAddressPersistence persistence = new WebServerAddressPersistence(webServerAddressLocation);
            persistence.write(address);
            logger.debug("Persisted web server address");
        } catch (IOException ex) {
            logger.warn("Unable to persist web server address", ex);
        }
    }
    /**
     * A missing or unreadable store yields an empty Optional, which setupServer treats as "no
     * previous port".
     */
    private Optional<WebServerAddress> read(WebServerAddressLocation webServerAddressLocation) {
        try {
            WebServerAddressPersistence persistence = new WebServerAddressPersistence(webServerAddressLocation);
            return persistence.read();
        } catch (IOException ex) {
            logger.error("Unable to read web configuration", ex);
            return Optional.empty();
        }
    }
}
