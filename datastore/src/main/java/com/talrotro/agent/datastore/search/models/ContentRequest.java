/*
 * Holds the parameters of a content request: which fields to return, how to sort the entries and
 * how many to keep. The sort rules stay raw until getSort(Gson) converts them through ModelUtil.
 * The limit reaches callers as an OptionalInt, matching the sort list and OptionalInt that
 * ContentOperation's constructor takes.
 */
package com.talrotro.agent.datastore.search.models;

import com.google.common.base.Strings;
import com.google.gson.Gson;
import com.talrotro.agent.datastore.exceptions.InvalidSearchRequestException;
import com.talrotro.agent.datastore.utils.ModelUtil;

import java.util.List;
import java.util.Objects;
import java.util.OptionalInt;

public class ContentRequest {

    private final List<String> fields;
    /**
     * Held as Object rather than Sort; it only becomes a typed list through getSort(Gson).
     */
    private final Object sort;
    private final int limit;

    public ContentRequest(List<String> fields, Sort sort, int limit) {
        this.fields = fields;
        this.sort = sort;
        this.limit = limit;
    }

    public List<String> getFields() {
        return fields;
    }

    public Object getSort() {
        return sort;
    }

    public List<Sort> getSort(Gson mapper) {
        return ModelUtil.getSort(Sort.class, mapper, sort);
    }

    public OptionalInt getLimit() {
        // A limit of zero or below means "no limit", so an unset int field (0) yields an empty
        // OptionalInt.
        if (limit <= 0) return OptionalInt.empty();
        return OptionalInt.of(limit);
    }

    public static class Sort {
        private final String order;
        private final String field;

        public Sort(String order, String field) {
            this.order = order;
            this.field = field;
        }

        public SortOrder getOrder() {
            // Null or empty order defaults to ascending; otherwise the text must match a SortOrder
            // name case-insensitively ("desc" gives DESC), or valueOf throws
            // IllegalArgumentException.
            if (Strings.isNullOrEmpty(order)) return SortOrder.ASC;
            return SortOrder.valueOf(order.toUpperCase());
        }

        public String getField() {
            // A sort rule without a field is rejected here, when it is read rather than when it is
            // built.
            if (Objects.isNull(field)) {
                throw new InvalidSearchRequestException("Sort field cannot be null");
            }

            return field;
        }
    }
}
