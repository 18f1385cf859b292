/*
 * Tracks the smallest numeric value of each requested field across the documents fed to
 * nextDocument. Fields are checked against the index field types when the object is built. Each
 * field gets its own running minimum, and getResult returns them under the key "min".
 */
package com.talrotro.agent.datastore.search.operations;

import com.talrotro.agent.datastore.index.models.IndexFieldInfo;

import java.util.AbstractMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.lucene.document.Document;

public class MinOperation implements SearchOperation {

    private final List<SingleMin> operations;

    public MinOperation(List<String> fields, Map<String, IndexFieldInfo> indexFields) {
        // Validation runs here, so a non-numeric index field fails at construction, before any
        // document is read.
        this.operations = fields.stream()
                .map(field -> this.mapOperation(field, indexFields))
                .collect(Collectors.toList());
    }

    @Override
    public void nextDocument(Document doc) {
        this.operations.forEach(op -> op.handle(doc));
    }

    @Override
    public Map.Entry<String, Object> getResult() {
        // Fields never seen in any document have no minimum and are left out. A repeated field
        // name makes toMap throw IllegalStateException.
        Map<String, Long> results = this.operations.stream()
                .filter(op -> op.getMin().isPresent())
                .collect(Collectors.toMap(SingleMin::getField, op -> op.getMin().get()));

        return new AbstractMap.SimpleEntry<>("min", results);
    }

    private SingleMin mapOperation(String field, Map<String, IndexFieldInfo> indexFields) {
        // Throws if the index types the field as anything but INT or LONG. Fields absent from the
        // index pass.
        OperationUtil.validateNumber(field, indexFields, "min operation");
        return new SingleMin(field);
    }

    private static final class SingleMin {
        private final String field;
        private Long min;

        private SingleMin(String field) {
            this.field = field;
            this.min = null;
        }

        void handle(Document doc) {
            // Documents lacking the field are skipped and leave the minimum unchanged.
            String value = doc.get(field);

            if (value == null) {
                return;
            }

            // A stored value that is not a whole number throws NumberFormatException.
            long current = Long.parseLong(doc.get(field));
            // A null min means no value yet, so the first value seen always becomes the minimum.
            if (min == null || current < min) {
                min = current;
            }
        }

        String getField() {
            return field;
        }

        Optional<Long> getMin() {
            return Optional.ofNullable(min);
        }
    }
}
