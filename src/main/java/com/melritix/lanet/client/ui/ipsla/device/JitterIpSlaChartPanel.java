/*
 * Shows jitter-type IP SLA results for one device as four charts stacked in a vertical split pane:
 * latency, jitter, packet loss and MOS. Each pane puts one chart, with a fixed y-axis range, under
 * a title label inside a borderless scroll pane. updateCharts clears all four charts and rebuilds
 * their datasets from one IpslaChartsDto, joining source-to-destination and destination-to-source
 * series under the "_SD" and "_DS" suffixes. The remaining overrides pass one call on to all four
 * charts, so the chart fields must already be set by createContentPanel when they run.
 */
package com.melritix.lanet.client.ui.ipsla.device;

import com.jidesoft.swing.JideSplitPane;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpSla;
import com.melritix.lanet.commons.remote.dto.DataPointDto;
import com.melritix.lanet.commons.remote.dto.ipsla.IpslaChartsDto;
import com.melritix.lanet.commons.remote.dto.ipsla.IpslaDatasetDto;
import com.melritix.lanet.commons.remote.dto.ipsla.IpslaJitterChartDto;
import com.ve.kavachart.chart.Dataset;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.util.ArrayList;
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

public class JitterIpSlaChartPanel extends IpSlaChartPanel {
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * The latency, jitter and loss charts are combo line charts that each carry two directions;
     * the create...Pane methods assign these fields, and they stay null until then.
     */
    private IpslaComboLineChart latencyChart;
    private IpslaComboLineChart jitterChart;
    private IpslaComboLineChart lossChart;
    /**
     * MOS is a plain IpslaLineChart because it has only one series group, with no direction pair.
     */
    private IpslaLineChart mosChart;

    /**
     * The type is always JITTER; the create methods later read deviceSerial, pollInterval,
     * sampleCount and clientServices as inherited fields.
     */
    public JitterIpSlaChartPanel(DeviceSerial deviceSerial, String routerName, long pollInterval, int sampleCount, ClientServices clientServices) {
        super(deviceSerial, routerName, IpSla.Type.JITTER, pollInterval, sampleCount, clientServices);
    }

    @Override
    protected JComponent createContentPanel() {
        // The order of addPane calls sets the order of the panes from top to bottom.
        JideSplitPane split = new JideSplitPane(JideSplitPane.VERTICAL_SPLIT);
        split.addPane(createLatencyChartPane());
        split.addPane(createJitterChartPane());
        split.addPane(createLossChartPane());
        split.addPane(createMosChartPane());
        return split;
    }

    private JComponent createLatencyChartPane() {
        // Latency is shown from 0 to 200 ms with four ticks, labels and grid lines; the jitter
        // pane uses the same layout but spans only 0 to 2 ms.
        latencyChart = new IpslaComboLineChart(deviceSerial, IpslaStatistics.LATENCY, pollInterval, sampleCount, clientServices);
        latencyChart.getChart().getYAxis().setTitleString("ms");
        latencyChart.getChart().getYAxis().setLabelPrecision(1);
        latencyChart.getChart().getYAxis().setAxisStart(0);
        latencyChart.getChart().getYAxis().setAxisEnd(200);
        latencyChart.getChart().getYAxis().setNumMajTicks(4);
        latencyChart.getChart().getYAxis().setNumLabels(4);
        latencyChart.getChart().getYAxis().setNumGrids(4);

        // The chart sits in the centre of its own BorderLayout panel so it takes all the space the
        // label leaves.
        JPanel chartPanel = new JPanel();
        chartPanel.setLayout(new BorderLayout());
        chartPanel.add(latencyChart, BorderLayout.CENTER);

        JPanel panel = new JPanel();
        panel.setLayout(new BorderLayout());
        // The four leading spaces indent the title. The 150x25 preferred and minimum sizes keep
        // the label row the same height in every pane.
        JLabel label = new JLabel("    " + IpslaStatistics.LATENCY.getDisplayName());
        label.setPreferredSize(new Dimension(150, 25));
        label.setMinimumSize(new Dimension(150, 25));
        panel.add(label, BorderLayout.NORTH);
        panel.add(chartPanel, BorderLayout.CENTER);

        // An empty border on the scroll pane stops an extra frame from being drawn inside the
        // split pane.
        JScrollPane scroll = new JScrollPane(panel);
        scroll.setBorder(BorderFactory.createEmptyBorder());
        return scroll;
    }

