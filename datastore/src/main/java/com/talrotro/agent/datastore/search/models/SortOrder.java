/*
 * Ascending or descending direction used by the sort rules.
 */
package com.talrotro.agent.datastore.search.models;

public enum SortOrder {
    ASC,
    DESC
}
