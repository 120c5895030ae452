/*
 * Holds the outcome of a flow options query as nested maps: device serial, then options type, then
 * key value to a single NetFlowEntry. Two factories fill it. One takes FlowOptionsUniqueContainer
 * maps keyed by exporter ID and converts each ID to a device serial; the other takes plain maps
 * already keyed by device serial. Both copy every level into ImmutableMap through the private
 * convert helpers and a builder frozen at the end. getExporterIdSingleOptionTypeMap walks the same
 * structure back the other way, picking one options type and rekeying it by exporter ID.
 */
package com.melritix.lanet.commons.remote.netflow.dto.device;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.collection.ImmutableMapBuilder;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.nfstore.flex.optionsmap.FlowOptionsType;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.store.ExporterId;
import com.melritix.lanet.commons.core.tech.nodedistro.NodeResult;
import com.melritix.lanet.commons.remote.netflow.NetFlowEntry;

import java.io.Serializable;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Result of a flow options query: the options entries per options type, per device serial.
 */
public class FlowOptionsDevicesQueryResult implements NodeResult, Serializable {
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Shared empty result, built through fromDeviceSerialMap from an empty map so it follows the
     * same construction path as any other instance; getExporterIdSingleOptionTypeMap on it takes
     * the empty branch.
     */
    public static final FlowOptionsDevicesQueryResult EMPTY_INSTANCE = fromDeviceSerialMap(CollectionUtils.<DeviceSerial, Map<FlowOptionsType, Map<Object, NetFlowEntry>>>emptyImmutableMap());


    /**
     * devicesOptionsTypesMap : map of options Types by options IDs, per device Serial
     * Each option type map stores only one value per option ID (even if there were multiple ones)
     *
     */
    private final ImmutableMap<DeviceSerial, ImmutableMap<FlowOptionsType, ImmutableMap<Object, NetFlowEntry>>> devicesOptionsTypesMap;



    /**
     * Private so that instances come only from the two factories, which both hand over a map built
     * from ImmutableMap values at every level.
     */
    private FlowOptionsDevicesQueryResult(ImmutableMap<DeviceSerial, ImmutableMap<FlowOptionsType, ImmutableMap<Object, NetFlowEntry>>> devicesOptionsTypesMap) {
        ValidationUtils.checkNull(devicesOptionsTypesMap);
        this.devicesOptionsTypesMap = devicesOptionsTypesMap;
    }


    /**
     * Creates a new instance of this class given a map containing FlowOptionsUniqueContainer instances
     * (containers holding entries with a unique key) per exporter ID.
     * Exporter IDs that cannot be converted to a device serial are skipped.
     */
    public static FlowOptionsDevicesQueryResult fromExporterIdMap(Map<ExporterId, Map<FlowOptionsType, FlowOptionsUniqueContainer>> devicesOptionsTypesMap) {
        ValidationUtils.checkNull(devicesOptionsTypesMap);
        ImmutableMapBuilder<DeviceSerial, ImmutableMap<FlowOptionsType, ImmutableMap<Object, NetFlowEntry>>> devicesOptionsTypesMapBuilder = new ImmutableMapBuilder<>();

        // Each exporter is handled on its own, so one that fails conversion is dropped without
        // affecting the others.
        for (Entry<ExporterId, Map<FlowOptionsType, FlowOptionsUniqueContainer>> deviceEntry : devicesOptionsTypesMap.entrySet()) {
            ExporterId exporterId = deviceEntry.getKey();
            try {
                DeviceSerial deviceSerial = exporterId.toDeviceSerial();
                ImmutableMap<FlowOptionsType, ImmutableMap<Object, NetFlowEntry>> optionsTypeMap = convertUniqueContainerOptionsMapToImmutable(deviceEntry.getValue());
                devicesOptionsTypesMapBuilder.put(deviceSerial, optionsTypeMap);
            } catch (InvalidDataException e) {
                LOGGER.warn("Unable to convert exporter ID " + exporterId.toString() + " to a device serial", e);

            }
        }



        // An input whose every exporter fails conversion yields an empty result rather than an
        // error.
        return new FlowOptionsDevicesQueryResult(devicesOptionsTypesMapBuilder.freeze());
    }


    /**
     * Creates a new instance of this class given a map of options entries per options type, per device serial.
     */
    public static FlowOptionsDevicesQueryResult fromDeviceSerialMap(Map<DeviceSerial, Map<FlowOptionsType, Map<Object, NetFlowEntry>>> devicesOptionsTypesMap) {
        ValidationUtils.checkNull(devicesOptionsTypesMap);
        ImmutableMapBuilder<DeviceSerial, ImmutableMap<FlowOptionsType, ImmutableMap<Object, NetFlowEntry>>> devicesOptionsTypesMapBuilder = new ImmutableMapBuilder<>();

        // Unlike fromExporterIdMap there is no conversion step here, so every input device appears
        // in the result, each inner map copied through convertOptionsMapToImmutable.
        for (Entry<DeviceSerial, Map<FlowOptionsType, Map<Object, NetFlowEntry>>> deviceEntry : devicesOptionsTypesMap.entrySet()) {
            DeviceSerial deviceSerial = deviceEntry.getKey();
            ImmutableMap<FlowOptionsType, ImmutableMap<Object, NetFlowEntry>> optionsTypeMap = convertOptionsMapToImmutable(deviceEntry.getValue());
            devicesOptionsTypesMapBuilder.put(deviceSerial, optionsTypeMap);
        }


        return new FlowOptionsDevicesQueryResult(devicesOptionsTypesMapBuilder.freeze());
    }


