/*
 * Immutable response carrying the outcome of one profiler session: its id, its timing settings,
 * whether profiling data exists and the resulting file. It also carries an overall error, errors
 * per node and the nodes involved. All values are supplied to the constructor and exposed through
 * getters, and there are no setters.
 */
package com.melritix.lanet.server.rest.profiler;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.server.rest.responses.MetadataWrappedResponse;
import com.melritix.lanet.server.rest.responses.NodeIdNameResponse;

import java.util.List;
import java.util.Map;

import net.jcip.annotations.Immutable;

@Immutable
public final class ProfilerResultResponse extends MetadataWrappedResponse {
    private final String sessionId;
    private final long startTimeMillis;
    private final long sampleIntervalMillis;
    /**
     * This field is boxed so it may be null, unlike the start time and sample interval.
     */
    private final Long durationMillis;
    private final boolean profilerDataAvailable;
    private final String fileName;
    private final long fileSize;
    private final ImmutableMap<String, String> nodeErrors;
    private final String profilerError;
    private final ImmutableList<NodeIdNameResponse> nodes;

    public ProfilerResultResponse(String sessionId, long startTimeMillis, long sampleIntervalMillis, Long durationMillis, boolean profilerDataAvailable,
            String fileName, long fileSize, Map<String, String> nodeErrors, String profilerError, ImmutableList<NodeIdNameResponse> nodes) {
        // Only the session id, node errors and nodes are null-checked, so the duration, file name
        // and profiler error may be null.
        ValidationUtils.checkNull(sessionId);
        ValidationUtils.checkNull(nodeErrors);
        ValidationUtils.checkNull(nodes);

        this.sessionId = sessionId;
        this.startTimeMillis = startTimeMillis;
        this.sampleIntervalMillis = sampleIntervalMillis;
        this.durationMillis = durationMillis;
        this.profilerDataAvailable = profilerDataAvailable;
        this.fileName = fileName;
        this.fileSize = fileSize;
        // The node error map goes through toImmutableMap, while nodes must already be an
        // ImmutableList and are stored as given.
        this.nodeErrors = CollectionUtils.toImmutableMap(nodeErrors);
        this.profilerError = profilerError;
        this.nodes = nodes;
    }

    public String getSessionId() {
        return sessionId;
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

    public boolean isProfilerDataAvailable() {
        return profilerDataAvailable;
    }

    public String getFileName() {
        return fileName;
    }

    public long getFileSize() {
        return fileSize;
    }

    /**
     * Declared as returning Map, but it hands back the ImmutableMap held by the instance.
     */
    public Map<String, String> getNodeErrors() {
        return nodeErrors;
    }

    public String getProfilerError() {
        return profilerError;
    }

    /**
     * Returns the ImmutableList given at construction.
     */
    public List<NodeIdNameResponse> getNodes() {
        return nodes;
    }
}
