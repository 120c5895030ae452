/*
 * Contract for rendering an IpslaReport: build, with or without an input of type R, sits beside
 * getters for headers, rows, charts, chart JSON, data, and the body, printable, collate and script
 * templates.
 */
package com.melritix.lanet.commons.core.ipsla.report;

import java.util.List;
import java.util.Map;

import org.jfree.chart.JFreeChart;

public interface IpslaTemplater<R> {

    IpslaReport getReport();

    void build();

    void build(R r);

    List<String> getHeaders();

    List<List<String>> getRows();

    String getBodyTemplate();

    String getPrintableBodyTemplate();

    String getCollateBodyTemplate();

    Map<String, JFreeChart> getGeneratedCharts();

    String getJsTemplate();

    String getChartJson();

    Map<String, Object> getData();


}
