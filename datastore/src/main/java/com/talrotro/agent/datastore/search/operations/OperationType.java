/*
 * Operation kinds named in requests and checked by sort scripts.
 */
package com.talrotro.agent.datastore.search.operations;

public enum OperationType {
    SUM,
    MAX,
    MIN,
    CONTENT,
    TERMS
}
