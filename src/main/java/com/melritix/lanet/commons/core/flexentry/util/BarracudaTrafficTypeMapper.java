/*
 * Applies to template fields whose info element id equals that of BARRACUDA_TRAFFIC_TYPE. For
 * those fields it replaces the raw value in JSON output with the traffic type formatter's display
 * string. The field, entry and options manager play no part in the conversion; only the value
 * does.
 */
package com.melritix.lanet.commons.core.flexentry.util;

import com.melritix.lanet.commons.core.data.flex.FlexDataEntry;
import com.melritix.lanet.commons.core.formatter.BarracudaTrafficTypeDisplayFormatter;
import com.melritix.lanet.commons.core.nfstore.flex.optionsmap.FlexFlowOptionsManager;
import com.melritix.lanet.commons.core.nfstore.flex.templateconfiguration.FlexFlowTemplateField;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;

import java.util.Locale;

/**
 * Special mapper for barracuda traffic type attributes. For json output this mapper does map
 * the traffic type field to its string display value.
 */
public class BarracudaTrafficTypeMapper implements FlexFieldMapper {
	private static final BarracudaTrafficTypeDisplayFormatter displayFormatter = new BarracudaTrafficTypeDisplayFormatter();

	@Override
	public boolean isValid(FlexFlowTemplateField flexFlowTemplateField) {
		return SnmpInfoElements.BARRACUDA_TRAFFIC_TYPE.getId().equals(flexFlowTemplateField.getInfoElementId());
	}

	@Override
	public Object getJsonValueAt(FlexFlowTemplateField flexFlowTemplateField, FlexDataEntry flexDataEntry, FlexFlowOptionsManager flexFlowOptionsManager, Object value) {
		// Formatting uses the JVM default locale, so the output can differ between hosts with
		// different locale settings.
		return displayFormatter.getDisplayString(value, Locale.getDefault());
	}
}
