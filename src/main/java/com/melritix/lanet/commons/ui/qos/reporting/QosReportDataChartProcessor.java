/*
 * Builds JFreeChart time charts for QoS reports from collections of QosDatasetDto, and gathers
 * those collections from historical chart DTOs for device and time comparisons. The three-argument
 * constructor picks a chart type, chart map and dataset list by data type and interface direction,
 * and createChart draws them as a stacked area with the interface total as a dashed line on top.
 * Each dataset builder turns every leaf dataset's points into one time series keyed by its path,
 * drops repeated timestamps and sets the shared isAtLeastTwoKB flag. That flag chooses both the
 * value scaling and the unit label, so a builder must run before QosChartUtils.getChartUnits reads
 * it, which each chart method does in that order. The comparison gatherers set the chartType
 * field, which createComparisonTimeTableXYDataset later reads to decide whether to interpolate.
 */
package com.melritix.lanet.commons.ui.qos.reporting;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.chart.utils.Interpolator;
import com.melritix.lanet.commons.core.qos.report.ComparisonReportParams;
import com.melritix.lanet.commons.core.qos.report.QosReportingUtils;
import com.melritix.lanet.commons.domain.device.InterfaceDirection;
import com.melritix.lanet.commons.remote.dto.DataPointDto;
import com.melritix.lanet.commons.remote.dto.qos.QosChartDto;
import com.melritix.lanet.commons.remote.dto.qos.QosChartType;
import com.melritix.lanet.commons.remote.dto.qos.QosDataType;
import com.melritix.lanet.commons.remote.dto.qos.QosDatasetDto;
import com.melritix.lanet.commons.remote.dto.qos.historical.QosHistoricalChartDto;
import com.melritix.lanet.commons.ui.dashboard.jide.gadgets.qos.QosChartUtils;
import com.melritix.lanet.commons.ui.netflow.reporting.PdfUtils;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.AxisLocation;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.NumberTickUnit;
import org.jfree.chart.axis.TickUnits;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.data.Range;
import org.jfree.data.time.FixedMillisecond;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesCollection;
import org.jfree.data.time.TimeSeriesDataItem;
import org.jfree.data.time.TimeTableXYDataset;
import org.jfree.ui.RectangleEdge;

/**
 * Instances hold mutable state (chart, chartType, chartMap, isAtLeastTwoKB) that successive calls
 * overwrite, so one instance should serve one chart-building sequence at a time.
 */
public class QosReportDataChartProcessor {

	/**
	 * A point counts toward the flag only when strictly above this value: 2.5 sets isAtLeastTwoKB,
	 * while 2.0 and 1.5 do not.
	 */
	private final static float BYTE_KB_THRESHOLD = 2.0f;
	/**
	 * Null unless the three-argument constructor ran; createChart(Collection, ...) reads its start
	 * and end times, so that method needs such an instance.
	 */
	private final QosHistoricalChartDto qosHistoricalChartDto;
	/**
	 * Overwritten by every chart-building method; each one returns the chart it has just stored
	 * here.
	 */
	private JFreeChart chart;
	private QosDataType qosDataType;
	/**
	 * The datasets the constructor found for the selected chart type.
	 */
	private Collection<QosDatasetDto> dataSet;
	/**
	 * Set by the constructor and by createIfBWComparisonTimeDataset; createChart looks up
	 * chartType in it to fetch the interface total it overlays.
	 */
	private Map<QosChartType, QosChartDto> chartMap;
	/**
	 * Set by the constructor and by each comparison gatherer; createComparisonTimeTableXYDataset
	 * switches on it, so it must be set before that call.
	 */
	private QosChartType chartType;
	/**
	 * Reset to false at the start of each dataset builder and of both device gatherers, then set
	 * once any leaf point exceeds BYTE_KB_THRESHOLD. While it stays false every plotted value is
	 * multiplied by 1000, and getChartUnits receives it to choose the axis label.
	 */
	private boolean isAtLeastTwoKB;
	private SimpleDateFormat chartFormatter;
	private InterfaceDirection direction;
	
	/**
	 * Leaves every field unset, including qosDataType; only the methods that take their datasets
	 * and time ranges as arguments fit this instance.
	 */
	public QosReportDataChartProcessor() {
		qosHistoricalChartDto = null;
	}

	/**
	 * Sets only the data type, which the chart methods pass to getChartUnits for the axis label;
	 * the chart map and chart type stay null until a comparison gatherer sets them.
	 */
	public QosReportDataChartProcessor(QosDataType qosDataType) {
		qosHistoricalChartDto = null;
		this.qosDataType = qosDataType;
	}

	/**
	 * Fails through ValidationUtils when the DTO or data type is null; direction is not checked,
	 * and a null direction takes the output branches because INPUT.equals(null) is false.
	 */
	public QosReportDataChartProcessor(final QosHistoricalChartDto qosHistoricalChartDto, InterfaceDirection direction, QosDataType qosDataType) {
		ValidationUtils.checkNull(qosHistoricalChartDto);
		ValidationUtils.checkNull(qosDataType);
		this.qosHistoricalChartDto = qosHistoricalChartDto;
		this.qosDataType = qosDataType;
		this.direction = direction;

		// Pre-policy, post-policy and class-drop charts come from the per-direction policy DTO,
		// while NBAR, interface and interface-drop charts come from the top-level chart map. A
		// data type that matches no case leaves chartType, chartMap and dataSet null. A map that
		// lacks the chosen chart type makes get return null, and the getDatasets call on that null
		// throws a NullPointerException.
		switch (qosDataType) {
		
		case PRE_POLICY:
			// Comparing with INPUT first means any value other than INPUT, null included, is
			// treated as output.
			if(InterfaceDirection.INPUT.equals(direction)) {
				chartType = QosChartType.IN_PRE_POLICY;
				chartMap = qosHistoricalChartDto.getInPolicyDto().getChartMap();
				dataSet = chartMap.get(chartType).getDatasets();
			} else { // output
				chartType = QosChartType.OUT_PRE_POLICY;
				chartMap = qosHistoricalChartDto.getOutPolicyDto().getChartMap();
				dataSet = chartMap.get(chartType).getDatasets();
			}
			break;
		case POST_POLICY:
			if(InterfaceDirection.INPUT.equals(direction)) {
				chartType = QosChartType.IN_POST_POLICY;
				chartMap = qosHistoricalChartDto.getInPolicyDto().getChartMap();
				dataSet = chartMap.get(chartType).getDatasets();
			} else { // output
				chartType = QosChartType.OUT_POST_POLICY;
				chartMap = qosHistoricalChartDto.getOutPolicyDto().getChartMap();
				dataSet = chartMap.get(chartType).getDatasets();
			}
			break;
		case NBAR:
			if(InterfaceDirection.INPUT.equals(direction)) {
				chartType = QosChartType.IN_NBAR;
			} else { // output
				chartType = QosChartType.OUT_NBAR;
			}
			chartMap = qosHistoricalChartDto.getChartMap();
			dataSet = chartMap.get(chartType).getDatasets();
			break;
		case CLASS_DROP:
			if(InterfaceDirection.INPUT.equals(direction)) {
				chartMap = qosHistoricalChartDto.getInPolicyDto().getChartMap();
				chartType = QosChartType.IN_DROP_POLICY;
				dataSet = chartMap.get(chartType).getDatasets();
			} else {
				chartMap = qosHistoricalChartDto.getOutPolicyDto().getChartMap();
				chartType = QosChartType.OUT_DROP_POLICY;
				dataSet = chartMap.get(chartType).getDatasets();
			}
			break;
		case INTERFACE:
			if(InterfaceDirection.INPUT.equals(direction)) {
				chartMap = qosHistoricalChartDto.getChartMap();
				chartType = QosChartType.IN_INTERFACE;
				dataSet = chartMap.get(chartType).getDatasets();
			} else {
				chartMap = qosHistoricalChartDto.getChartMap();
				chartType = QosChartType.OUT_INTERFACE;
				dataSet = chartMap.get(chartType).getDatasets();
			}
			break;
		case INTERFACE_DROP:
			if(InterfaceDirection.INPUT.equals(direction)) {
				chartMap = qosHistoricalChartDto.getChartMap();
				chartType = QosChartType.IN_INTERFACE_DROP;
				dataSet = chartMap.get(chartType).getDatasets();
			} else {
				chartMap = qosHistoricalChartDto.getChartMap();
				chartType = QosChartType.OUT_INTERFACE_DROP;
				dataSet = chartMap.get(chartType).getDatasets();
			}
			break;
		}
	}

