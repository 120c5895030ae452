/*
 * Turns JVM management-bean readings into protobuf profiler events passed to a listener. start()
 * records wall-clock and monotonic start times and emits a session start carrying system info.
 * Each sample() reads CPU counters and loads and dumps all threads, then emits in order: a system
 * info event if the processor count changed, dictionary events for thread names and stack frames
 * first seen in this sample, then the sample itself, which refers to those strings by integer key.
 * The key maps persist across samples, so each string is sent once. start() must precede sample(),
 * and callers must serialize both.
 */
package com.melritix.commons.debug.tools.profiler;

import com.melritix.commons.debug.tools.profiler.ProfilerProtobuf.ProfilerEventMsg;
import com.melritix.commons.debug.tools.profiler.ProfilerProtobuf.SampleMsg;
import com.melritix.commons.debug.tools.profiler.ProfilerProtobuf.StackFrameMapMsg;
import com.melritix.commons.debug.tools.profiler.ProfilerProtobuf.StartSessionMsg;
import com.melritix.commons.debug.tools.profiler.ProfilerProtobuf.SystemInfoMsg;
import com.melritix.commons.debug.tools.profiler.ProfilerProtobuf.ThreadMsg;
import com.melritix.commons.debug.tools.profiler.ProfilerProtobuf.ThreadNameMapMsg;
import com.melritix.commons.debug.tools.profiler.ProfilerProtobuf.ThreadState;
import com.melritix.commons.util.ValidationUtils;

import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.DoubleSupplier;
import java.util.function.LongSupplier;

