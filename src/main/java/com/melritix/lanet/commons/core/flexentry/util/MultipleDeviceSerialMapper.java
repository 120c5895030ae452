/*
 * Turns a device serial field into a comma-separated list of device names, one for each exporter
 * id that MultipleExporterIdEntryManager reads from the entry's record, so the incoming value does
 * not affect the result. Each exporter id is converted to a DeviceSerial and resolved by
 * getDeviceName. That method consults the live configuration first and the historical device
 * records second, then falls back to the serial string. A lookup that throws is logged and
 * contributes an empty name instead of failing the whole field.
 */
package com.melritix.lanet.commons.core.flexentry.util;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.data.flex.FlexDataEntry;
import com.melritix.lanet.commons.core.device.HistoricalDeviceInfo2;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.commons.core.nfstore.flex.optionsmap.FlexFlowOptionsManager;
import com.melritix.lanet.commons.core.nfstore.flex.templateconfiguration.FlexFlowTemplateField;
import com.melritix.lanet.commons.core.tech.flow.store.ExporterId;
import com.melritix.lanet.commons.core.tech.netflow.deduplication.MultipleExporterIdEntryManager;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.commons.domain.device.DeviceId;
import com.melritix.lanet.commons.domain.device.DeviceInfo;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class maps the device serial to the device names
 * of all exporter ids read from the entry.
 */
public class MultipleDeviceSerialMapper implements FlexFieldMapper {

    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * Created once per mapper instance and used only to pull the set of exporter ids from a
     * record.
     */
    private final MultipleExporterIdEntryManager reader = new MultipleExporterIdEntryManager();
    private final HistoricalDeviceInfoService historicalDeviceInfoService;
    private final SdfConfigManager configManager;

    public MultipleDeviceSerialMapper(HistoricalDeviceInfoService historicalDeviceInfoService,
                                      SdfConfigManager configManager) {
        ValidationUtils.checkNull(historicalDeviceInfoService);
        ValidationUtils.checkNull(configManager);
        this.historicalDeviceInfoService = historicalDeviceInfoService;
        this.configManager = configManager;
    }

    @Override
    public boolean isValid(FlexFlowTemplateField flexFlowTemplateField) {
        return SnmpInfoElements.LIVEACTION_DEVICE_SERIAL_STRING.getId().equals(flexFlowTemplateField.getInfoElementId());
    }

    @Override
    public Object getJsonValueAt(FlexFlowTemplateField flexFlowTemplateField, FlexDataEntry dataEntry, FlexFlowOptionsManager flexFlowOptionsManager, Object value) {

        Set<ExporterId> exporterIds = reader.readExporterIds(dataEntry.getFlexDataRecord());

        final List<String> collect = exporterIds.stream()
                .map(exporterId -> {
                    // Exceptions from conversion or lookup are caught per id, so one bad exporter
                    // leaves an empty slot instead of stopping the rest. For example, ids
                    // resolving to r1, a failure and r3 give r1, , r3.
                    try {
                        return getDeviceName(exporterId.toDeviceSerial());
                    } catch (Exception e) {
                        LOGGER.warn("Unable to get the device name for exporter id " + exporterId, e);
                        return "";
                    }
                })
                .collect(Collectors.toList());

        // Names appear in the order the exporter id set iterates, and an empty set yields an empty
        // string.
        return String.join(", ", collect);
    }


    private String getDeviceName(DeviceSerial deviceSerial) {

        // Look in configManager for the device info of this serial
        DeviceInfo deviceInfo = configManager.getDeviceInfo(deviceSerial);
        String hostName = null;
        // A device found in the configuration ends the search even when its host name is null.
        // That case then falls back to the serial string, not to historical data.
        if (deviceInfo != null) {
            hostName = deviceInfo.getHostName();
        } else {
            // If not found, maybe device was deleted, try to get it from saved deviceInfo
            HistoricalDeviceInfo2 historicalDeviceInfo = historicalDeviceInfoService.getHistoricalDeviceInfo(deviceSerial);
            if (historicalDeviceInfo != null) {
                // A host name from the modified device id takes priority over the one stored in
                // the historical record. The stored one is used only when the modified id is
                // absent or has a null host name.
                DeviceId modifiedDeviceId = historicalDeviceInfoService.getModifiedDeviceId(deviceSerial);
                if (modifiedDeviceId != null) {
                    hostName = modifiedDeviceId.getHostName();
                }
                if (hostName == null) {
                    hostName =  historicalDeviceInfo.getDeviceHostName();
                }
            }
        }
        // Final fallback, used when no source yielded a host name.
        return hostName == null ? deviceSerial.getSerialString() : hostName;
    }
}
