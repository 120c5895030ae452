/*
 * Static helpers that build the flow store's band paths and query paths from device serials or
 * exporter ids, holding no state. Every band path comes from the private
 * getDeviceBandPath(ExporterId), which puts the exporter id under the root path. The DeviceSerial
 * overloads first convert the serial with ExporterId.fromDeviceSerial, so a device's insertion
 * path and its query band path are the same value. Collection and varargs overloads map each
 * element to a band path and wrap the list with QueryPath.forBandPaths, while the all-devices
 * query uses the root node instead.
 */
package com.melritix.lanet.node.distribution.flow;

import com.melritix.commons.collection.ImmutableList;
import com.melritix.epic.Path;
import com.melritix.epic.impl.common.BandPath;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.tech.flow.store.ExporterId;
import com.melritix.lanet.commons.core.tech.flow.store.QueryPath;

import java.util.Arrays;
import java.util.Collection;

import static com.melritix.commons.collection.ImmutableCollectors.toImmutableList;
import static com.melritix.commons.util.ValidationUtils.checkNull;

/**
 * The {@link RawFlowStoreSchemaManager} is responsible for building {@link QueryPath query paths} and {@link BandPath path bands} to allow querying the flow store.
 */
public final class RawFlowStoreSchemaManager {

    /**
     * The constructor is private because the class is used only through its static methods.
     */
    private RawFlowStoreSchemaManager() {
    }

    /**
     * Gives the same band path that resolveQueryBandPathForDevice gives for this serial, so data
     * written here is found by that device's query.
     */
    public static BandPath<String, ExporterId> resolveInsertionPath(DeviceSerial deviceSerial) {
        checkNull(deviceSerial);

        return getDeviceBandPath(deviceSerial);
    }

    @Deprecated
    public static BandPath<String, ExporterId> resolveInsertionPath(ExporterId exporterId) {
        checkNull(exporterId);

        return getDeviceBandPath(exporterId);
    }

    /**
     * Selects the root node rather than a list of band paths, so it covers every device without
     * naming any.
     */
    public static QueryPath resolveQueryPathForAllDevices() {
        return QueryPath.forRootNode();
    }

    public static BandPath<String, ExporterId> resolveQueryBandPathForDevice(DeviceSerial deviceSerial) {
        checkNull(deviceSerial);

        return getDeviceBandPath(deviceSerial);
    }

    /**
     * Each serial goes through resolveQueryBandPathForDevice, and the list keeps the collection's
     * iteration order and any duplicates; an empty collection gives an empty list.
     */
    public static ImmutableList<BandPath<String, ExporterId>> resolveQueryBandPathsForDevices(Collection<DeviceSerial> deviceSerials) {
        checkNull(deviceSerials);

        return deviceSerials.stream()
                .map(RawFlowStoreSchemaManager::resolveQueryBandPathForDevice)
                .collect(toImmutableList());
    }

    /**
     * Arrays.asList throws NullPointerException for a null array, and no elements gives an empty
     * list.
     */
    public static ImmutableList<BandPath<String, ExporterId>> resolveQueryBandPathsForDevices(DeviceSerial... deviceSerials) {
        return resolveQueryBandPathsForDevices(Arrays.asList(deviceSerials));
    }

    public static QueryPath resolveQueryPathForDevices(Collection<DeviceSerial> deviceSerials) {
        checkNull(deviceSerials);

        return QueryPath.forBandPaths(resolveQueryBandPathsForDevices(deviceSerials));
    }

    public static QueryPath resolveQueryPathForDevices(DeviceSerial... deviceSerials) {
        return resolveQueryPathForDevices(Arrays.asList(deviceSerials));
    }

    @Deprecated
    public static QueryPath resolveQueryPathForDevicesAsExporterIds(ExporterId... exporterIds) {
        return resolveQueryPathForDevicesAsExporterIds(Arrays.asList(exporterIds));
    }

    @Deprecated
    public static QueryPath resolveQueryPathForDevicesAsExporterIds(Collection<ExporterId> exporterIds) {
        checkNull(exporterIds);

        // Exporter ids skip the serial conversion and go straight to the band path builder.
        return QueryPath.forBandPaths(exporterIds.stream().map(RawFlowStoreSchemaManager::getDeviceBandPath).collect(toImmutableList()));
    }

    private static BandPath<String, ExporterId> getDeviceBandPath(DeviceSerial deviceSerial) {
        checkNull(deviceSerial);

        return getDeviceBandPath(ExporterId.fromDeviceSerial(deviceSerial));
    }

    private static BandPath<String, ExporterId> getDeviceBandPath(ExporterId exporterId) {
        checkNull(exporterId);

        // Every band path shares Path.root() as its path, so devices differ only by their exporter
        // id band.
        return new BandPath<>(Path.root(), exporterId);
    }
}
