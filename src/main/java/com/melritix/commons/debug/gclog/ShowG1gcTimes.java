/*
 * Reads a GC log through GcLogParser, sorts each message by the fixed prefix lists and the
 * GcEventType regexes, and reports the results in two ways: totals logged per event type and per
 * pause or concurrent class, and a JFreeChart bar chart in a Swing frame. For charting, each
 * event's duration is read from its message and its logged timestamp is taken as the event's end.
 * The resulting interval is spread over fixed-width time bins held in a TreeMap keyed by bin
 * start, so bins come back in time order. The application-stopped variants do the same with lines
 * matched by APPLICATION_STOPPED_PATTERN. Every pass parses the file again from the start, and
 * nothing is kept between calls.
 */
package com.melritix.commons.debug.gclog;

import static com.melritix.commons.util.ValidationUtils.checkNull;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableCollectors;
import com.melritix.commons.lang.MutableDouble;
import com.melritix.commons.lang.MutableInteger;
import com.melritix.commons.text.TimeIntervalFormat;
import com.melritix.commons.util.Log4jPattern;
import com.melritix.commons.util.Log4jUtils;

import java.awt.Color;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JFrame;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.StandardXYBarPainter;
import org.jfree.chart.renderer.xy.XYBarRenderer;
import org.jfree.data.xy.DefaultIntervalXYDataset;
import org.jfree.data.xy.IntervalXYDataset;

public class ShowG1gcTimes {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Messages starting with any of these count as GC events and go on to getGcEventType. For
     * concurrent phases only the -end lines are listed here; the matching -start lines sit among
     * the non-GC prefixes.
     */
    private static final List<String> GC_EVENT_PREFIXES = CollectionUtils.toImmutableList(
            "[GC pause ",
            "[GC remark ",
            "[GC cleanup",
            "[GC concurrent-root-region-scan-end,",
            "[GC concurrent-mark-end,",
            "[GC concurrent-cleanup-end,");

    /**
     * Known messages that are not GC events. They are skipped quietly, while a message that starts
     * with neither list is logged as unrecognized.
     */
    private static final List<String> NON_GC_EVENT_PREFIXES = CollectionUtils.toImmutableList(
            "Java HotSpot",
            "Total time for which application threads were stopped",
            "[GC concurrent-root-region-scan-start]",
            "[GC concurrent-mark-start]",
            "[GC concurrent-cleanup-start]",
            "[GC concurrent-mark-reset-for-overflow]");

    /**
     * getGcEventType checks these in order and the first match wins. The young and mixed patterns
     * require a newline right after the closing parenthesis, so '[GC pause (x) (young)
     * (initial-mark)' fails Young GC and falls through to Initial Mark. The boolean marks the
     * concurrent types; every other type counts as a pause.
     */
    private static final List<GcEventType> GC_EVENT_TYPES = CollectionUtils.toImmutableList(
            new GcEventType("Young GC", "^\\[GC pause \\([^)]+\\) \\(young\\)\n", false),
            new GcEventType("Mixed GC", "^\\[GC pause \\([^)]+\\) \\(mixed\\)\n", false),
            new GcEventType("Initial Mark", "^\\[GC pause \\([^)]+\\) \\(young\\) \\(initial-mark\\)\n", false),
            new GcEventType("Remark", "^\\[GC remark", false),
            new GcEventType("Cleanup", "^\\[GC cleanup", false),
            new GcEventType("Concurrent root region scan", "^\\[GC concurrent-root-region-scan-end,", true),
            new GcEventType("Concurrent mark", "^\\[GC concurrent-mark-end,", true),
            new GcEventType("Concurrent cleanup", "^\\[GC concurrent-cleanup-end,", true));

    /**
     * Keyed by type name. logTimeByGcEventType walks these keys so every type gets a report line,
     * even one that never occurred.
     */
    private static final Map<String, GcEventType> GC_EVENT_TYPE_MAP = GC_EVENT_TYPES.stream().collect(
            ImmutableCollectors.toOrderedImmutableMap(GcEventType::getName, (et) -> et));

    /**
     * Finds durations such as ', 0.5005389 secs]'. A message can hold several, so
     * parseGcEventDurationSeconds keeps only the one at bracket depth one.
     */
    private static final Pattern GC_EVENT_DURATION_PATTERN = Pattern.compile(", ([\\d\\.]+) secs\\]");

