package com.talrotro.agent.datastore.database.analyzers;

import org.apache.lucene.analysis.standard.StandardAnalyzer;

/**
 * Creates a stateful analyzer controller. Apply a {@link AnalyzerInfo} in each index session to determine how fields
 * should be analyzed
 */
public class AnalyzerControllerFactory {

    private final AnalyzerFactory analyzerFactory;

    public AnalyzerControllerFactory(AnalyzerFactory analyzerFactory) {
        this.analyzerFactory = analyzerFactory;
    }

    /**
     * Each call builds a new controller with its own StandardAnalyzer default, so analyzers set on
     * one controller never affect another.
     */
    public AnalyzerController create() {
        return new AnalyzerController(new StandardAnalyzer(), analyzerFactory);
    }
}
