/*
 * Maps device serials, or older exporter ids, to band paths and query paths in a bandwidth store.
 * Every serial is converted to an ExporterId and paired with the root Path, so insertion and
 * single-device queries resolve to the same path. Multi-device lookups collect those band paths
 * into an immutable list that a QueryPath wraps. The all-devices query uses the root node instead.
 */
package com.melritix.lanet.commons.core.tech.snmp.store;

import com.melritix.commons.collection.ImmutableCollectors;
import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.epic.Path;
import com.melritix.epic.impl.common.BandPath;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.tech.flow.store.ExporterId;
import com.melritix.lanet.commons.core.tech.flow.store.QueryPath;

import java.util.Arrays;
import java.util.Collection;

public final class BandwidthStoreSchemaManager {

    private BandwidthStoreSchemaManager() {
    }

    /**
     * This returns the same band path as resolveQueryBandPathForDevice, so data written for a
     * serial is found by querying that serial.
     */
    public static BandPath<String, ExporterId> resolveInsertionPath(DeviceSerial deviceSerial) {
        ValidationUtils.checkNull(deviceSerial);
        return getDeviceBandPath(deviceSerial);
    }

    @Deprecated
    public static BandPath<String, ExporterId> resolveInsertionPath(ExporterId exporterId) {
        ValidationUtils.checkNull(exporterId);
        return getDeviceBandPath(exporterId);
    }

    public static QueryPath resolveQueryPathForAllDevices() {
        return QueryPath.forRootNode();
    }

    public static BandPath<String, ExporterId> resolveQueryBandPathForDevice(DeviceSerial deviceSerial) {
        ValidationUtils.checkNull(deviceSerial);
        return getDeviceBandPath(deviceSerial);
    }

    /**
     * This produces one band path per element, duplicates included, by reusing the single-device
     * resolver on each element.
     */
    public static ImmutableList<BandPath<String, ExporterId>> resolveQueryBandPathsForDevices(Collection<DeviceSerial> deviceSerials) {
        ValidationUtils.checkNull(deviceSerials);
        return deviceSerials.stream()
            .map(BandwidthStoreSchemaManager::resolveQueryBandPathForDevice)
            .collect(ImmutableCollectors.toImmutableList());
    }

    /**
     * Arrays.asList wraps the varargs array. Passing no serials gives an empty collection.
     */
    public static ImmutableList<BandPath<String, ExporterId>> resolveQueryBandPathsForDevices(DeviceSerial... deviceSerials) {
        return resolveQueryBandPathsForDevices(Arrays.asList(deviceSerials));
    }

    /**
     * Unlike resolveQueryPathForAllDevices, this limits the query to the band paths of the listed
     * devices rather than the root node.
     */
    public static QueryPath resolveQueryPathForDevices(Collection<DeviceSerial> deviceSerials) {
        ValidationUtils.checkNull(deviceSerials);
        return QueryPath.forBandPaths(resolveQueryBandPathsForDevices(deviceSerials));
    }

    public static QueryPath resolveQueryPathForDevices(DeviceSerial... deviceSerials) {
        return resolveQueryPathForDevices(Arrays.asList(deviceSerials));
    }

    /**
     * Resolves a {@link QueryPath} to apply on a request to get data for all the given exporter ids as lowest level indexes.
     */
    @Deprecated
    public static QueryPath resolveQueryPathForDevicesAsExporterIds(ExporterId... exporterIds) {
        return resolveQueryPathForDevicesAsExporterIds(Arrays.asList(exporterIds));
    }

    @Deprecated
    public static QueryPath resolveQueryPathForDevicesAsExporterIds(Collection<ExporterId> exporterIds) {
        ValidationUtils.checkNull(exporterIds);
        // Exporter ids go straight to the ExporterId overload and skip the serial conversion.
        return QueryPath.forBandPaths(exporterIds.stream()
            .map(BandwidthStoreSchemaManager::getDeviceBandPath)
            .collect(ImmutableCollectors.toImmutableList()));
    }

    /**
     * Converting first funnels both overloads into the ExporterId form. A serial and the id
     * produced from it by ExporterId.fromDeviceSerial therefore map to identical paths.
     */
    private static BandPath<String, ExporterId> getDeviceBandPath(DeviceSerial deviceSerial) {
        ValidationUtils.checkNull(deviceSerial);

        return getDeviceBandPath(ExporterId.fromDeviceSerial(deviceSerial));
    }

    /**
     * The band key is always the root Path, so the exporter id is the only thing that tells
     * devices apart.
     */
    private static BandPath<String, ExporterId> getDeviceBandPath(ExporterId exporterId) {
        ValidationUtils.checkNull(exporterId);

        return new BandPath<>(Path.root(), exporterId);
    }

}