	/**
	 * Builds a chart without a legend from the given datasets, using the chartType argument rather
	 * than the field, so the argument alone decides whether the points are interpolated. The time
	 * axis spans the comparison window when isComparison is true and the normal window otherwise;
	 * both ends are epoch milliseconds.
	 */
	public JFreeChart createChartByChartType(final Collection<QosDatasetDto> qosDataSets, final QosChartType chartType, boolean isComparison, 
			boolean isLineChart, String title, long comparisonStart, long comparisonEnd, long rangeStart, long rangeEnd) {
		// Must run before the units lookup below, because it recomputes isAtLeastTwoKB from these
		// datasets.
		TimeTableXYDataset dataset = createTimeTableXYDataset(qosDataSets, chartType);
		// Only leaves with points become series, so the colours are collected with the same filter
		// and in the same iteration order, letting slot s match series s. For example, inputs
		// [leaf A with points, non-leaf B, leaf C empty, leaf D with points] give colours [A, D,
		// null, null], and the unused slots at the end stay null.
		Color[] colors = new Color[qosDataSets.size()];
		int colorIndex = 0;
		for(QosDatasetDto dto : qosDataSets) {
			if(!dto.getDataPoints().isEmpty() && dto.isLeaf()) {
				colors[colorIndex] = dto.getColor();
				++colorIndex;
			}
			
		}
		
		// Reads the flag that createTimeTableXYDataset has just set, so the label matches whether
		// the values were multiplied by 1000.
		final String chartUnits = QosChartUtils.getChartUnits(qosDataType, isAtLeastTwoKB);
		
		if(isLineChart) {
			// The three trailing flags are legend off, tooltips on and URLs off.
			chart = ChartFactory.createXYLineChart(
				title,
				"",
				chartUnits,
				dataset,
				PlotOrientation.VERTICAL,
				false,
				true,
				false
			);
		} else {
			chart = ChartFactory.createStackedXYAreaChart(
					title,
					"",
					chartUnits,
					dataset,
					PlotOrientation.VERTICAL,
					false,
					true,
					false
				);
		}
		
		
		
		// Replaces the default domain axis. Its labels show the month abbreviation, the day and
		// 12-hour time with an AM/PM marker.
		final ZoomableDateAxis dateAxis = new ZoomableDateAxis("");
		DateFormat chartFormatter = new SimpleDateFormat("MMM dd, hh:mm a");
		dateAxis.setDateFormatOverride(chartFormatter);
		
		if(isComparison) {
			dateAxis.setRange(new Range(comparisonStart, comparisonEnd));
		} else {
			dateAxis.setRange(new Range(rangeStart, rangeEnd));
		}
		
		
		
		final XYPlot plot = chart.getXYPlot();
		// With vertical orientation this puts the value axis on the right.
		plot.setRangeAxisLocation(AxisLocation.TOP_OR_RIGHT);

		// The cast holds because the XY factory charts create a NumberAxis as their range axis;
		// the standard tick units installed here are kept when the domain axis is swapped below.
		setupRangeAxis((NumberAxis) plot.getRangeAxis());

		plot.setDomainAxis(dateAxis);

		// Zero margins make the plotted area start and end exactly at the range set above, with no
		// padding on either side.
		plot.getDomainAxis().setLowerMargin(0.0);
		plot.getDomainAxis().setUpperMargin(0.0);

		plot.setBackgroundPaint(Color.white);

		plot.setRangeGridlinePaint(Color.black);

		// With no series at all, the domain axis and grid lines are removed, so only the no-data
		// message below is drawn.
		if (plot.getSeriesCount() == 0) {
			plot.setDomainAxis(null);
			plot.setRangeGridlinesVisible(false);
		}

		plot.setNoDataMessage("There is no data to display for the given time period:\n");
		plot.setNoDataMessageFont(new Font("Verdana", Font.PLAIN, 13));

		// Series s gets colours[s], relying on the filtered colour order built above.
		for(int s = 0; s < plot.getSeriesCount(); ++s) {
			plot.getRenderer().setSeriesPaint(s, colors[s]);
		}
		return chart;
	}
	
	/**
	 * Does the same as createChartByChartType but builds its data through createDataset, which
	 * always interpolates, and can show a legend on the right side.
	 */
	public JFreeChart createComparisonChart(final Collection<QosDatasetDto> qosDataSets, boolean isComparison, 
			boolean isLineChart, String title, long comparisonStart, long comparisonEnd, long rangeStart, long rangeEnd, boolean showLegend) {
		// createDataset ignores chart types, so interpolation is applied here whatever kind of
		// data the collection holds.
		TimeTableXYDataset dataset = createDataset(qosDataSets);
		Color[] colors = new Color[qosDataSets.size()];
		int colorIndex = 0;
		for(QosDatasetDto dto : qosDataSets) {
			if(!dto.getDataPoints().isEmpty() && dto.isLeaf()) {
				colors[colorIndex] = dto.getColor();
				++colorIndex;
			}
			
		}
		
		final String chartUnits = QosChartUtils.getChartUnits(qosDataType, isAtLeastTwoKB);
		
		if(isLineChart) {
			chart = ChartFactory.createXYLineChart(
				title,
				"",
				chartUnits,
				dataset,
				PlotOrientation.VERTICAL,
				showLegend,
				true,
				false
			);
		} else {
			chart = ChartFactory.createStackedXYAreaChart(
					title,
					"",
					chartUnits,
					dataset,
					PlotOrientation.VERTICAL,
					showLegend,
					true,
					false
				);
		}
		
		// The factory creates a legend only when showLegend is true, so getLegend is called only
		// then.
		if(showLegend) {
			chart.getLegend().setPosition(RectangleEdge.RIGHT);
		}
		
		
		
		final ZoomableDateAxis dateAxis = new ZoomableDateAxis("");
		DateFormat chartFormatter = new SimpleDateFormat("MMM dd, hh:mm a");
		dateAxis.setDateFormatOverride(chartFormatter);
		
		if(isComparison) {
			dateAxis.setRange(new Range(comparisonStart, comparisonEnd));
		} else {
			dateAxis.setRange(new Range(rangeStart, rangeEnd));
		}
		
		
		
		final XYPlot plot = chart.getXYPlot();
		plot.setRangeAxisLocation(AxisLocation.TOP_OR_RIGHT);

		setupRangeAxis((NumberAxis) plot.getRangeAxis());

		plot.setDomainAxis(dateAxis);

		plot.getDomainAxis().setLowerMargin(0.0);
		plot.getDomainAxis().setUpperMargin(0.0);

		plot.setBackgroundPaint(Color.white);

		plot.setRangeGridlinePaint(Color.black);

		if (plot.getSeriesCount() == 0) {
			plot.setDomainAxis(null);
			plot.setRangeGridlinesVisible(false);
		}

		plot.setNoDataMessage("There is no data to display for the given time period:\n");
		plot.setNoDataMessageFont(new Font("Verdana", Font.PLAIN, 13));

		for(int s = 0; s < plot.getSeriesCount(); ++s) {
			plot.getRenderer().setSeriesPaint(s, colors[s]);
		}
		return chart;
	}

