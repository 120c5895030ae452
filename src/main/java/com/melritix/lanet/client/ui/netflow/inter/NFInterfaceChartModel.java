/*
 * Collects NetFlow bit-rate samples for one interface chart and turns them into chart datasets.
 * Controller events for another interface, direction or aggregate type are ignored. Matching
 * incremental events drop expired time points and add new ones, while cache events rebuild
 * everything from cached values. All samples go into a normalizer keyed by dataset id, and getData
 * picks the error, blank and selected top-N datasets out of it. View events clear the data, switch
 * the chart type, or just trigger a redraw.
 */
package com.melritix.lanet.client.ui.netflow.inter;

import com.melritix.lanet.client.core.netflow.event.NFInterfaceCacheEvent;
import com.melritix.lanet.client.core.netflow.event.NFInterfaceEvent;
import com.melritix.lanet.client.core.netflow.model.inter.NFInterfaceInitialCachedValue;
import com.melritix.lanet.client.ui.netflow.event.NFInterfaceChartEvent;
import com.melritix.lanet.client.ui.netflow.event.NFViewEventable;
import com.melritix.lanet.client.ui.netflow.util.NFViewUtils;
import com.melritix.lanet.client.ui.preferences.NetFlowChartType;
import com.melritix.lanet.commons.core.netflow.AggregatorBitRateAggregationType;
import com.melritix.lanet.commons.core.netflow.NFFlowInterface;
import com.melritix.lanet.commons.remote.netflow.dto.inter.NFInterfaceBean;
import com.melritix.lanet.commons.remote.netflow.dto.inter.NFInterfaceTaskReturn;
import com.melritix.lanet.commons.ui.charts.SDFDataset;
import com.melritix.lanet.commons.ui.charts.SdfDatasetNormalizer;
import com.melritix.lanet.commons.ui.charts.SdfDatumType;
import com.melritix.lanet.commons.util.pubsub.ModelEvent;
import com.melritix.lanet.commons.util.pubsub.ModelSubscriber;
import com.melritix.lanet.commons.util.pubsub.view.ViewEvent;
import com.melritix.lanet.commons.util.pubsub.view.ViewSubscriber;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class NFInterfaceChartModel implements ModelSubscriber, ViewSubscriber {

	private final NFInterfaceChart chart;

	/**
	 * Decides which aggregate type is accepted from events. It is replaced when an
	 * INTERFACE_SWITCH_CHART_TYPE event arrives.
	 */
	private NetFlowChartType chartType = null;

	private final SdfDatasetNormalizer normalizer = new SdfDatasetNormalizer();

	// A special data set id to use as a placeholder if the data is missing
	private static final String ERROR_ID = "ERROR_ID";
	/**
	 * Gets a zero point at every sample time, so even an interval with no beans leaves a point on
	 * the time axis.
	 */
	private static final String BLANK_ID = "BLANK_ID";

	public NFInterfaceChartModel(final NFInterfaceChart chart, final NetFlowChartType chartType) {
		super();
		this.chart = chart;
		this.chartType = chartType;
	}

	@Override
	public void update(final ModelEvent event) {

		if (event instanceof NFInterfaceEvent) {
			final NFInterfaceEvent interfaceEvent = (NFInterfaceEvent) event;

			final String interfaceName = interfaceEvent.getInterfaceName();
			final NFFlowInterface direction = interfaceEvent.getFilterDirection();
			final AggregatorBitRateAggregationType aggregateType = interfaceEvent.getAggregateType();

			// Expired points are removed before new ones are added, and the chart then redraws
			// once for the whole event.
			if (this.shouldAcceptData(interfaceName, direction, aggregateType)) {
				// Remove the expired data
				final Map<NFInterfaceTaskReturn, List<NFInterfaceBean>> expiredData = interfaceEvent.getExpiredData();
				this.removeExpiredData(expiredData);

				// Update the local model
				this.updateModel(interfaceEvent.getTaskReturn(), interfaceEvent.getBeans(), false);

				// Update the chart
				this.chart.updateChart();
			}
		}
		else {
			// The class must match exactly, so subclasses of the cache event are not handled here.
			if (event.getClass() == NFInterfaceCacheEvent.class) {
				final NFInterfaceCacheEvent cacheEvent = (NFInterfaceCacheEvent) event;

				final String interfaceName = cacheEvent.getInterfaceName();
				final NFFlowInterface direction = cacheEvent.getFilterDirection();
				final AggregatorBitRateAggregationType aggregateType = cacheEvent.getAggregateType();

				if (this.shouldAcceptData(interfaceName, direction, aggregateType)) {
					// Cache events replace the history: the normalizer is cleared and each cached
					// value is replayed in the order given, placeholders included.
					this.normalizer.clear();

					for (final NFInterfaceInitialCachedValue value : cacheEvent.getCachedValues()) {
						this.updateModel(value.getTaskReturn(), value.getBeans(), value.isPlaceHolder());
					}
					this.chart.updateChart();
				}
			}
		}
	}

	/**
	 * A placeholder sample adds a zero ERROR_ID point tagged PLACEHOLDER and skips the beans.
	 * Otherwise each bean's bit rate is stored under its key at the task's end time.
	 */
	private void updateModel(final NFInterfaceTaskReturn taskReturn, final List<NFInterfaceBean> beans, final boolean isPlaceHolder) {
		final long endTime = taskReturn.getEndTime();

		this.normalizer.updateDataset(BLANK_ID, endTime, 0.0F);
		if (isPlaceHolder)
			this.normalizer.updateDataset(ERROR_ID, endTime, 0.0F, SdfDatumType.PLACEHOLDER);
		else {
			for (final NFInterfaceBean bean : beans) {
				this.normalizer.updateDataset(bean.getKey(), endTime, bean.getBitRate());
			}
		}
		this.normalizer.insertMissingData();
	}

	private boolean shouldAcceptData(final String interfaceName, final NFFlowInterface direction, final AggregatorBitRateAggregationType aggregateType) {
		// All three must match: the interface name, the filter direction, and the aggregate type
		// derived from the current chart type.
		if (this.chart.getInterfaceName().equals(interfaceName) &&
				this.chart.getDirection().equals(direction) &&
				NFViewUtils.getAggregateType(chartType).equals(aggregateType))
			return true;
		return false;
	}

	@Override
	public void update(final ViewEvent event) {
		if (event instanceof NFViewEventable) {
			final NFViewEventable netflowEvent = (NFViewEventable) event;
			switch (netflowEvent.getType()) {
			case INTERFACE_CLEAR_DISPLAY:
				this.normalizer.clear();
				this.chart.clearChart();
				break;
			// The new chart type changes which events shouldAcceptData lets through, so the old
			// data is discarded before the redraw.
			case INTERFACE_SWITCH_CHART_TYPE:
				final NFInterfaceChartEvent chartEvent = (NFInterfaceChartEvent) event;
				this.chartType = chartEvent.getChartType();
				this.normalizer.clear();
				this.chart.updateChart();
				break;
			case INTERFACE_REFRESH_CHART:
				this.chart.updateChart();
			default:
				break;
			}
		}
	}

	/**
	 * Only each task return's end time is used; points with that x value are removed, and the bean
	 * lists are not read.
	 */
	private void removeExpiredData(final Map<NFInterfaceTaskReturn, List<NFInterfaceBean>> expiredData) {
		for (final Map.Entry<NFInterfaceTaskReturn, List<NFInterfaceBean>> entry : expiredData.entrySet()) {
			final long endTime = entry.getKey().getEndTime();
			this.normalizer.removePointsWithXValue(endTime);
		}
	}



	/**
	 * Datasets come out in this order: ERROR_ID, BLANK_ID, then the top-N keys in the given order,
	 * skipping keys with no dataset. For example, keys [a, b] with only a stored and no
	 * placeholder yield [blank, a].
	 */
	public List<SDFDataset> getData(final List<String> topNKeys) {

		final List<SDFDataset> dataSets = new ArrayList<>();

		// Display the NO DATA SDFDataset
		if (this.normalizer.hasDataset(ERROR_ID)) {
			final SDFDataset errorDataset = this.normalizer.getDataset(ERROR_ID);
			dataSets.add(errorDataset);
		}
		if (this.normalizer.hasDataset(BLANK_ID)) {
			final SDFDataset blankDataset = this.normalizer.getDataset(BLANK_ID);
			dataSets.add(blankDataset);
		}

		for (final String topNId : topNKeys) {
			if (this.normalizer.hasDataset(topNId)) {
				dataSets.add(this.normalizer.getDataset(topNId));
			}
		}

		return dataSets;
	}

	public NetFlowChartType getChartType() {
		return this.chartType;
	}

}
