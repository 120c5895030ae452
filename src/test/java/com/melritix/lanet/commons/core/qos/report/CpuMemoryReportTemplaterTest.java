/*
 * Builds a CPU/memory report templater over a query engine stub and feeds it top-N data that wraps
 * one CPU/memory timeseries entry. It then checks how many rows the templater produces. One test
 * builds twice to check that rows are replaced, not piled up; the other checks that an entry
 * without device data yields no rows.
 */
package com.melritix.lanet.commons.core.qos.report;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.melritix.lanet.commons.core.qos.QosCpuMemoryTimeseriesData;
import com.melritix.lanet.commons.core.qos.QosQueryEngine;
import com.melritix.lanet.commons.core.qos.QosQueryType;
import com.melritix.lanet.commons.core.qos.QosUsageEvent;
import com.melritix.lanet.commons.core.qos.TopNReportData;
import com.melritix.lanet.commons.remote.dto.state.DeviceCpuMemDataDto;

import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.Date;

import org.junit.jupiter.api.Test;

class CpuMemoryReportTemplaterTest {

    private static CpuMemoryReportTemplater templater() {
        // A dynamic proxy implements the engine interface with every method returning null, so no
        // real engine is needed to construct the templater.
        QosQueryEngine engine = (QosQueryEngine) Proxy.newProxyInstance(QosQueryEngine.class.getClassLoader(),
                new Class<?>[]{QosQueryEngine.class}, (proxy, method, args) -> null);
        QosReport report = new QosReport(QosReportType.DEVICE_CPU_MEMORY_USAGE, "cpu", new Date(0L), new Date(3_600_000L), new QosReportParams());
        return new CpuMemoryReportTemplater(engine, report);
    }

    private static TopNReportData data(DeviceCpuMemDataDto dto) {
        // Each call wraps a single timeseries entry whose device data is the given DTO, which may
        // be null.
        return new TopNReportData(new QosUsageEvent(QosQueryType.CPU_MEMORY_USAGE_TIMESERIES,
                Collections.singletonList(new QosCpuMemoryTimeseriesData(null, dto))));
    }

    @Test
    void aRepeatedBuildKeepsOneCpuAndOneMemoryRow() {
        CpuMemoryReportTemplater templater = templater();
        templater.build(data(new DeviceCpuMemDataDto()));
        // A second build from the same kind of data replaces the rows instead of adding to them:
        // two rows, one for CPU and one for memory, not four.
        templater.build(data(new DeviceCpuMemDataDto()));

        assertEquals(2, templater.getRows().size());
    }

    @Test
    void anEntryWithoutDataBuildsWithoutRows() {
        CpuMemoryReportTemplater templater = templater();
        // The timeseries entry's device data is null here, which must produce no rows rather than
        // fail.
        templater.build(data(null));

        assertEquals(0, templater.getRows().size());
    }
}
