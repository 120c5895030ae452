/*
 * Writes a short GC log to a temporary file, parses it with GcLogParser and checks that a one-line
 * event written in the middle of a multi-line event still comes out as an event of its own.
 */
package com.melritix.commons.debug.gclog;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.melritix.commons.collection.CollectionUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GcLogParserTest {

    @TempDir
    Path dir;

    @Test
    void singleLineEventInsideLastMultiLineEventIsKept() throws Exception {
        File file = dir.resolve("gc.log").toFile();
        // The pause event's closing Times line comes after the 1.005 scan-start line, so that line
        // sits inside the last multi-line event.
        Files.write(file.toPath(), ("2016-09-21T22:00:25.234-0400: 1.003: [GC pause (young)\n"
                + "   [Eden: 24.0M(24.0M)->0.0B(22.0M)]\n"
                + "2016-09-21T22:00:25.300-0400: 1.005: [GC concurrent-root-region-scan-start]\n"
                + " [Times: user=0.01 sys=0.00, real=0.01 secs]\n").getBytes(StandardCharsets.UTF_8));

        List<LogEvent> events = CollectionUtils.iterateToList(GcLogParser.parseLogEvents(file));

        assertEquals(2, events.size());
        // The uptime field 1.003 seconds becomes 1003 ms.
        assertEquals(1003, events.get(0).getRelativeTimeMillis());
        assertEquals(1005, events.get(1).getRelativeTimeMillis());
    }
}
