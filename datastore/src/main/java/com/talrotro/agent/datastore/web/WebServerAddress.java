/*
 * Holds the web server's address, port and protocol; the address is kept as its numeric text form,
 * such as 127.0.0.1.
 */
package com.talrotro.agent.datastore.web;

import java.net.InetAddress;

public class WebServerAddress {
    private final String address;
    private final int port;
    private final String protocol;

    public WebServerAddress(InetAddress address, int port, String protocol) {
        this.address = address.getHostAddress();
        this.port = port;
        this.protocol = protocol;
    }

    public int getPort() {
        return port;
    }
}
