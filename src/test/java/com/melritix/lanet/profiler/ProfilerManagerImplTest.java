/*
 * Checks that a profiling session started with a duration of -1 ends on its own, leaves no running
 * session, and records an exception in its result. The manager gets a supervisor that profiles
 * nothing. The test polls getSessionIds every 10 ms for up to 10 s, because the session may end
 * after startSession returns.
 */
package com.melritix.lanet.profiler;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melritix.lanet.commons.node.NodeId;

import java.io.File;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A session that cannot start, here because of a negative duration.
 */
class ProfilerManagerImplTest {

    @TempDir
    Path resultsDir;

    @Test
    void failedSessionFreesTheProfiler() throws Exception {
        ProfilerManagerImpl manager = new ProfilerManagerImpl(new NoNodesSupervisor(), resultsDir.toFile());

        // Arguments are an empty node list, a 100 ms sample interval and a -1 ms duration. The
        // negative duration is what makes the session fail.
        UUID sessionId = manager.startSession(Collections.<NodeId>emptyList(), 100L, -1L);

        long deadline = System.currentTimeMillis() + 10_000L;
        while (!manager.getSessionIds().isEmpty() && System.currentTimeMillis() < deadline) {
            Thread.sleep(10L);
        }
        assertTrue(manager.getSessionIds().isEmpty(), "profiler still reported as running");
        // The result is still available by its id after the session has left getSessionIds.
        assertNotNull(manager.getResult(sessionId).getProfilerException());
    }

    /**
     * Returns an empty result map from profile and does nothing on stop.
     */
    private static final class NoNodesSupervisor implements ProfilerSupervisor {
        @Override
        public ProfilerSupervisorResult profile(File file, List<NodeId> nodeIds, long sampleIntervalMillis, Long durationMillis) {
            return new ProfilerSupervisorResult(Collections.emptyMap());
        }

        @Override
        public void stop() {
        }
    }
}
