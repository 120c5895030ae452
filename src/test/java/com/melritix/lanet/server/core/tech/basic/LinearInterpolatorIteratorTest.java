package com.melritix.lanet.server.core.tech.basic;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.melritix.commons.collection.tuple.ImmutablePair;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class LinearInterpolatorIteratorTest {

    @Test
    void edgeErrorPointsKeepTheirOwnTime() {
        // The first and last points are flagged; each has a valid neighbour on one side only.
        List<ImmutablePair<Long, Short>> errors = Arrays.asList(new ImmutablePair<>(100L, (short) 1),
                new ImmutablePair<>(101L, (short) 0), new ImmutablePair<>(102L, (short) 1));
        List<ImmutablePair<Long, Integer>> data = Arrays.asList(new ImmutablePair<>(100L, 0),
                new ImmutablePair<>(101L, 40), new ImmutablePair<>(102L, 0));

        List<String> result = new ArrayList<>();
        for (LinearInterpolatorIterator it = new LinearInterpolatorIterator(errors, data); it.hasNext(); ) {
            ImmutablePair<Long, Integer> point = it.next();
            result.add(point.getFirst() + "=" + point.getSecond());
        }
        assertEquals(Arrays.asList("100=40", "101=40", "102=40"), result);
    }
}
