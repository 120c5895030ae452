/*
 * Receives hierarchy cache events in batches, one list per call.
 */
package com.melritix.lanet.server.model.cache;

import java.util.List;

public interface HierarchyCacheListener {
    void hierarchyCacheEvents(List<HierarchyCacheEvent> events);
}
