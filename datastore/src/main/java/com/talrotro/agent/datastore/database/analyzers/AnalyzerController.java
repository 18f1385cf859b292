package com.talrotro.agent.datastore.database.analyzers;

import com.talrotro.agent.datastore.index.models.analyzer.AnalyzerInfo;

import java.util.Collections;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.DelegatingAnalyzerWrapper;

/**
 * Routes each field name to its own analyzer and falls back to a single default analyzer for every
 * other field.
 */
public class AnalyzerController extends DelegatingAnalyzerWrapper {

    private final Analyzer defaultAnalyzer;
    private Map<String, Analyzer> fieldAnalyzers;
    private final AnalyzerFactory analyzerFactory;

    /**
     * Constructs with default analyzer.
     *
     * @param defaultAnalyzer Any fields not specifically defined to use a different analyzer will use the one provided
     *                        here.
     */
    public AnalyzerController(Analyzer defaultAnalyzer, AnalyzerFactory analyzerFactory) {
        // Caches token stream components per field name, so fields that use different analyzers
        // never reuse each other's cached components.
        super(PER_FIELD_REUSE_STRATEGY);
        this.defaultAnalyzer = defaultAnalyzer;
        this.analyzerFactory = analyzerFactory;
        this.fieldAnalyzers = Collections.emptyMap();
    }

    /**
     * Sets or changes analyzers assigned to a given field.
     *
     * @param analyzers A map with key being a field name, and value being the analyzer info to use for the field.
     */
    public void setAnalyzers(Map<String, AnalyzerInfo> analyzers){
        // Replaces the whole mapping rather than merging into it, so fields left out of the new
        // map go back to the default analyzer. Collectors.toMap throws NullPointerException if the
        // factory returns null for any entry.
        this.fieldAnalyzers = analyzers.entrySet().stream()
                .collect(Collectors.toMap(
                        Map.Entry::getKey,
                        e -> analyzerFactory.create(e.getValue())
                ));
    }

    /**
     * Return the analyzer for a field.
     *
     * @param fieldName Name of field for which an analyzer is requested
     * @return An implementation of {@link Analyzer} specified for the field (if applicable), or the default analyzer
     */
    protected Analyzer getWrappedAnalyzer(String fieldName) {
        Analyzer analyzer = fieldAnalyzers.get(fieldName);
        // Before setAnalyzers is called the map is empty, so every field uses the default.
        return (analyzer != null) ? analyzer : defaultAnalyzer;
    }

    @Override
    public String toString() {
        return "PerFieldAnalyzerWrapper(" + fieldAnalyzers + ", default=" + defaultAnalyzer + ")";
    }
}
