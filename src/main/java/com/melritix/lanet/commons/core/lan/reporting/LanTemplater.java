/*
 * Produces a LanReport's output: table headers and rows, time-series JSON, and JFreeChart charts
 * with or without a legend, prepared through build and through buildArtifacts with a report event.
 */
package com.melritix.lanet.commons.core.lan.reporting;

import com.melritix.lanet.commons.core.lan.ILanReportEvent;

import java.util.List;

import org.jfree.chart.JFreeChart;

public interface LanTemplater {

    LanReport getReport();

    void build();

    void buildArtifacts(ILanReportEvent<?> reportEvent);

    List<String> getHeaders();

    List<List<String>> getRows();

    String getTimeSeriesJson();

    JFreeChart getChart();

    JFreeChart getChartWithLegend();

}
