/*
 * Top-level search request: target index, schema version, result size, sort rules, filters and
 * operations. Its getters replace a missing sort list, filter list or operation map with an empty
 * one, so callers need no null checks. Filters are stored with string keys and are only converted
 * to RequestType keys when read, so a bad key fails at read time, not at construction.
 */
package com.talrotro.agent.datastore.search.models;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class SearchRequests {

    private final int schemaVersion;
    private final String indexName;
    private final int size;
    private final List<Sort> sort;
    private final List<Map<String, Object>> filters;
    private final Map<String, Object> operations;

    public SearchRequests(int schemaVersion, String indexName, int size, List<Sort> sort, List<Map<String, Object>> filters, Map<String, Object> operations) {
        this.schemaVersion = schemaVersion;
        this.indexName = indexName;
        this.size = size;
        this.sort = sort;
        this.filters = filters;
        this.operations = operations;
    }

    public int getSchemaVersion() {
        return schemaVersion;
    }

    public String getIndexName() {
        return indexName;
    }

    public int getSize() {
        return size;
    }

    public List<Sort> getSort() {
        // Null sort becomes an empty list; a non-null list is returned as is, not copied.
        return sort == null ? Collections.emptyList() : sort;
    }

    public List<Map<RequestType, Object>> getFilters() {
        // Each call rebuilds the converted list from the raw filters, so repeated calls yield new,
        // equal lists.
        List<Map<String, Object>> preFilters = filters == null ? Collections.emptyList() : filters;
        return preFilters.stream()
                .map(this::mapEnum)
                .collect(Collectors.toList());
    }

    /**
     * Upper-cases each key into a RequestType, so "range" maps to RANGE. An unknown key throws
     * IllegalArgumentException. Two keys differing only in case, such as "match" and "MATCH",
     * collide and make toMap throw IllegalStateException. A null value also throws, because
     * Collectors.toMap rejects null values.
     */
    private Map<RequestType, Object> mapEnum(Map<String, Object> map) {
        return map.entrySet().stream()
                .collect(Collectors.toMap(e -> RequestType.valueOf(e.getKey().toUpperCase()), Map.Entry::getValue));
    }

    public Map<String, Object> getOperations() {
        return operations == null ? Collections.emptyMap() : operations;
    }

    public static class Sort {
        private final String order;
        private final String field;

        private Sort(String order, String field) {
            this.order = order;
            this.field = field;
        }

        public SortOrder getOrder() {
            // Only a null order defaults to ASC; an empty string reaches valueOf and throws,
            // unlike ContentRequest.Sort, which treats empty as ASC.
            return order == null ? SortOrder.ASC : SortOrder.valueOf(order.toUpperCase());
        }

        public String getField() {
            return field;
        }
    }
}
