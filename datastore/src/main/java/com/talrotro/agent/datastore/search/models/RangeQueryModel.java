/*
 * Bounds on a numeric field, where a missing upper bound reads as Long.MAX_VALUE and a missing
 * lower bound as Long.MIN_VALUE, leaving that side open.
 */
package com.talrotro.agent.datastore.search.models;

public class RangeQueryModel {

    private String field;
    private Long upper;
    private Long lower;

    public String getField() {
        return field;
    }

    public Long getUpper() {
        return upper == null ? Long.MAX_VALUE : upper;
    }

    public Long getLower() {
        return lower == null ? Long.MIN_VALUE : lower;
    }
}
