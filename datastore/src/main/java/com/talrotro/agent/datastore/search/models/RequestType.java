/*
 * Filter kinds a search request can name, matched against upper-cased filter keys.
 */
package com.talrotro.agent.datastore.search.models;

public enum RequestType {
    MATCH,
    RANGE,
    EXIST,
    TIME,
    WILDCARD,
    REGEXP
}
