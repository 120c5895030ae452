/*
 * Keeps an in-memory picture of SD-WAN devices and their control WAN interfaces, built by two
 * periodic poll jobs and matched against the routers in the monitor hierarchy. Each job fetches
 * raw API models through a short-lived connector, drops entries that lack required fields, then
 * builds a new immutable snapshot object and swaps it into a volatile field. Readers therefore see
 * either the old snapshot or the new one, whole. Public lookups run between the shutdown
 * synchronizer's acquire and release, and throw once acquire fails. The interface snapshot depends
 * on the device snapshot, and a config change clears both and reschedules the jobs.
 */
package com.melritix.lanet.server.viptela;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableCollection;
import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.collection.ImmutableListBuilder;
import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.collection.ImmutableMapBuilder;
import com.melritix.commons.collection.ImmutableSet;
import com.melritix.commons.collection.ImmutableSetBuilder;
import com.melritix.commons.concurrent.ShutdownSynchronizer;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.service.HierarchyMonitorModel;
import com.melritix.lanet.commons.monitormodel.RouterMonitorModel;
import com.melritix.lanet.server.core.proxy.InternetProxyManager;
import com.melritix.lanet.server.viptela.apiModel.ViptelaApiDeviceModel;
import com.melritix.lanet.server.viptela.apiModel.ViptelaApiWanInterfaceModel;
import com.melritix.lanet.server.viptela.dto.ViptelaDeviceModel;
import com.melritix.lanet.server.viptela.dto.ViptelaWanInterfaceModel;

import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import net.jcip.annotations.Immutable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.util.Supplier;

public class SdwanDevicesManager {
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Message for the IllegalStateException that every public lookup throws when the shutdown
     * synchronizer refuses to be acquired.
     */
    private static final String ERROR_SD_WAN_DEVICES_MANAGER_CLOSED = "SD-WAN Devices Manager is closed";

    /**
     * The device job runs its first poll as soon as it is scheduled.
     */
    private static final Duration INITIAL_API_POLL_DELAY = Duration.ZERO;
    /**
     * If the device snapshot is still empty when this job first runs, every interface is filtered
     * out and the interface snapshot stays empty until the next run.
     */
    private static final Duration INITIAL_WAN_INTERFACE_POLL_DELAY = Duration.ofMinutes(1);
    /**
     * Both jobs repeat at this interval, so their first runs are one minute apart and later runs
     * keep that offset.
     */
    private static final Duration API_POLL_INTERVAL = Duration.ofMinutes(5);

    /**
     * Gates the public lookups: each successful acquire is paired with a release in a finally
     * block.
     */
    private final ShutdownSynchronizer shutdownSynchronizer = new ShutdownSynchronizer();
    private final ServerApiPollManager apiPollManager;
    private final ViptelaConfigManager viptelaConfigManager;
    private final HierarchyMonitorModel hierarchyMonitorModel;
    private final InternetProxyManager internetProxyManager;

    /**
     * Both snapshots are replaced, never mutated, by the poll callbacks and the config listener.
     * Volatile makes each new reference visible to reader threads. The initial empty snapshots
     * make lookups before the first poll return empty, false or null rather than fail.
     */
    private volatile SdWanDeviceInfoCache sdWanDeviceInfoCache = new SdWanDeviceInfoCache();
    private volatile SdWanControlWanInterfaceCache sdWanWanInterfaceCache = new SdWanControlWanInterfaceCache();

    /**
     * These hold the ids returned by addNewJob so configChanged can cancel the running jobs before
     * it schedules new ones.
     */
    private AtomicInteger deviceCacheJobId = new AtomicInteger();
    private AtomicInteger controlWanInterfaceCacheJobId = new AtomicInteger();
    private AtomicInteger connectionCacheJobId = new AtomicInteger();