    /**
     * Must match the whole message. Group 1 is the stopped time and group 2 the time taken to stop
     * threads, both in seconds.
     */
    private static final Pattern APPLICATION_STOPPED_PATTERN = Pattern.compile(
            "^Total time for which application threads were stopped: ([\\d\\.]+) seconds, Stopping threads took: ([\\d\\.]+) seconds$");

    /**
     * Sends logging to the console, then charts GC pause time for one log file in 15-second bins.
     * setVisible does not block, so 'done' is logged while the chart is still open, and closing
     * the frame exits the JVM.
     */
    public static void main(String... args) throws Exception {
        Log4jUtils.configureConsoleAppender(Level.INFO, Log4jPattern.PLAIN);

        File logFile = new File("c:\\Users\\someuser\\Desktop\\packetrate_plabparref\\gc - Copy (2).log");

        long binSizeMillis = 15_000;

        showGcEvents(logFile, binSizeMillis);

        LOGGER.info("done");
    }

    /**
     * Logs the per-type totals first, then charts pause time only. Because includeConcurrentEvents
     * is false, the multiplier is never applied here. The series name follows the two flags and
     * stays empty if both are false.
     */
    private static void showGcEvents(File file, long binSizeMillis) throws Exception {
        checkNull(file);

        logTimeByGcEventType(file);

        int concurrentGcThreads = 9;
        double concurrentRatio = .5;
        final double concurrentMultiplier = 1;

        boolean includePauseEvents = true;
        boolean includeConcurrentEvents = false;

        String seriesName = "";
        if (includePauseEvents && includeConcurrentEvents)
            seriesName = "Pause and Concurrent Event Time";
        else if (includePauseEvents)
            seriesName = "Pause Event Time";
        else if (includeConcurrentEvents)
            seriesName = "Concurrent Event Time";

        String title = String.format("GC Event Time (bin size = %s)", new TimeIntervalFormat().format(binSizeMillis));
        showInFrame(title, createChartPanel(title, "Percent Time", seriesName,
                getGcEventsAsBins(file, binSizeMillis, includePauseEvents, includeConcurrentEvents, concurrentMultiplier)));
    }

    /**
     * Logs the overall stopped totals, then charts, for each bin, the percent of that bin during
     * which application threads were stopped.
     */
    private static void showApplicationStoppedTimes(File file, long binSizeMillis) throws Exception {
        checkNull(file);

        logApplicationStoppedTime(file);

        String title = String.format("Application Stopped Time (bin size = %s)",
                new TimeIntervalFormat().format(binSizeMillis));

        showInFrame(title, createChartPanel(title, "Percent Time", "Application Stopped Time",
                getApplicationStoppedTimesAsBins(file, binSizeMillis)));
    }

    /**
     * Works like showApplicationStoppedTimes, but the chart shows how many stopped periods touch
     * each bin instead of how long they last.
     */
    private static void showApplicationStoppedCounts(File file, long binSizeMillis) throws Exception {
        checkNull(file);

        logApplicationStoppedTime(file);

        String title = String.format("Application Stopped Counts (bin size = %s)",
                new TimeIntervalFormat().format(binSizeMillis));

        showInFrame(title, createChartPanel(title, "Event Count", "Application Stopped Counts",
                getApplicationStoppedCountsAsBins(file, binSizeMillis)));
    }