	/**
	 * Draws the given datasets as a stacked area chart, then overlays the interface total of the
	 * constructor-selected chart as a dashed black line in a second dataset on the same plot. It
	 * reads chartMap, chartType, qosDataType and qosHistoricalChartDto, so it needs the
	 * three-argument constructor.
	 */
	public JFreeChart createChart(final Collection<QosDatasetDto> qosDataSets, long start, long end, boolean showLegend) {
		ValidationUtils.checkNull(qosDataSets);
		TimeTableXYDataset dataset = createDataset(qosDataSets);
		Date startDate = new Date(start);
		Date endDate = new Date(end);
		Color[] colors = new Color[qosDataSets.size()];
		int colorIndex = 0;
		for(QosDatasetDto dto : qosDataSets) {
			// Unlike the other chart methods, every leaf is given a colour slot here, including
			// leaves without points.
			if(dto.isLeaf()) {
				colors[colorIndex] = dto.getColor();
				++colorIndex;
			}
			
		}
		// Snapshot of the flag for the stacked series, taken before createDataset(qosDS) below
		// resets and recomputes it for the total line.
		boolean seriesOrTotalIsAtLeastTwoKb = isAtLeastTwoKB;
		
		final Collection<QosDatasetDto> qosDS = new LinkedList<QosDatasetDto>();
		TimeTableXYDataset createDataset = null;
        //add total bandwidth
		if(!QosDataType.INTERFACE.equals(qosDataType) && !QosDataType.INTERFACE_DROP.equals(qosDataType)) {
			qosDS.add(chartMap.get(chartType).getInterfaceBw());
		}
		createDataset = createDataset(qosDS);
		// Both datasets share one range axis, so they must share one scale.
		if (seriesOrTotalIsAtLeastTwoKb && !isAtLeastTwoKB) {
			// Example: if the series peak at 5, the snapshot is true and they stay at 5; if the
			// total peaks at 1.5, its flag is false and it was stored as 1500, so this call
			// returns it to 1.5. In the opposite case the stacked series are the ones divided.
			undoKbScaling(createDataset);
		} else if (!seriesOrTotalIsAtLeastTwoKb && isAtLeastTwoKB) {
			undoKbScaling(dataset);
		}
		// After the merge the flag is true if either dataset crossed the threshold, matching the
		// values left unscaled above; the unit label is chosen from this merged value.
		seriesOrTotalIsAtLeastTwoKb |= isAtLeastTwoKB;
		final String chartUnits = QosChartUtils.getChartUnits(qosDataType, seriesOrTotalIsAtLeastTwoKb);
		
		// Always a stacked area chart, titled with the data type's display name.
		chart = ChartFactory.createStackedXYAreaChart(
			qosDataType.getDisplayName(),
			"",
			chartUnits,
			dataset,
			PlotOrientation.VERTICAL,
			showLegend,
			true,
			false
		);
		
		if (showLegend) {
			// The collation styling is applied only when a legend is drawn.
			PdfUtils.styleChartForCollation(chart);
		}
		
		final ZoomableDateAxis dateAxis = new ZoomableDateAxis("");
		DateFormat chartFormatter = new SimpleDateFormat("MMM dd, hh:mm a");
		dateAxis.setDateFormatOverride(chartFormatter);
		// The time range comes from the historical DTO's start and end.
		dateAxis.setRange(new Range(qosHistoricalChartDto.getStart().getTime(), qosHistoricalChartDto.getEnd().getTime()));

		final XYPlot plot = chart.getXYPlot();
		// Here the value axis sits on the left, unlike the two comparison chart methods.
		plot.setRangeAxisLocation(AxisLocation.BOTTOM_OR_LEFT);
		
		// The total line goes in dataset slot 1 with its own renderer; no separate axis is mapped
		// to it, so it is drawn against the primary range axis, which is why both datasets must
		// share one scale.
		plot.setDataset(1, createDataset);
        // Draws lines without point shapes; series 0 is the one total line, drawn as a dash
        // pattern of 5 units on and 5 units off.
        XYLineAndShapeRenderer renderer = new XYLineAndShapeRenderer( true, false );

        plot.setRenderer(1, renderer);  
        
        //this will make a dashed line
        renderer.setSeriesStroke(0,
          new BasicStroke(
            1.0f,
            BasicStroke.CAP_SQUARE,
            BasicStroke.JOIN_ROUND,
            1.0f,
            new float[] { 5.0f, 5.0f }, 0.0f));
        // The total line's paint is fixed here, while the colour loop below applies only to the
        // primary renderer.
        renderer.setSeriesPaint(0, Color.BLACK);
        renderer.setSeriesVisible(0,true);  
        
		setupRangeAxis((NumberAxis) plot.getRangeAxis());

		plot.setDomainAxis(dateAxis);

		plot.getDomainAxis().setLowerMargin(0.0);
		plot.getDomainAxis().setUpperMargin(0.0);

		plot.setBackgroundPaint(Color.white);
		// Painting the domain grid lines in the background colour hides them, so only the
		// horizontal value grid lines show.
		plot.setDomainGridlinePaint(Color.white);
		plot.setRangeGridlinePaint(Color.black);
		plot.setRangeGridlinesVisible(true);

		// The axis is removed only when both the stacked data and the total line are empty; a
		// chart with only a total still keeps its time axis.
		if (plot.getSeriesCount() == 0 && plot.getDataset(1).getSeriesCount() == 0) {
			plot.setDomainAxis(null);
			plot.setRangeGridlinesVisible(false);
		}

		plot.setNoDataMessage("There is no data to display for the given time period:\n");
		plot.setNoDataMessageFont(new Font("Verdana", Font.PLAIN, 13));

		// Colours are set only on renderer 0 for the stacked series; the total line keeps the
		// black paint set above.
		for(int s = 0; s < plot.getSeriesCount(); ++s) {
			plot.getRenderer().setSeriesPaint(s, colors[s]);
		}

		return chart;
	}	
	
	/**
	 * Divides every non-null value by 1000 in place, so 1500 becomes 1.5. Adding to a
	 * TimeTableXYDataset with an existing time period and series key replaces the old value. The
	 * item count is the number of shared time periods, so a series with no value at a period
	 * returns null there and is skipped.
	 */
	private static void undoKbScaling(final TimeTableXYDataset d) {
		for (int s = 0; s < d.getSeriesCount(); ++s) {
			for (int i = 0; i < d.getItemCount(); ++i) {
				Number y = d.getY(s, i);
				if (y != null) {
					d.add(d.getTimePeriod(i), y.doubleValue() / 1000, d.getSeriesKey(s));
				}
			}
		}
	}

