/*
 * Describes an analyzer as an optional tokenizer followed by an ordered list of filters, each
 * given as a type string plus an untyped config object. Type strings are parsed into enums only
 * when getType is called, by upper-casing them, so a missing or unknown type fails at read time,
 * not at construction. A null tokenizer reads as an empty Optional and a null filter list as an
 * empty list.
 */
package com.talrotro.agent.datastore.index.models.analyzer;

import com.google.common.base.Strings;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

public class AnalyzerInfo {
    private final TokenizerInfo tokenizer;
    private final List<FilterInfo> filters;

    public AnalyzerInfo(TokenizerInfo tokenizer, List<FilterInfo> filters) {
        this.tokenizer = tokenizer;
        this.filters = filters;
    }

    public Optional<TokenizerInfo> getTokenizer() {
        return Optional.ofNullable(tokenizer);
    }

    public List<FilterInfo> getFilters() {
        // When filters is null this returns the immutable empty list, so callers can iterate
        // without a null check but cannot add to it.
        return filters == null ? Collections.emptyList() : filters;
    }

    public static class TokenizerInfo {
        private final String type;
        private final Object config;

        public enum Type {
            PATTERN,
            CLASSIC;
        }

        public TokenizerInfo(String type, Object config) {
            this.type = type;
            this.config = config;
        }

        public Type getType() {
            // Empty and null are rejected with IllegalStateException before valueOf; an unknown
            // non-empty name still makes valueOf throw IllegalArgumentException.
            if(Strings.isNullOrEmpty(this.type)) {
                throw new IllegalStateException("TokenizerInfo type cannot be empty or null");
            }

            return Type.valueOf(this.type.toUpperCase());
        }

        public Object getConfig() {
            return config;
        }
    }

    public static class FilterInfo {
        private final String type;
        private final Object config;

        public enum Type {
            LOWER(true),
            STOPWORDS(false);

            /**
             * Whether the filter counts as normalizing: true for LOWER, false for STOPWORDS.
             */
            private final boolean normalize;
            Type(boolean normalize) {
                this.normalize = normalize;
            }

            public boolean isNormalize() {
                return normalize;
            }
        }

        public FilterInfo(String type, Object config) {
            this.type = type;
            this.config = config;
        }

        public Type getType() {
            if (Strings.isNullOrEmpty(this.type)) {
                throw new IllegalStateException("FilterInfo type cannot be empty or null");
            }
            return Type.valueOf(this.type.toUpperCase());
        }

        public Object getConfig() {
            return config;
        }
    }
}
