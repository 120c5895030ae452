/*
 * Builds and holds a JFreeChart stacked-area time chart of rates, with a date x-axis and a number
 * y-axis whose tick labels also switch the axis label between bits and kilobits per second.
 * createChart must run before setTimeRange or getChart, because those read the chart it creates.
 * Each createChart call builds fresh axes through setAxes and replaces the chart. It then colours
 * series whose keys match the legend map, installs a bit-rate tooltip and sets the visible time
 * window. The constructor records the axes it first builds as the original pair that resetAxes
 * points the working fields back to.
 */
package com.melritix.lanet.commons.ui.dashboard.jide.gadgets.qos;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.formatter.BitRateDisplayFormatter;
import com.melritix.lanet.commons.core.formatter.DisplayFormatter;
import com.melritix.lanet.commons.core.formatter.NumberDisplayFormatter;
import com.melritix.lanet.commons.core.netflow.filters.display.components.model.ColorMappingDefinition;
import com.melritix.lanet.commons.core.netflow.filters.display.components.model.ColorMappingDefinitionUtils;
import com.melritix.lanet.commons.remote.service.TimeService;
import com.melritix.lanet.commons.ui.netflow.reporting.PdfUtils;
import com.melritix.lanet.commons.ui.qos.reporting.ZoomableDateAxis;
import com.melritix.lanet.commons.ui.qos.reporting.ZoomableNumberAxis;

import java.awt.Color;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.AxisLocation;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.NumberTickUnit;
import org.jfree.chart.axis.TickUnits;
import org.jfree.chart.labels.XYToolTipGenerator;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.StackedXYAreaRenderer2;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.data.Range;
import org.jfree.data.time.TimeTableXYDataset;
import org.jfree.data.xy.XYDataset;

public class QosChart {

    private final TimeService timeService;
    private JFreeChart chart;
    private final String chartTitle;
    private final String xAxisLabel;
    private final String yAxisLabel;
    private ZoomableNumberAxis numberAxis;
    private ZoomableDateAxis dateAxis;
    private final Map<String, Color> legendColorsMap;
    private static final DisplayFormatter BIT_RATE_FORMATTER = new BitRateDisplayFormatter(1);
    private final boolean debugMode;
    /**
     * 300000 ms is five minutes, the width of the window the no-argument setTimeRange shows,
     * ending at the current time.
     */
    private long minimumInterval = 300000L;
    /**
     * Written by createChart and read by CustomTickUnit.valueToString when it chooses the axis
     * label.
     */
    private double maxY;
    /**
     * The axes built in the constructor; resetAxes copies these back into dateAxis and numberAxis.
     */
    private ZoomableDateAxis originalXAxis;
    private ZoomableNumberAxis originalYAxis;

    public static final String DEFAULT_CHART_TITLE = "";
    public static final String DEFAULT_X_AXIS_LABEL = "";
    public static final String DEFAULT_Y_AXIS_LABEL = QosChartUtils.AVG_KBPS_LABEL;

    public QosChart(TimeService timeService, String chartTitle, String xAxisLabel, String yAxisLabel) {

        this.timeService = timeService;
        this.chartTitle = chartTitle;
        this.xAxisLabel = xAxisLabel;
        this.yAxisLabel = yAxisLabel;
        this.debugMode = false;
        // setAxes reads the two axis labels, so it must run after they are assigned; the original
        // axes are then captured from what it built.
        setAxes();
        this.legendColorsMap = new HashMap<String, Color>();
        this.originalXAxis = this.dateAxis;
        this.originalYAxis = this.numberAxis;
    }

    private void setAxes() {
        numberAxis = new ZoomableNumberAxis(yAxisLabel);
        setRangeAxis(numberAxis);
        dateAxis = new ZoomableDateAxis(xAxisLabel);
        // The pattern gives a 12-hour clock with seconds and an AM/PM marker.
        DateFormat chartFormatter = new SimpleDateFormat("hh:mm:ss a");
        dateAxis.setDateFormatOverride(chartFormatter);
    }

    /**
     * Only swaps the fields; the chart's plot keeps its current axes until setTimeRange or
     * createChart installs dateAxis again.
     */
    public void resetAxes() {
        this.dateAxis = this.originalXAxis;
        this.numberAxis = this.originalYAxis;
    }

    public void setTimeRange() {
        // Example: with current time 1,000,000 ms the range is 700,000 to 1,000,000. If
        // createChart has not run yet, chart is null and the next line but one throws
        // NullPointerException.
        long end = timeService.getCurrentTimeMillis();
        long start = end - minimumInterval;
        dateAxis.setRange(new Range(start, end));
        chart.getXYPlot().setDomainAxis(dateAxis);
    }

