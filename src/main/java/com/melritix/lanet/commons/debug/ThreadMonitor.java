/*
 * Periodically logs a census of the JVM's live threads at TRACE on the threadlog logger, grouped
 * by normalised name and sorted by group size. A single scheduled CheckTask samples the thread
 * count each second. It dumps the census when the count reaches a rising threshold, when it
 * exceeds the previous peak and a minute has passed since the last dump, or hourly regardless.
 * Grouping first tries a list of glob patterns and otherwise rewrites digit runs as n, so numbered
 * pool threads collapse into one line.
 */
package com.melritix.lanet.commons.debug;

import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.concurrent.ThreadManagement;
import com.melritix.commons.concurrent.ThreadUtils;
import com.melritix.commons.util.Log4jPattern;
import com.melritix.commons.util.Log4jUtils;
import com.melritix.lanet.commons.core.ip.util.Utils;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ThreadMonitor {
    private static final Logger LOGGER = LogManager.getLogger("threadlog");

    private static final Level LOG_LEVEL = Level.TRACE;
    private static final ThreadMXBean THREAD_MXBEAN = ManagementFactory.getThreadMXBean();
    private static final long THREAD_CHECK_INTERVAL_MILLIS = 1000L;
    private static final int THREAD_COUNT_THRESHOLD_INCREMENT = 50;
    /**
     * Minimum gap between dumps triggered by a count above the previous peak but below the next
     * threshold.
     */
    private static final long INCREASING_LOG_INTERVAL_MILLIS = 1 * 60 * 1000L;
    private static final long ROUTINE_LOG_INTERVAL_MILLIS = 60 * 60 * 1000L;
    /**
     * Handle of the scheduled check; it is non-null after the first start, so later calls do
     * nothing.
     */
    private static ScheduledFuture<?> CHECK_TASK;

    public static synchronized void start() {
        if (CHECK_TASK == null) {
            CHECK_TASK = ThreadManagement.getSharedScheduledExecutorService().scheduleWithFixedDelay(
                    new CheckTask(), 0L, THREAD_CHECK_INTERVAL_MILLIS, TimeUnit.MILLISECONDS);
        }
    }

    private static class CheckTask implements Runnable {
        /**
         * MIN_VALUE plus either interval stays hugely negative, so the time conditions hold on the
         * first run.
         */
        private long lastWarnTimeMillis = Long.MIN_VALUE;
        private int highWaterThreadCount = 0;
        /**
         * Starts at 0, so the first sample always logs; afterwards it sits 50 above the highest
         * count seen.
         */
        private int nextWarnThreshold = 0;

        @Override
        public void run() {
            long now = System.currentTimeMillis();
            int threadCount = THREAD_MXBEAN.getThreadCount();
            // For example, a peak of 120 sets the threshold to 170: a count of 170 logs at once,
            // 125 logs only once a minute has passed, and 110 logs only after an hour.
            if (threadCount >= nextWarnThreshold
                    || threadCount > highWaterThreadCount && lastWarnTimeMillis + INCREASING_LOG_INTERVAL_MILLIS < now
                    || lastWarnTimeMillis + ROUTINE_LOG_INTERVAL_MILLIS < now) {
                // The peak and the threshold only ever move up; a timer-triggered dump at a lower
                // count leaves them unchanged.
                if (threadCount > highWaterThreadCount) {
                    highWaterThreadCount = threadCount;
                    nextWarnThreshold = threadCount + THREAD_COUNT_THRESHOLD_INCREMENT;
                }
                lastWarnTimeMillis = now;
                logGroupedThreads();
            }
        }
    }

    private static void logGroupedThreads() {
        List<Thread> allThreads = getAllThreads();
        log("------------------------------------------------------------");
        log("%,d live threads (grouped by similar name):", allThreads.size());

        // Sorts by group size, largest first, then by group name using the primary collator to
        // break ties.
        List<Map.Entry<String, List<Thread>>> grouped = new ArrayList<>(groupThreadsByName(allThreads).entrySet());
        grouped.sort(
                Comparator.<Map.Entry<String, List<Thread>>, Integer>comparing(
                        e -> e.getValue().size(), Comparator.reverseOrder())
                        .thenComparing(
                                e -> e.getKey(), Utils.getPrimaryCollator()));

        for (Map.Entry<String, List<Thread>> entry : grouped) {
            List<Thread> threads = entry.getValue();
            log("[%3d] %s", threads.size(), entry.getKey());
        }
    }

    private static List<Thread> getAllThreads() {
        // Find the root thread group
        ThreadGroup rootGroup = Thread.currentThread().getThreadGroup();
        // Walks up the parents to the group that has none, so enumeration covers every thread
        // group.
        for (ThreadGroup parentGroup; (parentGroup = rootGroup.getParent()) != null; rootGroup = parentGroup) {
        }

        // Grow the array until all threads fit
        Thread[] threads = new Thread[rootGroup.activeCount() * 2];
        int count;
        for (; (count = rootGroup.enumerate(threads, true)) == threads.length; ) {
            threads = new Thread[threads.length * 2];
        }

        return Arrays.asList(threads).subList(0, count);
    }

    private static Map<String, List<Thread>> groupThreadsByName(List<Thread> threads) {
        return group(threads, ThreadMonitor::getGroupForThread);
    }

    /**
     * Buckets values by key, keeping encounter order within each list; the map itself has no
     * order, which is why the caller sorts.
     */
    private static <A, B> Map<B, List<A>> group(List<A> values, Function<A, B> f) {
        Map<B, List<A>> map = new HashMap<>();
        for (A value : values) {
            B key = f.apply(value);
            List<A> list = map.get(key);
            if (list == null) {
                list = new ArrayList<>();
                map.put(key, list);
            }
            list.add(value);
        }
        return map;
    }

    private static String getGroupForThread(Thread t) {
        String name = t.getName();
        for (ImmutablePair<Matcher, String> pair : THREAD_NAME_REGEX_GROUPS) {
            // The first matching glob wins, so the generic Camel pattern must stay after the
            // JmsConsumer and JmsProducer ones.
            if (pair.getFirst().reset(name).matches()) {
                return pair.getSecond();
            }
        }
        // A '#' or '-' followed by digits keeps the mark and turns the digits into n, so
        // pool-3-thread-12 becomes pool-n-thread-n.
        name = name.replaceAll("([#-])\\d+", "$1n");
        // Digits that follow a word character at the end of a word become -n, so Worker7 becomes
        // Worker-n.
        name = name.replaceAll("(\\w)\\d+(\\s|$)", "$1-n$2");
        return name;
    }

    /**
     * Names matching one of these globs are grouped under the glob text itself.
     */
    private static final List<ImmutablePair<Matcher, String>> THREAD_NAME_REGEX_GROUPS = Arrays.asList(
            globMatch("BasePollController.PollerTask - *"),
            globMatch("InboxManager-*.ReceiveTask"),
            globMatch("ActiveMQ Broker[*] Scheduler"),
            globMatch("ActiveMQConnection[*] Scheduler"),
            globMatch("Camel (camel-?) thread #? - JmsConsumer[*]"),
            globMatch("Camel (camel-?) thread #? - JmsProducer[*]"),
            globMatch("Camel (camel-?) thread #? - *"));

    private static ImmutablePair<Matcher, String> exactMatch(String s) {
        return new ImmutablePair<Matcher, String>(Pattern.compile(Pattern.quote(s)).matcher(""), s);
    }

    private static ImmutablePair<Matcher, String> globMatch(String s) {
        return new ImmutablePair<Matcher, String>(Pattern.compile(globToRegex(s)).matcher(""), s);
    }

    /**
     * Turns * into .* and ? into ., escapes regex metacharacters, and anchors at both ends; for
     * example, Camel (camel-?) thread #? - * becomes ^Camel \(camel-.\) thread #. - .*$.
     */
    private static String globToRegex(String glob) {
        StringBuffer s = new StringBuffer(glob.length());
        s.append('^');
        final int length = glob.length();
        for (int i = 0; i < length; i++) {
            char c = glob.charAt(i);
            switch (c) {
                case '*':
                    s.append(".*");
                    break;
                case '?':
                    s.append(".");
                    break;
                case '(':
                case ')':
                case '[':
                case ']':
                case '{':
                case '}':
                case '\\':
                case '$':
                case '.':
                case '^':
                case '|':
                    s.append("\\").append(c);
                    break;
                default:
                    s.append(c);
                    break;
            }
        }
        s.append('$');

        return (s.toString());
    }

    private static void log(String msg, Object... params) {
        LOGGER.log(LOG_LEVEL, String.format(msg, params));
    }

    public static void main(String... args) {
        // Standalone run: sends TRACE output to the console, starts monitoring, then parks the
        // main thread so the JVM stays up.
        Log4jUtils.configureConsoleAppender(LOG_LEVEL, Log4jPattern.DATETIME);
        start();
        ThreadUtils.sleepUninterruptibly(Long.MAX_VALUE);
    }
}
