/*
 * Mutable description of one index field: its name, a type string, whether it should be stored,
 * and an optional analyzer, all filled through setters.
 */
package com.talrotro.agent.datastore.index.models;

import com.talrotro.agent.datastore.index.models.analyzer.AnalyzerInfo;

import java.util.Optional;

public class IndexField {
    private String name;
    /**
     * Kept as a free string; nothing in this class checks it against IndexEntryType.
     */
    private String type;
    private boolean shouldStore;
    private AnalyzerInfo analyzer;

    public String getName() { return name; }
    public String getType() { return type; }
    public boolean isShouldStore() { return shouldStore; }

    public void setName(String name) {
        this.name = name;
    }
    public void setType(String type) {
        this.type = type;
    }
    public void setShouldStore(boolean shouldStore) { this.shouldStore = shouldStore; }
    /**
     * A field whose analyzer was never set, or was set to null, reads as an empty Optional.
     */
    public Optional<AnalyzerInfo> getAnalyzer() {
        return Optional.ofNullable(analyzer);
    }
    public void setAnalyzer(AnalyzerInfo analyzer) {
        this.analyzer = analyzer;
    }
}
