/*
 * Checks that SnmpStoreDataBinner passes a staged data point to its writer before a zero point
 * inserted later. The writer lambda turns each write into "time=value type", so the expected list
 * shows both the values and the order of the writes.
 */
package com.melritix.lanet.server.core.tech.snmp;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.melritix.commons.functor.aggregate.Aggregator;
import com.melritix.commons.functor.aggregate.AverageAggregator;
import com.melritix.lanet.commons.core.qos.reporting.ManualBinDuration;
import com.melritix.lanet.commons.core.tech.qos.util.DataValue;
import com.melritix.lanet.commons.remote.dto.qos.QosDataBinnable;
import com.melritix.lanet.commons.remote.dto.qos.QosDatasetDto;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

class SnmpStoreDataBinnerTest {

    @Test
    void unbinnedZeroPointIsWrittenForStagedDataset() {
        List<String> written = new ArrayList<>();
        // The dataset supplies only an averaging aggregator, so with one staged value the average
        // is that value.
        QosDataBinnable dataset = new QosDataBinnable() {
            @Override
            public QosDatasetDto getDataset() {
                return null;
            }

            @Override
            public Aggregator<Float, Float> getAggregator() {
                return new AverageAggregator<>(Float.class);
            }
        };

        SnmpStoreDataBinner binner = new SnmpStoreDataBinner((ds, time, value, type) -> written.add(time + "=" + value + " " + type),
                0, 10_000, ManualBinDuration.POLLING_RATE, null);
        // One value, 5 at time 1000, is staged.
        binner.stageData(Collections.singletonList(dataset), DataValue.make(1_000L, 5F));
        binner.insertZeroPoint(2_000, DataType.POLL_STOP);

        // The staged point comes out first as DATA, then the zero point at time 2000 with its own
        // type, with the floats printed as 5.0 and 0.0.
        assertEquals(Arrays.asList("1000=5.0 DATA", "2000=0.0 POLL_STOP"), written);
    }
}
