/*
 * Time bounds on a field. A missing upper bound reads as 0 and a missing lower bound as
 * Long.MAX_VALUE, the reverse of RangeQueryModel's open-ended defaults.
 */
package com.talrotro.agent.datastore.search.models;

public class TimeQueryModel {

    private String field;
    private Long upper;
    private Long lower;

    public String getField() {
        return field;
    }

    public Long getUpper() {
        return upper == null ? 0 : upper;
    }

    public Long getLower() {
        return lower == null ? Long.MAX_VALUE : lower;
    }
}
