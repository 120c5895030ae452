/*
 * Renders a time-based line chart of several named series for one device, using the chart,
 * preferences and services fields of SDFChart. New series arrive as a List of Dataset through
 * propertyChange or updateDataSets. The full list is kept and filtered by selectionMap, then
 * copied into the chart's dataset slots with per-name colors. After that, the time range is
 * updated and the component repainted. Tooltips come from hit-testing the chart's display list.
 */
package com.melritix.lanet.client.ui.charts;

import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.colors.LiveActionColorUtils;
import com.ve.kavachart.chart.Dataset;
import com.ve.kavachart.chart.DateAxis;
import com.ve.kavachart.chart.Datum;
import com.ve.kavachart.chart.DiscontinuousLine;
import com.ve.kavachart.chart.LineChart;

import java.awt.Color;
import java.awt.Font;
import java.awt.Point;
import java.beans.PropertyChangeEvent;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class MiscLineChart extends SDFChart {

    /**
     * Keeps every series from the last update, so the filter can be applied again without new
     * data.
     */
    private List<Dataset> completeDatasetList = new ArrayList<Dataset>();
    /**
     * Maps a series name to its visibility; a name with no entry counts as shown.
     */
    private Map<String, Boolean> selectionMap = new HashMap<String, Boolean>();

    public MiscLineChart(ClientServices services, DeviceSerial deviceSerial) {
        super(services, deviceSerial);
    }

    @Override
    protected void initChart() {
        super.initChart();

        // Replaces the chart set up by super.initChart with a LineChart, so the axis settings
        // below apply to this new instance.
        chart = new LineChart();

        Font smFont = (Font) preferences.getGeneralPreference("chartFontSm");
        Font lgFont = (Font) preferences.getGeneralPreference("chartFontLg");
        Color gridColor = (Color) preferences.getGeneralPreference("chartGridColor");
        SimpleDateFormat df = (SimpleDateFormat) preferences.getGeneralPreference("dateFormat");

        chart.getPlotarea().getGc().setFillColor(Color.WHITE);


        // The x axis is a DateAxis with auto scaling off, so its range does not follow the data
        // automatically; the y axis auto scales.
        DateAxis timeAxis = new DateAxis();
        timeAxis.setSide(0);
        timeAxis.setScalingType(1);
        chart.setXAxis(timeAxis);

        chart.getXAxis().setSide(0);
        chart.getXAxis().setAutoScale(false);
        chart.getXAxis().setLabelFont(smFont);

        chart.getXAxis().getGridGc().setLineColor(gridColor);
        chart.getXAxis().setGridVis(true);
        chart.getXAxis().setLabelFormat(df);

        chart.getYAxis().setSide(3);
        chart.getYAxis().setLabelFont(smFont);
        chart.getYAxis().setTitleRotated(true);
        chart.getYAxis().getGridGc().setLineColor(gridColor);
        chart.getYAxis().setGridVis(true);
        chart.getYAxis().setAutoScale(true);

        DiscontinuousLine line = new DiscontinuousLine();
        line.setClip(true);
        ((LineChart) chart).setLine(line);

        // doTooltip hit-tests against this display list, and propertyChange clears it.
        chart.setUseDisplayList(true);
    }

    @Override
    protected void doTooltip(Point p) {
        SimpleDateFormat df = (SimpleDateFormat) preferences.getGeneralPreference("dateFormat");
        NumberFormat nf = NumberFormat.getInstance();
        nf.setMaximumFractionDigits(2);
        nf.setMinimumFractionDigits(0);
        String toolTipText = null;
        Vector list = new Vector();
        chart.getDisplayList().contains(p, list);
        // Walks the hits from the last one back to the first and uses the first Datum met, so
        // later-added items win. The x value is milliseconds formatted as a date, and the y value
        // has up to two decimals, followed by the y axis title. With no Datum under the point, the
        // text stays null.
        for (int i = list.size(); i > 0; i--) {
            Object object = list.elementAt(i - 1);
            if (object instanceof Datum) {
                Datum datum = (Datum) object;
                Double d = datum.getX();
                toolTipText = datum.getLabel() + ": " + df.format(new Date(d.longValue())) + " " + nf.format(datum.getY()) + " " + chart.getYAxis().getTitleString();
                break;
            }
        }
        setToolTipText(toolTipText);
    }

    @Override
    protected void addChartContextMenus() {
    }

    public List<Dataset> filterDatasets() {
        List<Dataset> filteredDatasetList = new ArrayList<Dataset>();
        for (Dataset dataset : this.completeDatasetList) {
            // A missing map entry and a true entry both keep the dataset; only an explicit false
            // hides it.
            if (selectionMap.get(dataset.getName()) == null || selectionMap.get(dataset.getName()) == true) {
                filteredDatasetList.add(dataset);
            }
        }
        // When every series is hidden, a one-point, zero-valued dataset with an empty name is
        // added, filled by copyEmptyData from the first series' data. With no series at all, the
        // result stays empty.
        if (filteredDatasetList.size() == 0 && completeDatasetList.size() > 0) {
            double[] data = new double[1];
            data[0] = 0;
            Dataset emptySet = new Dataset("", data, 0, null);
            SDFChartUtility.copyEmptyData(chart, completeDatasetList.get(0).getData(), emptySet.getData());
            filteredDatasetList.add(emptySet);
        }
        return filteredDatasetList;
    }

    @Override
    public void propertyChange(PropertyChangeEvent event) {
        // Clearing the display list first drops the old series' hit areas, so tooltips do not
        // report stale points.
        this.chart.getDisplayList().clear();

        // The event's new value must be a List of Dataset; anything else fails the cast.
        List<Dataset> datasets = (List<Dataset>) event.getNewValue();
        updateDataSets(datasets);
    }

    public void updateDataSets(List<Dataset> datasets) {
        this.completeDatasetList.clear();
        this.completeDatasetList.addAll(datasets);
        List<Dataset> filteredDatasetList = filterDatasets();

        // The slots are filled before updateChartTimeRange runs and before the repaint.
        updateChart(filteredDatasetList);
        updateChartTimeRange();
        this.repaint();
    }

    private void updateChart(List<Dataset> datasets) {
        // Every one of the chart's dataset slots is cleared, and slot i below the filtered count
        // gets a fresh Dataset with index i. With five slots and three series, slots 0 to 2 are
        // filled and slots 3 and 4 stay null. Series beyond the slot count are dropped.
        for (int i = 0; i < this.chart.getDatasets().length; i++) {
            this.chart.getDatasets()[i] = null;
            if (i < datasets.size()) {
                this.chart.getDatasets()[i] = new Dataset(null, new double[0], i, this.chart.getGlobals());
                String name = datasets.get(i).getName();
                this.chart.getDatasets()[i].setName(name);
                // The color is looked up from the colors service by series name, not by slot
                // index.
                Color color = LiveActionColorUtils.getColor(services.getCSPColorsService(), name);
                int lineStyle = -1;
                this.chart.getDatasets()[i].getGc().setLineColor(color);
                this.chart.getDatasets()[i].getGc().setLineStyle(lineStyle);
                this.chart.getDatasets()[i].getGc().setLineWidth(2);
                // Only the data goes through copyData; the name and styling are set here on the
                // new slot dataset.
                SDFChartUtility.copyData(this.chart, datasets.get(i).getData(), this.chart.getDatasets()[i].getData());
            }
        }
    }
}
