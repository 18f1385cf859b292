/*
 * Builds one Lucene Document through chained add calls and then hands it to the supplied
 * IndexWriter. Each add method appends a field and returns this, so calls can chain. write picks
 * between replacing and appending based on the global DatabaseConfig update flag.
 */
package com.talrotro.agent.datastore.database;

import com.talrotro.agent.datastore.config.DatabaseConfig;

import java.io.IOException;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.LongPoint;
import org.apache.lucene.document.StringField;
import org.apache.lucene.document.TextField;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.Term;

public class DocumentWriter {

    private final IndexWriter indexWriter;
    /**
     * write never clears this document, so a second write call sends the same fields again, plus
     * any added since.
     */
    private final Document document;

    public DocumentWriter(final IndexWriter indexWriter) {
        this(indexWriter, new Document());
    }

    public DocumentWriter(final IndexWriter indexWriter, final Document document) {
        this.indexWriter = indexWriter;
        this.document = document;
    }

    /**
     * TextField is split into tokens for full-text matching, whereas addStringField indexes the
     * whole value as a single token.
     */
    public DocumentWriter addTextField(final String name, final String value, final Field.Store stored) {
        document.add(new TextField(name, value, stored));
        return this;
    }

    public DocumentWriter addStringField(final String name, final String value, final Field.Store stored) {
        document.add(new StringField(name, value, stored));
        return this;
    }

    /**
     * LongPoint indexes the number for exact and range queries but does not store it, so it cannot
     * be read back from search hits.
     */
    public DocumentWriter addLongPoint(final String name, final long value) {
        document.add(new LongPoint(name, value));
        return this;
    }

    /**
     * The path argument matters only in update mode; in append mode it is ignored.
     */
    public void write(final String path) throws IOException {
        // In update mode any existing document whose "path" term equals this path is replaced,
        // which only matches if the caller also added path untokenized, e.g. via
        // addStringField("path", ...); in append mode the same path can be written more than once.
        if (DatabaseConfig.getInstance().isUpdate())
            indexWriter.updateDocument(new Term("path", path), document);
        else
            indexWriter.addDocument(document);
    }
}
