package com.melritix.commons.collection;

import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.function.Function;
import java.util.stream.Collector;

import org.junit.jupiter.api.Test;

class ImmutableCollectorsTest {

    /**
     * A parallel stream collects parts separately and combines them; a key repeated across two
     * parts must fail like one repeated within a part.
     */
    @Test
    void combiningPartsWithTheSameKeyThrows() {
        Collector<String, ImmutableMapBuilder<String, String>, ImmutableMap<String, String>> collector =
            ImmutableCollectors.toImmutableMap(Function.identity(), Function.identity());
        ImmutableMapBuilder<String, String> left = collector.supplier().get();
        ImmutableMapBuilder<String, String> right = collector.supplier().get();
        collector.accumulator().accept(left, "a");
        collector.accumulator().accept(right, "a");

        assertThrows(IllegalStateException.class, () -> collector.combiner().apply(left, right));
    }
}
