/*
 * Keeps a cache of per-device pairs of device info and router hierarchy for devices whose vendor
 * is not the one excluded by name, building each entry on demand by running a device refresh
 * discovery over SNMP. The constructor hands the base cache a loader wrapped together with a
 * predicate that filters eligible devices, plus a permit-based executor for loads, then registers
 * a config listener so removed devices are invalidated. A load reads the device's config, resolves
 * SNMP credentials (possibly saving a detected profile), runs discovery against the device's
 * single address and turns the first discovered model into a hierarchy. Closing unregisters the
 * listener once and then closes the base cache.
 */
package com.melritix.lanet.server.model.cache;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.concurrent.SequentialNameThreadFactory;
import com.melritix.commons.concurrent.ThreadManagement;
import com.melritix.commons.concurrent.TimedPermitExecutorService;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.commons.util.clock.SystemClock;
import com.melritix.lanet.common.core.service.ApplicationProperties;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.alerts.AlertsManager;
import com.melritix.lanet.commons.core.comm.ConnectionUnconfiguredException;
import com.melritix.lanet.commons.core.configmanager.DeviceConfigBulkEvent;
import com.melritix.lanet.commons.core.configmanager.DeviceConfigEvent;
import com.melritix.lanet.commons.core.configmanager.SdfConfigAdapter;
import com.melritix.lanet.commons.core.configmanager.SdfConfigListener;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.discovery.DeviceDiscoveredEvent;
import com.melritix.lanet.commons.core.discovery.DeviceDiscoveryProcessListener;
import com.melritix.lanet.commons.core.discovery.DeviceStartDiscoveryEvent;
import com.melritix.lanet.commons.core.discovery.DiscoveryManager;
import com.melritix.lanet.commons.core.discovery.DiscoveryManagerResult;
import com.melritix.lanet.commons.core.discovery.model.DeviceConfig;
import com.melritix.lanet.commons.core.discovery.model.DeviceModel;
import com.melritix.lanet.commons.core.discovery.model.DeviceSettingsModel;
import com.melritix.lanet.commons.core.lan.LacpMappings;
import com.melritix.lanet.commons.core.lan.ServerInterfaceConfiguration;
import com.melritix.lanet.commons.core.service.FileLocations;
import com.melritix.lanet.commons.core.settings.ConnectionSettingsManager;
import com.melritix.lanet.commons.core.site.SiteIpRangesResource;
import com.melritix.lanet.commons.core.snmp.ConfiguredSnmpConnectionSettings;
import com.melritix.lanet.commons.core.snmp.ProfileSnmpConnectionSettingsSpec;
import com.melritix.lanet.commons.core.snmp.SnmpConnectionSettings;
import com.melritix.lanet.commons.core.snmp.SnmpConnectionSettingsSpec;
import com.melritix.lanet.commons.core.snmp.SnmpCredentialType;
import com.melritix.lanet.commons.domain.device.DeviceInfo;
import com.melritix.lanet.commons.domain.device.DeviceSettings;
import com.melritix.lanet.commons.domain.device.NoSuchDeviceException;
import com.melritix.lanet.commons.domain.device.layer2.model.PlaceholderDeviceSerialConfigFilePredicate;
import com.melritix.lanet.commons.main.SDFLoggerUtil;
import com.melritix.lanet.commons.model.hierarchy.nodes.ServerRouterNode;
import com.melritix.lanet.commons.monitormodel.InterfaceNode;
import com.melritix.lanet.commons.node.NodeId;
import com.melritix.lanet.commons.remote.service.LicensePropertiesService;
import com.melritix.lanet.node.settings.NodeDeviceDiscoverySettingsService;
import com.melritix.lanet.server.core.advisory.AdvisoryForwarder;
import com.melritix.lanet.server.core.connection.ConnectionManager;
import com.melritix.lanet.server.core.discoverymanager.DiscoveryManagerImpl;
import com.melritix.lanet.server.core.messenger.SnmpMessenger;
import com.melritix.lanet.server.core.services.ServerSettings;
import com.melritix.lanet.server.core.settings.ServerToNodeSettingsService;
import com.melritix.lanet.server.core.snmp.SnmpCredentialsStorePoller;
import com.melritix.lanet.server.core.snmp.SnmpManager;
import com.melritix.lanet.server.device.vendor.product.ProductModelManager;
import com.melritix.lanet.server.model.hierarchy.HierarchyEngine;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;
import java.util.function.Predicate;

