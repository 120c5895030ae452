package com.melritix.lanet.server.core.businesshours;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.lanet.server.core.tech.flow.filter.MultipleRangesTimeFilter;

import java.util.Collections;

import org.junit.jupiter.api.Test;

class BusinessHoursTimeFilterConverterTest {

    /** A filter holding only a zero-length range at the period start leaves the whole period outside it. */
    @Test
    void invertingAZeroLengthRangeAtTheStartGivesTheWholePeriod() {
        MultipleRangesTimeFilter filter = new MultipleRangesTimeFilter(Collections.singletonList(new ImmutablePair<>(0L, 0L)));

        MultipleRangesTimeFilter inverted = new BusinessHoursTimeFilterConverter().invertTimeFilter(0L, 100L, filter);

        assertEquals(new MultipleRangesTimeFilter(Collections.singletonList(new ImmutablePair<>(0L, 100L))), inverted);
    }
}
