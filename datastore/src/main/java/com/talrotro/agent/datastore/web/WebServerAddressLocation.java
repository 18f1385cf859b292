/*
 * Supplies the path of the web server address file, named here.
 */
package com.talrotro.agent.datastore.web;

import java.nio.file.Path;

public interface WebServerAddressLocation {

    String WEB_SERVER_ADDRESS_FILE = "datastoreagentserver.json";

    Path getPath();

}
