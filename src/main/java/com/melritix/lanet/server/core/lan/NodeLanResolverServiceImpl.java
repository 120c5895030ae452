package com.melritix.lanet.server.core.lan;

import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.concurrent.SequentialNameThreadFactory;
import com.melritix.commons.ex.SnmpAuthorizationException;
import com.melritix.commons.ex.SnmpException;
import com.melritix.commons.ex.SnmpTimeoutException;
import com.melritix.commons.text.TimeIntervalFormat;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.configmanager.DeviceConfigEvent;
import com.melritix.lanet.commons.core.configmanager.SdfConfigAdapter;
import com.melritix.lanet.commons.core.configmanager.SdfConfigListener;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.ip.port.IpAddress;
import com.melritix.lanet.commons.core.lan.DeviceInterfaceCache;
import com.melritix.lanet.commons.core.lan.DeviceInterfaceEntry;
import com.melritix.lanet.commons.core.lan.FullDeviceInterfaceEntry;
import com.melritix.lanet.commons.core.lan.FullIpToMacMappingEntry;
import com.melritix.lanet.commons.core.lan.FullMacAddressForwardingEntry;
import com.melritix.lanet.commons.core.lan.IpToMacAddressCache;
import com.melritix.lanet.commons.core.lan.IpToMacMappingEntry;
import com.melritix.lanet.commons.core.lan.MacAddressForwardingEntry;
import com.melritix.lanet.commons.core.lan.MacForwardingTableCache;
import com.melritix.lanet.commons.core.service.HierarchyMonitorModel;
import com.melritix.lanet.commons.core.settings.ConnectionSettingsManager;
import com.melritix.lanet.commons.core.snmp.SnmpConnectionInfo;
import com.melritix.lanet.commons.domain.device.DeviceInfo;
import com.melritix.lanet.commons.domain.device.DeviceSettings;
import com.melritix.lanet.commons.domain.device.FullInterfaceId;
import com.melritix.lanet.commons.domain.device.InterfaceIndexId;
import com.melritix.lanet.commons.domain.device.layer2.model.InterfaceConfiguration;
import com.melritix.lanet.commons.domain.ip.Ipv6Address;
import com.melritix.lanet.commons.domain.lan.MacAddress;
import com.melritix.lanet.commons.main.SDFLoggerUtil;
import com.melritix.lanet.commons.monitormodel.RouterMonitorModel;
import com.melritix.lanet.server.core.snmp.SnmpManager;
import com.melritix.lanet.server.core.snmp.SnmpTarget;
import com.melritix.lanet.server.core.snmp.queries.DeviceIpMacAddressSnmpQueries;
import com.melritix.lanet.server.poller.poller.Snmp4jPollerUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import net.jcip.annotations.GuardedBy;

import org.apache.logging.log4j.Logger;

/**
 * Polls every device with LAN polling enabled over SNMP and keeps three caches per device:
 * interfaces, ARP (IP to MAC) mappings and bridge forwarding entries. The lookup methods only read
 * these caches and never query a device on demand. Caches are written only while isRefreshEnabled
 * is true, and stopping the timer empties all three.
 */
public class NodeLanResolverServiceImpl implements NodeLanResolverService {

    /**
     * The polling logger
     */
    private static final Logger POLLING_LOGGER = SDFLoggerUtil.getPollingLogger();

    /**
     * The maximum period of time over which the device polls are distributed for any one polling period
     */
    private static final short STAGGER_POLLING_PERIOD_SECONDS = 20;

    /**
     * The number of threads in the device query thread pool
     */
    private static final int DEVICE_QUERY_THREADS = 10;

    /**
     * Cache of information on device interfaces
     */
    private final DeviceInterfaceCache deviceInterfaceCache = new DeviceInterfaceCache();

    /**
     * Cache of information on IP address to MAC address mappings
     */
    private final IpToMacAddressCache ipToMacAddressCache = new IpToMacAddressCache();

    /**
     * Cache of information on MAC address to device interface mappings
     */
    private final MacForwardingTableCache macForwardingTableCache = new MacForwardingTableCache();

    /**
     * Formatter for time intervals
     */
    private final TimeIntervalFormat timeIntervalFormat = new TimeIntervalFormat();

    /**
     * The SDF configuration manager
     */
    private final SdfConfigManager configManager;

    /**
     * The SNMP manager
     */
    private final SnmpManager snmpManager;

    /**
     * Connection settings manager
     */
    private final ConnectionSettingsManager connectionSettingsManager;

    /**
     * Provides access to the hierarchy monitor model
     */
    private final HierarchyMonitorModel hierarchyMonitorModel;

    /**
     * Listener for SDF configuration changes
     */
    private final SdfConfigListener configListener;

