/*
 * Describes a terms request: the field to group on, a flatten flag, sort rules, an optional limit
 * and a map of sub-requests. As in ContentRequest, the sort rules are converted only when
 * getSort(Gson) is called, and the limit becomes an OptionalInt. Each Sort rule may sort by key,
 * by count or by a Script that names another operation and field. Script.getOperation rejects
 * null, TERMS and CONTENT operations.
 */
package com.talrotro.agent.datastore.search.models;

import com.google.common.base.Strings;
import com.google.gson.Gson;
import com.talrotro.agent.datastore.exceptions.InvalidSearchRequestException;
import com.talrotro.agent.datastore.search.operations.OperationType;
import com.talrotro.agent.datastore.utils.ModelUtil;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalInt;

public class TermsRequest {

    private final String field;
    private final boolean flatten;
    /**
     * Kept as Object; only getSort(Gson) turns it into typed Sort rules via ModelUtil.
     */
    private final Object sort;
    private final int limit;
    private final Map<String, Object> sub;

    public TermsRequest(String field, boolean flatten, Sort sort, int limit, Map<String, Object> sub) {
        this.field = field;
        this.flatten = flatten;
        this.sort = sort;
        this.limit = limit;
        this.sub = sub;
    }

    public String getField() {
        return field;
    }

    public boolean isFlatten() {
        return flatten;
    }

    public Map<String, Object> getSub() {
        return sub;
    }

    public List<Sort> getSort(Gson mapper) {
        return ModelUtil.getSort(Sort.class, mapper, sort);
    }

    /**
     * Zero or negative means no limit, so an unset limit gives an empty OptionalInt.
     */
    public OptionalInt getLimit() {
        if (limit <= 0) return OptionalInt.empty();
        return OptionalInt.of(limit);
    }

    public static class Sort {

        private final String order;
        private final String field;
        private final Script script;

        public Sort(String order, String field, Script script) {
            this.order = order;
            this.field = field;
            this.script = script;
        }

        public SortOrder getOrder() {
            // Null or empty order defaults to ASC; any other value must name a SortOrder, ignoring
            // case, or valueOf throws.
            if (Strings.isNullOrEmpty(order)) return SortOrder.ASC;
            return SortOrder.valueOf(order.toUpperCase());
        }

        public SortField getField() {
            // A missing field sorts by COUNT; otherwise it must be "key", "count" or "script" in
            // any case, or valueOf throws IllegalArgumentException.
            if (Strings.isNullOrEmpty(field)) return SortField.COUNT;
            return SortField.valueOf(field.toUpperCase());
        }

        public Optional<Script> getScript() {
            // The script is optional, so a null script becomes an empty Optional rather than an
            // error.
            return Optional.ofNullable(script);
        }

        public static class Script {

            private final String operation;
            private final String field;

            public Script(String operation, String field) {
                this.operation = operation;
                this.field = field;
            }

            public String getOperation() {
                // The operation is checked each time it is read. A null value throws
                // InvalidSearchRequestException.
                if (Objects.isNull(operation)) {
                    throw new InvalidSearchRequestException("Operation type cannot be null");
                }

                // A name outside OperationType throws IllegalArgumentException here. The original
                // string, not the upper-cased one, is what gets returned.
                OperationType operationType = OperationType.valueOf(operation.toUpperCase());

                // Only SUM, MAX and MIN pass. TERMS and CONTENT are rejected for sort scripts.
                if (operationType == OperationType.TERMS || operationType == OperationType.CONTENT) {
                    throw new InvalidSearchRequestException("Operation type not supported for sorting script");
                }

                return operation;
            }

            public String getField() {
                return field;
            }
        }

        /**
         * What a terms sort rule orders by: the key, its count or a script result.
         */
        public enum SortField {
            KEY,
            COUNT,
            SCRIPT
        }
    }
}
