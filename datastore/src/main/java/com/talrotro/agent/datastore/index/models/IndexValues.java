/*
 * Holds a list of entries, each mapping a field name to its value.
 */
package com.talrotro.agent.datastore.index.models;

import java.util.List;
import java.util.Map;

public class IndexValues {
    private List<Map<String, Object>> entries;

    public List<Map<String, Object>> getEntries() {
        return entries;
    }
}