    /**
     * The start date/time for the last refresh operation
     */
    private volatile long refreshStartTime = 0;

    /**
     * Whether or not the collection of device and MAC/IP address information from devices is enabled
     */
    private volatile boolean isRefreshEnabled = false;

    /**
     * Monitor for the refresh thread operations
     */
    private final Object refreshLock = new Object();

    /**
     * Task used to refresh periodically
     */
    @GuardedBy("refreshLock")
    private ScheduledFuture<?> scheduledRefreshTask;

    /**
     * Monitor for scheduled device data refresh
     */
    private final Object scheduledDeviceLock = new Object();

    /**
     * Holds map of device MAC/IP refresh task information
     */
    @GuardedBy("scheduledDeviceLock")
    private final Map<DeviceSerial, ArpMacSnmpRequestTask> scheduledDeviceRefreshMap = new HashMap<>();

    /**
     * The device query tasks executor
     */
    private final ExecutorService deviceQueryExecutor;

    /**
     * The cache refresh thread factory
     */
    private final SequentialNameThreadFactory cacheRefreshThreadFactory = new SequentialNameThreadFactory("Layer 2 Resolver Refresh");

    /**
     * Scheduled executor for running the cache refresh task
     */
    @GuardedBy("refreshLock")
    private ScheduledExecutorService cacheRefreshExecutor = null;

    /**
     * Create a new instance using the specified parameters.
     *
     * @param configManager                   SDF config manager instance
     * @param snmpManager                     SNMP manager instance
     * @param connectionSettingsManager       Provides access to connection settings
     * @param hierarchyMonitorModel           Hierarchy monitor model instance
     */
    public NodeLanResolverServiceImpl(SdfConfigManager configManager, SnmpManager snmpManager, ConnectionSettingsManager connectionSettingsManager,
                                      HierarchyMonitorModel hierarchyMonitorModel) {
        ValidationUtils.checkNull(configManager);
        ValidationUtils.checkNull(snmpManager);
        ValidationUtils.checkNull(connectionSettingsManager);
        ValidationUtils.checkNull(hierarchyMonitorModel);
        this.configManager = configManager;
        this.snmpManager = snmpManager;
        this.connectionSettingsManager = connectionSettingsManager;
        this.hierarchyMonitorModel = hierarchyMonitorModel;

        String baseThreadName = "Layer 2 Device Resolver Query";
        SequentialNameThreadFactory deviceThreadFactory = new SequentialNameThreadFactory(baseThreadName);
        // The pool size bounds how many devices are polled at once. The remaining tasks wait in
        // the executor's queue.
        this.deviceQueryExecutor = Executors.newFixedThreadPool(DEVICE_QUERY_THREADS, deviceThreadFactory);

        // Create a listener for SDF configuration changes
        this.configListener = new SdfConfigAdapter() {
            @Override
            public void deviceConfigEvent(DeviceConfigEvent event) {
                // A newly added device is polled right away instead of waiting for the next cycle.
                // A removed device's entries are dropped from all three caches.
                if (event.getType() == DeviceConfigEvent.Type.DEVICE_ADDED) {
                    scheduleDeviceDataRefresh(event.getSerial());
                } else if (event.getType() == DeviceConfigEvent.Type.DEVICE_REMOVED) {
                    deviceInterfaceCache.removeDevice(event.getSerial());
                    ipToMacAddressCache.removeDevice(event.getSerial());
                    macForwardingTableCache.removeDevice(event.getSerial());
                }
            }
        };
        // The listener is registered before any timer is started. DEVICE_ADDED events can
        // therefore submit tasks while refresh is disabled, and those tasks run the up-check but
        // write nothing.
        this.configManager.addSdfConfigListener(this.configListener);
    }

    /**
     * Discards the message. The supplier is never invoked, so the message expressions in callers
     * are never evaluated.
     */
    private void logDebugMessage(Supplier<String> message) {
    }

