/*
 * A top-level row of a JIDE expandable grid that shows one system-wide flex entry. The constructor
 * creates one FlexRow child per device entry in that entry, and the children use the nested
 * template fields. getValueAt reads the entry's aggregate record through the column's template
 * field, using the shared options manager, field processing and client services. Device serial
 * values are replaced with device info for display.
 */
package com.melritix.lanet.client.ui.dashboard.combined;

import com.jidesoft.grid.DefaultExpandableRow;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.common.core.netflow.util.NFEntryUtil;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.data.flex.FlexDataEntry;
import com.melritix.lanet.commons.core.nfstore.flex.entry.FlexFlowEntryFlowRecordImpl;
import com.melritix.lanet.commons.core.nfstore.flex.optionsmap.FlexFlowOptionsManager;
import com.melritix.lanet.commons.core.nfstore.flex.templateconfiguration.FlexFlowTemplateField;
import com.melritix.lanet.commons.core.nfstore.flex.templateconfiguration.FlexFlowTemplateFieldProcessing;
import com.melritix.lanet.commons.remote.dashboard.combined.SystemFlexEntry;
import com.melritix.lanet.commons.remote.netflow.NetFlowEntry;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A {@link DefaultExpandableRow} that represents a flex row.
 * 
 */
public class FlexExpandableRow extends DefaultExpandableRow {

	// == Members ===========================================================================================

	private final SystemFlexEntry entry;

	/**
	 * The top-level column fields. A column index is used directly as a position in this list.
	 */
	private final List<FlexFlowTemplateField> fields;

	private final FlexFlowTemplateFieldProcessing processing;

	/**
	 * The column fields given to every child FlexRow, so the expanded device rows can have
	 * different columns from this parent row.
	 */
	private final List<FlexFlowTemplateField> nestedFields;

	private final FlexFlowOptionsManager flexFlowOptionsManager;

	private final ClientServices services;

	// == Constructor(s) ====================================================================================

	public FlexExpandableRow(SystemFlexEntry entry, List<FlexFlowTemplateField> fields,
			List<FlexFlowTemplateField> nestedFields, FlexFlowOptionsManager flexFlowOptionsManager,
			FlexFlowTemplateFieldProcessing processing, ClientServices services) {
		// Every collaborator is checked before it is stored, because getValueAt and the child rows
		// dereference them without any further null checks.
		ValidationUtils.checkNull(entry);
		ValidationUtils.checkNull(fields);
		ValidationUtils.checkNull(nestedFields);
		ValidationUtils.checkNull(processing);
		ValidationUtils.checkNull(services);
		ValidationUtils.checkNull(flexFlowOptionsManager);

		this.entry = entry;
		this.fields = fields;
		this.nestedFields = nestedFields;
		this.processing = processing;
		this.services = services;
		this.flexFlowOptionsManager = flexFlowOptionsManager;

		// One child per device in the entry's map, added in the map's iteration order. An empty
		// map gives a row with no children.
		Map<DeviceSerial, FlexDataEntry> deviceBeanMap = entry.getNFSystemDeviceBeanMap();
		for (Map.Entry<DeviceSerial, FlexDataEntry> mapEntry : deviceBeanMap.entrySet()) {
			// Children share this row's options manager, processing and services, so parent and
			// child cells resolve values the same way.
			FlexRow childRow = new FlexRow(mapEntry.getValue(), this.nestedFields, this.flexFlowOptionsManager,
					processing, services);
			this.addChild(childRow);
		}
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

		// The aggregate data record is wrapped in a new NetFlowEntry adapter on each call, so
		// NFEntryUtil can read it like any flow entry.
		NetFlowEntry aggregateEntry = new FlexFlowEntryFlowRecordImpl(entry.getAggregateEntry().getDataRecord());

		if (aggregateEntry instanceof NetFlowEntry) {
			Object value = NFEntryUtil.getValueAt(templateField, aggregateEntry,
					flexFlowOptionsManager, null, processing,
					services.getCustomApplicationResolver(), services.getPortAssignmentsManager());
			// Device serials are turned into device info through FlexTableUtils so the cell shows
			// the device, not a raw serial. All other values pass through unchanged.
			if (value instanceof DeviceSerial) {
				return FlexTableUtils.getDeviceInfo(services, (DeviceSerial) value);
			} else {
				return value;
			}
		}
		return "";
	}

	/**
	 * Returns the cell class of the specified column.
	 * 
	 * @param columnIndex
	 *            The column index of the cell.
	 */
	public Class<?> getCellClassAt(int columnIndex) {
		// No bounds check here: a column outside the field list makes List.get throw
		// IndexOutOfBoundsException.
		FlexFlowTemplateField column = this.fields.get(columnIndex);
		return column.getReturnType();
	}

	public FlexFlowTemplateField getTemplateField(int column) {
		// Only an index at or past the end returns null. A negative index still reaches fields.get
		// and throws.
		if (column >= this.fields.size()) {
			return null;
		}
		return this.fields.get(column);
	}

	public List<FlexFlowTemplateField> getFields() {
		// Returns a copy, so callers can reorder or edit the list without changing this row's
		// columns.
		return new ArrayList<FlexFlowTemplateField>(fields);
	}

	public SystemFlexEntry getSystemFlexEntry() {
		return this.entry;
	}
}
