/*
 * Produces a device serial display string for JSON output of two fields, the device serial field
 * and the exporter id field. For both, the exporter id is read from the entry's flex data record
 * using the info element that matches the template's flow version. It is then converted to a
 * device serial and formatted with the field's own display formatter. If that fails, the entry's
 * stored device serial is used instead.
 */
package com.melritix.lanet.commons.core.flexentry.util;

import com.melritix.commons.collection.ImmutableSetBuilder;
import com.melritix.commons.io.buffer.ByteBuffer;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.data.flex.FlexDataEntry;
import com.melritix.lanet.commons.core.nfstore.flex.FlexDataRecord;
import com.melritix.lanet.commons.core.nfstore.flex.optionsmap.FlexFlowOptionsManager;
import com.melritix.lanet.commons.core.nfstore.flex.templateconfiguration.FlexFlowTemplateField;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElement;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.flow.store.ExporterId;
import com.melritix.lanet.commons.core.tech.flow.store.FlowVersion;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElementsV9;

import java.util.Locale;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DeviceSerialMapper implements FlexFieldMapper {
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Ids of the two fields this mapper handles, built once and frozen into a set.
	 */
	private static final Set<InfoElementId> DEVICE_SERIAL_EXTRACTION_IDS;
	static {
		ImmutableSetBuilder<InfoElementId> builder = new ImmutableSetBuilder<>();
		builder.add(SnmpInfoElements.DEVICE_SERIAL.getId());
		builder.add(SnmpInfoElements.EXPORTER_ID.getId());
		DEVICE_SERIAL_EXTRACTION_IDS = builder.freeze();
	}

	@Override
	public boolean isValid(FlexFlowTemplateField flexFlowTemplateField) {
		return DEVICE_SERIAL_EXTRACTION_IDS.contains(flexFlowTemplateField.getInfoElementId());
	}

    @Override
    public Object getJsonValueAt(FlexFlowTemplateField flexFlowTemplateField, FlexDataEntry flexDataEntry, FlexFlowOptionsManager flexFlowOptionsManager, Object value) {
        Object objectValue = extractDeviceSerial(flexFlowTemplateField, flexDataEntry);
        // When no serial is found, the JSON value is null rather than the raw value passed in.
        if (objectValue != null) {
			return flexFlowTemplateField.getViewComponents().getDisplayFormatter().getDisplayString(objectValue, Locale.getDefault());
        } else {
            return null;
        }
    }

    /**
     * Returns null for any field other than the two handled ones. For those, it falls back to
     * whatever the entry's own getDeviceSerial returns.
     */
    private static DeviceSerial extractDeviceSerial(FlexFlowTemplateField flexFlowTemplateField, FlexDataEntry flexDataEntry) {
        FlexDataRecord flexDataRecord = flexDataEntry.getFlexDataRecord();
        if (SnmpInfoElements.DEVICE_SERIAL.getId().equals(flexFlowTemplateField.getInfoElementId())) {
            FlowVersion flowVersion = flexDataRecord.getTemplate().getFlowVersion();
            // IPFIX templates carry the exporter id under the SnmpInfoElements id; all other flow
            // versions use the V9 variant.
            InfoElement<ByteBuffer> versionedIe = flowVersion == FlowVersion.IPFIX ? SnmpInfoElements.EXPORTER_ID : SnmpInfoElementsV9.EXPORTER_ID;
            // A record without the exporter id field goes straight to the entry's stored serial.
            if (flexDataRecord.hasInfoElementId(versionedIe.getId())) {
                try {
                    ExporterId exp = new ExporterId(flexDataRecord.readFieldValue(versionedIe));
                    DeviceSerial deviceSerial = exp.toDeviceSerial();
                    // A null conversion result falls through to the fallback instead of being
                    // returned.
                    if (deviceSerial != null) {
                        return deviceSerial;
                    }
                } catch (InvalidDataException | com.melritix.lanet.commons.core.tech.flow.data.NoSuchFieldException e) {
                    // An exporter id that cannot be read or converted is only logged at warn
                    // level, and the fallback serial is still returned.
                    LOGGER.warn("could not create device serial from exporter id. Exception:" + e.getMessage());
                }
            }
            return flexDataEntry.getDeviceSerial();
        } else if (SnmpInfoElements.EXPORTER_ID.getId().equals(flexFlowTemplateField.getInfoElementId())) {
            // Here SnmpInfoElements.getInfoElement picks the versioned element from the flow
            // version, instead of the explicit IPFIX check used for the serial field.
            InfoElement<ByteBuffer> versionedIe = SnmpInfoElements.getInfoElement(flexDataRecord.getTemplate().getFlowVersion(), SnmpInfoElements.EXPORTER_ID);
                if (flexDataRecord.hasInfoElementId(versionedIe.getId())) {
                    try {
                        ExporterId exp = new ExporterId(flexDataRecord.readFieldValue(versionedIe));
                        DeviceSerial deviceSerial = exp.toDeviceSerial();
                        if (deviceSerial != null) {
                            return deviceSerial;
                        }
                    } catch (InvalidDataException | com.melritix.lanet.commons.core.tech.flow.data.NoSuchFieldException e) {
                        LOGGER.warn("could not create device serial from exporter id. Exception:" + e.getMessage());
                    }
                }
            return flexDataEntry.getDeviceSerial();
        }
        return null;
    }
}
