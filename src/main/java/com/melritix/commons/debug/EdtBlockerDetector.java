/*
 * Installs one background loop that keeps sampling the Swing event dispatch thread and warns, with
 * its stack, when that thread is waiting at an identical stack across two consecutive samples.
 * Each distinct stack is logged at most once, and stacks passing through listed methods are
 * suppressed. The loop finds the dispatch thread by posting a task through
 * SwingUtilities.invokeLater and receiving the running thread over a SynchronousQueue, and looks
 * it up again once that thread terminates.
 */
package com.melritix.commons.debug;

import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.concurrent.ThreadManagement;
import com.melritix.commons.concurrent.ThreadUtils;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.SwingUtilities;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class EdtBlockerDetector {
    private static final Logger LOGGER = LogManager.getLogger();

    private EdtBlockerDetector() {
    }

    public static void install() {
        // Later calls find the flag set and do nothing, so only one loop ever runs.
        if (installed.compareAndSet(false, true)) {
            LOGGER.info("installed edt blocker detector");
            ThreadManagement.performInThread(new Runnable() {
                public void run() {
                    Thread edt = null;
                    while (true) {
                        try {
                            if (edt == null) {
                                // Blocks until the event queue gets round to running the posted
                                // task.
                                edt = getEdt();
                            }

                            Thread.State state = edt.getState();
                            // A terminated dispatch thread is dropped so the next pass finds its
                            // replacement.
                            if (state == Thread.State.TERMINATED) {
                                edt = null;
                                continue;
                            }

                            // Only WAITING and TIMED_WAITING count; running and BLOCKED states are
                            // skipped.
                            if (state != Thread.State.WAITING && state != Thread.State.TIMED_WAITING) {
                                continue;
                            }

                            // A second state read and trace must both match the first, which
                            // filters out a thread merely passing through a wait between samples.
                            StackTraceElement[] trace = edt.getStackTrace();
                            Thread.State stateAfter = edt.getState();
                            if (state == stateAfter) {
                                StackTraceElement[] traceAfter = edt.getStackTrace();
                                if (Arrays.asList(trace).equals(Arrays.asList(traceAfter))) {
                                    logViolation(trace);
                                }
                            }
                        } catch (Exception e) {
                            // Any failure is logged and the loop carries on.
                            LOGGER.error("", e);
                        }
                    }
                }
            });
        }
    }

    private static void logViolation(StackTraceElement[] trace) {
        // Set.add returns false for a stack already seen, so repeats are silent; the stack is
        // recorded even when shouldLog then suppresses it.
        if (traceSet.add(Arrays.asList(trace))) {
            if (shouldLog(trace)) {
                Exception e = new Exception();
                e.setStackTrace(trace);
                LOGGER.warn("edt blocking violation", e);
            }
        }
    }

    /**
     * Returns false as soon as any frame matches both the class name and the method name of an
     * ignoreMethods entry exactly.
     */
    private static boolean shouldLog(StackTraceElement[] trace) {
        for (StackTraceElement ste : trace) {
            String className = ste.getClassName();
            String methodName = ste.getMethodName();
            for (ImmutablePair<String, String> method : ignoreMethods) {
                if (className.equals(method.getFirst()) && methodName.equals(method.getSecond())) {
                    return false;
                }
            }
        }
        return true;
    }

    private static Thread getEdt() {
        // A SynchronousQueue has no capacity, so the put inside the posted task waits until this
        // thread takes the value.
        final BlockingQueue<Thread> threadHolder = new SynchronousQueue<Thread>();
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                ThreadUtils.putUninterruptibly(threadHolder, Thread.currentThread());
            }
        });
        return ThreadUtils.takeUninterruptibly(threadHolder);
    }

    /**
     * Pairs of class name and method name; "<init>" matches constructors and "<clinit>" static
     * initializers.
     */
    private final static List<ImmutablePair<String, String>> ignoreMethods = Arrays.asList(
            new ImmutablePair<String, String>("sun.awt.SunToolkit", "awtLock"),
            new ImmutablePair<String, String>("java.awt.EventQueue", "getNextEvent"),
            new ImmutablePair<String, String>("sun.java2d.d3d.D3DScreenUpdateManager", "runUpdateNow"),
            new ImmutablePair<String, String>("javax.swing.ImageIcon", "<init>"),
            new ImmutablePair<String, String>("javax.swing.AbstractButton", "doClick"),
            new ImmutablePair<String, String>("org.apache.camel.impl.ActiveMQUuidGenerator", "<clinit>")
    );

    private static AtomicBoolean installed = new AtomicBoolean();

    /**
     * Only the loop thread touches this set; it grows with each new distinct stack and is never
     * cleared.
     */
    private static final Set<List<StackTraceElement>> traceSet = new HashSet<List<StackTraceElement>>();
}
