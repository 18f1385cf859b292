/*
 * Immutable match query: a field, the value to match, a not flag and a fill flag, each returned as
 * given. It applies no defaults or checks, so a null field or value passes through unchanged.
 */
package com.talrotro.agent.datastore.search.models;

public class MatchQueryModel {

    private final String field;
    private final String value;
    private final boolean not;
    private final boolean fill;

    public MatchQueryModel(String field, String value, boolean not, boolean fill) {
        this.field = field;
        this.value = value;
        this.not = not;
        this.fill = fill;
    }

    public String getField() {
        return field;
    }

    public String getValue() {
        return value;
    }

    public boolean isNot() {
        return not;
    }

    public boolean isFill() {
        return fill;
    }
}
