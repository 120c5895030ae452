package com.melritix.lanet.profiler;

import com.melritix.lanet.commons.node.NodeId;

import java.io.File;
import java.util.List;

public interface ProfilerSupervisor {

    /**
     * Passes a null duration, so profiling runs until stop() is called.
     */
    default ProfilerSupervisorResult profile(File file, List<NodeId> nodeIds, long sampleIntervalMillis) throws ProfilerException {
        return profile(file, nodeIds, sampleIntervalMillis, null);
    }

    /**
     * This method blocks until profiling has either completed or an exception was thrown.
     */
    ProfilerSupervisorResult profile(File file, List<NodeId> nodeIds, long sampleIntervalMillis, Long durationMillis) throws ProfilerException;

    /**
     * Stop an ongoing profiling.
     */
    void stop();
}