	/**
	 * Copies each dataset's points into lists, interpolates them unless chartType is one of the
	 * policy or class-comparison types, and then builds one time series per leaf. It resets and
	 * recomputes isAtLeastTwoKB, and scales every value by 1000 when no point crosses the
	 * threshold.
	 */
	private TimeTableXYDataset createTimeTableXYDataset(final Collection<QosDatasetDto> qosDataSets, QosChartType chartType) {
		this.isAtLeastTwoKB = false;
		List<List<DataPointDto<Number, Number>>> dataList = new ArrayList<List<DataPointDto<Number, Number>>>();
		for(QosDatasetDto qosDataSet: qosDataSets) {
			Collection<DataPointDto> qosDataPoints = qosDataSet.getDataPoints();
			List<DataPointDto<Number, Number>> dataPointList = new ArrayList<DataPointDto<Number, Number>>();
			for(DataPointDto qosDto : qosDataPoints) {
				// Unchecked cast; points whose x or y is not a Number fail later, when longValue
				// or floatValue is called.
				dataPointList.add((DataPointDto<Number, Number>) qosDto);
			}

			dataList.add(dataPointList);

		}
		List<List<DataPointDto<Number, Number>>> interpolatedLists = new ArrayList<List<DataPointDto<Number, Number>>>();
		// The listed policy and class-comparison types keep their raw points; every other type
		// goes through Interpolator.getInterpolatedLists.
		switch(chartType) {
		case IN_POSTPOLICY_COMPARISON_CLASS:
		case IN_PREPOLICY_COMPARISON_CLASS:
		case OUT_POSTPOLICY_COMPARISON_CLASS:
		case OUT_PREPOLICY_COMPARISON_CLASS:
		case OUT_PRE_POLICY:
		case IN_PRE_POLICY:
		case OUT_POST_POLICY:
		case IN_POST_POLICY:
			interpolatedLists = dataList;
			break;
		default:
			interpolatedLists = Interpolator.getInterpolatedLists(dataList);
			break;
		}
		
		// check to ensure interpolatedLists is not empty
		if(interpolatedLists.isEmpty()) {
			return new TimeTableXYDataset();
		}
		
		TimeSeries timeSeries;
		TimeSeriesCollection timeSeriesCollection = new TimeSeriesCollection();		
		int index = 0;
		for(int i = 0; i < interpolatedLists.size(); ++i) {
			// Pairs list i with dataset i by position in iteration order, so each interpolated
			// list must belong to the dataset at the same position.
			QosDatasetDto qosDataSet = (QosDatasetDto) qosDataSets.toArray()[i];
			// Non-leaf datasets produce no series, although their points were still passed to the
			// interpolator above.
			if(qosDataSet.isLeaf()) {
				List<DataPointDto<Number, Number>> dataPointList = interpolatedLists.get(i);
				Collection<String> path = qosDataSet.getPath();
				// Each path element is followed by a slash, so the path [a, b] gives "a/b/". The
				// identifier is both the series name and the key in the final dataset, so two
				// leaves with equal paths merge into one series.
				String identifier = "";
				for(String item : path) {
					identifier += item + "/";
				}
				timeSeries = new TimeSeries(identifier);
				timeSeries.setDescription(identifier);
				// TimeSeries.add rejects a period that is already present by throwing an
				// exception, so only the first point at each timestamp is kept and later ones are
				// dropped.
				List<Long> addedTimes = new ArrayList<Long>();
				for(DataPointDto qosDto: dataPointList) {
					float yValue = ((Number) qosDto.getY()).floatValue();
					// The check runs before the duplicate filter, so a dropped duplicate above 2.0
					// still sets the flag, and one such point in any leaf switches off scaling for
					// every series.
					if(!isAtLeastTwoKB && yValue > BYTE_KB_THRESHOLD) {
						isAtLeastTwoKB = true;
					}
					long xValue = qosDto.getX().longValue();
					if(!addedTimes.contains(xValue)) {
						timeSeries.add(new FixedMillisecond(qosDto.getX().longValue()), yValue);
						addedTimes.add(xValue);
					}
				}
				timeSeriesCollection.addSeries(timeSeries);
			}
		}

		TimeTableXYDataset dataset = new TimeTableXYDataset();
		List<TimeSeries> timeSeriesList = timeSeriesCollection.getSeries();
		for(TimeSeries t : timeSeriesList) {
			for(index = 0; index < t.getItemCount(); ++index) {
				TimeSeriesDataItem dataItem = (TimeSeriesDataItem) t.getItems().get(index);
				double yValue = dataItem.getValue().doubleValue();
				// The flag is final by this point because all points were seen in the loop above.
				// With a peak of 1.5 every value is multiplied by 1000, so 0.4 becomes 400; with
				// any point above 2.0 all values keep their raw size.
				if(!isAtLeastTwoKB) {
					yValue *= 1000;
				}
				dataset.add(t.getTimePeriod(index), yValue, t.getDescription());
			}
		}
		return dataset;
	}
	
	/**
	 * Follows the same steps as createTimeTableXYDataset, except that the series keys have no
	 * trailing slash and the interpolation choice does not depend on any chart type.
	 */
	private TimeTableXYDataset createDataset(final Collection<QosDatasetDto> qosDataSets) {
		this.isAtLeastTwoKB = false;
		List<List<DataPointDto<Number, Number>>> dataList = new ArrayList<List<DataPointDto<Number, Number>>>();
		for(QosDatasetDto qosDataSet: qosDataSets) {
			Collection<DataPointDto> qosDataPoints = qosDataSet.getDataPoints();
			List<DataPointDto<Number, Number>> dataPointList = new ArrayList<DataPointDto<Number, Number>>();
			for(DataPointDto qosDto : qosDataPoints) {
				dataPointList.add((DataPointDto<Number, Number>) qosDto);
			}

			dataList.add(dataPointList);

		}
		List<List<DataPointDto<Number, Number>>> interpolatedLists = new ArrayList<List<DataPointDto<Number, Number>>>();
		// The switch value is the constant IN_DEVICE_COMPARISON, which no case label matches, so
		// the default branch always runs and every call interpolates.
		switch(QosChartType.IN_DEVICE_COMPARISON) {
		case IN_POSTPOLICY_COMPARISON_CLASS:
		case IN_PREPOLICY_COMPARISON_CLASS:
		case OUT_POSTPOLICY_COMPARISON_CLASS:
		case OUT_PREPOLICY_COMPARISON_CLASS:
		case OUT_PRE_POLICY:
		case IN_PRE_POLICY:
		case OUT_POST_POLICY:
		case IN_POST_POLICY:
			interpolatedLists = dataList;
			break;
		default:
			interpolatedLists = Interpolator.getInterpolatedLists(dataList);
			break;
		}
		
		// check to ensure interpolatedLists is not empty
		if(interpolatedLists.isEmpty()) {
			return new TimeTableXYDataset();
		}
		
		TimeSeries timeSeries;
		TimeSeriesCollection timeSeriesCollection = new TimeSeriesCollection();
		int index = 0;
		for(int i = 0; i < interpolatedLists.size(); ++i) {
			QosDatasetDto qosDataSet = (QosDatasetDto) qosDataSets.toArray()[i];
			if(qosDataSet.isLeaf()) {
				List<DataPointDto<Number, Number>> dataPointList = interpolatedLists.get(i);
				Collection<String> path = qosDataSet.getPath();
				// The path [a, b] gives "a/b" here, without the trailing slash that the other
				// builders add, so the same path yields a different series key depending on the
				// builder used.
				final String identifier = String.join("/", path); 
				// Build TimeSeries
				timeSeries = new TimeSeries(identifier);
				timeSeries.setDescription(identifier);
				List<Long> addedTimes = new ArrayList<Long>();
				for(DataPointDto qosDto: dataPointList) {
					float yValue = ((Number) qosDto.getY()).floatValue();
					if(!isAtLeastTwoKB && yValue > BYTE_KB_THRESHOLD) {
						isAtLeastTwoKB = true;
					}
					long xValue = qosDto.getX().longValue();
					if(!addedTimes.contains(xValue)) {
						timeSeries.add(new FixedMillisecond(qosDto.getX().longValue()), yValue);
						addedTimes.add(xValue);
					}
				}
				timeSeriesCollection.addSeries(timeSeries);
			}
		}
		TimeTableXYDataset dataset = new TimeTableXYDataset();
		List<TimeSeries> timeSeriesList = timeSeriesCollection.getSeries();
		for(TimeSeries t : timeSeriesList) {
			for(index = 0; index < t.getItemCount(); ++index) {
				TimeSeriesDataItem dataItem = (TimeSeriesDataItem) t.getItems().get(index);
				double yValue = dataItem.getValue().doubleValue();
				if(!isAtLeastTwoKB) {
					yValue *= 1000;
				}
				dataset.add(t.getTimePeriod(index), yValue, t.getDescription());
			}
		}
		return dataset;
	}
	
