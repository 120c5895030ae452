/*
 * Base for entry mergers. A subclass is built from either a settings entry or a display filter.
 * The constructor used stores a copy in masterEntry or masterFilter, and the other field stays
 * null. Each constructor also starts an empty map from FilterOn to values for subclasses to fill.
 */
package com.melritix.lanet.client.ui.netflow.reporting;

import com.melritix.lanet.netflow.filters.display.NFDisplayFilter;
import com.melritix.lanet.netflow.filters.display.components.model.FilterOn;
import com.melritix.lanet.netflow.filters.display.components.model.NFDisplayFilterSettingsEntry;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class AbstractEntryMerger implements EntryMerger {
	protected NFDisplayFilter masterFilter;
	protected NFDisplayFilterSettingsEntry masterEntry;
	/**
	 * LinkedHashMap keeps keys in the order they are first put.
	 */
	protected Map<FilterOn, Object> filterLinkedMap;

	public AbstractEntryMerger(NFDisplayFilterSettingsEntry masterEntry) {
		if (this.masterEntry == null) {
			this.masterEntry = NFDisplayFilterSettingsEntry.newEditableInstance(masterEntry);
		}
		filterLinkedMap = new LinkedHashMap<FilterOn, Object>();
	}

	public AbstractEntryMerger(NFDisplayFilter masterFilter) {
		if (this.masterFilter == null) {
			this.masterFilter = NFDisplayFilter.newInstance(masterFilter);
		}
		filterLinkedMap = new LinkedHashMap<FilterOn, Object>();
	}

}
