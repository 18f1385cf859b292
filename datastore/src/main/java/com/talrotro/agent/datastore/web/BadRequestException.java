/*
 * Unchecked exception carrying only a message for a rejected request.
 */
package com.talrotro.agent.datastore.web;

public class BadRequestException extends RuntimeException{

    public BadRequestException(String message) {
        super(message);
    }
}