	/**
	 * Gathers the datasets for a base and a comparison chart DTO by data type and the two
	 * directions, and sets chartType for later dataset building. It resets isAtLeastTwoKB but
	 * reads the chart maps only into locals, leaving the chartMap field unchanged.
	 */
	public Collection<QosDatasetDto> createIfBWComparisonDeviceDataset (ComparisonReportParams params, String title, final QosHistoricalChartDto qosHistoricalChartDto, 
			final QosHistoricalChartDto comparisonChartDto, InterfaceDirection direction, InterfaceDirection comparisonDirection, QosDataType dataType) {
		Collection<QosDatasetDto> dataSet = new ArrayList<QosDatasetDto>();
		this.isAtLeastTwoKB = false;
		// For device bandwidth the interface total of each side's pre-policy chart is added, with
		// the base side first and the comparison side second.
		switch (dataType) {
		case DEVICE_BW:
			if(InterfaceDirection.INPUT.equals(direction)) {
				Map<QosChartType, QosChartDto> chartMap = qosHistoricalChartDto.getInPolicyDto().getChartMap();
				chartType = QosChartType.IN_DEVICE_COMPARISON;
				// An empty map adds nothing for that side; a non-empty map without the pre-policy
				// entry makes get return null, and getInterfaceBw on that null throws.
				if(!chartMap.isEmpty()) {
					QosDatasetDto interfaceBw = chartMap.get(QosChartType.IN_PRE_POLICY).getInterfaceBw();
					dataSet.add(interfaceBw);
				}
			} else {
				Map<QosChartType, QosChartDto> chartMap = qosHistoricalChartDto.getOutPolicyDto().getChartMap();
				chartType = QosChartType.OUT_DEVICE_COMPARISON;
				if(!chartMap.isEmpty()) {
					QosDatasetDto interfaceBw = chartMap.get(QosChartType.OUT_PRE_POLICY).getInterfaceBw();
					dataSet.add(interfaceBw);
				}
			}
			
			if(InterfaceDirection.INPUT.equals(comparisonDirection)) {
				Map<QosChartType, QosChartDto> comparisonChartMap = comparisonChartDto.getInPolicyDto().getChartMap();
				if(!comparisonChartMap.isEmpty()) {
					QosDatasetDto interfaceBw = comparisonChartMap.get(QosChartType.IN_PRE_POLICY).getInterfaceBw();
					dataSet.add(interfaceBw);
				}
			} else {
				Map<QosChartType, QosChartDto> comparisonChartMap = comparisonChartDto.getOutPolicyDto().getChartMap();
				if(!comparisonChartMap.isEmpty()) {
					final QosDatasetDto interfaceBw = comparisonChartMap.get(QosChartType.OUT_PRE_POLICY).getInterfaceBw();
                    QosReportingUtils.normalizeWindow(interfaceBw, params, false);
                    dataSet.add(interfaceBw);
				}
			}
			break;
		// NBAR datasets from both sides are concatenated into the new list, base side first.
		case NBAR_COMPARISON:
			if(InterfaceDirection.INPUT.equals(direction)) {
				Map<QosChartType, QosChartDto> chartMap = qosHistoricalChartDto.getChartMap();
				chartType = QosChartType.IN_COMPARISON_NBAR;
				if(!chartMap.isEmpty()) {
					dataSet.addAll(chartMap.get(QosChartType.IN_NBAR).getDatasets());
				}
			} else {				
				Map<QosChartType, QosChartDto> chartMap = qosHistoricalChartDto.getChartMap();
				chartType = QosChartType.OUT_COMPARISON_NBAR;
				if(!chartMap.isEmpty()) {
					dataSet.addAll(chartMap.get(QosChartType.OUT_NBAR).getDatasets());
				}
			}
			
			if(InterfaceDirection.INPUT.equals(comparisonDirection)) {
				final Map<QosChartType, QosChartDto> comparisonChartMap = comparisonChartDto.getChartMap();
				if(!comparisonChartMap.isEmpty()) {
					dataSet.addAll(comparisonChartMap.get(QosChartType.IN_NBAR).getDatasets());
				}
			} else {				
				final Map<QosChartType, QosChartDto> comparisonChartMap = comparisonChartDto.getChartMap();
				if(!comparisonChartMap.isEmpty()) {
					dataSet.addAll(comparisonChartMap.get(QosChartType.OUT_NBAR).getDatasets());
				}
			}
			break;
		// chartType becomes a class-comparison type, one of those for which the dataset builders
		// skip interpolation.
		case POST_POLICY_CLASS_COMPARISON:
			if(InterfaceDirection.INPUT.equals(direction)) {
				Map<QosChartType, QosChartDto> chartMap = qosHistoricalChartDto.getInPolicyDto().getChartMap();
				chartType = QosChartType.IN_POSTPOLICY_COMPARISON_CLASS;
				if(!chartMap.isEmpty()) {
					dataSet = chartMap.get(QosChartType.IN_POST_POLICY).getDatasets();
				}
			} else {				
				Map<QosChartType, QosChartDto> chartMap = qosHistoricalChartDto.getOutPolicyDto().getChartMap();
				chartType = QosChartType.OUT_POSTPOLICY_COMPARISON_CLASS;
				if(!chartMap.isEmpty()) {
					dataSet = chartMap.get(QosChartType.OUT_POST_POLICY).getDatasets();
				}
			}
			
			if(InterfaceDirection.INPUT.equals(comparisonDirection)) {
				final Map<QosChartType, QosChartDto> comparisonChartMap = comparisonChartDto.getInPolicyDto().getChartMap();
				if(!comparisonChartMap.isEmpty()) {
					dataSet = comparisonChartMap.get(QosChartType.IN_POST_POLICY).getDatasets();
				}
			} else {				
				final Map<QosChartType, QosChartDto> comparisonChartMap = comparisonChartDto.getOutPolicyDto().getChartMap();
				if(!comparisonChartMap.isEmpty()) {
					dataSet = comparisonChartMap.get(QosChartType.OUT_POST_POLICY).getDatasets();
				}
			}
			break;
		case PRE_POLICY_CLASS_COMPARISON:
			if(InterfaceDirection.INPUT.equals(direction)) {
				Map<QosChartType, QosChartDto> chartMap = qosHistoricalChartDto.getInPolicyDto().getChartMap();
				chartType = QosChartType.IN_PREPOLICY_COMPARISON_CLASS;
				if(!chartMap.isEmpty()) {
					dataSet = chartMap.get(QosChartType.IN_PRE_POLICY).getDatasets();
				}
			} else {			
				Map<QosChartType, QosChartDto> chartMap = qosHistoricalChartDto.getOutPolicyDto().getChartMap();
				chartType = QosChartType.OUT_PREPOLICY_COMPARISON_CLASS;
				if(!chartMap.isEmpty()) {
					dataSet = chartMap.get(QosChartType.OUT_PRE_POLICY).getDatasets();
				}
			}
			
			if(InterfaceDirection.INPUT.equals(comparisonDirection)) {
				final Map<QosChartType, QosChartDto> comparisonChartMap = comparisonChartDto.getInPolicyDto().getChartMap();
				if(!comparisonChartMap.isEmpty()) {
					dataSet = comparisonChartMap.get(QosChartType.IN_PRE_POLICY).getDatasets();
				}
			} else {				
				final Map<QosChartType, QosChartDto> comparisonChartMap = comparisonChartDto.getOutPolicyDto().getChartMap();
				if(!comparisonChartMap.isEmpty()) {
					dataSet = comparisonChartMap.get(QosChartType.OUT_PRE_POLICY).getDatasets();
				}
			}
			break;
		}
		return dataSet;
	}
	