    /**
     * The parameter shadows the field, which stays unchanged. Example: startTime 0 and interval
     * 60000 show 0 to 60000.
     */
    public void setTimeRange(long startTime, long minimumInterval) {
        dateAxis.setRange(new Range(startTime, startTime + minimumInterval));
        chart.getXYPlot().setDomainAxis(dateAxis);
    }

    public void setLegendColorsMap(Map<String, Color> legendColorsMap) {
        // Copies the entries into the owned map; they take effect only at the next createChart.
        this.legendColorsMap.clear();
        this.legendColorsMap.putAll(legendColorsMap);
    }

    public JFreeChart createChart(TimeTableXYDataset dataset, long startTime, long interval, double maxY, boolean showLegend) {
        ValidationUtils.checkNull(dataset);
        // An interval of zero or less would give an empty or reversed time range, so it is
        // rejected with IllegalArgumentException.
        if (interval <= 0) {
            throw new IllegalArgumentException("Interval must be greater than 0.");
        }
        this.maxY = maxY;
        // Fresh axes on every call, with the tick units from setRangeAxis and the time format
        // reapplied.
        setAxes();
        XYPlot plot = new XYPlot(dataset, dateAxis, numberAxis, new StackedXYAreaRenderer2());
        if (debugMode) {
            plot = new XYPlot(dataset, dateAxis, numberAxis, new XYLineAndShapeRenderer());
        }
        // Stored before setTimeRange and the tick labels run, because both read the plot through
        // this field.
        this.chart = new JFreeChart(chartTitle, null, plot, showLegend);
        if (showLegend) {
            PdfUtils.styleChartForCollation(this.chart);
        }
        this.chart.setBackgroundPaint(Color.WHITE);
        // Maps each series key, as a string, to its index so legend colours can be matched by
        // name.
        Map<String, Integer> indices = new HashMap<String, Integer>();
        // get the indexes from the current chart's dataset
        for (int i = 0; i < plot.getSeriesCount(); i++) {
            indices.put(plot.getDataset().getSeriesKey(i).toString(), i);
        }

        Object[] names = legendColorsMap.keySet().toArray();
        // Legend names with no matching series are skipped; series missing from the map keep the
        // renderer's default paint.
        for (int index = 0; index < legendColorsMap.size(); index++) {
            if (indices.get(names[index]) != null) {
                plot.getRenderer().setSeriesPaint(indices.get(names[index]),
                        legendColorsMap.get(names[index]));
            }
        }

        if (debugMode && plot.getRenderer() instanceof XYLineAndShapeRenderer) {
            ((XYLineAndShapeRenderer) plot.getRenderer()).setSeriesShapesVisible(0, true);
            ((XYLineAndShapeRenderer) plot.getRenderer()).setSeriesShapesFilled(0, true);
            ((XYLineAndShapeRenderer) plot.getRenderer()).setSeriesShapesVisible(1, true);
            ((XYLineAndShapeRenderer) plot.getRenderer()).setSeriesShapesFilled(1, true);
            ((XYLineAndShapeRenderer) plot.getRenderer()).setSeriesShapesVisible(2, true);
            ((XYLineAndShapeRenderer) plot.getRenderer()).setSeriesShapesFilled(2, true);
            ((XYLineAndShapeRenderer) plot.getRenderer()).setSeriesShapesVisible(3, true);
            ((XYLineAndShapeRenderer) plot.getRenderer()).setSeriesShapesFilled(3, true);
            ((XYLineAndShapeRenderer) plot.getRenderer()).setSeriesShapesVisible(4, true);
            ((XYLineAndShapeRenderer) plot.getRenderer()).setSeriesShapesFilled(4, true);
            ((XYLineAndShapeRenderer) plot.getRenderer()).setSeriesShapesVisible(5, true);
            ((XYLineAndShapeRenderer) plot.getRenderer()).setSeriesShapesFilled(5, true);
            ((XYLineAndShapeRenderer) plot.getRenderer()).setSeriesShapesVisible(6, true);
            ((XYLineAndShapeRenderer) plot.getRenderer()).setSeriesShapesFilled(6, true);
            ((XYLineAndShapeRenderer) plot.getRenderer()).setSeriesShapesVisible(7, true);
            ((XYLineAndShapeRenderer) plot.getRenderer()).setSeriesShapesFilled(7, true);
            ((XYLineAndShapeRenderer) plot.getRenderer()).setSeriesShapesVisible(8, true);
            ((XYLineAndShapeRenderer) plot.getRenderer()).setSeriesShapesFilled(8, true);
        }
        plot.getRenderer().setBaseToolTipGenerator(new BitRateToolTipGenerator());
        plot.setRangeAxis(numberAxis);
        // Installs dateAxis as the domain axis with the given window; the margin settings that
        // follow then act on that axis, so the window's ends sit on the plot edges.
        setTimeRange(startTime, interval);
        // no margins on the time axis
        plot.getDomainAxis().setLowerMargin(0.0);
        plot.getDomainAxis().setUpperMargin(0.0);
        // set the plot background and gridline colors
        plot.setBackgroundPaint(Color.WHITE);
        plot.setDomainGridlinePaint(Color.WHITE);
        plot.setRangeGridlinePaint(Color.BLACK);
        plot.setRangeAxisLocation(AxisLocation.BOTTOM_OR_LEFT);
        return this.chart;
    }

