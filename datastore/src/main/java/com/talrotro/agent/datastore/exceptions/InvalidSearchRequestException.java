package com.talrotro.agent.datastore.exceptions;

/**
 * Search request has parameters that are not valid.
 */
public class InvalidSearchRequestException extends RuntimeException {
    /**
     * Unchecked, so methods need not declare it.
     */
    public InvalidSearchRequestException(String message) {
        super(message);
    }
}