	/**
	 * Works like createIfBWComparisonDeviceDataset, but reads device bandwidth from each side's
	 * top-level map under the interface bandwidth chart types. Each total is passed through
	 * QosReportingUtils.normalizeWindow with params and isComparison before being added.
	 */
	public Collection<QosDatasetDto> createIfBWComparisonDeviceDataset2 (ComparisonReportParams params, String title, final QosHistoricalChartDto qosHistoricalChartDto, 
            final QosHistoricalChartDto comparisonChartDto, InterfaceDirection direction, InterfaceDirection comparisonDirection, QosDataType dataType, boolean isComparison) {
        Collection<QosDatasetDto> dataSet = new ArrayList<QosDatasetDto>();
        this.isAtLeastTwoKB = false;
        switch (dataType) {
        case DEVICE_BW:
            if(InterfaceDirection.INPUT.equals(direction)) {
                Map<QosChartType, QosChartDto> chartMap = qosHistoricalChartDto.getChartMap();
                chartType = QosChartType.IN_DEVICE_COMPARISON;
                if(!chartMap.isEmpty()) {
                    final QosDatasetDto interfaceBw = chartMap.get(QosChartType.IN_INTERFACE_BANDWIDTH).getInterfaceBw();
                    // Base and comparison totals are both normalized with the same params and
                    // isComparison values.
                    QosReportingUtils.normalizeWindow(interfaceBw, params, isComparison);
                    dataSet.add(interfaceBw);
                }
            } else {
                Map<QosChartType, QosChartDto> chartMap = qosHistoricalChartDto.getChartMap();
                chartType = QosChartType.OUT_DEVICE_COMPARISON;
                if(!chartMap.isEmpty()) {
                    final QosDatasetDto interfaceBw = chartMap.get(QosChartType.OUT_INTERFACE_BANDWIDTH).getInterfaceBw();
                    QosReportingUtils.normalizeWindow(interfaceBw, params, isComparison);
                    dataSet.add(interfaceBw);
                }
            }
            
            if(InterfaceDirection.INPUT.equals(comparisonDirection)) {
                final Map<QosChartType, QosChartDto> comparisonChartMap = comparisonChartDto.getChartMap();
                if(!comparisonChartMap.isEmpty()) {
                    final QosDatasetDto interfaceBw = comparisonChartMap.get(QosChartType.IN_INTERFACE_BANDWIDTH).getInterfaceBw();
                    QosReportingUtils.normalizeWindow(interfaceBw, params, isComparison);
                    dataSet.add(interfaceBw);
                }
            } else {
                final Map<QosChartType, QosChartDto> comparisonChartMap = comparisonChartDto.getChartMap();
                if(!comparisonChartMap.isEmpty()) {
                    final QosDatasetDto interfaceBw = comparisonChartMap.get(QosChartType.OUT_INTERFACE_BANDWIDTH).getInterfaceBw();
                    QosReportingUtils.normalizeWindow(interfaceBw, params, isComparison);
                    dataSet.add(interfaceBw);
                }
            }
            break;
        // NBAR datasets from both sides are concatenated into the new list, base side first,
        // without normalization.
        case NBAR_COMPARISON:
            if(InterfaceDirection.INPUT.equals(direction)) {
                Map<QosChartType, QosChartDto> chartMap = qosHistoricalChartDto.getChartMap();
                chartType = QosChartType.IN_COMPARISON_NBAR;
                if(!chartMap.isEmpty()) {
                    dataSet.addAll(chartMap.get(QosChartType.IN_NBAR).getDatasets());
                }
            } else {                
                Map<QosChartType, QosChartDto> chartMap = qosHistoricalChartDto.getChartMap();
                chartType = QosChartType.OUT_COMPARISON_NBAR;
                if(!chartMap.isEmpty()) {
                    dataSet.addAll(chartMap.get(QosChartType.OUT_NBAR).getDatasets());
                }
            }
            
            if(InterfaceDirection.INPUT.equals(comparisonDirection)) {
                final Map<QosChartType, QosChartDto> comparisonChartMap = comparisonChartDto.getChartMap();
                if(!comparisonChartMap.isEmpty()) {
                    dataSet.addAll(comparisonChartMap.get(QosChartType.IN_NBAR).getDatasets());
                }
            } else {                
                final Map<QosChartType, QosChartDto> comparisonChartMap = comparisonChartDto.getChartMap();
                if(!comparisonChartMap.isEmpty()) {
                    dataSet.addAll(comparisonChartMap.get(QosChartType.OUT_NBAR).getDatasets());
                }
            }
            break;
        case POST_POLICY_CLASS_COMPARISON:
            if(InterfaceDirection.INPUT.equals(direction)) {
                Map<QosChartType, QosChartDto> chartMap = qosHistoricalChartDto.getInPolicyDto().getChartMap();
                chartType = QosChartType.IN_POSTPOLICY_COMPARISON_CLASS;
                if(!chartMap.isEmpty()) {
                    dataSet = chartMap.get(QosChartType.IN_POST_POLICY).getDatasets();
                }
            } else {                
                Map<QosChartType, QosChartDto> chartMap = qosHistoricalChartDto.getOutPolicyDto().getChartMap();
                chartType = QosChartType.OUT_POSTPOLICY_COMPARISON_CLASS;
                if(!chartMap.isEmpty()) {
                    dataSet = chartMap.get(QosChartType.OUT_POST_POLICY).getDatasets();
                }
            }
            
            if(InterfaceDirection.INPUT.equals(comparisonDirection)) {
                final Map<QosChartType, QosChartDto> comparisonChartMap = comparisonChartDto.getInPolicyDto().getChartMap();
                if(!comparisonChartMap.isEmpty()) {
                    dataSet = comparisonChartMap.get(QosChartType.IN_POST_POLICY).getDatasets();
                }
            } else {                
                final Map<QosChartType, QosChartDto> comparisonChartMap = comparisonChartDto.getOutPolicyDto().getChartMap();
                if(!comparisonChartMap.isEmpty()) {
                    dataSet = comparisonChartMap.get(QosChartType.OUT_POST_POLICY).getDatasets();
                }
            }
            break;
        case PRE_POLICY_CLASS_COMPARISON:
            if(InterfaceDirection.INPUT.equals(direction)) {
                Map<QosChartType, QosChartDto> chartMap = qosHistoricalChartDto.getInPolicyDto().getChartMap();
                chartType = QosChartType.IN_PREPOLICY_COMPARISON_CLASS;
                if(!chartMap.isEmpty()) {
                    dataSet = chartMap.get(QosChartType.IN_PRE_POLICY).getDatasets();
                }
            } else {            
                Map<QosChartType, QosChartDto> chartMap = qosHistoricalChartDto.getOutPolicyDto().getChartMap();
                chartType = QosChartType.OUT_PREPOLICY_COMPARISON_CLASS;
                if(!chartMap.isEmpty()) {
                    dataSet = chartMap.get(QosChartType.OUT_PRE_POLICY).getDatasets();
                }
            }
            
            if(InterfaceDirection.INPUT.equals(comparisonDirection)) {
                final Map<QosChartType, QosChartDto> comparisonChartMap = comparisonChartDto.getInPolicyDto().getChartMap();
                if(!comparisonChartMap.isEmpty()) {
                    dataSet = comparisonChartMap.get(QosChartType.IN_PRE_POLICY).getDatasets();
                }
            } else {                
                final Map<QosChartType, QosChartDto> comparisonChartMap = comparisonChartDto.getOutPolicyDto().getChartMap();
                if(!comparisonChartMap.isEmpty()) {
                    dataSet = comparisonChartMap.get(QosChartType.OUT_PRE_POLICY).getDatasets();
                }
            }
            break;
        }
        return dataSet;
    }
	
