/*
 * Immutable holder of a map from field name to IndexFieldInfo; getFields returns the same map
 * reference it was given.
 */
package com.talrotro.agent.datastore.index.models;

import java.util.Map;

public class IndexFormat {
    private final Map<String, IndexFieldInfo> fields;

    public IndexFormat(Map<String, IndexFieldInfo> fields) {
        this.fields = fields;
    }

    public Map<String, IndexFieldInfo> getFields() {
        return fields;
    }

}
