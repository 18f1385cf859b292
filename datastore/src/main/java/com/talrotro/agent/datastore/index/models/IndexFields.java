/*
 * Holder for a list of IndexField entries; the list is returned as set, so it may be null.
 */
package com.talrotro.agent.datastore.index.models;

import java.util.List;

public class IndexFields {
    private List<IndexField> entries;

    public List<IndexField> getEntries() {
        return entries;
    }

    public void setEntries(List<IndexField> entries) {
        this.entries = entries;
    }
}
