/*
 * Declares what QoS reports need from a chart: replacing and reading the main and bandwidth
 * datasets, setting the time range and x-axis format, and output as a file or image with its size.
 */
package com.melritix.lanet.reporting.model.qos;

import com.ve.kavachart.chart.Dataset;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.util.List;

/**
 * Chart used in QoS reports.
 */
public interface QosReportChart {
    void updateDataSets(List<Dataset> newDatasets, List<Dataset> bandwidth);

    List<Dataset> getBandwidthDataset();

    List<Dataset> getDatasets();

    void updateTimeRange(double start, double end);

    void writeChart(File tempFile, String invalidParamsAsView) throws IOException;

    BufferedImage getChartImage();

    int getWidth();

    int getHeight();

    void setXAxisLabelFormat(DateFormat dateFormat);
}
