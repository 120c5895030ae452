/*
 * A leaf row of a JIDE grid that shows one per-device flex data record. It wraps the record once
 * in a NetFlowEntry adapter at construction. getValueAt reads each cell through the column's
 * template field with the shared options manager, processing and services. Device serial values
 * are swapped for device info. FlexExpandableRow creates these as its children, passing its nested
 * template fields as the columns.
 */
package com.melritix.lanet.client.ui.dashboard.combined;

import com.jidesoft.grid.AbstractRow;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.common.core.netflow.util.NFEntryUtil;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.data.flex.FlexDataEntry;
import com.melritix.lanet.commons.core.nfstore.flex.entry.FlexFlowEntryFlowRecordImpl;
import com.melritix.lanet.commons.core.nfstore.flex.optionsmap.FlexFlowOptionsManager;
import com.melritix.lanet.commons.core.nfstore.flex.templateconfiguration.FlexFlowTemplateField;
import com.melritix.lanet.commons.core.nfstore.flex.templateconfiguration.FlexFlowTemplateFieldProcessing;
import com.melritix.lanet.commons.remote.netflow.NetFlowEntry;

import java.util.List;

/**
 * A {@link AbstractRow} that represents a flex row.
 * 
 */
public class FlexRow extends AbstractRow {

	// == Members ===========================================================================================

	private final NetFlowEntry entry;

	/**
	 * The column fields. A column index is used directly as a position in this list.
	 */
	private final List<FlexFlowTemplateField> fields;

	private final FlexFlowTemplateFieldProcessing processing;

	private final FlexFlowOptionsManager flexFlowOptionsManager;

	private final ClientServices services;

	// == Constructor(s) ====================================================================================

	public FlexRow(FlexDataEntry entry, List<FlexFlowTemplateField> fields,
			FlexFlowOptionsManager flexFlowOptionsManager, FlexFlowTemplateFieldProcessing processing,
			ClientServices services) {
		// Every collaborator is checked before it is stored, because getValueAt dereferences them
		// without further null checks.
		ValidationUtils.checkNull(entry);
		ValidationUtils.checkNull(fields);
		ValidationUtils.checkNull(flexFlowOptionsManager);
		ValidationUtils.checkNull(processing);
		ValidationUtils.checkNull(services);

		// Only the data record is kept, wrapped once here, so each getValueAt call reuses the same
		// adapter instead of building a new one.
		this.entry = new FlexFlowEntryFlowRecordImpl(entry.getDataRecord());
		this.fields = fields;
		this.flexFlowOptionsManager = flexFlowOptionsManager;
		this.processing = processing;
		this.services = services;
	}

	// == Public methods ====================================================================================

	/**
	 * Returns the value for the specified cell.
	 * 
	 * @param columnIndex
	 *            The column index of the cell.
	 */
	public Object getValueAt(int columnIndex) {
		// Get the template field
		FlexFlowTemplateField templateField = this.fields.get(columnIndex);
		Object value = NFEntryUtil.getValueAt(templateField, this.entry, flexFlowOptionsManager, null, processing,
				services.getCustomApplicationResolver(), services.getPortAssignmentsManager());
		// Device serials are turned into device info through FlexTableUtils for display. All other
		// resolved values are returned as they are.
		if (value instanceof DeviceSerial) {
			return FlexTableUtils.getDeviceInfo(services, (DeviceSerial) value);
		} else {
			return value;
		}
	}

	/**
	 * Returns the cell class of the specified column.
	 * 
	 * @param columnIndex
	 *            The column index of the cell.
	 */
	public Class<?> getCellClassAt(int columnIndex) {
		// Unlike getTemplateField, there is no bounds check, so an out-of-range column makes
		// List.get throw IndexOutOfBoundsException.
		FlexFlowTemplateField column = this.fields.get(columnIndex);
		return column.getReturnType();
	}

	public FlexFlowTemplateField getTemplateField(int column) {
		// Only an index at or past the end gets null. A negative index still reaches fields.get
		// and throws.
		if (column >= this.fields.size()) {
			return null;
		}
		return this.fields.get(column);
	}

	/**
	 * Returns the adapter built in the constructor, not the FlexDataEntry that was passed in.
	 */
	public NetFlowEntry getEntry() {
		return this.entry;
	}
}
