/*
 * Probes local TCP ports by briefly binding a server socket and closing it at once.
 */
package com.talrotro.agent.datastore.utils;

import java.io.IOException;
import java.net.ServerSocket;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SocketUtil {

    private static final Logger logger = LoggerFactory.getLogger(SocketUtil.class);

    public static int findFreePort() {
        // Port 0 lets the OS choose a free port; the socket closes on return, so another process
        // may take it first; -1 signals failure.
        try (ServerSocket sock = new ServerSocket(0)) {
            return sock.getLocalPort();
        } catch (IOException e) {
            logger.error("Unable to get a free port", e);
            return -1;
        }
    }

    public static boolean isPortAvailable(int port) {
        try (ServerSocket ignored = new ServerSocket(port)) {
            return true;
        } catch (IOException e) {
            logger.error("Unable to get a free port", e);
            return false;
        }
    }
}
