/*
 * Applies to template fields whose info element id equals that of BARRACUDA_TIMESTAMP. It replaces
 * the raw value in JSON output with the display string of an epoch-seconds formatter. One
 * formatter instance is shared by all mappers through a static field.
 */
package com.melritix.lanet.commons.core.flexentry.util;

import com.melritix.lanet.commons.core.data.flex.FlexDataEntry;
import com.melritix.lanet.commons.core.formatter.DisplayFormatter;
import com.melritix.lanet.commons.core.formatter.EpochSecondsDisplayFormatter;
import com.melritix.lanet.commons.core.nfstore.flex.optionsmap.FlexFlowOptionsManager;
import com.melritix.lanet.commons.core.nfstore.flex.templateconfiguration.FlexFlowTemplateField;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;

import java.util.Locale;

/**
 * Maps barracuda timestamps given in epoch seconds to their display value.
 */
public class EpochSecondsMapper implements FlexFieldMapper {
	private static final DisplayFormatter displayFormatter = new EpochSecondsDisplayFormatter();

	@Override
	public boolean isValid(FlexFlowTemplateField flexFlowTemplateField) {
		return SnmpInfoElements.BARRACUDA_TIMESTAMP.getId().equals(flexFlowTemplateField.getInfoElementId());
	}

	@Override
	public Object getJsonValueAt(FlexFlowTemplateField flexFlowTemplateField, FlexDataEntry flexDataEntry, FlexFlowOptionsManager flexFlowOptionsManager, Object value) {
		// Only the passed value is used, formatted with the JVM default locale.
		return displayFormatter.getDisplayString(value, Locale.getDefault());
	}
}
