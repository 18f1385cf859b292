/*
 * Field types an index entry can take; IndexFieldInfo.getType matches them by upper-cased name.
 */
package com.talrotro.agent.datastore.index.models;

public enum IndexEntryType {
    TEXT,
    LONG,
    KEYWORD,
    INT,
    ARRAY_KEYWORD;
}
