/*
 * Shows CPU and memory usage over a set time window as a line chart above a table whose first
 * column holds a checkbox per metric. The constructor fills the colour map, builds the table model
 * and table, then has QosReportChartGenerator build the first chart, and lays both out in a split
 * pane. Ticking a checkbox calls CheckBoxCellEditor.actionPerformed, which writes the state into
 * the table model and calls updateChart; that rebuilds the chart from createDataset with only the
 * selected series. Chart and table renderer share legendColorsMap, keyed by the series names "CPU
 * Usage" and "Memory Usage", so each metric has one colour in both places.
 */
package com.melritix.lanet.client.ui.qos.reporting;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.common.ChartUtils;
import com.melritix.lanet.client.ui.dashboard.jide.gadgets.qos.CpuMemoryCheckboxTableCellRenderer;
import com.melritix.lanet.commons.core.qos.QosCpuMemoryTimeseriesData;
import com.melritix.lanet.commons.core.report.ReportViewConstants;
import com.melritix.lanet.commons.core.tech.reporting.QosReportChartGenerator;
import com.melritix.lanet.commons.remote.dto.DataPointDto;
import com.melritix.lanet.commons.remote.dto.qos.QosDataType;
import com.melritix.lanet.commons.ui.qos.reporting.ZoomableDateAxis;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.AxisLocation;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.NumberTickUnit;
import org.jfree.chart.axis.TickUnits;
import org.jfree.chart.labels.XYToolTipGenerator;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.data.Range;
import org.jfree.data.time.FixedMillisecond;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesCollection;
import org.jfree.data.time.TimeSeriesDataItem;
import org.jfree.data.time.TimeTableXYDataset;
import org.jfree.data.xy.XYDataset;
import org.jfree.ui.RectangleInsets;

public class QosReportCpuMemoryDataPanel extends JPanel {

    private static final String CPU_PATH = "CPU Usage";
    private static final String MEMORY_PATH = "Memory Usage";

    private static final int DEFAULT_WIDTH = 400;

    private Color cpuColor;
    private Color memoryColor;
    /**
     * Keys are CPU_PATH and MEMORY_PATH, which are also the series keys createDataset gives the
     * chart, so the table's colour renderer and updateChart find the same colour for a metric.
     */
    private final Map<String, Color> legendColorsMap = new HashMap<String, Color>();

    /**
     * Holds the panel that createChart returns; updateChart later swaps new charts into this same
     * panel and does not replace it.
     */
    private CustomChartPanel chartPanel;

    private final ClientServices services;

    private final QosDataType dataType;

    private JFreeChart chart;

    /**
     * Shared by the chart's date axis in updateChart and by the tooltip generator, so it must be
     * set before any chart is built or hovered.
     */
    private SimpleDateFormat chartFormatter;

    private Date endTime;
    private Date startTime;

    private QosCpuMemoryTimeseriesData data;
    private JTable table;
    private JScrollPane scrollPane;
    private JPanel tablesPanel;
    private JSplitPane splitPane;

    private QosCpuMemoryTableModel tableModel;

    public QosReportCpuMemoryDataPanel(QosCpuMemoryTimeseriesData timeseriesData, Date startTime, Date endTime, ClientServices services) {

        // Rejects a null data set here, before any table or chart work reads from it.
        ValidationUtils.checkNull(timeseriesData);
        this.services = services;
        this.dataType = QosDataType.CPU_MEMORY_USAGE;
        this.startTime = startTime;
        this.endTime = endTime;
        this.data = timeseriesData;
        cpuColor = Color.ORANGE;
        memoryColor = Color.BLUE;
        // The map must be filled before createTable, because the column 1 renderer receives it
        // there.
        legendColorsMap.put(CPU_PATH, cpuColor);
        legendColorsMap.put(MEMORY_PATH, memoryColor);

        // The model is built before createTable, because createTable installs it and sets
        // renderers on columns 0 to 3, which the model must supply.
        tableModel = new QosCpuMemoryTableModel(services, data);
        createTable();

        this.chartFormatter = new SimpleDateFormat("MMM dd, hh:mm a");

        // The returned panel is kept in the field; inside createChart a local variable of the same
        // name hides this field.
        chartPanel = createChart(dataType, timeseriesData);

        initUI();

    }

