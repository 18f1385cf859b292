/*
 * Builds a Lucene analyzer for one field from its AnalyzerInfo description: a tokenizer, which
 * defaults to KeywordTokenizer, followed by an ordered chain of token filters. Tokenizer and
 * filter types are mapped through switches, and a type without a case raises
 * UnsupportedOperationException. Settings arrive as untyped config objects that Gson turns into
 * small private config classes. The result is a CustomAnalyzer holding a tokenizer supplier, every
 * filter, and the subset of filters whose type is marked for normalization.
 */
package com.talrotro.agent.datastore.database.analyzers;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.talrotro.agent.datastore.index.models.analyzer.AnalyzerInfo;

import java.text.MessageFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.CharArraySet;
import org.apache.lucene.analysis.LowerCaseFilter;
import org.apache.lucene.analysis.StopFilter;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.Tokenizer;
import org.apache.lucene.analysis.core.KeywordTokenizer;
import org.apache.lucene.analysis.pattern.PatternTokenizer;
import org.apache.lucene.analysis.standard.ClassicTokenizer;

/**
 * Create Analyzers for individual fields
 */
public class AnalyzerFactory {

    /**
     * Converts the free-form config objects into typed config classes; Gson fills their fields by
     * matching field names such as pattern and stopWords.
     */
    private final Gson gson;

    public AnalyzerFactory(Gson gson) {
        this.gson = gson;
    }

    public Analyzer create(AnalyzerInfo analyzerInfo) {
        // a tokenizer serves one thread at a time: each gets its own, and this first one fails early on a bad tokenizer
        Supplier<Tokenizer> tokenizer = () -> analyzerInfo.getTokenizer()
                .map(this::mapTokenizer)
                .orElseGet(KeywordTokenizer::new);
        tokenizer.get();

        // The LinkedHashMap keeps filters in the order they were listed, which is the order in
        // which they wrap the tokenizer. The merge function only runs when two filters share a
        // type, so listing a type twice, for example LOWER twice, fails the whole analyzer.
        Map<AnalyzerInfo.FilterInfo.Type, Function<TokenStream, TokenStream>> filters = analyzerInfo.getFilters().stream()
                .collect(Collectors.toMap(
                        AnalyzerInfo.FilterInfo::getType,
                        this::mapFilter,
                        (first, second) -> {
                            throw new IllegalStateException("Duplicate filter type");
                        },
                        LinkedHashMap::new
                ));

        // Keeps the filters whose type reports isNormalize, in the same order, for use when single
        // terms are normalized.
        List<Function<TokenStream, TokenStream>> normalizeRules = filters.entrySet().stream()
                .filter(e -> e.getKey().isNormalize())
                .map(Map.Entry::getValue)
                .collect(Collectors.toList());

        return new CustomAnalyzer(tokenizer, filters.values(), normalizeRules);
    }

    private Tokenizer mapTokenizer(AnalyzerInfo.TokenizerInfo info) {
        switch (info.getType()) {
            case PATTERN:
                return patternTokenizer(info.getConfig());
            case CLASSIC:
                return new ClassicTokenizer();
        }
        throw new UnsupportedOperationException(
                MessageFormat.format("Tokenizer type ''{0}'' not supported", info.getType()));
    }

    private Function<TokenStream, TokenStream> mapFilter(AnalyzerInfo.FilterInfo info) {
        switch (info.getType()) {
            case LOWER:
                return LowerCaseFilter::new;
            case STOPWORDS:
                return tok -> stopFilter(info.getConfig(), tok);
        }
        throw new UnsupportedOperationException(
                MessageFormat.format("Filter type ''{0}'' not supported", info.getType()));
    }

    private PatternTokenizer patternTokenizer(Object config) {
        JsonElement jsonElement = gson.toJsonTree(config);
        PatternConfig model = gson.fromJson(jsonElement, PatternConfig.class);
        Pattern pattern = Pattern.compile(model.getPattern());
        // Group -1 makes the pattern a separator rather than a token matcher, so a pattern of ","
        // splits "a,b" into "a" and "b".
        return new PatternTokenizer(pattern, -1);
    }

    private static class PatternConfig {
        private final String pattern;

        public PatternConfig(String pattern) {
            this.pattern = pattern;
        }

        String getPattern() {
            return pattern;
        }
    }

    /**
     * The config is parsed on every call, which happens each time the analyzer builds components.
     * Because ignoreCase is false, matching is case-sensitive: a stop word "the" removes "The"
     * only if a LOWER filter was listed before it.
     */
    private StopFilter stopFilter(Object config, TokenStream tok) {
        JsonElement jsonElement = gson.toJsonTree(config);
        StopFilterConfig model = gson.fromJson(jsonElement, StopFilterConfig.class);
        CharArraySet set = new CharArraySet(model.getStopWords(), false);
        return new StopFilter(tok, set);
    }

    private static class StopFilterConfig {
        private final List<String> stopWords;

        private StopFilterConfig(List<String> stopWords) {
            this.stopWords = stopWords;
        }

        List<String> getStopWords() {
            return stopWords;
        }
    }
}
