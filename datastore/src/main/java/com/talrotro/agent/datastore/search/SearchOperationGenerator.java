/*
 * Turns a map of operation name to untyped value into SearchOperation instances. Each value is
 * converted by Gson into a tree and then bound to the request model for that operation, and the
 * model's fields, plus the shared index field map where needed, go into the operation's
 * constructor. A terms operation gets a supplier that builds its nested sub map through this same
 * path, so nesting is handled recursively. An unrecognised key throws ServerException for the
 * whole map.
 */
package com.talrotro.agent.datastore.search;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.talrotro.agent.datastore.index.models.IndexFieldInfo;
import com.talrotro.agent.datastore.search.models.ContentRequest;
import com.talrotro.agent.datastore.search.models.SimpleNumberRequest;
import com.talrotro.agent.datastore.search.models.TermsRequest;
import com.talrotro.agent.datastore.search.operations.ContentOperation;
import com.talrotro.agent.datastore.search.operations.MaxOperation;
import com.talrotro.agent.datastore.search.operations.MinOperation;
import com.talrotro.agent.datastore.search.operations.SearchOperation;
import com.talrotro.agent.datastore.search.operations.SumOperation;
import com.talrotro.agent.datastore.search.operations.TermsOperation;
import com.talrotro.agent.datastore.web.ServerException;

import java.text.MessageFormat;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

public class SearchOperationGenerator {
    private final Gson gson;
    /**
     * Field name to type and analyzer info, passed by reference to the content and numeric
     * operations.
     */
    private final Map<String, IndexFieldInfo> indexFields;

    public SearchOperationGenerator(Gson gson, Map<String, IndexFieldInfo> indexFields) {
        this.gson = gson;
        this.indexFields = indexFields;
    }

    /**
     * Result order follows the map's iteration order; an empty map gives an empty list, and the
     * first unrecognised key throws, so no partial list is returned.
     */
    List<SearchOperation> createOperations(Map<String, Object> operations) {
        return operations.entrySet().stream()
                .map(this::createOperation)
                .collect(Collectors.toList());
    }

    private SearchOperation createOperation(Map.Entry<String, Object> entry) {
        // Keys match exactly and case-sensitively, so 'Sum' falls through to the exception below.
        switch (entry.getKey()) {
            case "sum":
                return createSimpleOperation(entry.getValue(), SumOperation::new);
            case "max":
                return createSimpleOperation(entry.getValue(), MaxOperation::new);
            case "min":
                return createSimpleOperation(entry.getValue(), MinOperation::new);
            case "terms":
                return createTermsOperation(entry.getValue());
            case "content":
                return createContentOperation(entry.getValue());
        }

        throw new ServerException(MessageFormat.format("Unrecognised operation: ''{0}''", entry.getKey()));
    }

    /**
     * sum, max and min share this path: the value is bound to SimpleNumberRequest, and only its
     * field list, with the index field map, reaches the constructor given as operationFunction.
     */
    private SearchOperation createSimpleOperation(Object modelData, BiFunction<List<String>, Map<String, IndexFieldInfo>, SearchOperation> operationFunction) {
        // toJsonTree then fromJson converts the untyped value, such as a map holding a fields
        // list, into the typed model without going through JSON text.
        JsonElement jsonElement = gson.toJsonTree(modelData);
        SimpleNumberRequest model = gson.fromJson(jsonElement, SimpleNumberRequest.class);
        return operationFunction.apply(model.getFields(), this.indexFields);
    }

    private TermsOperation createTermsOperation(Object modelData) {
        JsonElement jsonElement = gson.toJsonTree(modelData);
        TermsRequest model = gson.fromJson(jsonElement, TermsRequest.class);
        // Sub-operations are not built here; they are built each time the supplier is called, so
        // an unrecognised nested key throws then rather than during this call.
        return new TermsOperation(model.getField(), model.isFlatten(), model.getSort(this.gson), model.getLimit(), () -> this.buildSubOperations(model));
    }

    private ContentOperation createContentOperation(Object modelData) {
        JsonElement jsonElement = gson.toJsonTree(modelData);
        ContentRequest model = gson.fromJson(jsonElement, ContentRequest.class);

        // Unlike terms, content receives the index field map alongside its fields, sort and limit.
        return new ContentOperation(model.getFields(), model.getSort(this.gson), model.getLimit(), this.indexFields);
    }

    private List<SearchOperation> buildSubOperations(TermsRequest model) {
        // A missing sub map yields no sub-operations instead of a NullPointerException from
        // entrySet.
        if(model.getSub() == null) {
            return Collections.emptyList();
        }

        return this.createOperations(model.getSub());
    }
}
