package com.melritix.lanet.commons.core.tech.alert.store;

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

/**
 * Static helpers mapping device serials to alert store band paths and query paths. Every device
 * maps to one band under the root path, keyed by its exporter id. Writes and queries use the same
 * band.
 */
public final class AlertStoreSchemaManager {

    //////////////////////////////////////////////////////
    // Handling of band paths for alert requests/writes //
    //////////////////////////////////////////////////////

    /**
     * For the given device serial, resolve its associated
     * {@link BandPath}, suitable for alert requests and writes.
     *
     * @param deviceSerial
     *            the device serial
     * @return the band path
     * @throws IllegalArgumentException
     *             if the given device serial is <code>null</code>
     */
    public static BandPath<String, ExporterId> resolveInsertionPath(DeviceSerial deviceSerial) {
        ValidationUtils.checkNull(deviceSerial);
        // Delegates to the exporter id form, so the insertion band for a device is built the same
        // way as its query band.
        return resolveInsertionPath(ExporterId.fromDeviceSerial(deviceSerial));
    }


    /**
     * Resolves the insertion path of alerts for the given exporter id.
     *
     * @param exporterId
     *            the exporter id
     * @return the band path
     */
    @Deprecated
    public static BandPath<String, ExporterId> resolveInsertionPath(ExporterId exporterId) {
        ValidationUtils.checkNull(exporterId);
        return new BandPath<>(Path.root(), exporterId);
    }


    ////////////////////////////////////////////////
    // Handling of query paths for alert requests //
    ////////////////////////////////////////////////

    /**
     * Resolves the query path for the entire alerts schema. It offers a mean to fetch all
     * records currently available, of all devices.
     *
     * @return the query path pointing to the whole alerts schema
     */
    public static QueryPath resolveQueryPathForAllDevices() {
        // Not scoped to any band, so it selects the alerts of every device.
        return QueryPath.forRootNode();
    }


    /**
     * For the given device serial, resolve its associated
     * {@link BandPath}, suitable for alert requests.
     *
     * @param deviceSerial
     *            the device serial
     * @return the band path
     * @throws IllegalArgumentException
     *             if the given device serial is <code>null</code>
     */
    public static BandPath<String, ExporterId> resolveQueryBandPathForDevice(DeviceSerial deviceSerial) {
        ValidationUtils.checkNull(deviceSerial);
        return getDeviceBandPath(deviceSerial);
    }


    /**
     * <p>
     * Resolve band paths associated with a given collection of device serials.
     * They are all suitable for alert requests.
     * </p>
     * <p>
     * Note: if the given collection of device serials is empty, an empty list is returned.
     * </p>
     *
     * @param deviceSerials
     *            the collection of device serials. Must not be <code>null</code>.
     * @return the band paths
     * @throws IllegalArgumentException
     *             if the given device serials is <code>null</code>
     * @see AlertStoreSchemaManager#resolveQueryBandPathForDevice(DeviceSerial)
     */
    public static ImmutableList<BandPath<String, ExporterId>> resolveQueryBandPathsForDevices(Collection<DeviceSerial> deviceSerials) {
        ValidationUtils.checkNull(deviceSerials);
        // Each serial goes through the single-device method, so a null element is also rejected by
        // checkNull. The result keeps the collection's iteration order and any duplicate serials.
        return deviceSerials.stream()
                .map(AlertStoreSchemaManager::resolveQueryBandPathForDevice)
                .collect(ImmutableCollectors.toImmutableList());
    }


    /**
     * <p>
     * Resolve band paths, corresponding to the given device serials. They
     * are all suitable for alert requests.
     * </p>
     * <p>
     * Note: if no device serial is given, an empty list is returned.
     * </p>
     *
     * @param deviceSerials
     *            the device serials
     * @return the band paths
     * @see AlertStoreSchemaManager#resolveQueryBandPathForDevice(DeviceSerial)
     */
    public static ImmutableList<BandPath<String, ExporterId>> resolveQueryBandPathsForDevices(DeviceSerial... deviceSerials) {
        // Calling with no arguments yields an empty collection and so an empty list.
        return resolveQueryBandPathsForDevices(Arrays.asList(deviceSerials));
    }


    /**
     * Compute a suitable query path for fetching all alerts generated by the given collection of devices.
     *
     * @param deviceSerials
     *            the device serials
     * @return the query path
     */
    public static QueryPath resolveQueryPathForDevices(Collection<DeviceSerial> deviceSerials) {
        ValidationUtils.checkNull(deviceSerials);
        // The query path covers exactly the band paths resolved here, one per given serial.
        return QueryPath.forBandPaths(resolveQueryBandPathsForDevices(deviceSerials));
    }


    /**
     * Compute a suitable query path for fetching all alerts generated by the given devices.
     *
     * @param deviceSerials
     *            the device serials
     * @return the query path
     */
    public static QueryPath resolveQueryPathForDevices(DeviceSerial... deviceSerials) {
        return resolveQueryPathForDevices(Arrays.asList(deviceSerials));
    }

    private static BandPath<String, ExporterId> getDeviceBandPath(DeviceSerial deviceSerial) {
        ValidationUtils.checkNull(deviceSerial);
        return new BandPath<>(Path.root(), ExporterId.fromDeviceSerial(deviceSerial));
    }
}
