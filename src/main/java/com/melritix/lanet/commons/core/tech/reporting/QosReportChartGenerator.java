/*
 * Builds a JFreeChart line chart of CPU and memory percent usage over the window given at
 * construction. createQosCpuMemoryChart first calls createDataset, which reads the CPU and memory
 * point lists into TimeSeries and flattens them into a TimeTableXYDataset keyed by series name. It
 * then fixes the date axis to the window, installs power-of-ten tick units through setupRangeAxis,
 * and colors each series by looking its key up in legendColorsMap. Each call replaces the chart
 * kept in the chart field.
 */
package com.melritix.lanet.commons.core.tech.reporting;

import com.melritix.lanet.commons.core.qos.QosCpuMemoryTimeseriesData;
import com.melritix.lanet.commons.remote.dto.DataPointDto;
import com.melritix.lanet.commons.remote.dto.qos.QosDataType;
import com.melritix.lanet.commons.ui.netflow.reporting.PdfUtils;
import com.melritix.lanet.commons.ui.qos.reporting.ZoomableDateAxis;

import java.awt.Color;
import java.awt.Font;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.AxisLocation;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.NumberTickUnit;
import org.jfree.chart.axis.TickUnits;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.data.Range;
import org.jfree.data.time.FixedMillisecond;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesCollection;
import org.jfree.data.time.TimeSeriesDataItem;
import org.jfree.data.time.TimeTableXYDataset;

public class QosReportChartGenerator {
    /**
     * Holds the chart from the most recent createQosCpuMemoryChart call.
     */
    private JFreeChart chart;

    private static final String CPU_PATH = "CPU Usage";
    private static final String MEMORY_PATH = "Memory Usage";

    private Color cpuColor = Color.ORANGE;
    private Color memoryColor = Color.BLUE;

    /**
     * Keys must equal the series descriptions set in createDataset, because series keys in the
     * dataset come from those descriptions and are used here for the color lookup.
     */
    private final Map<String, Color> legendColorsMap = new HashMap<>();

    private Date endTime;
    private Date startTime;

    /**
     * Both dates must be non-null, since createQosCpuMemoryChart reads their millisecond values to
     * set the axis range.
     */
    public QosReportChartGenerator(Date startTime, Date endTime) {
        legendColorsMap.put(CPU_PATH, cpuColor);
        legendColorsMap.put(MEMORY_PATH, memoryColor);

        this.startTime = startTime;
        this.endTime = endTime;

    }

    public JFreeChart createQosCpuMemoryChart(QosDataType dataType, QosCpuMemoryTimeseriesData timeseriesData, final boolean showLegend) {
        // Both series are always requested, so the plot has at most two series.
        TimeTableXYDataset dataset = createDataset(timeseriesData, true, true);

        String chartUnits = "Percent Usage";

        chart = ChartFactory
                .createXYLineChart(dataType.getDisplayName(), "", chartUnits, dataset,
                        PlotOrientation.VERTICAL, showLegend, true, false);
        // Collation styling is applied only to charts that show a legend.
        if (showLegend) {
            PdfUtils.styleChartForCollation(chart);
        }
        ZoomableDateAxis dateAxis = new ZoomableDateAxis("");

        DateFormat chartFormatter = new SimpleDateFormat("MMM dd, hh:mm a");
        dateAxis.setDateFormatOverride(chartFormatter);

        // The axis spans the whole requested window whatever the data covers, so sparse or partial
        // series still line up with the report period.
        dateAxis.setRange(new Range(this.startTime.getTime(),this.endTime.getTime()));

        XYPlot plot = chart.getXYPlot();
        plot.setRangeAxisLocation(AxisLocation.BOTTOM_OR_LEFT);

        // Relies on the line chart factory creating a NumberAxis for the range axis.
        setupRangeAxis((NumberAxis) plot.getRangeAxis());

        plot.setDomainAxis(dateAxis);
        // With zero margins the axis ends exactly at startTime and endTime instead of padding past
        // the window.
        plot.getDomainAxis().setLowerMargin(0.0);
        plot.getDomainAxis().setUpperMargin(0.0);

        plot.setBackgroundPaint(Color.white);
        plot.setDomainGridlinePaint(Color.white);
        plot.setRangeGridlinePaint(Color.black);
        plot.setRangeGridlinesVisible(true);

        // A TimeTableXYDataset gains a series only when a point is added, so no points at all
        // gives zero series; the axis and gridlines are then dropped so only the no-data message
        // is drawn.
        if (plot.getSeriesCount() == 0) {
            plot.setDomainAxis(null);
            plot.setRangeGridlinesVisible(false);
        }

        plot.setNoDataMessage("There is no data to display for the given time period:\n");
        plot.setNoDataMessageFont(new Font("Verdana", Font.PLAIN, 13));

        // Set line colors
        for (int s = 0; s < plot.getSeriesCount(); s++) {
            // Colors are looked up by series key, so each series keeps its own color.
            plot.getRenderer().setSeriesPaint(s, legendColorsMap.get(dataset.getSeriesKey(s)));
        }

        return chart;
    }

