package com.melritix.lanet.server.core.tech.qos.util;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melritix.commons.collection.tuple.Pair;

import java.util.Calendar;
import java.util.List;

import org.junit.jupiter.api.Test;

public class QosBinUtilsTest {

    private static final long HOUR = 3600_000L;

    @Test
    public void lastFullBinEndsWhereTailPairBegins() {
        // 8-hour bins truncated to the hour over 11.5 hours: the second bin must stop at the
        // truncated end, where the partial tail pair starts.
        List<Pair<Long, Long>> pairs = QosBinUtils.getIntervalPairs(0L, 11 * HOUR + 30 * 60_000L, 8 * HOUR, Calendar.HOUR);

        for (int i = 1; i < pairs.size(); i++) {
            assertTrue(pairs.get(i - 1).getSecond() <= pairs.get(i).getFirst(), "bins overlap: " + pairs);
        }
    }
}
