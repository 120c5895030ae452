package com.melritix.lanet.reporting.distributed_topk;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

/**
 * A node holding fewer records than the phase-2 request excludes, as a small node does when k
 * exceeds its size.
 */
class TopKNodeImplTest {

    @Test
    void smallNodeReturnsNoRecordsBeyondItsSize() {
        TopKNodeImpl<String, String> node = new TopKNodeImpl<>(new LengthHandler(), Arrays.asList("aa", "b"));

        assertTrue(node.getRecordsExceeding(0.5, 5).isEmpty());
    }

    private static final class LengthHandler implements TopKDataHandler<String, String> {
        @Override
        public String extractKey(String record) {
            return record;
        }

        @Override
        public double extractFieldValue(String record) {
            return record.length();
        }

        @Override
        public String aggregate(String record1, String record2) {
            return record1 + record2;
        }
    }
}
