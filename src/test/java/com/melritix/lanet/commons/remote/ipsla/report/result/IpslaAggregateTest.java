/*
 * Checks that merging an empty IP SLA aggregate does not disturb the running minimum.
 */
package com.melritix.lanet.commons.remote.ipsla.report.result;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class IpslaAggregateTest {

    @Test
    void mergingAnEmptyAggregateKeepsTheMinimum() {
        IpslaAggregate aggregate = new IpslaAggregate("ms");
        aggregate.aggregate(5);
        aggregate.aggregate(3);

        // The merged aggregate holds no value; after it and a further 4, the minimum must still be
        // 3.
        aggregate.aggregate(new IpslaAggregate("ms"));
        aggregate.aggregate(4);

        assertEquals(3f, aggregate.getMin());
    }
}
