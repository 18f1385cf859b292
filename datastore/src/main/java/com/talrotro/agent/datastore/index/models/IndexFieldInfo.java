/*
 * Immutable type string and optional analyzer for one field, the value type in IndexFormat's field
 * map.
 */
package com.talrotro.agent.datastore.index.models;

import com.talrotro.agent.datastore.index.models.analyzer.AnalyzerInfo;

import java.util.Optional;

public class IndexFieldInfo {
    private final String type;
    private final AnalyzerInfo analyzer;

    public IndexFieldInfo(String type, AnalyzerInfo analyzer) {
        this.type = type;
        this.analyzer = analyzer;
    }

    /**
     * Parses on every call, so 'keyword' becomes KEYWORD; an unknown name throws
     * IllegalArgumentException and a null type throws NullPointerException.
     */
    public IndexEntryType getType() {
        return IndexEntryType.valueOf(type.toUpperCase());
    }

    public Optional<AnalyzerInfo> getAnalyzer() {
        return Optional.ofNullable(analyzer);
    }
}