    /**
     * Update the device interface cache with information from the specified device.
     *
     * @param deviceInfo               Device settings information
     * @param target                   SNMP target configuration
     * @param interfaceConfiguration   Interface configuration information
     * @throws SnmpException If there is an error while querying the device
     */
    private void updateDeviceCache(DeviceInfo deviceInfo, SnmpTarget target, InterfaceConfiguration interfaceConfiguration) throws SnmpException {
        ValidationUtils.checkNull(deviceInfo);
        ValidationUtils.checkNull(interfaceConfiguration);

        DeviceSerial deviceSerial = deviceInfo.getSerial();

        // The flag is checked again after each SNMP call and before each cache write. A stop
        // during a slow poll then abandons the remaining steps instead of refilling caches that
        // stopRefreshTimer has just cleared.
        if (!this.isRefreshEnabled) {
            return;
        }

        // Get device interface information
        List<DeviceIpMacAddressSnmpQueries.IfTableRow> ifTable;
        // A timeout is rethrown with the table name prefixed to its message, keeping the original
        // exception as the cause.
        try {
            ifTable = DeviceIpMacAddressSnmpQueries.getIfTable(target, interfaceConfiguration);
        } catch (SnmpTimeoutException e) {
            // Use a new SnmpTimeoutException with the updated detail message
            throw new SnmpTimeoutException("Polling ifTable: " + e.getMessage(), e);
        }
        if (!this.isRefreshEnabled) {
            return;
        }

        // Record the discovered interface information
        List<DeviceInterfaceEntry> deviceInterfaceEntries = new ArrayList<>();
        for (DeviceIpMacAddressSnmpQueries.IfTableRow row : ifTable) {
            DeviceInterfaceEntry deviceInterfaceEntry = new DeviceInterfaceEntry(deviceSerial, row.getIfIndex(), row.getIfDesc(), row.getIfPhysAddress());
            deviceInterfaceEntries.add(deviceInterfaceEntry);
        }
        if (!this.isRefreshEnabled) {
            return;
        }

        // Update the cache
        this.deviceInterfaceCache.addDeviceEntries(deviceSerial, deviceInfo.getSystemName(), deviceInfo.getHostName(), deviceInterfaceEntries);
    }

    /**
     * Update the IP address to MAC address cache with information from the specified device.
     *
     * @param deviceInfo   Device settings information
     * @param target       SNMP target specification
     * @throws SnmpException If there is an error while querying the device
     */
    private void updateIpToMacAddressCache(DeviceInfo deviceInfo, SnmpTarget target) throws SnmpException {
        DeviceSerial deviceSerial = deviceInfo.getSerial();

        if (!this.isRefreshEnabled) {
            return;
        }

        // Get the contents of the ipNetToMediaTable (ARP table)
        List<DeviceIpMacAddressSnmpQueries.IpNetToMediaTableRow> ipNetToMediaTable;
        try {
            ipNetToMediaTable = DeviceIpMacAddressSnmpQueries.getIpNetToMediaTable(target);
        } catch (SnmpTimeoutException e) {
            throw new SnmpTimeoutException("Polling ipNetToMediaTable: " + e.getMessage(), e);
        }
        if (!this.isRefreshEnabled) {
            return;
        }

        // A null ARP table leaves this device's IP to MAC entries as they were. A null forwarding
        // table, by contrast, writes an empty list.
        if (ipNetToMediaTable != null) {
            List<IpToMacMappingEntry> ipToMacMappingEntries = new ArrayList<>();
            for (DeviceIpMacAddressSnmpQueries.IpNetToMediaTableRow row : ipNetToMediaTable) {
                IpToMacMappingEntry ipToMacMappingEntry = new IpToMacMappingEntry(row.getIpNetToMediaNetAddress(), row.getIpNetToMediaPhysAddress(),
                        new InterfaceIndexId(deviceSerial, row.getIpNetToMediaIfIndex()), row.getIpNetToMediaType());
                ipToMacMappingEntries.add(ipToMacMappingEntry);
            }
            if (!this.isRefreshEnabled) {
                return;
            }

            // Update the cache
            this.ipToMacAddressCache.addDeviceMappings(deviceSerial, ipToMacMappingEntries);
        }
    }