import net.jcip.annotations.ThreadSafe;

import org.apache.commons.collections15.FunctorException;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Cache that stores {@link ServerRouterNode} objects keyed by device, operates on devices from vendors other than Cisco.
 * This cache will be able to store one ServerRouterNode and DeviceInfo per device
 */
@ThreadSafe
public final class MultiVendorDeviceCacheImpl extends AbstractMultiVendorDeviceCache {
	private static final Logger LOGGER = LogManager.getLogger();
	private static final Logger POLLING_LOGGER = SDFLoggerUtil.getPollingLogger();
	/**
	 * Permit count for the load executor, read once at class load from the named property; 15 when
	 * the property is unset.
	 */
	private static final int EXECUTOR_PERMITS =
			ApplicationProperties.getIntProperty("other.device.cache.load.simultaneous", 15);
	/**
	 * Per-permit time limit handed to the executor; the default is 5 minutes, that is 5 × 60 000 =
	 * 300 000 ms.
	 */
	private static final long EXECUTOR_PERMIT_TIMEOUT_MILLIS =
			ApplicationProperties.getLongProperty("other.device.cache.load.maxLoadTime.milliseconds", TimeUnit.MINUTES.toMillis(5));


	/**
	 * Guards close so the listener is removed only on the first call, even when several threads
	 * close at once.
	 */
	private final AtomicBoolean closed = new AtomicBoolean();
	private final SdfConfigManager sdfConfigManager;
	/**
	 * Created with the instance and registered in the constructor; close removes this same object,
	 * so it must not be replaced.
	 */
	private final SdfConfigListener configListener = new ConfigListener();

	public MultiVendorDeviceCacheImpl(NodeId nodeId,
                            FileLocations fileLocations,
                            SdfConfigManager sdfConfigManager,
                            AlertsManager alertsManager,
                            ProductModelManager productManager,
                            LicensePropertiesService licensePropertiesService,
                            ServerSettings serverSettings,
                            SnmpManager snmpManager,
                            ConnectionManager connectionManager,
                            ConnectionSettingsManager connectionSettingsManager,
                            SnmpCredentialsStorePoller snmpCredentialsStorePoller,
                            AdvisoryForwarder forwarder,
                            NodeDeviceDiscoverySettingsService deviceDiscoverySettingsService,
                            ServerToNodeSettingsService serverToNodeSettingsService,
                            boolean warnLoadingOnEdt) {
		// The loader is wrapped with the eligibility predicate, the polling logger and a
		// five-minute duration, and the base cache receives it along with the load executor, a
		// system clock and the caller's warnLoadingOnEdt flag. The loader and predicate capture
		// the config manager argument directly, so they do not rely on this instance's fields,
		// which are not yet set while super runs.
		super(new DeviceTransformerTimerWrapper<>(sdfConfigManager,
				POLLING_LOGGER,
				Duration.ofMinutes(5),
				new DevicePredicate(sdfConfigManager),
				new MultiVendorCacheLoader(nodeId, fileLocations, sdfConfigManager, alertsManager, productManager,
						licensePropertiesService, serverSettings, snmpManager, connectionManager, connectionSettingsManager,
						snmpCredentialsStorePoller, forwarder, deviceDiscoverySettingsService, serverToNodeSettingsService)),
				makeExecutor(),
				null,
				new SystemClock(),
				true,
                warnLoadingOnEdt);

		ValidationUtils.checkNull(sdfConfigManager);
        this.sdfConfigManager = sdfConfigManager;
        // Registered only after the base cache exists and the field is set, so a removal event can
        // reach invalidateCachedValue from this point on.
        this.sdfConfigManager.addSdfConfigListener(this.configListener);
	}

