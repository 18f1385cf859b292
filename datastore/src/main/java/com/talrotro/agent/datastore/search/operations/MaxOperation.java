/*
 * Tracks the largest numeric value of each requested field across the documents fed to
 * nextDocument. Fields are checked against the index field types when the object is built. Each
 * field gets its own running maximum, and getResult returns them under the key "max".
 */
package com.talrotro.agent.datastore.search.operations;

import com.talrotro.agent.datastore.index.models.IndexFieldInfo;

import java.util.AbstractMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.lucene.document.Document;

public class MaxOperation implements SearchOperation {

    private final List<SingleMax> operations;

    public MaxOperation(List<String> fields, Map<String, IndexFieldInfo> indexFields) {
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
        // Fields never seen in any document have no maximum and are left out of the result. A
        // repeated field name makes toMap throw IllegalStateException.
        Map<String, Long> results = this.operations.stream()
                .filter(op -> op.getMax().isPresent())
                .collect(Collectors.toMap(SingleMax::getField, op -> op.getMax().get()));

        return new AbstractMap.SimpleEntry<>("max", results);
    }

    private SingleMax mapOperation(String field, Map<String, IndexFieldInfo> indexFields) {
        // Throws if the index types the field as anything but INT or LONG. Fields absent from the
        // index pass.
        OperationUtil.validateNumber(field, indexFields, "max operation");
        return new SingleMax(field);
    }

    private static final class SingleMax {
        private final String field;
        private Long max;

        private SingleMax(String field) {
            this.field = field;
            this.max = null;
        }

        void handle(Document doc) {
            // Documents lacking the field are skipped and leave the maximum unchanged.
            String value = doc.get(field);

            if (value == null) {
                return;
            }

            // A stored value that is not a whole number throws NumberFormatException.
            long current = Long.parseLong(doc.get(field));
            // A null max means no value yet, so the first value seen always becomes the maximum.
            if (max == null || current > max) {
                max = current;
            }
        }

        String getField() {
            return field;
        }

        Optional<Long> getMax() {
            return Optional.ofNullable(max);
        }
    }
}
