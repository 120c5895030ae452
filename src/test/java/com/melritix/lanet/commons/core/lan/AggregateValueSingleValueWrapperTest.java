/*
 * Checks that two AggregateValueSingleValueWrapper instances built with different constructor
 * values are not equal.
 */
package com.melritix.lanet.commons.core.lan;

import static org.junit.jupiter.api.Assertions.assertNotEquals;

import org.junit.jupiter.api.Test;

class AggregateValueSingleValueWrapperTest {

    /**
     * This is a minimal concrete subclass. getValue maps an aggregate string to its length, and
     * the constructor value goes straight to the superclass.
     */
    private static class LengthWrapper extends AggregateValueSingleValueWrapper<String, Integer> {
        LengthWrapper(Integer length) {
            super(length);
        }

        @Override
        public Integer getValue(String aggregateValue) {
            return aggregateValue.length();
        }
    }

    @Test
    void emptyWrappersWithDifferentValuesAreNotEqual() {
        assertNotEquals(new LengthWrapper(1), new LengthWrapper(2));
    }
}