    /**
     * Needs both chartPanel and tablesPanel, so it runs last in the constructor.
     */
    private void initUI() {

        setLayout(new BorderLayout());

        chartPanel.setPreferredSize(new Dimension(500, 500));
        tablesPanel.setPreferredSize(new Dimension(500, 100));
        tablesPanel.setMaximumSize(new Dimension(100, 100));

        splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, chartPanel, tablesPanel);
        add(splitPane, BorderLayout.CENTER);

    }

    /**
     * Builds a whole new chart from the stored data each time, not an edit of the current chart,
     * so the series shown match the two flags exactly. With both flags false the dataset has no
     * series.
     */
    private void updateChart(boolean showCpu, boolean showMemory) {
        TimeTableXYDataset dataset = createDataset(data, showCpu, showMemory);
        String chartUnits = "Percent Usage";
        chart = ChartFactory.createXYLineChart(dataType.getDisplayName(), "", chartUnits, dataset, PlotOrientation.VERTICAL, false, true, false);
        ZoomableDateAxis dateAxis = new ZoomableDateAxis("");
        dateAxis.setDateFormatOverride(this.chartFormatter);
        // The date axis covers exactly the report window from startTime to endTime, and the zero
        // margins set below keep it from being widened past those bounds.
        dateAxis.setRange(new Range(this.startTime.getTime(), this.endTime.getTime()));

        XYPlot plot = chart.getXYPlot();
        plot.setRangeAxisLocation(AxisLocation.BOTTOM_OR_LEFT);
        this.setupRangeAxis((NumberAxis) plot.getRangeAxis());

        plot.setDomainAxis(dateAxis);
        plot.getDomainAxis().setLowerMargin(0);
        plot.getDomainAxis().setUpperMargin(0);
        plot.setBackgroundPaint(Color.white);

        // no domain (time) axis lines
        plot.setDomainGridlinePaint(Color.white);
        // range (y-axis) gridlines
        plot.setRangeGridlinePaint(Color.black);
        plot.setRangeGridlinesVisible(true);

        // With no series (both boxes unticked), the date axis and gridlines are dropped, so only
        // the no-data message set below is drawn.
        if (plot.getSeriesCount() == 0) {
            plot.setDomainAxis(null);
            plot.setRangeGridlinesVisible(false);
        }

        plot.setNoDataMessage("There is no data to display for the given time period:\n");
        plot.setNoDataMessageFont(new Font("Verdana", Font.PLAIN, 13));
        // set up colors of data markers on chart, by series key so each series keeps its own color
        for (int s = 0; s < plot.getSeriesCount(); s++) {
            // Example: with only memory ticked, series 0 is "Memory Usage" and gets blue from the
            // map, where a fixed colour by position would have made it orange.
            plot.getRenderer().setSeriesPaint(s, legendColorsMap.get(dataset.getSeriesKey(s)));
        }
        chartPanel.setChart(chart);
        chartPanel.zoomLast();
    }

    private void createTable() {
        table = new JTable();
        table.setShowGrid(false);
        table.getTableHeader().setFont(ReportViewConstants.TABLE_FONT);
        table.setFont(ReportViewConstants.TABLE_FONT);
        // With no sorter, view row indices equal model row indices, which CheckBoxCellEditor
        // relies on when it writes its edited view row straight into the model.
        table.setRowSorter(null);
        table.setAutoCreateRowSorter(false);
        table.setModel(tableModel);
        Dimension size = new Dimension(DEFAULT_WIDTH, 75);
        table.setPreferredSize(size);
        table.setMinimumSize(size);
        // Columns 2 and 3 hold numbers shown as whole percentages; column 0 is the checkbox
        // column, narrowed below to 35 pixels.
        table.getColumnModel().getColumn(1).setCellRenderer(new CpuMemoryCheckboxTableCellRenderer(legendColorsMap));
        table.getColumnModel().getColumn(2).setCellRenderer(new CustomTableCellRenderer());
        table.getColumnModel().getColumn(3).setCellRenderer(new CustomTableCellRenderer());
        TableColumn column = table.getColumnModel().getColumn(0);
        column.setMaxWidth(35);

        JCheckBox jCheckBox = new JCheckBox();
        CheckBoxCellEditor checkBoxCellEditor = new CheckBoxCellEditor(jCheckBox);
        // The editor listens to its own checkbox, so each click runs its actionPerformed and
        // redraws the chart right away, not only when editing stops.
        jCheckBox.addActionListener(checkBoxCellEditor);
        column.setCellEditor(checkBoxCellEditor);

        // Column reordering is off, so the checkbox column stays first in the view.
        table.getTableHeader().setReorderingAllowed(false);
        scrollPane = new JScrollPane(table);
        scrollPane.getViewport().setBackground(Color.WHITE);
        scrollPane.setBorder(BorderFactory.createEmptyBorder());

        tablesPanel = new JPanel();
        tablesPanel.setBorder(BorderFactory.createLineBorder(Color.GRAY));
        tablesPanel.setLayout(new BorderLayout());
        tablesPanel.setPreferredSize(size);
        tablesPanel.setMinimumSize(size);
        tablesPanel.add(scrollPane, BorderLayout.CENTER);

    }

    /**
     * The first chart comes from QosReportChartGenerator, not from updateChart, so its look can
     * differ from the charts built after a checkbox click.
     */
    private CustomChartPanel createChart(QosDataType dataType, QosCpuMemoryTimeseriesData timeseriesData) {

        TimeTableXYDataset dataset = createDataset(timeseriesData, true, true);
        Color[] colors = new Color[2];
        colors[0] = cpuColor;
        colors[1] = memoryColor;
        String chartUnits = "Percent Usage";

        QosReportChartGenerator gen = new QosReportChartGenerator(this.startTime, this.endTime);
        chart = gen.createQosCpuMemoryChart(dataType, timeseriesData, false);

        XYPlot plot = chart.getXYPlot();
        // Zero axis offset draws the axes against the edge of the plot area with no gap.
        plot.setAxisOffset(new RectangleInsets(0, 0, 0, 0));

        plot.getRenderer().setBaseToolTipGenerator(new CustomTimeSeriesToolTipGenerator());
        // The reset-zoom listener below captures this local panel because the field of the same
        // name is assigned only after this method returns.
        final CustomChartPanel chartPanel = new CustomChartPanel(chart);
        JPopupMenu popupMenu = new JPopupMenu();
        chartPanel.setPopupMenu(popupMenu);

        JMenuItem resetZoomMenuItem = new JMenuItem(ReportViewConstants.RESET_ZOOM);
        resetZoomMenuItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                chartPanel.restoreAutoBounds();
            }
        });
        chartPanel.getPopupMenu().add(resetZoomMenuItem);

        JMenuItem saveImageMenuItem = ChartUtils.createSaveChartMenuItem(this.services, this, chart);
        chartPanel.getPopupMenu().add(saveImageMenuItem);

        chartPanel.setMinimumSize(new Dimension(200, 375));
        return chartPanel;

    }

    /**
     * Creates a dataset for the CPU/memory usage chart
     * 
     * @return the JFreeChart dataset
     */
    private TimeTableXYDataset createDataset(QosCpuMemoryTimeseriesData timeseriesData, boolean showCpu, boolean showMemory) {

        // Two passes: first one TimeSeries per selected metric, then all their items copied into a
        // TimeTableXYDataset keyed by each series' description (CPU_PATH or MEMORY_PATH).
        TimeSeriesCollection timeSeriesCollection = new TimeSeriesCollection();

        int index = 0;
        if (showCpu) {
            String identifier = CPU_PATH;
            TimeSeries timeSeries = new TimeSeries(identifier);
            timeSeries.setDescription(identifier);
            for (DataPointDto qosDto : timeseriesData.getData().getCpuDataset()) {
                // Each y must be a Number or the cast throws; it is narrowed to float here and
                // widened to double in the second pass.
                float yValue = ((Number) qosDto.getY()).floatValue();
                // addOrUpdate keys items by timestamp, so repeated x values keep only the last y;
                // for example points (1000, 42.5) then (1000, 43) leave one item of 43 at 1000 ms.
                timeSeries.addOrUpdate(new FixedMillisecond(qosDto.getX().longValue()), yValue);
            }
            timeSeriesCollection.addSeries(timeSeries);
        }
        if (showMemory) {
            String identifier = MEMORY_PATH;
            TimeSeries timeSeries = new TimeSeries(identifier);
            timeSeries.setDescription(identifier);
            for (DataPointDto qosDto : timeseriesData.getData().getMemoryDataset()) {
                float yValue = ((Number) qosDto.getY()).floatValue();
                timeSeries.addOrUpdate(new FixedMillisecond(qosDto.getX().longValue()), yValue);
            }
            timeSeriesCollection.addSeries(timeSeries);
        }

        TimeTableXYDataset dataset = new TimeTableXYDataset();

        List<TimeSeries> timeSeriesList = timeSeriesCollection.getSeries();
        for (TimeSeries t : timeSeriesList) {
            for (index = 0; index < t.getItemCount(); index++) {
                TimeSeriesDataItem dataItem = (TimeSeriesDataItem) t.getItems().get(index);
                double yValue = dataItem.getValue().doubleValue();
                // The description is the dataset's series key, so updateChart's legendColorsMap
                // lookup finds the right colour.
                dataset.add(t.getTimePeriod(index), yValue, t.getDescription());
            }
        }

        return dataset;

    }

    /**
     * Limits tick spacing on the y axis to powers of ten from 1 up to 1e18, so a 0 to 100 percent
     * range can only get ticks 1, 10 or 100 apart, never 20 or 25.
     */
    protected void setupRangeAxis(NumberAxis rangeAxis) {

        TickUnits standardUnits = new TickUnits();
        standardUnits.add(new CustomTickUnit(1.0));
        standardUnits.add(new CustomTickUnit(10.0));
        standardUnits.add(new CustomTickUnit(100.0));
        standardUnits.add(new CustomTickUnit(1000.0));
        standardUnits.add(new CustomTickUnit(10000.0));
        standardUnits.add(new CustomTickUnit(100000.0));
        standardUnits.add(new CustomTickUnit(1000000.0));
        standardUnits.add(new CustomTickUnit(10000000.0));
        standardUnits.add(new CustomTickUnit(100000000.0));
        standardUnits.add(new CustomTickUnit(1000000000.0));
        standardUnits.add(new CustomTickUnit(10000000000.0));
        standardUnits.add(new CustomTickUnit(100000000000.0));
        standardUnits.add(new CustomTickUnit(1000000000000.0));
        standardUnits.add(new CustomTickUnit(10000000000000.0));
        standardUnits.add(new CustomTickUnit(100000000000000.0));
        standardUnits.add(new CustomTickUnit(1000000000000000.0));
        standardUnits.add(new CustomTickUnit(10000000000000000.0));
        standardUnits.add(new CustomTickUnit(100000000000000000.0));
        standardUnits.add(new CustomTickUnit(1000000000000000000.0));
        rangeAxis.setStandardTickUnits(standardUnits);
    }

    class CustomTickUnit extends NumberTickUnit {// units used for y-axis

        public CustomTickUnit(double size) {
            super(size);
        }

        @Override
        public String valueToString(double value) {
            // Delegates unchanged, so labels use NumberTickUnit's own formatting.
            return super.valueToString(value);
        }
    }

    private class CustomTimeSeriesToolTipGenerator implements XYToolTipGenerator {

        public String generateToolTip(XYDataset dataset, int series, int item) {
            ValidationUtils.checkNull(dataset);
            Number value = dataset.getY(series, item);
            Number xValue = dataset.getX(series, item);
            // Tooltip reads "<series key>: (<formatted time>, <rounded y>)", with y rounded by
            // Math.round, so 42.6 shows as 43.
            return dataset.getSeriesKey(series) + ": (" + QosReportCpuMemoryDataPanel.this.chartFormatter.format(new Date(xValue
                    .longValue())) + ", " + Math.round(value.doubleValue()) + ")";

        }

    }

    public QosCpuMemoryTimeseriesData getDataSet() {
        return data;
    }

    class CustomTableCellRenderer extends DefaultTableCellRenderer {

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int col) {
            if (value instanceof Number) {
                // The number goes through its string form to a double, so any Number type is
                // handled alike.
                double n = Double.parseDouble(value.toString());

                // DecimalFormat politely won't show the pointless '0.0' for us in output strings
                DecimalFormat formatter = new DecimalFormat("#");
                formatter.setRoundingMode(RoundingMode.HALF_UP);
                // The pattern "#" with HALF_UP keeps no decimals: 42.5 becomes "43%" and 42.4
                // becomes "42%".
                String valueAsString = formatter.format(n) + "%";
                JLabel label = (JLabel) super.getTableCellRendererComponent(table, valueAsString, isSelected, hasFocus, row, col);
                label.setHorizontalAlignment(JLabel.RIGHT);
                return label;
            }
            // Values that are not numbers pass through to the default renderer unchanged.
            return super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, col);
        }

    }

    protected class CheckBoxCellEditor extends DefaultCellEditor implements ActionListener {

        private static final long serialVersionUID = 1L;
        /**
         * Row of the cell being edited, recorded in getTableCellEditorComponent and used by
         * actionPerformed when it writes back to the model.
         */
        private int row;
        private JCheckBox checkBox;

        public CheckBoxCellEditor(JCheckBox checkBox) {
            super(checkBox);
            this.checkBox = checkBox;
        }

        @Override
        public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int rowIndex, int vColIndex) {
            JCheckBox component = (JCheckBox) super.getTableCellEditorComponent(table, value, isSelected, rowIndex, vColIndex);
            // The cell value must be a non-null Boolean, or the cast or unboxing throws.
            component.setSelected(((Boolean) value).booleanValue());
            this.row = rowIndex;
            // check box appearance nudge
            component.setHorizontalAlignment(JCheckBox.CENTER);
            return component;
        }

        @Override
        public Object getCellEditorValue() {
            return super.getCellEditorValue();
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // The model is updated before its flags are read on the next line, so the chart
            // reflects the click just made. Without a row sorter the view row doubles as the model
            // row.
            tableModel.setValueAt(this.checkBox.isSelected(), this.row, 0);
            updateChart(tableModel.isCpuSelected(), tableModel.isMemSelected());
            // CheckBoxCellEditor is not a component, so invalidate and validate act on the
            // enclosing panel, which then lays out the new chart.
            invalidate();
            validate();
        }

    }
}
