/*
 * Groups the documents of a search by the values they hold in one index field and runs a fresh set
 * of sub-operations inside each group. nextDocument reads the field's values, turns them into one
 * or more group keys and passes the document to each matching Group, which counts it and feeds its
 * own sub-operations. getResult then asks every group's sub-operations for their results, adds the
 * document count, sorts the groups with the comparator built in the constructor, applies the
 * optional limit and returns everything under the key "terms".
 */
package com.talrotro.agent.datastore.search.operations;

import com.talrotro.agent.datastore.exceptions.InvalidSearchRequestException;
import com.talrotro.agent.datastore.search.models.SortOrder;
import com.talrotro.agent.datastore.search.models.TermsRequest;
import com.talrotro.agent.datastore.utils.IndexFieldReader;
import com.talrotro.agent.datastore.utils.SortUtil;

import java.util.AbstractMap;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.OptionalInt;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexableField;

public class TermsOperation implements SearchOperation {

    /**
     * Key for each group's document count in its result map, which the COUNT sort also reads; a
     * sub-operation result under the same key is overwritten by the count.
     */
    private static final String COUNT_KEY = "count";

    private final String field;
    private final boolean flatten;
    private final OptionalInt limit;
    /**
     * Built once in the constructor, so a bad sort request throws InvalidSearchRequestException
     * when the operation is created, before any document is read.
     */
    private final Comparator<Map.Entry<String, Map<String, Object>>> resultsComparator;
    private final Supplier<List<SearchOperation>> subOperations;
    /**
     * Keyed by group value; a HashMap, so groups have no order until getResult sorts them.
     */
    private final Map<String, Group> groups;

    public TermsOperation(String field, boolean flatten, List<TermsRequest.Sort> sortOrders,
            OptionalInt limit, Supplier<List<SearchOperation>> subOperations) {
        this.field = field;
        this.flatten = flatten;
        this.limit = limit;
        this.subOperations = subOperations;
        this.resultsComparator = getResultsComparator(sortOrders);
        this.groups = new HashMap<>();
    }

    @Override
    public void nextDocument(Document doc) {
        final IndexableField[] fields = doc.getFields(field);
        // A document without the field joins no group and is counted nowhere.
        if (fields.length == 0) {
            return;
        }
        final List<String> values = Arrays.stream(fields)
                .map(IndexFieldReader::getValue)
                .collect(Collectors.toList());

        // With flatten, a document holding "b" and "a" is counted once in group "a" and once in
        // group "b"; a value repeated in one document is counted twice in its group.
        if (flatten) {
            for (String value : values) {
                handleDocValue(doc, value);
            }
        } else {
            // Without flatten, values are sorted before joining, so ["b","a"] and ["a","b"] both
            // give the single key "a,b".
            String value = values.stream()
                    .sorted(Comparator.naturalOrder())
                    .collect(Collectors.joining(","));
            handleDocValue(doc, value);
        }
    }

    private void handleDocValue(Document doc, String value) {
        // Each new group takes its own list from the supplier, so sub-operation state is never
        // shared between groups.
        groups.putIfAbsent(value, new Group(subOperations.get()));
        groups.get(value).handle(doc);
    }

    @Override
    public Map.Entry<String, Object> getResult() {
        final Map<String, Map<String, Object>> results = groups
                .entrySet()
                .stream()
                .collect(Collectors.toMap(Map.Entry::getKey,
                        e -> buildSubResults(e.getValue()),
                        (e1, e2) -> e2, LinkedHashMap::new));

        // Sorting and the limit run on the built results, and the LinkedHashMap keeps the sorted
        // order in the returned map.
        final Map<String, Map<String, Object>> processedResults = postProcessResults(results).collect(Collectors.toMap(
                Map.Entry::getKey,
                Map.Entry::getValue, (e1,e2) -> e2,
                LinkedHashMap::new));

        return new AbstractMap.SimpleEntry<>("terms", processedResults);
    }

    private Stream<Map.Entry<String, Map<String, Object>>> postProcessResults(
            Map<String, Map<String, Object>> results) {
        final Stream<Map.Entry<String, Map<String, Object>>> stream = results.entrySet().stream();
        final Stream<Map.Entry<String, Map<String, Object>>> sortedStream = stream.sorted(resultsComparator);
        if (limit.isPresent()) {
            return sortedStream.limit(limit.getAsInt());
        }
        return sortedStream;
    }

    private Comparator<Map.Entry<String, Map<String, Object>>> getResultsComparator(List<TermsRequest.Sort> sortOrders) {
        // Sorts are chained with thenComparing, so later ones only break ties; with no sorts every
        // pair compares equal and the stable sort keeps the HashMap order.
        return sortOrders.stream()
                .map(this::createComparator)
                .reduce(Comparator::thenComparing)
                .orElse((e1,e2) -> 0);
    }

    private Comparator<Map.Entry<String, Map<String, Object>>> createComparator(
            TermsRequest.Sort sortRules) {

        Comparator<Map.Entry<String, Map<String, Object>>> comparator;
        switch (sortRules.getField()) {
            case KEY:
                // Case-insensitive, so "Apple" and "apple" compare equal here.
                comparator = (e1, e2) -> e1.getKey().compareToIgnoreCase(e2.getKey());
                break;
            case COUNT:
                // A group with no count entry sorts as 0.
                comparator = Comparator.comparing(e -> (Integer) e.getValue().getOrDefault(COUNT_KEY, 0));
                break;
            case SCRIPT:
                if (!sortRules.getScript().isPresent()) {
                    throw new InvalidSearchRequestException("Sort script expected");
                }
                final TermsRequest.Sort.Script script = sortRules.getScript().get();
                final String operation = script.getOperation().trim();
                final String field = script.getField();

                // Looks up the sub-result named by the trimmed operation, then the field inside
                // it; a missing result or field gives null, which goes to SortUtil.compare.
                comparator = (e1, e2) -> {
                    Map<String, Object> operationResult1 =
                            (Map<String, Object>) e1.getValue().getOrDefault(operation, Collections.emptyMap());
                    Object value1 = operationResult1.get(field);
                    Map<String, Object> operationResult2 =
                            (Map<String, Object>) e2.getValue().getOrDefault(operation, Collections.emptyMap());
                    Object value2 = operationResult2.get(field);
                    return SortUtil.compare(value1, value2);
                };
                break;
            default:
                throw new InvalidSearchRequestException("unknown sort field");
        }
        // DESC reverses only this one comparator, so every sort in the chain keeps its own
        // direction.
        if (sortRules.getOrder() == SortOrder.DESC) {
            return comparator.reversed();
        }
        return comparator;
    }

    private Map<String, Object> buildSubResults(Group group) {
        // Collectors.toMap throws IllegalStateException if two sub-operations return the same
        // result key.
        Map<String, Object> results = group
                .getOperations()
                .stream()
                .map(SearchOperation::getResult)
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
        results.put(COUNT_KEY, group.getCount());
        return results;
    }

    /**
     * Per-value bucket: count is the number of handle calls, and every call passes the document to
     * each of the group's sub-operations.
     */
    private static final class Group {
        private final List<SearchOperation> operations;

        private int count;

        private Group(List<SearchOperation> operations) {
            this.operations = operations;
            this.count = 0;
        }

        private void handle(Document doc) {
            count++;
            operations.forEach(op -> op.nextDocument(doc));
        }

        List<SearchOperation> getOperations() {
            return operations;
        }

        int getCount() {
            return count;
        }

    }
}
