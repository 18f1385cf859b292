/*
 * Immutable list of field names for operations that take only fields, returned as given.
 */
package com.talrotro.agent.datastore.search.models;

import java.util.List;

public class SimpleNumberRequest {

    private final List<String> fields;

    public SimpleNumberRequest(List<String> fields) {
        this.fields = fields;
    }

    public List<String> getFields() {
        return fields;
    }
}
