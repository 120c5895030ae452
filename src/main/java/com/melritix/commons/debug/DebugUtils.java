package com.melritix.commons.debug;

import com.melritix.commons.util.ValidationUtils;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.Arrays;

/**
 * General utilities for debugging.
 */
public final class DebugUtils {
    public static void main(String... args) {
        dumpThreadInfo(System.err);
    }

    private DebugUtils() {
    }

    /**
     * Dumps thread info to specified output stream.
     *
     * @param out output stream
     * @throws IllegalArgumentException if out is null
     */
    public static void dumpThreadInfo(PrintStream out) {
        if (out == null) throw new IllegalArgumentException("out is null");
        // The writer is never closed, so the given stream stays open; the overload flushes it.
        PrintWriter writer = new PrintWriter(out);
        dumpThreadInfo(writer);
    }

    /**
     * Dumps thread info to specified print writer.
     *
     * @param writer print writer
     * @throws IllegalArgumentException if writer is null
     */
    public static void dumpThreadInfo(PrintWriter writer) {
        if (writer == null) throw new IllegalArgumentException("writer is null");
        ThreadMXBean bean = ManagementFactory.getThreadMXBean();
        // Includes locked monitors and ownable synchronizers for every thread.
        ThreadInfo[] infos = bean.dumpAllThreads(true, true);
        // Null when no thread is deadlocked; otherwise the ids of the deadlocked threads.
        long[] deadlocks = bean.findDeadlockedThreads();
        for (ThreadInfo info : infos) {
            writer.println(info);
        }
        if (deadlocks != null) {
            writer.println("Deadlocked threads: " + Arrays.toString(deadlocks));
        } else {
            writer.println("No deadlocks detected");
        }
        writer.println();
        // Flushing pushes the text to the underlying stream without closing it.
        writer.flush();
    }

    /**
     * Returns string containing stack trace description of throwable.
     *
     * @param throwable throwable
     * @return string containing stack trace description of throwable
     * @throws IllegalArgumentException if throwable is null
     */
    public static String getStackTraceString(Throwable throwable) {
        ValidationUtils.checkNull(throwable);
        StringWriter stringWriter = new StringWriter();
        PrintWriter printWriter = new PrintWriter(stringWriter);
        // The print writer wraps the string writer directly, so the full trace is there without a
        // flush.
        throwable.printStackTrace(printWriter);
        return stringWriter.toString();
    }

    /**
     * Returns the message from the throwable or a string containing the stack trace if the message is null.
     *
     * @param throwable throwable
     * @return the description of throwable
     * @throws IllegalArgumentException if throwable is null
     */
    public static String getMessageOrStackTraceString(Throwable throwable) {
        ValidationUtils.checkNull(throwable);
        // An empty message still counts as present; only a null message falls back to the stack
        // trace.
        return throwable.getMessage() != null ? throwable.getMessage() : getStackTraceString(throwable);
    }
}
