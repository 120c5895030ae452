/*
 * Checks that QosAverageAndDataset sorted in reverse natural order puts the highest current value
 * first and the dataset with a null current last. This must hold for every ordering of three
 * inputs.
 */
package com.melritix.lanet.server.core.tech.qos.reporting;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.melritix.commons.functor.aggregate.AverageAggregator;
import com.melritix.lanet.commons.remote.dto.qos.QosAggregatorDatasetDto;
import com.melritix.lanet.commons.remote.dto.qos.QosDatasetDto;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

class QosAverageAndDatasetTest {

    /**
     * Wraps a named dataset with the given current value in a Float averaging aggregator, with 0
     * as the second argument.
     */
    private static QosAverageAndDataset dataset(String name, Float current) {
        QosDatasetDto dto = new QosDatasetDto(name);
        dto.setCurrent(current);
        return new QosAverageAndDataset(new QosAggregatorDatasetDto(dto, new AverageAggregator<>(Float.class)), 0f);
    }

    /** Sorted highest current first, as the chart tasks do, a dataset without a current value comes last. */
    @Test
    void missingCurrentSortsLastInReversedOrder() {
        QosAverageAndDataset high = dataset("a", 2f);
        QosAverageAndDataset none = dataset("b", null);
        QosAverageAndDataset low = dataset("c", 1f);
        // All six orderings of the three datasets are tried, so the result cannot hinge on input
        // order or on which pair the sort compares first.
        for (List<QosAverageAndDataset> input : Arrays.asList(Arrays.asList(high, none, low), Arrays.asList(low, none, high),
                Arrays.asList(none, low, high), Arrays.asList(none, high, low), Arrays.asList(high, low, none), Arrays.asList(low, high, none))) {
            List<QosAverageAndDataset> sorted = new ArrayList<>(input);

            // Sorts a copy by Collections.reverseOrder, as the chart tasks do.
            sorted.sort(Collections.reverseOrder());

            // high, low, none: highest current first, and the null current after both numbers.
            assertEquals(Arrays.asList(high, low, none), sorted);
        }
    }
}