	/**
	 * Gathers the datasets of a single chart DTO for a time comparison. Unlike the device
	 * gatherers, it writes the chartMap and chartType fields and leaves isAtLeastTwoKB as it was.
	 */
	public Collection<QosDatasetDto> createIfBWComparisonTimeDataset (ComparisonReportParams params, boolean isComparison, final QosHistoricalChartDto qosHistoricalChartDto, 
			 InterfaceDirection direction, QosDataType dataType, long startTime, long endTime) {
		Collection<QosDatasetDto> dataSet = new ArrayList<QosDatasetDto>();
		switch (dataType) {
		// Device bandwidth yields at most one dataset: the interface total under the chart type
		// for the given direction.
		case DEVICE_BW:
			if(InterfaceDirection.INPUT.equals(direction)) {
				chartMap = qosHistoricalChartDto.getChartMap();
				chartType = QosChartType.IN_DEVICE_COMPARISON;
				if(!chartMap.isEmpty()) {
					QosDatasetDto interfaceBw = chartMap.get(QosChartType.IN_INTERFACE_BANDWIDTH).getInterfaceBw();
					dataSet.add(interfaceBw);
				}
			} else {
				chartMap = qosHistoricalChartDto.getChartMap();
				chartType = QosChartType.OUT_DEVICE_COMPARISON;
				if(!chartMap.isEmpty()) {
					QosDatasetDto interfaceBw = chartMap.get(QosChartType.OUT_INTERFACE_BANDWIDTH).getInterfaceBw();
					dataSet.add(interfaceBw);
				}
			}
			break;
		case NBAR_COMPARISON:
			if(InterfaceDirection.INPUT.equals(direction)) {
				chartMap = qosHistoricalChartDto.getChartMap();
				chartType = QosChartType.IN_COMPARISON_NBAR;
				if(!chartMap.isEmpty()) {
					dataSet = chartMap.get(QosChartType.IN_NBAR).getDatasets();
				}
			} else {				
				chartMap = qosHistoricalChartDto.getChartMap();
				chartType = QosChartType.OUT_COMPARISON_NBAR;
				if(!chartMap.isEmpty()) {
					dataSet = chartMap.get(QosChartType.OUT_NBAR).getDatasets();
					// The cast requires getDatasets to return an ArrayList; any other collection
					// type throws ClassCastException here.
					ArrayList<QosDatasetDto> iterativeList = (ArrayList<QosDatasetDto>) dataSet;
					for(QosDatasetDto dto : iterativeList) {
						// Only datasets with points are passed to normalizeComparisonTimeWindow
						// with the startTime and endTime window.
						if(!dto.getDataPoints().isEmpty()) {
							QosReportingUtils.normalizeComparisonTimeWindow(dto, startTime, endTime);
						}
					}
				}
			}
			break;
		case POST_POLICY_CLASS_COMPARISON:
			if(InterfaceDirection.INPUT.equals(direction)) {
				chartMap = qosHistoricalChartDto.getInPolicyDto().getChartMap();
				// chartType is set to the plain policy type rather than a comparison type, and the
				// builders skip interpolation for that type as well.
				chartType = QosChartType.IN_POST_POLICY;
				if(!chartMap.isEmpty()) {
					dataSet = chartMap.get(QosChartType.IN_POST_POLICY).getDatasets();
					ArrayList<QosDatasetDto> iterativeList = (ArrayList<QosDatasetDto>) dataSet;
					for(QosDatasetDto dto : iterativeList) {
						if(!dto.getDataPoints().isEmpty()) {
							QosReportingUtils.normalizeComparisonTimeWindow(dto, startTime, endTime);
						}
					}
				}
			} else {				
				chartMap = qosHistoricalChartDto.getOutPolicyDto().getChartMap();
				chartType = QosChartType.OUT_POST_POLICY;
				if(!chartMap.isEmpty()) {
					dataSet = chartMap.get(QosChartType.OUT_POST_POLICY).getDatasets();
					ArrayList<QosDatasetDto> iterativeList = (ArrayList<QosDatasetDto>) dataSet;
					for(QosDatasetDto dto : iterativeList) {
						if(!dto.getDataPoints().isEmpty()) {
							QosReportingUtils.normalizeComparisonTimeWindow(dto, startTime, endTime);
						}
					}
				}
			}
			break;
		case PRE_POLICY_CLASS_COMPARISON:
			if(InterfaceDirection.INPUT.equals(direction)) {
				chartMap = qosHistoricalChartDto.getInPolicyDto().getChartMap();
				chartType = QosChartType.IN_PRE_POLICY;
				if(!chartMap.isEmpty()) {
					dataSet = chartMap.get(QosChartType.IN_PRE_POLICY).getDatasets();
					ArrayList<QosDatasetDto> iterativeList = (ArrayList<QosDatasetDto>) dataSet;
					for(QosDatasetDto dto : iterativeList) {
						if(!dto.getDataPoints().isEmpty()) {
							QosReportingUtils.normalizeComparisonTimeWindow(dto, startTime, endTime);
						}
					}
				}
			} else {			
				chartMap = qosHistoricalChartDto.getOutPolicyDto().getChartMap();
				chartType = QosChartType.OUT_PRE_POLICY;
				if(!chartMap.isEmpty()) {
					dataSet = chartMap.get(QosChartType.OUT_PRE_POLICY).getDatasets();
					ArrayList<QosDatasetDto> iterativeList = (ArrayList<QosDatasetDto>) dataSet;
					for(QosDatasetDto dto : iterativeList) {
						if(!dto.getDataPoints().isEmpty()) {
							QosReportingUtils.normalizeComparisonTimeWindow(dto, startTime, endTime);
						}
					}
					
				}
				
			}
			break;
		}
		return dataSet;
	}	
	
