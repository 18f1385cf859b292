/*
 * Shared check used by the sum, max and min operations before they accept a field.
 */
package com.talrotro.agent.datastore.search.operations;

import com.talrotro.agent.datastore.index.models.IndexEntryType;
import com.talrotro.agent.datastore.index.models.IndexFieldInfo;

import java.text.MessageFormat;
import java.util.Map;

public class OperationUtil {

    public static void validateNumber(String field, Map<String, IndexFieldInfo> indexFields, String operationDescription) {
        // Only fields the index knows are checked. An unknown field passes, and its values are
        // parsed later as longs.
        if (indexFields.containsKey(field)) {
            IndexEntryType type = indexFields.get(field).getType();
            if (type != IndexEntryType.INT && type != IndexEntryType.LONG) {
                // The doubled quotes are MessageFormat escaping, so the message shows the field in
                // single quotes.
                throw new RuntimeException(MessageFormat.format("Could not create {0} for ''{1}'', type not supported", operationDescription, field));
            }
        }
    }
}
