/*
 * Adds up the numeric value of each requested field over the documents fed to nextDocument. Fields
 * are checked against index types at construction. Each field keeps a running long total, and
 * getResult returns them under the key "sum".
 */
package com.talrotro.agent.datastore.search.operations;

import com.talrotro.agent.datastore.index.models.IndexFieldInfo;

import java.util.AbstractMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.lucene.document.Document;

public class SumOperation implements SearchOperation {

    private final List<SingleSum> operations;

    public SumOperation(List<String> fields, Map<String, IndexFieldInfo> indexFields) {
        // Validation runs here, so a non-numeric index field fails before any document is read.
        this.operations = fields.stream()
                .map(field -> this.mapOperation(field, indexFields))
                .collect(Collectors.toList());
    }

    @Override
    public void nextDocument(Document doc) {
        this.operations.forEach(op -> op.sum(doc));
    }

    @Override
    public Map.Entry<String, Object> getResult() {
        // Every requested field appears, with 0 when no document had it. A repeated field name
        // makes toMap throw IllegalStateException.
        Map<String, Long> results = this.operations.stream()
                .collect(Collectors.toMap(SingleSum::getField, SingleSum::getTotal));
        return new AbstractMap.SimpleEntry<>("sum", results);
    }

    private SingleSum mapOperation(String field, Map<String, IndexFieldInfo> indexFields) {
        OperationUtil.validateNumber(field, indexFields, "sum operation");
        return new SingleSum(field);
    }

    private static final class SingleSum {
        private final String field;
        private long total;

        private SingleSum(String field) {
            this.field = field;
            this.total = 0;
        }

        void sum(Document doc) {
            String value = doc.get(field);

            // Documents lacking the field add nothing.
            if (value == null) return;

            // Non-numeric text throws NumberFormatException. Totals past the long range wrap
            // around, as Java long addition does.
            total += Long.parseLong(value);
        }

        public String getField() {
            return field;
        }

        public long getTotal() {
            return total;
        }
    }
}