    /**
     * Update the MAC forwarding entries cache with information from the specified device.
     *
     * @param deviceInfo   Device settings information
     * @param target       SNMP target specification
     * @throws SnmpException If there is an error while querying the device
     */
    private void updateMacForwardingCache(DeviceInfo deviceInfo, SnmpTarget target) throws SnmpException {
        DeviceSerial deviceSerial = deviceInfo.getSerial();

        if (!this.isRefreshEnabled) {
            return;
        }

        // The finally block resets the target context to the empty string even when a query throws
        // or a disabled refresh returns early.
        try {

            // Get the VLAN contexts of the device
            List<Pair<Short, String>> contextList;
            try {
                contextList = DeviceIpMacAddressSnmpQueries.getVlanContexts(target);
            } catch (SnmpTimeoutException e) {
                throw new SnmpTimeoutException("Polling VLAN contexts: " + e.getMessage(), e);
            }
            POLLING_LOGGER.debug(() -> "Context List size is " + contextList.size() + " for " + target.getDestinationAddress());
            if (!this.isRefreshEnabled) {
                return;
            }

            // Get the base port to ifIndex mappings
            Map<Long, Long> basePortToIfIndexMap = DeviceIpMacAddressSnmpQueries.getBasePortToIfIndexMap(target, contextList);
            if (!this.isRefreshEnabled) {
                return;
            }

            // Get the contents of the bridge's forwarding database
            List<DeviceIpMacAddressSnmpQueries.Dot1dTpFdbTableRow> dot1dTpFdbTable;
            try {
                dot1dTpFdbTable = DeviceIpMacAddressSnmpQueries.getDot1dTpFdbTable(target, contextList);
            } catch (SnmpTimeoutException e) {
                throw new SnmpTimeoutException("Polling dot1dTpFdbTable: " + e.getMessage(), e);
            }
            if (!this.isRefreshEnabled) {
                return;
            }

            // Record the discovered interface information
            List<MacAddressForwardingEntry> macAddressForwardingEntries = new ArrayList<>();
            // If either the port map or the forwarding table is null, an empty list is still
            // written below and replaces this device's forwarding entries. Rows whose bridge port
            // has no ifIndex are dropped. With the map {5 -> 10105}, a row on port 5 becomes an
            // entry on ifIndex 10105, and a row on port 7 is lost.
            if (basePortToIfIndexMap != null && dot1dTpFdbTable != null) {
                for (DeviceIpMacAddressSnmpQueries.Dot1dTpFdbTableRow row : dot1dTpFdbTable) {
                    long basePort = row.getDot1dTpFdbPort();
                    Long ifIndex = basePortToIfIndexMap.get(basePort);
                    if (ifIndex != null) {
                        MacAddressForwardingEntry macAddressForwardingEntry = new MacAddressForwardingEntry(row.getVlanIndex(), row.getDot1dTpFdbAddress(),
                                deviceSerial, new InterfaceIndexId(deviceSerial, ifIndex), row.getDot1dTpFdbStatus());
                        macAddressForwardingEntries.add(macAddressForwardingEntry);
                    }
                }
            }
            if (!this.isRefreshEnabled) {
                return;
            }

            // Update the cache
            this.macForwardingTableCache.addDeviceEntries(deviceSerial, macAddressForwardingEntries);
        } finally {
            // Reset SNMP target context to default value after completion
            target.setContext("");
        }
    }

    /**
     * Determine if the specified device is running. If it is, query the device to get information about its physical
     * interfaces; and query the ARP table to get information about mappings between IP address and MAC addresses.
     *
     * @param deviceInfo              Device settings information
     * @param interfaceConfiguration  Interface configuration information
     * @param target                  SNMP target specification
     */
    private void queryDevice(DeviceInfo deviceInfo, InterfaceConfiguration interfaceConfiguration, SnmpTarget target) {
        ValidationUtils.checkNull(deviceInfo);
        ValidationUtils.checkNull(interfaceConfiguration);
        ValidationUtils.checkNull(target);

        long debugStartTime = 0;
        try {
            // Determine if the device is running
            Snmp4jPollerUtils.DeviceCheckResult result = Snmp4jPollerUtils.checkDeviceUp(target);
            // The three tables are polled only after a successful up-check, and in this order. The
            // interface cache goes first because the lookup methods resolve the InterfaceIndexId
            // of ARP and forwarding entries through it. An exception in one step skips the later
            // steps for this cycle and keeps what the earlier steps stored.
            if (result.isDeviceUp()) {
                // Update the device cache
                updateDeviceCache(deviceInfo, target, interfaceConfiguration);

                // Update the IP address to MAC address cache
                updateIpToMacAddressCache(deviceInfo, target);

                // Update the MAC forwarding cache
                updateMacForwardingCache(deviceInfo, target);
            } else {
                POLLING_LOGGER.warn("Device {} ({}) might be down or unresponsive. Unable to query for MAC/IP address information.", deviceInfo.getSystemName(),
                        target.getDestinationAddress().format());
            }
        } catch (SnmpTimeoutException | SnmpAuthorizationException e) {
            // Timeouts and authorization failures are logged as one-line warnings without a stack
            // trace.
            POLLING_LOGGER.warn("Unable to retrieve ARP/MAC data for {}: {}-{}", target.getDestinationAddress().format(),
                    e.getClass().getSimpleName(), e.getMessage());
        } catch (SnmpException se) {
            // Any other SNMP failure is logged with its stack trace.
            POLLING_LOGGER.info("Unable to retrieve ARP/MAC data for {}", target.getDestinationAddress().format(), se);
        }
    }

