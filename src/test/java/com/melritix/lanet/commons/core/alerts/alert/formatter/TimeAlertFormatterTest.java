/*
 * Formats four different instants at the same time, each 20,000 times on its own pool thread,
 * through the shared TIME_FORMATTER. Each result is compared with a string made beforehand by a
 * SimpleDateFormat on the test thread.
 */
package com.melritix.lanet.commons.core.alerts.alert.formatter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertTrue;

class TimeAlertFormatterTest {

    @Test
    void timesFormattedOnSeveralThreadsAtOnceStayWhole() throws Exception {
        ExecutorService pool = Executors.newFixedThreadPool(4);
        List<Future<Boolean>> results = new ArrayList<>();
        for (int t = 0; t < 4; t++) {
            // The instants are 0, 400e9, 800e9 and 1200e9 ms, far enough apart that every thread
            // expects a different string, so output from one call leaking into another shows as a
            // mismatch.
            long time = t * 400_000_000_000L;
            String expected = new SimpleDateFormat("yyyy/MM/dd hh:mm:ss a").format(new Date(time));
            // allMatch stops at the first wrong string and makes that thread's future false.
            results.add(pool.submit(() -> IntStream.range(0, 20_000)
                    .allMatch(i -> expected.equals(AlertFormatters.TIME_FORMATTER.formatToString(time)))));
        }
        for (Future<Boolean> result : results) {
            assertTrue(result.get());
        }
        pool.shutdown();
    }
}
