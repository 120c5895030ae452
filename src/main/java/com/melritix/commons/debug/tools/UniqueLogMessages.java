/*
 * Reads a log file, groups its entries by message text after masking variable parts such as
 * serials, addresses, host names and numbers, and writes one line per distinct text with its
 * occurrence count. main calls writeUniqueLogMessages, which pulls Message objects from
 * getMessageIterator. That iterator parses header lines with LOG_MESSAGE_PATTERN, appends
 * non-matching lines to the pending body, and passes each finished body through filter, which
 * applies FILTERS in order. Counting uses a LinkedHashMap keyed by the filtered body, so output
 * follows first occurrence, and the file handle opened by getLineIterator is released when
 * try-with-resources disposes the message iterator.
 */
package com.melritix.commons.debug.tools;

import com.melritix.commons.collection.AbstractResourceIterator;
import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ResourceIterator;
import com.melritix.commons.collection.tuple.ImmutableSingleton;
import com.melritix.commons.io.IoUtils;
import com.melritix.commons.text.StringUtils;
import com.melritix.commons.util.Log4jUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.jcip.annotations.Immutable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class UniqueLogMessages
{
    private static final Logger LOGGER = LogManager.getLogger();

    private static final File INPUT_FILE = new File("C:\\Users\\someuser\\Desktop\\sample logs\\LiveActionServer_v4.3.1-20150427-b6498e7.log.1");
    private static final File OUTPUT_FILE = new File("C:\\Users\\someuser\\Desktop\\sample logs\\unique.log.1");

    /**
     * Matches a timestamp shaped as yyyy-MM-dd HH:mm:ss,SSS followed by a signed four-digit zone
     * offset.
     */
    private static final String DATE_PATTERN = "\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2},\\d{3} [+-]\\d{4}";
    /**
     * A header yields five groups: 1 timestamp, 2 thread name, 3 level, 4 category as a single
     * non-space token, 5 message text after " - ". The thread group is greedy, so it extends to
     * the last "]" that still lets the rest match. Lines that do not match are treated as
     * continuations.
     */
    private static final String LOG_MESSAGE_PATTERN = String.format(
            "^(%s)\\s+\\[(.*)\\]\\s+(TRACE|DEBUG|INFO|WARN|ERROR|FATAL)\\s+(\\S+)\\s+-\\s+(.*)$", DATE_PATTERN);

    /**
     * TRACE and DEBUG headers are still parsed, so their continuation lines attach to them and are
     * dropped along with them.
     */
    private static final Set<String> ACCEPT_LOG_LEVELS = CollectionUtils.toImmutableSet("INFO", "WARN", "ERROR", "FATAL");

    /**
     * Sets up console output for the progress and warning messages, then processes INPUT_FILE into
     * OUTPUT_FILE; any I/O failure propagates out of main.
     */
    public static void main(final String... args) throws Exception
    {
        Log4jUtils.configureConsoleAppender();
        writeUniqueLogMessages(INPUT_FILE, OUTPUT_FILE);
    }

    /**
     * Each filter replaces one occurrence per call, keeping the captured text before and after it
     * and inserting a placeholder. Order matters, because later filters see earlier placeholders.
     * For example, addresses become ${ipaddr} before the digit filters can turn them into runs of
     * #. Patterns without (?s) cannot match a body containing newlines, since RegexFilter requires
     * a whole-string match.
     */
    private static final List<Filter> FILTERS = Arrays.asList(
            new RegexFilter("(?s)(.*)DeviceSerial\\[serialString=[^?\\]]+\\](.*)", "%s${serial}%s"),
            new RegexFilter("(?s)(.*(?<!\\d))\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}((?!\\d).*)", "%s${ipaddr}%s"),
            new RegexFilter("(?s)(.*(?<![\\w\\d_.-]))[\\w\\d][\\w\\d_-]*(?:\\.[\\w\\d][\\w\\d_-]*)+\\.com((?![\\w\\d_.:$\\(-]).*)", "%s${hostname}%s"),
            new RegexFilter("(.*Bundle )\\d+:[\\w_-]+:\\d+(?s)(.*)", "%s???%s"),
            new RegexFilter("(.*)Endpoint\\[[^]]+\\](.*)", "%s${endpoint}%s"),
            new RegexFilter("(.*)(?:Mon|Tue|Wed|Thu|Fri|Sat|Sun) (?:Jan|Feb|Mar|Apr|May|Jun|Jul|Aug|Sep|Oct|Nov|Dec) \\d{2} \\d{2}:\\d{2}:\\d{2} [A-Z]{3} \\d{4}(.*)", "%s${date}%s"),
            new RegexFilter("(.*?(?<![\\d\\w]))[\\dA-F]+(?s)((?![\\w\\d]).*)", "%s#%s"),
            new RegexFilter("(.*?(?<![\\d\\w]))[\\da-f]+(?s)((?![\\w\\d]).*)", "%s#%s"),
            new RegexFilter("(.*?(?<![\\d]))\\d(?s)(.*)", "%s#%s"),
            new RegexFilter("(.*?(?<![\\d#]))[\\d#]{2,}(?s)(.*)", "%s#%s"),
            new RegexFilter("(.*?(?<!\\d))[\\d#@][/.-][\\d#@](?s)(.*)", "%s@%s"),
            new RegexFilter("(Handling request for remote service:).*", "%s ???"),
            new RegexFilter("(Finished handling request for remote service:).*", "%s ???"),
            new RegexFilter("(Waiting for poll controller to finish shutting down:).*", "%s ???..."),
            new RegexFilter("(Sending shutdown signal to poll controller:).*", "%s ???"),
            new RegexFilter("(BasePollController.PollerTask - ).*( starting)", "%s???%s"),
            new RegexFilter("(Attempting to load forwarding table for ).*", "%s???"),
            new RegexFilter("(?s)(Polling of router stats failed for )[^?]\\S*(.*)", "%s${serial}%s"),
            new RegexFilter("(?s)(failed to parse ios version from system description:).*", "%s???"),
            new RegexFilter("(interface doesn't exist:).*", "%s???")
    );

    /**
     * Their literal text contains # where digits were, so they only match bodies that have already
     * been through FILTERS.
     */
    private static final List<Filter> DEBUG_FILTERS = Arrays.asList(
            new RegexFilter("(\\*\\*\\*DeviceInfo\\*\\*\\* )[^?]\\S*( Is NBAR# capable check completed in ).*", "%s${serial}%s${time}"),
            new RegexFilter("(\\*\\*\\*DeviceInfo\\*\\*\\* )[^?]\\S*( Is IP SLA capable check completed in ).*", "%s${serial}%s${time}"),
            new RegexFilter("(\\*\\*\\*DeviceInfo\\*\\*\\* )[^?]\\S*( Is extended trace route capable check completed in ).*", "%s${serial}%s${time}"),
            new RegexFilter("(\\*\\*\\*DeviceInfo\\*\\*\\* )[^?]\\S*( Is flexible NetFlow capable check completed in ).*", "%s${serial}%s${time}"),
            new RegexFilter("(\\*\\*\\*DeviceInfo\\*\\*\\* )[^?]\\S*( Polling basic device info completed in ).*", "%s${serial}%s${time}"),
            new RegexFilter("(?s)(\\*\\*\\*DeviceInfo\\*\\*\\* )[^?]\\S*( Polling basic device info caused an exception in # seconds.*)", "%s${serial}%s")
    );

    /**
     * Runs filter on sample bodies, including multi-line ones made by joining three copies with
     * newlines, and logs each result followed by a blank line.
     */
    private static void testFilters()
    {
        List<String> test = Arrays.asList(
                "Failed to load hierarchy for DeviceSerial[serialString=FTX1405YDDL]",
                StringUtils.join(Collections.nCopies(3, "cache load failed: DeviceSerial[serialString=FTX1405YDDL]"), "\n"),
                StringUtils.join(Collections.nCopies(3, "Request timed out to 192.168.1.197/161; timeout: 20000ms"), "\n"),
                StringUtils.join(Collections.nCopies(3, "3-s-rtr.lab.example (203.0.113.4) Interface Added - FastEthernet# true true"), "\n"),
                "SIM-C1841-10-252-1-30 (10.252.1.30) Interface Added - FastEthernet0/0 true true",
                "Handling request for remote service: SessionManager",
                "Finished handling request for remote service: SessionManager",
                "route# shutdown and removed, was consuming from: Endpoint[direct://com_melritix_lanet_server_core_components_ServerServicesComponent.Invocation]",
                "[1] BUNDLE EVENT.  Bundle 1:PollManager:1 stopped in 123.456 s",
                StringUtils.join(Collections.nCopies(3, "line did not mstart with \"Operational Mode\": Name: Fa0/1/0"), "\n"),
                StringUtils.join(Collections.nCopies(3, "line did not mstart with \"Operational Mode\": Name: FastEthernet0/1/0"), "\n"),
                "Performing background Flow Store purge for data older than Wed Dec 04 19:53:28 HST 2013.",
                "removing invalid session: 906d0320-0bc1-41d3-a714-f08520b34c01",
                "Polling of router stats failed for FDO#P#Y\na\nb",
                "x1 a1 1a 1x",
                "1386-s-rtr.lab.example (192.168.1.35) Interface Added - FastEthernet0 true true",
                "***DeviceInfo*** FAA#F#FQ Polling basic device info caused an exception in # seconds",
                "***DeviceInfo*** FOX#GVYP Is NBAR# capable check completed in # seconds # milliseconds",
                "123\n456"
        );
        for (String s : test)
        {
            s = filter(s);
            LOGGER.info(s);
            LOGGER.info("");
        }
    }

    /**
     * Each filter is exhausted before the next starts and is not revisited afterwards. Worked
     * example for "20000ms": both hex filters reject it because "m" follows the digits. The
     * single-digit filter then turns it into "#0000ms", "##000ms" and so on up to "#####ms", and
     * the [\d#]{2,} filter collapses that run to "#ms".
     */
    private static String filter(String s)
    {
        // apply each filter repeatedly until the text no longer changes
        for (final Filter filter : FILTERS)
        {
            String s2;
            // The loop stops when a call returns an equal string, which RegexFilter does whenever
            // its pattern no longer matches the whole text.
            while (!(s2 = filter.filter(s)).equals(s))
            {
                s = s2;
            }
        }
        return s;
    }

    /**
     * The entire input is read and counted before the output file is opened, so memory grows with
     * the number of distinct filtered bodies.
     */
    private static void writeUniqueLogMessages(final File inFile, final File outFile) throws Exception
    {
        LOGGER.info("processing input file: " + inFile);
        try (ResourceIterator<Message> iter = getMessageIterator(inFile))
        {
            // Keyed by filtered body only, so entries differing only in level, thread or category
            // collapse into one, and the first entry's metadata is the one written.
            final Map<String,MessageInfo> uniqueMessageMap = new LinkedHashMap<>();
            while (iter.hasNext())
            {
                final Message message = iter.next();
                MessageInfo messageInfo = uniqueMessageMap.get(message.body);
                if (messageInfo == null)
                {
                    messageInfo = new MessageInfo(message);
                    uniqueMessageMap.put(message.body, messageInfo);
                }
                // MessageInfo starts at zero, so the first occurrence counts as 1.
                ++messageInfo.count;
            }

            LOGGER.info("writing output file: " + outFile);

            // FileOutputStream replaces any existing file, and the writer encodes with the
            // platform default charset.
            try (final FileOutputStream fout = new FileOutputStream(outFile);
                 final OutputStreamWriter out = new OutputStreamWriter(fout);
                 final BufferedWriter bout = new BufferedWriter(out))
            {
                for (final MessageInfo messageInfo : uniqueMessageMap.values())
                {
                    final int count = messageInfo.count;
                    final Message message = messageInfo.message;
                    // %,6d right-aligns the count in six characters with grouping separators, so
                    // 12345 prints as "12,345"; larger counts widen the column. Multi-line bodies
                    // keep their newlines, so continuation lines appear without the count prefix.
                    bout.append(String.format("%,6d | %s [%s] %s  %s - %s",
                            count, message.date, message.threadName, message.level, message.category, message.body));
                    bout.newLine();
                }
            }
        }
        LOGGER.info("done.");
    }

    /**
     * The fields hold the header currently being assembled. A message is emitted only when the
     * next header arrives or input ends, because continuation lines may still follow it.
     */
    private static ResourceIterator<Message> getMessageIterator(final File file) throws IOException
    {
        return new AbstractResourceIterator<Message>()
        {
            // One matcher is reset for every line instead of compiling the pattern per line, which
            // ties the iterator to a single thread.
            private final Matcher matcher = Pattern.compile(LOG_MESSAGE_PATTERN).matcher("");
            // The file is opened when the iterator is constructed, so an IOException surfaces from
            // getMessageIterator itself.
            private final ResourceIterator<String> lineIterator = getLineIterator(file);

            private String date;
            private String threadName;
            private String level;
            private String category;
            private String body;

            @Override
            protected ImmutableSingleton<Message> fetchNext()
            {
                while (lineIterator.hasNext())
                {
                    final String line = lineIterator.next();
                    matcher.reset(line);
                    if (matcher.matches())
                    {
                        // A new header completes the pending message with its continuation lines.
                        Message message = (body != null && ACCEPT_LOG_LEVELS.contains(level)) ? new Message(date, threadName, level, category, filter(body)) : null;

                        // The pending message must be built before these assignments overwrite the
                        // fields it reads. A level outside ACCEPT_LOG_LEVELS leaves it null, so
                        // that entry is discarded here.
                        date = matcher.group(1);
                        threadName = matcher.group(2);
                        level = matcher.group(3);
                        category = matcher.group(4);
                        body = matcher.group(5);

                        // On a null message the loop keeps reading, because returning null is how
                        // this method signals exhausted input.
                        if (message != null)
                        {
                            return new ImmutableSingleton<>(message);
                        }
                    }
                    else if (body != null)
                    {
                        // Continuations such as stack trace lines join with a newline, so filter
                        // receives multi-line text.
                        body += "\n" + line;
                    }
                    else
                    {
                        // Only lines before the first header reach this branch, since they have no
                        // pending body to join.
                        LOGGER.warn("FAILED TO MATCH: " + line);
                    }
                }
                // End of input flushes the last pending message. Clearing body ensures a further
                // call returns null instead of emitting the same message again.
                if (body != null && ACCEPT_LOG_LEVELS.contains(level))
                {
                    Message message = new Message(date, threadName, level, category, filter(body));
                    body = null;
                    return new ImmutableSingleton<>(message);
                }
                return null;
            }

            // The line iterator and its file are released even if super.dispose throws.
            @Override
            public void dispose()
            {
                try
                {
                    super.dispose();
                }
                finally
                {
                    lineIterator.dispose();
                }
            }
        };
    }

    /**
     * Reads lines with the platform default charset. A read error is logged and treated as end of
     * input, so processing stops early with only the log entry to show it. Only the
     * FileInputStream is closed, since the reader wrappers hold no separate resource.
     */
    private static ResourceIterator<String> getLineIterator(final File file) throws IOException
    {
        FileInputStream fin = null;
        try
        {
            fin = new FileInputStream(file);
            final InputStreamReader rin = new InputStreamReader(fin);
            final BufferedReader reader = new BufferedReader(rin);
            // An effectively final copy is needed for the anonymous class to capture, because fin
            // is reassigned.
            final FileInputStream finalFin = fin;
            return new AbstractResourceIterator<String>()
            {
                @Override
                protected ImmutableSingleton<String> fetchNext()
                {
                    try
                    {
                        final String line = reader.readLine();
                        return (line != null) ? new ImmutableSingleton<>(line) : null;
                    }
                    catch (Exception e)
                    {
                        LOGGER.error("error reading file", e);
                    }
                    return null;
                }

                @Override
                public void dispose()
                {
                    try
                    {
                        super.dispose();
                    }
                    finally
                    {
                        IoUtils.tryClose(finalFin);
                    }
                }
            };
        }
        catch (Exception e)
        {
            // If anything fails after the stream opened, it is closed before the exception is
            // rethrown, because no iterator exists yet to dispose it.
            IoUtils.tryClose(fin);
            throw e;
        }
    }

    /**
     * All five fields are required non-null; body holds text that has already been filtered.
     */
    @Immutable
    private static final class Message
    {
        private final String date;
        private final String threadName;
        private final String level;
        private final String category;
        private final String body;

        public Message(String date, String threadName, String level, String category, String body)
        {
            if (date == null) throw new IllegalArgumentException("date is null");
            if (threadName == null) throw new IllegalArgumentException("threadName is null");
            if (level == null) throw new IllegalArgumentException("level is null");
            if (category == null) throw new IllegalArgumentException("category is null");
            if (body == null) throw new IllegalArgumentException("body is null");

            this.date = date;
            this.threadName = threadName;
            this.level = level;
            this.category = category;
            this.body = body;
        }
    }

    /**
     * Pairs the first Message seen for a filtered body with a mutable count that
     * writeUniqueLogMessages increments.
     */
    private static class MessageInfo
    {
        private final Message message;
        private int count;

        public MessageInfo(Message message)
        {
            if (message == null) throw new IllegalArgumentException("message is null");
            this.message = message;
        }
    }

    private static interface Filter
    {
        String filter(final String s);
    }

    /**
     * The pattern must match the whole string and capture the text around the part to replace;
     * format receives the groups in order as %s arguments. For example, "Bundle 1:PollManager:1
     * stopped in 123.456 s" keeps "...Bundle " and " stopped in 123.456 s", giving "Bundle ???
     * stopped in 123.456 s".
     */
    private static class RegexFilter implements Filter
    {
        /**
         * The matcher and groups array are reused on every call, so one instance must not filter
         * from two threads at once; FILTERS are shared statically.
         */
        private final Matcher matcher;
        private final Object[] groups;
        private final String format;

        public RegexFilter(final String pattern, final String format)
        {
            if (pattern == null) throw new IllegalArgumentException("pattern is null");
            if (format == null) throw new IllegalArgumentException("format is null");

            this.matcher = Pattern.compile(pattern).matcher("");
            // Only capturing groups get slots, so (?:...) parts add none. A format with more %s
            // than groups throws MissingFormatArgumentException, while extra groups are ignored.
            this.groups = new Object[matcher.groupCount()];
            this.format = format;
        }

        @Override
        public String filter(final String s)
        {
            matcher.reset(s);
            if (matcher.matches())
            {
                for (int i = 0; i < groups.length; ++i)
                {
                    // Group indexes are 1-based, because group 0 is the whole match.
                    groups[i] = matcher.group(i + 1);
                }
                // The array spreads as varargs. A % inside captured text is harmless because it is
                // an argument, not part of the format.
                return String.format(format, groups);
            }
            return s;
        }
    }
}
