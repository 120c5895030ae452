/*
 * Shows three stacked line charts for a video IP SLA operation, for latency, jitter and packet
 * loss, in a vertical split pane. createContentPanel builds each chart with its own Y axis scale
 * and wraps it in a titled, scrollable section. updateCharts rebuilds all three from one video
 * DTO, sharing the attempt points and error points between them. Selection, time range, poll
 * interval and sample count changes are forwarded to each chart in the same way.
 */
package com.melritix.lanet.client.ui.ipsla.device;

import com.jidesoft.swing.JideSplitPane;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpSla;
import com.melritix.lanet.commons.remote.dto.DataPointDto;
import com.melritix.lanet.commons.remote.dto.ipsla.IpslaChartsDto;
import com.melritix.lanet.commons.remote.dto.ipsla.IpslaDatasetDto;
import com.melritix.lanet.commons.remote.dto.ipsla.IpslaVideoChartDto;
import com.ve.kavachart.chart.Dataset;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class VideoIpSlaChartPanel extends IpSlaChartPanel {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * The three charts are created only in the create chart pane methods. Every other method here
     * dereferences them, so createContentPanel must have run first.
     */
    private IpslaLineChart latencyChart;
    private IpslaLineChart jitterChart;
    private IpslaLineChart lossChart;

    public VideoIpSlaChartPanel(DeviceSerial deviceSerial, String routerName, long pollInterval, int sampleCount,
            ClientServices clientServices) {
        super(deviceSerial, routerName, IpSla.Type.VIDEO, pollInterval, sampleCount, clientServices);
    }

    @Override
    protected JComponent createContentPanel() {
        // Sections are added top to bottom in latency, jitter, loss order.
        JideSplitPane split = new JideSplitPane(JideSplitPane.VERTICAL_SPLIT);
        split.addPane(createLatencyChartPane());
        split.addPane(createJitterChartPane());
        split.addPane(createLossChartPane());

        return split;
    }

    private JComponent createLatencyChartPane() {
        // The latency axis runs from 0 to 200 ms with four ticks, four labels and four grid lines,
        // labelled to one decimal place.
        latencyChart = new IpslaLineChart(deviceSerial, IpslaStatistics.LATENCY, pollInterval, sampleCount, clientServices);
        latencyChart.getChart().getYAxis().setTitleString("ms");
        latencyChart.getChart().getYAxis().setLabelPrecision(1);
        latencyChart.getChart().getYAxis().setAxisStart(0);
        latencyChart.getChart().getYAxis().setAxisEnd(200);
        latencyChart.getChart().getYAxis().setNumMajTicks(4);
        latencyChart.getChart().getYAxis().setNumLabels(4);
        latencyChart.getChart().getYAxis().setNumGrids(4);

        JPanel chartPanel = new JPanel();
        chartPanel.setLayout(new BorderLayout());
        chartPanel.add(latencyChart, BorderLayout.CENTER);

        final JPanel panel = new JPanel();
        panel.setLayout(new BorderLayout());

        // The leading spaces indent the title. The 150 by 25 preferred and minimum size reserve a
        // 25-pixel title row above the chart.
        JLabel label = new JLabel("    " + IpslaStatistics.LATENCY.getDisplayName());
        label.setPreferredSize(new Dimension(150, 25));
        label.setMinimumSize(new Dimension(150, 25));
        panel.add(label, BorderLayout.NORTH);
        panel.add(chartPanel, BorderLayout.CENTER);

        // The borderless scroll pane lets a section squeezed by the split pane scroll rather than
        // clip its chart.
        final JScrollPane scroll = new JScrollPane(panel);
        scroll.setBorder(BorderFactory.createEmptyBorder());

        return scroll;
    }

    private JComponent createJitterChartPane() {
        jitterChart = new IpslaLineChart(deviceSerial, IpslaStatistics.JITTER, pollInterval, sampleCount, clientServices);
        jitterChart.getChart().getYAxis().setLabelPrecision(1);
        jitterChart.getChart().getYAxis().setTitleString("ms");
        jitterChart.getChart().getYAxis().setAxisStart(0);
        // Jitter uses a much smaller scale than latency, running from 0 to 2 ms over four ticks.
        jitterChart.getChart().getYAxis().setAxisEnd(2);
        jitterChart.getChart().getYAxis().setNumMajTicks(4);
        jitterChart.getChart().getYAxis().setNumLabels(4);
        jitterChart.getChart().getYAxis().setNumGrids(4);

        JPanel chartPanel = new JPanel();
        chartPanel.setLayout(new BorderLayout());
        chartPanel.add(jitterChart, BorderLayout.CENTER);

        final JPanel panel = new JPanel();
        panel.setLayout(new BorderLayout());

        JLabel label = new JLabel("    " + IpslaStatistics.JITTER.getDisplayName());
        label.setPreferredSize(new Dimension(150, 25));
        label.setMinimumSize(new Dimension(150, 25));
        panel.add(label, BorderLayout.NORTH);
        panel.add(chartPanel, BorderLayout.CENTER);

        final JScrollPane scroll = new JScrollPane(panel);
        scroll.setBorder(BorderFactory.createEmptyBorder());

        return scroll;
    }

    private JComponent createLossChartPane() {
        lossChart = new IpslaLineChart(deviceSerial, IpslaStatistics.LOSS, pollInterval, sampleCount, clientServices);
        lossChart.getChart().getYAxis().setLabelPrecision(1);
        lossChart.getChart().getYAxis().setTitleString("pkt");
        lossChart.getChart().getYAxis().setAxisStart(0);
        // Loss is counted in packets from 0 to 100, with five ticks, labels and grid lines instead
        // of four.
        lossChart.getChart().getYAxis().setAxisEnd(100);
        lossChart.getChart().getYAxis().setNumMajTicks(5);
        lossChart.getChart().getYAxis().setNumLabels(5);
        lossChart.getChart().getYAxis().setNumGrids(5);

        JPanel chartPanel = new JPanel();
        chartPanel.setLayout(new BorderLayout());
        chartPanel.add(lossChart, BorderLayout.CENTER);

        final JPanel panel = new JPanel();
        panel.setLayout(new BorderLayout());

        JLabel label = new JLabel("    " + IpslaStatistics.LOSS.getDisplayName());
        label.setPreferredSize(new Dimension(150, 25));
        label.setMinimumSize(new Dimension(150, 25));
        panel.add(label, BorderLayout.NORTH);
        panel.add(chartPanel, BorderLayout.CENTER);

        final JScrollPane scroll = new JScrollPane(panel);
        scroll.setBorder(BorderFactory.createEmptyBorder());

        return scroll;
    }

    @Override
    public void updateCharts(IpslaChartsDto chartDto) {
        IpslaVideoChartDto videoDto = chartDto.getVideoDto();

        // A chart DTO without a video part leaves all three charts with their current data.
        if (videoDto != null) {
            // Each chart is emptied before new datasets are set, so an update replaces the old
            // lines rather than adding to them.
            latencyChart.clearDataSets();
            jitterChart.clearDataSets();
            lossChart.clearDataSets();

            Collection<IpslaDatasetDto> attempts = videoDto.getAttempts();
            // The attempt points are computed once. The same map and error points go to all three
            // charts, so every chart is built from the same attempts and errors.
            Map<String, List<Double>> attemptPointsMap = getAttemptPoints(attempts);
            List<DataPointDto> errorDataPoints = videoDto.getError();
            Collection<IpslaDatasetDto> latency = videoDto.getLatency();

            // Each call passes that chart's own globals, so the datasets are built for the chart
            // that will show them.
            List<Dataset> latencyDatasets = createDatasetsFromDto(attemptPointsMap, latency, errorDataPoints, "",
                    latencyChart.getChart().getGlobals());
            latencyChart.updateDataSets(latencyDatasets);

            Collection<IpslaDatasetDto> jitter = videoDto.getJitter();
            List<Dataset> jitterDatasets = createDatasetsFromDto(attemptPointsMap, jitter, errorDataPoints, "", jitterChart.getChart()
                    .getGlobals());
            jitterChart.updateDataSets(jitterDatasets);

            Collection<IpslaDatasetDto> loss = videoDto.getPacketLoss();
            List<Dataset> lossDatasets = createDatasetsFromDto(attemptPointsMap, loss, errorDataPoints, "", lossChart.getChart().getGlobals());
            lossChart.updateDataSets(lossDatasets);
        }
    }

    @Override
    public void notifyLegendSelectionListeners(Map<String, Boolean> selectionMap) {
        // The same selection map goes to every chart, so all three receive the same selection at
        // once.
        latencyChart.legendSelectionChanged(selectionMap);
        jitterChart.legendSelectionChanged(selectionMap);
        lossChart.legendSelectionChanged(selectionMap);
    }

    @Override
    public void close() {
        // Closing only clears the charts' datasets; the charts themselves stay in the panel.
        latencyChart.clearDataSets();
        jitterChart.clearDataSets();
        lossChart.clearDataSets();
    }

    @Override
    public void setXAxisRange(Date start, Date end) {
        // This setter and the two below only pass the value on to each chart in turn.
        latencyChart.setXAxisRange(start, end);
        jitterChart.setXAxisRange(start, end);
        lossChart.setXAxisRange(start, end);
    }

    @Override
    public void setPollInterval(long pollInterval) {
        latencyChart.setPollInterval(pollInterval);
        jitterChart.setPollInterval(pollInterval);
        lossChart.setPollInterval(pollInterval);
    }

    @Override
    public void setSampleCount(int sampleCount) {
        latencyChart.setSampleCount(sampleCount);
        jitterChart.setSampleCount(sampleCount);
        lossChart.setSampleCount(sampleCount);
    }
}
