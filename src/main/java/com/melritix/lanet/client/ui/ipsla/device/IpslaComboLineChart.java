/*
 * Combo line chart for one IP SLA statistic over a time window. initChart builds the chart with a
 * date x axis that ends now and starts pollInterval * sampleCount earlier, and a y axis from 0
 * titled in Kbps that does not auto-scale. updateChart replaces all data on each call, styling
 * "_SD" and "_DS" datasets differently and adding the "Error" dataset. It then moves the x window
 * to end at the newest SD or DS point and sets the y end from the largest SD or DS value.
 */
package com.melritix.lanet.client.ui.ipsla.device;

import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.ui.preferences.Unit;
import com.ve.kavachart.chart.DataTransform;
import com.ve.kavachart.chart.Dataset;
import com.ve.kavachart.chart.DateAxis;
import com.ve.kavachart.chart.Datum;

import java.awt.Color;
import java.awt.Font;
import java.text.SimpleDateFormat;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * IP SLA chart component.<br>
 * Displays "_SD" and "_DS" datasets and error markers in a combo line chart over time.
 */
public class IpslaComboLineChart extends IpslaChart {

    /**
     * Logger
     */
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Chart Constructor
     */
    public IpslaComboLineChart(DeviceSerial serial, IpslaStatistics type, long pollInterval, int sampleCount, ClientServices clientServices) {
        super(serial, type, pollInterval, sampleCount, clientServices);
    }

    @Override
    protected void initChart() {
        chart = new ComboLineChart();
        ((ComboLineChart) chart).getLine().setIndividualMarkers(true);
        ((ComboLineChart) chart).getBase().setIndividualMarkers(true);
        ((ComboLineChart) chart).getLine().setClip(true);
        ((ComboLineChart) chart).getBase().setClip(true);

        dataTransform = new DataTransform(chart);

        Font smFont = (Font) preferences.getGeneralPreference("chartFontSm");
        Font lgFont = (Font) preferences.getGeneralPreference("chartFontLg");
        Color gridColor = (Color) preferences.getGeneralPreference("chartGridColor");
        // These preferences are cast directly, so each must hold a Font, Color or SimpleDateFormat
        // respectively, or a ClassCastException follows.
        SimpleDateFormat df = (SimpleDateFormat) preferences.getGeneralPreference("dateFormat");

        DateAxis timeAxis = new DateAxis();
        timeAxis.setSide(0);
        timeAxis.setAutoScale(false);
        timeAxis.setScalingType(1);
        chart.setXAxis(timeAxis);
        chart.getXAxis().setSide(0);
        chart.getXAxis().setLabelFont(smFont);
        chart.getXAxis().getGridGc().setLineColor(gridColor);
        chart.getXAxis().setGridVis(true);
        chart.getXAxis().setLabelFormat(df);
        // With pollInterval 60000 and sampleCount 30, the initial window covers the 1,800,000 ms
        // before the current time.
        chart.getXAxis().setAxisEnd(clientServices.getTimeService().getCurrentTimeMillis());
        chart.getXAxis().setAxisStart(clientServices.getTimeService().getCurrentTimeMillis() - (pollInterval * sampleCount));

        chart.getYAxis().setSide(3);
        chart.getYAxis().setAxisStart(0D);
        chart.getYAxis().setAutoScale(false);
        chart.getYAxis().setTitleString(Unit.Kbps.toString());
        chart.getYAxis().setLabelFont(smFont);
        chart.getYAxis().setTitleRotated(true);
        chart.getYAxis().getGridGc().setLineColor(gridColor);
        chart.getYAxis().setGridVis(true);

        chart.getPlotarea().getGc().setFillColor(Color.WHITE);

        chart.setUseDisplayList(true);
    }

    @Override
    public void updateChart(List<Dataset> datasets) {
        // Clearing the display list and all data first means each call fully replaces what the
        // chart shows.
        chart.getDisplayList().clear();
        chart.clearAllData();
        int i=0;
        // maxY starts at 1, so the y axis end is computed from at least 1 even when all values are
        // 0 or there is no SD or DS data.
        double maxY = 1D;
        double maxX = 0;
        for (Dataset dataset : datasets) {
            // Empty datasets are skipped and do not advance the chart index i.
            if(dataset.getData().size() > 0) {
                boolean findMax = false;
                String id = dataset.getName();
                int lineStyle = -1;
                if (id.contains("_SD")) {
                    findMax = true;
                    lineStyle = -1;
                    dataset.getGc().setLineStyle(lineStyle);
                    dataset.getGc().setLineWidth(2);
                    chart.addDataset(dataset);
                    ((ComboLineChart) chart).setChartType(i, 1);
                } else if (id.contains("_DS")) {
                    findMax = true;
                    lineStyle = 2;
                    dataset.getGc().setLineStyle(lineStyle);
                    dataset.getGc().setLineWidth(2);
                    chart.addDataset(dataset);
                    ((ComboLineChart) chart).setChartType(i, 0);
                } else if (id.equals("Error")) {
                    // The Error dataset is added but, with findMax false, it never widens the
                    // axes.
                    chart.addDataset(dataset);
                    ((ComboLineChart) chart).setChartType(i, 0);
                }
                if (findMax) {
                    // The last datum is taken as the newest time, so the window end relies on the
                    // points being in ascending x order.
                    Datum last = dataset.getDataElementAt(dataset.getData().size() - 1);
                    maxX = Math.max(maxX, last.getX());
                    maxY = Math.max(maxY, dataset.maxY());
                }
                i++;
            }
        }

        // If there were no data points in the update, then set ending X to now
        if(maxX == 0){
            maxX = clientServices.getTimeService().getCurrentTimeMillis();
        }
        chart.getXAxis().setAxisEnd(maxX);
        double minX = 0;
        // The window keeps a fixed width: a newest point at 10,000,000 ms with pollInterval 60000
        // and sampleCount 30 gives a start of 8,200,000 ms.
        minX = maxX - (pollInterval * sampleCount);
        chart.getXAxis().setAxisStart(minX);

        chart.getYAxis().setAxisEnd(getPrettyNumber(maxY));
        this.repaint();
    }

    @Override
    protected String getNoDisplayListToolTip() {
        return "";
    }

}
