package com.melritix.commons.debug.tools.profiler.viewer;

import com.melritix.commons.ui.swing.ActivationPanel;
import com.melritix.commons.util.ValidationUtils;

import java.awt.BorderLayout;
import java.util.function.Function;

import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYItemRenderer;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.data.Range;
import org.jfree.data.general.DatasetUtilities;
import org.jfree.data.xy.XYDataset;

/**
 * A JPanel containing a time series chart displayed by the profiler viewer.
 * 
 */
public class TimeSeriesChartPanel extends ActivationPanel
{
	/**
	 * Constructs a {@code TimeSeriesChartPanel} that does not recreate the
	 * chart each time the set of selected threads changes.
	 *
	 * @param model The profiler model.
	 * @param valueAxisLabel The label for the value axis or null.
	 * @param valueAxisMin The minimum range of the value axis or null.
	 * @param valueAxisMax The maximum range of the value axis or null.
	 * @param datasetExtractor A function that extracts the data set for display
	 * in the chart from a state.
	 */
	public TimeSeriesChartPanel(ViewerModel model,
	                            String valueAxisLabel,
	                            Double valueAxisMin, Double valueAxisMax,
	                            Function<ViewerModelState, XYDataset> datasetExtractor)
	{
		this(model, valueAxisLabel, valueAxisMin, valueAxisMax, datasetExtractor, false/*createChartOnUpdate*/);
	}

	/**
	 * Constructs a {@code TimeSeriesChartPanel}.
	 *
	 * @param model The profiler model.
	 * @param valueAxisLabel The label for the value axis or null.
	 * @param valueAxisMin The minimum range of the value axis or null.
	 * @param valueAxisMax The maximum range of the value axis or null.
	 * @param datasetExtractor A function that extracts the data set for display
	 * in the chart from a state.
	 * @param createChartOnUpdate If true, recreates the chart each time the set
	 * of selected threads or the range of selected samples changes. If false,
	 * only updates the axis ranges of the existing chart on such changes.
	 */
	public TimeSeriesChartPanel(ViewerModel model,
				    String valueAxisLabel,
				    Double valueAxisMin, Double valueAxisMax,
				    Function<ViewerModelState, XYDataset> datasetExtractor,
				    boolean createChartOnUpdate)
	{
		super(new BorderLayout());
		ValidationUtils.checkNull(model);
		ValidationUtils.checkNull(datasetExtractor);

		this.state = model.getState();
		this.valueAxisLabel = valueAxisLabel;
		this.valueAxisMin = valueAxisMin;
		this.valueAxisMax = valueAxisMax;
		this.datasetExtractor = datasetExtractor;

		add(BorderLayout.CENTER, chartPanel);

		model.addViewerModelListener(event -> {
			switch (event.getType()) {
				case PROFILER_DATA_CHANGED:
					this.state = event.getState();
					this.needsCreateChart = true;
					checkForUpdate();
					break;
				case SELECTED_THREADS_CHANGED:
				case SELECTED_SAMPLE_RANGE_CHANGED:
					this.state = event.getState();
					if (createChartOnUpdate) {
						this.needsCreateChart = true;
					} else {
						this.needsUpdateRange = true;
					}
					checkForUpdate();
					break;
			}
		});
	}

	@Override
	protected void showingChanged(boolean showing)
	{
		if (showing) {
			checkForUpdate();
		}
	}

	/**
	 * Work is deferred until the panel is showing; the flags accumulate while it is hidden.
	 * Recreating the chart covers a range update, so only one runs, and both flags are then
	 * cleared.
	 */
	private void checkForUpdate() {
		if (isShowing()) {
			if (needsCreateChart) {
				createChart();
			} else if (needsUpdateRange) {
				// A chart always exists here, because needsCreateChart starts true and is cleared
				// only after createChart has run.
				updateTimeRange();
			}
			needsCreateChart = false;
			needsUpdateRange = false;
		}
	}