import net.jcip.annotations.NotThreadSafe;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Profiler engine (with no threading ;-).
 * <p>
 * This class can be used to create a CPU profiler that outputs all of its data
 * in the form of {@link ProfilerEventMsg ProfilerEventMsgs}.
 * <p>
 * <strong>Note: this class is not thread-safe.</strong>  Calls to {@link #start()} and
 * {@link #sample()} are not thread-safe, so callers must synchronize them.
 */
@NotThreadSafe
public class ProfilerEngine {

    private static final Logger LOGGER = LogManager.getLogger();

    private final OperatingSystemMXBean operatingSystemMxBean;
    private final ThreadMXBean threadMxBean;

    // the start time (wall clock and nano time) when start() is called
    private long startMillis;
    /**
     * Sample offsets come from nanoTime, so changes to the wall clock during a session do not skew
     * them.
     */
    private long startNanos;
    /**
     * Compared on each sample, so a system info event is emitted only when the processor count
     * changes.
     */
    private int lastProcessorCount;

    // these are the thread name and stack frame key maps
    private final Map<String, Integer> threadNameKeyMap = new HashMap<>();
    /**
     * Keys are handed out consecutively from 0 in first-seen order, which lets a dictionary event
     * carry only its first key plus the list of names.
     */
    private int nextThreadNameKey;

    private final Map<String, Integer> stackFrameKeyMap = new HashMap<>();
    /**
     * Frame keys follow the same consecutive numbering as thread-name keys.
     */
    private int nextStackFrameKey;

    private final ProfilerEventListener listener;

    /**
     * When false, no per-thread CPU times are read and every thread is reported with -1.
     */
    private final boolean threadProfilingSupported;

    // java and sun operating system MX beans do not have the same API
    private final DoubleSupplier getSystemCpuLoad;
    /**
     * Chosen once in the constructor, so sample() never has to check which bean type is present.
     */
    private final DoubleSupplier getProcessCpuLoad;
    private final LongSupplier getProcessCpuTimeNanos;

    /**
     * Constructor
     * @param listener profiler events will be sent to this listener
     */
    public ProfilerEngine(ProfilerEventListener listener) {
        ValidationUtils.checkNull(listener);

        operatingSystemMxBean = ManagementFactory.getOperatingSystemMXBean();
        threadMxBean = ManagementFactory.getThreadMXBean();

        this.listener = listener;

        // Three cases: CPU timing already on, off but switchable on here, or unavailable.
        if (threadMxBean.isThreadCpuTimeEnabled()) {
            threadProfilingSupported = true;

        } else if (threadMxBean.isThreadCpuTimeSupported()) {
            // Automatically enable the JVM's per-thread CPU profiling.
            threadMxBean.setThreadCpuTimeEnabled(true);
            threadProfilingSupported = true;
            LOGGER.info("thread cpu time is enabled");

        } else {
            threadProfilingSupported = false;
            LOGGER.warn("thread cpu profiling is not supported!");
        }

        // see if using sun OS bean
        if (operatingSystemMxBean instanceof com.sun.management.OperatingSystemMXBean) {
            // The com.sun bean exposes the process and system CPU load and the process CPU time
            // that the standard interface lacks.
            com.sun.management.OperatingSystemMXBean sunOsBean = (com.sun.management.OperatingSystemMXBean) operatingSystemMxBean;
            //noinspection Convert2MethodRef
            getSystemCpuLoad = () -> sunOsBean.getSystemCpuLoad();
            //noinspection Convert2MethodRef
            getProcessCpuLoad = () -> sunOsBean.getProcessCpuLoad();
            //noinspection Convert2MethodRef
            getProcessCpuTimeNanos = () -> sunOsBean.getProcessCpuTime();

        } else {
            // Just use the standard Java OS bean
            //noinspection Convert2MethodRef
            getSystemCpuLoad = () -> operatingSystemMxBean.getSystemLoadAverage();
            // In this fallback the system value is the OS load average rather than a load
            // fraction, and both process values are -1, meaning unavailable.
            getProcessCpuLoad = () -> -1d;
            getProcessCpuTimeNanos = () -> -1;
        }
    }

    /**
     * Starts a profiler session.
     * <br/>
     * Generates a {@link StartSessionMsg} profiler event.
     */
    public void start() {
        // A startMillis of 0 means not started, so a second call throws instead of resetting the
        // session.
        if (startMillis != 0L) {
            throw new IllegalStateException("already started");
        }

        startMillis = System.currentTimeMillis();
        // Captured next to the wall-clock time so later offsets share this zero point.
        startNanos = System.nanoTime();
        lastProcessorCount = operatingSystemMxBean.getAvailableProcessors();
        String timeZoneId = ZoneId.systemDefault().getId();

        // The offset is 0 because this is the session start; only this first system info carries
        // the time zone, while the one at 473 omits it.
        SystemInfoMsg systemInfo = SystemInfoMsg.newBuilder()
                .setTimeOffsetMillis(0L)
                .setProcessorCount(lastProcessorCount)
                .setTimeZoneId(timeZoneId)
                .build();
        StartSessionMsg startSession = StartSessionMsg.newBuilder()
                .setStartTimeMillis(startMillis)
                .setSystemInfo(systemInfo)
                .build();
        ProfilerEventMsg event = ProfilerEventMsg.newBuilder()
                .setStartSession(startSession)
                .build();
        dispatchEvent(event);
    }

    /**
     * Takes a sample.
     * <br/>
     * Generates a {@link SampleMsg} profiler event.
     */
    public void sample() {
        if (startMillis == 0L) {
            throw new IllegalStateException("not started");
        }

        // Taken before the slower readings, so the offset marks the start of the sample.
        long nowNanos = System.nanoTime();

        int processorCount = operatingSystemMxBean.getAvailableProcessors();
        long processCpuCounterNanos = getProcessCpuTimeNanos.getAsLong();
        double processCpuLoad = getProcessCpuLoad.getAsDouble();
        double systemCpuLoad = getSystemCpuLoad.getAsDouble();
        // Both false: no monitor or synchronizer details, only state and stack for each thread.
        ThreadInfo[] threadInfos = threadMxBean.dumpAllThreads(false, false);

        long[] threadCpuCountersNanos = null;
        if (threadProfilingSupported) {
            // This array is indexed in step with threadInfos; getThreadCpuTime returns -1 for a
            // thread that has died since the dump.
            threadCpuCountersNanos = new long[threadInfos.length];
            for (int i = 0; i < threadInfos.length; i++) {
                threadCpuCountersNanos[i] = threadMxBean.getThreadCpuTime(threadInfos[i].getThreadId());
            }
        }

        // Integer division truncates: startNanos 1_000_000_000 and nowNanos 3_500_999_999 give
        // 2500 ms.
        long timeOffsetMillis = (nowNanos - startNanos) / 1_000_000;

        // Sent before the sample so a reader applies the new count to it.
        if (lastProcessorCount != processorCount) {
            lastProcessorCount = processorCount;

            SystemInfoMsg systemInfo = SystemInfoMsg.newBuilder()
                    .setTimeOffsetMillis(timeOffsetMillis)
                    .setProcessorCount(processorCount)
                    .build();
            dispatchEvent(
                    ProfilerEventMsg.newBuilder()
                            .setSystemInfo(systemInfo)
                            .build());
        }

        List<ThreadMsg> threads = new ArrayList<>(threadInfos.length);

        // These collect only the strings that receive new keys during this sample; they become the
        // dictionary events.
        List<String> newThreadNames = new ArrayList<>();
        List<String> newStackFrames = new ArrayList<>();

        for (int i = 0; i < threadInfos.length; i++) {
            ThreadInfo threadInfo = threadInfos[i];

            long threadId = threadInfo.getThreadId();
            String threadName = threadInfo.getThreadName();
            long cpuCounterNanos = (threadCpuCountersNanos != null) ? threadCpuCountersNanos[i] : -1L;

            ThreadMsg.Builder builder = ThreadMsg.newBuilder()
                    .setThreadId(threadId)
                    .setNameKey(getThreadNameKey(threadName, newThreadNames))
                    .setThreadState(getThreadState(threadInfo.getThreadState()))
                    .setCpuCounterNanos(cpuCounterNanos);

            for (StackTraceElement frame : threadInfo.getStackTrace()) {
                // Frames are keyed by their toString text, so the same method and line share one
                // key across threads; keys follow the order getStackTrace returns.
                builder.addStackFrameKeys(getStackFrameKey(frame.toString(), newStackFrames));
            }

            threads.add(builder.build());
        }

        if (!newThreadNames.isEmpty()) {
            // Keys made in this sample are consecutive, so the first is recovered by subtraction:
            // with 5 keys used before and 3 new names, the counter is 8, first is 5, and the names
            // map to 5, 6 and 7.
            int firstThreadNameKey = nextThreadNameKey - newThreadNames.size();
            ThreadNameMapMsg threadNameMap = ThreadNameMapMsg.newBuilder()
                    .setFirstThreadNameKey(firstThreadNameKey)
                    .addAllThreadNames(newThreadNames)
                    .build();
            // Dictionaries go out before the sample so a reader can resolve every key it meets.
            dispatchEvent(
                    ProfilerEventMsg.newBuilder()
                            .setThreadNameMap(threadNameMap)
                            .build());
        }

        if (!newStackFrames.isEmpty()) {
            int firstStackFrameKey = nextStackFrameKey - newStackFrames.size();
            StackFrameMapMsg stackFrameMap = StackFrameMapMsg.newBuilder()
                    .setFirstStackFrameKey(firstStackFrameKey)
                    .addAllStackFrames(newStackFrames)
                    .build();
            dispatchEvent(
                    ProfilerEventMsg.newBuilder()
                            .setStackFrameMap(stackFrameMap)
                            .build());
        }

        SampleMsg sample = SampleMsg.newBuilder()
                .setTimeOffsetMillis(timeOffsetMillis)
                .setProcessCpuCounterNanos(processCpuCounterNanos)
                .setProcessCpuLoad(processCpuLoad)
                .setSystemCpuLoad(systemCpuLoad)
                .addAllThreads(threads)
                .build();
        dispatchEvent(
                ProfilerEventMsg.newBuilder()
                        .setSample(sample)
                        .build());
    }

    private int getThreadNameKey(String threadName, List<String> newThreadNames) {
        ValidationUtils.checkNull(threadName);
        ValidationUtils.checkNull(newThreadNames);

        // The lambda runs only on first sight of a name, so the counter increments and the list
        // grows once per distinct name.
        return threadNameKeyMap.computeIfAbsent(threadName, name -> {
            int threadNameKey = nextThreadNameKey++;
            newThreadNames.add(name);
            return threadNameKey;
        });
    }

    private int getStackFrameKey(String stackFrame, List<String> newStackFrames) {
        ValidationUtils.checkNull(stackFrame);
        ValidationUtils.checkNull(newStackFrames);

        return stackFrameKeyMap.computeIfAbsent(stackFrame, frame -> {
            int stackFrameKey = nextStackFrameKey++;
            newStackFrames.add(frame);
            return stackFrameKey;
        });
    }

    private static ThreadState getThreadState(Thread.State threadState) {
        ValidationUtils.checkNull(threadState);

        switch (threadState) {
            case NEW: return ThreadState.NEW;
            case RUNNABLE: return ThreadState.RUNNABLE;
            case BLOCKED: return ThreadState.BLOCKED;
            case WAITING: return ThreadState.WAITING;
            case TIMED_WAITING: return ThreadState.TIMED_WAITING;
            case TERMINATED: return ThreadState.TERMINATED;

            default:
                // Every Thread.State value is mapped above; this branch is reached only by a value
                // not in that list.
                throw new RuntimeException("unhandled thread state: " + threadState);
        }
    }

    private void dispatchEvent(ProfilerEventMsg event) {
        ValidationUtils.checkNull(event);

        try {
            // Listener exceptions are logged and swallowed, so the events that follow in the same
            // sample are still dispatched.
            listener.profilerEvent(event);
        } catch (Exception e) {
            LOGGER.error("exception in listener", e);
        }
    }
}
