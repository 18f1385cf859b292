/*
 * Counts, per scan id, how many queries are running, under a lock on the map; the count goes up on
 * add and down on remove, and the entry is dropped once it drops below 1.
 */
package com.talrotro.agent.datastore.services;

import java.util.HashMap;
import java.util.Map;

public class ActiveQueryService {
    private final Map<String, Byte> activeQueries = new HashMap<>();

    public byte addActiveQuery(String scanId) {
        synchronized (activeQueries) {
            return activeQueries.compute(scanId, (key, value) -> value == null ? 1 : (byte) (value + 1));
        }
    }

    public byte removeActiveQuery(String scanId) {
        synchronized (activeQueries) {
            // Removing an unknown scan id returns 0 and leaves no entry behind.
            Byte activeRefs = activeQueries.compute(scanId, (key, value) -> value == null ? 0 : (byte) (value - 1));
            if (activeRefs < 1) {
                activeQueries.remove(scanId);
            }
            return activeRefs;
        }
    }

    public byte activeQueries(String scanId) {
        synchronized (activeQueries) {
            return activeQueries.getOrDefault(scanId, (byte) 0);
        }
    }
}
