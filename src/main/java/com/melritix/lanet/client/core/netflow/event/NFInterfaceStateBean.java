/*
 * Mutable holder for interface view state: a polling-paused flag, the top-N keys, the selected
 * subset of keys and the aggregation type. Both key lists are replaced by clear-then-addAll and
 * returned as fresh copies, so the bean owns its lists. aggregateType stays null until
 * setAggregateType is called.
 */
package com.melritix.lanet.client.core.netflow.event;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.netflow.AggregatorBitRateAggregationType;

import java.util.ArrayList;
import java.util.List;

public class NFInterfaceStateBean {

	private boolean isPollingPaused = false;

	private List<String> topNKeys = new ArrayList<>();

	private List<String> selectedNKeys = new ArrayList<>();

	private AggregatorBitRateAggregationType aggregateType;

	public NFInterfaceStateBean() {
	}

	public boolean isPollingPaused() {
		return this.isPollingPaused;
	}

	public void setPollingPaused(final boolean isPaused) {
		this.isPollingPaused = isPaused;
	}

	/**
	 * Unlike setSelectedTopNKeys there is no null check. A null argument fails in addAll after
	 * clear has already emptied the list.
	 */
	public void setTopNKeys(final List<String> topNKeys) {
		this.topNKeys.clear();
		this.topNKeys.addAll(topNKeys);
	}

	public List<String> getTopNKeys() {
		return new ArrayList<>(this.topNKeys);
	}

	/**
	 * Returns a copy, so editing the result does not change the stored selection.
	 */
	public List<String> getSelectedTopNKeys() {
		return new ArrayList<>(this.selectedNKeys);
	}

	/**
	 * The selection is stored independently of getTopNKeys; nothing here checks that it is a
	 * subset.
	 */
	public void setSelectedTopNKeys(final List<String> selectedTopNKeys) {
		ValidationUtils.checkNull(selectedTopNKeys);
		this.selectedNKeys.clear();
		this.selectedNKeys.addAll(selectedTopNKeys);
	}

	public void setAggregateType(final AggregatorBitRateAggregationType aggregateType) {
		ValidationUtils.checkNull(aggregateType);
		this.aggregateType = aggregateType;
	}

	public AggregatorBitRateAggregationType getAggregateType() {
		return this.aggregateType;
	}

}
