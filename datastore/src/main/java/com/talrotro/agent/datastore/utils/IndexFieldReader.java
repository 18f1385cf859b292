package com.talrotro.agent.datastore.utils;

import org.apache.lucene.index.IndexableField;

public class IndexFieldReader {

    public static String getValue(IndexableField field) {
        // The index stores string and binary without any signal to
        // how the value was stored so we have to try both here.
        // If we convert the binary to UTF8 and have a string we are good.
        String value = field.stringValue();
        if (value != null) {
            return value;
        }
        // No string was stored, so the binary bytes are taken to be UTF-8 text.
        return field.binaryValue().utf8ToString();
    }
}
