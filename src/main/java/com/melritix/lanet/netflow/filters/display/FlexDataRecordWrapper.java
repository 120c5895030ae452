/*
 * Pairs a FlexDataRecord with an attribute mapper through AbstractFlowValueObjectWrapper, and also
 * keeps the record itself so getFlexDataRecord can return it.
 */
package com.melritix.lanet.netflow.filters.display;

import com.melritix.lanet.commons.core.nfstore.flex.FlexDataRecord;

public class FlexDataRecordWrapper extends AbstractFlowValueObjectWrapper<FlexDataRecord> implements NFValueObject {

	private final FlexDataRecord flexDataRecord;

	public FlexDataRecordWrapper(NFValueObjectAttributeMapper<FlexDataRecord> attributeMapper, FlexDataRecord flexDataRecord) {
		super(attributeMapper, flexDataRecord);
		this.flexDataRecord = flexDataRecord;
	}

	@Override
	public FlexDataRecord getFlexDataRecord() {
		return flexDataRecord;
	}

}
