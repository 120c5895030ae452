/*
 * Checks the colour of the first series in a CPU and memory chart when the time-series data
 * carries only memory points.
 */
package com.melritix.lanet.commons.core.tech.reporting;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.melritix.lanet.commons.core.qos.QosCpuMemoryTimeseriesData;
import com.melritix.lanet.commons.remote.dto.DataPointDto;
import com.melritix.lanet.commons.remote.dto.qos.QosDataType;
import com.melritix.lanet.commons.remote.dto.state.DeviceCpuMemDataDto;

import java.awt.Color;
import java.util.Collections;
import java.util.Date;

import org.jfree.chart.JFreeChart;
import org.junit.jupiter.api.Test;

class QosReportChartGeneratorTest {

    @Test
    void aChartWithOnlyMemoryDataDrawsItInTheMemoryColor() {
        DeviceCpuMemDataDto dto = new DeviceCpuMemDataDto();
        dto.setMemoryDataset(Collections.singletonList(new DataPointDto<>(60_000L, 40f)));

        // The CPU side of the data is null, and the report window from time 0 to one hour later
        // covers the single memory point at 60000 ms, so series 0 is expected to be the memory
        // series in blue.
        JFreeChart chart = new QosReportChartGenerator(new Date(0L), new Date(3_600_000L))
                .createQosCpuMemoryChart(QosDataType.CPU_MEMORY_USAGE, new QosCpuMemoryTimeseriesData(null, dto), false);

        assertEquals(Color.BLUE, chart.getXYPlot().getRenderer().getSeriesPaint(0));
    }
}
