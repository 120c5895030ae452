/*
 * An abstract Swing panel around a KavaChart Chart that plots time-based datasets for one device.
 * A subclass must build the chart in initChart and draw a given dataset list in updateChart. The
 * data path runs from updateDataSets, which keeps the full list in completeDatasetList, through
 * filterDatasets, which drops datasets the legend has switched off, to updateChart. Painting draws
 * the chart first, then translucent day lines labelled MM/dd, then red markers for the Error
 * dataset. Moving the mouse sets a tooltip from the chart's hit test. A right-click opens a popup
 * that is built on first use.
 */
package com.melritix.lanet.client.ui;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.charts.SDFChartUtility;
import com.melritix.lanet.client.ui.qos.clazz.LegendSelectionListener;
import com.melritix.lanet.client.ui.util.SDFScreenCaptureUtil;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.service.ClientPreferences;
import com.melritix.lanet.commons.ui.charts.ErrorDatum;
import com.melritix.lanet.commons.util.TimeServiceUtil;
import com.ve.kavachart.chart.Chart;
import com.ve.kavachart.chart.DataTransform;
import com.ve.kavachart.chart.Dataset;
import com.ve.kavachart.chart.Datum;
import com.ve.kavachart.chart.Gc;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class LiveActionChart extends JPanel implements LegendSelectionListener {

    private static final Logger LOGGER = LogManager.getLogger();

    private static final long ONE_DAY_IN_MILLIS = 24 * 60 * 60 * 1000L;
    /**
     * A blue with alpha 80 out of 255, so the day lines stay translucent over the plotted data.
     */
    private static final Color DAY_GRID_COLOR = new Color(20, 50, 255, 80);

    protected ClientServices clientServices;
    protected ClientPreferences preferences;
    protected Chart chart;
    protected DeviceSerial deviceSerial;
    protected int sampleCount;
    protected long pollInterval;
    protected DataTransform dataTransform;
    protected JPopupMenu popup;
    /**
     * The unfiltered datasets from the last updateDataSets call. Legend changes refilter from this
     * list, so hidden datasets can be shown again without new data.
     */
    protected List<Dataset> completeDatasetList;
    /**
     * Maps each dataset name to whether it is shown. A name missing from the map counts as shown
     * and is added as TRUE the first time filterDatasets sees it.
     */
    protected Map<String, Boolean> selectionMap;

    protected abstract void initChart();

    protected abstract String getNoDisplayListToolTip();

    protected void addChartContextMenus() {
    }

    public LiveActionChart(final DeviceSerial deviceSerial, final ClientServices clientServices) {
        // The poll interval comes from the general preference pollingInterval, and the sample
        // count defaults to 30.
        this(deviceSerial, clientServices.getClientPreferences().getGeneralLongPreference("pollingInterval"), 30, clientServices);
    }

    public LiveActionChart(final DeviceSerial deviceSerial, final long pollInterval, final ClientServices clientServices) {
        this(deviceSerial, pollInterval, 30, clientServices);
    }

    /**
     * The two collections are created before initChart runs, so a subclass can use them while
     * building the chart.
     */
    public LiveActionChart(final DeviceSerial deviceSerial, final long pollInterval, final int sampleCount, final ClientServices clientServices) {
        this.completeDatasetList = new ArrayList<>();
        this.selectionMap = new HashMap<>();
        ValidationUtils.checkNull(deviceSerial);
        ValidationUtils.checkNull(clientServices);
        this.clientServices = clientServices;
        this.preferences = this.clientServices.getClientPreferences();
        this.deviceSerial = deviceSerial;
        this.pollInterval = pollInterval;
        this.sampleCount = sampleCount;
        // MAX_DATASETS is a static field, so this assignment applies to every Chart in the
        // process, not only to this panel's chart.
        Chart.MAX_DATASETS = SDFChartUtility.MAX_DATASET;
        // initChart runs from this constructor, before any field initialisers of the subclass. It
        // must assign this.chart, because the next line builds the DataTransform from it.
        this.initChart();
        this.dataTransform = new DataTransform(this.chart);
        this.addMouseMotionListener(new MouseMotionAdapter() {
            @Override
            public void mouseMoved(final MouseEvent e) {
                LiveActionChart.this.doTooltip(e.getPoint());
            }
        });
        // Either a right-button release or a right-button click opens the context menu at the
        // pointer.
        this.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseReleased(final MouseEvent me) {
                if (SwingUtilities.isRightMouseButton(me)) {
                    LiveActionChart.this.showContextMenu(me.getX(), me.getY());
                }
            }

            @Override
            public void mouseClicked(final MouseEvent me) {
                if (SwingUtilities.isRightMouseButton(me)) {
                    LiveActionChart.this.showContextMenu(me.getX(), me.getY());
                }
            }
        });
    }

    public Chart getChart() {
        return this.chart;
    }

    protected void doTooltip(final Point p) {

        // When the chart has no display list yet, the subclass supplies a fixed tooltip instead.
        if (this.chart.getDisplayList() == null) {
            this.setToolTipText(this.getNoDisplayListToolTip());
            return;
        }

        final SimpleDateFormat df = (SimpleDateFormat) preferences.getGeneralPreference("dateFormat");
        final NumberFormat nf = NumberFormat.getInstance();
        // Values show at most two decimals with no forced zeros. For example, 3.14159 shows as
        // 3.14 and 5.0 shows as 5.
        nf.setMaximumFractionDigits(2);
        nf.setMinimumFractionDigits(0);
        String toolTipText = null;
        final Vector list = new Vector();
        // The hit test fills the vector with the display objects under the point. The loop walks
        // it from the end, skips entries that are not a Datum, and uses the first Datum it meets.
        // If the vector holds no Datum, the text stays null, which removes the tooltip.
        this.chart.getDisplayList().contains(p, list);
        int i = list.size();
        while (i > 0) {
            final Object object = list.elementAt(i - 1);
            if (!(object instanceof Datum)) {
                --i;
            } else {
                final Datum datum = (Datum) object;
                final Double d = datum.getX();
                if (datum instanceof ErrorDatum) {
                    final Point datumP = this.dataTransform.datumToPoint(datum);
                    // Within 4 pixels either side of the error point the text starts with Error
                    // at. For example, with the point at x=100, pointer positions from 97 to 103
                    // match. Further away, the datum's label is put in front.
                    if (p.x < datumP.x + 4 && p.x > datumP.x - 4) {
                        toolTipText = "Error at " + df.format(new Date(d.longValue())) + " - " + ((ErrorDatum) datum).getErrorMsg();
                    } else {
                        toolTipText = datum.getLabel() + " error at " + df.format(new Date(d.longValue())) + " - " + ((ErrorDatum) datum).getErrorMsg();
                    }
                } else {
                    toolTipText = datum.getLabel() + ": " + df.format(new Date(d.longValue())) + " " + nf.format(datum.getY());
                }
                break;
            }
        }
        this.setToolTipText(toolTipText);
    }

    private void showContextMenu(final int x, final int y) {
        // A disabled chart shows no menu. Otherwise the popup is built once and then reused.
        if (this.isEnabled()) {
            if (this.popup == null) {
                this.createPopup();
            }
            this.popup.show(this, x, y);
        }
    }

    public JPopupMenu getPopupMenu() {
        if (this.popup == null) {
            this.createPopup();
        }
        return this.popup;
    }

    private void createPopup() {
        this.popup = new JPopupMenu();
        // Subclass menu items are added before Save Image, so they appear above it.
        this.addChartContextMenus();
        this.popup.add(new AbstractAction("Save Image") {
            @Override
            public void actionPerformed(final ActionEvent ae) {
                SDFScreenCaptureUtil.saveImage(LiveActionChart.this);
            }
        });
    }

    public void clearDataSets() {
        this.completeDatasetList.clear();
        // The first dataset slot is cleared too, so updateXAxis finds no data and leaves the axis
        // alone until new data arrives.
        this.chart.getDatasets()[0] = null;
        this.chart.clearAllData();
        this.chart.getDisplayList().clear();
    }

    protected List<Dataset> filterDatasets() {
        final List<Dataset> filteredDatasetList = new ArrayList<>();
        for (final Dataset dataset : this.completeDatasetList) {
            final String name = dataset.getName();
            // An unknown name is stored as TRUE, so a dataset that appears for the first time is
            // visible by default.
            if (this.selectionMap.get(name) == null) {
                this.selectionMap.put(name, Boolean.TRUE);
            }
            if (this.selectionMap.get(name)) {
                filteredDatasetList.add(dataset);
            }
        }
        return filteredDatasetList;
    }

    /**
     * Changing the interval or the sample count re-fits the x-axis window to the current data
     * straight away.
     */
    public void setPollInterval(final long pollingInterval) {
        this.pollInterval = pollingInterval;
        this.updateXAxis();
    }

    public void setSampleCount(final int sampleCount) {
        this.sampleCount = sampleCount;
        this.updateXAxis();
    }

    /**
     * The axis bounds are set in epoch milliseconds. Nothing here repaints the chart.
     */
    public void setXAxisRange(final Date start, final Date end) {
        this.chart.getXAxis().setAxisStart(start.getTime());
        this.chart.getXAxis().setAxisEnd(end.getTime());
    }

    /**
     * The window ends at the last x value of the first dataset and spans pollInterval times
     * sampleCount. For example, with the last value at 1,000,000, an interval of 10,000 and 30
     * samples, the axis runs from 700,000 to 1,000,000. With no first dataset, or one that has no
     * values, the axis is left as it is.
     */
    private void updateXAxis() {
        final Dataset d = this.chart.getDatasets()[0];
        if (d != null && d.getXValues().length > 0) {
            final Double last = d.getXValues()[d.getXValues().length - 1];
            this.chart.getXAxis().setAxisStart(last - this.pollInterval * this.sampleCount);
            this.chart.getXAxis().setAxisEnd(last);
        }
    }

    @Override
    public void legendSelectionChanged(final Map<String, Boolean> legendSelectionMap) {
        // The local map is replaced by a copy of the legend's map. Any dataset whose name is
        // absent from it becomes visible again through filterDatasets.
        this.selectionMap.clear();
        for (final String key : legendSelectionMap.keySet()) {
            this.selectionMap.put(key, legendSelectionMap.get(key));
        }
        final List<Dataset> filteredDatasetList = this.filterDatasets();
        this.updateChart(filteredDatasetList);
    }

    /**
     * Rounds a positive value up to a round axis-friendly number with at least 0.2 of the leading
     * digit as headroom. For example, 347 is scaled to 3.47 with two divisions, becomes 3.67, is
     * ceiled to 4 and returns 400. Likewise 3.9 becomes 5, and anything below 1 returns 1.0. 10
     * itself is not divided and gives 11.
     */
    protected double getPrettyNumber(double d) {
        if (d < 1.0) {
            return 1.0;
        }
        int digits = 0;
        while (d > 10.0) {
            d /= 10.0;
            ++digits;
        }
        d += 0.2;
        d = Math.ceil(d);
        for (int i = 0; i < digits; ++i) {
            d *= 10.0;
        }
        return d;
    }

    /**
     * Even when filter is false, the full list is still stored, so a later legend change refilters
     * from it.
     */
    public void updateDataSets(final List<Dataset> datasets, final boolean filter) {
        this.completeDatasetList.clear();
        this.completeDatasetList.addAll(datasets);
        if (filter) {
            final List<Dataset> filteredDatasetList = this.filterDatasets();
            this.updateChart(filteredDatasetList);
        } else {
            this.updateChart(datasets);
        }
    }

    public void updateDataSets(final List<Dataset> datasets) {
        this.updateDataSets(datasets, true);
    }

    protected abstract void updateChart(final List<Dataset> p0);

    @Override
    public void update(final Graphics g) {
        this.paint(g);
    }

    @Override
    public void paint(final Graphics g) {
        // The order matters: grid lines and error markers are drawn after the chart so they sit on
        // top of it.
        this.chart.paint(this, g);
        this.drawDateGrid(g);
        drawErrorMarkers(g);
    }

    protected void drawErrorMarkers(final Graphics g) {
        // Only Error datums that have a non-empty label and an x value strictly inside the current
        // axis range get a marker.
        final Dataset dataset = this.chart.getDataset("Error");
        if (dataset != null) {
            for (int i = 0; i < dataset.getData().size(); ++i) {
                final Datum datum = dataset.getDataElementAt(i);
                if (datum.getLabel() != null && !datum.getLabel().isEmpty()) {
                    if (datum.getX() > this.chart.getXAxis().getAxisStart() && datum.getX() < this.chart.getXAxis().getAxisEnd()) {
                        final Point p = this.dataTransform.datumToPoint(datum);
                        // The marker sits 4 pixels past the plot edge given by the lower-left y
                        // fraction. A light grey line runs from it to the edge given by the
                        // upper-right y fraction, both scaled by the chart height.
                        p.y = (int) (this.chart.getHeight() * this.chart.getPlotarea().getLlY()) + 4;
                        final Point p1 = new Point(p.x, 0);
                        p1.y = (int) (this.chart.getHeight() * this.chart.getPlotarea().getUrY());
                        final Point[] points = {p};
                        this.drawMarker(datum, g, points, p1);
                    }
                }
            }
        }
    }

    /**
     * The marker is drawn with the datum's own Gc, after setting style 3, size 11 and a red fill,
     * then a 1-pixel grey line is drawn.
     */
    private void drawMarker(final Datum datum, final Graphics g, final Point[] points, final Point p1) {
        final Gc errorDatumGc = datum.getGc();
        errorDatumGc.setMarkerStyle(3);
        errorDatumGc.setMarkerSize(11);
        errorDatumGc.setFillColor(Color.RED);
        errorDatumGc.drawPolymarker(g, points);
        errorDatumGc.setLineWidth(1);
        errorDatumGc.setLineColor(new Color(210, 210, 210));
        errorDatumGc.drawLine(g, points[0], p1);
    }

    private void drawDateGrid(final Graphics g) {
        final int descent = g.getFontMetrics().getMaxDescent();
        final SimpleDateFormat df = new SimpleDateFormat("MM/dd");
        final Font smFont = (Font) this.preferences.getGeneralPreference("chartFontSm");
        final long chartStart = Double.valueOf(this.chart.getXAxis().getAxisStart()).longValue();
        final long chartEnd = Double.valueOf(this.chart.getXAxis().getAxisEnd()).longValue();
        // The first line falls on the midnight following chart start. One day is added before the
        // hour, minute, second and millisecond fields are zeroed.
        Calendar calendar = TimeServiceUtil.getCalendar(chartStart + 86400000L);
        calendar.setTimeInMillis(chartStart + 86400000L);
        calendar.set(11, 0);
        calendar.set(12, 0);
        calendar.set(13, 0);
        calendar.set(14, 0);
        long chartStartMidnight = calendar.getTimeInMillis();
        // Counts the whole days from that midnight to chart end, plus one. The step is days/10+1
        // days, which caps the grid at roughly ten lines. For example, 25 days gives a line every
        // 3 days. If the count is zero or negative, nothing is drawn.
        long days = (chartEnd - chartStartMidnight) / 86400000L + 1L;
        if (days > 0L) {
            long frequencyMillis = (days / 10L + 1L) * 86400000L;
            long time = chartStartMidnight;
            while (time < chartEnd) {
                final Datum zeroDatum = new Datum(time, 0.0, this.chart.getGlobals());
                final Point p = this.dataTransform.datumToPoint(zeroDatum);
                p.y = (int) (this.chart.getGlobals().getMaxY() * this.chart.getPlotarea().getLlY());
                final Point p1 = new Point(p.x, (int) (this.chart.getGlobals().getMaxY() * this.chart.getPlotarea().getUrY()) + descent);
                // Lines whose x falls outside the plot area's horizontal bounds are skipped, and
                // the loop continues to the next step.
                if (p.x >= (int) (this.chart.getGlobals().getMaxX() * this.chart.getPlotarea().getLlX())) {
                    if (p.x <= (int) (this.chart.getGlobals().getMaxX() * this.chart.getPlotarea().getUrX())) {
                        g.setColor(DAY_GRID_COLOR);
                        g.drawLine(p.x, p.y - 8, p1.x, p1.y - 2);
                        g.setColor(this.chart.getXAxis().getLabelColor());
                        g.setFont(smFont);
                        // The MM/dd label is drawn 4 pixels to the right of the line's top end, in
                        // the small chart font.
                        this.chart.getXAxis().getGridGc().drawString(g, p1.x + 4, p1.y, df.format(time));
                    }
                }
                time += frequencyMillis;
            }
        }
    }
}