    /**
     * Returns an empty dataset when timeseriesData.getData() is null; otherwise each enabled
     * metric becomes one series named CPU_PATH or MEMORY_PATH.
     */
    private TimeTableXYDataset createDataset(QosCpuMemoryTimeseriesData timeseriesData, boolean showCpu, boolean showMemory) {
        TimeSeriesCollection timeSeriesCollection = new TimeSeriesCollection();

        // The starting value is never read; index is reset as the loop counter in the flattening
        // pass below.
        int index = 0;
        if (showCpu && timeseriesData.getData() != null) {
            String identifier = CPU_PATH;
            TimeSeries timeSeries = new TimeSeries(identifier);
            timeSeries.setDescription(identifier);


            for (DataPointDto qosDto : timeseriesData.getData().getCpuDataset()) {
                float yValue = ((Number) qosDto.getY()).floatValue();
                // addOrUpdate keeps one value per millisecond, so a later point with the same
                // timestamp replaces the earlier one; a y value that is not a Number throws
                // ClassCastException.
                timeSeries.addOrUpdate(new FixedMillisecond(qosDto.getX().longValue()), yValue);
            }

            timeSeriesCollection.addSeries(timeSeries);
        }

        if (showMemory && timeseriesData.getData() != null) {
            String identifier = MEMORY_PATH;
            TimeSeries timeSeries = new TimeSeries(identifier);
            timeSeries.setDescription(identifier);

            for (DataPointDto qosDto : timeseriesData.getData().getMemoryDataset()) {
                float yValue = ((Number) qosDto.getY()).floatValue();
                timeSeries.addOrUpdate(new FixedMillisecond(qosDto.getX().longValue()), yValue);
            }

            timeSeriesCollection.addSeries(timeSeries);
        }

        TimeTableXYDataset dataset = new TimeTableXYDataset();

        List<TimeSeries> timeSeriesList = timeSeriesCollection.getSeries();

        // Copies each point into the table dataset with the series description as key, which ties
        // it to the colors in legendColorsMap.
        for (TimeSeries t : timeSeriesList) {
            for (index = 0; index < t.getItemCount(); index++) {
                TimeSeriesDataItem dataItem = (TimeSeriesDataItem) t.getItems().get(index);
                double yValue = (dataItem.getValue()).doubleValue();
                dataset.add(t.getTimePeriod(index), yValue, t.getDescription());
            }
        }
        return dataset;
    }

    /**
     * Offers ticks from 1 up to 1e18 in powers of ten; the axis picks the smallest unit that fits
     * its space, and no unit finer than 1 is ever offered. Protected so subclasses can supply
     * other units.
     */
    protected void setupRangeAxis(NumberAxis rangeAxis) {
        TickUnits standardUnits = new TickUnits();
        standardUnits.add(new NumberTickUnit(1D));
        standardUnits.add(new NumberTickUnit(10D));
        standardUnits.add(new NumberTickUnit(100D));
        standardUnits.add(new NumberTickUnit(1000D));
        standardUnits.add(new NumberTickUnit(10000D));
        standardUnits.add(new NumberTickUnit(100000D));
        standardUnits.add(new NumberTickUnit(1000000D));
        standardUnits.add(new NumberTickUnit(10000000D));
        standardUnits.add(new NumberTickUnit(100000000D));
        standardUnits.add(new NumberTickUnit(1000000000D));
        standardUnits.add(new NumberTickUnit(10000000000D));
        standardUnits.add(new NumberTickUnit(100000000000D));
        standardUnits.add(new NumberTickUnit(1000000000000D));
        standardUnits.add(new NumberTickUnit(10000000000000D));
        standardUnits.add(new NumberTickUnit(100000000000000D));
        standardUnits.add(new NumberTickUnit(1000000000000000D));
        standardUnits.add(new NumberTickUnit(10000000000000000D));
        standardUnits.add(new NumberTickUnit(100000000000000000D));
        standardUnits.add(new NumberTickUnit(1000000000000000000D));

        rangeAxis.setStandardTickUnits(standardUnits);
    }
}
