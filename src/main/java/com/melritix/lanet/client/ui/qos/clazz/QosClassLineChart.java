/*
 * Plots QoS class rates in Kbps against a date axis whose visible window spans pollInterval times
 * sampleCount milliseconds. initChart builds a line chart whose line subclass first draws the
 * lines and then paints a marker for each ErrorDatum inside that window. Each updateChart call
 * replaces every dataset, drops the empty ones and slides the window to end at the latest sample,
 * or at the current time when there is none. The chart, dataTransform, preferences,
 * clientServices, pollInterval and sampleCount fields are inherited from LiveActionChart.
 */
package com.melritix.lanet.client.ui.qos.clazz;

import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.LiveActionChart;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.ui.charts.ErrorDatum;
import com.melritix.lanet.commons.ui.preferences.Unit;
import com.ve.kavachart.chart.DataTransform;
import com.ve.kavachart.chart.Dataset;
import com.ve.kavachart.chart.DateAxis;
import com.ve.kavachart.chart.Datum;
import com.ve.kavachart.chart.DiscontinuousLine;
import com.ve.kavachart.chart.Line;
import com.ve.kavachart.chart.LineChart;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Point;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.List;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class QosClassLineChart extends LiveActionChart
{
    private static final Logger LOGGER = LogManager.getLogger();
    private Collection<String> path;

    public QosClassLineChart(DeviceSerial serial, Collection<String> path, long pollInterval, ClientServices clientServices)
    {
        super(serial, pollInterval, clientServices);
        this.path = path;
    }

    /**
     * Returns the path of the QoS class tree node shown by this chart.
     *
     * @return the path
     */
    public Collection<String> getPath()
    {
        return path;
    }

    @Override
    protected void initChart()
    {
        chart = new LineChart();
        Line line = new LineWithErrorMarker();
        line.setClip(true);
        ((LineChart) chart).setLine(line);
        // dataTransform is built over this chart and is what drawErrorMarker uses to turn error
        // datums into pixel positions.
        dataTransform = new DataTransform(chart);

        final Font smFont = (Font) preferences.getGeneralPreference("chartFontSm");
        final Font lgFont = (Font) preferences.getGeneralPreference("chartFontLg");
        final Color gridColor = (Color) preferences.getGeneralPreference("chartGridColor");

        SimpleDateFormat df = (SimpleDateFormat) preferences.getGeneralPreference("dateFormat");


        DateAxis timeAxis = new DateAxis();
        timeAxis.setSide(0);
        // With autoscaling off, the x range comes only from the explicit start and end set here
        // and in updateChart.
        timeAxis.setAutoScale(false);
        timeAxis.setScalingType(1);

        chart.setXAxis(timeAxis);
        chart.getXAxis().setSide(0);
        chart.getXAxis().setLabelFont(smFont);
        chart.getXAxis().getGridGc().setLineColor(gridColor);
        chart.getXAxis().setGridVis(true);
        // Initial window ends now; with pollInterval 60000 ms and sampleCount 30 it starts
        // 1,800,000 ms (30 minutes) earlier. The two time reads are separate calls, so the span
        // can differ slightly from the product.
        chart.getXAxis().setAxisEnd(clientServices.getTimeService().getCurrentTimeMillis());
        chart.getXAxis().setAxisStart(clientServices.getTimeService().getCurrentTimeMillis() - (pollInterval * sampleCount));

        chart.getYAxis().setSide(3);
        // The y axis is pinned at 0 and autoscales only its upper end to the data.
        chart.getYAxis().setAxisStart(0.0);
        chart.getYAxis().setAutoScale(true);
        chart.getYAxis().setTitleString(Unit.Kbps.toString());
        chart.getYAxis().setLabelFont(smFont);
        chart.getYAxis().setTitleRotated(true);
        chart.getYAxis().getGridGc().setLineColor(gridColor);
        chart.getYAxis().setGridVis(true);

        chart.getPlotarea().getGc().setFillColor(Color.WHITE);
        chart.setUseDisplayList(true);
    }

    @Override
    protected void updateChart(List<Dataset> newDataSets)
    {
        // Clearing both the display list and the data means only the datasets passed to this call
        // remain on the chart.
        this.chart.getDisplayList().clear();
        this.chart.clearAllData();

        int idx = 0;
        double xMax = 0;
        for(Dataset ds : newDataSets)
        {
            // Empty datasets are never added. xMax takes the x of each dataset's last datum, so it
            // is the latest time only if datums are stored in time order.
            if(ds.getData().size() > 0)
            {
                this.chart.addDataset(ds);
                Datum last = ds.getDataElementAt(ds.getData().size() - 1);
                xMax = Math.max(xMax, last.getX());
                idx++;
            }
        }
        //when all datasets are empty the x axis will not be scaled correctly.
        //if this is the case xMax will be 0.  Use getCurrentTimeMillis as a default.
        if(xMax == 0) {
            xMax = clientServices.getTimeService().getCurrentTimeMillis();
        }

        this.chart.getXAxis().setAxisEnd(xMax);
        // For example, xMax 1,000,000 with pollInterval 5000 and sampleCount 10 gives xMin
        // 950,000.
        double xMin = xMax - (this.pollInterval * this.sampleCount);
        this.chart.getXAxis().setAxisStart(xMin);
        repaint();
    }

    /**
     * This line will process the data set and mark any errors that are found along it.
     */
    class LineWithErrorMarker extends DiscontinuousLine
    {

        public LineWithErrorMarker()
        {
            super();
        }

        @Override
        public void draw(Graphics g)
        {
            try
            {
                // The lines are drawn before the markers so the markers paint on top. Any
                // exception is logged at INFO and swallowed, so a dataset with too few points just
                // skips markers for this paint.
                super.draw(g);

                for(int row = 0; row < chart.getDatasets().length; row++)
                {
                    // The datasets array can hold null slots, which are skipped.
                    if(chart.getDatasets()[row] != null)
                    {
                        drawErrorMarker(g, row);
                    }

                }
            }
            catch(ArrayIndexOutOfBoundsException arrayExp)
            {
                LOGGER.log(Level.INFO, "Not enough points to plot area. Wait for next poll");
            }
            catch(Exception exp)
            {
                LOGGER.log(Level.INFO, exp.getMessage());
            }
        }

        protected void drawErrorMarker(Graphics g, int rowNum)
        {
            Dataset ds = chart.getDatasets()[rowNum];
            if(ds == null)
            {
                return;
            }

            for(int i = 0; i < ds.getData().size(); i++)
            {
                if(ds.getData().get(i) != null && ds.getData().get(i) instanceof ErrorDatum)
                {
                    ErrorDatum eDatum = (ErrorDatum) ds.getData().get(i);
                    // The test is strict at the start and widened by 1 at the end, so an error
                    // exactly at axisStart is not drawn while one exactly at axisEnd is.
                    if(eDatum.getX() > chart.getXAxis().getAxisStart() && eDatum.getX() < chart.getXAxis().getAxisEnd() + 1)
                    {
                        Point p = dataTransform.datumToPoint(eDatum);
                        // Both y values are the chart height scaled by the plot area's lower-left
                        // and upper-right fractions, the first shifted 4 pixels, so the marker
                        // spans the plot area vertically at the datum's x.
                        p.y = (int) (chart.getHeight() * chart.getPlotarea().getLlY()) + 4;

                        // Second point at the top of the plot area for the error marker
                        Point p1 = new Point(p.x, 0);
                        p1.y = (int) (chart.getHeight() * chart.getPlotarea().getUrY());

                        Point[] pointArray = new Point[]{p};
                        eDatum.drawMarker(g, pointArray, p1);
                    }
                }
            }
        }
    }

    /**
     * Returns tooltip to be displayed when the chart displaylist is empty. This happens at initial startup where there is no data
     */
    @Override
    protected String getNoDisplayListToolTip()
    {
        return "";
    }
}
