/*
 * Contract for a per-document aggregation: feed each document, then read one named result.
 */
package com.talrotro.agent.datastore.search.operations;

import java.util.Map;

import org.apache.lucene.document.Document;

public interface SearchOperation {
    void nextDocument(Document document);

    Map.Entry<String, Object> getResult();
}
