/*
 * Writes a real log through LoggingConfigurator into a temporary directory, runs the
 * UniqueLogMessages writer on it by reflection and checks the counted output. Messages that differ
 * only in numbers or addresses must fold into one counted line, and a stack trace must stay under
 * its message. The logger context's configuration is saved first and restored in finally, because
 * the test reconfigures that shared context.
 */
package com.melritix.commons.debug.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melritix.commons.util.Log4jUtils;
import com.melritix.lanet.common.main.LoggingConfigurator;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.LoggerContext;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Counts the messages of a log written as the programs write theirs (LoggingConfigurator).
 */
class UniqueLogMessagesTest {

    @TempDir
    Path tempDir;

    @Test
    void countsMessagesOfAProgramLogThatDifferOnlyInNumbers() throws Exception {
        LoggerContext context = (LoggerContext) LogManager.getContext(false);
        // Remembered so the finally block can put back whatever configuration was active before.
        URI previousConfig = context.getConfigLocation();
        try {
            LoggingConfigurator.forLogDir(tempDir.toFile()).withAppVersion("1.0").withBaseFileName("LivenxServer").configure();
            Logger logger = LogManager.getLogger("pollingLog");
            logger.info("polled 10.0.0.1 in 5 ms");
            logger.info("polled 10.0.0.2 in 17 ms");
            logger.warn("poll failed", new IllegalStateException("timeout"));
            // The file name the configuration above is expected to produce from its base name and
            // version.
            File log = new File(tempDir.toFile(), "LivenxServer_v1.0.log");

            File out = new File(tempDir.toFile(), "unique.log");
            // as main does, then its writer (main names a developer's files)
            Log4jUtils.configureConsoleAppender();
            // setAccessible lets the call reach the method even if it is not public; invoking with
            // a null target requires it to be static.
            Method write = UniqueLogMessages.class.getDeclaredMethod("writeUniqueLogMessages", File.class, File.class);
            write.setAccessible(true);
            write.invoke(null, log, out);

            // One line per unique message: count, the first one's header, the body with numbers
            // masked; a stack trace stays with its message.
            List<String> lines = Files.readAllLines(out.toPath());
            // Keeps only counted lines (a right-aligned count, a space, a bar, then the message)
            // and drops the stack-trace lines between them.
            List<String> counted = lines.stream().filter(line -> line.matches(" *\\d+ \\| .*")).collect(Collectors.toList());
            // Three unique messages: the configurator's own start-up line, the two poll lines
            // folded together, and the warning.
            assertEquals(3, counted.size(), String.join("\n", lines));
            assertTrue(counted.get(0).endsWith("LoggingConfigurator - initialized logging"), counted.get(0));
            // The two poll lines fold into one: the IP address becomes ${ipaddr}, 5 and 17 become
            // #, and the count 2 is padded to six columns.
            assertTrue(counted.get(1).matches("     2 \\| \\d{4}-\\d\\d-\\d\\d .* \\[main\\] INFO  pollingLog - polled \\$\\{ipaddr\\} in # ms"), counted.get(1));
            assertTrue(counted.get(2).startsWith("     1 | "), counted.get(2));
            assertTrue(counted.get(2).endsWith("[main] WARN  pollingLog - poll failed"), counted.get(2));
            // The exception's first line directly follows the warning's counted line.
            assertEquals("java.lang.IllegalStateException: timeout", lines.get(lines.indexOf(counted.get(2)) + 1));
        } finally {
            context.setConfigLocation(previousConfig);
        }
    }
}