    /**
     * Registers the config listener and then schedules both poll jobs, so no separate start call
     * is needed. Scheduling comes last because the poll callbacks read the fields set above.
     */
    public SdwanDevicesManager(final ServerApiPollManager apiPollManager,
                               final ViptelaConfigManager configManager,
                               final HierarchyMonitorModel hierarchyMonitorModel,
                               final InternetProxyManager internetProxyManager) {

        ValidationUtils.checkNull(apiPollManager);
        ValidationUtils.checkNull(configManager);
        ValidationUtils.checkNull(internetProxyManager);
        this.apiPollManager = apiPollManager;

        viptelaConfigManager = configManager;
        // The listener is an inner class, so it resets and reschedules this instance's fields.
        final ConfigChangeListener configChangeListener = new ConfigChangeListener();
        viptelaConfigManager.addConfigChangedListener(configChangeListener);

        this.hierarchyMonitorModel = hierarchyMonitorModel;
        this.internetProxyManager = internetProxyManager;
        addPollDevicesTask();
        addPollControlWanInterfaceTask();
    }

    /**
     * Returns only the devices that matched a router serial in the last successful device poll. A
     * later poll replaces the field rather than changing this list, so the caller keeps the
     * snapshot that was current.
     */
    public ImmutableCollection<ViptelaDeviceModel> getDevicesAdded() {
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(ERROR_SD_WAN_DEVICES_MANAGER_CLOSED);
        }