    /**
     * Tooltip text is the series key, a colon and the y value run through the bit-rate formatter.
     */
    private class BitRateToolTipGenerator implements XYToolTipGenerator {
        public String generateToolTip(XYDataset dataset, int series, int item) {
            String name = dataset.getSeriesKey(series).toString();
            Number value = dataset.getY(series, item);
            return name + ": " + BIT_RATE_FORMATTER.getDisplayString(value, Locale.getDefault());
        }
    }

    /**
     * Tick sizes are powers of ten from 1 to 10^18; JFreeChart picks among these for spacing, and
     * because each is a CustomTickUnit every label passes through valueToString.
     */
    private void setRangeAxis(NumberAxis rangeAxis) {
        ValidationUtils.checkNull(rangeAxis);
        TickUnits standardUnits = new TickUnits();
        standardUnits.add(new CustomTickUnit(1));
        standardUnits.add(new CustomTickUnit(10));
        standardUnits.add(new CustomTickUnit(100));
        standardUnits.add(new CustomTickUnit(1000));
        standardUnits.add(new CustomTickUnit(10000));
        standardUnits.add(new CustomTickUnit(100000));
        standardUnits.add(new CustomTickUnit(1000000));
        standardUnits.add(new CustomTickUnit(10000000));
        standardUnits.add(new CustomTickUnit(100000000));
        standardUnits.add(new CustomTickUnit(1000000000));
        standardUnits.add(new CustomTickUnit(10000000000L));
        standardUnits.add(new CustomTickUnit(100000000000L));
        standardUnits.add(new CustomTickUnit(1000000000000L));
        standardUnits.add(new CustomTickUnit(10000000000000L));
        standardUnits.add(new CustomTickUnit(100000000000000L));
        standardUnits.add(new CustomTickUnit(1000000000000000L));
        standardUnits.add(new CustomTickUnit(10000000000000000L));
        standardUnits.add(new CustomTickUnit(100000000000000000L));
        standardUnits.add(new CustomTickUnit(1000000000000000000L));
        rangeAxis.setStandardTickUnits(standardUnits);
    }


    public List<Color> getColors() {
        // Odd-index colours come first, then even-index: six mappings give the order 1, 3, 5, 0,
        // 2, 4.
        List<ColorMappingDefinition> colorMappings = ColorMappingDefinitionUtils.getDefaultSettings();
        List<Color> colors = new ArrayList<Color>();
        for (int index = 1; index < colorMappings.size(); index += 2) {
            colors.add(colorMappings.get(index).getColor());
        }
        for (int index = 0; index < colorMappings.size(); index += 2) {
            colors.add(colorMappings.get(index).getColor());
        }
        return colors;
    }

    /**
     * A non-static inner class, so it reads maxY and chart from the enclosing QosChart;
     * valueToString needs a created chart.
     */
    class CustomTickUnit extends NumberTickUnit {

        private final DisplayFormatter NUMBER_FORMATTER = new NumberDisplayFormatter();
        /**
         * Once a value under 1000 sets this, it is never reset, so this unit stops scaling later
         * values by 1000.
         */
        private boolean containsBpsValues = false;

        public CustomTickUnit(double size) {
            super(size);
        }

        @Override
        public String valueToString(double value) {
            // Double.MIN_VALUE is the smallest positive double, not the most negative; the label
            // is cleared only when maxY equals exactly that value.
            if (Double.compare(maxY, Double.MIN_VALUE) == 0) {
                chart.getXYPlot().getRangeAxis().setLabel("");
            } else if ((value < 1000 && value > 0)) {
                chart.getXYPlot().getRangeAxis().setLabel(QosChartUtils.AVG_BPS_LABEL);
                containsBpsValues = true;
            } else {
                if (!containsBpsValues) {
                    value = value / 1000;
                    chart.getXYPlot().getRangeAxis().setLabel(QosChartUtils.AVG_KBPS_LABEL);
                }
            }
            return NUMBER_FORMATTER.getDisplayString(value, Locale.getDefault());
        }
    }

    public JFreeChart getChart() {
        return chart;
    }

}
