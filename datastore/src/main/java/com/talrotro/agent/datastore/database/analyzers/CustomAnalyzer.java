/*
 * Lucene analyzer whose token chain is built from functions supplied by AnalyzerFactory: a fresh
 * tokenizer from the supplier, wrapped by each filter in turn, with only the normalize rules
 * applied when Lucene normalizes a term.
 */
package com.talrotro.agent.datastore.database.analyzers;

import java.util.Collection;
import java.util.List;
import java.util.function.Function;
import java.util.function.Supplier;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.Tokenizer;

/**
 * Custom (immutable) analyzer built by {@link AnalyzerFactory}
 */
public class CustomAnalyzer extends Analyzer {

    private final Supplier<Tokenizer> tokenizer;
    private final Collection<Function<TokenStream, TokenStream>> filters;
    private final List<Function<TokenStream, TokenStream>> normalizeRules;

    CustomAnalyzer(Supplier<Tokenizer> tokenizer, Collection<Function<TokenStream, TokenStream>> filters,
                   List<Function<TokenStream, TokenStream>> normalizeRules) {
        this.tokenizer = tokenizer;
        this.filters = filters;
        this.normalizeRules = normalizeRules;
    }

    @Override
    protected TokenStreamComponents createComponents(String fieldName) {
        // each thread's components need a tokenizer of their own
        Tokenizer tokenizer = this.tokenizer.get();
        if (filters.isEmpty()) {
            return new TokenStreamComponents(tokenizer);
        }
        // Folds the filters in collection order, each wrapping the previous stream, so filters
        // [LOWER, STOPWORDS] give StopFilter(LowerCaseFilter(tokenizer)); the combiner only
        // matters for parallel streams.
        TokenStream tok = filters.stream()
                .<TokenStream>reduce(tokenizer, (tokenStream, filter) -> filter.apply(tokenStream), (e1, e2) -> e2);
        return new TokenStreamComponents(tokenizer, tok);
    }

    @Override
    protected TokenStream normalize(String fieldName, TokenStream in) {
        // With no normalize rules, the incoming stream is returned as it is.
        return normalizeRules.stream().reduce(in, (tokenStream, rule) -> rule.apply(tokenStream), (e1, e2) -> e2);
    }
}
