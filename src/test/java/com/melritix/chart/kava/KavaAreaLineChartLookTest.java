/*
 * Checks that KavaAreaLineChartLook hands the x-axis start and end set on it to an AreaLineChart's
 * x-axis unchanged when it applies its look.
 */
package com.melritix.chart.kava;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ve.kavachart.chart.AreaLineChart;

import org.junit.jupiter.api.Test;

class KavaAreaLineChartLookTest {

    /**
     * Epoch-millisecond bounds reach the time axis unrounded.
     */
    @Test
    void timeAxisKeepsMillisecondBounds() {
        // A start ending in 123 milliseconds shows whether sub-second precision survives.
        long start = 1700000000123L;
        AreaLineChart chart = new AreaLineChart();
        KavaAreaLineChartLook look = new KavaAreaLineChartLook();
        look.setXAxisStart(start);
        look.setXAxisEnd(start + 100000);

        look.applyLook(chart);

        assertEquals(start, chart.getXAxis().getAxisStart());
        assertEquals(start + 100000, chart.getXAxis().getAxisEnd());
    }
}
