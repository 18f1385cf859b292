/*
 * Error body with one message, seen by clients as {"message": ...}.
 */
package com.talrotro.agent.datastore.rest.models;

public class ErrorModel {
    private final String message;

    public ErrorModel(String message) {
        this.message = message;
    }
}
