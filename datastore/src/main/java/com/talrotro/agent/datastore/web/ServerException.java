/*
 * Unchecked exception for server failures, optionally with a message and a cause.
 */
package com.talrotro.agent.datastore.web;

public class ServerException extends RuntimeException {

    public ServerException() {
    }

    public ServerException(String message) {
        super(message);
    }

    public ServerException(String message, Throwable cause) {
        super(message, cause);
    }
}
