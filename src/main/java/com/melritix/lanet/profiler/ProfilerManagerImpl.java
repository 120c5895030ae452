/*
 * Runs at most one CPU profiling session at a time on a background thread and keeps each session's
 * outcome in memory, keyed by a random session id. startSession claims the single current-session
 * slot under the lock. A worker thread then names a data file in the results directory, blocks in
 * the supervisor's profile call and records a ProfilerResult whether that call returns or throws.
 * stopSession and shutdown ask the supervisor to stop and free the slot, and removeResult drops a
 * stored result together with its data file.
 */
package com.melritix.lanet.profiler;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.concurrent.ThreadManagement;
import com.melritix.commons.ex.NoSuchObjectException;
import com.melritix.commons.io.FileUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.node.NodeId;
import com.melritix.lanet.server.core.services.LargeFileUtils;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.jcip.annotations.GuardedBy;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ProfilerManagerImpl implements ProfilerManager {

    private static final Logger LOGGER = LogManager.getLogger();

    private static final String FILENAME_SUFFIX = ".profs";

    private final ProfilerSupervisor supervisor;
    private final File resultsDir;

    /**
     * Non-null only while a session holds the slot; it is written under lock, and volatile lets
     * getSessionIds read it without locking.
     */
    @GuardedBy("lock")
    private volatile UUID currentSessionId;
    /**
     * Filled only by the worker thread, so a session has no entry until its profile call has
     * returned or thrown.
     */
    private final Map<UUID, ProfilerResult> results = new ConcurrentHashMap<>();

    private final Object lock = new Object();

    public ProfilerManagerImpl(ProfilerSupervisor supervisor, File resultsDir) throws IOException {
        ValidationUtils.checkNull(supervisor);
        ValidationUtils.checkNull(resultsDir);
        this.supervisor = supervisor;
        this.resultsDir = resultsDir;

        FileUtils.ensureDir(resultsDir, true);
        // Leftover files are deleted because the result map starts empty and nothing would refer
        // to them.
        FileUtils.deleteChildrenRecursively(resultsDir);
    }

    @Override
    public List<UUID> getSessionIds() {
        UUID sessionId = currentSessionId;
        return sessionId != null
                ? CollectionUtils.toImmutableList(sessionId)
                : CollectionUtils.emptyImmutableList();
    }

    @Override
    public UUID startSession(final List<NodeId> nodeIds, final long sampleIntervalMillis, final Long durationMillis) throws ProfilerException {
        ValidationUtils.checkNull(nodeIds);
        synchronized (lock) {
            // Checking and setting the id in one synchronized block stops two concurrent callers
            // from both starting a session.
            if (currentSessionId != null) {
                throw new ProfilerException("profiler is already running");
            } else {
                final UUID sessionId = UUID.randomUUID();
                currentSessionId = sessionId;

                // The caller gets the id back at once; profiling and result recording happen on
                // this thread.
                ThreadManagement.performInThread(() -> {
                    final long startTimeMillis = System.currentTimeMillis();
                    try {
                        // A negative interval or duration makes formatDuration throw here, so the
                        // session is stored by the catch below as a failed result with no data
                        // file.
                        final File dataFile = getUniqueFile(startTimeMillis, sampleIntervalMillis, durationMillis);
                        final ProfilerSupervisorResult result = supervisor.profile(dataFile, nodeIds, sampleIntervalMillis, durationMillis);
                        results.put(sessionId, new ProfilerResult(
                                sessionId,
                                nodeIds,
                                startTimeMillis,
                                sampleIntervalMillis,
                                durationMillis,
                                dataFile,
                                result.getNodeErrors(),
                                null
                        ));
                    } catch (Exception e) {
                        LOGGER.error("profiler failure", e);
                        // A failed session keeps a null data file and an empty node-error map, and
                        // carries the exception for callers.
                        results.put(sessionId, new ProfilerResult(
                                sessionId,
                                nodeIds,
                                startTimeMillis,
                                sampleIntervalMillis,
                                durationMillis,
                                null,
                                CollectionUtils.emptyImmutableMap(),
                                e
                        ));
                    } finally {
                        // Cleared on success or failure, so a new session can start, unless a newer
                        // session has already taken the id.
                        synchronized (lock) {
                            if (sessionId.equals(currentSessionId)) {
                                currentSessionId = null;
                            }
                        }
                    }

                }, "ProfilerManagerImpl.ProfileTask");

                return sessionId;
            }
        }
    }

    @Override
    public void stopSession(UUID sessionId) {
        ValidationUtils.checkNull(sessionId);
        synchronized (lock) {
            // An id that is not the current one, such as an old or unknown id, is ignored.
            if (sessionId.equals(currentSessionId)) {
                supervisor.stop();
                currentSessionId = null;
            }
        }
    }

    @Override
    public List<ProfilerResult> getResults() {
        // A snapshot of all stored results, in the concurrent map's iteration order rather than by
        // start time.
        return CollectionUtils.toImmutableList(results.values());
    }

    @Override
    public ProfilerResult getResult(UUID sessionId) throws NoSuchObjectException {
        ValidationUtils.checkNull(sessionId);
        final ProfilerResult result = results.get(sessionId);
        // Also thrown for a session that is still running, since its result is stored only when
        // profiling ends.
        if (result == null) {
            throw new NoSuchObjectException("no profiler result for session id: " + sessionId);
        }
        return result;
    }

    @Override
    public void removeResult(UUID sessionId) {
        ValidationUtils.checkNull(sessionId);
        final ProfilerResult result = results.remove(sessionId);
        final File dataFile;
        // Nothing is deleted for an unknown id, for a failed session with a null data file, or
        // when the file is already gone.
        if (result != null && (dataFile = result.getDataFile()) != null && dataFile.exists()) {
            if (!dataFile.delete()) {
                LOGGER.warn("failed to delete file: " + dataFile);
                // Deletion is retried when the JVM terminates normally.
                dataFile.deleteOnExit();
            }
        }
    }

    /** Call this on shutdown. */
    public void shutdown() {
        synchronized (lock) {
            if (currentSessionId != null) {
                supervisor.stop();
                currentSessionId = null;
            }
        }
    }

    private File getUniqueFile(long startTimeMillis, long sampleIntervalMillis, Long durationMillis) {
        return FileUtils.getUniqueFile(resultsDir, createFilename(startTimeMillis, sampleIntervalMillis, durationMillis), FILENAME_SUFFIX);
    }

    /**
     * For example, a 300000 ms duration sampled every 10 ms gives "cpu_profile_5m_10ms", and a
     * null duration with a 2000 ms interval gives "cpu_profile_unbounded_2s". A timestamp and an
     * underscore are then put in front.
     */
    private static String createFilename(final long startTimeMillis, final long sampleIntervalMillis, final Long durationMillis) {
        final String filename;
        if (durationMillis != null) {
            filename = String.format(
                    "cpu_profile_%s_%s",
                    formatDuration(durationMillis),
                    formatDuration(sampleIntervalMillis)
            );
        } else {
            filename = String.format(
                    "cpu_profile_unbounded_%s",
                    formatDuration(sampleIntervalMillis)
            );
        }
        return LargeFileUtils.createFilenameTimestamp(startTimeMillis) + "_" + filename;
    }

    /**
     * Uses the largest unit the value reaches and truncates with integer division, so 90000 gives
     * "1m", 1500 gives "1s" and 250 gives "250ms".
     */
    private static String formatDuration(long durationMillis) {
        if (durationMillis < 0L) {
            throw new IllegalArgumentException("Negative duration is not supported");
        } else if (durationMillis >= 60_000) {
            return durationMillis / 60_000L + "m";
        } else if (durationMillis >= 1_000) {
            return durationMillis / 1_000L + "s";
        } else {
            return durationMillis + "ms";
        }
    }

}
