/*
 * Builds a fixed stacked-area chart from three hard-coded series and shows it inside a collapsible
 * gadget pane. The constructor asks createDataset for the data, hands it to JFreeChart's stacked
 * XY area factory and adds the resulting ChartPanel to the content pane. createDataset passes the
 * raw points through Interpolator and wraps each interpolated series as a TimeSeries. It then
 * copies every item into a TimeTableXYDataset, the table-shaped dataset the stacked chart factory
 * takes. No field keeps chart or data state after construction.
 */
package com.melritix.lanet.client.ui.dashboard.jide.gadgets;

import com.jidesoft.dashboard.Gadget;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.commons.core.chart.utils.Interpolator;
import com.melritix.lanet.commons.remote.dto.DataPointDto;

import java.util.ArrayList;
import java.util.List;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.data.time.FixedMillisecond;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesCollection;
import org.jfree.data.time.TimeSeriesDataItem;
import org.jfree.data.time.TimeTableXYDataset;

public class TestPaneGadget extends CollapsiblePaneGadget {

    private static final long serialVersionUID = 1L;

    public TestPaneGadget(final Gadget gadget, final ClientServices services) {
        // The superclass is set up before the chart is built; createDataset reads no instance
        // state, so calling it from the constructor relies on nothing else being initialised.
        super(gadget, services);

        // Create chart
        JFreeChart chart = ChartFactory.createStackedXYAreaChart(
            "Test Chart",  // chart title
            "Date",                  // domain axis label
            "Mbps",                     // range axis label
            createDataset(),       // data
            PlotOrientation.VERTICAL,    // orientation
            true,                        // include legend
            false,
            false
        );

        ChartPanel chartPanel = new ChartPanel(chart);
        getContentPane().add(chartPanel);
    }

    private TimeTableXYDataset createDataset() {
        TimeSeriesCollection timeSeriesCollection = new TimeSeriesCollection();

        // X values are later read as epoch milliseconds. Series 1 and 3 share the same seven x
        // positions, while series 2 is shifted by 50,000,000 ms, for example 1150000000 against
        // 1100000000 and 1200000000, so the three series do not line up on their own.
        List<DataPointDto<Number, Number>> series1Points = new ArrayList<DataPointDto<Number, Number>>();
        series1Points.add(new DataPointDto<Number, Number>(1000000000L, 500));
        series1Points.add(new DataPointDto<Number, Number>(1100000000L, 600));
        series1Points.add(new DataPointDto<Number, Number>(1200000000L, 0));
        series1Points.add(new DataPointDto<Number, Number>(1400000000L, 0));
        series1Points.add(new DataPointDto<Number, Number>(1600000000L, 0));
        series1Points.add(new DataPointDto<Number, Number>(1700000000L, 600));
        series1Points.add(new DataPointDto<Number, Number>(1800000000L, 500));

        List<DataPointDto<Number, Number>> series2Points = new ArrayList<DataPointDto<Number, Number>>();
        series2Points.add(new DataPointDto<Number, Number>(1150000000L, 1000));
        series2Points.add(new DataPointDto<Number, Number>(1250000000L, 1500));
        series2Points.add(new DataPointDto<Number, Number>(1350000000L, 0));
        series2Points.add(new DataPointDto<Number, Number>(1450000000L, 0));
        series2Points.add(new DataPointDto<Number, Number>(1550000000L, 0));
        series2Points.add(new DataPointDto<Number, Number>(1650000000L, 1250));
        series2Points.add(new DataPointDto<Number, Number>(1750000000L, 1500));

        List<DataPointDto<Number, Number>> series3Points = new ArrayList<DataPointDto<Number, Number>>();
        series3Points.add(new DataPointDto<Number, Number>(1000000000L, 100));
        series3Points.add(new DataPointDto<Number, Number>(1100000000L, 250));
        series3Points.add(new DataPointDto<Number, Number>(1200000000L, 0));
        series3Points.add(new DataPointDto<Number, Number>(1400000000L, 0));
        series3Points.add(new DataPointDto<Number, Number>(1600000000L, 0));
        series3Points.add(new DataPointDto<Number, Number>(1700000000L, 250));
        series3Points.add(new DataPointDto<Number, Number>(1800000000L, 100));

        // All three lists go into one collection so the Interpolator calls below see every series,
        // not only the one being converted.
        List<List<DataPointDto<Number, Number>>> allSeries = new ArrayList<List<DataPointDto<Number, Number>>>();
        allSeries.add(series1Points);
        allSeries.add(series2Points);
        allSeries.add(series3Points);

        // Add missing datapoints to each series to be interpolated later
        Interpolator.addMissingDataPoints(allSeries);

        // Get the interpolated series based on series1Points
        List<DataPointDto<Number, Number>> interpolatedSeries1Points = Interpolator.interpolate(series1Points, allSeries);
        TimeSeries timeSeries1 = new TimeSeries("Series 1");
        timeSeries1.setDescription("Series 1");
        for (DataPointDto<Number, Number> point : interpolatedSeries1Points) {
            // Each point's x becomes a FixedMillisecond period; TimeSeries rejects a second value
            // for a period it already holds, so an interpolated list must not repeat an x value.
            timeSeries1.add(new FixedMillisecond(point.getX().longValue()), point.getY());
        }
        timeSeriesCollection.addSeries(timeSeries1);

        // Get the interpolated series based on series2Points
        List<DataPointDto<Number, Number>> interpolatedSeries2Points = Interpolator.interpolate(series2Points, allSeries);
        TimeSeries timeSeries2 = new TimeSeries("Series 2");
        timeSeries2.setDescription("Series 2");
        for (DataPointDto<Number, Number> point : interpolatedSeries2Points) {
            timeSeries2.add(new FixedMillisecond(point.getX().longValue()), point.getY());
        }
        timeSeriesCollection.addSeries(timeSeries2);

        // Get the interpolated series based on series3Points
        List<DataPointDto<Number, Number>> interpolatedSeries3Points = Interpolator.interpolate(series3Points, allSeries);
        TimeSeries timeSeries3 = new TimeSeries("Series 3");
        timeSeries3.setDescription("Series 3");
        for (DataPointDto<Number, Number> point : interpolatedSeries3Points) {
            timeSeries3.add(new FixedMillisecond(point.getX().longValue()), point.getY());
        }
        timeSeriesCollection.addSeries(timeSeries3);

        // A stacked XY area chart needs a table dataset in which every series is indexed by the
        // same x values; TimeTableXYDataset stores one value per period and series key.
        TimeTableXYDataset timeTableXYDataset = new TimeTableXYDataset();

        List<TimeSeries> allTimeSeries = timeSeriesCollection.getSeries();
        // Copies each series item by item, using its description as the series key, so Series 1,
        // Series 2 and Series 3 become the stacked layers in the order they were added.
        for (TimeSeries timeSerie : allTimeSeries) {
            for (int i = 0; i < timeSerie.getItemCount(); ++i) {
                // The item list comes back untyped, hence the cast; the period is read through
                // getTimePeriod(i) rather than from the item.
                TimeSeriesDataItem timeSeriesDataItem = (TimeSeriesDataItem) timeSerie.getItems().get(i);
                timeTableXYDataset.add(timeSerie.getTimePeriod(i), timeSeriesDataItem.getValue().doubleValue(), timeSerie.getDescription());
            }
        }
        // Only this table dataset leaves the method; the TimeSeriesCollection served just as an
        // intermediate holder.
        return timeTableXYDataset;
    }
}
