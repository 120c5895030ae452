/*
 * Runs the interpolator over three points where the first and last carry error flag 1 and the
 * middle carries 0. It expects every point to come out with the middle value 40 while keeping its
 * own timestamp.
 */
package com.melritix.lanet.server.core.tech.basic;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.tuple.ImmutablePair;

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

        // Each flagged point copies its one valid neighbour: the 0 values at 100 and 102 both
        // become 40, and the times 100 and 102 are kept.
        assertEquals(Arrays.asList(new ImmutablePair<>(100L, 40), new ImmutablePair<>(101L, 40), new ImmutablePair<>(102L, 40)),
                CollectionUtils.iterateToList(new LinearInterpolatorIterator(errors, data)));
    }
}
