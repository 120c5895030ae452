/*
 * Declares session-based profiling operations: start a session over chosen nodes with a sample
 * interval and optional duration, stop it, and list, fetch or remove results by session UUID.
 */
package com.melritix.lanet.profiler;

import com.melritix.commons.ex.NoSuchObjectException;
import com.melritix.lanet.commons.node.NodeId;

import java.util.List;
import java.util.UUID;

public interface ProfilerManager {

    List<UUID> getSessionIds();

    UUID startSession(List<NodeId> nodeIds, long sampleIntervalMillis, Long durationMillis) throws ProfilerException;

    void stopSession(UUID sessionId);

    List<ProfilerResult> getResults();

    ProfilerResult getResult(UUID sessionId) throws NoSuchObjectException;

    void removeResult(UUID sessionId);
}