    /**
     * Schedule updating the MAC/IP information for the specified device.
     *
     * @param deviceSerial Device serial number
     */
    private void scheduleDeviceDataRefresh(DeviceSerial deviceSerial) {
        // At most one task per device may be queued or running. A device still pending when the
        // next cycle or a DEVICE_ADDED event arrives is skipped, not queued twice.
        synchronized (this.scheduledDeviceLock) {
            // If there is already a discovery task scheduled for this device, return
            ArpMacSnmpRequestTask existingTask = this.scheduledDeviceRefreshMap.get(deviceSerial);
            if (existingTask != null) {
                return;
            }

            // Get settings information for the device
            DeviceSettings deviceSettings = this.configManager.getDeviceSettings(deviceSerial);
            DeviceInfo deviceInfo = this.configManager.getDeviceInfo(deviceSerial);
            RouterMonitorModel routerMonitorModel = this.hierarchyMonitorModel.getRouter(deviceSerial);
            SnmpConnectionInfo connectionInfo = this.connectionSettingsManager.getSnmpConnectionInfo(deviceSerial);

            // Make sure the required settings information is available
            if (deviceSettings == null || !deviceSettings.isEnableLanPoll() || deviceInfo == null || routerMonitorModel == null || routerMonitorModel.getInterfaceConfiguration() == null
                    || connectionInfo == null) {
                // A device missing any of these, or with LAN polling disabled, is skipped without
                // a log message. It is considered again on the next cycle.
                return;
            }

            // Get the interface configuration information
            InterfaceConfiguration interfaceConfiguration = routerMonitorModel.getInterfaceConfiguration();

            // Get the SNMP target specification
            SnmpTarget target = this.snmpManager.getSnmpTarget(connectionInfo);

            // Create a new discovery task and add it the task queue
            ArpMacSnmpRequestTask task = new ArpMacSnmpRequestTask(deviceInfo, interfaceConfiguration, target);
            this.deviceQueryExecutor.submit(task);
            // The entry is put after submit, but under the same lock that the task's finally block
            // takes to remove it. A task that ends at once therefore cannot remove the entry
            // before it is put. If submit throws because the executor was shut down, no entry is
            // recorded.
            this.scheduledDeviceRefreshMap.put(deviceSerial, task);
        }
    }

    /**
     * Refresh all of the data held by the LAN resolver service, by querying all devices.
     */
    public void refreshAllData() {
        logDebugMessage(() -> "refreshAllData() invoked");

        POLLING_LOGGER.debug("*******************************************");
        POLLING_LOGGER.debug("Refreshing data in the LAN resolver service");
        POLLING_LOGGER.debug("*******************************************");

        // Write the start time
        this.refreshStartTime = System.currentTimeMillis();

        // Retrieve the device serial numbers from the SDF configuration manager
        List<DeviceSerial> devices = this.configManager.getDeviceSerials();
        // refreshStartTime is overwritten each cycle. The completion time logged by the last
        // finishing task is therefore measured from the most recent cycle, even when tasks from an
        // earlier cycle were still running.
        for (DeviceSerial deviceSerial : devices) {
            scheduleDeviceDataRefresh(deviceSerial);
        }
    }

    /**
     * Start a periodic timer to refresh MAC/IP address information for all devices at a fixed interval.
     *
     * @param period   Time period between execution of the task
     * @param timeUnit Time unit of 'period' parameter
     */
    public void startRefreshTimer(long period, TimeUnit timeUnit) {
        logDebugMessage(() -> "startRefreshTimer() invoked");
        ValidationUtils.checkNull(timeUnit);

        // Restarting goes through stopRefreshTimer, which also clears all caches and shuts down
        // the current refresh executor, so a restart always begins with empty caches. The flag is
        // then set before scheduling, so the first run, which has no initial delay, is allowed to
        // write to the caches.
        if (this.isRefreshEnabled) {
            stopRefreshTimer();
        }

        // Allow MAC/IP address discovery processing to be performed
        this.isRefreshEnabled = true;

        synchronized (this.refreshLock) {
            // A new executor is needed each time because stopRefreshTimer shuts the previous one
            // down and drops it.
            this.cacheRefreshExecutor = Executors.newSingleThreadScheduledExecutor(this.cacheRefreshThreadFactory);

            // Cancel any existing scheduled refresh task
            if (this.scheduledRefreshTask != null && !this.scheduledRefreshTask.isDone()) {
                // Covers a leftover task when the flag was already false, so stopRefreshTimer was
                // not called above.
                this.scheduledRefreshTask.cancel(true);
            }

            // With an initial delay of 0, the first refresh starts at once. Each run only submits
            // device tasks and returns. Under fixed-rate scheduling a late run is delayed, never
            // run concurrently with the previous one. An exception escaping refreshAllData stops
            // all further runs. The period must be positive, or scheduleAtFixedRate throws.
            this.scheduledRefreshTask = this.cacheRefreshExecutor.scheduleAtFixedRate(new Runnable() {
                @Override
                public void run() {
                    refreshAllData();
                }
            }, 0, period, timeUnit);
        }
    }

    /**
     * Clear all data from the cache.
     */
    private void clearCaches() {
        this.deviceInterfaceCache.clear();
        this.ipToMacAddressCache.clear();
        this.macForwardingTableCache.clear();
    }

