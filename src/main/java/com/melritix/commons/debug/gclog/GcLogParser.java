/*
 * Reads a garbage collection log file lazily, turning its lines into LogEvent objects through a
 * disposable resource iterator. parseLogEventsInternal reads one line at a time. A line that
 * begins with a date stamp and relative seconds starts an event, and the lines that follow are
 * added to a LogEventBuilder. A bracketed single-line event that arrives while a builder is open
 * is stashed and returned after the built event. parseLogEvents wraps that iterator to warn about
 * decreasing relative times. Disposing either iterator closes the reader that readLogFile opened.
 */
package com.melritix.commons.debug.gclog;

import com.melritix.commons.collection.AbstractResourceIterator;
import com.melritix.commons.collection.ResourceIterator;
import com.melritix.commons.collection.tuple.ImmutableSingleton;
import com.melritix.commons.io.IoUtils;
import com.melritix.commons.util.ValidationUtils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.format.DateTimeParseException;
import java.time.temporal.TemporalAccessor;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class GcLogParser {

    private static final Logger LOGGER = LogManager.getLogger();

    private static final String LOG_FILE_CHARSET_NAME = "UTF-8";

    /**
     * Parses an ISO local date-time followed by a "+HHmm" offset, such as
     * "2016-09-21T22:00:25.234-0400"; the offset is what lets Instant.from resolve an epoch
     * instant later.
     */
    private static final DateTimeFormatter TIMESTAMP_FORMATTER = new DateTimeFormatterBuilder()
            .append(DateTimeFormatter.ISO_LOCAL_DATE_TIME)
            .appendOffset("+HHmm", "")
            .toFormatter();

    /**
     * Public entry point; the caller must dispose the returned iterator so the underlying file
     * reader is closed.
     */
    public static ResourceIterator<LogEvent> parseLogEvents(File file) throws IOException {
        final ResourceIterator<LogEvent> iter = parseLogEventsInternal(file);

        return new AbstractResourceIterator<LogEvent>() {
            // Starts at zero and is updated on every event, so each warning compares an event with
            // the one just before it, not with the largest time seen.
            private long lastTimeMillis;

            @Override
            protected ImmutableSingleton<LogEvent> fetchNext() {
                if (iter.hasNext()) {
                    // Garbage collection log entries are sometimes written out-of-order; warn about such events.

                    final LogEvent logEvent = iter.next();

                    final long timeMillis = logEvent.getRelativeTimeMillis();

                    // Only logs a warning; the event is still returned in file order.
                    if (timeMillis < lastTimeMillis) {
                        LOGGER.warn("out-of-order log event (event time {} is before last event time {})", timeMillis, lastTimeMillis);
                    }

                    lastTimeMillis = timeMillis;

                    return new ImmutableSingleton<>(logEvent);
                }
                else {
                    // Returning null here ends the outer iteration once the inner one is
                    // exhausted.
                    return null;
                }
            }

            @Override
            public void dispose() {
                iter.dispose();
            }
        };
    }

    private static ResourceIterator<LogEvent> parseLogEventsInternal(File file) throws IOException {
        ValidationUtils.checkNull(file);

        final BufferedReader in = readLogFile(file);

        return new AbstractResourceIterator<LogEvent>() {
            // Null while no multi-line event is open; the JVM header also uses a builder, with
            // both times set to zero.
            private LogEventBuilder logEventBuilder = null;
            // Created once per iterator and reused with parsePosition for every line.
            private final NumberFormat relativeTimeFormat = createRelativeTimeFormat();
            private final ParsePosition parsePosition = new ParsePosition(0);
            // Holds complete single-line events found while a builder was open; after a built
            // event is inserted at index 0, the list is drained in order.
            private final List<LogEvent> stashedEvents = new ArrayList<>();
            // Set only after at least one event is added to stashedEvents, so the remove(0) below
            // always has an element; while it is set, no lines are read.
            private boolean flushStashedEvents;

            @Override
            protected ImmutableSingleton<LogEvent> fetchNext() {
                for (;;) {
                    if (flushStashedEvents) {
                        final LogEvent logEvent = stashedEvents.remove(0);

                        if (stashedEvents.isEmpty()) {
                            flushStashedEvents = false;
                        }

                        return new ImmutableSingleton<>(logEvent);
                    }

                    try {
                        final String line = in.readLine();

                        // At end of input, the open builder's event goes first because it started
                        // earlier, and then any stashed events follow.
                        if (line == null) {
                            if (logEventBuilder != null) {
                                final LogEvent previousLogEvent = logEventBuilder.build();
                                logEventBuilder = null;

                                if (stashedEvents.isEmpty()) {
                                    return new ImmutableSingleton<>(previousLogEvent);
                                }

                                stashedEvents.add(0, previousLogEvent);
                                flushStashedEvents = true;
                                continue;
                            }
                            else {
                                return null;
                            }
                        }

                        // The header check runs only when no event is open; a header line inside
                        // an event fails the timestamp parse and is appended as a continuation
                        // line.
                        if (logEventBuilder == null && line.startsWith("Java HotSpot")) {
                            // Collect the JVM header lines (starting with "Java HotSpot(TM) ...") into an event of their own
                            logEventBuilder = new LogEventBuilder(0, 0);
                            logEventBuilder.appendMessageLine(line);
                            continue;
                        }

                        // Each log event starts with a line like:
                        //
                        // 2016-09-21T22:00:25.234-0400: 6556.812: [GC pause (young) ...
                        //
                        // Try to parse the log line as the start of a new event: a date stamp and a relative time in
                        // seconds, optionally followed by a second date stamp and relative time.

                        try {
                            // The shared position is reset for every line; otherwise the previous
                            // line's index would leak into this parse.
                            parsePosition.setIndex(0);
                            parsePosition.setErrorIndex(-1);

                            final TemporalAccessor accessor = TIMESTAMP_FORMATTER.parse(line, parsePosition);
                            parseLiteral(line, parsePosition, ": ");

                            final Number relativeTimeSeconds = parseNumber(line, parsePosition, relativeTimeFormat);
                            parseLiteral(line, parsePosition, ": ");

                            // The second date stamp and relative time may be absent, so their
                            // failure is swallowed and the message starts wherever parsePosition
                            // stopped.
                            try {
                                TIMESTAMP_FORMATTER.parse(line, parsePosition);
                                parseLiteral(line, parsePosition, ": ");

                                parseNumber(line, parsePosition, relativeTimeFormat);
                                parseLiteral(line, parsePosition, ": ");
                            }
                            catch (ParseException | DateTimeParseException e) {
                                // The second date stamp and relative time are optional
                            }

                            // Uses only the first date stamp and relative time; any second pair is
                            // skipped over.
                            final long timestamp = Instant.from(accessor).toEpochMilli();
                            // Example: "6556.812" seconds becomes 6556812 ms; any fraction of a
                            // millisecond is rounded to the nearest millisecond.
                            final long relativeTimeMillis = Math.round(relativeTimeSeconds.doubleValue() * 1000.0);
                            // Everything after the parsed prefix, e.g. "[GC pause (young) ...".
                            final String messageLine = line.substring(parsePosition.getIndex());

                            if (isCompleteMessage(messageLine)) {
                                // We've hit a single log entry that contains the full log event message (no newline characters)
                                final LogEvent logEvent = new LogEvent(timestamp, relativeTimeMillis, messageLine);

                                if (logEventBuilder == null) {
                                    return new ImmutableSingleton<>(logEvent);
                                }
                                else {
                                    // We're already building an event, and don't want interrupt the process of adding new lines,
                                    // so stash the event until we've finished building the previous event

                                    stashedEvents.add(logEvent);
                                }
                            }
                            else {
                                // A new multi-line start closes the open event, whose text is
                                // complete once this line begins the next one.
                                final LogEvent previousLogEvent = (logEventBuilder != null) ? logEventBuilder.build() : null;
                                logEventBuilder = new LogEventBuilder(timestamp, relativeTimeMillis);
                                logEventBuilder.appendMessageLine(messageLine);

                                if (previousLogEvent != null) {
                                    if (stashedEvents.isEmpty()) {
                                        return new ImmutableSingleton<>(previousLogEvent);
                                    }
                                    else {
                                        // The newly opened builder stays open while the loop
                                        // drains the built event and then the stash.
                                        stashedEvents.add(0, previousLogEvent);
                                        flushStashedEvents = true;
                                    }
                                }
                            }
                        }
                        catch (ParseException | DateTimeParseException e) {
                            // Any line without a valid prefix counts as a continuation of the open
                            // event.
                            if (logEventBuilder != null) {
                                // The current line doesn't seem to be the start of a log event, but we're in the middle of building a new log event, so just
                                // add this line to the log event being built

                                logEventBuilder.appendMessageLine(line);
                            }
                            else {
                                LOGGER.info("ignoring unrecognized line: " + line);
                            }
                        }
                    }
                    catch (IOException e) {
                        // A read failure ends iteration as if input had ended; the open builder
                        // and any stashed events are not returned.
                        LOGGER.error("", e);
                        return null;
                    }
                }
            }

            @Override
            public void dispose() {
                IoUtils.tryClose(in);
            }
        };
    }

    /**
     * Stacks a file stream, a byte buffer, a UTF-8 decoder and a line buffer; the caller owns the
     * returned reader and must close it.
     */
    private static BufferedReader readLogFile(File file) throws IOException {
        ValidationUtils.checkNull(file);

        final FileInputStream fin = new FileInputStream(file);
        final BufferedInputStream bin = new BufferedInputStream(fin);
        final Reader reader = new InputStreamReader(bin, LOG_FILE_CHARSET_NAME);
        final BufferedReader breader = new BufferedReader(reader);

        return breader;
    }

    private static NumberFormat createRelativeTimeFormat() {
        // The US locale makes '.' the decimal separator, and turning grouping off means a comma is
        // not read as part of the number.
        final NumberFormat format = NumberFormat.getNumberInstance(Locale.US);
        format.setGroupingUsed(false);
        format.setMinimumFractionDigits(3);
        format.setMaximumFractionDigits(3);
        return format;
    }

    private static Number parseNumber(String source, ParsePosition parsePosition, NumberFormat numberFormat) throws ParseException {
        ValidationUtils.checkNull(source);
        ValidationUtils.checkNull(parsePosition);
        ValidationUtils.checkNull(numberFormat);

        // NumberFormat.parse with a ParsePosition returns null on failure instead of throwing; it
        // is turned into a ParseException so callers can handle every prefix failure in one catch.
        final Number number = numberFormat.parse(source, parsePosition);

        if (number == null) {
            throw new ParseException("failed to parse number", parsePosition.getIndex());
        }

        return number;
    }

    private static void parseLiteral(String source, ParsePosition parsePosition, String literal) throws ParseException {
        ValidationUtils.checkNull(source);
        ValidationUtils.checkNull(parsePosition);
        ValidationUtils.checkNull(literal);

        final int index = parsePosition.getIndex();
        final int literalLength = literal.length();

        // The length check comes first, so substring cannot run past the end of a short line.
        if ((source.length() < index + literalLength) || !(literal.equals(source.substring(index, index + literalLength)))) {
            throw new ParseException("failed to parse expected literal: " + literal, index);
        }

        // The position advances only on a match; on failure the index stays where the literal was
        // expected.
        parsePosition.setIndex(index + literalLength);
    }

    /**
     * Treats text that both starts with "[" and ends with "]" as one whole event, e.g. "[GC pause
     * (young) 12M->4M]".
     */
    private static boolean isCompleteMessage(String message) {
        ValidationUtils.checkNull(message);

        // Handles the case where log entry is contained in a single line (no newline characters)
        return message.startsWith("[") && message.endsWith("]");
    }

    /**
     * Both times come from the line that opened the event, and later lines add only to the
     * message.
     */
    private static class LogEventBuilder {
        private final long timeMillis;
        private final long relativeTimeMillis;
        private final StringBuilder messageBuilder = new StringBuilder();

        public LogEventBuilder(long timeMillis, long relativeTimeMillis) {
            this.timeMillis = timeMillis;
            this.relativeTimeMillis = relativeTimeMillis;
        }

        public void appendMessageLine(String line) {
            // Joins lines with "\n" only between them, so a one-line event has no newline.
            if (messageBuilder.length() > 0) {
                messageBuilder.append("\n");
            }

            messageBuilder.append(line);
        }

        /**
         * Leaves the builder unchanged, so the caller discards it after building.
         */
        public LogEvent build() {
            return new LogEvent(timeMillis, relativeTimeMillis, messageBuilder.toString());
        }
    }
}