    /**
     * Returns the stored nested map as is, with no copy.
     */
    public ImmutableMap<DeviceSerial,ImmutableMap<FlowOptionsType, ImmutableMap<Object, NetFlowEntry>>> getDevicesOptionsTypesMap() {
        return devicesOptionsTypesMap;
    }


    /**
     * Extracts one options type across all devices, rekeyed by exporter ID. For example, with
     * device A holding types T1 and T2 and device B holding only T2, asking for T1 gives a single
     * entry, A's exporter ID mapped to A's T1 entries, while asking for T2 gives both devices.
     */
    public ImmutableMap<ExporterId, ImmutableMap<Object, NetFlowEntry>> getExporterIdSingleOptionTypeMap(FlowOptionsType flowOptionsType) {
        ValidationUtils.checkNull(flowOptionsType);

        // An empty result skips the builder and returns the empty map from CollectionUtils.
        if (!devicesOptionsTypesMap.isEmpty()) {
            ImmutableMapBuilder<ExporterId, ImmutableMap<Object, NetFlowEntry>> devicesOptionsTypesMapBuilder = new ImmutableMapBuilder<>();

            for (Entry<DeviceSerial, ImmutableMap<FlowOptionsType, ImmutableMap<Object, NetFlowEntry>>> deviceEntry : devicesOptionsTypesMap.entrySet()) {
                DeviceSerial deviceSerial = deviceEntry.getKey();
                ImmutableMap<FlowOptionsType, ImmutableMap<Object, NetFlowEntry>> optionsTypeMap = deviceEntry.getValue();
                ImmutableMap<Object, NetFlowEntry> optionsMap = optionsTypeMap.get(flowOptionsType);
                // Devices with no entries for the requested type are left out instead of being
                // mapped to null or to an empty map.
                if (optionsMap != null) {
                    // Reverses the device serial conversion done in fromExporterIdMap, so the keys
                    // come back as exporter IDs.
                    ExporterId exporterId = ExporterId.fromDeviceSerial(deviceSerial);
                    devicesOptionsTypesMapBuilder.put(exporterId, optionsMap);
                }
            }

            return devicesOptionsTypesMapBuilder.freeze();
        } else {
            return CollectionUtils.emptyImmutableMap();
        }
    }


    /**
     * Per options type, takes each container's map of key value to entry, which already holds one
     * entry per key, and copies it into an ImmutableMap.
     */
    private static ImmutableMap<FlowOptionsType, ImmutableMap<Object, NetFlowEntry>> convertUniqueContainerOptionsMapToImmutable(Map<FlowOptionsType, FlowOptionsUniqueContainer> optionsTypeMap) {
        ValidationUtils.checkNull(optionsTypeMap);
        ImmutableMapBuilder<FlowOptionsType, ImmutableMap<Object, NetFlowEntry>> optionsTypeMapBuilder = new ImmutableMapBuilder<>();

        for (Entry<FlowOptionsType, FlowOptionsUniqueContainer> optionsTypeEntry : optionsTypeMap.entrySet()) {
            FlowOptionsType flowOptionsType = optionsTypeEntry.getKey();
            ImmutableMap<Object, NetFlowEntry> keyValuesNetFlowEntryMap = CollectionUtils.toImmutableMap(optionsTypeEntry.getValue().getEntryMap());
            optionsTypeMapBuilder.put(flowOptionsType, keyValuesNetFlowEntryMap);
        }

        return optionsTypeMapBuilder.freeze();
    }

    /**
     * Same conversion as convertUniqueContainerOptionsMapToImmutable, but the inner values are
     * plain maps from key value to entry rather than containers.
     */
    private static ImmutableMap<FlowOptionsType, ImmutableMap<Object, NetFlowEntry>> convertOptionsMapToImmutable(Map<FlowOptionsType, Map<Object, NetFlowEntry>> optionsTypeMap) {
        ValidationUtils.checkNull(optionsTypeMap);
        ImmutableMapBuilder<FlowOptionsType, ImmutableMap<Object, NetFlowEntry>> optionsTypeMapBuilder = new ImmutableMapBuilder<>();

        for (Entry<FlowOptionsType, Map<Object, NetFlowEntry>> optionsTypeEntry : optionsTypeMap.entrySet()) {
            FlowOptionsType flowOptionsType = optionsTypeEntry.getKey();
            ImmutableMap<Object, NetFlowEntry> keyValuesNetFlowEntryMap = CollectionUtils.toImmutableMap(optionsTypeEntry.getValue());
            optionsTypeMapBuilder.put(flowOptionsType, keyValuesNetFlowEntryMap);
        }

        return optionsTypeMapBuilder.freeze();
    }
}