    /**
     * Stop the periodic timer used to update MAC/IP address information.
     */
    public void stopRefreshTimer() {
        logDebugMessage(() -> "stopRefreshTimer() invoked");

        // Prevent additional MAC/IP address discovery processing
        this.isRefreshEnabled = false;

        // Cancel the scheduled refresh task
        synchronized (this.refreshLock) {
            // cancel(true) interrupts the refresh thread if it is inside refreshAllData.
            if (this.scheduledRefreshTask != null && !this.scheduledRefreshTask.isDone()) {
                this.scheduledRefreshTask.cancel(true);
            }

            // Clear all information from the caches
            this.clearCaches();

            // Shut down the cache refresh executor
            if (this.cacheRefreshExecutor != null) {
                // Only the refresh executor is shut down here. Device tasks already queued on
                // deviceQueryExecutor still run their up-check but store nothing, since the flag
                // is now false.
                this.cacheRefreshExecutor.shutdownNow();
                this.cacheRefreshExecutor = null;
            }
        }
    }

    /**
     * Shut down the LAN resolver service. This method should only be invoked when the application is
     * shutting down.
     */
    public void shutdown() {
        logDebugMessage(() -> "shutdown() invoked");

        // The listener is removed before the query executor is shut down, so no DEVICE_ADDED event
        // can submit a task afterwards. shutdownNow interrupts running tasks, and a task
        // interrupted during its sleep ends without logging.
        this.isRefreshEnabled = false;

        // Remove the config listener
        this.configManager.removeSdfConfigListener(this.configListener);

        // Stop the refresh timer
        stopRefreshTimer();

        // Shut down the executor
        this.deviceQueryExecutor.shutdownNow();
    }

    @Override
    public Set<FullDeviceInterfaceEntry> getDeviceInterfaceEntries(MacAddress macAddress) {
        logDebugMessage(() -> "getDeviceInterfaceEntries() invoked with " + macAddress.format(MacAddress.Format.DOT));

        return this.deviceInterfaceCache.getMacAddressDeviceInterfaceEntries(macAddress);
    }

    /**
     * Convert a set of IpToMacMappingEntry instances into a set of FullIpToMacMappingEntry instances.
     *
     * @param ipMacMappings The collection of IP/MAC mapping entries to convert
     * @return Set of FullIpToMacMappingEntry instances
     */
    private Set<FullIpToMacMappingEntry> convertIpToMacMappingEntriesToFullEntries(Collection<IpToMacMappingEntry> ipMacMappings) {
        // The LinkedHashSet keeps the cache's iteration order and drops duplicates. A mapping
        // whose interface is not in the device interface cache is left out and only logged. This
        // happens, for example, when that device's interface poll failed or the caches were
        // cleared.
        Set<FullIpToMacMappingEntry> mappings = new LinkedHashSet<>();
        for (IpToMacMappingEntry mapping : ipMacMappings) {
            // Convert the InterfaceIndexId to a FullInterfaceId
            FullInterfaceId fullInterfaceId = this.deviceInterfaceCache.getFullInterfaceId(mapping.getInterfaceIndexId());
            if (fullInterfaceId != null) {
                mappings.add(new FullIpToMacMappingEntry(mapping.getIpAddress(), mapping.getMacAddress(), fullInterfaceId, mapping.getType()));
            } else {
                // If we couldn't get the full interface ID, write a debug message
                POLLING_LOGGER.debug("Unable to get interface ID for {}", mapping);
            }
        }

        return mappings;
    }

    @Override
    public Set<FullIpToMacMappingEntry> getMacAddressMappings(MacAddress macAddress) {
        logDebugMessage(() -> "getMacAddressMappings() invoked with " + macAddress.format(MacAddress.Format.DOT));
        ValidationUtils.checkNull(macAddress);

        // Get mapping entries
        Set<IpToMacMappingEntry> ipMacMappings = this.ipToMacAddressCache.getMacAddressMappings(macAddress);

        // Convert to FullIpToMacMappingEntry instances
        Set<FullIpToMacMappingEntry> mappings = convertIpToMacMappingEntriesToFullEntries(ipMacMappings);

        return mappings;
    }

    @Override
    public Set<FullIpToMacMappingEntry> getMacAddressMappings(IpAddress ipAddress) {
        logDebugMessage(() -> "getMacAddressMappings() invoked with " + ipAddress.format(Ipv6Address.FormatStyle.COMPRESS_ZEROS));
        ValidationUtils.checkNull(ipAddress);

        // Get mapping entries
        Set<IpToMacMappingEntry> ipMacMappings = this.ipToMacAddressCache.getMacAddressMappings(ipAddress);

        // Convert to FullIpToMacMappingEntry instances
        Set<FullIpToMacMappingEntry> mappings = convertIpToMacMappingEntriesToFullEntries(ipMacMappings);

        return mappings;
    }

