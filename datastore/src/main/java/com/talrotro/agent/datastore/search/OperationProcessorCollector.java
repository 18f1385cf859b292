/*
 * Lucene collector that loads the stored fields of each matching document and hands the Document
 * to every search operation in list order. Lucene calls doSetNextReader before collecting from
 * each segment, so reader matches the segment whose local doc ids collect receives.
 */
package com.talrotro.agent.datastore.search;

import com.talrotro.agent.datastore.search.operations.SearchOperation;

import java.io.IOException;
import java.util.List;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.LeafReader;
import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.search.SimpleCollector;

public class OperationProcessorCollector extends SimpleCollector {
    private final List<SearchOperation> searchOperations;
    /**
     * Segment-local reader; the doc ids passed to collect are relative to it.
     */
    private LeafReader reader;

    OperationProcessorCollector(List<SearchOperation> searchOperations) {
        this.searchOperations = searchOperations;
    }

    @Override
    public boolean needsScores() {
        // No scores are computed because the operations receive only the loaded Document.
        return false;
    }

    @Override
    public void collect(int doc) throws IOException {
        Document document = reader.document(doc);

        // Publish document to the operations
        this.searchOperations.forEach(op -> op.nextDocument(document));
    }

    @Override
    protected void doSetNextReader(LeafReaderContext context) {
        this.reader = context.reader();
    }
}
