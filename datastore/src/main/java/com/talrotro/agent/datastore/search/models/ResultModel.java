/*
 * Search response wrapping the results map, seen by clients as {"results": ...}.
 */
package com.talrotro.agent.datastore.search.models;

import java.util.Map;

public class ResultModel {
    private final Map<String, Object> results;

    public ResultModel(Map<String, Object> results) {
        this.results = results;
    }
}