    @Override
    public Set<FullIpToMacMappingEntry> getIpAddressMappings(MacAddress macAddress) {
        logDebugMessage(() -> "getIpAddressMappings() invoked with " + macAddress.format(MacAddress.Format.DOT));
        ValidationUtils.checkNull(macAddress);

        // Get mapping entries
        Set<IpToMacMappingEntry> ipMacMappings = this.ipToMacAddressCache.getIpAddressMappings(macAddress);

        // Convert to FullIpToMacMappingEntry instances
        Set<FullIpToMacMappingEntry> mappings = convertIpToMacMappingEntriesToFullEntries(ipMacMappings);

        return mappings;
    }

    @Override
    public Set<FullIpToMacMappingEntry> getIpAddressMappings(IpAddress ipAddress) {
        logDebugMessage(() -> "getIpAddressMappings() invoked with " + ipAddress.format(Ipv6Address.FormatStyle.COMPRESS_ZEROS));
        ValidationUtils.checkNull(ipAddress);

        // Get mapping entries
        Set<IpToMacMappingEntry> ipMacMappings = this.ipToMacAddressCache.getIpAddressMappings(ipAddress);

        // Convert to FullIpToMacMappingEntry instances
        Set<FullIpToMacMappingEntry> mappings = convertIpToMacMappingEntriesToFullEntries(ipMacMappings);

        return mappings;
    }

    @Override
    public Set<FullMacAddressForwardingEntry> getMacAddressForwardingEntries(MacAddress macAddress) {
        logDebugMessage(() -> "getMacAddressForwardingEntries() invoked with " + macAddress.format(MacAddress.Format.DOT));

        Set<FullMacAddressForwardingEntry> forwardingEntries = new LinkedHashSet<>();
        for (MacAddressForwardingEntry forwardingEntry : this.macForwardingTableCache.getForwardingEntries(macAddress)) {
            short vlanIndex = forwardingEntry.getVlanIndex();
            MacAddress forwardingMacAddress = forwardingEntry.getMacAddress();
            // Unlike the IP to MAC conversion, an entry whose interface cannot be resolved is
            // kept, with a null interface ID.
            FullInterfaceId forwardingInterfaceId = this.deviceInterfaceCache.getFullInterfaceId(forwardingEntry.getForwardingInterfaceIndexId());
            MacAddressForwardingEntry.ForwardingEntryStatus forwardingStatus = forwardingEntry.getStatus();
            FullMacAddressForwardingEntry fullForwardingEntry = new FullMacAddressForwardingEntry(vlanIndex, forwardingMacAddress, forwardingInterfaceId, forwardingStatus);
            forwardingEntries.add(fullForwardingEntry);
        }

        POLLING_LOGGER.debug("Forwarding Entries: {}", forwardingEntries);

        return forwardingEntries;
    }

    @Override
    public Set<FullMacAddressForwardingEntry> getInterfaceIndexIdForwardingEntries(InterfaceIndexId interfaceIndexId) {
        logDebugMessage(() -> "getInterfaceIndexIdForwardingEntries() invoked with " + interfaceIndexId);

        Set<FullMacAddressForwardingEntry> forwardingEntries = new LinkedHashSet<>();
        for (MacAddressForwardingEntry forwardingEntry : this.macForwardingTableCache.getInterfaceIndexIdForwardingEntries(interfaceIndexId)) {
            short vlanIndex = forwardingEntry.getVlanIndex();
            MacAddress forwardingMacAddress = forwardingEntry.getMacAddress();
            // May be null when the interface is not in the device interface cache; the entry is
            // still returned.
            FullInterfaceId forwardingInterfaceId = this.deviceInterfaceCache.getFullInterfaceId(forwardingEntry.getForwardingInterfaceIndexId());
            MacAddressForwardingEntry.ForwardingEntryStatus forwardingStatus = forwardingEntry.getStatus();
            FullMacAddressForwardingEntry fullForwardingEntry = new FullMacAddressForwardingEntry(vlanIndex, forwardingMacAddress, forwardingInterfaceId, forwardingStatus);
            forwardingEntries.add(fullForwardingEntry);
        }

        return forwardingEntries;
    }

    /**
     * Format a debug message for the end of a polling operation.
     *
     * @param target         SNMP target specification
     * @param startTimeMilis Start of the polling operation in milliseconds
     * @return Formatted message
     */
    private Object formatQueryCompletedMessage(SnmpTarget target, long startTimeMilis) {
        return "Queried MAC/IP address information from " + target.getDestinationAddress().format() + " in "
                + this.timeIntervalFormat.format(Long.valueOf(System.currentTimeMillis() - startTimeMilis));
    }

