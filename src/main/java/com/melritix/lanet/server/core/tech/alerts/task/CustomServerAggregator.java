/*
 * Groups flex data entries by a key that a subclass supplies and folds each group into one entry
 * by merging records pairwise. Subclasses also supply the template, the fields to sum, the fields
 * to take the maximum of, and custom per-field aggregators. From these, one record merger is built
 * on each call to aggregate. The first entry for a key is stored unchanged, and each later entry
 * with that key is merged into the running result. The grouped map then passes through an
 * overridable hook, which by default returns its values.
 */
package com.melritix.lanet.server.core.tech.alerts.task;

import com.melritix.lanet.commons.core.data.flex.FlexDataEntry;
import com.melritix.lanet.commons.core.data.flex.FlexDataEntryImpl;
import com.melritix.lanet.commons.core.nfstore.flex.optionsmap.FlexFlowOptionsManager;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexAggregationAlgorithmDefinition;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexAggregationAlgorithms;
import com.melritix.lanet.commons.core.tech.alerts.task.ServerAggregator;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecordBuilder;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.data.Template;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.server.core.tech.alerts.task.aggregators.CustomInfoElementAggregator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class CustomServerAggregator<T> implements ServerAggregator {

	private final static Logger LOGGER = LogManager.getLogger();

	public abstract Template getTemplate();

	protected abstract List<InfoElementId> getSumFields();
	protected abstract List<InfoElementId> getMaxFields();
	protected abstract Map<InfoElementId, CustomInfoElementAggregator<?>> getCustomAggregators();
	protected abstract T getKey(FlexDataEntry flexDataEntry);

	@Override
	public List<FlexDataEntry> aggregate(final List<FlexDataEntry> flexDataEntries, FlexFlowOptionsManager optionsManager) {
		final Map<T, FlexDataEntry> aggregated = new HashMap<>();
		// Built once per call, so the subclass's field lists, custom aggregators and template are
		// read fresh at the start of each aggregate run.
		final CustomDataRecordAggregator flexByteArrayAggregation = getAggregator();

		for (final FlexDataEntry flexDataEntry : flexDataEntries) {
			try {
				final T key = getKey(flexDataEntry);
				if (key == null) {
					LOGGER.error("Key should never return null");
				} else {
					final FlexDataEntry runningAggregate = aggregated.get(key);
					// A key seen for the first time keeps the original entry object; only later
					// matches produce a new merged entry.
					if (runningAggregate == null) {
						aggregated.put(key, flexDataEntry);
					} else {
						final DataRecord aggregate = flexByteArrayAggregation.aggregate(runningAggregate.getDataRecord(), flexDataEntry.getDataRecord());
						aggregated.put(key, new FlexDataEntryImpl(aggregate));
					}
				}
			} catch (InvalidDataException e) {
				// An entry that fails is logged and skipped, and the running aggregate for its key
				// stays as it was before that entry.
				LOGGER.warn("", e);
			} catch (Exception e) {
				LOGGER.error("", e);
			}
		}
		List<FlexDataEntry> aggregatedEntries = handleAggregatedEntries(aggregated, optionsManager);

		return aggregatedEntries;
	}

	protected List<FlexDataEntry> handleAggregatedEntries(Map<T, FlexDataEntry> aggregatedEntries, FlexFlowOptionsManager optionsManager) {
		// The values come from a HashMap, so the returned list has no defined order.
		return new ArrayList<FlexDataEntry>(aggregatedEntries.values());
	}



	private CustomDataRecordAggregator getAggregator() {
		final FlexAggregationAlgorithmDefinition.Builder flexAggDefBuilder = FlexAggregationAlgorithmDefinition.builder();

		List<InfoElementId> maxFields = getMaxFields();
		// A null list from the subclass means there are no fields of that kind.
		if(maxFields!=null){
			for (final InfoElementId type : maxFields) {
				flexAggDefBuilder.addOrUpdateAggregationMethod(type, FlexAggregationAlgorithms.MAX);
			}
		}

		// Sum fields are registered after max fields, so for an id in both lists the SUM call is
		// the last one made.
		List<InfoElementId> sumFields = getSumFields();
		if(sumFields!=null){
			for (final InfoElementId type : sumFields) {
				flexAggDefBuilder.addOrUpdateAggregationMethod(type, FlexAggregationAlgorithms.SUM);
			}
		}

		final FlexAggregationAlgorithmDefinition flexAggregationDefinition = flexAggDefBuilder.build();
		final DataRecordBuilder dataRecordBuilder = new DataRecordBuilder(getTemplate(), SnmpInfoElements.getInfoElementMap(getTemplate()));
		final CustomDataRecordAggregator aggregator = new CustomDataRecordAggregator(flexAggregationDefinition, dataRecordBuilder, getCustomAggregators());

		return aggregator;
	}

}
