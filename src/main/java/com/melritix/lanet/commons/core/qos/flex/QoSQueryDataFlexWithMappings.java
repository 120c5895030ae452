/*
 * Pairs a set of name mappings with the list of flex entries they belong to. Each argument goes
 * through the validation helper's null check before both are stored as given, and the list is kept
 * by reference rather than copied.
 */
package com.melritix.lanet.commons.core.qos.flex;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.data.flex.FlexDataEntry;

import java.util.List;

public class QoSQueryDataFlexWithMappings {
	private final QosQueryDataNameMappings mappings;
	private final List<FlexDataEntry> entries;

	public QoSQueryDataFlexWithMappings(QosQueryDataNameMappings mappings, List<FlexDataEntry> entries) {
		ValidationUtils.checkNull(mappings);
		ValidationUtils.checkNull(entries);
		this.mappings = mappings;
		this.entries = entries;

	}
	
	public QosQueryDataNameMappings getMappings() {
		return mappings;
	}
	
	public List<FlexDataEntry> getEntries() {
		return entries;
	}
}
