/*
 * Maps a requested sort on one field to a Lucene SortField, chosen by the field's type in the
 * index format. INT and LONG get numeric sorts and KEYWORD gets a string sort. TEXT,
 * ARRAY_KEYWORD, any other type and fields missing from the format all throw
 * UnsupportedOperationException.
 */
package com.talrotro.agent.datastore.search;

import com.talrotro.agent.datastore.index.models.IndexFieldInfo;
import com.talrotro.agent.datastore.index.models.IndexFormat;
import com.talrotro.agent.datastore.search.models.SearchRequests;
import com.talrotro.agent.datastore.search.models.SortOrder;

import java.text.MessageFormat;
import java.util.Map;

import org.apache.lucene.search.SortField;
import org.apache.lucene.search.SortedNumericSortField;

public class SearchSortFactory {

    private final Map<String, IndexFieldInfo> fields;

    /**
     * Only the fields map is kept, so one factory can serve every sort rule of a request.
     */
    public SearchSortFactory(IndexFormat indexFormat) {
        fields = indexFormat.getFields();
    }

    public SortField create(SearchRequests.Sort sortInfo) {
        String field = sortInfo.getField();
        IndexFieldInfo indexFieldInfo = fields.get(field);

        if(indexFieldInfo == null) {
            throw new UnsupportedOperationException(MessageFormat.format("Could not find sort field ''{0}''", field));
        }

        switch (indexFieldInfo.getType()){
            case INT:
                return new SortedNumericSortField(field, SortField.Type.INT, reverse(sortInfo));
            case LONG:
                return new SortedNumericSortField(field, SortField.Type.LONG, reverse(sortInfo));
            case KEYWORD:
                return new SortField(field, SortField.Type.STRING, reverse(sortInfo));
            case TEXT:
            case ARRAY_KEYWORD:
                throw new UnsupportedOperationException(MessageFormat.format("Type of sort field ''{0}'' not supported", field));
            default:
                throw new UnsupportedOperationException(MessageFormat.format("Unknown type ''{0}''", indexFieldInfo.getType()));
        }
    }

    /**
     * Only ASC sorts ascending; any other order, including a missing one, reverses the sort.
     */
    private boolean reverse(SearchRequests.Sort sortInfo) {
        return sortInfo.getOrder() != SortOrder.ASC;
    }
}