    private JComponent createJitterChartPane() {
        jitterChart = new IpslaComboLineChart(deviceSerial, IpslaStatistics.JITTER, pollInterval, sampleCount, clientServices);
        jitterChart.getChart().getYAxis().setLabelPrecision(1);
        jitterChart.getChart().getYAxis().setTitleString("ms");
        jitterChart.getChart().getYAxis().setAxisStart(0);
        // Jitter values are in milliseconds like latency, but the axis ends at 2 rather than 200.
        jitterChart.getChart().getYAxis().setAxisEnd(2);
        jitterChart.getChart().getYAxis().setNumMajTicks(4);
        jitterChart.getChart().getYAxis().setNumLabels(4);
        jitterChart.getChart().getYAxis().setNumGrids(4);

        JPanel chartPanel = new JPanel();
        chartPanel.setLayout(new BorderLayout());
        chartPanel.add(jitterChart, BorderLayout.CENTER);

        JPanel panel = new JPanel();
        panel.setLayout(new BorderLayout());
        JLabel label = new JLabel("    " + IpslaStatistics.JITTER.getDisplayName());
        label.setPreferredSize(new Dimension(150, 25));
        label.setMinimumSize(new Dimension(150, 25));
        panel.add(label, BorderLayout.NORTH);
        panel.add(chartPanel, BorderLayout.CENTER);

        JScrollPane scroll = new JScrollPane(panel);
        scroll.setBorder(BorderFactory.createEmptyBorder());
        return scroll;
    }

    private JComponent createLossChartPane() {
        lossChart = new IpslaComboLineChart(deviceSerial, IpslaStatistics.LOSS, pollInterval, sampleCount, clientServices);
        lossChart.getChart().getYAxis().setLabelPrecision(1);
        // Loss is counted in packets on a 0 to 100 axis with five divisions rather than the four
        // used by the two millisecond charts.
        lossChart.getChart().getYAxis().setTitleString("pkt");
        lossChart.getChart().getYAxis().setAxisStart(0);
        lossChart.getChart().getYAxis().setAxisEnd(100);
        lossChart.getChart().getYAxis().setNumMajTicks(5);
        lossChart.getChart().getYAxis().setNumLabels(5);
        lossChart.getChart().getYAxis().setNumGrids(5);

        JPanel chartPanel = new JPanel();
        chartPanel.setLayout(new BorderLayout());
        chartPanel.add(lossChart, BorderLayout.CENTER);

        JPanel panel = new JPanel();
        panel.setLayout(new BorderLayout());
        JLabel label = new JLabel("    " + IpslaStatistics.LOSS.getDisplayName());
        label.setPreferredSize(new Dimension(150, 25));
        label.setMinimumSize(new Dimension(150, 25));
        panel.add(label, BorderLayout.NORTH);
        panel.add(chartPanel, BorderLayout.CENTER);

        JScrollPane scroll = new JScrollPane(panel);
        scroll.setBorder(BorderFactory.createEmptyBorder());
        return scroll;
    }

    private JComponent createMosChartPane() {
        // MOS is drawn as a score from 0 to 5 with five divisions, so each grid step is one whole
        // score point.
        mosChart = new IpslaLineChart(deviceSerial, IpslaStatistics.MOS, pollInterval, sampleCount, clientServices);
        mosChart.getChart().getYAxis().setLabelPrecision(1);
        mosChart.getChart().getYAxis().setTitleString("Score");
        mosChart.getChart().getYAxis().setAxisStart(0);
        mosChart.getChart().getYAxis().setAxisEnd(5);
        mosChart.getChart().getYAxis().setNumMajTicks(5);
        mosChart.getChart().getYAxis().setNumLabels(5);
        mosChart.getChart().getYAxis().setNumGrids(5);

        JPanel chartPanel = new JPanel();
        chartPanel.setLayout(new BorderLayout());
        chartPanel.add(mosChart, BorderLayout.CENTER);

        JPanel panel = new JPanel();
        panel.setLayout(new BorderLayout());
        JLabel label = new JLabel("    " + IpslaStatistics.MOS.getDisplayName());
        label.setPreferredSize(new Dimension(150, 25));
        label.setMinimumSize(new Dimension(150, 25));
        panel.add(label, BorderLayout.NORTH);
        panel.add(chartPanel, BorderLayout.CENTER);

        JScrollPane scroll = new JScrollPane(panel);
        scroll.setBorder(BorderFactory.createEmptyBorder());
        return scroll;
    }