    /**
     * Format the destination address for the specified SNMP target.
     *
     * @param target SNMP target specification
     * @return The destination address
     */
    private static Object formatDestinationAddress(SnmpTarget target) {
        return target.getDestinationAddress().format();
    }

    /**
     * Inner class which represents a request for MAC and ARP table information to be retrieved from a device.
     */
    private class ArpMacSnmpRequestTask implements Runnable {

        /**
         * Device information
         */
        private final DeviceInfo deviceInfo;

        /**
         * Interface configuration for the device
         */
        private final InterfaceConfiguration interfaceConfiguration;

        /**
         * SNMP target information for the device
         */
        private final SnmpTarget target;

        /**
         * Whether or not the discovery task is currently running
         */
        private volatile boolean isRunning;

        /**
         * Instantiate an instance using the specified device configuration and SNMP target specification.
         *
         * @param deviceInfo              Device configuration
         * @param interfaceConfiguration  The interface configuration for the device
         * @param target                  SNMP target specification
         */
        public ArpMacSnmpRequestTask(DeviceInfo deviceInfo, InterfaceConfiguration interfaceConfiguration, SnmpTarget target) {
            ValidationUtils.checkNull(deviceInfo);
            ValidationUtils.checkNull(interfaceConfiguration);
            ValidationUtils.checkNull(target);

            this.deviceInfo = deviceInfo;
            this.interfaceConfiguration = interfaceConfiguration;
            this.target = target;
        }

        /**
         * Return whether or not the task is currently executing.
         *
         * @return Whether or not the task is currently executing
         */
        public boolean isRunning() {
            return this.isRunning;
        }

        /**
         * Run the MAC/ARP request task.
         */
        @Override
        public void run() {
            // Calculate a random delay for this task, to distribute the start of SNMP queries at different times
            int delay = (int) (STAGGER_POLLING_PERIOD_SECONDS * Math.random());

            // The task first sleeps for 0 to 19 whole seconds to spread out the SNMP traffic. 20 *
            // Math.random() is always below 20 and the cast truncates, so 0.73 gives 14.6, then
            // 14, and a sleep of 14000 ms. The sleeping task holds one of the query threads
            // meanwhile. The finally block below always removes this device's map entry, whether
            // the task succeeds, fails or is interrupted. Without that, scheduleDeviceDataRefresh
            // would skip the device in every later cycle.
            try {
                // Delay running by 'delay' seconds
                Thread.sleep(delay * 1000);

                // Set only after the stagger delay, so a task that is still sleeping reports that
                // it is not running.
                this.isRunning = true;

                // Query for MAC/IP address table information from the device
                queryDevice(this.deviceInfo, this.interfaceConfiguration, this.target);
            } catch (Throwable t) {
                // Log the exception unless it is an InterruptedException
                if (!(t instanceof InterruptedException)) {
                    POLLING_LOGGER.error("An exception occurred while querying " + this.target.getDestinationAddress().format() + " (" + this.deviceInfo.getSystemName() + ")", t);
                }

            } finally {
                // Drop any entries written for a device that was removed while this task was pending
                DeviceSerial serial = this.deviceInfo.getSerial();
                if (configManager.getDeviceInfo(serial) == null) {
                    deviceInterfaceCache.removeDevice(serial);
                    ipToMacAddressCache.removeDevice(serial);
                    macForwardingTableCache.removeDevice(serial);
                }

                // Use a synchronized block to update the scheduled task map
                synchronized (scheduledDeviceLock) {
                    // Remove the map entry for this device
                    scheduledDeviceRefreshMap.remove(this.deviceInfo.getSerial());

                    // If there are no more devices to be queried, write a debug message
                    if (scheduledDeviceRefreshMap.isEmpty()) {
                        // Reached when the last outstanding task has finished, including tasks
                        // started by DEVICE_ADDED events rather than by a refresh cycle.
                        POLLING_LOGGER.debug("****************************************************");
                        POLLING_LOGGER.debug("Finished refreshing data in the LAN resolver service");
                        POLLING_LOGGER.debug("Completed in {}", () -> timeIntervalFormat.format(System.currentTimeMillis() - refreshStartTime));
                        POLLING_LOGGER.debug("****************************************************");
                    } else {
                        // Otherwise, write a debug message about the number of queries still running
                        POLLING_LOGGER.debug("Still {} devices to poll", scheduledDeviceRefreshMap::size);
                    }
                }
            }
        }

        /**
         * Format a debug message about the delay for this task.
         *
         * @param delay Delay in seconds
         * @return Formatted message
         */
        private Object formatQueryDelayMessage(int delay) {
            return "Query Delay for " + this.deviceInfo.getSystemName() + " (" + this.deviceInfo.getSerial().getSerialString() + "): " + delay;
        }

    }

}
