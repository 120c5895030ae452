/*
 * Holds the state that IP SLA table reports share: the report definition, the services used to
 * resolve devices and configuration, the table rows, a chart data set with its JSON form, and a
 * map of extra values for templates. A subclass fills the rows in buildArtifacts. That happens
 * either when a caller passes a finished result to build(R), or when build() queues a request on
 * the report service and gets the result itself. Templates then read the rows, headers and data
 * map through the getters.
 */
package com.melritix.lanet.server.core.ipsla.report;

import com.google.gson.Gson;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.chart.ChartDataSet;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.commons.core.formatter.DecimalFormatter;
import com.melritix.lanet.commons.core.formatter.DisplayFormatter;
import com.melritix.lanet.commons.core.ipsla.report.IpslaReport;
import com.melritix.lanet.commons.core.ipsla.report.IpslaReportRequest;
import com.melritix.lanet.commons.core.ipsla.report.IpslaTemplater;
import com.melritix.lanet.commons.remote.ipsla.report.result.IpslaReportResult;
import com.melritix.lanet.commons.remote.service.IpslaReportService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jfree.chart.JFreeChart;
import org.quartz.JobDetail;

public abstract class IpslaReportTableTemplate<R extends IpslaReportResult> implements IpslaTemplater<R> {
    private final IpslaReport report;
    /**
     * This stays null until a subclass calls setRows, so getRows returns null before any build.
     */
    private List<List<String>> rows;
    private SdfConfigManager configManager;
    /**
     * Only the four-argument constructor sets this; build() depends on it, while build(R) does
     * not.
     */
    private IpslaReportService reportService;
    private HistoricalDeviceInfoService historicalDeviceinfo;
    private ChartDataSet chartDataset = new ChartDataSet();
    /**
     * This stays empty until toJson serialises the chart data set with Gson.
     */
    private String chartJson = "";
    /**
     * The same mutable map is returned by every getData call, and subclasses add keys to it in
     * place, such as hasData.
     */
    private Map<String, Object> dataMap = new HashMap<String, Object>();

    protected JFreeChart latencyChart;
    protected JFreeChart jitterChart;
    protected JFreeChart lossChart;
    protected JFreeChart mosChart;

    /**
     * Subclasses use this DecimalFormatter, created with an argument of 2, for their numeric
     * cells.
     */
    public static final DisplayFormatter NUMBER_FORMATTER = new DecimalFormatter(2);

    /**
     * This constructor leaves the report service unset, so instances created here should receive
     * their result through build(R) rather than build().
     */
    public IpslaReportTableTemplate(HistoricalDeviceInfoService historicalDeviceinfo, SdfConfigManager configManager, IpslaReport report) {
        ValidationUtils.checkNull(historicalDeviceinfo);
        ValidationUtils.checkNull(configManager);
        ValidationUtils.checkNull(report);

        this.historicalDeviceinfo = historicalDeviceinfo;
        this.configManager = configManager;
        this.report = report;
    }

    public IpslaReportTableTemplate(IpslaReportService reportService, HistoricalDeviceInfoService historicalDeviceinfo, SdfConfigManager configManager, IpslaReport report) {
        ValidationUtils.checkNull(historicalDeviceinfo);
        ValidationUtils.checkNull(configManager);
        ValidationUtils.checkNull(report);

        this.reportService = reportService;
        this.historicalDeviceinfo = historicalDeviceinfo;
        this.configManager = configManager;
        this.report = report;
    }

    @Override
    public IpslaReport getReport() {
        return report;
    }

    @Override
    public void build(R result) {
        buildArtifacts(result);
    }

    /**
     * Responsible for generating tables and charts based on the result.
     */
    protected abstract void buildArtifacts(R result);

    /**
     * A request is built from the stored report and queued as a Quartz job; startCancellable then
     * returns the result, which is cast to the subclass's result type before buildArtifacts turns
     * it into rows.
     */
    public void build() {
        IpslaReportRequest request = new IpslaReportRequest(this.report);
        JobDetail jobDetail = this.reportService.queue(request);
        IpslaReportResult result = this.reportService.startCancellable(jobDetail);
        buildArtifacts((R) result);
    }

    public void setRows(List<List<String>> rows) {
        ValidationUtils.checkNull(rows);
        this.rows = rows;
    }

    @Override
    public List<List<String>> getRows() {
        return this.rows;
    }

    public SdfConfigManager getConfigManager() {
        return configManager;
    }

    public HistoricalDeviceInfoService getHistoricalDeviceinfo() {
        return historicalDeviceinfo;
    }

    @Override
    public String getChartJson() {
        return chartJson;
    }

    /**
     * Call this after the chart data set is filled; until then getChartJson returns the empty
     * string or an older JSON snapshot.
     */
    protected void toJson() {
        Gson gson = new Gson();
        chartJson = gson.toJson(chartDataset.getData());
    }

    public ChartDataSet getChartDataset() {
        return chartDataset;
    }

    public void setChartDataset(ChartDataSet chartDataset) {
        this.chartDataset = chartDataset;
    }

    @Override
    public Map<String, Object> getData() {
        return dataMap;
    }

    /**
     * Templates can test this flag to see whether any item produced a row; the shown code only
     * ever stores true, so an empty result leaves the key absent.
     */
    public void setHasData() {
        getData().put("hasData", true);
    }

    public JFreeChart getLatencyChart() {
        return latencyChart;
    }

    public JFreeChart getJitterChart() {
        return jitterChart;
    }

    public JFreeChart getLossChart() {
        return lossChart;
    }

    public JFreeChart getMosChart() {
        return mosChart;
    }
}