        try {
            return sdWanDeviceInfoCache.getDevices();
        } finally {
            shutdownSynchronizer.release();
        }
    }

    /**
     * True when the address is either a system IP or a local system IP of a matched device. A null
     * argument fails in checkNull before the synchronizer is touched.
     * updateControlWanInterfaceCache also calls this, so that callback throws too once the
     * synchronizer is closed.
     */
    public boolean isDeviceAlreadyAdded(final String systemIp) {
        ValidationUtils.checkNull(systemIp);

        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(ERROR_SD_WAN_DEVICES_MANAGER_CLOSED);
        }

        try {
            return sdWanDeviceInfoCache.getSystemIps().contains(systemIp)
                    || sdWanDeviceInfoCache.getLocalSystemIps().contains(systemIp);
        } finally {
            shutdownSynchronizer.release();
        }
    }

    /**
     * Null arguments return null without acquiring the synchronizer, so this path works even after
     * shutdown. Otherwise the pair is looked up in the current interface snapshot.
     */
    public String getWanInterfaceName(final String systemIP, final String color) {
        if (systemIP == null || color == null) {
            return null;
        }

        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(ERROR_SD_WAN_DEVICES_MANAGER_CLOSED);
        }

        try {
            // ControlWanInterfaceKey rejects nulls, which is why the null check above must come
            // first.
            ViptelaWanInterfaceModel model =
                    sdWanWanInterfaceCache.getInterfaceKeyToWanInterfaceModelMap().get(new ControlWanInterfaceKey(systemIP, color));
            if (model == null) {
                return null;
            }
            return model.getInterfaceName();
        } finally {
            shutdownSynchronizer.release();
        }
    }

    /**
     * Only host names of devices matched to a router serial are in this set, so an unmatched
     * device reported by the API gives false.
     */
    public boolean isDeviceAlreadyAddedByHostName(final String hostName) {
        ValidationUtils.checkNull(hostName);

        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(ERROR_SD_WAN_DEVICES_MANAGER_CLOSED);
        }

        try {
            return sdWanDeviceInfoCache.getHostNames().contains(hostName);
        } finally {
            shutdownSynchronizer.release();
        }
    }

    /**
     * A null address returns null without touching the synchronizer. The local-system-IP map is
     * checked first: if an address is the local IP of device A and the system IP of device B, A's
     * serial is returned.
     */
    public DeviceSerial getDeviceSerial(final String systemIp) {
        if (systemIp == null) {
            return null;
        }

        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(ERROR_SD_WAN_DEVICES_MANAGER_CLOSED);
        }

        try {
            DeviceSerial deviceSerial = sdWanDeviceInfoCache.getLocalSystemIpToDeviceSerialMap().get(systemIp);
            if (deviceSerial == null) {
                deviceSerial = sdWanDeviceInfoCache.getSystemIpToDeviceSerialMap().get(systemIp);
            }
            return deviceSerial;
        } finally {
            shutdownSynchronizer.release();
        }
    }

    /**
     * The three functions line up by type: the poll returns API models, the transform turns them
     * into device models, and updateCaches consumes those. The id is stored with set so the
     * listener's later get sees the newest job.
     */
    private void addPollDevicesTask() {
        deviceCacheJobId.set(apiPollManager.addNewJob(this::bulkPollDevices,
                SdwanDevicesManager::transformToImmutableDeviceModels, this::updateCaches,
                SdwanDevicesManager.API_POLL_INTERVAL.toMillis(),
                SdwanDevicesManager.INITIAL_API_POLL_DELAY.toMillis()));
        // The id is passed as a log4j Supplier, so the getter is called only when info logging is
        // enabled.
        LOGGER.info("Scheduled Viptela Devices Poll Task with Job ID: {}", new Supplier[]{deviceCacheJobId::get});
    }

    /**
     * Drops entries without a device id. Other fields are copied as they are and may be null;
     * updateCaches skips entries with a null uuid or host name.
     */
    private static List<ViptelaDeviceModel> transformToImmutableDeviceModels(
            final List<ViptelaApiDeviceModel> apiDeviceModels) {
        ValidationUtils.checkNull(apiDeviceModels);
        return apiDeviceModels.stream()
                .filter(model -> model.getDeviceId() != null)
                .map(model -> new ViptelaDeviceModel(
                        model.getDeviceId(),
                        model.getDeviceType(),
                        model.getUuid(),
                        model.getHostName(),
                        model.getSystemIp(),
                        model.getLocalSystemIp(),
                        model.getSiteId()
                ))
                .collect(Collectors.toList());
    }

    /**
     * Same three-stage job as the device poll, but for WAN interfaces and with the one-minute
     * initial delay.
     */
    private void addPollControlWanInterfaceTask() {
        controlWanInterfaceCacheJobId.set(apiPollManager.addNewJob(this::bulkPollWanInterfaces,
                SdwanDevicesManager::transformToImmutableInterfaceModels, this::updateControlWanInterfaceCache,
                SdwanDevicesManager.API_POLL_INTERVAL.toMillis(),
                SdwanDevicesManager.INITIAL_WAN_INTERFACE_POLL_DELAY.toMillis()));
        LOGGER.info("Scheduled Viptela Wan Interfaces Poll Task with Job ID: {}", new Supplier[]{controlWanInterfaceCacheJobId::get});
    }

    /**
     * Keeps only entries whose interface name, vdevice name and color are all non-null. This
     * guarantees that the ControlWanInterfaceKey built later from device name and color never
     * receives null. The vdevice name becomes the model's device name.
     */
    private static List<ViptelaWanInterfaceModel> transformToImmutableInterfaceModels(
            final List<ViptelaApiWanInterfaceModel> apiWanInterfaceModels) {
        ValidationUtils.checkNull(apiWanInterfaceModels);
        return apiWanInterfaceModels.stream()
                .filter(model -> model.getInterfaceName() != null && model.getVdeviceName() != null && model.getColor() != null)
                .map(model -> new ViptelaWanInterfaceModel(model.getVdeviceName(), model.getInterfaceName(), model.getColor()))
                .collect(Collectors.toList());
    }

    /**
     * With no configuration, returns an empty list without contacting the API. The connector is
     * opened per poll and closed by try-with-resources. Any exception is logged and turned into an
     * empty list, which makes updateControlWanInterfaceCache keep the previous snapshot.
     */
    private List<ViptelaApiWanInterfaceModel> bulkPollWanInterfaces() {
        final ViptelaConfiguration configuration = viptelaConfigManager.getConfiguration();
        if (configuration == null) {
            return Collections.emptyList();
        }

        try (final ViptelaApiConnector viptelaApiConnector = new ViptelaApiConnector(configuration,
                "Wan Interfaces",
                internetProxyManager.getConfiguration()
        )) {
            final List<ViptelaApiWanInterfaceModel> wanInterfaces = viptelaApiConnector.getWanInterfaces();
            return wanInterfaces;
        } catch (Exception e) {
            SdwanDevicesManager.LOGGER.error("Error polling sla class data from Viptela vManage", e);
            return Collections.emptyList();
        }
    }

    /**
     * Same handling as the interface poll: no configuration or any exception gives an empty list,
     * and updateCaches then leaves the previous device snapshot in place.
     */
    private List<ViptelaApiDeviceModel> bulkPollDevices() {
        final ViptelaConfiguration configuration = viptelaConfigManager.getConfiguration();
        if (configuration == null) {
            return Collections.emptyList();
        }

        try (final ViptelaApiConnector viptelaApiConnector = new ViptelaApiConnector(configuration,
                "Devices",
                internetProxyManager.getConfiguration()
        )) {
            final List<ViptelaApiDeviceModel> devices = viptelaApiConnector.getDevices();
            return devices;
        } catch (Exception e) {
            SdwanDevicesManager.LOGGER.error("Error polling sla class data from Viptela vManage", e);
            return Collections.emptyList();
        }
    }

    /**
     * An empty list returns early, so a failed or unconfigured poll keeps the old snapshot; only a
     * config change clears it.
     */
    private void updateCaches(final List<ViptelaDeviceModel> deviceModels) {
        if (deviceModels.isEmpty()) {
            return;
        }

        // Builds two lookups from the hierarchy's routers: all router serials, and host name to
        // serial. If two routers share a host name, the later one in the list wins.
        final Set<DeviceSerial> deviceSerials = new HashSet<>();
        final List<RouterMonitorModel> routerMonitorModels = hierarchyMonitorModel.getRouters();
        final Map<String, DeviceSerial> hostnameToDeviceSerialMap = new HashMap<>();
        for (final RouterMonitorModel routerMonitorModel : routerMonitorModels) {
            final String hostname = routerMonitorModel.getHostName();
            final DeviceSerial deviceSerial = routerMonitorModel.getSerial();
            hostnameToDeviceSerialMap.put(hostname, deviceSerial);
            deviceSerials.add(deviceSerial);
        }

        // All collections are filled in one pass and frozen together at the end, so they always
        // describe the same set of matched devices.
        final ImmutableListBuilder<ViptelaDeviceModel> devicesBuilder = new ImmutableListBuilder<>();
        final ImmutableMapBuilder<String, DeviceSerial> systemIpToDeviceSerialMapBuilder = new ImmutableMapBuilder<>();
        final ImmutableMapBuilder<String, DeviceSerial> localSystemIpToDeviceSerialMapBuilder = new ImmutableMapBuilder<>();
        final ImmutableMapBuilder<String, String> systemIpToSiteIdMapBuilder = new ImmutableMapBuilder<>();

        final ImmutableSetBuilder<String> systemIpsBuilder = new ImmutableSetBuilder<>();
        final ImmutableSetBuilder<String> localSystemIpsBuilder = new ImmutableSetBuilder<>();
        final ImmutableSetBuilder<String> hostNamesBuilder = new ImmutableSetBuilder<>();
        final ImmutableSetBuilder<String> vbondDeviceIdsBuilder = new ImmutableSetBuilder<>();

        LOGGER.info("Total # of devices managed by vManage: {}", deviceModels.size());

        for (final ViptelaDeviceModel apiDeviceModel : deviceModels) {
            if (apiDeviceModel == null) {
                continue;
            }

            // Vbond ids are collected before the uuid and host name checks, so a vbond device is
            // recorded even if it is skipped below.
            if ("vbond".equals(apiDeviceModel.getDeviceType())) {
                final String deviceId = apiDeviceModel.getDeviceId();
                if (deviceId != null) {
                    vbondDeviceIdsBuilder.add(deviceId);
                }
            }

            final String uuid = apiDeviceModel.getUuid();
            if (uuid == null) {
                LOGGER.error("uuid is null for device: {}", apiDeviceModel);
                continue;
            }

            final String hostname = apiDeviceModel.getHostName();
            if (hostname == null) {
                LOGGER.error("host name is null for device: {}", apiDeviceModel);
                continue;
            }

            // Matching tries the uuid as a serial first, then falls back to the host name. For
            // example, a device with uuid U1 and host name edge-1 takes serial U1 if a router has
            // it. Otherwise it takes the serial of the router named edge-1, and if neither exists
            // it is skipped.
            DeviceSerial deviceSerial = null;
            final DeviceSerial deviceSerialFromUuid = new DeviceSerial(uuid);
            if (deviceSerials.contains(deviceSerialFromUuid)) {
                deviceSerial = deviceSerialFromUuid;
            } else {
                deviceSerial = hostnameToDeviceSerialMap.get(hostname);
            }

            // Unmatched devices are logged and left out of every collection, so lookups treat them
            // as not added.
            if (deviceSerial == null) {
                LOGGER.info("{} is not added to LiveNX.", hostname);
                continue;
            }

            // A matched device stays in the device list even without a system IP, but it then
            // cannot be found by that address.
            devicesBuilder.add(apiDeviceModel);

            final String systemIp = apiDeviceModel.getSystemIp();
            if (systemIp != null) {
                systemIpsBuilder.add(systemIp);
                systemIpToDeviceSerialMapBuilder.put(systemIp, deviceSerial);
                // A site id is recorded only under a non-null system IP; devices with only a local
                // system IP get no site entry.
                final String siteId = apiDeviceModel.getSiteId();
                if (siteId != null) {
                    systemIpToSiteIdMapBuilder.put(systemIp, siteId);
                }
            }

            final String localSystemIp = apiDeviceModel.getLocalSystemIp();
            if (localSystemIp != null) {
                localSystemIpsBuilder.add(localSystemIp);
                localSystemIpToDeviceSerialMapBuilder.put(localSystemIp, deviceSerial);
            }

            // This set feeds isDeviceAlreadyAddedByHostName and the summary log below.
            final String hostName = apiDeviceModel.getHostName();
            if (hostName != null) {
                hostNamesBuilder.add(hostName);
            }
        }

        // A single volatile write publishes the whole new snapshot to readers.
        sdWanDeviceInfoCache = new SdWanDeviceInfoCache(
                devicesBuilder.freeze(),
                vbondDeviceIdsBuilder.freeze(),
                systemIpsBuilder.freeze(),
                localSystemIpsBuilder.freeze(),
                hostNamesBuilder.freeze(),
                systemIpToDeviceSerialMapBuilder.freeze(),
                localSystemIpToDeviceSerialMapBuilder.freeze(),
                systemIpToSiteIdMapBuilder.freeze());
        // This counts distinct host names, so it is smaller than the matched device count when two
        // matched devices share a host name.
        LOGGER.info("Total # of devices already added to LiveNX: {}", sdWanDeviceInfoCache.getHostNames().size());
        LOGGER.info("Devices added from vManage to LiveNX: {}", sdWanDeviceInfoCache.getHostNames());
    }

    /**
     * An empty list keeps the previous snapshot. Otherwise the whole interface map is rebuilt from
     * this poll.
     */
    private void updateControlWanInterfaceCache(final List<ViptelaWanInterfaceModel> wanInterfaceModels) {
        ValidationUtils.checkNull(wanInterfaceModels);
        if (wanInterfaceModels.isEmpty()) {
            return;
        }

        final ImmutableMapBuilder<ControlWanInterfaceKey, ViptelaWanInterfaceModel> wanInterfaceKeyToControlWanInterfaceModelMapBuilder =
                new ImmutableMapBuilder<>();
        for (final ViptelaWanInterfaceModel wanInterfaceModel : wanInterfaceModels) {
            if (wanInterfaceModel == null) {
                continue;
            }

            // The device name reported for a WAN interface is the device's system IP
            final String deviceName = wanInterfaceModel.getDeviceName();
            // Keeps an interface only if its device name appears as a system or local system IP in
            // the current device snapshot. The lookup goes through the public method, so it needs
            // the synchronizer open.
            if (!isDeviceAlreadyAdded(deviceName)) {
                continue;
            }

            final String color = wanInterfaceModel.getColor();
            // The key is the pair of device address and color, which getWanInterfaceName rebuilds
            // to find the interface name.
            wanInterfaceKeyToControlWanInterfaceModelMapBuilder.put(new ControlWanInterfaceKey(deviceName, color), wanInterfaceModel);
        }

        // The whole map is replaced, so interfaces missing from this poll disappear from lookups.
        sdWanWanInterfaceCache = new SdWanControlWanInterfaceCache(
                wanInterfaceKeyToControlWanInterfaceModelMapBuilder.freeze()
        );
        LOGGER.info("There are {} wan interfaces for the devices that's added to LiveNX.", sdWanWanInterfaceCache.getInterfaceKeyToWanInterfaceModelMap().size());
    }

    /**
     * Clears both snapshots first so lookups see an empty state at once. It then cancels the
     * stored jobs and schedules new ones, so the device job polls immediately with the new
     * configuration and the interface job follows a minute later.
     */
    private class ConfigChangeListener implements ViptelaConfigChangedListener {
        @Override
        public void configChanged(final ViptelaConfigChangedEvent event) {
            ValidationUtils.checkNull(event);
            sdWanDeviceInfoCache = new SdWanDeviceInfoCache();
            sdWanWanInterfaceCache = new SdWanControlWanInterfaceCache();
            apiPollManager.cancelJob(deviceCacheJobId.get());
            apiPollManager.cancelJob(connectionCacheJobId.get());
            apiPollManager.cancelJob(controlWanInterfaceCacheJobId.get());

            addPollDevicesTask();
            addPollControlWanInterfaceTask();
        }
    }

    /**
     * Holds one frozen map from interface key to interface model. The no-argument constructor
     * gives the empty map used at startup and after a config change.
     */
    @Immutable
    private static final class SdWanControlWanInterfaceCache {
        private final ImmutableMap<ControlWanInterfaceKey, ViptelaWanInterfaceModel> interfaceKeyToWanInterfaceModelMap;

        public SdWanControlWanInterfaceCache() {
            this.interfaceKeyToWanInterfaceModelMap = CollectionUtils.emptyImmutableMap();
        }

        public SdWanControlWanInterfaceCache(
                ImmutableMap<ControlWanInterfaceKey, ViptelaWanInterfaceModel> interfaceKeyToWanInterfaceModelMap) {
            ValidationUtils.checkNull(interfaceKeyToWanInterfaceModelMap);
            this.interfaceKeyToWanInterfaceModelMap = interfaceKeyToWanInterfaceModelMap;
        }

        public ImmutableMap<ControlWanInterfaceKey, ViptelaWanInterfaceModel> getInterfaceKeyToWanInterfaceModelMap() {
            return interfaceKeyToWanInterfaceModelMap;
        }
    }

    /**
     * Map key for the interface snapshot: two keys are equal only when both system IP and color
     * match, and hashCode uses the same two fields so equal keys hash alike.
     */
    @Immutable
    private static final class ControlWanInterfaceKey {
        private final String systemIp;
        private final String color;

        public ControlWanInterfaceKey(final String systemIp, final String color) {
            ValidationUtils.checkNull(systemIp);
            ValidationUtils.checkNull(color);
            this.systemIp = systemIp;
            this.color = color;
        }

        public String getSystemIp() {
            return systemIp;
        }

        public String getColor() {
            return color;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }

            final ControlWanInterfaceKey that = (ControlWanInterfaceKey) o;
            return Objects.equals(systemIp, that.systemIp) &&
                    Objects.equals(color, that.color);
        }

        @Override
        public int hashCode() {
            return Objects.hash(systemIp, color);
        }
    }

    /**
     * One frozen device snapshot. Every collection here is built in the same updateCaches pass
     * from the same matched devices, so the sets and maps agree with the device list.
     */
    @Immutable
    private static final class SdWanDeviceInfoCache {
        private final ImmutableList<ViptelaDeviceModel> devices;
        private final ImmutableSet<String> vbondDeviceIds;
        private final ImmutableSet<String> systemIps;
        private final ImmutableSet<String> localSystemIps;
        private final ImmutableSet<String> hostNames;
        private final ImmutableMap<String, DeviceSerial> systemIpToDeviceSerialMap;
        private final ImmutableMap<String, DeviceSerial> localSystemIpToDeviceSerialMap;
        private final ImmutableMap<String, String> systemIpToSiteIdMap;

        /**
         * Empty snapshot used at startup and after a config change; lookups against it return
         * empty, false or null.
         */
        public SdWanDeviceInfoCache() {
            this.devices = CollectionUtils.emptyImmutableList();
            this.vbondDeviceIds = CollectionUtils.emptyImmutableSet();
            this.systemIps = CollectionUtils.emptyImmutableSet();
            this.localSystemIps = CollectionUtils.emptyImmutableSet();
            this.hostNames = CollectionUtils.emptyImmutableSet();
            this.systemIpToDeviceSerialMap = CollectionUtils.emptyImmutableMap();
            this.localSystemIpToDeviceSerialMap = CollectionUtils.emptyImmutableMap();
            this.systemIpToSiteIdMap = CollectionUtils.emptyImmutableMap();
        }

        /**
         * Only the set, list and device-serial map arguments are passed to checkAllNull; the site
         * id map is stored as given.
         */
        public SdWanDeviceInfoCache(
                final ImmutableList<ViptelaDeviceModel> devices,
                final ImmutableSet<String> vbondDeviceIds,
                final ImmutableSet<String> systemIps,
                final ImmutableSet<String> localSystemIps,
                final ImmutableSet<String> hostNames,
                final ImmutableMap<String, DeviceSerial> systemIpToDeviceSerialMap,
                final ImmutableMap<String, DeviceSerial> localSystemIpToDeviceSerialMap,
                final ImmutableMap<String, String> systemIpToSiteIdMap) {
            ValidationUtils.checkAllNull(devices, vbondDeviceIds, systemIps, localSystemIps, hostNames, systemIpToDeviceSerialMap, localSystemIpToDeviceSerialMap);
            this.devices = devices;
            this.vbondDeviceIds = vbondDeviceIds;
            this.systemIps = systemIps;
            this.localSystemIps = localSystemIps;
            this.hostNames = hostNames;
            this.systemIpToDeviceSerialMap = systemIpToDeviceSerialMap;
            this.localSystemIpToDeviceSerialMap = localSystemIpToDeviceSerialMap;
            this.systemIpToSiteIdMap = systemIpToSiteIdMap;
        }

        public ImmutableList<ViptelaDeviceModel> getDevices() {
            return devices;
        }

        public ImmutableSet<String> getVbondDeviceIds() {
            return vbondDeviceIds;
        }

        public ImmutableSet<String> getSystemIps() {
            return systemIps;
        }

        public ImmutableSet<String> getLocalSystemIps() {
            return localSystemIps;
        }

        public ImmutableSet<String> getHostNames() {
            return hostNames;
        }

        public ImmutableMap<String, DeviceSerial> getSystemIpToDeviceSerialMap() {
            return systemIpToDeviceSerialMap;
        }

        public ImmutableMap<String, DeviceSerial> getLocalSystemIpToDeviceSerialMap() {
            return localSystemIpToDeviceSerialMap;
        }

        public ImmutableMap<String, String> getSystemIpToSiteIdMap() {
            return systemIpToSiteIdMap;
        }
    }
}
