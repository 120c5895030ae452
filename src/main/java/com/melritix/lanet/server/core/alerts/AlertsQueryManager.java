/*
 * Hands out random UUID query ids and tracks running ones in a synchronized set; createQueryId
 * only avoids ids already registered and does not register its result, so callers pair startQuery
 * with stopQuery.
 */
package com.melritix.lanet.server.core.alerts;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class AlertsQueryManager {
    private final Set<String> runningQueries = Collections.synchronizedSet(new HashSet<String>());

    public String createQueryId() {
        String uuid;
        do {
            uuid = UUID.randomUUID().toString();
        } while (runningQueries.contains(uuid));

        return uuid;
    }

    public void startQuery(String queryId) {
        runningQueries.add(queryId);
    }

    public void stopQuery(String queryId) {
        runningQueries.remove(queryId);
    }
}