    /**
     * Turns each selected GC event into percent-of-bin values. With 15000 ms bins, an event ending
     * at 31000 ms that lasted 2.5 s starts at 28500 ms. It adds 1500/15000 = 10% to bin
     * 15000-30000 and 1000/15000 ≈ 6.67% to bin 30000-45000, and the loop stops at 45000. Events
     * of an excluded class or of no known type add nothing.
     */
    private static List<Bin> getGcEventsAsBins(File file, long binSizeMillis,
                                               boolean includePauseEvents, boolean includeConcurrentEvents,
                                               double concurrencyFactor) throws Exception {
        checkNull(file);

        Map<Long, Bin> binMap = new TreeMap<>();

        Iterator<LogEvent> iter = GcLogParser.parseLogEvents(file);
        while (iter.hasNext()) {
            LogEvent logEvent = iter.next();
            String message = logEvent.getMessage();

            if (startsWithAny(message, GC_EVENT_PREFIXES)) {
                GcEventType eventType = getGcEventType(message);
                // The event's own class picks which flag applies: pauses need includePauseEvents,
                // concurrent types need includeConcurrentEvents.
                if (eventType != null && (eventType.isPause() ? includePauseEvents : includeConcurrentEvents)) {
                    Double eventDurationSeconds = parseGcEventDurationSeconds(message);
                    // A missing or zero duration is warned about rather than binned.
                    if (eventDurationSeconds != null && eventDurationSeconds > 0) {
                        // Truncates to whole milliseconds, so a duration under 1 ms becomes 0. The
                        // loop then still runs once when the end is not on a bin boundary,
                        // creating that bin with 0 added.
                        long eventDurationMillis = (long) (eventDurationSeconds * 1000d);
                        long eventEndTimeMillis = logEvent.getTimeMillis();
                        long eventStartTimeMillis = eventEndTimeMillis - eventDurationMillis;

                        // Integer division rounds the start down to its bin boundary, for example
                        // 28500 becomes 15000 with 15000 ms bins.
                        long binStart = (eventStartTimeMillis / binSizeMillis) * binSizeMillis;
                        while (binStart < eventEndTimeMillis) {
                            long binEnd = binStart + binSizeMillis;
                            long binEventStart = Math.max(binStart, eventStartTimeMillis);
                            long binEventEnd = Math.min(binEnd, eventEndTimeMillis);

                            // Overlap of the event with this bin as a percent of the bin width.
                            // Sums from several events in one bin are not capped at 100.
                            double binEventPercent = 100d * (binEventEnd - binEventStart) / binSizeMillis;
                            if (eventType.isConcurrent()) binEventPercent *= concurrencyFactor;

                            // The lambda below can only capture an effectively final copy of the
                            // loop variable. binEnd already qualifies because it is declared anew
                            // in each pass.
                            final long binStartFinal = binStart;
                            binMap.computeIfAbsent(binStart, (s) -> new Bin(binStartFinal, binEnd)).value += binEventPercent;

                            binStart += binSizeMillis;
                        }
                    } else {
                        LOGGER.warn(String.format("can't find time for %tc (%,.3f) - %s\n",
                                logEvent.getTimeMillis(), logEvent.getRelativeTimeMillis() / 1000d, logEvent.getMessage()));
                    }
                }
            } else if (!startsWithAny(message, NON_GC_EVENT_PREFIXES)) {
                LOGGER.warn("unrecognized message: " + message);
            }
        }

        // Only bins some event overlapped exist, so quiet stretches show as gaps rather than zero
        // bars.
        return new ArrayList<>(binMap.values());
    }

    /**
     * Same binning as getGcEventsAsBins, fed by stopped-thread lines, with no type filter and no
     * multiplier. Only the stopped time in group 1 is used.
     */
    private static List<Bin> getApplicationStoppedTimesAsBins(File file, long binSizeMillis) throws Exception {
        checkNull(file);

        Map<Long, Bin> binMap = new TreeMap<>();
        Matcher matcher = APPLICATION_STOPPED_PATTERN.matcher("");

        Iterator<LogEvent> iter = GcLogParser.parseLogEvents(file);
        while (iter.hasNext()) {
            LogEvent logEvent = iter.next();
            String message = logEvent.getMessage();

            if (matcher.reset(message).matches()) {
                Double eventDurationSeconds = Double.parseDouble(matcher.group(1));
                long eventDurationMillis = (long) (eventDurationSeconds * 1000d);
                long eventEndTimeMillis = logEvent.getTimeMillis();
                long eventStartTimeMillis = eventEndTimeMillis - eventDurationMillis;

                long binStart = (eventStartTimeMillis / binSizeMillis) * binSizeMillis;
                while (binStart < eventEndTimeMillis) {
                    long binEnd = binStart + binSizeMillis;
                    long binEventStart = Math.max(binStart, eventStartTimeMillis);
                    long binEventEnd = Math.min(binEnd, eventEndTimeMillis);

                    double binEventPercent = 100d * (binEventEnd - binEventStart) / binSizeMillis;

                    final long binStartFinal = binStart;
                    binMap.computeIfAbsent(binStart, (s) -> new Bin(binStartFinal, binEnd)).value += binEventPercent;
                    binStart += binSizeMillis;
                }
            }
        }

        return new ArrayList<>(binMap.values());
    }

