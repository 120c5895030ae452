/*
 * Package-private map key for FlexFlowOptionsManager that pairs a technology type name with either
 * a field name or an info element id, leaving the unused one null. Equality and hashing cover all
 * three fields, so a field-name key never equals an id key that has the same type name.
 */
package com.melritix.lanet.commons.core.nfstore.flex.optionsmap;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;

import java.io.Serializable;
import java.util.Objects;

class FlexFlowOptionsManagerKey implements Serializable {

	private final String flowTechnologyTypeName;
	private final String fieldName;
	private final InfoElementId infoElementId;

	/**
	 * Field-name variant; infoElementId stays null.
	 */
	FlexFlowOptionsManagerKey(final String flowTechnologyTypeName, final String fieldName) {
		ValidationUtils.checkNull(flowTechnologyTypeName);
		ValidationUtils.checkNull(fieldName);

		this.flowTechnologyTypeName = flowTechnologyTypeName;
		this.fieldName = fieldName;
		this.infoElementId = null;
	}

	FlexFlowOptionsManagerKey(final String flowTechnologyTypeName, final InfoElementId infoElementId) {
		ValidationUtils.checkNull(flowTechnologyTypeName);
		ValidationUtils.checkNull(infoElementId);

		this.flowTechnologyTypeName = flowTechnologyTypeName;
		this.fieldName = null;
		this.infoElementId = infoElementId;
	}

	public String getFlowTechnologyTypeName() {
		return flowTechnologyTypeName;
	}

	public String getFieldName() {
		return fieldName;
	}

	public InfoElementId getInfoElementId() {
		return infoElementId;
	}

	/**
	 * Null-safe on the two optional fields; the type name is non-null by construction, so hashing
	 * it directly cannot throw.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + Objects.hashCode(this.fieldName);
		result = prime * result + Objects.hashCode(this.infoElementId);
		result = prime * result + this.flowTechnologyTypeName.hashCode();
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Exact class match, so an instance of a subclass is never equal.
		if (getClass() != obj.getClass())
			return false;
		FlexFlowOptionsManagerKey other = (FlexFlowOptionsManagerKey) obj;
		if (!Objects.equals(this.fieldName, other.fieldName))
			return false;
		if (!this.flowTechnologyTypeName.equals(other.flowTechnologyTypeName))
			return false;
		if (!Objects.equals(this.infoElementId, other.infoElementId))
			return false;
		return true;
	}

	@Override
	public String toString() {
		return "FlexFlowOptionsManagerKey [flowTechnologyTypeName=" + flowTechnologyTypeName + ", fieldName=" + fieldName + ", infoElementId=" + infoElementId + "]";
	}
}
