/*
 * Immutable pair of a field name and a negation flag, read through its two getters.
 */
package com.talrotro.agent.datastore.search.models;

public class ExistQueryModel {

    private final String field;
    private final boolean not;

    public ExistQueryModel(String field, boolean not) {
        this.field = field;
        this.not = not;
    }

    public String getField() {
        return field;
    }

    public boolean isNot() {
        return not;
    }
}
