/*
 * Decodes a recorded profiler event stream into a ProfilerData object, and schedules a
 * file-writing profiler to run for a limited time. readProfilerData requires a StartSession event
 * carrying SystemInfo first, then reads events until the reader throws EOFException. Thread-name
 * and stack-frame dictionaries built from map events are shared across all later samples, so a map
 * event must come before any sample that uses its keys. extractSample and extractThreadInfo turn
 * each sample message into a Sample of ThreadInfo objects, carrying running thread counters and
 * per-thread cpu counters from one sample to the next.
 */
package com.melritix.commons.debug.tools.profiler;

import com.melritix.commons.concurrent.ThreadManagement;
import com.melritix.commons.lang.MutableInteger;
import com.melritix.commons.lang.MutableLong;
import com.melritix.commons.util.ValidationUtils;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class ProfilerUtils {

    // ---------- constants ----------

    private static final Logger LOGGER = LogManager.getLogger();

    // ---------- constructor ----------

    private ProfilerUtils() {
        // intentionally empty
    }

    // ---------- public methods ----------

    public static ProfilerData readProfilerData(File file) throws IOException {
        ValidationUtils.checkNull(file);

        // Try-with-resources closes both streams whether parsing returns or throws, and the file
        // path string becomes the source label of the result.
        try (
            FileInputStream fin = new FileInputStream(file);
            BufferedInputStream bin = new BufferedInputStream(fin))
        {
            return readProfilerData(file.toString(), bin);
        }
    }

    public static void scheduleFileBasedProfiler(
            final File outputFile,
            long delayMillis,
            final long sampleIntervalMillis,
            final long durationMillis)
    {
        // The same shared scheduler delays the start and later stops the profiler, so delayMillis
        // counts from this call and durationMillis counts from when the profiler was created.
        final ScheduledExecutorService scheduler = ThreadManagement.getSharedScheduledExecutorService();
        scheduler.schedule(() -> {
            try {
                // Construction runs on a scheduler thread, so if it throws, the error is only
                // logged, no shutdown is scheduled, and the caller never sees the failure.
                FileBasedProfiler profiler = new FileBasedProfiler(outputFile, sampleIntervalMillis);
                scheduler.schedule(() -> {
                    profiler.shutdown();
                }, durationMillis, TimeUnit.MILLISECONDS);
            } catch (Exception e) {
                LOGGER.error("failed to start profiler", e);
            }
        }, delayMillis, TimeUnit.MILLISECONDS);
    }

    public static ProfilerData readProfilerData(String source, InputStream in) throws IOException {
        ValidationUtils.checkNull(source);
        ValidationUtils.checkNull(in);

        ProfilerEventStreamReader reader = new ProfilerEventStreamReader(in);
        // The start time of this first event anchors every sample time, and its processor count is
        // the first entry in processorCounts.
        ProfilerProtobuf.ProfilerEventMsg event = reader.readEvent();

        if (!event.hasStartSession()) {
            throw new IOException("missing StartSession");
        }

        ProfilerProtobuf.StartSessionMsg startSession = event.getStartSession();

        if (!startSession.hasSystemInfo()) {
            throw new IOException("StartSession is missing SystemInfo");
        }

        long startTimeMillis = startSession.getStartTimeMillis();
        int processorCount = startSession.getSystemInfo().getProcessorCount();
        // zoneId stays null when the id is empty or ZoneId.of rejects it, and a rejected id is
        // logged rather than thrown.
        ZoneId zoneId = null;

        String zoneIdString = startSession.getSystemInfo().getTimeZoneId();
        if (zoneIdString != null && !zoneIdString.isEmpty()) {
            try {
                zoneId = ZoneId.of(zoneIdString);
            } catch (Exception e) {
                LOGGER.error("zone id not found: " + zoneIdString, e);
            }
        }

        // Holds the initial processor count followed by one entry per later SYSTEM_INFO event,
        // e.g. 8 and then 16 if a later event reports 16.
        List<Integer> processorCounts = new ArrayList<>();
        processorCounts.add(processorCount);

        Map<Integer /* key */, String /* name */> threadNameMap = new HashMap<>();
        Map<Integer /* key */, String /* frame */> stackFrameMap = new HashMap<>();
        // for computing the elapsed thread cpu counter value
        Map<Long, MutableLong> lastCpuCounterNanosMap = new HashMap<>();
        List<Sample> samples = new ArrayList<>();

        // timeMillis holds the previous sample's time and starts at session start, so the first
        // sample's elapsed time is measured from the start of the session.
        long timeMillis = startTimeMillis;
        int lastThreadCount = 0;

        // extractSample updates these holders in place, so the highest thread id seen and the
        // created and disposed totals carry over between samples.
        MutableLong maxThreadId = new MutableLong();
        MutableInteger createdThreadsCounter = new MutableInteger();
        MutableInteger disposedThreadsCounter = new MutableInteger();

        try {
            // The loop ends only through an exception: EOFException from the reader returns the
            // result, and any other IOException propagates to the caller.
            for (;;) {
                event = reader.readEvent();
                switch (event.getPayloadCase()) {
                    case SYSTEM_INFO:
                        // Samples read after this event use the new processor count.
                        processorCount = event.getSystemInfo().getProcessorCount();
                        processorCounts.add(processorCount);
                    break;
                    case THREAD_NAME_MAP: {
                        ProfilerProtobuf.ThreadNameMapMsg threadNameMapMsg = event.getThreadNameMap();
                        // Names are numbered consecutively from the first key, e.g. first key 5
                        // with names a, b, c gives 5→a, 6→b, 7→c, and a key sent again overwrites
                        // the earlier name.
                        int nextThreadNameKey = threadNameMapMsg.getFirstThreadNameKey();

                        for (String threadName : threadNameMapMsg.getThreadNamesList()) {
                            threadNameMap.put(nextThreadNameKey, threadName);
                            nextThreadNameKey++;
                        }
                    } break;
                    case STACK_FRAME_MAP: {
                        ProfilerProtobuf.StackFrameMapMsg stackFrameMapMsg = event.getStackFrameMap();
                        // Frames are numbered the same way as thread names, starting at the first
                        // key.
                        int nextStackFrameKey = stackFrameMapMsg.getFirstStackFrameKey();

                        for (String stackFrame : stackFrameMapMsg.getStackFramesList()) {
                            stackFrameMap.put(nextStackFrameKey, stackFrame);
                            nextStackFrameKey++;
                        }
                    } break;
                    case SAMPLE: {
                        ProfilerProtobuf.SampleMsg sampleMsg = event.getSample();
                        Sample sample = extractSample(
                                sampleMsg,
                                startTimeMillis,
                                timeMillis,
                                processorCount,
                                maxThreadId,
                                lastThreadCount,
                                createdThreadsCounter,
                                disposedThreadsCounter,
                                threadNameMap,
                                stackFrameMap,
                                lastCpuCounterNanosMap);
                        // Sample times must not decrease, so an equal time is accepted but an
                        // earlier one aborts the whole read.
                        if (timeMillis > sample.getTimeMillis()) {
                            throw new IOException(String.format("out-of-order sample: %,d > %,d",
                                    timeMillis, sample.getTimeMillis()));
                        }
                        timeMillis = sample.getTimeMillis();
                        samples.add(sample);
                        // The next sample uses this count to derive how many threads were
                        // disposed.
                        lastThreadCount = sample.getThreadInfos().size();
                    } break;
                    default:
                        // Unknown payloads are skipped so that reading continues with the next
                        // event.
                        LOGGER.warn("ignoring unrecognized payload: " +    event.getPayloadCase());
                    break;
                }
            }
        } catch (EOFException e) {
            // Reaching the end of the stream is the normal way out and returns everything
            // collected, even when no sample followed StartSession.
            return new ProfilerData(source, startTimeMillis, zoneId, processorCounts, samples);
        }
    }

    // ---------- private methods ----------

    private static Sample extractSample(
            ProfilerProtobuf.SampleMsg sampleMsg,
            long startTimeMillis,
            long lastTimeMillis,
            int processorCount,
            MutableLong maxThreadId,
            int lastThreadCount,
            MutableInteger createdThreadsCounter,
            MutableInteger disposedThreadsCounter,
            Map<Integer /* key */, String /* name */> threadNameMap,
            Map<Integer /* key */, String /* frame */> stackFrameMap,
            Map<Long /* threadId */, MutableLong /* lastCpuCounterNanos */> lastCpuCounterNanosMap)
        throws IOException
    {

        ValidationUtils.checkNull(sampleMsg);
        ValidationUtils.checkNull(threadNameMap);
        ValidationUtils.checkNull(stackFrameMap);
        ValidationUtils.checkNull(maxThreadId);
        ValidationUtils.checkNull(createdThreadsCounter);
        ValidationUtils.checkNull(disposedThreadsCounter);
        ValidationUtils.checkNull(lastCpuCounterNanosMap);

        long timeOffsetMillis = sampleMsg.getTimeOffsetMillis();
        long processCpuCounterNanos = sampleMsg.getProcessCpuCounterNanos();
        double processCpuLoad = sampleMsg.getProcessCpuLoad();
        double systemCpuLoad = sampleMsg.getSystemCpuLoad();
        // Sample time is an offset from session start, e.g. start 1,000,000 and offset 250 give
        // 1,000,250.
        long timeMillis = startTimeMillis + timeOffsetMillis;
        // Keeps the highest id seen before this sample so that new ids can be counted afterwards.
        long oldMaxThreadId = maxThreadId.get();
        List<ThreadInfo> threadInfos = new ArrayList<>();

        for (ProfilerProtobuf.ThreadMsg threadMsg : sampleMsg.getThreadsList()) {
            maxThreadId.max(threadMsg.getThreadId());
            threadInfos.add(
                    extractThreadInfo(
                            threadMsg,
                            threadNameMap,
                            stackFrameMap,
                            lastCpuCounterNanosMap));
        }

        // Created threads are counted as the rise in the highest thread id, e.g. a rise from 40 to
        // 43 counts 3, which depends on new threads getting higher ids.
        int createdThreads = (int) (maxThreadId.get() - oldMaxThreadId);
        createdThreadsCounter.add(createdThreads);

        // Disposed threads balance the counts, e.g. 10 threads before plus 3 created minus 11
        // present now gives 2 disposed.
        int disposedThreads = lastThreadCount + createdThreads - sampleMsg.getThreadsList().size();
        disposedThreadsCounter.add(disposedThreads);

        // Negative cpu counter and load values become null, meaning no figure, and the thread
        // counters passed are running totals rather than per-sample amounts.
        return new Sample(
            timeMillis,
            lastTimeMillis,
            processorCount,
            processCpuCounterNanos >= 0 ? processCpuCounterNanos : null,
            processCpuLoad >= 0 ? processCpuLoad : null,
            systemCpuLoad >= 0 ? systemCpuLoad : null,
            createdThreadsCounter.get(),
            disposedThreadsCounter.get(),
            threadInfos);
    }

    private static ThreadInfo extractThreadInfo(
            ProfilerProtobuf.ThreadMsg threadMsg,
            Map<Integer /* key */, String /* name */> threadNameMap,
            Map<Integer /* key */, String /* frame */> stackFrameMap,
            Map<Long /* threadId */, MutableLong /* lastCpuCounterNanos */> lastCpuCounterNanosMap)
        throws IOException
    {

        ValidationUtils.checkNull(threadMsg);
        ValidationUtils.checkNull(threadNameMap);
        ValidationUtils.checkNull(stackFrameMap);
        ValidationUtils.checkNull(lastCpuCounterNanosMap);

        long threadId = threadMsg.getThreadId();
        int nameKey = threadMsg.getNameKey();
        ProfilerProtobuf.ThreadState threadState = threadMsg.getThreadState();
        long cpuCounterValue = threadMsg.getCpuCounterNanos();
        // A negative counter means no value was recorded, so it becomes null.
        Long cpuCounter = cpuCounterValue >= 0 ? cpuCounterValue : null;
        String name = threadNameMap.get(nameKey);
        if (name == null) {
            throw new IOException("no entry in thread name map for key: " + nameKey);
        }

        // Each thread id gets one holder starting at -1, so a thread's first sample has no
        // previous counter and therefore no elapsed value.
        MutableLong lastCpuCounterHolder = lastCpuCounterNanosMap.computeIfAbsent(
                Long.valueOf(threadId), tid -> new MutableLong(-1));

        long lastCpuCounterValue = lastCpuCounterHolder.get();
        Long lastCpuCounter = lastCpuCounterValue >= 0 ? lastCpuCounterValue : null;

        // The raw value is stored, negatives included, so a thread that has no counter now also
        // has no previous counter in its next sample.
        lastCpuCounterHolder.set(cpuCounterValue);

        List<String> stackTrace = new ArrayList<>();

        // Frames are resolved in the order the keys are listed, and any key missing from the map
        // fails the whole read.
        for (int stackFrameKey : threadMsg.getStackFrameKeysList()) {
            String stackFrame = stackFrameMap.get(Integer.valueOf(stackFrameKey));
            if (stackFrame == null) {
                throw new IOException("no entry in stack frame map for key: " + stackFrameKey);
            }
            stackTrace.add(stackFrame);
        }

        return new ThreadInfo(threadId, name, getThreadState(threadState), lastCpuCounter, cpuCounter, stackTrace);
    }

    /**
     * Maps each protobuf state to the Thread.State of the same name, and any other constant throws
     * RuntimeException.
     */
    private static Thread.State getThreadState(ProfilerProtobuf.ThreadState threadState) {
        ValidationUtils.checkNull(threadState);

        switch (threadState) {
            case NEW:           return Thread.State.NEW;
            case RUNNABLE:      return Thread.State.RUNNABLE;
            case BLOCKED:       return Thread.State.BLOCKED;
            case WAITING:       return Thread.State.WAITING;
            case TIMED_WAITING: return Thread.State.TIMED_WAITING;
            case TERMINATED:    return Thread.State.TERMINATED;
            default:
                throw new RuntimeException("unhandled thread state: " + threadState);
        }
    }
}