	/**
	 * Builds the load pool with EXECUTOR_PERMITS permits, the per-permit timeout and threads named
	 * from the LoadPool prefix; both limits are logged on each call, which happens once per cache
	 * instance.
	 */
	private static ExecutorService makeExecutor() {
		LOGGER.info("Executor Permits = " + EXECUTOR_PERMITS);
		LOGGER.info("Executor Permit Timeout in milliseconds = " + EXECUTOR_PERMIT_TIMEOUT_MILLIS);
		return new TimedPermitExecutorService(MultiVendorDeviceCacheImpl.EXECUTOR_PERMITS,
				MultiVendorDeviceCacheImpl.EXECUTOR_PERMIT_TIMEOUT_MILLIS,
				new SequentialNameThreadFactory("MultiVendorDeviceCacheImpl.LoadPool", ThreadManagement.getThreadFactory()));
	}

	@Override
	public void close() {
		// compareAndSet lets exactly one caller unregister the listener; repeated or concurrent
		// calls skip this block, but super.close() still runs on every call.
		if (this.closed.compareAndSet(false,true)) {
            this.sdfConfigManager.removeSdfConfigListener(this.configListener);
			// Follows the removal and precedes super.close(), so the sync happens with the
			// listener already gone.
			this.sdfConfigManager.syncListeners();
		}
		super.close();
	}

	/**
	 * Monitor changes in the configuration
	 */
	private class ConfigListener extends SdfConfigAdapter {
		public ConfigListener() {/*NOP*/}

		@Override
		public void deviceConfigEvent(DeviceConfigEvent ev) {
			// Only removals matter: a removed device's cached pair is dropped by serial, while
			// additions and other change types leave the cache untouched.
			if (ev.getType().equals(DeviceConfigEvent.Type.DEVICE_REMOVED)) {
				MultiVendorDeviceCacheImpl.this.invalidateCachedValue(ev.getSerial());
			}
		}

		@Override
		public void deviceConfigBulkEvent(DeviceConfigBulkEvent ev) {
			// Same rule for bulk events: each serial in a removal batch is invalidated one by one,
			// and an empty batch does nothing.
			if (ev.getType().equals(DeviceConfigBulkEvent.Type.DEVICE_REMOVED)) {
				for (DeviceSerial serial : ev.getSerials()) {
					MultiVendorDeviceCacheImpl.this.invalidateCachedValue(serial);
				}
			}
		}
	}

