/*
 * Finds a time zone for one report row by scanning its info-element values for a device serial or
 * an exporter id. On the first such value that maps to a known time zone, it returns a single
 * time-zone metadata entry.
 */
package com.melritix.lanet.server.rest.reports;

import com.melritix.commons.collection.tuple.Pair;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.report.AggregationKey;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.server.rest.resources.TimeZoneResource;
import com.melritix.lanet.server.rest.responses.MetaDataResponse;
import com.melritix.lanet.server.rest.responses.TimeZoneResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TimeZoneMetaDataGenerator implements MetaDataGenerator {
    private Map<DeviceSerial, TimeZoneResource> deviceSerialToTimeZone;

    public TimeZoneMetaDataGenerator(Map<DeviceSerial, TimeZoneResource> deviceSerialToTimeZone) {
        // The map is copied into a new HashMap, so later changes to the caller's map do not alter
        // lookups here.
        this.deviceSerialToTimeZone = new HashMap<>(deviceSerialToTimeZone);
    }

    @Override
    public List<MetaDataResponse> createMetaDataResponse(AggregationKey key, List<Pair<InfoElementId, Object>> infoElementIdsAndValues) {
        List<MetaDataResponse> responses = new ArrayList<>();
        for (Pair<InfoElementId, Object> pair : infoElementIdsAndValues) {
            InfoElementId infoElementId = pair.getFirst();
            // Exporter-id values are looked up as device serials too. A serial with no time zone
            // does not stop the scan, so a later pair can still supply one.
            if (SnmpInfoElements.DEVICE_SERIAL.getId().equals(infoElementId) || SnmpInfoElements.EXPORTER_ID.getId().equals(infoElementId)) {
                Object deviceSerialString = pair.getSecond();
                TimeZoneResource timeZoneResource = deviceSerialToTimeZone.get(new DeviceSerial(deviceSerialString.toString()));
                if (timeZoneResource != null) {
                    responses.add(new MetaDataResponse(MetadataResponseType.TIME_ZONE.getFieldName(), new TimeZoneResponse(timeZoneResource)));
                    return responses;
                }
            }
        }
        // Returns null, not an empty list, when no pair yields a time zone, so callers must check
        // for null.
        return null;
    }
}
