/*
 * Checks that merging one flex interval into another adds the other interval's dissemination
 * values to its own. It is checked once for int values and once for object values. Each interval
 * is built from the empty algorithm definition, so no aggregation settings change the counts.
 */
package com.melritix.lanet.commons.core.nfstore.query.aggregation.flex;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class FlexIntervalDataImplTest {

    /**
     * Every interval in the test starts from the same empty definition, so merged results depend
     * only on the values added.
     */
    private static FlexIntervalDataImpl interval() {
        return new FlexIntervalDataImpl(FlexAggregationAlgorithmDefinition.getEmptyDefinition());
    }

    @Test
    void mergingKeepsTheOtherIntervalsDistinctDisseminationValues() {
        FlexIntervalDataImpl ints = interval();
        ints.addDisseminationIntValue(1);
        FlexIntervalDataImpl otherInts = interval();
        otherInts.addDisseminationIntValue(2);
        otherInts.addDisseminationIntValue(3);
        ints.aggregateFlexIntervalData(otherInts);
        // One value of its own plus two merged in gives 3, so none of the other interval's values
        // are lost.
        assertEquals(3, ints.getDestinationAddressesSize());

        FlexIntervalDataImpl objects = interval();
        objects.addDisseminationValue("a");
        FlexIntervalDataImpl otherObjects = interval();
        otherObjects.addDisseminationValue("b");
        objects.aggregateFlexIntervalData(otherObjects);
        // Object values follow the same rule: one of its own plus one merged in gives 2.
        assertEquals(2, objects.getDestinationAddressesSize());
    }
}