    /**
     * Like getApplicationStoppedTimesAsBins, but each bin records a count instead of a percent.
     */
    private static List<Bin> getApplicationStoppedCountsAsBins(File file, long binSizeMillis) throws Exception {
        checkNull(file);

        Map<Long, Bin> binMap = new TreeMap<>();
        Matcher matcher = APPLICATION_STOPPED_PATTERN.matcher("");

        Iterator<LogEvent> iter = GcLogParser.parseLogEvents(file);
        while (iter.hasNext()) {
            LogEvent logEvent = iter.next();
            String message = logEvent.getMessage();

            if (matcher.reset(message).matches()) {
                Double eventDurationSeconds = Double.parseDouble(matcher.group(1));
                long eventDurationMillis = (long) (eventDurationSeconds * 1000d);
                long eventEndTimeMillis = logEvent.getTimeMillis();
                long eventStartTimeMillis = eventEndTimeMillis - eventDurationMillis;

                long binStart = (eventStartTimeMillis / binSizeMillis) * binSizeMillis;
                while (binStart < eventEndTimeMillis) {
                    long binEnd = binStart + binSizeMillis;

                    final long binStartFinal = binStart;
                    // Each bin the stop overlaps gets one, so a stop that crosses a boundary
                    // counts in both bins. A stop under 1 ms still counts in the bin holding its
                    // end unless that end lies exactly on a boundary.
                    binMap.computeIfAbsent(binStart, (s) -> new Bin(binStartFinal, binEnd)).value++;
                    binStart += binSizeMillis;
                }
            }
        }

        return new ArrayList<>(binMap.values());
    }

    /**
     * Scans GC_EVENT_TYPES in declared order and returns the first type whose pattern matches, or
     * null when none does.
     */
    private static GcEventType getGcEventType(String message) {
        checkNull(message);

        for (GcEventType eventType : GC_EVENT_TYPES) {
            if (eventType.matches(message)) return eventType;
        }

        return null;
    }

    /**
     * Tallies a count and seconds per type, plus pause and concurrent totals, in one pass, then
     * logs them. Unlike getGcEventsAsBins, a zero duration is still counted, and a GC-prefixed
     * message with no known type is warned about instead of dropped.
     */
    private static void logTimeByGcEventType(File file) throws Exception {
        checkNull(file);

        Map<String, MutableDouble> eventTypeTimeMap = new HashMap<>();
        Map<String, MutableInteger> eventTypeCountMap = new HashMap<>();

        int pauseEventCount = 0;
        double pauseEventTimeSeconds = 0d;
        int concurrentEventCount = 0;
        double concurrentEventTimeSeconds = 0d;

        Iterator<LogEvent> iter = GcLogParser.parseLogEvents(file);
        while (iter.hasNext()) {
            LogEvent logEvent = iter.next();
            String message = logEvent.getMessage();

            if (startsWithAny(message, GC_EVENT_PREFIXES)) {
                GcEventType eventType = getGcEventType(message);
                if (eventType != null) {
                    String eventTypeName = eventType.getName();
                    Double eventTimeSeconds = parseGcEventDurationSeconds(message);
                    if (eventTimeSeconds != null) {
                        // Each type's entries in the two maps are created the first time that type
                        // shows up with a duration.
                        eventTypeTimeMap.computeIfAbsent(eventTypeName, (p) -> new MutableDouble()).add(eventTimeSeconds);
                        eventTypeCountMap.computeIfAbsent(eventTypeName, (p) -> new MutableInteger()).increment();

                        if (eventType.isConcurrent()) {
                            concurrentEventTimeSeconds += eventTimeSeconds;
                            concurrentEventCount++;
                        } else {
                            pauseEventTimeSeconds += eventTimeSeconds;
                            pauseEventCount++;
                        }
                    } else {
                        LOGGER.warn(String.format("can't find time for %tc (%,.3f) - %s\n",
                                logEvent.getTimeMillis(), logEvent.getRelativeTimeMillis() / 1000d, logEvent.getMessage()));
                    }
                } else {
                    LOGGER.warn("unrecognized gc event message: " + message);
                }
            } else if (!startsWithAny(message, NON_GC_EVENT_PREFIXES)) {
                LOGGER.warn("unrecognized log event message: " + message);
            }
        }

        TimeIntervalFormat timeFormat = new TimeIntervalFormat();

        for (String eventTypeName : GC_EVENT_TYPE_MAP.keySet()) {
            // computeIfAbsent supplies a zero entry for types never seen, so they print as 0
            // events and 0 seconds.
            double eventTimeSeconds = eventTypeTimeMap.computeIfAbsent(eventTypeName, (p) -> new MutableDouble()).get();
            int eventCount = eventTypeCountMap.computeIfAbsent(eventTypeName, (p) -> new MutableInteger()).get();
            LOGGER.info(String.format("\"%s\": %,d events, %,.3f seconds (%s)",
                    eventTypeName, eventCount, eventTimeSeconds, timeFormat.format(eventTimeSeconds * 1000d)));
        }

        LOGGER.info("");
        LOGGER.info(String.format("pause: %,d events, %,.3f seconds (%s)",
                pauseEventCount, pauseEventTimeSeconds, timeFormat.format(pauseEventTimeSeconds * 1000d)));
        LOGGER.info(String.format("concurrent: %,d events, %,.3f seconds (%s)",
                concurrentEventCount, concurrentEventTimeSeconds, timeFormat.format(concurrentEventTimeSeconds * 1000d)));

        int totalEventCount = pauseEventCount + concurrentEventCount;
        double totalEventTimeSeconds = pauseEventTimeSeconds + concurrentEventTimeSeconds;

        LOGGER.info("");
        LOGGER.info(String.format("all: %,d events, %,.3f seconds (%s)",
                totalEventCount, totalEventTimeSeconds, timeFormat.format(totalEventTimeSeconds * 1000d)));
    }

