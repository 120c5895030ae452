/*
 * Carries a list of flow segments as a command result, and hands back the same list reference it
 * was given, without copying it.
 */
package com.melritix.lanet.client.core.netflow.command.system;

import com.melritix.lanet.commons.core.topology.netflow.FlowSegment;
import com.melritix.lanet.commons.remote.netflow.dto.CommandResult;

import java.util.List;

public class MediatraceSegmentResult implements CommandResult {

    private final List<FlowSegment> segments;

    public MediatraceSegmentResult(List<FlowSegment> segments) {
        this.segments = segments;
    }

    public List<FlowSegment> getSegments() {
        return segments;
    }
}
