/*
 * Carries resolved values for one info element id: a string-to-string name table and an optional
 * FlowOptionsResult whose entries and value processor turn options records into values of type T.
 * Constructors start empty, copy another mapper's table, or attach a new result while keeping an
 * existing table; the result processor uses that last form to carry names forward.
 * QoSClassificationHierarchy reads the options map and processor together.
 */
package com.melritix.lanet.commons.core.nfstore.flex.optionsmap;

import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.remote.netflow.NetFlowEntry;
import com.melritix.lanet.commons.remote.netflow.dto.device.FlowOptionsResult;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class maps ids to names resolved using an options filter.
 */
public class FlexFlowOptionsMapper<T> implements Serializable {

	private final static Logger LOGGER = LogManager.getLogger();

	/**
	 * Fixed at construction; the mapper-plus-result constructor takes it from the source mapper,
	 * so the new result's key id never replaces it.
	 */
	private final InfoElementId infoElementId;
	private final Map<String, String> mapping = new HashMap<>();
	/**
	 * Null unless a constructor sets it; getOptionsMap needs it non-null, while
	 * getFlowOptionsTypeValueProcessor returns null when it is absent.
	 */
	private FlowOptionsResult flowOptionResult;

	/**
	 * Copies the name table and builds a new FlowOptionsResult from the source result's type and
	 * entries, so this mapper gets its own result object.
	 */
	public FlexFlowOptionsMapper(final FlexFlowOptionsMapper flexFlowOptionsMapper) {
		this.infoElementId = flexFlowOptionsMapper.infoElementId;
		this.mapping.putAll(flexFlowOptionsMapper.mapping);

		if (flexFlowOptionsMapper.flowOptionResult != null) {
			this.flowOptionResult = new FlowOptionsResult(flexFlowOptionsMapper.flowOptionResult.getFlowOptionsType(), flexFlowOptionsMapper.flowOptionResult.getEntries());
		}
	}

	public FlexFlowOptionsMapper(final InfoElementId infoElementId) {
		this.infoElementId = infoElementId;
	}

	public FlexFlowOptionsMapper(final InfoElementId infoElementId, final Map<String, String> mapping) {
		this.infoElementId = infoElementId;
		this.mapping.putAll(mapping);
	}

	/**
	 * Keeps the old mapper's id and names but replaces its result with the new one instead of
	 * combining entries.
	 */
	public FlexFlowOptionsMapper(final FlexFlowOptionsMapper mapper, final FlowOptionsResult flowOptionResult) {
		this.infoElementId = mapper.getInfoElementId();
		this.mapping.putAll(mapper.mapping);
		this.flowOptionResult = flowOptionResult;
	}

	public FlexFlowOptionsMapper(final InfoElementId infoElementId, final FlowOptionsResult flowOptionResult) {
		this.infoElementId = infoElementId;
		this.flowOptionResult = flowOptionResult;
	}

	public InfoElementId getInfoElementId() {
		return infoElementId;
	}

	public String getMappedString(String key) {
		return mapping.get(key);
	}

	/**
	 * Returns a snapshot: later additions are not reflected, and the returned map cannot be
	 * modified.
	 */
	public Map<String, String> getMapping() {
		return Collections.unmodifiableMap(new HashMap<>(mapping));
	}

	public Map<Object, NetFlowEntry> getOptionsMap() {
		return this.flowOptionResult.getEntries();
	}

	public FlowOptionsTypeValueProcessor<T> getFlowOptionsTypeValueProcessor() {
		if (flowOptionResult == null) {
			return null;
		}

		return this.flowOptionResult.getFlowOptionsType().getFlowOptionsTypeValueProcessor();
	}

	@Override
	public String toString() {
		// Prints without the entry count when there is no result or no entries.
		if (flowOptionResult == null || flowOptionResult.getEntries() == null) {
			return "FlexFlowOptionsMapper [infoElementId=" + infoElementId + ", mapping=" + mapping + "]";
		}

		return "FlexFlowOptionsMapper [infoElementId=" + infoElementId + ", mapping=" + mapping + ", getOptionsMap=" + getOptionsMap().size() + "]";
	}
}
