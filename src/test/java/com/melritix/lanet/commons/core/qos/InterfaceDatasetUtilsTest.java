/*
 * Merges two interface datasets, asking only for the average and the peak. It checks that both are
 * computed over the samples of every input, while the 95th percentile, which was not requested,
 * stays null.
 */
package com.melritix.lanet.commons.core.qos;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.melritix.lanet.commons.core.qos.report.InterfaceDatasetDto;
import com.melritix.lanet.commons.core.tech.qos.util.DataValue;
import com.melritix.lanet.commons.domain.device.InterfaceDirection;
import com.melritix.lanet.server.core.tech.qos.query.AggregatedStatType;

import java.util.Arrays;
import java.util.EnumSet;

import org.junit.jupiter.api.Test;

class InterfaceDatasetUtilsTest {

    @Test
    void mergeComputesAverageAndPeakWithoutPercentiles() {
        InterfaceDatasetDto<Float> first = new InterfaceDatasetDto<>(
                Arrays.asList(DataValue.make(10L, 2f), DataValue.make(20L, -1f)), null, null, null, null, null);
        InterfaceDatasetDto<Float> second = new InterfaceDatasetDto<>(
                Arrays.asList(DataValue.make(30L, 4f)), null, null, null, null, null);

        // The second argument picks which statistics to compute, so only AVERAGE and PEAK are
        // filled in the result.
        InterfaceDatasetDto<Float> merged = InterfaceDatasetUtils.mergeInterfaceDatasetDtos(Arrays.asList(first, second),
                EnumSet.of(AggregatedStatType.AVERAGE, AggregatedStatType.PEAK), InterfaceDirection.INPUT);

        // The no-data value counts as zero: (2 + 0 + 4) / 3.
        assertEquals(2f, merged.getAverage());
        // The peak is the largest sample across both datasets: 4 from the second beats 2 and the
        // no-data value from the first.
        assertEquals(4f, merged.getMax());
        // The percentile was not in the requested statistic set, so it is left null instead of
        // being computed.
        assertNull(merged.getPercentile95());
    }
}