    /**
     * Sums stopped time and thread-stopping time over all matching lines, then logs the totals and
     * the per-event averages.
     */
    private static void logApplicationStoppedTime(File file) throws Exception {
        checkNull(file);

        // One matcher is reused through reset for every line instead of creating a new one per
        // message.
        Matcher matcher = APPLICATION_STOPPED_PATTERN.matcher("");

        double eventTimeSeconds = 0;
        double stoppingTimeSeconds = 0;
        int eventCount = 0;

        Iterator<LogEvent> iter = GcLogParser.parseLogEvents(file);
        while (iter.hasNext()) {
            LogEvent logEvent = iter.next();
            String message = logEvent.getMessage();

            if (matcher.reset(message).matches()) {
                eventTimeSeconds += Double.parseDouble(matcher.group(1));
                stoppingTimeSeconds += Double.parseDouble(matcher.group(2));
                eventCount++;
            }
        }

        TimeIntervalFormat timeFormat = new TimeIntervalFormat();

        LOGGER.info(String.format("%,d stopped events", eventCount));
        LOGGER.info(String.format("stopped time: %,.3f seconds (%s); average time: %,.3f seconds",
                eventTimeSeconds, timeFormat.format(eventTimeSeconds * 1000d), eventTimeSeconds / eventCount));
        LOGGER.info(String.format("stopping time: %,.3f seconds (%s); average time: %,.6f seconds",
                stoppingTimeSeconds, timeFormat.format(stoppingTimeSeconds * 1000d), stoppingTimeSeconds / eventCount));
    }

    /**
     * Returns the seconds from the first ', N secs]' that sits directly inside the outermost
     * bracket. It returns null when the message does not start with '[' or no match sits at that
     * depth.
     */
    private static Double parseGcEventDurationSeconds(String logMessage) {
        checkNull(logMessage);

        if (!logMessage.startsWith("[")) return null;

        // the event duration should be in the top level bracket set; it mostly occurs at the end of the message,
        // but not always; such as "... [long list skipped]] [Eden: 0.0B(214.0M)->0.0B(226.0M)
        // Survivors: 0.0B->0.0B Heap: 5497.3M(9500.0M)->5497.3M(9500.0M)], 0.5005389 secs] ..."

        Matcher matcher = GC_EVENT_DURATION_PATTERN.matcher(logMessage);

        // find(index) resets the matcher and searches from index, and each later search starts
        // where the last match ended.
        for (int index = 0; matcher.find(index); index = matcher.end()) {
            // Depth 1 means only the outer '[' is open. A duration inside a nested bracket, at
            // depth 2 or more, is skipped and the search goes on.
            if (getBracketCountAt(logMessage, matcher.start()) == 1)
                return Double.parseDouble(matcher.group(1));
        }

        return null;
    }

