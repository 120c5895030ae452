/*
 * Produces one value per NetFlow entry by evaluating a single template field against the entry and
 * unwrapping the result. FlowOptionsTypeManager builds one of these for each options type whose
 * value lives in one named field.
 */
package com.melritix.lanet.commons.core.nfstore.flex.optionsmap;

import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FlexFlowFieldValue;
import com.melritix.lanet.commons.core.nfstore.flex.templateconfiguration.FlexFlowTemplateField;
import com.melritix.lanet.commons.core.nfstore.flex.templateconfiguration.FlexFlowTemplateFieldProcessing;
import com.melritix.lanet.commons.remote.netflow.NetFlowEntry;

public class FlowOptionsTypeSingleValueProcessor<T> implements FlowOptionsTypeValueProcessor<T> {
	private final FlexFlowTemplateField flexFlowTemplateField;
	private final FlexFlowTemplateFieldProcessing process = new FlexFlowTemplateFieldProcessing();

	/**
	 * Stores a new FlexFlowTemplateField rebuilt from the five getters of the given one, not the
	 * reference itself. A null argument leaves the field null.
	 */
	public FlowOptionsTypeSingleValueProcessor(FlexFlowTemplateField flexFlowTemplateField) {
		if (flexFlowTemplateField != null) {
			this.flexFlowTemplateField = new FlexFlowTemplateField(flexFlowTemplateField.getInfoElementId(), flexFlowTemplateField.getViewName(),
			        flexFlowTemplateField.getMethodName(), flexFlowTemplateField.getDescription(), flexFlowTemplateField.getReturnType());
		} else {
			this.flexFlowTemplateField = null;
		}
	}

	@Override
	public T getValue(NetFlowEntry entry) {
		// A new FlexFlowOptionsManager is created on each call. Any result that is not a
		// FlexFlowFieldValue, null included, yields null. The cast to T is unchecked, so a wrong T
		// shows up as a ClassCastException where the caller uses the value.
		Object object = process.processFieldForEntry(flexFlowTemplateField, entry, new FlexFlowOptionsManager());
		if (object instanceof FlexFlowFieldValue) {
			return (T) ((FlexFlowFieldValue) object).getObjectValue();
		}
		return null;
	}
}
