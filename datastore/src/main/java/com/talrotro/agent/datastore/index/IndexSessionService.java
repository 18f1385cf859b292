package com.talrotro.agent.datastore.index;

import com.talrotro.agent.datastore.index.models.IndexValues;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.stream.Stream;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexableField;

/**
 * Manages a index writer session which is responsible for adding index documents to a lucene index based on a function
 * generated from the fields associated with the index.
 */
public class IndexSessionService {

    private final IndexWriter indexWriter;
    private final Map<String, BiFunction<String, Object, Stream<IndexableField>>> indexValueFunctionMap;

    /**
     * Keys are field names; any entry key missing from the map is rejected when indexed.
     */
    IndexSessionService(IndexWriter indexWriter, Map<String, BiFunction<String, Object, Stream<IndexableField>>> indexValueFunctionMap) {
        this.indexWriter = indexWriter;
        this.indexValueFunctionMap = indexValueFunctionMap;
    }

    /**
     * Index the given entries based on the provided fields.
     *
     * @param entries    The entries to create documents for
     * @throws IOException           if there was a problem
     * @throws EntryIndexException   if there was a problem with a provided entry
     */
    public void indexEntries(IndexValues entries) throws IOException, EntryIndexException {
        // Entries are written in order; if one fails, earlier entries have already been added to
        // the writer.
        for (Map<String, Object> entry : entries.getEntries()) {
            indexEntry(entry);
        }
    }

    /**
     * Closes the index writer
     *
     * @throws IOException if the writer could not be closed
     */
    void close() throws IOException {
        indexWriter.close();
    }

    private void indexEntry(Map<String, Object> values) throws IOException, EntryIndexException {
        Document doc = new Document();

        for (Map.Entry<String, Object> entry : values.entrySet()) {
            try {
                // A missing key makes get return null; the resulting NullPointerException, like
                // any other raised while mapping a value, is reported as an undefined field.
                indexValueFunctionMap.get(entry.getKey())
                        .apply(entry.getKey(), entry.getValue())
                        .forEach(doc::add);
            } catch (NullPointerException ex) {
                throw new EntryIndexException(MessageFormat.format("Could not find defined field for ''{0}''", entry.getKey()));
            }
        }

        // Reached only after every value mapped, so a failing entry adds no partial document.
        indexWriter.addDocument(doc);
    }

    /**
     * Updates index value functions, returning a new session service.
     *
     * @param newIndexValueFunctionMap New mapping of index fields to functions
     * @return New session service using the same writer with the updated mapping
     */
    IndexSessionService update(Map<String, BiFunction<String, Object, Stream<IndexableField>>> newIndexValueFunctionMap) {
        // The new service shares the same writer, so closing either one closes it for both.
        return new IndexSessionService(indexWriter, newIndexValueFunctionMap);
    }

    /**
     * Raised when there was a problem processing an entry.
     */
    public static class EntryIndexException extends Exception {
        EntryIndexException(String message) {
            super(message);
        }
    }
}
