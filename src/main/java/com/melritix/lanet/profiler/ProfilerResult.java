/*
 * An immutable record of one profiling session's outcome: its settings, its start time, where the
 * samples were written, and which nodes or the whole run failed. ProfilerManagerImpl builds one
 * per session when profiling ends. On success it has a data file and no exception; on failure it
 * has a null data file, an empty error map and the exception.
 */
package com.melritix.lanet.profiler;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.node.NodeId;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.jcip.annotations.Immutable;

@Immutable
public final class ProfilerResult {
    private final UUID sessionId;
    private final ImmutableList<NodeId> nodeIds;
    private final long startTimeMillis;
    private final long sampleIntervalMillis;
    /**
     * Null when the session had no fixed length and ran until stopped.
     */
    private final Long durationMillis;
    /**
     * Null for a session whose profiling threw.
     */
    private final File dataFile;
    /**
     * Error text per node; it may be empty, and the constructor checks it against null.
     */
    private final ImmutableMap<NodeId, String> nodeErrors;
    /**
     * Null when the supervisor's profile call returned normally.
     */
    private final Exception profilerException;

    public ProfilerResult(UUID sessionId, List<NodeId> nodeIds, long startTimeMillis, long sampleIntervalMillis,
            Long durationMillis, File dataFile, Map<NodeId, String> nodeErrors,
            Exception profilerException) {
        ValidationUtils.checkNull(sessionId);
        ValidationUtils.checkNull(nodeErrors);
        this.sessionId = sessionId;
        this.nodeIds = CollectionUtils.toImmutableList(nodeIds);
        this.startTimeMillis = startTimeMillis;
        this.sampleIntervalMillis = sampleIntervalMillis;
        this.durationMillis = durationMillis;
        this.dataFile = dataFile;
        this.nodeErrors = CollectionUtils.toImmutableMap(nodeErrors);
        this.profilerException = profilerException;
    }

    public UUID getSessionId() {
        return sessionId;
    }

    public List<NodeId> getNodeIds() {
        return nodeIds;
    }

    public long getStartTimeMillis() {
        return startTimeMillis;
    }

    public long getSampleIntervalMillis() {
        return sampleIntervalMillis;
    }

    public Long getDurationMillis() {
        return durationMillis;
    }

    public File getDataFile() {
        return dataFile;
    }

    public Map<NodeId, String> getNodeErrors() {
        return nodeErrors;
    }

    public Exception getProfilerException() {
        return profilerException;
    }
}
