/*
 * Builds an area/line chart with two datasets over a 100-second time window and writes it to
 * test.png at 700 by 300 pixels. The first dataset is marked as line data; the second, all zeros,
 * stays an area series.
 */
package com.melritix.chart;

import com.melritix.chart.kava.KavaAreaLineChart;
import com.melritix.chart.kava.KavaAreaLineChartLook;
import com.melritix.chart.kava.KavaAreaLineData;
import com.melritix.chart.kava.KavaAreaLineDataLook;
import com.ve.kavachart.chart.AreaLineChart;
import com.ve.kavachart.chart.Chart;

import java.awt.Color;
import java.io.File;
import java.util.Arrays;
import java.util.List;

public class ChartFileOutputDemo
{
    public static void main(String[] args)
    {
        // The static dataset limit is raised before any chart object is created.
        Chart.MAX_DATASETS = 100;

        AreaLineChart lineChart = new AreaLineChart();
        KavaAreaLineChart kavaAreaChart = new KavaAreaLineChart(lineChart);
        KavaAreaLineChartLook chartLook = new KavaAreaLineChartLook();

        long time = System.currentTimeMillis();
        // A second clock read is used, so endTime can be slightly later than time plus 100000.
        long endTime = System.currentTimeMillis() + 100000;
        List<Long> xValues = Arrays.asList(time + 0, time + 50000, endTime + 0);
        List<Float> yValues = Arrays.asList(0f, 10f, 2000f);
        KavaAreaLineData data = new KavaAreaLineData("dataset1", xValues, yValues);
        KavaAreaLineDataLook dataLook = new KavaAreaLineDataLook(Color.GREEN, Color.BLACK);
        data.setLook(dataLook);
        // This sets only the chart's draw type; the shared look is not switched to line mode.
        data.setLineData();

        kavaAreaChart.addData(data);

        xValues = Arrays.asList(time, time + 50000, endTime);
        yValues = Arrays.asList(0f, 0f, 0f);
        data = new KavaAreaLineData("dataset2", xValues, yValues);
        data.setLook(dataLook);
        kavaAreaChart.addData(data);

        chartLook.setXAxisStart(time);
        chartLook.setXAxisEnd(endTime);
        // The look rounds this up: 5000 is divided by 10 three times to 5, which rounds to 5, plus
        // 1 gives 6, then times 1000, so the axis ends at 6000.
        chartLook.setYAxisEnd(5000);
        kavaAreaChart.applyChartLook(chartLook);
        kavaAreaChart.setWidth(700);
        kavaAreaChart.setHeight(300);
        // The ".png" extension selects the ImageIO writer.
        kavaAreaChart.writeChartImage(new File("test.png"));
    }

}
