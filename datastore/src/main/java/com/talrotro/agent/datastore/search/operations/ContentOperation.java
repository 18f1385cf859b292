/*
 * Collects selected stored fields of each document into a list of maps, then sorts and trims them
 * into a single "content" result. Each document passes through the extraction function, then
 * through per-field value remapping, and is appended. The append can trigger an early
 * sort-and-trim that bounds memory while a limit is set. getResult does the final sort and cut.
 * The list, the remap cache and the trimming consumer all share mutable state, so one instance
 * serves a single pass.
 */
package com.talrotro.agent.datastore.search.operations;

import com.talrotro.agent.datastore.index.models.IndexEntryType;
import com.talrotro.agent.datastore.index.models.IndexFieldInfo;
import com.talrotro.agent.datastore.search.models.ContentRequest;
import com.talrotro.agent.datastore.search.models.SortOrder;
import com.talrotro.agent.datastore.utils.IndexFieldReader;
import com.talrotro.agent.datastore.utils.SortUtil;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.OptionalInt;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexableField;

public class ContentOperation implements SearchOperation {

    /**
     * Turns a document into field name to list of string values, keeping only the requested
     * fields.
     */
    private final Function<Document, Map<String, List<String>>> operation;
    private final Map<String, IndexFieldInfo> indexFields;
    /**
     * Per-field remapping function, built on first use of a field name and reused afterwards.
     */
    private final Map<String, Function<List<String>, Object>> remapCache;
    /**
     * Receives the list size after each append and may replace the content list with a sorted,
     * trimmed copy.
     */
    private final Consumer<Integer> contentFilter;
    private final Comparator<Map<String, Object>> sortComparator;
    private final OptionalInt limit;

    /**
     * Not final because the content filter and getResult replace it with trimmed lists.
     */
    private List<Map<String, Object>> content = new ArrayList<>();

    public ContentOperation(List<String> fields, List<ContentRequest.Sort> sort, OptionalInt limit, Map<String, IndexFieldInfo> indexFields) {
        this.indexFields = indexFields;
        this.limit = limit;
        this.remapCache = new HashMap<>();
        // A field name that repeats in a document has its values joined by merge. For example, two
        // "tag" fields give ["a","b"].
        this.operation = doc -> doc.getFields().stream()
                .filter(fieldFilter(fields))
                .collect(Collectors.toMap(
                        IndexableField::name,
                        field -> Collections.singletonList(IndexFieldReader.getValue(field)),
                        this::merge
                ));

        // Chains the rules in order, so later rules break ties of earlier ones. With no rules, the
        // comparator treats everything as equal and sorting keeps insertion order.
        this.sortComparator = sort.stream()
                .map(this::getSortComparator)
                .reduce(Comparator::thenComparing)
                .orElse((e1, e2) -> 0);

        this.contentFilter = createContentFilter();
    }

    private Consumer<Integer> createContentFilter() {
        // It worth to filter content when we have reached some big number of Maps
        // to reduce memory consumption for large datasets
        int sizeMultiplier = 10;

        // Without a limit, nothing may be dropped, so the filter does nothing.
        if (!limit.isPresent()) {
            return size -> {
            };
        }

        return size -> {
            // With limit 5, trimming happens once the list passes 50 entries and keeps the best 5
            // by the comparator. Sorting before the cut is what keeps the right entries.
            if (size > (limit.getAsInt() * sizeMultiplier)) {
                content.sort(sortComparator);
                content = new ArrayList<>(content.subList(0, Math.min(limit.getAsInt(), size)));
            }
        };
    }

    private Predicate<IndexableField> fieldFilter(List<String> fields) {
        // An empty field list selects every stored field.
        if (fields.isEmpty()) {
            return field -> true;
        } else {
            return field -> fields.contains(field.name());
        }
    }

    private Comparator<Map<String, Object>> getSortComparator(ContentRequest.Sort sortRules) {
        String field = sortRules.getField();
        Comparator<Map<String, Object>> comparator = (e1, e2) -> SortUtil.compare(e1.get(field), e2.get(field));

        // Reversing the whole comparator flips this rule only, since each rule is reversed before
        // chaining.
        if (sortRules.getOrder() == SortOrder.DESC) {
            return comparator.reversed();
        } else {
            return comparator;
        }
    }

    @Override
    public void nextDocument(Document doc) {
        // Fields with no values are dropped so that remapping never reads from an empty list.
        Map<String, Object> entryContent = this.operation.apply(doc).entrySet().stream()
                .filter(e -> !e.getValue().isEmpty())
                .collect(Collectors.toMap(
                        Map.Entry::getKey,
                        e -> remapValue(e.getKey(), e.getValue())
                ));
        this.content.add(entryContent);
        this.contentFilter.accept(content.size());
    }

    @Override
    public Map.Entry<String, Object> getResult() {
        // Sorting happens again here because entries appended after the last trim are unsorted.
        content.sort(sortComparator);

        if (limit.isPresent()) {
            // subList returns a view of the sorted list. The cut never exceeds the current size.
            content = content.subList(0, Math.min(limit.getAsInt(), content.size()));
        }

        return new AbstractMap.SimpleEntry<>("content", content);
    }

    private Object remapValue(String field, List<String> value) {
        // The first call for a field caches its remap function; later calls reuse it.
        return remapCache.computeIfAbsent(field, this::getRemapFunction).apply(value);
    }

    private Function<List<String>, Object> getRemapFunction(String field) {
        // Fields typed ARRAY_KEYWORD keep their full value list. Every other or unknown field
        // keeps only its first value, so ["x","y"] becomes "x".
        if (indexFields.containsKey(field)) {
            IndexEntryType type = indexFields.get(field).getType();
            if (type == IndexEntryType.ARRAY_KEYWORD) return v -> v;
        }

        return v -> v.get(0);
    }

    private List<String> merge(List<String> oldVal, List<String> newVal) {
        // Builds a new list instead of mutating oldVal, which may be an immutable singletonList.
        ArrayList<String> values = new ArrayList<>(oldVal);
        values.addAll(newVal);
        return values;
    }
}
