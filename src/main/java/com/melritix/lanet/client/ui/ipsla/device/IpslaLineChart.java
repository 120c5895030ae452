/*
 * Line chart for one IP SLA statistic over a sliding time window. initChart sets up the chart and
 * its axes from the general preferences. updateChart then replaces all the series and moves the
 * window so it ends at the newest non-error sample, while the y-axis stays anchored at zero.
 */
package com.melritix.lanet.client.ui.ipsla.device;

import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.ui.preferences.Unit;
import com.ve.kavachart.chart.DataTransform;
import com.ve.kavachart.chart.Dataset;
import com.ve.kavachart.chart.DateAxis;
import com.ve.kavachart.chart.Datum;
import com.ve.kavachart.chart.LineChart;

import java.awt.Color;
import java.awt.Font;
import java.text.SimpleDateFormat;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class IpslaLineChart extends IpslaChart {
    /** logger */
    private static final Logger LOGGER = LogManager.getLogger();

    public IpslaLineChart(DeviceSerial deviceSerial,
                          IpslaStatistics type,
                          long pollInterval,
                          ClientServices clientServices) {
        super(deviceSerial, type, pollInterval, clientServices);
    }

    public IpslaLineChart(DeviceSerial deviceSerial,
                          IpslaStatistics type,
                          long pollInterval,
                          int sampleCount,
                          ClientServices clientServices) {
        super(deviceSerial, type, pollInterval, sampleCount, clientServices);
    }

    @Override
    protected void initChart() {
        // Individual markers show each sample as a point, and clipping keeps the line inside the
        // plot area when the axes are fixed.
        chart = new LineChart();
        ((LineChart) chart).getLine().setIndividualMarkers(true);
        ((LineChart) chart).getLine().setClip(true);

        dataTransform = new DataTransform(chart);

        Font smFont = (Font) preferences.getGeneralPreference("chartFontSm");
        Font lgFont = (Font) preferences.getGeneralPreference("chartFontLg");

        Color gridColor = (Color) preferences.getGeneralPreference("chartGridColor");
        SimpleDateFormat df = (SimpleDateFormat) preferences.getGeneralPreference("dateFormat");

        // Auto-scaling is off on both axes, so the window and the y range are set only by this
        // method and by updateChart.
        DateAxis timeAxis = new com.ve.kavachart.chart.DateAxis();
        timeAxis.setSide(0);
        timeAxis.setAutoScale(false);
        timeAxis.setScalingType(1);
        chart.setXAxis(timeAxis);
        chart.getXAxis().setSide(0);
        chart.getXAxis().setLabelFont(smFont);
        chart.getXAxis().getGridGc().setLineColor(gridColor);
        chart.getXAxis().setGridVis( true);
        chart.getXAxis().setLabelFormat(df);
        // The initial window spans pollInterval * sampleCount before the current time; for
        // example, a poll interval of 5000 and 12 samples show the last 60000 time units.
        chart.getXAxis().setAxisEnd(clientServices.getTimeService().getCurrentTimeMillis());
        chart.getXAxis().setAxisStart(clientServices.getTimeService().getCurrentTimeMillis()
            - pollInterval * sampleCount);

        chart.getYAxis().setSide(3);
        chart.getYAxis().setAxisStart(0.0);
        chart.getYAxis().setAutoScale(false);
        chart.getYAxis().setTitleString(Unit.Kbps.toString());
        chart.getYAxis().setLabelFont(smFont);
        chart.getYAxis().setTitleRotated(true);
        chart.getYAxis().getGridGc().setLineColor(gridColor);
        chart.getYAxis().setGridVis(true);

        chart.getPlotarea().getGc().setFillColor(Color.WHITE);
        chart.setUseDisplayList(true);
    }

    public void updateChart(List<Dataset> datasets) {
        // Both the display list and the data are cleared, so each call fully replaces the previous
        // series rather than appending to them.
        chart.getDisplayList().clear();
        chart.clearAllData();

        int i = 0;
        // maxY starts at 1.0, so an all-zero or empty set of data still gets a non-zero y range.
        double maxY = 1.0;
        double maxX = 0.0;
        for (Dataset dataset : datasets) {

            // Empty datasets are skipped; they neither appear on the chart nor affect the bounds.
            if (dataset.getData().size() > 0) {
                // Compute some bounds
                if (dataset.maxY() > maxY) {
                    maxY = dataset.maxY();
                }

                chart.addDataset(dataset);

                // The series named "Error" is drawn but does not move the window's end. The last
                // datum is used as the newest sample.
                if (!dataset.getName().equals("Error")) {
                    Datum last = dataset.getDataElementAt(dataset.getData().size() - 1);
                    maxX = Math.max(maxX, last.getX());
                }
                i++;
            }
        }

        // With no usable samples, the window ends at the current time instead of at zero.
        if (maxX == 0.0) {
            maxX = clientServices.getTimeService().getCurrentTimeMillis();
        }
        chart.getXAxis().setAxisEnd(maxX);
        // The window always keeps the same width, pollInterval * sampleCount, ending at maxX.
        double minX = maxX - (pollInterval * sampleCount);

        chart.getXAxis().setAxisStart(minX);

        // No prettynumber for MOS
        if (type != IpslaStatistics.MOS) {
            // For MOS the y-axis end is left as it was; other statistics get an end computed from
            // the largest y value.
            chart.getYAxis().setAxisEnd(getPrettyNumber(maxY));
        }

        repaint();
    }

    @Override
    protected String getNoDisplayListToolTip() {
        return "";
    }
}
