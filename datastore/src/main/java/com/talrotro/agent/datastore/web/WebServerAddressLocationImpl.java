/*
 * Places the address file directly inside a configured directory.
 */
package com.talrotro.agent.datastore.web;

import java.nio.file.Path;
import java.nio.file.Paths;

public class WebServerAddressLocationImpl implements WebServerAddressLocation {

    private final String configPath;

    public WebServerAddressLocationImpl(String configPath) {
        this.configPath = configPath;
    }

    @Override
    public Path getPath() {
        // The path is rebuilt on each call, and nothing here checks that the directory exists.
        return Paths.get(configPath).resolve(WEB_SERVER_ADDRESS_FILE);
    }
}