    @Override
    public void updateCharts(final IpslaChartsDto chartDto) {
        // Only the jitter part of the DTO is used. When it is null nothing is cleared, so the
        // charts keep the data they last showed.
        IpslaJitterChartDto jitterDto = chartDto.getJitterDto();
        if (jitterDto != null) {
            // All four charts are cleared before any new data is added, so a series missing from
            // this DTO does not linger from an earlier update.
            latencyChart.clearDataSets();
            jitterChart.clearDataSets();
            lossChart.clearDataSets();
            mosChart.clearDataSets();

            Collection<IpslaDatasetDto> attempts = jitterDto.getAttempts();
            // The attempt-point map is built once from the attempts and shared by all seven
            // dataset builds below.
            Map<String, List<Double>> attemptPointsMap = getAttemptPoints(attempts);

            // The error points go only to the destination-to-source builds and to the MOS build;
            // the "_SD" builds use the overload without them.
            List<DataPointDto> errorDataPoints = jitterDto.getError();

            List<Dataset> latencyDatasets = new ArrayList<Dataset>();
            Collection<IpslaDatasetDto> sdLatency = jitterDto.getLatencySrcDest();
            // Each build gets the target chart's own globals, so datasets must go to the same
            // chart whose globals made them.
            latencyDatasets.addAll(createDatasetsFromDto(attemptPointsMap, sdLatency, "_SD", latencyChart.getChart().getGlobals()));
            Collection<IpslaDatasetDto> dsLatency = jitterDto.getLatencyDestSrc();
            // The "_DS" datasets are appended after the "_SD" ones, so each list holds both
            // directions in that order before it is pushed to the chart.
            latencyDatasets.addAll(createDatasetsFromDto(attemptPointsMap, dsLatency, errorDataPoints, "_DS", latencyChart.getChart().getGlobals()));
            latencyChart.updateDataSets(latencyDatasets);

            List<Dataset> jitterDatasets = new ArrayList<Dataset>();
            Collection<IpslaDatasetDto> sdJitter = jitterDto.getJitterSrcDest();
            jitterDatasets.addAll(createDatasetsFromDto(attemptPointsMap, sdJitter, "_SD", jitterChart.getChart().getGlobals()));
            Collection<IpslaDatasetDto> dsJitter = jitterDto.getJitterDestSrc();
            jitterDatasets.addAll(createDatasetsFromDto(attemptPointsMap, dsJitter, errorDataPoints, "_DS", jitterChart.getChart().getGlobals()));
            jitterChart.updateDataSets(jitterDatasets);

            List<Dataset> lossDatasets = new ArrayList<Dataset>();
            Collection<IpslaDatasetDto> sdLoss = jitterDto.getPacketLossSrcDest();
            lossDatasets.addAll(createDatasetsFromDto(attemptPointsMap, sdLoss, "_SD", lossChart.getChart().getGlobals()));
            Collection<IpslaDatasetDto> dsLoss = jitterDto.getPacketLossDestSrc();
            lossDatasets.addAll(createDatasetsFromDto(attemptPointsMap, dsLoss, errorDataPoints, "_DS", lossChart.getChart().getGlobals()));
            lossChart.updateDataSets(lossDatasets);

            Collection<IpslaDatasetDto> moss = jitterDto.getMos();
            // MOS has a single direction, so its datasets get an empty suffix and the returned
            // list is passed on as it is.
            List<Dataset> mosDatasets = createDatasetsFromDto(attemptPointsMap, moss, errorDataPoints, "", mosChart.getChart().getGlobals());
            mosChart.updateDataSets(mosDatasets);
        }
    }

    @Override
    public void notifyLegendSelectionListeners(Map<String, Boolean> selectionMap) {
        // Every chart gets the same selection map, so turning a legend entry on or off affects all
        // four charts together.
        latencyChart.legendSelectionChanged(selectionMap);
        jitterChart.legendSelectionChanged(selectionMap);
        lossChart.legendSelectionChanged(selectionMap);
        mosChart.legendSelectionChanged(selectionMap);
    }

    @Override
    public void close() {
        // Closing only clears the charts' datasets; the charts and the split pane stay in place.
        latencyChart.clearDataSets();
        jitterChart.clearDataSets();
        lossChart.clearDataSets();
        mosChart.clearDataSets();
    }

    @Override
    public void setXAxisRange(Date start, Date end) {
        // The same start and end go to every chart so all four time axes line up.
        latencyChart.setXAxisRange(start, end);
        jitterChart.setXAxisRange(start, end);
        lossChart.setXAxisRange(start, end);
        mosChart.setXAxisRange(start, end);
    }

    @Override
    public void setPollInterval(long pollInterval) {
        // The new poll interval goes to each chart; the inherited pollInterval field is not
        // changed here.
        latencyChart.setPollInterval(pollInterval);
        jitterChart.setPollInterval(pollInterval);
        lossChart.setPollInterval(pollInterval);
        mosChart.setPollInterval(pollInterval);
    }

    @Override
    public void setSampleCount(int sampleCount) {
        // The new sample count goes to each chart in the same way, leaving the inherited
        // sampleCount field unchanged.
        latencyChart.setSampleCount(sampleCount);
        jitterChart.setSampleCount(sampleCount);
        lossChart.setSampleCount(sampleCount);
        mosChart.setSampleCount(sampleCount);
    }
}
