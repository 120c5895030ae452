/*
 * Publishes a legend title together with aggregated filter data keyed by resolved colour-mapping
 * labels. All three constructor arguments go through checkNull, and the source is kept in a
 * BasicPublishedEvent for getSource. The map is stored and returned as the same reference that was
 * passed in, so the publisher and every subscriber share one map.
 */
package com.melritix.lanet.client.core.netflow.event;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.AggregateFilterData;
import com.melritix.lanet.commons.util.pubsub.BasicPublishedEvent;
import com.melritix.lanet.commons.util.pubsub.ModelEvent;
import com.melritix.lanet.netflow.filters.display.components.model.ResolvedColorMappingDefinitionAlternateLabelWrapper;

import java.util.Map;

public class NFColorMappingAggregationDataUpdateEvent implements ModelEvent {

	private final BasicPublishedEvent event;

	private final String legendTitle;

	private final Map<ResolvedColorMappingDefinitionAlternateLabelWrapper, AggregateFilterData> colorMappingAggregationData;

	/**
	 * The source is typed as String here, narrower than the Object that sibling events accept,
	 * though getSource still returns it as Object.
	 */
	public NFColorMappingAggregationDataUpdateEvent(final String source, final String legendTitle,
			final Map<ResolvedColorMappingDefinitionAlternateLabelWrapper, AggregateFilterData> colorMappingAggregationData) {
		ValidationUtils.checkNull(source);
		ValidationUtils.checkNull(legendTitle);
		ValidationUtils.checkNull(colorMappingAggregationData);
		this.event = new BasicPublishedEvent(source);
		this.legendTitle = legendTitle;
		this.colorMappingAggregationData = colorMappingAggregationData;
	}

	@Override
	public Object getSource() {
		return this.event.getSource();
	}

	public String getLegendTitle() {
		return this.legendTitle;
	}

	/**
	 * Returns the stored map itself, not a copy, so changes made through it are seen by every
	 * holder of this event.
	 */
	public Map<ResolvedColorMappingDefinitionAlternateLabelWrapper, AggregateFilterData> getData() {
		return this.colorMappingAggregationData;
	}
}