    /**
     * Loader the cache calls once per serial to build its value. It holds only shared services and
     * keeps no per-device state between calls; every call builds a fresh discovery manager,
     * hierarchy engine and messenger lookup.
     */
    private static class MultiVendorCacheLoader
            implements Function<DeviceSerial, ImmutablePair<DeviceInfo, ServerRouterNode>> {
        private final FileLocations fileLocations;
        private final SdfConfigManager sdfConfigManager;
        private final AlertsManager alertsManager;
        private final ProductModelManager productManager;
        private final LicensePropertiesService licensePropertiesService;
        private final ServerSettings serverSettings;
        private final SnmpManager snmpManager;
        private final ConnectionManager connectionManager;
        private final ConnectionSettingsManager connectionSettingsManager;
        private final SnmpCredentialsStorePoller snmpCredentialsStorePoller;
        private final AdvisoryForwarder forwarder;
        private final NodeDeviceDiscoverySettingsService deviceDiscoverySettingsService;
        private final ServerToNodeSettingsService serverToNodeSettingsService;
        private final NodeId nodeId;
        /**
         * Passed to the refresh call; both progress callbacks are empty, so a load reports nothing
         * while discovery runs.
         */
        private final DeviceDiscoveryProcessListener deviceDiscoveryProcessListener = new DeviceDiscoveryProcessListener() {
            @Override
            public void deviceStartDiscoveryEvent(UUID requestId, DeviceStartDiscoveryEvent startDiscoveryEvent) {
                // Do nothing..
            }

            @Override
            public void deviceDiscoveredEvent(UUID requestId, DeviceDiscoveredEvent deviceDiscoveredEvent) {
                // Do nothing..
            }
        };

        public MultiVendorCacheLoader(NodeId nodeId, FileLocations fileLocations, SdfConfigManager sdfConfigManager, AlertsManager alertsManager, ProductModelManager productManager,
                                      LicensePropertiesService licensePropertiesService, ServerSettings serverSettings, SnmpManager snmpManager,
                                      ConnectionManager connectionManager, ConnectionSettingsManager connectionSettingsManager,
                                      SnmpCredentialsStorePoller snmpCredentialsStorePoller, AdvisoryForwarder forwarder,
                                      NodeDeviceDiscoverySettingsService deviceDiscoverySettingsService,
                                      ServerToNodeSettingsService serverToNodeSettingsService) {
            ValidationUtils.checkNull(nodeId);
            ValidationUtils.checkNull(fileLocations);
            ValidationUtils.checkNull(sdfConfigManager);
            ValidationUtils.checkNull(alertsManager);
            ValidationUtils.checkNull(productManager);
            ValidationUtils.checkNull(licensePropertiesService);
            ValidationUtils.checkNull(serverSettings);
            ValidationUtils.checkNull(snmpManager);
            ValidationUtils.checkNull(connectionManager);
            ValidationUtils.checkNull(connectionSettingsManager);
            ValidationUtils.checkNull(snmpCredentialsStorePoller);
            ValidationUtils.checkNull(forwarder);
            ValidationUtils.checkNull(deviceDiscoverySettingsService);
            ValidationUtils.checkNull(serverToNodeSettingsService);
            this.nodeId = nodeId;
            this.fileLocations = fileLocations;
            this.sdfConfigManager = sdfConfigManager;
            this.alertsManager = alertsManager;
            this.productManager = productManager;
            this.licensePropertiesService = licensePropertiesService;
            this.serverSettings = serverSettings;
            this.snmpManager = snmpManager;
            this.connectionManager = connectionManager;
            this.connectionSettingsManager = connectionSettingsManager;
            this.snmpCredentialsStorePoller = snmpCredentialsStorePoller;
            this.forwarder = forwarder;
            this.deviceDiscoverySettingsService = deviceDiscoverySettingsService;
            this.serverToNodeSettingsService = serverToNodeSettingsService;
        }

        @Override
        public ImmutablePair<DeviceInfo, ServerRouterNode> apply(DeviceSerial serial) {
            try {
                final DeviceInfo deviceInfo = this.sdfConfigManager.getDeviceInfo(serial);
                if (deviceInfo == null) {
                    throw new NoSuchDeviceException(serial);
                }
                // Compared ignoring case; a matching vendor is refused with
                // IllegalArgumentException, which the catch below wraps.
                if ("Cisco".equalsIgnoreCase(deviceInfo.getVendorProduct().getVendor().getVendorName())) {
                    throw new IllegalArgumentException(String.format("%s is not handled by this cache", serial.getSerialString()));
                }

                // Set up before discovery-related variables
                final List<SiteIpRangesResource> siteIpRanges = new ArrayList<>();
                // Holds the one address discovery will scan: the device's configured address,
                // formatted as a string.
                final List<String> ciscoDeviceIpStringForm = new ArrayList<>();
                ciscoDeviceIpStringForm.add(this.sdfConfigManager.getDeviceInfo(serial).getAddress().format());


                // Set up discovery manager itself

                final DiscoveryManagerImpl discoveryManager = new DiscoveryManagerImpl(this.fileLocations,
                        this.sdfConfigManager,
                        this.connectionSettingsManager,
                        this.alertsManager,
                        this.productManager,
                        this.licensePropertiesService,
                        this.serverSettings,
                        this.snmpManager,
                        this.forwarder,
                        this.deviceDiscoverySettingsService,
                        this.serverToNodeSettingsService);

                final SnmpConnectionSettings snmpConnectionSettings;
                // A store-type spec names no fixed credentials, so the poller probes the device
                // address for the first working profile. On success the spec is read again and the
                // profile is saved only if the spec is still store-type, so a spec changed
                // meanwhile is not overwritten and its own effective settings are used instead.
                // When no profile works, the settings stay null.
                SnmpConnectionSettingsSpec snmpSettingsSpec = this.connectionSettingsManager.getSnmpConnectionSettingsSpec(serial);
                if (snmpSettingsSpec.getType() == SnmpCredentialType.SNMP_CREDENTIALS_STORE) {
                    final ConfiguredSnmpConnectionSettings profile =
                            this.snmpCredentialsStorePoller.detectFirstWorkingProfile(deviceInfo.getAddress());
                    if (profile != null) {
                        // Switch the spec to reflect profile
                        snmpSettingsSpec = this.connectionSettingsManager.getSnmpConnectionSettingsSpec(serial);
                        if (snmpSettingsSpec.getType() == SnmpCredentialType.SNMP_CREDENTIALS_STORE) {
                            // Re-read and update only when not changed since last read
                            this.connectionSettingsManager.setSnmpConnectionSettingsSpec(serial, new ProfileSnmpConnectionSettingsSpec(profile.getId()));
                            snmpConnectionSettings = profile.getSettings();
                        } else {
                            snmpConnectionSettings = this.connectionSettingsManager.getEffectiveSnmpConnectionSettings(snmpSettingsSpec);
                        }
                    } else {
                        snmpConnectionSettings = null;
                    }
                } else {
                    // No profile ID; use connection properties for Monitor
                    snmpConnectionSettings = this.connectionSettingsManager.getEffectiveSnmpConnectionSettings(snmpSettingsSpec);
                }
                // Catches both a probe that found no working profile and null effective settings;
                // the load then fails before any discovery is started.
                if (snmpConnectionSettings == null) {
                    throw new ConnectionUnconfiguredException(
                            String.format("SNMP credentials are not configured for device %s", serial.getSerialString()));
                }

                // A single range holding only the device's own address, so discovery targets this
                // one device and nothing else.
                final SiteIpRangesResource.Builder builder = new SiteIpRangesResource.Builder()
                        .setName("")
                        .setIpRangeStrings(ciscoDeviceIpStringForm);
                siteIpRanges.add(builder.build());
                // Discovery gets exactly the one credential set resolved above and runs in REFRESH
                // identification mode for this node.
                final DiscoveryManager.RangeDiscoveryParams rangeDiscoveryParams =
                        new DiscoveryManager.RangeDiscoveryParams(this.nodeId,
                                Collections.singletonList(snmpConnectionSettings),
                                CollectionUtils.toImmutableList(siteIpRanges),
                                DiscoveryManager.DeviceIdentificationType.REFRESH);
                // When both settings and info exist they seed an editable model of the current
                // device for the refresh; otherwise the refresh gets null. snmpSettingsSpec is the
                // spec as last read, so right after a profile was saved it is still the store-type
                // spec read before saving.
                final DeviceSettings existingDeviceSettings = this.sdfConfigManager.getDeviceSettings(serial);
                final DeviceInfo existingDeviceInfo = this.sdfConfigManager.getDeviceInfo(serial);
                DeviceModel existingDeviceModel = null;
                if (existingDeviceSettings != null && existingDeviceInfo != null) {
                    final DeviceConfig deviceConfig = new DeviceConfig(existingDeviceInfo, existingDeviceSettings, null, null, snmpSettingsSpec);
                    existingDeviceModel = DeviceModel.buildModelToEdit(deviceConfig);
                }
                // Devices for which Netferret was able to discover valid netferret data
                final DiscoveryManagerResult discoveryManagerResult =
                        discoveryManager.netFerretDeviceRefresh(this.nodeId.getUuid(), existingDeviceModel,
                                rangeDiscoveryParams, this.deviceDiscoveryProcessListener);

                // Check that NetFerret was able to discover device properly
                if (discoveryManagerResult != null && !discoveryManagerResult.getDiscoveredDevices().isEmpty()) {
                    // Extract Netferret transferred data
                    final DeviceModel deviceModelValueReceived = discoveryManagerResult.getDiscoveredDevices().get(0);
                    // Only the first discovered model is used and any further ones are ignored;
                    // its info is then given the requested serial rather than whatever discovery
                    // reported.
                    final DeviceInfo deviceInfoValueReceived =
                            deviceModelValueReceived.getDeviceInfoModel().getDeviceInfo();
                    // Use the serial from the request parameter
                    final DeviceInfo finalDeviceInfoValue = deviceInfoValueReceived.setSerial(serial);
                    // Keys are ifIndex values as decimal strings, for example ifIndex 7 becomes
                    // "7"; two nodes with the same ifIndex leave only the later one, and each
                    // stored value is the node's mutable form.
                    final Map<String, InterfaceNode> selectableInterfaceNodeMap = new HashMap<>();

                    // Extract remaining DeviceSettings pieces to convert coming from Netferret
                    final DeviceSettingsModel deviceSettingsModel = deviceModelValueReceived.getDeviceSettingsModel();
                    final HierarchyEngine hierarchyEngine = new HierarchyEngine(this.snmpManager, this.productManager, this.sdfConfigManager);
                    // The messenger is looked up per load from the connection manager and handed
                    // straight to the hierarchy engine.
                    final SnmpMessenger snmpMessenger = this.connectionManager.getMonitorSnmpMessenger(serial);
                    deviceSettingsModel.getInterfaceNodes().forEach(intNode -> {
                        selectableInterfaceNodeMap.put(Integer.toString(intNode.getIfIndex()), intNode.toMutable());
                    });
                    // No LACP mappings and an empty final map are supplied; only the discovered
                    // interface configuration and the selectable nodes built above carry data.
                    final ServerInterfaceConfiguration serverInterfaceConfiguration = new ServerInterfaceConfiguration(new LacpMappings(Collections.emptyList()), deviceSettingsModel.getInterfaceConfiguration(), selectableInterfaceNodeMap, Collections.emptyMap());

                    // Builds the router hierarchy from the discovered info, limited to the
                    // interfaces the discovered settings mark as selected.
                    final ServerRouterNode serverRouterNode = hierarchyEngine.createHierarchyForInterfaces(
                            finalDeviceInfoValue,
                            snmpMessenger,
                            serverInterfaceConfiguration,
                            deviceSettingsModel.getSelectedInterfaceNames(),
                            this.serverToNodeSettingsService,
                            PlaceholderDeviceSerialConfigFilePredicate.getInstance());

                    // The only successful exit: info and hierarchy are returned together as the
                    // cached value.
                    return new ImmutablePair<>(finalDeviceInfoValue, serverRouterNode);
                }
            } catch (Exception e) {
                // Wraps any exception, including those thrown on purpose above, so callers of the
                // loader see one exception type with the cause attached.
                throw new FunctorException(String.format("An exception occurred while loading device information for %s.", serial.getSerialString()), e);
            }
            // Reached when the refresh returned null or an empty device list; it is thrown outside
            // the try, so it is not wrapped a second time.
            throw new FunctorException(String.format("NetFerret failed to load device information for %s.", serial.getSerialString()));
        }
    }

    /**
     * Filters devices that should be managed by this cache
     */
    private static class DevicePredicate implements Predicate<DeviceSerial> {
        private final SdfConfigManager configManager;

        public DevicePredicate(SdfConfigManager configManager) {
            // The manager is kept for lookups on every test call; nothing is cached here, so each
            // test sees the current config.
            ValidationUtils.checkNull(configManager);
            this.configManager = configManager;
        }

        @Override
        public boolean test(DeviceSerial deviceSerial) {
            final DeviceInfo deviceInfo = this.configManager.getDeviceInfo(deviceSerial);
            final DeviceSettings deviceSettings = this.configManager.getDeviceSettings(deviceSerial);
            // True only when info and settings both exist, the vendor name is not exactly the
            // excluded literal (a case-sensitive match, unlike the loader's check), and the device
            // is neither virtual nor a live sensor. For example, a device with valid info but no
            // settings yields false.
            return deviceInfo != null && !deviceInfo.getVendorProduct().getVendor().getVendorName().equals("Cisco") && (deviceSettings != null && !deviceSettings.isVirtualDevice() && !deviceSettings.isLiveSensor());
        }
    }

}
