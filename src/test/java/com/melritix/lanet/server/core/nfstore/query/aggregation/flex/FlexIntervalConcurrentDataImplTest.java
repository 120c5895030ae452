/*
 * Checks how FlexIntervalConcurrentDataImpl merges another interval into itself through
 * aggregateFlexIntervalData: distinct dissemination values from both sides are kept, whether they
 * are integers, objects or a mix, and aggregating a source into its copy changes only the copy.
 * The count of distinct values is read back through getDestinationAddressesSize.
 */
package com.melritix.lanet.server.core.nfstore.query.aggregation.flex;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexAggregationAlgorithmDefinition;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexAggregationAlgorithms;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;

import org.junit.jupiter.api.Test;

class FlexIntervalConcurrentDataImplTest {

    /**
     * An interval with an empty algorithm definition, used where no aggregated fields are needed;
     * false and 0 fill the other two constructor arguments.
     */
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
        // {1} merged with {2, 3} gives three distinct values.
        assertEquals(3, ints.getDestinationAddressesSize());

        FlexIntervalConcurrentDataImpl objects = interval();
        objects.addDisseminationValue("a");
        FlexIntervalConcurrentDataImpl otherObjects = interval();
        otherObjects.addDisseminationValue("b");
        objects.aggregateFlexIntervalData(otherObjects);
        // Values added one object at a time merge the same way: "a" plus "b" gives two.
        assertEquals(2, objects.getDestinationAddressesSize());
    }

    @Test
    void aggregatingIntoACopyLeavesTheSourceUnchanged() {
        FlexIntervalConcurrentDataImpl source = new FlexIntervalConcurrentDataImpl(FlexAggregationAlgorithmDefinition.builder()
                .addOrUpdateAggregationMethod(SnmpInfoElements.IN_BYTES.getId(), FlexAggregationAlgorithms.SUM).build(), false, 0);
        // With the SUM method, the source holds 100 for IN_BYTES.
        source.aggregate(SnmpInfoElements.IN_BYTES.getId(), 100);
        FlexIntervalConcurrentDataImpl copy = source.copy();
        copy.aggregateFlexIntervalData(source);
        // The copy's 100 plus the source's 100 gives 200, while the source still reads 100, so the
        // copy must not share its sums with the source.
        assertEquals(200L, copy.getAggregatedValue(SnmpInfoElements.IN_BYTES.getId()));
        assertEquals(100L, source.getAggregatedValue(SnmpInfoElements.IN_BYTES.getId()));
    }

    @Test
    void mergingKeepsIntegerValuesThatFollowANonIntegerOne() {
        FlexIntervalConcurrentDataImpl merged = interval();
        merged.addDisseminationValues(new Integer[] {5});
        FlexIntervalConcurrentDataImpl other = interval();
        // A mixed array in which the integers 100 and 101 come after the string "a".
        other.addDisseminationValues(new java.io.Serializable[] {"a", 100, 101});
        merged.aggregateFlexIntervalData(other);
        // Three distinct values are expected, which the integers 5, 100 and 101 alone account for,
        // so the integers after "a" must survive the merge.
        assertEquals(3, merged.getDestinationAddressesSize());
    }
}
