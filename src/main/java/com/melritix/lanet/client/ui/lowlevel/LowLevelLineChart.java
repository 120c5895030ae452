/*
 * Draws time-series line charts for one device. Datasets arrive through propertyChange or
 * updateDataSets and are kept whole in a master list. That list is filtered by the legend
 * selection and copied in reverse order into the chart library's fixed dataset slots, with line
 * colors looked up by name. setTimeRange fixes the x-axis range, picks the label format and hands
 * the ranges to a lazily built zoomer, whose reset is offered in the context menu. Painting
 * happens only once the first slot holds data, and each paint overlays faint midnight markers with
 * MM/dd labels.
 */
package com.melritix.lanet.client.ui.lowlevel;

import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.charts.ChartZoomer;
import com.melritix.lanet.client.ui.charts.SDFChart;
import com.melritix.lanet.client.ui.charts.SDFChartUtility;
import com.melritix.lanet.client.ui.ipsla.device.LegendSelectionListener;
import com.melritix.lanet.client.ui.util.SDFGUIHelper;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.colors.LiveActionColorUtils;
import com.melritix.lanet.commons.ui.charts.ErrorDatum;
import com.melritix.lanet.commons.ui.charts.SDFDataset;
import com.melritix.lanet.commons.util.TimeServiceUtil;
import com.ve.kavachart.chart.DataTransform;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.JDialog;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LowLevelLineChart extends SDFChart implements LegendSelectionListener {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Milliseconds in 24 hours (86,400,000), used both to find the first midnight and to step and
     * count days in the midnight grid.
     */
    private static final long ONE_DAY_IN_MILLIS = 1000l * 60l * 60l * 24l;

    /**
     * Blue with alpha 80 of 255, so the midnight lines stay faint over the plotted data.
     */
    private static final Color DAY_GRID_COLOR = new Color(20, 50, 255, 80);

    private float peakValue = 0;
    private DataTransform dataTransform;
    private ChartZoomer zoomer = null;
    /**
     * Zoom reset target in the order x start, x end, y start, y end; updateZoom rebuilds it on
     * each time-range change.
     */
    private double[] defaultState;

    /**
     * Every dataset from the latest update, unfiltered; filterDatasets derives the visible subset
     * from it, so legend toggles can bring hidden series back without new data.
     */
    private List<SDFDataset> completeDatasetList = new ArrayList<SDFDataset>();
    /**
     * Legend visibility by dataset ID, replaced wholesale on each legend change; an ID absent from
     * the map counts as visible.
     */
    private Map<String, Boolean> selectionMap = new HashMap<String, Boolean>();

    public LowLevelLineChart(ClientServices services, DeviceSerial deviceSerial) {
        super(services, deviceSerial);
        this.dataTransform = new DataTransform(chart);
    }

    /**
     * Makes the chart a line chart whose x-axis is a date axis with eight labels, ticks and grid
     * lines. X autoscaling is off, so only setTimeRange moves that axis, and the y-axis starts at
     * zero.
     */
    protected void initChart() {
        super.initChart();
        chart.MAX_DATASETS = SDFChartUtility.MAX_DATASET;
        chart = new com.ve.kavachart.chart.LineChart();

        Font smFont = (Font) preferences.getGeneralPreference("chartFontSm");
        Font lgFont = (Font) preferences.getGeneralPreference("chartFontLg");
        Color gridColor = (Color) preferences.getGeneralPreference("chartGridColor");
        SimpleDateFormat df = (SimpleDateFormat) preferences.getGeneralPreference("dateFormat");

        chart.getBackground().setTitleFont(lgFont);
        chart.getBackground().setTitleX(chart.getPlotarea().getLlX());
        chart.getBackground().setTitleY(chart.getPlotarea().getUrY() + .05);
        chart.getPlotarea().getGc().setFillColor(Color.WHITE);
        com.ve.kavachart.chart.DateAxis timeAxis = new com.ve.kavachart.chart.DateAxis();

        timeAxis.setSide(0);
        timeAxis.setScalingType(1);
        timeAxis.setNumLabels(8);
        timeAxis.setNumMajTicks(8);
        timeAxis.setNumGrids(8);
        timeAxis.setScalingType(1);

        chart.setXAxis(timeAxis);
        chart.getXAxis().setAutoScale(false);
        chart.getXAxis().setLabelFont(smFont);
        chart.getXAxis().setLabelFormat(df);
        chart.getXAxis().getGridGc().setLineColor(gridColor);
        chart.getXAxis().setGridVis(true);

        chart.getYAxis().setSide(3);
        chart.getYAxis().setTitleRotated(true);
        chart.getYAxis().setLabelFont(smFont);
        chart.getYAxis().getGridGc().setLineColor(gridColor);
        chart.getYAxis().setGridVis(true);
        chart.getYAxis().setAxisStart(0.0);

        // The display list records drawn items so doTooltip can hit-test the mouse point against
        // them.
        chart.setUseDisplayList(true);
    }

    /**
     * Walks the items under the point from last to first. The first error datum shows its message,
     * or the first dataset shows its name, and the method returns. Other items clear the tooltip,
     * but the search goes on, and if nothing is under the point the tooltip is left as it was.
     */
    protected void doTooltip(Point p) {
        Vector list = new Vector();
        chart.getDisplayList().contains(p, list);
        for (int i = list.size(); i > 0; i--) {
            Object object = list.elementAt(i - 1);
            if (object instanceof ErrorDatum) {
                ErrorDatum datum = (ErrorDatum) object;
                String s = datum.getErrorMsg();
                setToolTipText(s);
                return;
            } else if (object instanceof com.ve.kavachart.chart.Dataset) {
                com.ve.kavachart.chart.Dataset dataset = (com.ve.kavachart.chart.Dataset) object;
                String s = dataset.getName();
                setToolTipText(s);
                return;
            } else {
                setToolTipText(null);
            }
        }
    }

    /**
     * Reset Zoom is added only if setTimeRange has already built the zoomer by the time the menu
     * is filled; Set max Y value is always added.
     */
    protected void addChartContextMenus() {
        if (zoomer != null) {
            popup.add(new AbstractAction("Reset Zoom") {
                public void actionPerformed(ActionEvent ae) {
                    LOGGER.info("blah");
                    zoomer.resetChart();
                    repaint();
                }
            });
        }

        popup.add(new AbstractAction("Set max Y value") {
            public void actionPerformed(ActionEvent ae) {
                JDialog dlg = new JDialog();
                dlg.setModal(true);
                dlg.setTitle("Set max Y value");
                LowSetMaxYPanel panel = new LowSetMaxYPanel(dlg);
                panel.setValue(chart.getYAxis().getAxisEnd());
                dlg.setContentPane(panel);
                dlg.pack();
                SDFGUIHelper.centerWindow(dlg);
                // The dialog is modal, so this call blocks until the panel hides it through OK or
                // Cancel, and only then is the result read.
                dlg.setVisible(true);

                // did they press Ok?
                if (panel.getOk()) {
                    // they pressed Ok so update
                    chart.getYAxis().setAutoScale(false);
                    // Together with the autoscale switch-off above, this pins the top of the
                    // y-axis at the entered value until it is changed again.
                    chart.getYAxis().setAxisEnd(panel.getValue());
                    repaint();
                }
            }
        });

    }

    /**
     * Draws nothing until slot 0 holds a dataset with a first element; the midnight grid is drawn
     * after the chart so it lies on top.
     */
    public void paint(Graphics g) {
        if (chart.getDatasets()[0] != null && chart.getDatasets()[0].getDataElementAt(0) != null) {
            super.paint(g);
            drawDayGrid(g);
        }
    }

    /**
     * Marks midnights inside the x range with a vertical line and an MM/dd label. Adding one day
     * to the start before truncating gives the first midnight after it: a start of 10:00 on day 1
     * gives 00:00 on day 2, and a start exactly at midnight skips to the next one.
     */
    private void drawDayGrid(Graphics g) {
        Font smFont = (Font) preferences.getGeneralPreference("chartFontSm");
        int descent = g.getFontMetrics().getMaxDescent();
        SimpleDateFormat df = new SimpleDateFormat("MM/dd");
        com.ve.kavachart.chart.DataTransform dataTransform = new com.ve.kavachart.chart.DataTransform(chart);

        long chartStart = Double.valueOf(chart.getXAxis().getAxisStart()).longValue();
        long chartEnd = Double.valueOf(chart.getXAxis().getAxisEnd()).longValue();

        // first midnight after the chart start
        Calendar calendar = TimeServiceUtil.getCalendar(chartStart + ONE_DAY_IN_MILLIS);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        long chartStartMidnight = calendar.getTimeInMillis();
        // Counts days from the first midnight to the end, plus one; if the end comes before that
        // midnight, the loop below runs zero times.
        long days = (chartEnd - chartStartMidnight) / ONE_DAY_IN_MILLIS + 1;
        if (days > 0) {
            // Spacing grows by one day per ten days shown: 9 days gives a line every midnight,
            // while 25 days gives 25/10+1 = 3, so every third midnight.
            long frequencyMillis = ((days / 10l) + 1) * ONE_DAY_IN_MILLIS;

            for (long time = chartStartMidnight; time < chartEnd; time += frequencyMillis) {
                com.ve.kavachart.chart.Datum zeroDatum = new com.ve.kavachart.chart.Datum(time, 0.0,
                        chart.getGlobals());
                Point p = dataTransform.datumToPoint(zeroDatum);
                // Only the x pixel comes from the transform; y is pinned to the plot-area bottom
                // fraction, scaled by the globals' maximum Y.
                p.y = (int) (chart.getGlobals().getMaxY() * chart.getPlotarea().getLlY());

                Point p1 = new Point(p.x, ((int) (chart.getGlobals().getMaxY() * chart.getPlotarea().getUrY()))
                        + descent);
                // Markers whose pixel x falls outside the plot area's left and right edges are
                // skipped.
                if (p.x >= (int) (chart.getGlobals().getMaxX() * chart.getPlotarea().getLlX())
                        && p.x <= (int) (chart.getGlobals().getMaxX() * chart.getPlotarea().getUrX())) {
                    g.setColor(DAY_GRID_COLOR);
                    // The line runs from 8 pixels above the bottom edge to 2 pixels above the
                    // label baseline, and the label starts 4 pixels to its right.
                    g.drawLine(p.x, p.y - 8, p1.x, p1.y - 2);
                    g.setColor(chart.getXAxis().getLabelColor());
                    g.setFont(smFont);
                    chart.getXAxis().getGridGc().drawString(g, p1.x + 4, p1.y, df.format(time));
                }
            }
        }
    }

    /**
     * Replaces the whole selection with the listener's map, then refilters the stored datasets and
     * rebuilds the chart slots.
     */
    public void legendSelectionChanged(Map<String, Boolean> legendSelectionMap) {
        selectionMap.clear();
        selectionMap.putAll(legendSelectionMap);
        List<SDFDataset> filteredDatasetList = filterDatasets();
        updateChart(filteredDatasetList);
        repaint();
    }

    /**
     * Keeps datasets whose ID is unset or true in selectionMap, in their stored order. When every
     * one is hidden, the result is a single unnamed placeholder whose data
     * SDFChartUtility.copyEmptyData fills from the first dataset. With no datasets at all, the
     * result is empty.
     */
    public List<SDFDataset> filterDatasets() {
        List<SDFDataset> filteredDatasetList = new ArrayList<SDFDataset>();

        for (SDFDataset dataset : completeDatasetList) {
            if (selectionMap.get(dataset.getID()) == null || selectionMap.get(dataset.getID()) == true) {
                filteredDatasetList.add(dataset);
            }
        }

        // if there is data set data but we have filtered it all out
        // draw a 'zero' data
        if (filteredDatasetList.size() == 0 && completeDatasetList.size() > 0) {
            double[] data = { 0.0, 0.0 };
            SDFDataset emptySet = new SDFDataset("", data, 0, null, "");
            SDFChartUtility.copyEmptyData(chart, completeDatasetList.get(0).getData(), emptySet.getData());
            filteredDatasetList.add(emptySet);
        }

        return filteredDatasetList;
    }

    public void propertyChange(PropertyChangeEvent event) {
        // Expects the event's new value to be a List of SDFDataset; the cast does not check the
        // element type.
        List<SDFDataset> datasets = (List<SDFDataset>) event.getNewValue();
        updateDataSets(datasets);
    }

    /**
     * Replaces the master list, so datasets from the previous call are dropped, then applies the
     * current legend selection before repainting.
     */
    public void updateDataSets(List<SDFDataset> datasets) {
        completeDatasetList.clear();
        completeDatasetList.addAll(datasets);
        List<SDFDataset> filteredDatasetList = filterDatasets();
        updateChart(filteredDatasetList);
        repaint();
    }

    /**
     * Empties the master list and the chart data, but does not repaint or touch the legend
     * selection.
     */
    public void clearDataSets() {
        completeDatasetList.clear();
        chart.clearAllData();
    }

    /**
     * Reverses the list in place, so the last dataset lands in slot 0. Every slot is cleared.
     * Slots below the list size get a fresh dataset with the name, copied data and a color looked
     * up by name, and datasets beyond the slot count are left out.
     */
    private void updateChart(List<SDFDataset> datasets) {
        Collections.reverse(datasets);

        for (int i = 0; i < chart.getDatasets().length; i++) {
            // clear the old dataset
            chart.getDatasets()[i] = null;

            if (i < datasets.size()) {
                chart.getDatasets()[i] = new com.ve.kavachart.chart.Dataset(null, new double[0], i, chart.getGlobals());

                // add the data to the chart
                String name = datasets.get(i).getName();
                chart.getDatasets()[i].setName(name);
                SDFChartUtility.copyData(chart, datasets.get(i).getData(), chart.getDatasets()[i].getData());

                Color color = LiveActionColorUtils.getColor(services.getCSPColorsService(), name);
                chart.getDatasets()[i].setName(name);
                chart.getDatasets()[i].getGc().setLineColor(color);
            }
        }
    }

    /**
     * Builds the zoomer on first use and gives it the current axis ranges as its reset state.
     * Spans over five minutes (300,000 ms) get an hh:mm a label format, so a one-hour range of
     * 3,600,000 ms uses it; shorter spans keep the date format preference.
     */
    private void updateZoom() {
        if (zoomer == null) {
            zoomer = new ChartZoomer(this, chart, true);
        }

        defaultState = new double[] { startTime, endTime, chart.getYAxis().getAxisStart(), chart.getYAxis().getAxisEnd() };
        SimpleDateFormat formatter = (SimpleDateFormat) preferences.getGeneralPreference("dateFormat");
        if ((endTime - startTime) > (1000.0 * 60.0 * 5.0))
            formatter = new SimpleDateFormat("hh:mm a");
        chart.getXAxis().setLabelFormat(formatter);
        zoomer.setDefaultState(defaultState);
    }

    /**
     * Stores the range in the inherited start and end fields and applies it to the x-axis before
     * updateZoom, which reads those fields and the current y-axis ends.
     */
    protected void setTimeRange(double startTime, double endTime) {
        this.startTime = startTime;
        this.endTime = endTime;

        chart.getXAxis().setAxisStart(startTime);
        chart.getXAxis().setAxisEnd(endTime);
        updateZoom();
        repaint();
    }
}