	/**
	 * The public form of the dataset builder; it switches on the chartType field, so one of the
	 * gatherers or the three-argument constructor must set it first, because switching on a null
	 * enum throws a NullPointerException. Series keys end with a slash, as in
	 * createTimeTableXYDataset.
	 */
	public TimeTableXYDataset createComparisonTimeTableXYDataset(final Collection<QosDatasetDto> qosDataSets) {
		this.isAtLeastTwoKB = false;
		List<List<DataPointDto<Number, Number>>> dataList = new ArrayList<List<DataPointDto<Number, Number>>>();
		for(QosDatasetDto qosDataSet: qosDataSets) {
			Collection<DataPointDto> qosDataPoints = qosDataSet.getDataPoints();
			List<DataPointDto<Number, Number>> dataPointList = new ArrayList<DataPointDto<Number, Number>>();
			for(DataPointDto qosDto : qosDataPoints) {
				dataPointList.add((DataPointDto<Number, Number>) qosDto);
			}

			dataList.add(dataPointList);

		}
		List<List<DataPointDto<Number, Number>>> interpolatedLists = new ArrayList<List<DataPointDto<Number, Number>>>();
		// The policy and class-comparison types keep their raw points; NBAR and device comparison
		// types are interpolated.
		switch(chartType) {
		case IN_POSTPOLICY_COMPARISON_CLASS:
		case IN_PREPOLICY_COMPARISON_CLASS:
		case OUT_POSTPOLICY_COMPARISON_CLASS:
		case OUT_PREPOLICY_COMPARISON_CLASS:
		case OUT_PRE_POLICY:
		case IN_PRE_POLICY:
		case OUT_POST_POLICY:
		case IN_POST_POLICY:
			interpolatedLists = dataList;
			break;
		default:
			interpolatedLists = Interpolator.getInterpolatedLists(dataList);
			break;
		}
		
		// check to ensure interpolatedLists is not empty
		if(interpolatedLists.isEmpty()) {
			return new TimeTableXYDataset();
		}
		
		TimeSeries timeSeries;
		TimeSeriesCollection timeSeriesCollection = new TimeSeriesCollection();		
		int index = 0;
		for(int i = 0; i < interpolatedLists.size(); ++i) {
			QosDatasetDto qosDataSet = (QosDatasetDto) qosDataSets.toArray()[i];
			if(qosDataSet.isLeaf()) {
				List<DataPointDto<Number, Number>> dataPointList = interpolatedLists.get(i);
				Collection<String> path = qosDataSet.getPath();
				String identifier = "";
				for(String item : path) {
					identifier += item + "/";
				}
				timeSeries = new TimeSeries(identifier);
				timeSeries.setDescription(identifier);
				List<Long> addedTimes = new ArrayList<Long>();
				for(DataPointDto qosDto: dataPointList) {
					float yValue = ((Number) qosDto.getY()).floatValue();
					if(!isAtLeastTwoKB && yValue > BYTE_KB_THRESHOLD) {
						isAtLeastTwoKB = true;
					}
					long xValue = qosDto.getX().longValue();
					if(!addedTimes.contains(xValue)) {
						timeSeries.add(new FixedMillisecond(qosDto.getX().longValue()), yValue);
						addedTimes.add(xValue);
					}
				}
				timeSeriesCollection.addSeries(timeSeries);
			}
		}

		// Values are multiplied by 1000 only when no leaf point exceeded 2.0, matching the flag
		// getChartUnits later reads.
		TimeTableXYDataset dataset = new TimeTableXYDataset();
		List<TimeSeries> timeSeriesList = timeSeriesCollection.getSeries();
		for(TimeSeries t : timeSeriesList) {
			for(index = 0; index < t.getItemCount(); ++index) {
				TimeSeriesDataItem dataItem = (TimeSeriesDataItem) t.getItems().get(index);
				double yValue = dataItem.getValue().doubleValue();
				if(!isAtLeastTwoKB) {
					yValue *= 1000;
				}
				dataset.add(t.getTimePeriod(index), yValue, t.getDescription());
			}
		}
		return dataset;
	}
	
	/**
	 * Offers only powers of ten from 1 to 1E18 as tick spacings, so when the axis picks its tick
	 * unit automatically, the grid falls on steps such as 100 or 1000 rather than 2 or 5.
	 */
	protected void setupRangeAxis(final NumberAxis rangeAxis) {
		final TickUnits standardUnits = new TickUnits();
		standardUnits.add(new CustomTickUnit(1));
		standardUnits.add(new CustomTickUnit(10));
		standardUnits.add(new CustomTickUnit(100));
		standardUnits.add(new CustomTickUnit(1E3));
		standardUnits.add(new CustomTickUnit(1E4));
		standardUnits.add(new CustomTickUnit(1E5));
		standardUnits.add(new CustomTickUnit(1E6));
		standardUnits.add(new CustomTickUnit(1E7));
		standardUnits.add(new CustomTickUnit(1E8));
		standardUnits.add(new CustomTickUnit(1E9));
		standardUnits.add(new CustomTickUnit(1E10));
		standardUnits.add(new CustomTickUnit(1E11));
		standardUnits.add(new CustomTickUnit(1E12));
		standardUnits.add(new CustomTickUnit(1E13));
		standardUnits.add(new CustomTickUnit(1E14));
		standardUnits.add(new CustomTickUnit(1E15));
		standardUnits.add(new CustomTickUnit(1E16));
		standardUnits.add(new CustomTickUnit(1E17));
		standardUnits.add(new CustomTickUnit(1E18));
		rangeAxis.setStandardTickUnits(standardUnits);
	}
	
	/**
	 * An inner class that formats ticks exactly as NumberTickUnit does, since valueToString only
	 * delegates to the parent.
	 */
	class CustomTickUnit extends NumberTickUnit {
		public CustomTickUnit(double size) {
			super(size);
		}
		
		@Override
		public String valueToString(double value) {
			return super.valueToString(value);
		}
	}
	
	public JFreeChart createChart(final TimeTableXYDataset dataset, final long startTime, final long minimumInterval, final double maxY) {
		
		return chart;
	}

	/**
	 * Returns the type set by the constructor or by the most recent comparison gatherer; it is
	 * null if neither has set it.
	 */
	public QosChartType getChartType() {
		return chartType;
	}
}