	/**
	 * Creates a new chart.
	 *
	 */
	private void createChart()
	{
		XYDataset dataset = datasetExtractor.apply(state);

		NumberAxis valueAxis = new NumberAxis(valueAxisLabel);

		// The dataset is scanned only when at least one bound is unset. It covers the whole
		// dataset, unlike updateTimeRange, which limits the scan to the selected time window.
		Range range = valueAxisMin != null && valueAxisMax != null ?
				null :
				DatasetUtilities.findRangeBounds(dataset);

		Double lowerBound = valueAxisMin != null ?
				valueAxisMin :
				(range != null ?
						range.getLowerBound() :
						null);
		if (lowerBound != null) {
			valueAxis.setLowerBound(lowerBound);
		}

		Double upperBound = valueAxisMax != null ?
				valueAxisMax :
				(range != null ?
						range.getUpperBound() :
						null);
		if (upperBound != null) {
			valueAxis.setUpperBound(upperBound);
		}

		DateAxis timeAxis = new DateAxis("Time");

		// Auto-range is off so the time axis stays on the selected sample range instead of fitting
		// all data.
		timeAxis.setAutoRange(false);
		timeAxis.setLowerBound(state.getSelectedStartTimeMillis());
		timeAxis.setUpperBound(state.getSelectedEndTimeMillis());

		// Draws lines only, with no shape at each point.
		XYItemRenderer renderer = new XYLineAndShapeRenderer(true, false);

		XYPlot plot = new XYPlot(dataset, timeAxis, valueAxis, renderer);

		String title = null;
		boolean showLegend = true;

		JFreeChart chart = new JFreeChart(
				title,
				null/*titleFont*/,
				plot,
				showLegend);

		chartPanel.setChart(chart);
	}

	/**
	 * Updates the range of the time axis to the current {@code
	 * startTimeMillis} and {@code endTimeMillis}.
	 */
	private void updateTimeRange()
	{
		final JFreeChart chart = chartPanel.getChart();
		final XYPlot plot = (XYPlot) chart.getPlot();

		DateAxis timeAxis = (DateAxis) plot.getDomainAxis();
		timeAxis.setLowerBound(state.getSelectedStartTimeMillis());
		timeAxis.setUpperBound(state.getSelectedEndTimeMillis());

		// The value axis is refitted only on the sides with no fixed bound, and only to points
		// inside the new time window. If that window holds no points, the axis is left unchanged.
		if (valueAxisMin == null || valueAxisMax == null) {
			final Range range = findRangeBounds(
					plot.getDataset(),
					state.getSelectedStartTimeMillis(),
					state.getSelectedEndTimeMillis());
			if (range != null) {
				if (valueAxisMin == null) {
					plot.getRangeAxis().setLowerBound(range.getLowerBound());
				}
				if (valueAxisMax == null) {
					plot.getRangeAxis().setUpperBound(range.getUpperBound());
				}
			}
		}
	}

	/**
	 * Returns the range return by {@link DatasetUtilities#findRangeBounds(org.jfree.data.xy.XYDataset, boolean)}
	 * of the specified data set but considering only data points whose x values
	 * fall within the specified range.
	 *
	 * @param dataset An {@code XYDataset}.
	 * @param startTimeMillis The start value of the range of x values to
	 * consider.
	 * @param endTimeMillis The end value of the range of x values to consider.
	 *
	 * @return The range or null if no range could be determined.
	 */
	private static Range findRangeBounds(XYDataset dataset,
	                                     long startTimeMillis, long endTimeMillis)
	{
		ValidationUtils.checkNull(dataset);
		Double minY = null;
		Double maxY = null;
		final int seriesCount = dataset.getSeriesCount();
		for (int seriesIndex = 0; seriesIndex < seriesCount; ++seriesIndex) {
			final int itemCount = dataset.getItemCount(seriesIndex);
			for (int itemIndex = 0; itemIndex < itemCount; ++itemIndex) {
				final double x = dataset.getXValue(seriesIndex, itemIndex);
				// Both ends are inclusive; points exactly at the start or end time count.
				if (x < startTimeMillis || x > endTimeMillis) {
					continue;  // outside of time range
				}
				final double y = dataset.getYValue(seriesIndex, itemIndex);
				if (minY == null || minY > y) {
					minY = y;
				}
				if (maxY == null || maxY < y) {
					maxY = y;
				}
			}
		}
		// Null when no point falls inside the window.
		return minY != null && maxY != null ? new Range(minY, maxY) : null;
	}

	/**
	 * The chart panel.
	 */
	private final ChartPanel chartPanel = new ChartPanel(null/*chart*/);

	/**
	 * A function that extracts the data set for display in the chart from a
	 * state.
	 */
	private final Function<ViewerModelState, XYDataset> datasetExtractor;

	/**
	 * The profiler state.
	 */
	private ViewerModelState state;
	/**
	 * True if the chart needs to be recreated the next time checkForUpdate is
	 * called.
	 */
	private boolean needsCreateChart = true;
	/**
	 * True if the time range needs to be updated the next time checkForUpdate is
	 * called.
	 */
	private boolean needsUpdateRange = false;

	private final String valueAxisLabel;
	private final Double valueAxisMin;
	private final Double valueAxisMax;
}