    /**
     * Counts the '[' characters still open before position. A ']' with nothing open is ignored, so
     * the count never goes below zero. For '[GC x [Eden: 1M], 0.5 secs]', the count at the comma
     * is 2 − 1 = 1.
     */
    private static int getBracketCountAt(String s, int position) {
        checkNull(s);

        int count = 0;

        for (int i = 0; i < position; i++) {
            switch (s.charAt(i)) {
                case '[':
                    count++;
                    break;
                case ']':
                    if (count > 0) count--;
                    break;
            }
        }

        return count;
    }

    private static boolean startsWithAny(String message, List<String> prefixes) {
        checkNull(message);
        checkNull(prefixes);

        // True on the first prefix that matches; an empty list gives false.
        return prefixes.stream().anyMatch((prefix) -> message.startsWith(prefix));
    }

    /**
     * pack sizes the frame from the component's preferred size, after a 15-pixel empty border is
     * added as padding. Closing the frame ends the JVM.
     */
    static void showInFrame(String title, JComponent component) {
        JFrame frame = new JFrame();
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

        component.setBorder(BorderFactory.createEmptyBorder(15, 15, 15, 15));
        component.setBackground(Color.WHITE);

        frame.add(component);
        frame.pack();
        frame.setTitle(title);
        frame.setVisible(true);
    }

    /**
     * The third argument, true, asks for a date axis, so bin start and end millis are shown as
     * times. The x-axis label is left empty. The flat StandardXYBarPainter replaces the default
     * bar look.
     */
    static ChartPanel createChartPanel(String title, String yAxisLabel, String seriesName, List<Bin> bins) {
        IntervalXYDataset dataset = createXYIntervalDataset(seriesName, bins);

        JFreeChart chart = ChartFactory.createXYBarChart(title, null, true, yAxisLabel, dataset);

        XYPlot plot = chart.getXYPlot();

        // The cast holds because createXYBarChart installs an XYBarRenderer.
        XYBarRenderer renderer = (XYBarRenderer) plot.getRenderer();
        renderer.setBarPainter(new StandardXYBarPainter());

        return new ChartPanel(chart);
    }

    /**
     * Copies each bin into the six parallel arrays DefaultIntervalXYDataset expects, in the order
     * x, start x, end x, y, start y, end y.
     */
    private static IntervalXYDataset createXYIntervalDataset(String seriesName, List<Bin> bins) {
        checkNull(seriesName);
        checkNull(bins);

        double[] startX = new double[bins.size()];
        double[] endX = new double[bins.size()];
        double[] y = new double[bins.size()];

        for (int i = 0; i < bins.size(); i++) {
            Bin bin = bins.get(i);
            startX[i] = bin.startTime;
            endX[i] = bin.endTime;
            y[i] = bin.value;
        }

        DefaultIntervalXYDataset dataset = new DefaultIntervalXYDataset();
        // x is set to the bin start, and all three y slots hold the bin value, so each bar spans
        // its bin at a single height.
        dataset.addSeries(seriesName, new double[][]{startX, startX, endX, y, y, y});

        return dataset;
    }

    /**
     * One chart bar. startTime and endTime are millis, and value is a percent sum or a count that
     * the binning methods add to directly through the field.
     */
    static class Bin {
        private final double startTime;
        private final double endTime;
        private double value;

        public Bin(double startTime, double endTime) {
            this(startTime, endTime, 0);
        }

        public Bin(double startTime, double endTime, double value) {
            this.startTime = startTime;
            this.endTime = endTime;
            this.value = value;
        }
    }

    /**
     * A named GC event type with its regex and a concurrent flag. A single Matcher is reused for
     * every check; because a Matcher holds state, matches locks on the instance while using it.
     */
    private static class GcEventType {
        private final String name;
        private final Pattern pattern;
        private final Matcher matcher;
        private final boolean concurrent;

        public GcEventType(String name, String patternString, boolean concurrent) {
            this(name, Pattern.compile(patternString), concurrent);
        }

        public GcEventType(String name, Pattern pattern, boolean concurrent) {
            checkNull(name);
            checkNull(pattern);

            this.name = name;
            this.pattern = pattern;
            this.concurrent = concurrent;
            this.matcher = pattern.matcher("");
        }

        public String getName() {
            return name;
        }

        public boolean matches(String message) {
            synchronized (this) {
                // find rather than matches, so a pattern anchored with ^ only needs to match the
                // start of the message.
                return matcher.reset(message).find();
            }
        }

        public boolean isConcurrent() {
            return concurrent;
        }

        public boolean isPause() {
            return !concurrent;
        }
    }
}
