/*
 * Adapts a flow data record into a QoS query data item by wrapping it in a flex entry created once
 * in the constructor. Every query the class answers is forwarded to that single entry, so the
 * wrapper adds no state or logic of its own.
 */
package com.melritix.lanet.commons.core.qos.flex;

import com.melritix.epic.impl.common.BandPath;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.data.flex.FlexDataEntry;
import com.melritix.lanet.commons.core.data.flex.FlexDataEntryImpl;
import com.melritix.lanet.commons.core.nfstore.flex.FlexDataRecord;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FlexFlowFieldValue;
import com.melritix.lanet.commons.core.qos.QosQueryData;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElement;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.flow.store.ExporterId;

import java.util.Collection;
import java.util.UUID;

/**
 * QoS query data backed by a {@link FlexDataEntry}, built from a
 * {@link DataRecord} with {@link com.melritix.lanet.commons.core.data.flex.FlexDataEntryImpl}.
 * All {@link FlexDataEntry} methods delegate to that entry.
 *
 */
public class QosQueryDataFlex implements QosQueryData, FlexDataEntry {
	/**
	 * Set once and never replaced, so all getters read the same entry for the life of this object.
	 */
	private final FlexDataEntry flexDataEntry;

	/**
	 * The record is not kept in a field here; getDataRecord returns whatever the delegate reports.
	 */
	public QosQueryDataFlex(DataRecord dataRecord) {
		this.flexDataEntry = new FlexDataEntryImpl(dataRecord);
	}

    @Override
	public UUID getId() {
		return this.flexDataEntry.getId();
	}

	@Override
	public long getTime() {
		return flexDataEntry.getTime();
	}

	@Override
	public BandPath<String, ExporterId> getBandPath() {
		return this.flexDataEntry.getBandPath();
	}

	@Override
	public DataRecord getDataRecord() {
		return flexDataEntry.getDataRecord();
	}

	@Override
	public FlexDataRecord getFlexDataRecord() {
		return flexDataEntry.getFlexDataRecord();
	}

	/**
	 * This one override serves both interfaces, since the QoS name-mapping code also calls
	 * getDeviceSerial on plain query data items.
	 */
	@Override
	public DeviceSerial getDeviceSerial() {
		return this.flexDataEntry.getDeviceSerial();
	}

	@Override
	public ExporterId getExporterId() {
		return this.flexDataEntry.getExporterId();
	}

	@Override
	public Collection<InfoElementId> getTemplate() {
		return flexDataEntry.getTemplate();
	}

	@Override
	public String getTemplateId() {
		return this.flexDataEntry.getTemplateId();
	}

	/**
	 * Passes the element and the caller's fallback value straight through; choosing between a
	 * stored value and the fallback is left entirely to the delegate.
	 */
	@Override
	public <T, V, E> FlexFlowFieldValue<V, E> getFieldValue(InfoElement<T> infoElement, FlexFlowFieldValue<V,E> emptyValue) {
		return flexDataEntry.getFieldValue(infoElement, emptyValue);
	}
}
