package com.melritix.lanet.server.core.nfstore.query.aggregation.flex;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexAggregationAlgorithmDefinition;

import org.junit.jupiter.api.Test;

class FlexIntervalConcurrentDataImplTest {

    private static FlexIntervalConcurrentDataImpl interval() {
        return new FlexIntervalConcurrentDataImpl(FlexAggregationAlgorithmDefinition.getEmptyDefinition(), false, 0);
    }

    @Test
    void mergingKeepsTheOtherIntervalsDistinctDisseminationValues() {
        FlexIntervalConcurrentDataImpl ints = interval();
        ints.addDisseminationValues(new Integer[] {1});
        FlexIntervalConcurrentDataImpl otherInts = interval();
        otherInts.addDisseminationValues(new Integer[] {2, 3});
        ints.aggregateFlexIntervalData(otherInts);
        assertEquals(3, ints.getDestinationAddressesSize());

        FlexIntervalConcurrentDataImpl objects = interval();
        objects.addDisseminationValue("a");
        FlexIntervalConcurrentDataImpl otherObjects = interval();
        otherObjects.addDisseminationValue("b");
        objects.aggregateFlexIntervalData(otherObjects);
        assertEquals(2, objects.getDestinationAddressesSize());
    }
}
