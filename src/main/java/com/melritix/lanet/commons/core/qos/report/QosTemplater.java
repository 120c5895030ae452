/*
 * Declares the contract of a QoS report builder. Several build overloads take historical chart,
 * site bandwidth, top-N or flex report results. Getters expose the outcome as headers and rows,
 * time-series JSON strings and JFreeChart charts, each with a second variant, and getReport
 * returns the associated QosReport.
 */
package com.melritix.lanet.commons.core.qos.report;

import com.melritix.lanet.commons.core.qos.TopNReportData;
import com.melritix.lanet.commons.remote.dto.qos.historical.QosHistoricalChartDto;
import com.melritix.lanet.commons.remote.dto.qos.historical.QosSiteBwChartResolvedDto;

import java.util.List;

import org.jfree.chart.JFreeChart;

public interface QosTemplater {

    QosReport getReport();

    QosHistoricalChartDto build();

    void build(final QosHistoricalChartDto result);

    void buildArtifacts(final QosHistoricalChartDto dto, final QosHistoricalChartDto dto2, boolean isRecentData);

    void build(final QosSiteBwChartResolvedDto siteBwChartDto);

    void build(TopNReportData topNReportData);

    void build(FlexReportResult result);

    List<String> getHeaders();

    List<List<String>> getRows();

    List<List<String>> getRows2();

    String getTimeSeriesJson();

    String getTimeSeriesJson2();

    JFreeChart getChart();

    JFreeChart getChart2();

    JFreeChart getChartWithLegend();

    JFreeChart getChart2Withlegend();
}
