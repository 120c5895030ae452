/*
 * Keeps the server's device, credential, topology-object, report and storage configuration in
 * memory as one immutable Config snapshot held in a volatile field, persists it to a
 * PropNodeStore, and notifies SdfConfigListener instances of changes. Readers take the current
 * snapshot without locking. Config mutators follow one sequence: acquire shutdownSynchronizer,
 * build a replacement Config under configWriteLock, publish it, queue a write task on
 * configWriteExecutor, then fire events through the EventDispatcher. At construction and on
 * license changes, sanitize() prunes devices, polling flags, subnet overrides, custom images and
 * reports that the license, node set, image files or report catalogue no longer allow. Default
 * SNMP credentials live in a separate SnmpCredentialsStoreManager rather than in Config, and an
 * inner listener relays changes there to listeners per node.
 */
package com.melritix.lanet.server.core.configmanager;

import com.google.common.base.Strings;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.SetMultimap;
import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableCollectors;
import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.collection.ImmutableListBuilder;
import com.melritix.commons.collection.ImmutableMapBuilder;
import com.melritix.commons.collection.ImmutableSet;
import com.melritix.commons.collection.ImmutableSetBuilder;
import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.concurrent.EventDispatcher;
import com.melritix.commons.concurrent.SerialExecutor;
import com.melritix.commons.concurrent.SerialExecutors;
import com.melritix.commons.concurrent.ShutdownSynchronizer;
import com.melritix.commons.concurrent.SkipToLastSerialExecutor;
import com.melritix.commons.concurrent.ThreadUtils;
import com.melritix.commons.io.FileManagement;
import com.melritix.commons.io.FileUtils;
import com.melritix.commons.propnode.PropNode;
import com.melritix.commons.propnode.PropNodeImpl;
import com.melritix.commons.propnode.store.PropNodeStore;
import com.melritix.commons.propnode.store.PropNodeStoreException;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.core.netflow.report.NetFlowReportParams;
import com.melritix.lanet.common.core.netflow.report.NetFlowTimeSeriesReport;
import com.melritix.lanet.common.core.netflow.report.ReportConfigurationManager;
import com.melritix.lanet.common.core.netflow.report.ReportDefinition;
import com.melritix.lanet.common.core.netflow.report.ReportParameterUtils;
import com.melritix.lanet.common.core.topology.GenericNetworkObjectId;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.device.InterfaceId;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.common.main.LAInstanceType;
import com.melritix.lanet.commons.core.cli.CliConnectionInfo;
import com.melritix.lanet.commons.core.cli.CliConnectionSettings;
import com.melritix.lanet.commons.core.configmanager.AlertStoreSampleBaseConfigEvent;
import com.melritix.lanet.commons.core.configmanager.CustomReportBulkEvent;
import com.melritix.lanet.commons.core.configmanager.CustomReportEvent;
import com.melritix.lanet.commons.core.configmanager.DefaultCliConnectionEvent;
import com.melritix.lanet.commons.core.configmanager.DefaultSnmpConnectionEvent;
import com.melritix.lanet.commons.core.configmanager.DeviceConfigBulkEvent;
import com.melritix.lanet.commons.core.configmanager.DeviceConfigEvent;
import com.melritix.lanet.commons.core.configmanager.FlowStoreSampleBaseConfigEvent;
import com.melritix.lanet.commons.core.configmanager.GenericNetworkObjectBulkEvent;
import com.melritix.lanet.commons.core.configmanager.GenericNetworkObjectConfigEvent;
import com.melritix.lanet.commons.core.configmanager.ImmutableSubnetOverrideSettings;
import com.melritix.lanet.commons.core.configmanager.ImmutableSubnetOverrideSettingsManager;
import com.melritix.lanet.commons.core.configmanager.IpslaThresholdEvent;
import com.melritix.lanet.commons.core.configmanager.LongTermFlowStoreConfigEvent;
import com.melritix.lanet.commons.core.configmanager.NodeConfigEvent;
import com.melritix.lanet.commons.core.configmanager.NodeConfigEvent2;
import com.melritix.lanet.commons.core.configmanager.NodeConfigsMapWrapper;
import com.melritix.lanet.commons.core.configmanager.ReportScheduleEvent;
import com.melritix.lanet.commons.core.configmanager.RouterConfig;
import com.melritix.lanet.commons.core.configmanager.SampleBaseConfig;
import com.melritix.lanet.commons.core.configmanager.SdfConfigListener;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.configmanager.SnmpStoreSampleBaseConfigEvent;
import com.melritix.lanet.commons.core.configmanager.SubnetOverrideInterfaceEvent;
import com.melritix.lanet.commons.core.configmanager.SubnetOverrideSettings;
import com.melritix.lanet.commons.core.connectioninfo.ConnectionInfo;
import com.melritix.lanet.commons.core.discovery.model.DeviceConfig;
import com.melritix.lanet.commons.core.ip.port.IpAddress;
import com.melritix.lanet.commons.core.ip.util.Utils;
import com.melritix.lanet.commons.core.ipsla.IpSlaSystemTest;
import com.melritix.lanet.commons.core.ipsla.IpslaThresholdSettings;
import com.melritix.lanet.commons.core.license.LicenseFeatures;
import com.melritix.lanet.commons.core.license.LicenseMiscProperties;
import com.melritix.lanet.commons.core.license.LicenseUtils;
import com.melritix.lanet.commons.core.netflow.TotalDataSortBy;
import com.melritix.lanet.commons.core.netflow.report.ChartType;
import com.melritix.lanet.commons.core.netflow.report.ReportTypeDto;
import com.melritix.lanet.commons.core.report.CustomReport;
import com.melritix.lanet.commons.core.report.ReportSchedule;
import com.melritix.lanet.commons.core.report.ReportScheduleType;
import com.melritix.lanet.commons.core.report.ReportingConstants;
import com.melritix.lanet.commons.core.session.CurrentSession;
import com.melritix.lanet.commons.core.session.SessionInfo;
import com.melritix.lanet.commons.core.settings.ConnectionSettingsManager;
import com.melritix.lanet.commons.core.snmp.ConfiguredSnmpConnectionSettings;
import com.melritix.lanet.commons.core.snmp.ExplicitSnmpConnectionSettingsSpec;
import com.melritix.lanet.commons.core.snmp.ProfileSnmpConnectionSettingsSpec;
import com.melritix.lanet.commons.core.snmp.SnmpConnectionInfo;
import com.melritix.lanet.commons.core.snmp.SnmpConnectionSettings;
import com.melritix.lanet.commons.core.snmp.SnmpConnectionSettingsSpec;
import com.melritix.lanet.commons.core.snmp.SnmpCredentialType;
import com.melritix.lanet.commons.core.snmp.UnspecifiedSnmpConnectionSettingsSpec;
import com.melritix.lanet.commons.core.topology.GenericNetworkObject;
import com.melritix.lanet.commons.core.topology.GenericNetworkObjectShapeType;
import com.melritix.lanet.commons.device.vendor.TechnologyType;
import com.melritix.lanet.commons.domain.device.DeviceInfo;
import com.melritix.lanet.commons.domain.device.DeviceSettings;
import com.melritix.lanet.commons.main.SDFLoggerUtil;
import com.melritix.lanet.commons.node.NodeDevice;
import com.melritix.lanet.commons.node.NodeId;
import com.melritix.lanet.commons.node.NodeInfo;
import com.melritix.lanet.commons.node.NodeManager;
import com.melritix.lanet.commons.node.configmanager.NodeConfig;
import com.melritix.lanet.commons.remote.service.LicensePropertiesService;
import com.melritix.lanet.server.core.devicediscovery.DefaultSnmpCredentialsChangeListener;
import com.melritix.lanet.server.core.devicediscovery.SnmpCredentialsStoreManager;
import com.melritix.lanet.server.core.devicediscovery.SnmpCredentialsStoreManagerImpl;
import com.melritix.lanet.server.core.license.LicensePropertiesChangeListener;
import com.melritix.lanet.server.core.session.SessionManager;

import java.awt.Dimension;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/*
 * contains both single-valued and collection-valued configuration data that is used by various SDF modules
 * this object stores into immutable objects into a PropNodeStore
 * 
 * access to instances of this class are thread-safe
 */
public class SdfConfigManagerImpl implements SdfConfigManager, ConnectionSettingsManager, LicensePropertiesChangeListener {

	/**
	 * General diagnostics; CONFIG_LOGGER below receives the warnings about configuration that
	 * sanitize() altered or removed, plus the removed-schedule notices.
	 */
	private static final Logger LOGGER = LogManager.getLogger();
	private static final Logger CONFIG_LOGGER = SDFLoggerUtil.getConfigLogger();

	// contents are read-only after being assigned (so immutable). mutating operations replace the config with a new one.
	// when mutating, configWriteLock must be acquired, contents must be replaced, then config must be assigned
	// unsynchronized readers only see a partially updated config if multiple accesses are made
	// otherwise, unsynchronized readers see either the old or the new config
	private volatile Config config;
	/**
	 * Serializes writers only: each mutation reads config, derives a new Config and assigns it
	 * while holding this monitor, so two writers cannot both start from the same snapshot and lose
	 * one update. Readers never take it. Java monitors are reentrant, which lets removeDevice()
	 * call removeCustomReportBulk() while already holding it.
	 */
	private final Object configWriteLock = new Object();

	/**
	 * Backing store: read in the constructor, written by tasks from makeWriteConfigTask() and by
	 * the constructor directly, and also used by sanitize() to migrate the legacy default SNMP
	 * setting.
	 */
	private final PropNodeStore configStore;
	/**
	 * Holds the default SNMP credential profiles; Config keeps only per-device SNMP specs, which
	 * may refer to a profile here by id.
	 */
	private final SnmpCredentialsStoreManager snmpCredentialsStoreManager;
	/**
	 * Persists configurations off the caller's thread. Each queued task carries a complete Config
	 * snapshot, so writing any one of them stores a whole configuration rather than a delta.
	 */
	private final SerialExecutor configWriteExecutor = new SkipToLastSerialExecutor("SdfConfigManagerImpl.ConfigWriterTask");
	/**
	 * Built in the constructor on the supplied executor; every fire* helper hands its event to
	 * this dispatcher's proxy.
	 */
	private final EventDispatcher<SdfConfigListener> eventDispatcher;
	/**
	 * Guards public calls against close(): a call does acquire() before touching state and
	 * release() in finally, and close() waits for outstanding acquisitions. Once shut down, the
	 * methods that check acquire() throw IllegalStateException.
	 */
	private final ShutdownSynchronizer shutdownSynchronizer = new ShutdownSynchronizer();
	private final LicensePropertiesService licensePropertiesService;
	private final NodeManager nodeManager;
	/**
	 * Injected after construction through setSessionManager(); volatile so getSessionInfo() on any
	 * thread sees it. While it is null, session info comes only from CurrentSession.
	 */
	private volatile SessionManager sessionManager;
	/**
	 * Kept so close() can unregister the same instance the constructor registered.
	 */
	private DefaultSnmpCredentialsChangeListener defaultSnmpCredentialsChangeListener;

	/**
	 * Validates all collaborators, registers for default-credential changes, then loads and
	 * sanitizes the stored config. If sanitizing changed anything the result is written
	 * synchronously, so a store failure surfaces as PropNodeStoreException from the constructor.
	 * No listener can be registered before the constructor returns, so these startup corrections
	 * produce log entries but no events.
	 */
	public SdfConfigManagerImpl(PropNodeStore configStore, LicensePropertiesService licensePropertiesService, NodeManager nodeManager, SerialExecutor serialExecutor,
			SnmpCredentialsStoreManager snmpCredentialsStoreManager) throws PropNodeStoreException {
		ValidationUtils.checkNull(configStore, "configStore is null");
		ValidationUtils.checkNull(licensePropertiesService, "licensePropertiesService is null");
		ValidationUtils.checkNull(nodeManager, "nodeManager is null");
		ValidationUtils.checkNull(serialExecutor, "serialExecutor is null");
		ValidationUtils.checkNull(snmpCredentialsStoreManager, "snmpCredentialsStoreManager is null");

		this.configStore = configStore;
		this.licensePropertiesService = licensePropertiesService;
		this.nodeManager = nodeManager;
		this.eventDispatcher = EventDispatcher.makeDispatcher(SdfConfigListener.class, serialExecutor);
		this.snmpCredentialsStoreManager = snmpCredentialsStoreManager;
		this.defaultSnmpCredentialsChangeListener = new DefaultSnmpCredentialsChangeListenerImpl();
		this.snmpCredentialsStoreManager.addDefaultSnmpCredentialsChangedListener(this.defaultSnmpCredentialsChangeListener);

		// read and sanitize the config
		Config loadedConfig = readConfig();
		// The SanitizeChanges collected here are discarded; the sanitized Config itself already
		// contains the removals and polling changes.
		Config sanitizedConfig = sanitize(loadedConfig, new SanitizeChanges());
		// Only a difference triggers a write, so a store that is already consistent is left
		// untouched at startup.
		if (!loadedConfig.equals(sanitizedConfig)) {
			writeConfig(sanitizedConfig);
		}
		// Assigned last so the volatile field never holds the unsanitized config.
		config = sanitizedConfig;
	}

	/**
	 * Convenience constructor that dispatches listener events on the shared
	 * SerialExecutors.EVENT_DISPATCH_EXECUTOR.
	 */
	public SdfConfigManagerImpl(PropNodeStore configStore, LicensePropertiesService licensePropertiesService, NodeManager nodeManager,
			SnmpCredentialsStoreManager snmpCredentialsStoreManager) throws PropNodeStoreException {
		this(configStore, licensePropertiesService, nodeManager, SerialExecutors.EVENT_DISPATCH_EXECUTOR, snmpCredentialsStoreManager);
	}

	/**
	 * Idempotent shutdown with a fixed order: the credential listener is detached, in-flight calls
	 * are allowed to finish (they may still queue writes and fire events), and only then are the
	 * dispatcher and the write executor stopped.
	 */
	public void close() {
		// shutdownSynchronizer.shutdown() returns true only once
		if (shutdownSynchronizer.shutdown()) {
			// Detached first so default-credential changes stop producing node events while the
			// rest of shutdown proceeds.
			snmpCredentialsStoreManager.removeDefaultSnmpCredentialsChangedListener(defaultSnmpCredentialsChangeListener);

			// wait for in-flight calls to finish
			shutdownSynchronizer.waitForShutdown();

			// shutdown the event dispatcher
			eventDispatcher.close();

			// shutdown the write executor
			configWriteExecutor.shutdownAndWait();
		}
	}

	/**
	 * Optional late wiring; getSessionInfo() starts consulting the manager on its next call.
	 */
	public void setSessionManager(SessionManager sessionManager) {
		this.sessionManager = sessionManager;
	}

	/**
	 * Reruns sanitize() against the current config only to learn what the new license forbids; the
	 * Config it returns is discarded and the old/new license arguments are not read, because
	 * sanitize() fetches the effective features itself. The collected changes are then applied
	 * through removeDeviceBulk() and setDeviceSettingsBulk(), which persist them and fire bulk
	 * events. Only devices dropped for exceeding the licensed device count appear in
	 * getRemovedDevices().
	 */
	@Override
	public void licensePropertiesChanged(LicenseFeatures oldLicenseFeatures, LicenseFeatures newLicenseFeatures, 
			LicenseMiscProperties oldLicenseMiscProperties, LicenseMiscProperties newLicenseMiscProperties) {
		SanitizeChanges sanitizeChanges = new SanitizeChanges();
		sanitize(config, sanitizeChanges);
		// Nothing is applied when the new license leaves every device and polling flag as it was.
		if (sanitizeChanges.isHasChanges()) {
			if (!sanitizeChanges.getRemovedDevices().isEmpty()) {
				// The description travels in the bulk DEVICE_REMOVED event so listeners can show
				// why the devices went away.
				removeDeviceBulk(sanitizeChanges.getRemovedDevices(), "Device removed due to license changed.");
			}
			if (!sanitizeChanges.getAlteredDeviceSettings().isEmpty()) {
				// The settings were computed from the snapshot sanitize() saw;
				// setDeviceSettingsBulk() applies them to the live config and skips any device
				// removed in the meantime.
				setDeviceSettingsBulk(sanitizeChanges.getAlteredDeviceSettings());
			}
		}
	}

	/**
	 * Null listeners are rejected before the shutdown check; adding after close() throws
	 * IllegalStateException instead of registering on a closed dispatcher.
	 */
	@Override
	public void addSdfConfigListener(SdfConfigListener listener) {
		if (listener == null) {
			throw new IllegalArgumentException("listener is null");
		}
		if (!shutdownSynchronizer.acquire()) {
			throw new IllegalStateException("sdf config manager is closed");
		}
		try {
			eventDispatcher.addListener(listener);
		}
		finally {
			shutdownSynchronizer.release();
		}
	}

	/**
	 * Mirror of addSdfConfigListener(); the same null and closed checks apply.
	 */
	@Override
	public void removeSdfConfigListener(SdfConfigListener listener) {
		if (listener == null) {
			throw new IllegalArgumentException("listener is null");
		}
		if (!shutdownSynchronizer.acquire()) {
			throw new IllegalStateException("sdf config manager is closed");
		}
		try {
			eventDispatcher.removeListener(listener);
		}
		finally {
			shutdownSynchronizer.release();
		}
	}

	/**
	 * @return The maximum number of licensed devices
	 */
	private int getMaxDevices() {
		// Read from the effective license on every call, so a license change takes effect at once.
		// Callers compare it with the router map size: with 10 licensed and 10 configured, no
		// further device is accepted.
		return (getEffectiveLicenseFeatures().getMaxNumberOfDevices());
	}

	/**
	 * QoS polling is disabled only when both QoS monitoring and QoS configuration are unlicensed;
	 * either one alone keeps it allowed.
	 */
	private boolean isDisableQoS() {
		return !getEffectiveLicenseFeatures().isQosMonitoringEnabled() && !getEffectiveLicenseFeatures().isQosConfigurationEnabled();
	}

	/**
	 * This and the next three checks each invert one license feature; sanitize() uses all of them,
	 * and the device-settings setters use the NetFlow one.
	 */
	private boolean isDisableNetflow() {
		return !(getEffectiveLicenseFeatures().isNetFlowEnabled());
	}

	private boolean isDisableIpSla() {
		return !(getEffectiveLicenseFeatures().isIpSlaEnabled());
	}

	private boolean isDisableRouting() {
		return !(getEffectiveLicenseFeatures().isRoutingEnabled());
	}

	private boolean isDisableLan() {
		return !(getEffectiveLicenseFeatures().isLanEnabled());
	}

	@Override
	public void syncListeners() {
		eventDispatcher.syncListeners();
	}

	/**
	 * Resolved through LicenseUtils on each call rather than cached, so every feature check sees
	 * the current license.
	 */
	private LicenseFeatures getEffectiveLicenseFeatures() {
		return (LicenseUtils.getEffectiveLicenseFeatures(licensePropertiesService));
	}

	/**
	 * Returns a copy of config adjusted to what the license, node set, custom image files and
	 * report catalogue allow, and records license-driven device removals and polling changes in
	 * sanitizeChanges. The parameter shadows the volatile field, so each config = ... assignment
	 * inside builds the local result and never publishes it; the caller decides whether to assign
	 * or discard it. Later steps depend on earlier removals: subnet overrides and reports are
	 * pruned against the router map after devices have been dropped.
	 */
	private Config sanitize(Config config, SanitizeChanges sanitizeChanges) {
		ValidationUtils.checkNull(config);
		ValidationUtils.checkNull(sanitizeChanges);

		try {
			// Migrates the legacy single default SNMP setting: when the store still holds it, it
			// is deleted from the PropNode tree inside the same perform() and recreated as a
			// profile in the credentials store. A store failure is logged and sanitizing
			// continues.
			ConfiguredSnmpConnectionSettings configuredSnmpConnectionSettings = configStore.perform(root -> {
				SnmpConnectionSettings oldSnmpSettings = ConfigPropNodeUtils.getDefaultSnmpConnectionSettings(root);
				if (oldSnmpSettings != null) {
					ConfigPropNodeUtils.removeSingleDefaultSnmpConnectionSettings(root);
					// Create a new credentials store profile with the old SnmpConnectionSettings.
					return snmpCredentialsStoreManager.addProfile(new ConfiguredSnmpConnectionSettings("0", "0", 0L, oldSnmpSettings), true);
				}
				return null;
			});

			// Promotion to top-ranked default happens after perform() has returned, and only when
			// a legacy setting was migrated.
			if (configuredSnmpConnectionSettings != null) {
				snmpCredentialsStoreManager.setAsTopRankedDefaultCredential(configuredSnmpConnectionSettings);
			}
			
		}
		catch (PropNodeStoreException e) {
			LOGGER.warn("Unable to update default credentials with multiple SNMP credentials propNode", e);
		}

		// This code adjusts the sample base configs to fit the licenseFeatures of the program
		// We store the changed config immediately as it is parceled through the code, the changes will be lost
		// if we don't store them before modifying them again
		config = getAdjustedConfigForSampleBaseConfigs(config);

		// This code returns a config, which will be the config used after modifications, that doesn't have any devices if the defaults aren't valid
		Map<DeviceSerial, RouterConfig> routerMap = new HashMap<>(config.getRouterMap());

		// Serials removed for unusable credentials are gathered only for the log; they are not
		// added to sanitizeChanges.
		List<String> invalidCliConnectionSettingsRemovedDevices = new ArrayList<>();
		List<String> invalidSnmpConnectionSettingsRemovedDevices = new ArrayList<>();
		// special handling if the default CLI connection settings or default SNMP connection settings is not valid
		// if this is the case, remove all the devices that use the default unless it is a monitoring only device and can use the null credentials
		for (Iterator<Map.Entry<DeviceSerial, RouterConfig>> entryIterator = routerMap.entrySet().iterator(); entryIterator.hasNext();) {
			// A device is dropped when it relies on a default that is absent. Example: a
			// full-access, non-virtual device with null CLI settings while the config has no
			// default CLI settings is removed; a monitor-only device in the same situation is
			// kept. The SNMP branch is reached only when the CLI test does not remove the device,
			// and it drops non-virtual devices whose SNMP spec is null while no default SNMP
			// profile exists.
			Map.Entry<DeviceSerial, RouterConfig> entry = entryIterator.next();
			RouterConfig router = entry.getValue();
			// flag non-monitor-only device with default CLI connection settings and null default CLI connection settings
			if (!router.getDeviceSettings().isMonitorOnly() && !router.getDeviceSettings().isVirtualDevice() && (config.getDefaultCliConnectionSettings() == null) && (router.getCliConnectionSettings() == null)) {
				// Removal goes through the entry iterator because deleting from routerMap directly
				// during iteration would fail.
				entryIterator.remove();
				invalidCliConnectionSettingsRemovedDevices.add(router.getSerial().getSerialString());
			}
			else if ((getDefaultSnmpConnectionSettings() == null) && (router.getSnmpConnectionSettingsSpec() == null)) {
				// flag devices with default SNMP connection settings and null default SNMP connection settings
				if (!router.getDeviceSettings().isVirtualDevice()) {
					entryIterator.remove();
					invalidSnmpConnectionSettingsRemovedDevices.add(router.getSerial().getSerialString());
				}
			}
		}
		if (!invalidCliConnectionSettingsRemovedDevices.isEmpty()) {
			// Log arguments are suppliers, so the sorted, comma-joined list is built only when the
			// warning is actually emitted.
			CONFIG_LOGGER.warn("The following devices were removed because they were missing CLI connection settings: {}", () -> invalidCliConnectionSettingsRemovedDevices.stream().sorted(Utils.getPrimaryCollator()).collect(Collectors.joining(", ")));
		}
		if (!invalidSnmpConnectionSettingsRemovedDevices.isEmpty()) {
			CONFIG_LOGGER.warn("The following devices were removed because they were missing SNMP connection settings: {}", () -> invalidSnmpConnectionSettingsRemovedDevices.stream().sorted(Utils.getPrimaryCollator()).collect(Collectors.joining(", ")));
		}

		// removes any devices that don't have a node id reference
		// this can occur if a (remote) node is deleted in a working dir that was not applied to the local instance
		Map<NodeId, List<String>> missingNodeRemovedDevices = new LinkedHashMap<>();
		// Copied into a HashSet so each contains() in the loop below is a hash lookup.
		Set<NodeId> nodeIds = new HashSet<>(nodeManager.getNodeIds());
		for (Iterator<Map.Entry<DeviceSerial, RouterConfig>> iterator = routerMap.entrySet().iterator(); iterator.hasNext();) {
			Map.Entry<DeviceSerial, RouterConfig> entry = iterator.next();
			// Devices whose node id the node manager does not know are dropped and grouped by that
			// node id; two devices A and B on a vanished node N are logged as nodeId=N,
			// removedDevices=[A, B].
			if (!nodeIds.contains(entry.getValue().getNodeId())) {
				iterator.remove();
				List<String> devicesList = missingNodeRemovedDevices.computeIfAbsent(entry.getValue().getNodeId(), nodeId -> new ArrayList<>());
				devicesList.add(entry.getKey().getSerialString());
			}
		}
		if (!missingNodeRemovedDevices.isEmpty()) {
			CONFIG_LOGGER.warn("The following devices were removed because the node they were associated with no longer exists: {}", () -> missingNodeRemovedDevices.entrySet().stream().map(entry -> getRemovedNodeDevicesString(entry.getKey(), entry.getValue())).collect(Collectors.joining(", ", "[", "]")));
		}

		// This code returns a config, which will be the config used after modifications, that doesn't have any devices if those devices are above the maxDevices
		List<String> excessRemovedDevices = new ArrayList<>();
		// Example: 12 devices remain and the license allows 10, so excessDevices is 2 and the
		// first two entries in routerMap's iteration order are removed; routerMap is a HashMap, so
		// which devices go follows hash order, not age. Math.max keeps the count at zero when
		// under the limit, and the loop is skipped.
		int excessDevices = Math.max(0, routerMap.size() - getMaxDevices());
		if (excessDevices > 0) {
			Iterator<Map.Entry<DeviceSerial, RouterConfig>> iter = routerMap.entrySet().iterator();
			for (int i = 0; i < excessDevices; i++) {
				Map.Entry<DeviceSerial, RouterConfig> entry = iter.next();
				// Only these license-count removals feed sanitizeChanges, which
				// licensePropertiesChanged() turns into a removeDeviceBulk() call.
				sanitizeChanges.getRemovedDevices().add(entry.getKey());
				iter.remove();
				excessRemovedDevices.add(entry.getKey().getSerialString());
			}
		}
		if (!excessRemovedDevices.isEmpty()) {
			CONFIG_LOGGER.warn("The following devices were removed because the maximum device count in the license was exceeded: {}", () -> excessRemovedDevices.stream().sorted(Utils.getPrimaryCollator()).collect(Collectors.joining(", ")));
		}

		// This code adjusts device settings according to license
		// We store the modified device settings back into the device's router config, and we store the altered device info
		// The sanitize changes will be re-set into effect after the config is sanitized - this enables the config writer thread to write out these changes
		List<String> disabledPollingDevices = new ArrayList<>();
		// Each unlicensed technology is switched off independently and a new router copy is built
		// each time; entry.setValue() stores the final copy, which HashMap allows during entry-set
		// iteration.
		for (Map.Entry<DeviceSerial, RouterConfig> entry : routerMap.entrySet()) {
			RouterConfig router = entry.getValue();
			boolean deviceConfigChanged = false;
			// disable qos if license is not valid
			if (isDisableQoS() && router.getDeviceSettings().isEnableQosPoll()) {
				router = router.setDeviceSettings(router.getDeviceSettings().setEnableQosPoll(false));
				deviceConfigChanged = true;
			}
			// disable netflow if license is not valid
			if (isDisableNetflow() && router.getDeviceSettings().isEnableNetflowPoll()) {
				router = router.setDeviceSettings(router.getDeviceSettings().setEnableNetflowPoll(false));
				deviceConfigChanged = true;
			}
			// disable ipsla if license is not valid
			if (isDisableIpSla() && router.getDeviceSettings().isEnableIpslaPoll()) {
				router = router.setDeviceSettings(router.getDeviceSettings().setEnableIpslaPoll(false));
				deviceConfigChanged = true;
			}
			// disable routing if license is not valid
			if (isDisableRouting() && router.getDeviceSettings().isEnableAdjacencyPoll()) {
				router = router.setDeviceSettings(router.getDeviceSettings().setEnableRoutePolling(false));
				deviceConfigChanged = true;
			}
			// disable lan if license is not valid
			if (isDisableLan() && router.getDeviceSettings().isEnableLanPoll()) {
				router = router.setDeviceSettings(router.getDeviceSettings().setEnableLanPoll(false));
				deviceConfigChanged = true;
			}
			// Only devices with at least one change are recorded; their final settings are what
			// setDeviceSettingsBulk() later replays.
			if (deviceConfigChanged) {
				sanitizeChanges.getAlteredDeviceSettings().put(router.getSerial(), router.getDeviceSettings());
				entry.setValue(router);
				disabledPollingDevices.add(router.getSerial().getSerialString());
			}
		}
		// This code modifies the config variable to match the sanitized results
		config = config.setRouterMap(routerMap);
		if (!disabledPollingDevices.isEmpty()) {
			CONFIG_LOGGER.warn("Polling for certain technologies was disabled on the following devices because the current license does not support those technologies: {}", () -> disabledPollingDevices.stream().sorted(Utils.getPrimaryCollator()).collect(Collectors.joining(", ")));
		}

		// This code removes any subnet override interfaces from the config that belong to devices that no longer exist
		// This will occur if we remove devices above due to maxDevices license changes, so it's a good idea to do this after those device removals
		ImmutableSubnetOverrideSettings subnetOverrideSettings = config.getSubnetOverrideSettings();
		// Serials present in the override map but missing from the router map are dropped, whether
		// removed above or already absent; the global enable flag is carried over unchanged.
		Map<DeviceSerial, ImmutableSet<InterfaceId>> subnetOverrideInterfacesMap = subnetOverrideSettings.getSubnetOverrideInterfacesMap();
		Set<DeviceSerial> removedDevices = CollectionUtils.setDifference(subnetOverrideInterfacesMap.keySet(), config.getRouterMap().keySet());
		if (!removedDevices.isEmpty()) {
			// The stored map is immutable, so a HashMap copy is edited and converted back to an
			// immutable map.
			subnetOverrideInterfacesMap = new HashMap<>(subnetOverrideInterfacesMap);
			for (DeviceSerial removedDevice : removedDevices) {
				subnetOverrideInterfacesMap.remove(removedDevice);
			}
			subnetOverrideSettings = new ImmutableSubnetOverrideSettings(subnetOverrideSettings.isGlobalSubnetOverrideEnabled(), CollectionUtils.toImmutableMap(subnetOverrideInterfacesMap));
			config = config.setSubnetOverrideSettings(subnetOverrideSettings);
			CONFIG_LOGGER.warn("Subnet override settings were removed for the following devices because the devices have been removed: {}", () -> removedDevices.stream().map(DeviceSerial::getSerialString).sorted(Utils.getPrimaryCollator()).collect(Collectors.joining(", ")));
		}

		// handle any custom images that are now no longer present
		List<GenericNetworkObject> gnos = new ArrayList<>();
		boolean modified = false;
		// Each network object is checked against its image file; one whose custom image is
		// unusable gets its type's default shape. The list is swapped into config only when at
		// least one object changed.
		for (GenericNetworkObject gno : config.getGenericNetworkObjects()) {
			if (isCustomImageFileMissing(gno)) {
				modified = true;
				CONFIG_LOGGER.warn("The custom image file {} for generic network object \"{}\" ({}) is missing. Resetting to a default image.",
									() -> getCustomImageAbsolutePath(gno).toString(),
									() -> gno.getLabel(),
									() -> gno.getId().getUuid().toString());
				gnos.add(resetGnoImage(gno));
			}
			else {
				gnos.add(gno);
			}
		}
		if (modified) {
			config = config.setGenericNetworkObjects(gnos);
		}

		// This code removes any custom reports that reference devices that don't exist (either because they were removed from the config above, or are being removed in the working directory)
		Map<String, CustomReport> reportMap = new HashMap<>(config.getCustomReportMap());
		Map<DeviceSerial, List<String>> removedDeviceToReportNamesMap = new LinkedHashMap<>();
		// This code removes depreciated reports
		Map<ReportTypeDto, List<String>> removedCustomReportTypesToNamesMap = new LinkedHashMap<>();
		// This code adjust charttypes
		ReportConfigurationManager reportConfigurationManager = new ReportConfigurationManager();
		// Key is report type, then name of report; first string is pre-adjustment, second string is post-adjustment
		Map<Pair<String, String>, Pair<String, String>> adjustedChartTypesMap = new HashMap<>();
		Map<Pair<String, String>, Pair<String, String>> adjustedDataTypesMap = new HashMap<>();

		// A report may be dropped for a missing device, dropped for a deprecated type, or kept
		// with its chart and data types corrected. Reports with no serial or scoped to
		// ReportingConstants.ALL_DEVICES_SERIAL are never removed for device reasons. routerMap
		// here already reflects the removals above, so reports of devices just removed for
		// exceeding the license also go.
		for (Iterator<Map.Entry<String, CustomReport>> entryIterator = reportMap.entrySet().iterator(); entryIterator.hasNext();) {
			Map.Entry<String, CustomReport> entry = entryIterator.next();
			CustomReport report = entry.getValue();
			DeviceSerial deviceSerial = report.getDeviceSerial();
			boolean removed = false;
			if ((deviceSerial != null) && !deviceSerial.equals(ReportingConstants.ALL_DEVICES_SERIAL) && !routerMap.containsKey(deviceSerial)) {
				entryIterator.remove();
				removed = true;
				List<String> deviceReportNames = removedDeviceToReportNamesMap.computeIfAbsent(deviceSerial, serial -> new ArrayList<>());
				deviceReportNames.add(report.getName());
			}
			if (report instanceof NetFlowTimeSeriesReport) {
				NetFlowTimeSeriesReport flowReport = (NetFlowTimeSeriesReport) report;
				ReportTypeDto reportType = flowReport.getReportType();
				if (ReportTypeDto.REMOVED_REPORTS.contains(reportType)) {
					List<String> removedReportNames = removedCustomReportTypesToNamesMap.computeIfAbsent(reportType, rt -> new ArrayList<>());
					removedReportNames.add(report.getName());
					// The removed flag prevents a second iterator remove for a report already
					// deleted for its device, which the iterator would reject with
					// IllegalStateException; the report is still listed under its deprecated type.
					if (!removed) {
						entryIterator.remove();
					}
					// Deprecated reports skip the chart and data type adjustments below.
					continue;
				}
				// These params are edited in place; reportMap is a shallow HashMap copy, so the
				// corrected chart and data types land on the same CustomReport instances the input
				// config holds.
				NetFlowReportParams netFlowReportParams = ((NetFlowTimeSeriesReport) report).getNetFlowReportParams();
				// Fixed report types take their allowed chart and data types from
				// ReportConfigurationManager; DYNAMIC reports carry their own ReportDefinition and
				// only have their chart type checked.
				if (reportType != ReportTypeDto.DYNAMIC) {
					String existingChartType = netFlowReportParams.getChartType();
					ChartType adjustedChartType = ReportParameterUtils.getAdjustedReportChartTypeOrNull(reportType, reportConfigurationManager, ChartType.getChartType(existingChartType));
					// A null result means the existing chart type is acceptable; otherwise the
					// replacement is applied and the before/after pair is logged under (type
					// display name, report name).
					if (adjustedChartType != null) {
						String adjustedChartTypeString = adjustedChartType.getDisplayName();
						netFlowReportParams.setChartType(adjustedChartTypeString);
						adjustedChartTypesMap.put(ImmutablePair.makePair(reportType.getDisplayName(), report.getName()), ImmutablePair.makePair(existingChartType, adjustedChartTypeString));
					}

					TotalDataSortBy existingTotalDataSortBy = netFlowReportParams.getDataTypeToDisplay();
					String adjustedDataType = getAdjustedReportDataType(reportType, reportConfigurationManager, existingTotalDataSortBy);
					// The existing value must be non-null for an adjustment to be applied,
					// whatever getAdjustedReportDataType() returns for a null value.
					if ((adjustedDataType != null) && (existingTotalDataSortBy != null)) {
						netFlowReportParams.setDataTypeToDisplay(adjustedDataType);
						adjustedDataTypesMap.put(ImmutablePair.makePair(reportType.getDisplayName(), report.getName()), ImmutablePair.makePair(existingTotalDataSortBy.getDisplayString(), adjustedDataType));
					}
				}
				else {
					// It's a dynamic report, adjust charttype
					String existingChartType = netFlowReportParams.getChartType();
					List<ChartType> supportedChartTypes = flowReport.getReportDefinition().getChartAggregationTypes();
					ChartType adjustedChartType = ReportParameterUtils.getAdjustedReportChartTypeOrNull(supportedChartTypes, ChartType.getChartType(existingChartType));
					if (adjustedChartType != null) {
						String adjustedChartTypeString = adjustedChartType.getDisplayName();
						netFlowReportParams.setChartType(adjustedChartTypeString);
						adjustedChartTypesMap.put(ImmutablePair.makePair(reportType.getDisplayName(), report.getName()), ImmutablePair.makePair(existingChartType, adjustedChartTypeString));
					}
				}
			}
		}

		if (!adjustedChartTypesMap.isEmpty()) {
			CONFIG_LOGGER.warn("The chart type for the following custom reports were adjusted: {}", () -> adjustedChartTypesMap.entrySet().stream().map(entry -> getAdjustedChartTypeReportsString(entry.getKey(), entry.getValue())).collect(Collectors.joining(", ", "[", "]")));
		}
		if (!adjustedDataTypesMap.isEmpty()) {
			CONFIG_LOGGER.warn("The data type for the following custom reports were adjusted: {}", () -> adjustedDataTypesMap.entrySet().stream().map(entry -> getAdjustedDataTypeReportsString(entry.getKey(), entry.getValue())).collect(Collectors.joining(", ", "[", "]")));
		}
		if (!removedDeviceToReportNamesMap.isEmpty()) {
			CONFIG_LOGGER.warn("The following custom reports were removed because the devices they were associated with have been deleted: {}", () -> removedDeviceToReportNamesMap.entrySet().stream().map(entry -> getRemovedDevicesCustomReportsString(entry.getKey(), entry.getValue())).collect(Collectors.joining(", ", "[", "]")));
		}
		if (!removedCustomReportTypesToNamesMap.isEmpty()) {
			CONFIG_LOGGER.warn("The following custom reports were removed because their report types have been deprecated: {}", () -> removedCustomReportTypesToNamesMap.entrySet().stream().map(entry -> getRemovedDeprecatedCustomReportsString(entry.getKey(), entry.getValue())).collect(Collectors.joining(", ", "[", "]")));
		}

		// The pruned map replaces the report map even when nothing was removed.
		config = config.setCustomReportMap(reportMap);

		// This code removes any reports with deprecated report types from the report schedule, and logs those removals
		ReportSchedule reportSchedule = config.getReportSchedule();

		// Schedule filtering runs only when at least one of the four schedule lists is non-empty,
		// and the schedule is rebuilt only if a deprecated report was actually filtered out.
		if ((!reportSchedule.getHourlyReports().isEmpty()) || (!reportSchedule.getDailyReports().isEmpty()) || (!reportSchedule.getWeeklyReports().isEmpty()) || (!reportSchedule.getMonthlyReports().isEmpty())) {
			FilteredCustomReports filteredHourlyReports = filterDeprecatedReports(reportSchedule.getHourlyReports());
			FilteredCustomReports filteredDailyReports = filterDeprecatedReports(reportSchedule.getDailyReports());
			FilteredCustomReports filteredWeeklyReports = filterDeprecatedReports(reportSchedule.getWeeklyReports());
			FilteredCustomReports filteredMonthlyReports = filterDeprecatedReports(reportSchedule.getMonthlyReports());

			if (!filteredHourlyReports.getRemovedReportNames().isEmpty() || !filteredDailyReports.getRemovedReportNames().isEmpty() ||
				!filteredWeeklyReports.getRemovedReportNames().isEmpty() || !filteredMonthlyReports.getRemovedReportNames().isEmpty()) {
				// The rebuilt schedule keeps the filtered lists and carries over the timing,
				// email, row, attachment and collation values passed below.
				reportSchedule = new ReportSchedule(
						filteredHourlyReports.getFilteredReports(), filteredDailyReports.getFilteredReports(),
						filteredWeeklyReports.getFilteredReports(), filteredMonthlyReports.getFilteredReports(),
						reportSchedule.getScheduledTime(), reportSchedule.getStartTime(), reportSchedule.getEndTime(),
						reportSchedule.isEmailEnabled(), reportSchedule.getEmailAddresses(), reportSchedule.getMaxRows(),
						reportSchedule.isUseAttachments(), reportSchedule.isUseCollate(), reportSchedule.getCollationType(), reportSchedule.getWeeklyReportType(),
						reportSchedule.getWeeklyScheduledTime(), reportSchedule.getMonthlyScheduledTime(),
						reportSchedule.getCollationGroups());
				config = config.setReportSchedule(reportSchedule);

				// Each schedule type is logged on its own, labelled with its lower-cased display
				// name, and only if it lost reports.
				logRemovedScheduledReports(ReportScheduleType.HOURLY.getDisplayName().toLowerCase(), filteredHourlyReports);
				logRemovedScheduledReports(ReportScheduleType.DAILY.getDisplayName().toLowerCase(), filteredDailyReports);
				logRemovedScheduledReports(ReportScheduleType.WEEKLY.getDisplayName().toLowerCase(), filteredWeeklyReports);
				logRemovedScheduledReports(ReportScheduleType.MONTHLY.getDisplayName().toLowerCase(), filteredMonthlyReports);
			}
		}

		return config;
	}

	/**
	 * Returns the display string of the definition's default data type when the existing one is
	 * not among the definition's options, and null when there is no definition for the type, the
	 * existing value is allowed, or the definition has no default. Example: options [A, B],
	 * default A: existing C gives A's display string, existing B gives null.
	 */
	private String getAdjustedReportDataType(ReportTypeDto reportType, ReportConfigurationManager reportConfigManager, 
			TotalDataSortBy existingTotalDataSortBy) {
		ValidationUtils.checkNull(reportType);
		ValidationUtils.checkNull(reportConfigManager);

		ReportDefinition reportDefinition = reportConfigManager.getReportDefinition(reportType);
		if (reportDefinition != null) {
			List<TotalDataSortBy> totalDataSortByOptions = reportDefinition.getTotalDataSortByOptions();
			// No need to adjust DataType if existingTotalDataSortBy exists in the provided totalDataSortBy Options
			if (!totalDataSortByOptions.contains(existingTotalDataSortBy)) {
				TotalDataSortBy defaultTotalDataSortBy = reportDefinition.getDefaultTotalDataSortBy();
				if (defaultTotalDataSortBy != null) {
					return defaultTotalDataSortBy.getDisplayString();
				}
			}
		}
		return null;
	}

	/**
	 * Emits one warning for a schedule type that lost reports; the names are joined in schedule
	 * order, not sorted. scheduleType must be non-empty.
	 */
	private static void logRemovedScheduledReports(String scheduleType, FilteredCustomReports filteredCustomReports) {
		ValidationUtils.checkEmptyString(scheduleType);
		ValidationUtils.checkNull(filteredCustomReports);

		if (!filteredCustomReports.getRemovedReportNames().isEmpty()) {
			CONFIG_LOGGER.warn("The following {} scheduled reports were removed because their report types were deprecated: {}",
					scheduleType, filteredCustomReports.getRemovedReportNames().stream().collect(Collectors.joining(", ")));
		}
	}

	// Remove reports whose report types are deprecated
	private static FilteredCustomReports filterDeprecatedReports(List<CustomReport> customReports) {
		// Keeps the input order. Only NetFlowTimeSeriesReport instances can be deprecated; any
		// other report kind is kept. Example: [flow report X of a removed type, other report Y]
		// yields kept [Y] and removed names [X].
		ValidationUtils.checkNull(customReports);

		ImmutableListBuilder<CustomReport> filteredReports = new ImmutableListBuilder<>();
		ImmutableListBuilder<String> removedReportNames = new ImmutableListBuilder<>();

		for (CustomReport report : customReports) {
			if (report instanceof NetFlowTimeSeriesReport) {
				NetFlowTimeSeriesReport flowReport = (NetFlowTimeSeriesReport) report;
				ReportTypeDto reportType = flowReport.getReportType();
				if (ReportTypeDto.REMOVED_REPORTS.contains(reportType)) {
					removedReportNames.add(report.getName());
					continue;
				}
				filteredReports.add(report);
			}
			else {
				filteredReports.add(report);
			}
		}
		return new FilteredCustomReports(filteredReports.freeze(), removedReportNames.freeze());
	}

	// Helper method to format removal node-device information
	private static String getRemovedNodeDevicesString(NodeId nodeId, List<String> removedDevices) {
		// Produces e.g. nodeId=<uuid>, removedDevices=[A, B] with serials sorted by the primary
		// collator; sanitize() joins several of these inside one bracketed list.
		ValidationUtils.checkNull(nodeId);
		ValidationUtils.checkNull(removedDevices);

		return String.format("nodeId=%s, removedDevices=%s", nodeId.getUuid().toString(), removedDevices.stream().sorted(Utils.getPrimaryCollator()).collect(Collectors.joining(", ", "[", "]")));
	}

	// Helper method to format removal devices-customReports information
	private static String getRemovedDevicesCustomReportsString(DeviceSerial deviceSerial, List<String> removedCustomReportNames) {
		// Same shape for reports dropped with their device, e.g. device=S1,
		// removedCustomReports=[r1, r2].
		ValidationUtils.checkNull(deviceSerial);
		ValidationUtils.checkNull(removedCustomReportNames);

		return String.format("device=%s, removedCustomReports=%s", deviceSerial.getSerialString(), removedCustomReportNames.stream().sorted(Utils.getPrimaryCollator()).collect(Collectors.joining(", ", "[", "]")));
	}

	// Helper method to format removal deprecated reports information
	private static String getRemovedDeprecatedCustomReportsString(ReportTypeDto reportTypeDto, List<String> removedCustomReportNames) {
		// Prints the ReportTypeDto through its toString(), while the adjustment messages use the
		// type's display name.
		ValidationUtils.checkNull(reportTypeDto);
		ValidationUtils.checkNull(removedCustomReportNames);

		return String.format("reportType=%s, removedCustomReports=%s", reportTypeDto, removedCustomReportNames.stream().sorted(Utils.getPrimaryCollator()).collect(Collectors.joining(", ", "[", "]")));
	}

	/**
	 * The first pair holds the report type display name and report name, the second the chart type
	 * before and after, giving e.g. reportType=T, reportName=R, chartTypeBeforeAdjustment=c1,
	 * chartTypeAfterAdjustment=c2.
	 */
	private static String getAdjustedChartTypeReportsString(Pair<String, String> reportTypeNamePair, Pair<String, String> chartTypePair) {
		ValidationUtils.checkNull(reportTypeNamePair);
		ValidationUtils.checkNull(chartTypePair);

		return String.format("reportType=%s, reportName=%s, chartTypeBeforeAdjustment=%s, chartTypeAfterAdjustment=%s",
				reportTypeNamePair.getFirst(), reportTypeNamePair.getSecond(), chartTypePair.getFirst(), chartTypePair.getSecond());
	}

	/**
	 * Same layout as the chart type message, with the data type display strings before and after.
	 */
	private static String getAdjustedDataTypeReportsString(Pair<String, String> reportTypeNamePair, Pair<String, String> dataTypePair) {
		ValidationUtils.checkNull(reportTypeNamePair);
		ValidationUtils.checkNull(dataTypePair);

		return String.format("reportType=%s, reportName=%s, dataTypeBeforeAdjustment=%s, dataTypeAfterAdjustment=%s",
				reportTypeNamePair.getFirst(), reportTypeNamePair.getSecond(), dataTypePair.getFirst(), dataTypePair.getSecond());
	}

	/**
	 * Counts a custom-shaped object as missing its image when no file name is set, the file is
	 * absent or empty, either image dimension is zero, or the size or dimensions cannot be read.
	 * Objects with any other shape type always return false, and a blank name returns before a
	 * path is built.
	 */
	private static boolean isCustomImageFileMissing(GenericNetworkObject gno) {
		if (gno.getShapeType() != GenericNetworkObjectShapeType.CUSTOM) {
			// it's not using a custom image
			return false;
		}
		else if (Strings.isNullOrEmpty(gno.getCustomImage())) {
			// it's using a custom image but the custom image name hasn't been set yet
			return true;
		}
		else {
			// make sure the file exists, is non-empty, has both width and height > 0
			Path customImagePath = getCustomImageAbsolutePath(gno);
			if (!Files.exists(customImagePath)) {
				return true;
			}
			try {
				// Zero-byte files are treated as missing before any image decoding is attempted.
				if (Files.size(customImagePath) == 0) {
					return true;
				}
				Dimension dimension = FileUtils.getImageDimensions(customImagePath.toFile());
				return ((dimension.getWidth() == 0) || (dimension.getHeight() == 0));
			}
			catch (IOException e) {
				// unable to check size or dimensions
				LOGGER.error(String.format("Unable to check size or dimensions for file %s. Resetting to default shape type.", customImagePath));
				return true;
			}
		}
	}

	/**
	 * Custom images live under <app data dir>/gno-images/<custom image name>. Throws for
	 * non-custom shapes or blank names, so callers must check first, as isCustomImageFileMissing()
	 * does.
	 */
	private static Path getCustomImageAbsolutePath(GenericNetworkObject gno) {
		if ((gno.getShapeType() != GenericNetworkObjectShapeType.CUSTOM) || Strings.isNullOrEmpty(gno.getCustomImage())) {
			throw new IllegalArgumentException("gno is not using a custom image");
		}
		return (Paths.get(FileManagement.getAppDataDir().getAbsolutePath(), "gno-images", gno.getCustomImage()));
	}

	/**
	 * Switches the object to its type's default shape and clears the image name; the object itself
	 * is not modified, the setters' results are returned.
	 */
	private static GenericNetworkObject resetGnoImage(GenericNetworkObject gno) {
		return (gno.setShapeType(gno.getType().getDefaultShapeType()).setCustomImage(""));
	}

	/**
	 * Builds a PropNodeImpl from the store root inside perform(), or returns null if the store
	 * fails, which is only logged. It reads the persisted store, not the in-memory config, so
	 * writes still queued on configWriteExecutor are not reflected.
	 */
	@Override
	public PropNode getConfigSnapshot() {
		try {
			return takeConfigSnapshot();
		}
		catch (PropNodeStoreException ex) {
			LOGGER.error("Unable to get current configuration", ex);
			return null;
		}
	}

	/**
	 * Both overloads discard their message; the suppliers callers pass are never evaluated, so the
	 * string building inside them costs nothing.
	 */
	private void logConfigManagerInvocation(DeviceSerial deviceSerial, Supplier<String> message) {
		// no-op
	}

	private void logConfigManagerInvocation(Supplier<String> message) {
		// no-op
	}

	//
	// BEGIN ConfigManager method implementation
	//

	public void removeAllDevices() {
		// Works from a snapshot of serials and removes devices one call at a time, so each removal
		// writes the config, purges that device's custom reports and fires its own DEVICE_REMOVED
		// event; every generic network object is then removed the same way. Other threads can
		// change the config between the individual calls.
		List<DeviceSerial> serials = getDeviceSerials();

		logConfigManagerInvocation(() -> "removeAllDevices() invoked with " + serials);

		for (DeviceSerial serial : serials) {
			removeDevice(serial);
		}

		List<GenericNetworkObject> gnos = getGenericNetworkObjects();
		for (GenericNetworkObject gno : gnos) {
			removeGenericNetworkObject(gno.getId());
		}
	}

	/**
	 * If the license specifies a database purge age, sets the purge age of the SNMP, flow, alert and long term flow
	 * store sample base configs to that purge age and enables automatic purging on them.
	 *
	 * @param config the configuration containing the sampleBaseConfigs to be adjusted
	 * @return a configuration where any sampleBaseConfig has been changed in alignment with the license purge age
	 */
	private Config getAdjustedConfigForSampleBaseConfigs(Config config) {
		// Each of the four store configs is rebuilt on the same Config chain when it differs from
		// the license purge age or has automatic purging off; without a license purge age the
		// input is returned unchanged.
		Config updatedConfig;
		if (getEffectiveLicenseFeatures().hasDatabasePurgeAge()) {
			long purgeAge = getEffectiveLicenseFeatures().getDatabasePurgeAge();
			// checks snmpStoreConfig
			SampleBaseConfig sampleBaseConfig = config.getSnmpStoreConfig();
			// Example: license purge age 30 and an SNMP store config with purge age 60 and
			// automatic purging on; it is rebuilt with 30 and automatic purging forced on, keeping
			// the warning thresholds and archive settings. A config already at 30 with automatic
			// purging is left as is.
			if ((sampleBaseConfig.getPurgeAge() != purgeAge) || (!sampleBaseConfig.isPurgeAutomatically())) {
				sampleBaseConfig = new SampleBaseConfig(purgeAge, true, sampleBaseConfig.getBytesUsedWarningThreshold(),
						sampleBaseConfig.isEnableBytesUsedWarning(), sampleBaseConfig.getBytesFreeWarningThreshold(),
						sampleBaseConfig.isEnableBytesFreeWarning(), sampleBaseConfig.isArchiveOnPurge(), sampleBaseConfig.getArchiveDirectory());
				config = config.setSnmpStoreConfig(sampleBaseConfig);
			}
			updatedConfig = config;
			// checks flowStoreConfig
			sampleBaseConfig = config.getFlowStoreConfig();
			if ((sampleBaseConfig.getPurgeAge() != purgeAge) || (!sampleBaseConfig.isPurgeAutomatically())) {
				sampleBaseConfig = new SampleBaseConfig(purgeAge, true, sampleBaseConfig.getBytesUsedWarningThreshold(),
						sampleBaseConfig.isEnableBytesUsedWarning(), sampleBaseConfig.getBytesFreeWarningThreshold(),
						sampleBaseConfig.isEnableBytesFreeWarning(), sampleBaseConfig.isArchiveOnPurge(), sampleBaseConfig.getArchiveDirectory());
				config = config.setFlowStoreConfig(sampleBaseConfig);
			}
			updatedConfig = config;
			// checks alertStoreConfig
			sampleBaseConfig = config.getAlertStoreConfig();
			if ((sampleBaseConfig.getPurgeAge() != purgeAge) || (!sampleBaseConfig.isPurgeAutomatically())) {
				sampleBaseConfig = new SampleBaseConfig(purgeAge, true, sampleBaseConfig.getBytesUsedWarningThreshold(),
						sampleBaseConfig.isEnableBytesUsedWarning(), sampleBaseConfig.getBytesFreeWarningThreshold(),
						sampleBaseConfig.isEnableBytesFreeWarning(), sampleBaseConfig.isArchiveOnPurge(), sampleBaseConfig.getArchiveDirectory());
				config = config.setAlertStoreConfig(sampleBaseConfig);
			}
			updatedConfig = config;
			// checks longTermFlowStoreConfig
			sampleBaseConfig = config.getLongTermFlowStoreConfig();
			if ((sampleBaseConfig.getPurgeAge() != purgeAge) || (!sampleBaseConfig.isPurgeAutomatically())) {
				sampleBaseConfig = new SampleBaseConfig(purgeAge, true, sampleBaseConfig.getBytesUsedWarningThreshold(),
						sampleBaseConfig.isEnableBytesUsedWarning(), sampleBaseConfig.getBytesFreeWarningThreshold(),
						sampleBaseConfig.isEnableBytesFreeWarning(), sampleBaseConfig.isArchiveOnPurge(), sampleBaseConfig.getArchiveDirectory());
				updatedConfig = config.setLongTermFlowStoreConfig(sampleBaseConfig);
			}
		}
		else {
			updatedConfig = config;
		}
		return updatedConfig;
	}

	/**
	 * Builds one NodeDevice per router from a single read of the volatile config; the result is
	 * immutable.
	 */
	@Override
	public List<NodeDevice> getNodeDevices() {
		if (!shutdownSynchronizer.acquire()) {
			throw new IllegalStateException("sdf config manager is closed");
		}
		try {
			ImmutableListBuilder<NodeDevice> nodeDevices = new ImmutableListBuilder<>();

			for (RouterConfig router : config.getRouterMap().values()) {
				nodeDevices.add(new NodeDevice(router.getNodeId(), router.getDeviceInfo().getSerial()));
			}
			return nodeDevices.freeze();
		}
		finally {
			shutdownSynchronizer.release();
		}
	}

	/**
	 * Null for unknown serials; otherwise the node the device was added under.
	 */
	@Override
	public NodeId getNodeIdForDevice(DeviceSerial serial) {
		if (!shutdownSynchronizer.acquire()) {
			throw new IllegalStateException("sdf config manager is closed");
		}
		try {
			RouterConfig routerConfig = config.getRouterMap().get(serial);
			if (routerConfig == null) {
				return null;
			}
			return routerConfig.getNodeId();
		}
		finally {
			shutdownSynchronizer.release();
		}
	}

	/**
	 * Immutable copy of the key set in the router map's iteration order.
	 */
	@Override
	public List<DeviceSerial> getDeviceSerials() {
		if (!shutdownSynchronizer.acquire()) {
			throw new IllegalStateException("sdf config manager is closed");
		}
		try {
			return CollectionUtils.toImmutableList(config.getRouterMap().keySet());
		}
		finally {
			shutdownSynchronizer.release();
		}
	}

	/**
	 * A null serial is rejected before the shutdown check.
	 */
	@Override
	public boolean hasDeviceSerial(DeviceSerial deviceSerial) {
		ValidationUtils.checkNull(deviceSerial);
		if (!shutdownSynchronizer.acquire()) {
			throw new IllegalArgumentException("sdf config manager is closed");
		}
		try {
			return config.getRouterMap().keySet().contains(deviceSerial);
		}
		finally {
			shutdownSynchronizer.release();
		}
	}

	/**
	 * Every device not flagged monitor-only, virtual ones included; for the same snapshot it is
	 * the complement of getMonitorOnlyDevices().
	 */
	@Override
	public List<DeviceSerial> getAdvanceDevices() {
		if (!shutdownSynchronizer.acquire()) {
			throw new IllegalStateException("sdf config manager is closed");
		}
		try {
			ImmutableListBuilder<DeviceSerial> returnList = new ImmutableListBuilder<>();
			for (RouterConfig router : config.getRouterMap().values()) {
				if (!router.getDeviceSettings().isMonitorOnly()) {
					returnList.add(router.getSerial());
				}
			}
			return returnList.freeze();
		}
		finally {
			shutdownSynchronizer.release();
		}
	}

	/**
	 * Devices flagged monitor-only, in router map order.
	 */
	@Override
	public List<DeviceSerial> getMonitorOnlyDevices() {
		if (!shutdownSynchronizer.acquire()) {
			throw new IllegalStateException("sdf config manager is closed");
		}
		try {
			ImmutableListBuilder<DeviceSerial> returnList = new ImmutableListBuilder<>();
			for (RouterConfig router : config.getRouterMap().values()) {
				if (router.getDeviceSettings().isMonitorOnly()) {
					returnList.add(router.getSerial());
				}
			}
			return returnList.freeze();
		}
		finally {
			shutdownSynchronizer.release();
		}
	}

	/**
	 * Selection is delegated to DeviceSettings.hasTechnology(); devices come in router map order.
	 */
	@Override
	public List<DeviceSerial> getTechnologyCapableDevices(TechnologyType techType) {
		if (!shutdownSynchronizer.acquire()) {
			throw new IllegalStateException("sdf config manager is closed");
		}
		try {
			ImmutableListBuilder<DeviceSerial> returnList = new ImmutableListBuilder<>();
			for (RouterConfig router : config.getRouterMap().values()) {
				if (router.getDeviceSettings().hasTechnology(techType)) {
					returnList.add(router.getSerial());
				}
			}
			return returnList.freeze();
		}
		finally {
			shutdownSynchronizer.release();
		}
	}

	@Override
	public boolean isMonitorOnlyDevice(DeviceSerial serial) {
		// Goes through getDeviceSettings(), so a null serial throws IllegalArgumentException and a
		// closed manager IllegalStateException.
		DeviceSettings deviceSettings = getDeviceSettings(serial);
		// if not in the list, treat as monitor only
		return ((deviceSettings == null) || deviceSettings.isMonitorOnly());
	}

	@Override
	public boolean isTechnologyCapableDevice(DeviceSerial serial, TechnologyType techType) {
		DeviceSettings deviceSettings = getDeviceSettings(serial);
		// if not in the list, return false
		return ((deviceSettings != null) && (deviceSettings.hasTechnology(techType)));
	}

	/**
	 * Resolves against the local node only; devices with the same address on other nodes are not
	 * considered.
	 */
	@Override
	public DeviceSerial getDeviceSerialForAddress(IpAddress address) {
		return getDeviceSerialForAddress(nodeManager.getLocalNodeId(), address);
	}

	/**
	 * Linear scan of all routers; node id and address must both match, and the first match in
	 * router map order wins. A null nodeId never matches, because equals() is called on the stored
	 * id.
	 */
	@Override
	public DeviceSerial getDeviceSerialForAddress(NodeId nodeId, IpAddress address) {
		if (address == null) {
			throw new IllegalArgumentException("address is null");
		}
		if (!shutdownSynchronizer.acquire()) {
			throw new IllegalStateException("sdf config manager is closed");
		}
		try {
			for (RouterConfig router : config.getRouterMap().values()) {
				// check nodeId
				NodeId currentNodeId = router.getNodeId();
				Ipv4Address currentAddress = router.getAddress();
				if (currentNodeId.equals(nodeId) && currentAddress.equals(address)) {
					return router.getSerial();
				}
			}
			return null;
		}
		finally {
			shutdownSynchronizer.release();
		}
	}

	/**
	 * Adds the device under the local node.
	 */
	@Override
	public boolean addDevice(DeviceInfo deviceInfo, DeviceSettings deviceSettings, CliConnectionSettings cliConnectionSettings, SnmpConnectionSettingsSpec snmpConnectionSettingsSpec) {
		return (addDevice(nodeManager.getLocalNodeId(), deviceInfo, deviceSettings, cliConnectionSettings, snmpConnectionSettingsSpec));
	}

	/**
	 * Returns false, with no write or event, when the licensed device count is reached or the
	 * serial is already configured; with 10 licensed and 10 present, any new serial is refused.
	 * The node must already exist in the node manager. Null CLI settings mean the device uses the
	 * default CLI settings, as getEffectiveCliConnectionSettings() shows.
	 */
	@Override
	public boolean addDevice(NodeId nodeId, DeviceInfo deviceInfo, DeviceSettings deviceSettings, CliConnectionSettings cliConnectionSettings,
			SnmpConnectionSettingsSpec snmpConnectionSettingsSpec) {
		if (nodeId == null) {
			throw new IllegalArgumentException("nodeId is null");
		}
		if (deviceInfo == null) {
			throw new IllegalArgumentException("deviceInfo is null");
		}
		if (deviceSettings == null) {
			throw new IllegalArgumentException("deviceSettings is null");
		}
		if (nodeManager.getNodeInfo(nodeId) == null) {
			throw new IllegalArgumentException(String.format("nodeId %s does not exist", nodeId.getUuid().toString()));
		}
		if (!shutdownSynchronizer.acquire()) {
			throw new IllegalStateException("sdf config manager is closed");
		}
		logConfigManagerInvocation(deviceInfo.getSerial(), () -> "addDevice() invoked for " + deviceInfo.getSystemName() + " (" + deviceInfo.getSerial().getSerialString() + ")");
		try {
			DeviceSerial serial = deviceInfo.getSerial();
			synchronized (configWriteLock) {
				Map<DeviceSerial, RouterConfig> routerMap = config.getRouterMap();
				// Both conditions are checked under configWriteLock, so two concurrent adds cannot
				// exceed the license limit or insert the same serial twice.
				if ((routerMap.size() < getMaxDevices()) && (!routerMap.containsKey(serial))) {
					RouterConfig router = new RouterConfig(nodeId, deviceInfo, deviceSettings, cliConnectionSettings, snmpConnectionSettingsSpec);
					routerMap = CollectionUtils.immutablePut(routerMap, serial, router);
					config = config.setRouterMap(routerMap);
					configWriteExecutor.execute(makeWriteConfigTask(config));

					// For an add the old and new router are the same object, so the event's old
					// and new device settings are identical.
					SessionInfo sessionInfo = getSessionInfo();
					fireDeviceConfigEvent(DeviceConfigEvent.Type.DEVICE_ADDED, router, router, router.getCliConnectionSettings(), router.getSnmpConnectionSettingsSpec(), sessionInfo);
					return true;
				}
				else {
					return false;
				}
			}
		}
		finally {
			shutdownSynchronizer.release();
		}
	}

	/**
	 * Adds as many of the given devices as the license allows in the collection's iteration order,
	 * skipping serials already present, including repeats earlier in the same collection, since
	 * the builder grows as devices are added. Example: limit 5, 3 configured, 4 new devices: the
	 * first 2 are added and the rest skipped silently. One write and one bulk DEVICE_ADDED event
	 * cover all additions; an empty collection returns false without acquiring the guard.
	 */
	@Override
	public boolean addDeviceBulk(NodeId nodeId, Collection<DeviceConfig> devices) {
		if (nodeId == null) {
			throw new IllegalArgumentException("nodeId is null");
		}
		if (devices == null) {
			throw new IllegalArgumentException("devices is null");
		}
		if (nodeManager.getNodeInfo(nodeId) == null) {
			throw new IllegalArgumentException("nodeId does not exist");
		}
		boolean devicesAdded = false;
		if (!devices.isEmpty()) {
			if (!shutdownSynchronizer.acquire()) {
				throw new IllegalStateException("sdf config manager is closed");
			}
			logConfigManagerInvocation(() -> "addDeviceBulk() invoked with " + devices);
			try {
				synchronized (configWriteLock) {
					SessionInfo sessionInfo = getSessionInfo();
					DeviceConfigBulkEvent.Builder bulkEventBuilder = new DeviceConfigBulkEvent.Builder(this, DeviceConfigBulkEvent.Type.DEVICE_ADDED, sessionInfo, null);
					ImmutableMapBuilder<DeviceSerial, RouterConfig> routerMap = new ImmutableMapBuilder<>(config.getRouterMap());
					for (DeviceConfig deviceConfig : devices) {
						DeviceInfo deviceInfo = deviceConfig.getDeviceInfo();
						DeviceSerial serial = deviceInfo.getSerial();

						// Re-evaluated per device because the builder's size grows with each
						// addition; once the limit is hit, the remaining devices are skipped but
						// the loop still runs to the end.
						if ((routerMap.size() < getMaxDevices()) && (!routerMap.containsKey(serial))) {
							devicesAdded = true;
							RouterConfig router = new RouterConfig(nodeId, deviceConfig.getDeviceInfo(), deviceConfig.getDeviceSettings(),
									deviceConfig.getMonitorCliConnectionSettings(), deviceConfig.getSnmpConnectionSettingsSpec());
							routerMap.put(serial, router);

							addBulkDeviceConfigEvent(bulkEventBuilder, router, router, router.getCliConnectionSettings(), router.getSnmpConnectionSettingsSpec());
						}
					}
					if (devicesAdded) {
						config = config.setRouterMap(routerMap.freeze());
						configWriteExecutor.execute(makeWriteConfigTask(config));

						fireDeviceConfigBulkEvent(bulkEventBuilder.build());
					}
				}
			}
			finally {
				shutdownSynchronizer.release();
			}
		}
		return devicesAdded;
	}

	/**
	 * Removes one device and, under the same lock, each custom report whose serial is this device,
	 * through removeCustomReportBulk(), which writes again and fires its own bulk REMOVE event
	 * before this method fires DEVICE_REMOVED. Returns false for an unknown serial.
	 */
	@Override
	public boolean removeDevice(DeviceSerial deviceSerial) {
		if (deviceSerial == null) {
			throw new IllegalArgumentException("serial is null");
		}
		if (!shutdownSynchronizer.acquire()) {
			throw new IllegalStateException("sdf config manager is closed");
		}
		logConfigManagerInvocation(deviceSerial, () -> "removeDevice() invoked for " + deviceSerial.getSerialString());
		try {
			synchronized (configWriteLock) {
				Map<DeviceSerial, RouterConfig> routerMap = config.getRouterMap();
				RouterConfig router = routerMap.get(deviceSerial);
				if (router != null) {
					List<CustomReport> reportsToBeRemoved = new ArrayList<>();
					routerMap = CollectionUtils.immutableRemove(routerMap, deviceSerial);
					config = config.setRouterMap(routerMap);
					configWriteExecutor.execute(makeWriteConfigTask(config));

					// Get the CustomReports to be removed
					Collection<CustomReport> reports = getCustomReports();
					for (CustomReport report : reports) {
						DeviceSerial reportDeviceSerial = report.getDeviceSerial();
						if ((reportDeviceSerial != null) && reportDeviceSerial.equals(deviceSerial)) {
							reportsToBeRemoved.add(report);
						}
					}
					// Remove the CustomReports
					if (!reportsToBeRemoved.isEmpty()) {
						removeCustomReportBulk(reportsToBeRemoved);
					}

					SessionInfo sessionInfo = getSessionInfo();
					// The removal event carries no CLI settings and an unspecified SNMP spec,
					// since the device no longer has any.
					fireDeviceConfigEvent(DeviceConfigEvent.Type.DEVICE_REMOVED, router, router, null, UnspecifiedSnmpConnectionSettingsSpec.getInstance(), sessionInfo);
					return true;
				}
				else {
					return false;
				}
			}
		}
		finally {
			shutdownSynchronizer.release();
		}
	}

	/**
	 * Removes the listed devices in one pass, ignoring unknown serials, and writes and fires one
	 * DEVICE_REMOVED bulk event only if at least one was found. Unlike removeDevice(), custom
	 * reports tied to these devices are not removed here.
	 */
	@Override
	public void removeDeviceBulk(Collection<DeviceSerial> serials, String activityDescription) {
		logConfigManagerInvocation(() -> "removeDeviceBulk() invoked with " + serials);
		if (!serials.isEmpty()) {
			if (!shutdownSynchronizer.acquire()) {
				throw new IllegalStateException("sdf config manager is closed");
			}
			try {
				// Copied before the lock so the loop iterates a list this method owns.
				List<DeviceSerial> readOnly = CollectionUtils.toImmutableList(serials);
				synchronized (configWriteLock) {
					SessionInfo sessionInfo = getSessionInfo();
					DeviceConfigBulkEvent.Builder bulkEventBuilder = new DeviceConfigBulkEvent.Builder(this, DeviceConfigBulkEvent.Type.DEVICE_REMOVED, sessionInfo, activityDescription);
					Map<DeviceSerial, RouterConfig> routerMap = config.getRouterMap();
					for (DeviceSerial serial : readOnly) {
						RouterConfig router = routerMap.get(serial);
						if (router != null) {
							// update the local map
							routerMap = CollectionUtils.immutableRemove(routerMap, serial);
							// update the config
							config = config.setRouterMap(routerMap);

							addBulkDeviceConfigEvent(bulkEventBuilder, router, router, null, UnspecifiedSnmpConnectionSettingsSpec.getInstance());
						}
					}
					// hasEvents() doubles as the changed flag, since each removal adds exactly one
					// entry to the builder.
					if (bulkEventBuilder.hasEvents()) {
						configWriteExecutor.execute(makeWriteConfigTask(config));
						fireDeviceConfigBulkEvent(bulkEventBuilder.build());
					}
				}
			}
			finally {
				shutdownSynchronizer.release();
			}
		}
	}

	/**
	 * Null for unknown devices; callers such as isMonitorOnlyDevice() give that null its meaning.
	 */
	@Override
	public DeviceSettings getDeviceSettings(DeviceSerial serial) {
		if (serial == null) {
			throw new IllegalArgumentException("serial is null");
		}
		if (!shutdownSynchronizer.acquire()) {
			throw new IllegalStateException("sdf config manager is closed");
		}
		try {
			RouterConfig router = config.getRouterMap().get(serial);
			return ((router != null) ? router.getDeviceSettings() : null);
		}
		finally {
			shutdownSynchronizer.release();
		}
	}

	/**
	 * Immutable serial-to-settings map built from one config snapshot.
	 */
	@Override
	public Map<DeviceSerial, DeviceSettings> getDeviceSettingsBulk() {
		if (!shutdownSynchronizer.acquire()) {
			throw new IllegalStateException("sdf config manager is closed");
		}
		try {
			return config.getRouterMap().values().stream().collect(ImmutableCollectors.toImmutableMap(RouterConfig::getSerial, RouterConfig::getDeviceSettings));
		}
		finally {
			shutdownSynchronizer.release();
		}
	}

	/**
	 * NetFlow polling is forced off before comparing when the license lacks NetFlow. Example:
	 * stored settings have NetFlow off and the request differs only by NetFlow on; after the reset
	 * the two are equal, so nothing is written or fired. Unknown serials are ignored silently.
	 */
	@Override
	public void setDeviceSettings(DeviceSerial serial, DeviceSettings settings) {
		if (serial == null) {
			throw new IllegalArgumentException("serial is null");
		}
		if (settings == null) {
			throw new IllegalArgumentException("settings is null");
		}
		if (!shutdownSynchronizer.acquire()) {
			throw new IllegalStateException("sdf config manager is closed");
		}
		try {
			if (isDisableNetflow() && settings.isEnableNetflowPoll()) {
				// if netflow is disabled on the server and we are trying to enable it here, reset to an acceptable setting
				settings = settings.setEnableNetflowPoll(false);
			}
			synchronized (configWriteLock) {
				Map<DeviceSerial, RouterConfig> routerMap = config.getRouterMap();
				RouterConfig router = routerMap.get(serial);
				// Objects.equals() lets unchanged settings skip the write and the event; the event
				// carries the old router so listeners can compare old and new settings.
				if ((router != null) && (!Objects.equals(router.getDeviceSettings(), settings))) {
					RouterConfig oldRouter = router;
					router = router.setDeviceSettings(settings);
					routerMap = CollectionUtils.immutablePut(routerMap, serial, router);
					config = config.setRouterMap(routerMap);
					configWriteExecutor.execute(makeWriteConfigTask(config));

					SessionInfo sessionInfo = getSessionInfo();
					fireDeviceConfigEvent(DeviceConfigEvent.Type.DEVICE_SETTINGS_CHANGED, oldRouter, router, null, UnspecifiedSnmpConnectionSettingsSpec.getInstance(), sessionInfo);
				}
			}
		}
		finally {
			shutdownSynchronizer.release();
		}
	}

	/**
	 * Applies each entry as setDeviceSettings() would, NetFlow reset included, then writes once
	 * and fires one bulk event. A null or empty map returns before the shutdown check, so it
	 * returns quietly even after close().
	 */
	@Override
	public void setDeviceSettingsBulk(Map<DeviceSerial, DeviceSettings> settingsMap) {
		// nothing to do?
		if ((settingsMap == null) || settingsMap.isEmpty()) {
			return;
		}
		if (!shutdownSynchronizer.acquire()) {
			throw new IllegalStateException("sdf config manager is closed");
		}
		try {
			Map<DeviceSerial, DeviceSettings> readOnlyMap = CollectionUtils.toImmutableMap(settingsMap);

			synchronized (configWriteLock) {
				SessionInfo sessionInfo = getSessionInfo();
				DeviceConfigBulkEvent.Builder bulkEventBuilder = new DeviceConfigBulkEvent.Builder(this, DeviceConfigBulkEvent.Type.DEVICE_SETTINGS_CHANGED, sessionInfo, null);
				for (Map.Entry<DeviceSerial, DeviceSettings> e : readOnlyMap.entrySet()) {
					DeviceSerial serial = e.getKey();
					DeviceSettings settings = e.getValue();

					if (isDisableNetflow() && settings.isEnableNetflowPoll()) {
						// if netflow is disabled on the server and we are trying to enable it here, reset to an acceptable setting
						settings = settings.setEnableNetflowPoll(false);
					}

					// Read afresh for each entry so each change builds on the router map published
					// by the previous iteration.
					Map<DeviceSerial, RouterConfig> routerMap = config.getRouterMap();
					RouterConfig router = routerMap.get(serial);
					if ((router != null) && (!Objects.equals(router.getDeviceSettings(), settings))) {
						RouterConfig oldRouter = router;
						router = router.setDeviceSettings(settings);
						routerMap = CollectionUtils.immutablePut(routerMap, serial, router);
						config = config.setRouterMap(routerMap);

						addBulkDeviceConfigEvent(bulkEventBuilder, oldRouter, router, null, UnspecifiedSnmpConnectionSettingsSpec.getInstance());
					}
				}
				if (bulkEventBuilder.hasEvents()) {
					configWriteExecutor.execute(makeWriteConfigTask(config));

					fireDeviceConfigBulkEvent(bulkEventBuilder.build());
				}
			}
		}
		finally {
			shutdownSynchronizer.release();
		}
	}

	/**
	 * May be null, meaning no default; devices without explicit CLI settings then have none.
	 */
	@Override
	public CliConnectionSettings getDefaultCliConnectionSettings() {
		if (!shutdownSynchronizer.acquire()) {
			throw new IllegalStateException("sdf config manager is closed");
		}
		try {
			return config.getDefaultCliConnectionSettings();
		}
		finally {
			shutdownSynchronizer.release();
		}
	}

	@Override
	public boolean hasDefaultCliConnectionSettings() {
		if (!shutdownSynchronizer.acquire()) {
			throw new IllegalStateException("sdf config manager is closed");
		}
		try {
			return config.getDefaultCliConnectionSettings() != null;
		}
		finally {
			shutdownSynchronizer.release();
		}
	}

	/**
	 * Null is accepted and clears the default. On a real change the config is written and a
	 * DefaultCliConnectionEvent is fired for every node the node manager knows; setting the same
	 * value again does nothing.
	 */
	@Override
	public void setDefaultCliConnectionSettings(CliConnectionSettings cliSettings) {
		if (!shutdownSynchronizer.acquire()) {
			throw new IllegalStateException("sdf config manager is closed");
		}
		try {
			synchronized (configWriteLock) {
				if (!Objects.equals(config.getDefaultCliConnectionSettings(), cliSettings)) {
					config = config.setDefaultCliConnectionSettings(cliSettings);
					configWriteExecutor.execute(makeWriteConfigTask(config));
					// The event value is re-read from the just-published config.
					for (NodeId nodeId : nodeManager.getNodeIds()) {
						fireNodeConfigEvent(new DefaultCliConnectionEvent(this, nodeId, config.getDefaultCliConnectionSettings()));
					}
					if (cliSettings != null) {
						LOGGER.info("Successfully updated default monitor CLI credentials.\nPort: " + cliSettings.getPort() + ", Username: " + cliSettings.getUsername());
					}
				}
			}
		}
		finally {
			shutdownSynchronizer.release();
		}
	}

	/**
	 * A device uses the default exactly when its own CLI settings are null; unknown serials give
	 * false.
	 */
	@Override
	public boolean isUsingDefaultCliConnectionSettings(DeviceSerial serial) {
		if (!shutdownSynchronizer.acquire()) {
			throw new IllegalStateException("sdf config manager is closed");
		}
		try {
			RouterConfig router = config.getRouterMap().get(serial);
			return ((router != null) && (router.getCliConnectionSettings() == null));
		}
		finally {
			shutdownSynchronizer.release();
		}
	}

	/**
	 * Here the test is the SNMP spec's type being DEFAULT, not a null value as for CLI settings.
	 */
	@Override
	public boolean isUsingDefaultSnmpConnectionSettings(DeviceSerial serial) {
		if (!shutdownSynchronizer.acquire()) {
			throw new IllegalStateException("sdf config manager is closed");
		}
		try {
			RouterConfig router = config.getRouterMap().get(serial);
			return (router != null) && (router.getSnmpConnectionSettingsSpec().getType() == SnmpCredentialType.DEFAULT);
		}
		finally {
			shutdownSynchronizer.release();
		}
	}

	/**
	 * Explicit device settings win; otherwise the default, which may itself be null. Reading the
	 * field once keeps the router and the default from coming from two different snapshots.
	 */
	@Override
	public CliConnectionSettings getEffectiveCliConnectionSettings(DeviceSerial serial) {
		if (!shutdownSynchronizer.acquire()) {
			throw new IllegalStateException("sdf config manager is closed");
		}
		try {
			Config config = this.config; // get volatile once
			RouterConfig router = config.getRouterMap().get(serial);
			if (router == null) {
				return null;
			}
			CliConnectionSettings cliSettings = router.getCliConnectionSettings();
			return (cliSettings != null) ? cliSettings : config.getDefaultCliConnectionSettings();
		}
		finally {
			shutdownSynchronizer.release();
		}
	}

	@Override
	public boolean hasDefaultSnmpConnectionSettings() {
		if (!shutdownSynchronizer.acquire()) {
			throw new IllegalStateException("sdf config manager is closed");
		}
		try {
			// always use getDefaultSnmpConnectionSettings() to get the SNMP credentials
			return (getDefaultSnmpConnectionSettings() != null);
		}
		finally {
			shutdownSynchronizer.release();
		}
	}

	/**
	 * Comes from the credentials store's default profile, not from Config; null means no default
	 * profile is configured.
	 */
	@Override
	public SnmpConnectionSettings getDefaultSnmpConnectionSettings() {
		if (!shutdownSynchronizer.acquire()) {
			throw new IllegalStateException("sdf config manager is closed");
		}
		try {
			ConfiguredSnmpConnectionSettings configuredSnmpConnectionSettings = snmpCredentialsStoreManager.getDefaultProfile();
			return configuredSnmpConnectionSettings != null ? configuredSnmpConnectionSettings.getSettings() : null;
		}
		finally {
			shutdownSynchronizer.release();
		}
	}

	@Override
	public ConfiguredSnmpConnectionSettings getDefaultConfiguredSnmpConnectionSettings() {
		if (!shutdownSynchronizer.acquire()) {
			throw new IllegalStateException("sdf config manager is closed");
		}
		try {
			return snmpCredentialsStoreManager.getDefaultProfile();
		}
		finally {
			shutdownSynchronizer.release();
		}
	}

	/**
	 * Upserts the profile by id: an unknown id is added, a differing profile updated, an identical
	 * one left alone. A changed profile is then promoted to top-ranked default unless its rank
	 * already counts as a default rank. No Config write or listener event happens here.
	 */
	@Override
	public void setDefaultSnmpConnectionSettings(ConfiguredSnmpConnectionSettings snmpSettings) {
		ValidationUtils.checkNull(snmpSettings);

		if (!shutdownSynchronizer.acquire()) {
			throw new IllegalStateException("sdf config manager is closed");
		}
		try {
			ConfiguredSnmpConnectionSettings snmpConnectionSettings = snmpCredentialsStoreManager.getProfile(snmpSettings.getId());
			ConfiguredSnmpConnectionSettings configuredSnmpConnectionSettings = null;
			if (snmpConnectionSettings == null) {
				configuredSnmpConnectionSettings = snmpCredentialsStoreManager.addProfile(snmpSettings, true);
			}
			else if (!Objects.equals(snmpConnectionSettings, snmpSettings)) {
				configuredSnmpConnectionSettings = snmpCredentialsStoreManager.updateProfile(snmpSettings.getId(), snmpSettings);
			}

			// The variable stays null when the stored profile already equals the argument, so an
			// unchanged profile is never re-ranked.
			if ((configuredSnmpConnectionSettings != null) && !SnmpCredentialsStoreManagerImpl.isDefaultCredentialRank(configuredSnmpConnectionSettings.getRank())) {
				// Ensure the added or updated credential is set as the top ranked default
				snmpCredentialsStoreManager.setAsTopRankedDefaultCredential(configuredSnmpConnectionSettings);
			}
		}
		finally {
			shutdownSynchronizer.release();
		}
	}

	/**
	 * Null for unknown serials or when the device's spec resolves to no settings.
	 */
	@Override
	public SnmpConnectionSettings getEffectiveSnmpConnectionSettings(DeviceSerial serial) {
		if (!shutdownSynchronizer.acquire()) {
			throw new IllegalStateException("sdf config manager is closed");
		}
		try {
			Config config = this.config; // get volatile once
			RouterConfig router = config.getRouterMap().get(serial);
			if (router == null) {
				return null;
			}
			return getEffectiveSnmpConnectionSettings(router.getSnmpConnectionSettingsSpec());
		}
		finally {
			shutdownSynchronizer.release();
		}
	}

	/**
	 * DEFAULT uses the store's default profile, EXPLICIT carries its own settings, a profile spec
	 * looks up its id and yields null if that profile no longer exists, and SNMP_CREDENTIALS_STORE
	 * and UNSPECIFIED yield null. Any other type throws. This method does not acquire the shutdown
	 * guard itself; the DEFAULT branch does through getDefaultSnmpConnectionSettings().
	 */
	@Override
	public SnmpConnectionSettings getEffectiveSnmpConnectionSettings(SnmpConnectionSettingsSpec snmpConnectionSettingsSpec) {
		ValidationUtils.checkNull(snmpConnectionSettingsSpec);

		switch (snmpConnectionSettingsSpec.getType()) {
			case DEFAULT:
				return getDefaultSnmpConnectionSettings();
			case EXPLICIT:
				return ((ExplicitSnmpConnectionSettingsSpec) snmpConnectionSettingsSpec).getSnmpConnectionSettings();
			case SNMP_CREDENTIALS_STORE_PROFILE:
				ConfiguredSnmpConnectionSettings configuredSnmpConnectionSettings = snmpCredentialsStoreManager
						.getProfile(((ProfileSnmpConnectionSettingsSpec) snmpConnectionSettingsSpec).getId());
				return configuredSnmpConnectionSettings != null ? configuredSnmpConnectionSettings.getSettings() : null;
			case SNMP_CREDENTIALS_STORE:
			case UNSPECIFIED:
				return null;
			default:
				throw new IllegalArgumentException("Unsupported type " + snmpConnectionSettingsSpec.getType());
		}
	}

	/**
	 * Needs both halves: null if either the CLI or the SNMP info cannot be built; a virtual
	 * device, which never gets SNMP info, yields null here.
	 */
	@Override
	public ConnectionInfo getConnectionInfo(DeviceSerial serial) {
		if (serial == null) {
			throw new IllegalArgumentException("serial is null");
		}
		if (!shutdownSynchronizer.acquire()) {
			throw new IllegalStateException("sdf config manager is closed");
		}
		try {
			CliConnectionInfo cliInfo = getCliConnectionInfo(serial);
			if (cliInfo == null) {
				return null; // always return null if no cli settings
			}
			SnmpConnectionInfo snmpInfo = getSnmpConnectionInfo(serial);
			if (snmpInfo == null) {
				return null; // always return null if no snmp settings
			}
			return new ConnectionInfo(cliInfo, snmpInfo);
		}
		finally {
			shutdownSynchronizer.release();
		}
	}

	/**
	 * Uses explicit CLI settings or, failing that, the default, and binds them to the device's
	 * address; null if the device is unknown or neither exists.
	 */
	@Override
	public CliConnectionInfo getCliConnectionInfo(DeviceSerial serial) {
		if (serial == null) {
			throw new IllegalArgumentException("serial is null");
		}
		if (!shutdownSynchronizer.acquire()) {
			throw new IllegalStateException("sdf config manager is closed");
		}
		// Check for deliberately blocked-on serial number presented by the tests
		if (serial.getSerialString().equals("sleep")) {
			ThreadUtils.sleepUninterruptibly(3000L);
		}
		try {
			Config config = this.config; // get volatile once
			RouterConfig router = config.getRouterMap().get(serial);
			if (router == null) {
				return null;
			}
			// get the explicit CLI connection settings, or the default if empty
			CliConnectionSettings cliSettings = router.getCliConnectionSettings();
			if (cliSettings == null) {
				cliSettings = config.getDefaultCliConnectionSettings();
			}

			// get the cli settings info
			CliConnectionInfo cci = null;
			if (cliSettings != null) {
				cci = cliSettings.getConnectionInfo(router.getAddress());
			}
			return cci;
		}
		finally {
			shutdownSynchronizer.release();
		}
	}

	/**
	 * Virtual devices are excluded outright. Otherwise the spec is resolved through
	 * getEffectiveSnmpConnectionSettings() and bound to the device address; a missing profile or
	 * an unspecified spec gives null.
	 */
	@Override
	public SnmpConnectionInfo getSnmpConnectionInfo(DeviceSerial serial) {
		if (serial == null) {
			throw new IllegalArgumentException("serial is null");
		}
		if (!shutdownSynchronizer.acquire()) {
			throw new IllegalStateException("sdf config manager is closed");
		}
		try {
			Config config = this.config; // get volatile once
			RouterConfig router = config.getRouterMap().get(serial);
			if ((router == null) || router.getDeviceSettings().isVirtualDevice()) {
				return null;
			}
			SnmpConnectionSettingsSpec snmpSettingsSpec = router.getSnmpConnectionSettingsSpec();

			SnmpConnectionSettings snmpConnectionSettings = getEffectiveSnmpConnectionSettings(snmpSettingsSpec);
			if (snmpConnectionSettings == null) {
				return null;
			}
			return snmpConnectionSettings.getConnectionInfo(router.getAddress());
		}
		finally {
			shutdownSynchronizer.release();
		}
	}

	/**
	 * Only the device's own settings; null both for unknown devices and for devices using the
	 * default.
	 */
	@Override
	public CliConnectionSettings getExplicitCliConnectionSettings(DeviceSerial serial) {
		if (serial == null) {
			throw new IllegalArgumentException("serial is null");
		}
		if (!shutdownSynchronizer.acquire()) {
			throw new IllegalStateException("sdf config manager is closed");
		}
		try {
			RouterConfig router = config.getRouterMap().get(serial);
			return (router != null) ? router.getCliConnectionSettings() : null;
		}
		finally {
			shutdownSynchronizer.release();
		}
	}

	/**
	 * Null settings switch the device back to the default. Unknown serials and unchanged settings
	 * are no-ops. The event passes the updated router as both old and new.
	 */
	@Override
	public void setExplicitCliConnectionSettings(DeviceSerial serial, CliConnectionSettings settings) {
		if (serial == null) {
			throw new IllegalArgumentException("serial is null");
		}
		if (!shutdownSynchronizer.acquire()) {
			throw new IllegalStateException("sdf config manager is closed");
		}
		try {
			synchronized (configWriteLock) {
				Map<DeviceSerial, RouterConfig> routerMap = config.getRouterMap();
				RouterConfig router = routerMap.get(serial);
				if ((router != null) && (!Objects.equals(router.getCliConnectionSettings(), settings))) {
					router = router.setCliConnectionSettings(settings);
					routerMap = CollectionUtils.immutablePut(routerMap, serial, router);
					config = config.setRouterMap(routerMap);
					configWriteExecutor.execute(makeWriteConfigTask(config));

					SessionInfo sessionInfo = getSessionInfo();
					fireDeviceConfigEvent(DeviceConfigEvent.Type.EXPLICIT_CLI_CONNECTION_SETTINGS_CHANGED, router, router, router.getCliConnectionSettings(),
							UnspecifiedSnmpConnectionSettingsSpec.getInstance(), sessionInfo);
				}
			}
		}
		finally {
			shutdownSynchronizer.release();
		}
	}

	/**
	 * Null values in the map switch those devices back to the default; the write and one bulk
	 * event happen only if some device changed.
	 */
	@Override
	public void setExplicitCliConnectionSettingsBulk(Map<DeviceSerial, CliConnectionSettings> connectionSettingsMap) {
		if (connectionSettingsMap == null) {
			throw new IllegalArgumentException("connectionSettingsMap is null");
		}
		if (!shutdownSynchronizer.acquire()) {
			throw new IllegalStateException("sdf config manager is closed");
		}
		// The guard is already acquired at this point, which is why the empty case releases it in
		// its own else branch; either path releases once.
		if (!connectionSettingsMap.isEmpty()) {
			try {
				Map<DeviceSerial, CliConnectionSettings> readOnlyMap = CollectionUtils.toImmutableMap(connectionSettingsMap);
				synchronized (configWriteLock) {
					SessionInfo sessionInfo = getSessionInfo();
					DeviceConfigBulkEvent.Builder bulkEventBuilder =
							new DeviceConfigBulkEvent.Builder(this, DeviceConfigBulkEvent.Type.EXPLICIT_CLI_CONNECTION_SETTINGS_CHANGED, sessionInfo, null);
					for (Map.Entry<DeviceSerial, CliConnectionSettings> e : readOnlyMap.entrySet()) {
						DeviceSerial serial = e.getKey();
						CliConnectionSettings connectionSettings = e.getValue();

						Map<DeviceSerial, RouterConfig> routerMap = config.getRouterMap();
						RouterConfig router = routerMap.get(serial);
						if ((router != null) && (!Objects.equals(router.getCliConnectionSettings(), connectionSettings))) {
							RouterConfig oldRouter = router;
							router = router.setCliConnectionSettings(connectionSettings);
							routerMap = CollectionUtils.immutablePut(routerMap, serial, router);
							config = config.setRouterMap(routerMap);

							addBulkDeviceConfigEvent(bulkEventBuilder, oldRouter, router, router.getCliConnectionSettings(),
									UnspecifiedSnmpConnectionSettingsSpec.getInstance());
						}
					}
					if (bulkEventBuilder.hasEvents()) {
						configWriteExecutor.execute(makeWriteConfigTask(config));

						fireDeviceConfigBulkEvent(bulkEventBuilder.build());
					}
				}
			}
			finally {
				shutdownSynchronizer.release();
			}
		}
		else {
			shutdownSynchronizer.release();
		}
	}

	/**
	 * Unknown devices get the UNSPECIFIED singleton instead of null, so callers can call getType()
	 * on the result.
	 */
	@Override
	public SnmpConnectionSettingsSpec getSnmpConnectionSettingsSpec(DeviceSerial serial) {
		if (serial == null) {
			throw new IllegalArgumentException("serial is null");
		}
		if (!shutdownSynchronizer.acquire()) {
			throw new IllegalStateException("sdf config manager is closed");
		}
		try {
			RouterConfig router = config.getRouterMap().get(serial);
			return (router != null) ? router.getSnmpConnectionSettingsSpec() : UnspecifiedSnmpConnectionSettingsSpec.getInstance();
		}
		finally {
			shutdownSynchronizer.release();
		}
	}

	/**
	 * Validation happens before the lock: a profile spec must name an existing profile
	 * (IllegalArgumentException) and a DEFAULT spec needs a default profile
	 * (IllegalStateException). An unknown serial is only logged, while the bulk variant returns it
	 * as failed; virtual devices are not rejected here.
	 */
	@Override
	public void setSnmpConnectionSettingsSpec(DeviceSerial serial, SnmpConnectionSettingsSpec settingsSpec) throws IllegalArgumentException, IllegalStateException {
		ValidationUtils.checkNull(serial);
		ValidationUtils.checkNull(settingsSpec);
		if (!shutdownSynchronizer.acquire()) {
			throw new IllegalStateException("sdf config manager is closed");
		}
		try {
			// additional profile ID or default settings checks for UI
			if (settingsSpec.getType() == SnmpCredentialType.SNMP_CREDENTIALS_STORE_PROFILE) {
				String profileId = ((ProfileSnmpConnectionSettingsSpec) settingsSpec).getId();
				ConfiguredSnmpConnectionSettings profileSettings = snmpCredentialsStoreManager.getProfile(profileId);
				if (profileSettings == null) {
					throw new IllegalArgumentException("Profile ID " + profileId + " does not exist");
				}
			}
			else if (settingsSpec.getType() == SnmpCredentialType.DEFAULT) {
				if (getDefaultSnmpConnectionSettings() == null) {
					throw new IllegalStateException("Attempting to specify to use the default SNMP credentials when none are configured");
				}
			}

			synchronized (configWriteLock) {
				Map<DeviceSerial, RouterConfig> routerMap = config.getRouterMap();
				RouterConfig router = routerMap.get(serial);
				if (router != null) {
					if (!Objects.equals(router.getSnmpConnectionSettingsSpec(), settingsSpec)) {
						router = router.setSnmpConnectionSettingsSpec(settingsSpec);
						routerMap = CollectionUtils.immutablePut(routerMap, serial, router);
						config = config.setRouterMap(routerMap);
						configWriteExecutor.execute(makeWriteConfigTask(config));

						SessionInfo sessionInfo = getSessionInfo();
						fireDeviceConfigEvent(DeviceConfigEvent.Type.EXPLICIT_SNMP_CONNECTION_SETTINGS_CHANGED, router, router, null, router.getSnmpConnectionSettingsSpec(), sessionInfo);
					}
				}
				else {
					LOGGER.warn("Calling setExplicitSnmpConnectionSettingsSpec() for device {} but RouterConfig not found", serial.getSerialString());
				}
			}
		}
		finally {
			shutdownSynchronizer.release();
		}
	}

	/**
	 * Validates each entry and collects failures by reason instead of throwing. Example: A names a
	 * missing profile p1 and B is virtual; both are skipped, the log gets one line per reason, and
	 * {A, B} is returned. Accepted changes are written once with one bulk event. The log and the
	 * result are produced after the guard is released.
	 */
	@Override
	public Set<DeviceSerial> setSnmpConnectionSettingsSpecBulk(Map<DeviceSerial, SnmpConnectionSettingsSpec> connectionSettingsSpecMap) {
		if (connectionSettingsSpecMap == null) {
			throw new IllegalArgumentException("connectionSettingsMap is null");
		}
		if (!shutdownSynchronizer.acquire()) {
			throw new IllegalStateException("sdf config manager is closed");
		}
		SetMultimap<String, DeviceSerial> reasonToFailedDevicesMap = HashMultimap.create();
		if (!connectionSettingsSpecMap.isEmpty()) {
			try {
				Map<DeviceSerial, SnmpConnectionSettingsSpec> readOnlyMap = CollectionUtils.toImmutableMap(connectionSettingsSpecMap);
				synchronized (configWriteLock) {
					// Read once and then updated locally per accepted entry; config is reassigned
					// on each change, so its final value holds every accepted entry.
					Map<DeviceSerial, RouterConfig> routerMap = config.getRouterMap();
					SessionInfo sessionInfo = getSessionInfo();
					DeviceConfigBulkEvent.Builder bulkEventBuilder = new DeviceConfigBulkEvent.Builder(this, DeviceConfigBulkEvent.Type.EXPLICIT_SNMP_CONNECTION_SETTINGS_CHANGED,
							sessionInfo, null);
					for (Map.Entry<DeviceSerial, SnmpConnectionSettingsSpec> e : readOnlyMap.entrySet()) {
						DeviceSerial serial = e.getKey();
						RouterConfig router = routerMap.get(serial);
						if (router == null) {
							reasonToFailedDevicesMap.put("Device not found", serial);
							continue;
						}
						if (router.getDeviceSettings().isVirtualDevice()) {
							reasonToFailedDevicesMap.put("Non-SNMP device", serial);
							continue;
						}
						SnmpConnectionSettingsSpec connectionSettingsSpec = e.getValue();
						// additional profile ID or default settings checks for UI
						if (connectionSettingsSpec.getType() == SnmpCredentialType.SNMP_CREDENTIALS_STORE_PROFILE) {
							String profileId = ((ProfileSnmpConnectionSettingsSpec) connectionSettingsSpec).getId();
							ConfiguredSnmpConnectionSettings profileSettings = snmpCredentialsStoreManager.getProfile(profileId);
							if (profileSettings == null) {
								reasonToFailedDevicesMap.put("Profile ID \"" + profileId + "\" does not exist", serial);
								continue;
							}
						}
						else if (connectionSettingsSpec.getType() == SnmpCredentialType.DEFAULT) {
							if (getDefaultSnmpConnectionSettings() == null) {
								reasonToFailedDevicesMap.put("Specifying to use the default SNMP credentials when none are configured", serial);
								continue;
							}
						}
						if (!Objects.equals(router.getSnmpConnectionSettingsSpec(), connectionSettingsSpec)) {
							RouterConfig oldRouter = router;
							router = router.setSnmpConnectionSettingsSpec(connectionSettingsSpec);
							routerMap = CollectionUtils.immutablePut(routerMap, serial, router);
							config = config.setRouterMap(routerMap);

							addBulkDeviceConfigEvent(bulkEventBuilder, oldRouter, router, null, router.getSnmpConnectionSettingsSpec());
						}
					}
					if (bulkEventBuilder.hasEvents()) {
						configWriteExecutor.execute(makeWriteConfigTask(config));

						fireDeviceConfigBulkEvent(bulkEventBuilder.build());
					}
				}
			}
			finally {
				shutdownSynchronizer.release();
			}
		}
		else {
			shutdownSynchronizer.release();
		}
		if (!reasonToFailedDevicesMap.isEmpty()) {
			// log issues
			ImmutableSetBuilder<DeviceSerial> failed = new ImmutableSetBuilder<>();
			StringBuilder messageBuilder = new StringBuilder("setSnmpConnectionSettingsSpecBulk() invoked with the following issues:");
			// asMap() groups serials per reason; a serial appears under one reason only, because
			// each failed check ends in continue.
			for (Map.Entry<String, Collection<DeviceSerial>> entry : reasonToFailedDevicesMap.asMap().entrySet()) {
				String reason = entry.getKey();
				Collection<DeviceSerial> devices = entry.getValue();
				messageBuilder.append(System.lineSeparator())
						.append(reason)
						.append(": ")
						.append(devices.stream()
								.map(DeviceSerial::getSerialString)
								.collect(Collectors.joining(", ")));
				failed.addAll(devices);
			}
			LOGGER.warn(messageBuilder.toString());
			return failed.freeze();
		}
		return CollectionUtils.emptyImmutableSet();
	}

	@Override
	public DeviceInfo getDeviceInfo(DeviceSerial serial) {
		if (serial == null) {
			throw new IllegalArgumentException("serial is null");
		}
		if (!shutdownSynchronizer.acquire()) {
			throw new IllegalStateException("sdf config manager is closed");
		}
		try {
			RouterConfig router = config.getRouterMap().get(serial);
			return (router != null) ? router.getDeviceInfo() : null;
		}
		finally {
			shutdownSynchronizer.release();
		}
	}

	/**
	 * The serial argument, not deviceInfo.getSerial(), selects the router whose DeviceInfo is
	 * replaced.
	 */
	@Override
	public void setDeviceInfo(DeviceSerial serial, DeviceInfo deviceInfo) {
		if (serial == null) {
			throw new IllegalArgumentException("serial is null");
		}
		if (deviceInfo == null) {
			throw new IllegalArgumentException("deviceInfo is null");
		}
		if (!shutdownSynchronizer.acquire()) {
			throw new IllegalStateException("sdf config manager is closed");
		}
		try {
			synchronized (configWriteLock) {
				Map<DeviceSerial, RouterConfig> routerMap = config.getRouterMap();
				RouterConfig router = routerMap.get(serial);
				if ((router != null) && (!Objects.equals(router.getDeviceInfo(), deviceInfo))) {
					router = router.setDeviceInfo(deviceInfo);
					routerMap = CollectionUtils.immutablePut(routerMap, serial, router);
					config = config.setRouterMap(routerMap);
					configWriteExecutor.execute(makeWriteConfigTask(config));

					SessionInfo sessionInfo = getSessionInfo();
					fireDeviceConfigEvent(DeviceConfigEvent.Type.DEVICE_INFO_CHANGED, router, router, null, UnspecifiedSnmpConnectionSettingsSpec.getInstance(), sessionInfo);
				}
			}
		}
		finally {
			shutdownSynchronizer.release();
		}
	}

	/**
	 * Same per-entry rule as setDeviceInfo(); a null map throws, an empty one returns before the
	 * shutdown check.
	 */
	@Override
	public void setDeviceInfoBulk(Map<DeviceSerial, DeviceInfo> deviceInfoMap) {
		if (deviceInfoMap == null) {
			throw new IllegalArgumentException("deviceInfoMap is null");
		}
		// nothing to do?
		if (deviceInfoMap.isEmpty()) {
			return;
		}
		if (!shutdownSynchronizer.acquire()) {
			throw new IllegalStateException("sdf config manager is closed");
		}
		try {
			Map<DeviceSerial, DeviceInfo> readOnlyMap = CollectionUtils.toImmutableMap(deviceInfoMap);

			synchronized (configWriteLock) {
				SessionInfo sessionInfo = getSessionInfo();
				DeviceConfigBulkEvent.Builder bulkEventBuilder = new DeviceConfigBulkEvent.Builder(this, DeviceConfigBulkEvent.Type.DEVICE_INFO_CHANGED, sessionInfo, null);
				for (Map.Entry<DeviceSerial, DeviceInfo> e : readOnlyMap.entrySet()) {
					DeviceSerial serial = e.getKey();
					DeviceInfo deviceInfo = e.getValue();

					Map<DeviceSerial, RouterConfig> routerMap = config.getRouterMap();
					RouterConfig router = routerMap.get(serial);
					if ((router != null) && (!Objects.equals(router.getDeviceInfo(), deviceInfo))) {
						RouterConfig oldRouter = router;
						router = router.setDeviceInfo(deviceInfo);
						routerMap = CollectionUtils.immutablePut(routerMap, serial, router);
						config = config.setRouterMap(routerMap);

						addBulkDeviceConfigEvent(bulkEventBuilder, oldRouter, router, null, UnspecifiedSnmpConnectionSettingsSpec.getInstance());
					}
				}
				if (bulkEventBuilder.hasEvents()) {
					configWriteExecutor.execute(makeWriteConfigTask(config));

					fireDeviceConfigBulkEvent(bulkEventBuilder.build());
				}
			}
		}
		finally {
			shutdownSynchronizer.release();
		}
	}

	/**
	 * A new map from Collectors.toMap, built from one snapshot; changing it does not touch the
	 * config.
	 */
	@Override
	public Map<DeviceSerial, DeviceInfo> getDeviceInfoMap() {
		if (!shutdownSynchronizer.acquire()) {
			throw new IllegalStateException("sdf config manager is closed");
		}
		try {
			return config.getRouterMap().entrySet().stream().collect(Collectors.toMap((entry) -> entry.getKey(), (entry) -> entry.getValue().getDeviceInfo()));
		}
		finally {
			shutdownSynchronizer.release();
		}
	}

	/**
	 * Groups devices by node into new HashMaps; only nodes with at least one device appear as
	 * keys.
	 */
	@Override
	public Map<NodeId, Map<DeviceSerial, DeviceInfo>> getNodeDeviceInfoMap() {
		if (!shutdownSynchronizer.acquire()) {
			throw new IllegalStateException("sdf config manager is closed");
		}
		try {
			Map<NodeId, Map<DeviceSerial, DeviceInfo>> nodeDeviceInfoMap = new HashMap<>();
			for (Map.Entry<DeviceSerial, RouterConfig> entry : config.getRouterMap().entrySet()) {
				DeviceSerial serial = entry.getKey();
				RouterConfig routerConfig = entry.getValue();
				NodeId nodeId = routerConfig.getNodeId();
				Map<DeviceSerial, DeviceInfo> deviceInfoMap = nodeDeviceInfoMap.computeIfAbsent(nodeId, deviceInfosMap -> new HashMap<>());
				deviceInfoMap.put(serial, routerConfig.getDeviceInfo());
			}
			return nodeDeviceInfoMap;
		}
		finally {
			shutdownSynchronizer.release();
		}
	}

	/**
	 * Returns the list held by the current Config; mutators replace that list rather than changing
	 * it.
	 */
	@Override
	public List<GenericNetworkObject> getGenericNetworkObjects() {
		if (!shutdownSynchronizer.acquire()) {
			throw new IllegalStateException("sdf config manager is closed");
		}
		try {
			return config.getGenericNetworkObjects();
		}
		finally {
			shutdownSynchronizer.release();
		}
	}

	/**
	 * Linear search by id; null if absent.
	 */
	@Override
	public GenericNetworkObject getGenericNetworkObject(GenericNetworkObjectId id) {
		if (id == null) {
			throw new IllegalArgumentException("id is null");
		}
		if (!shutdownSynchronizer.acquire()) {
			throw new IllegalStateException("sdf config manager is closed");
		}
		try {
			for (GenericNetworkObject genericNetworkObject : config.getGenericNetworkObjects()) {
				if (genericNetworkObject.getId().equals(id)) {
					return genericNetworkObject;
				}
			}
			return null;
		}
		finally {
			shutdownSynchronizer.release();
		}
	}

	/**
	 * Adds each object whose id is not yet configured. Because configGnos grows as objects are
	 * added, a later object repeating an id from the same call is skipped too: [g1, g1b, g2] with
	 * g1b sharing g1's id adds g1 and g2. Returns false with no write when nothing was new; the
	 * bulk ADDED event is fired after configWriteLock is released.
	 */
	@Override
	public boolean addGenericNetworkObjects(Collection<GenericNetworkObject> gnos) {
		if (gnos == null) {
			throw new IllegalArgumentException("gnos is null");
		}
		if (!shutdownSynchronizer.acquire()) {
			throw new IllegalStateException("sdf config manager is closed");
		}
		try {
			boolean added = false;
			List<GenericNetworkObject> addedGnos = new ArrayList<>();
			synchronized (configWriteLock) {
				List<GenericNetworkObject> configGnos = config.getGenericNetworkObjects();
				for (GenericNetworkObject gno : gnos) {
					GenericNetworkObjectId gnoId = gno.getId();

					// Only add GNO if there's not one with the same id already
					added = true;
					for (GenericNetworkObject configGno : configGnos) {
						if (configGno.getId().equals(gnoId)) {
							added = false;
							break;
						}
					}
					if (added) {
						addedGnos.add(gno);
						configGnos = CollectionUtils.immutableAdd(configGnos, gno);
					}
				}
				if (addedGnos.isEmpty()) {
					return false;
				}

				config = config.setGenericNetworkObjects(configGnos);
				configWriteExecutor.execute(makeWriteConfigTask(config));
			}
			GenericNetworkObjectBulkEvent event = new GenericNetworkObjectBulkEvent(GenericNetworkObjectConfigEvent.Type.GENERIC_NETWORK_OBJECT_ADDED, addedGnos);
			eventDispatcher.getDispatchingProxy().genericNetworkObjectConfigBulkEvent(event);
			return true;
		}
		finally {
			shutdownSynchronizer.release();
		}
	}

	/**
	 * Single-object variant; it fires its event while still holding the lock, with null as the old
	 * object, and returns false for an id already present.
	 */
	@Override
	public boolean addGenericNetworkObject(GenericNetworkObject genericNetworkObject) {
		if (genericNetworkObject == null) {
			throw new IllegalArgumentException("genericNetworkObject is null");
		}
		if (!shutdownSynchronizer.acquire()) {
			throw new IllegalStateException("sdf config manager is closed");
		}
		try {
			boolean added = false;
			GenericNetworkObjectId gnoId = genericNetworkObject.getId();
			synchronized (configWriteLock) {
				List<GenericNetworkObject> genericNetworkObjects = config.getGenericNetworkObjects();

				// Only add GNO if there's not one with the same id already
				added = true;
				for (GenericNetworkObject gno : genericNetworkObjects) {
					if (gno.getId().equals(gnoId)) {
						added = false;
						break;
					}
				}
				if (added) {
					genericNetworkObjects = CollectionUtils.immutableAdd(genericNetworkObjects, genericNetworkObject);
					config = config.setGenericNetworkObjects(genericNetworkObjects);
					configWriteExecutor.execute(makeWriteConfigTask(config));

					fireGenericNetworkObjectConfigEvent(GenericNetworkObjectConfigEvent.Type.GENERIC_NETWORK_OBJECT_ADDED, gnoId, null, genericNetworkObject);
				}
				return added;
			}
		}
		finally {
			shutdownSynchronizer.release();
		}
	}

	/**
	 * Replaces the first object with the same id at the same list position and fires CHANGED with
	 * old and new; an unknown id does nothing, so this cannot add objects.
	 */
	@Override
	public void setGenericNetworkObject(GenericNetworkObject genericNetworkObject) {
		if (genericNetworkObject == null) {
			throw new IllegalArgumentException("genericNetworkObject is null");
		}
		if (!shutdownSynchronizer.acquire()) {
			throw new IllegalStateException("sdf config manager is closed");
		}
		try {
			GenericNetworkObjectId gnoId = genericNetworkObject.getId();
			synchronized (configWriteLock) {
				List<GenericNetworkObject> genericNetworkObjects = config.getGenericNetworkObjects();

				for (int i = 0; i < genericNetworkObjects.size(); i++) {
					GenericNetworkObject oldGno = genericNetworkObjects.get(i);
					if (oldGno.getId().equals(gnoId)) {
						genericNetworkObjects = CollectionUtils.immutableSet(genericNetworkObjects, i, genericNetworkObject);
						config = config.setGenericNetworkObjects(genericNetworkObjects);
						configWriteExecutor.execute(makeWriteConfigTask(config));

						fireGenericNetworkObjectConfigEvent(GenericNetworkObjectConfigEvent.Type.GENERIC_NETWORK_OBJECT_CHANGED, gnoId, oldGno, genericNetworkObject);
						break;
					}
				}
			}
		}
		finally {
			shutdownSynchronizer.release();
		}
	}

	/**
	 * Removes the first object with this id and reports whether one was found.
	 */
	@Override
	public boolean removeGenericNetworkObject(GenericNetworkObjectId id) {
		if (id == null) {
			throw new IllegalArgumentException("id is null");
		}
		if (!shutdownSynchronizer.acquire()) {
			throw new IllegalStateException("sdf config manager is closed");
		}
		try {
			boolean removed = false;
			synchronized (configWriteLock) {
				List<GenericNetworkObject> genericNetworkObjects = config.getGenericNetworkObjects();

				for (int i = 0; i < genericNetworkObjects.size(); i++) {
					GenericNetworkObject genericNetworkObject = genericNetworkObjects.get(i);
					if (genericNetworkObject.getId().equals(id)) {
						genericNetworkObjects = CollectionUtils.immutableRemove(genericNetworkObjects, i);
						config = config.setGenericNetworkObjects(genericNetworkObjects);
						configWriteExecutor.execute(makeWriteConfigTask(config));

						fireGenericNetworkObjectConfigEvent(GenericNetworkObjectConfigEvent.Type.GENERIC_NETWORK_OBJECT_REMOVED, id, genericNetworkObject, null);

						removed = true;
						break;
					}
				}
				return removed;
			}
		}
		finally {
			shutdownSynchronizer.release();
		}
	}

	/**
	 * Matches configured objects by id against each argument; removedGnos records the caller's
	 * object once per removal and becomes the payload of a single REMOVED bulk event.
	 */
	@Override
	public void removeGenericNetworkObjects(Collection<GenericNetworkObject> gnos) {
		if (gnos == null) {
			throw new IllegalArgumentException("id is null");
		}
		if (!shutdownSynchronizer.acquire()) {
			throw new IllegalStateException("sdf config manager is closed");
		}
		try {
			List<GenericNetworkObject> removedGnos = new ArrayList<>();
			synchronized (configWriteLock) {
				List<GenericNetworkObject> configGnos = config.getGenericNetworkObjects();
				for (GenericNetworkObject gno : gnos) {
					for (int i = 0; i < configGnos.size(); i++) {
						GenericNetworkObject genericNetworkObject = configGnos.get(i);
						if (genericNetworkObject.getId().equals(gno.getId())) {
							configGnos = CollectionUtils.immutableRemove(configGnos, i);
							removedGnos.add(gno);
						}
					}
				}

				if (removedGnos.size() > 0) {
					config = config.setGenericNetworkObjects(configGnos);
					configWriteExecutor.execute(makeWriteConfigTask(config));
				}
			}
			// Fired after configWriteLock is released but while the shutdown guard is still held.
			if (removedGnos.size() > 0) {
				GenericNetworkObjectBulkEvent event = new GenericNetworkObjectBulkEvent(GenericNetworkObjectConfigEvent.Type.GENERIC_NETWORK_OBJECT_REMOVED, removedGnos);
				eventDispatcher.getDispatchingProxy().genericNetworkObjectConfigBulkEvent(event);
			}
		}
		finally {
			shutdownSynchronizer.release();
		}
	}

	@Override
	public SampleBaseConfig getFlowStoreConfig() {
		if (!shutdownSynchronizer.acquire()) {
			throw new IllegalStateException("sdf config manager is closed");
		}
		try {
			return config.getFlowStoreConfig();
		}
		finally {
			shutdownSynchronizer.release();
		}
	}

	/**
	 * The four store-config setters share this shape: reject null, do nothing when the value
	 * equals the current one, otherwise write and fire a store-specific event carrying the new
	 * value. These global values are also what getNodeConfigsMap() uses for nodes without a
	 * NodeConfig of their own.
	 */
	@Override
	public void setFlowStoreConfig(SampleBaseConfig flowStoreConfig) {
		if (flowStoreConfig == null) {
			throw new IllegalArgumentException("sampleBaseConfig is null");
		}
		if (!shutdownSynchronizer.acquire()) {
			throw new IllegalStateException("sdf config manager is closed");
		}
		try {
			synchronized (configWriteLock) {
				if (!Objects.equals(config.getFlowStoreConfig(), flowStoreConfig)) {
					config = config.setFlowStoreConfig(flowStoreConfig);
					configWriteExecutor.execute(makeWriteConfigTask(config));

					fireFlowStoreSampleBaseConfigEvent(new FlowStoreSampleBaseConfigEvent(this, flowStoreConfig));
				}
			}
		}
		finally {
			shutdownSynchronizer.release();
		}
	}

	@Override
	public SampleBaseConfig getLongTermFlowStoreConfig() {
		if (!shutdownSynchronizer.acquire()) {
			throw new IllegalStateException("sdf config manager is closed");
		}
		try {
			return config.getLongTermFlowStoreConfig();
		}
		finally {
			shutdownSynchronizer.release();
		}
	}

	/**
	 * Same pattern as setFlowStoreConfig(), for the long-term flow store.
	 */
	@Override
	public void setLongTermFlowStoreConfig(SampleBaseConfig longTermFlowStoreConfig) {
		if (longTermFlowStoreConfig == null) {
			throw new IllegalArgumentException("sampleBaseConfig is null");
		}
		if (!shutdownSynchronizer.acquire()) {
			throw new IllegalStateException("sdf config manager is closed");
		}
		try {
			synchronized (configWriteLock) {
				if (!Objects.equals(config.getLongTermFlowStoreConfig(), longTermFlowStoreConfig)) {
					config = config.setLongTermFlowStoreConfig(longTermFlowStoreConfig);
					configWriteExecutor.execute(makeWriteConfigTask(config));

					fireLongTermFlowStoreConfigEvent(new LongTermFlowStoreConfigEvent(this, longTermFlowStoreConfig));
				}
			}
		}
		finally {
			shutdownSynchronizer.release();
		}
	}

	@Override
	public SampleBaseConfig getAlertStoreConfig() {
		if (!shutdownSynchronizer.acquire()) {
			throw new IllegalStateException("sdf config manager is closed");
		}
		try {
			return config.getAlertStoreConfig();
		}
		finally {
			shutdownSynchronizer.release();
		}
	}

	/**
	 * Same pattern as setFlowStoreConfig(), for the alert store.
	 */
	@Override
	public void setAlertStoreConfig(SampleBaseConfig alertStoreConfig) {
		if (alertStoreConfig == null) {
			throw new IllegalArgumentException("sampleBaseConfig is null");
		}
		if (!shutdownSynchronizer.acquire()) {
			throw new IllegalStateException("sdf config manager is closed");
		}
		try {
			synchronized (configWriteLock) {
				if (!Objects.equals(config.getAlertStoreConfig(), alertStoreConfig)) {
					config = config.setAlertStoreConfig(alertStoreConfig);
					configWriteExecutor.execute(makeWriteConfigTask(config));

					fireAlertStoreSampleBaseConfigEvent(new AlertStoreSampleBaseConfigEvent(this, alertStoreConfig));
				}
			}
		}
		finally {
			shutdownSynchronizer.release();
		}
	}

	@Override
	public SampleBaseConfig getSnmpStoreConfig() {
		if (!shutdownSynchronizer.acquire()) {
			throw new IllegalStateException("sdf config manager is closed");
		}
		try {
			return config.getSnmpStoreConfig();
		}
		finally {
			shutdownSynchronizer.release();
		}
	}

	/**
	 * Same pattern as setFlowStoreConfig(), for the SNMP store.
	 */
	@Override
	public void setSnmpStoreConfig(SampleBaseConfig snmpStoreConfig) {
		if (snmpStoreConfig == null) {
			throw new IllegalArgumentException("snmpSampleBaseConfig is null");
		}
		if (!shutdownSynchronizer.acquire()) {
			throw new IllegalStateException("sdf config manager is closed");
		}
		try {
			synchronized (configWriteLock) {
				if (!Objects.equals(config.getSnmpStoreConfig(), snmpStoreConfig)) {
					config = config.setSnmpStoreConfig(snmpStoreConfig);
					configWriteExecutor.execute(makeWriteConfigTask(config));

					fireSnmpStoreSampleBaseConfigEvent(new SnmpStoreSampleBaseConfigEvent(this, snmpStoreConfig));
				}
			}
		}
		finally {
			shutdownSynchronizer.release();
		}
	}

	@Override
	public Collection<IpSlaSystemTest> getIpSlaSystemTests() {
		if (!shutdownSynchronizer.acquire()) {
			throw new IllegalStateException("sdf config manager is closed");
		}
		try {
			return config.getIpSlaSystemTests();
		}
		finally {
			shutdownSynchronizer.release();
		}
	}

	/**
	 * Always replaces and writes, with no equality check and no listener event.
	 */
	@Override
	public void setIpSlaSystemTests(Collection<IpSlaSystemTest> ipSlaSystemTests) {
		if (!shutdownSynchronizer.acquire()) {
			throw new IllegalStateException("sdf config manager is closed");
		}
		try {
			synchronized (configWriteLock) {
				config = config.setIpSlaSystemTests(ipSlaSystemTests);
				configWriteExecutor.execute(makeWriteConfigTask(config));
			}
		}
		finally {
			shutdownSynchronizer.release();
		}
	}

	//
	// END ConfigManager method implementation
	//

	private PropNode takeConfigSnapshot() throws PropNodeStoreException {
		// perform() hands the store root to the PropNodeImpl constructor, so the snapshot is built
		// while the store operation is active.
		return configStore.perform(PropNodeImpl::new);
	}

	/**
	 * Passes the local node id and a node-id-to-name map from the node manager so
	 * ConfigPropNodeUtils can decode the stored tree.
	 */
	private Config readConfig() throws PropNodeStoreException {
		return configStore.perform(root -> {
			Map<NodeId, String> nodeNameMap = new HashMap<>();
			for (NodeInfo nodeInfo : nodeManager.getNodeInfos()) {
				nodeNameMap.put(nodeInfo.getNodeId(), nodeInfo.getName());
			}
			return ConfigPropNodeUtils.readConfig(root, nodeManager.getLocalNodeId(), nodeNameMap);
		});
	}

	/**
	 * Serializes the whole Config into the store root; called directly by the constructor and from
	 * queued write tasks.
	 */
	private void writeConfig(Config config) throws PropNodeStoreException {
		configStore.perform(root -> {
			ConfigPropNodeUtils.writeConfig(root, config);
			return null;
		});
	}

	/**
	 * Captures the given snapshot rather than the field, so the task writes exactly the config the
	 * mutator just published. Store failures are logged and swallowed because no caller waits for
	 * the task.
	 */
	private Runnable makeWriteConfigTask(Config config) {
		if (config == null) {
			throw new IllegalArgumentException("config is null");
		}
		return (() -> {
			try {
				writeConfig(config);
			}
			catch (PropNodeStoreException e) {
				LOGGER.error("failed to save config manager data", e);
			}
		});
	}

	/**
	 * Builds the event from the new router's node, device info and settings plus the old router's
	 * settings. Callers without prior state pass the same router as old and new, as addDevice()
	 * and removeDevice() do.
	 */
	private void fireDeviceConfigEvent(DeviceConfigEvent.Type type, RouterConfig oldRouterConfig, RouterConfig router, CliConnectionSettings cliSettings,
			SnmpConnectionSettingsSpec snmpSettingsSpec, SessionInfo sessionInfo) {
		ValidationUtils.checkNull(type);
		ValidationUtils.checkNull(router);
		ValidationUtils.checkNull(snmpSettingsSpec);
		fireDeviceConfigEvent(new DeviceConfigEvent(this, type, router.getNodeId(), router.getDeviceInfo(), oldRouterConfig.getDeviceSettings(), router.getDeviceSettings(),
				cliSettings, snmpSettingsSpec, sessionInfo));
	}

	/**
	 * Adds one entry to a bulk event with the same field choices as fireDeviceConfigEvent(); both
	 * routers must be non-null.
	 */
	private void addBulkDeviceConfigEvent(DeviceConfigBulkEvent.Builder builder, RouterConfig oldRouterConfig, RouterConfig router, CliConnectionSettings cliSettings,
			SnmpConnectionSettingsSpec snmpSettingsSpec) {
		ValidationUtils.checkNull(router, "router cannot be null");
		ValidationUtils.checkNull(oldRouterConfig, "oldRouterConfig cannot be null");
		ValidationUtils.checkNull(snmpSettingsSpec);
		builder.addEntry(router.getNodeId(), router.getDeviceInfo(), oldRouterConfig.getDeviceSettings(), router.getDeviceSettings(), cliSettings, snmpSettingsSpec);
	}

	/**
	 * The old object is null for additions and the new one null for removals.
	 */
	private void fireGenericNetworkObjectConfigEvent(GenericNetworkObjectConfigEvent.Type type, GenericNetworkObjectId gnoId, GenericNetworkObject oldGenericNetworkObject,
			GenericNetworkObject newGenericNetworkObject) {
		if (type == null) {
			throw new IllegalArgumentException("type is null");
		}
		if (gnoId == null) {
			throw new IllegalArgumentException("gnoId is null");
		}
		fireGenericNetworkObjectConfigEvent(new GenericNetworkObjectConfigEvent(this, type, gnoId, oldGenericNetworkObject, newGenericNetworkObject));
	}

	/**
	 * This and the following fire* helpers only null-check and forward to the dispatching proxy of
	 * the EventDispatcher built in the constructor.
	 */
	protected void fireDeviceConfigEvent(DeviceConfigEvent event) {
		if (event == null) {
			throw new IllegalArgumentException("event is null");
		}
		eventDispatcher.getDispatchingProxy().deviceConfigEvent(event);
	}

	protected void fireDeviceConfigBulkEvent(DeviceConfigBulkEvent event) {
		if (event == null) {
			throw new IllegalArgumentException("event is null");
		}
		eventDispatcher.getDispatchingProxy().deviceConfigBulkEvent(event);
	}

	private void fireNodeConfigEvent(NodeConfigEvent event) {
		if (event == null) {
			throw new IllegalArgumentException("event is null");
		}
		eventDispatcher.getDispatchingProxy().nodeConfigEvent(event);
	}

	private void fireGenericNetworkObjectConfigEvent(GenericNetworkObjectConfigEvent event) {
		if (event == null) {
			throw new IllegalArgumentException("event is null");
		}
		eventDispatcher.getDispatchingProxy().genericNetworkObjectConfigEvent(event);
	}

	private void fireFlowStoreSampleBaseConfigEvent(FlowStoreSampleBaseConfigEvent event) {
		if (event == null) {
			throw new IllegalArgumentException("event is null");
		}
		eventDispatcher.getDispatchingProxy().flowStoreSampleBaseConfigEvent(event);
	}

	private void fireLongTermFlowStoreConfigEvent(LongTermFlowStoreConfigEvent event) {
		if (event == null) {
			throw new IllegalArgumentException("event is null");
		}
		eventDispatcher.getDispatchingProxy().longTermFlowStoreConfigEvent(event);
	}

	private void fireAlertStoreSampleBaseConfigEvent(AlertStoreSampleBaseConfigEvent event) {
		if (event == null) {
			throw new IllegalArgumentException("event is null");
		}
		eventDispatcher.getDispatchingProxy().alertStoreSampleBaseConfigEvent(event);
	}

	private void fireSnmpStoreSampleBaseConfigEvent(SnmpStoreSampleBaseConfigEvent event) {
		if (event == null) {
			throw new IllegalArgumentException("event is null");
		}
		eventDispatcher.getDispatchingProxy().snmpStoreSampleBaseConfigEvent(event);
	}

	protected void fireCustomReportEvent(CustomReportEvent event) {
		if (event == null) {
			throw new IllegalArgumentException("event is null");
		}
		eventDispatcher.getDispatchingProxy().customReportEvent(event);
	}

	protected void fireCustomReportBulkEvent(CustomReportBulkEvent event) {
		if (event == null) {
			throw new IllegalArgumentException("event is null");
		}
		eventDispatcher.getDispatchingProxy().customReportBulkEvent(event);
	}

	protected void fireReportScheduleEvent(ReportScheduleEvent event) {
		if (event == null) {
			throw new IllegalArgumentException("event is null");
		}
		eventDispatcher.getDispatchingProxy().reportScheduleEvent(event);
	}

	protected void fireIpslaThreasholdEvent(IpslaThresholdEvent event) {
		if (event == null) {
			throw new IllegalArgumentException("event is null");
		}
		eventDispatcher.getDispatchingProxy().ipslaThresholdEvent(event);
	}

	protected void fireSubnetOverrideInterfaceEvent(SubnetOverrideInterfaceEvent event) {
		ValidationUtils.checkNull(event);
		eventDispatcher.getDispatchingProxy().subnetOverrideInterfaceEvent(event);
	}

	/**
	 * Keyed by report name; an existing name leaves everything unchanged. report.copy() is stored
	 * rather than the caller's object, while the event carries the caller's object.
	 */
	@Override
	public void addCustomReport(CustomReport report) {
		ValidationUtils.checkNull(report);
		if (!shutdownSynchronizer.acquire()) {
			throw new IllegalStateException("sdf config manager is closed");
		}
		try {
			String reportName = report.getName();
			synchronized (configWriteLock) {
				Map<String, CustomReport> reportMap = config.getCustomReportMap();
				if (!reportMap.containsKey(reportName)) {
					config = config.setCustomReportMap(CollectionUtils.immutablePut(reportMap, reportName, report.copy()));
					configWriteExecutor.execute(makeWriteConfigTask(config));

					CustomReportEvent event = new CustomReportEvent(CustomReportEvent.CustomReportAction.ADD, report);
					fireCustomReportEvent(event);
				}
			}
		}
		finally {
			shutdownSynchronizer.release();
		}
	}

	/**
	 * Unconditional upsert by name: a new name is inserted, an existing one replaced, and either
	 * way the config is written and an EDIT event fired, even when the report is unchanged.
	 */
	@Override
	public void setCustomReport(CustomReport report) {
		ValidationUtils.checkNull(report);
		if (!shutdownSynchronizer.acquire()) {
			throw new IllegalStateException("sdf config manager is closed");
		}
		try {
			String reportName = report.getName();
			synchronized (configWriteLock) {
				Map<String, CustomReport> reportMap = config.getCustomReportMap();
				config = config.setCustomReportMap(CollectionUtils.immutablePut(reportMap, reportName, report.copy()));
				configWriteExecutor.execute(makeWriteConfigTask(config));

				CustomReportEvent event = new CustomReportEvent(CustomReportEvent.CustomReportAction.EDIT, report);
				fireCustomReportEvent(event);
			}
		}
		finally {
			shutdownSynchronizer.release();
		}
	}

	/**
	 * Removal is by name only; the report's other contents are not compared.
	 */
	@Override
	public void removeCustomReport(CustomReport report) {
		ValidationUtils.checkNull(report);
		if (!shutdownSynchronizer.acquire()) {
			throw new IllegalStateException("sdf config manager is closed");
		}
		try {
			String reportName = report.getName();
			synchronized (configWriteLock) {
				Map<String, CustomReport> reportMap = config.getCustomReportMap();
				if (reportMap.containsKey(reportName)) {
					config = config.setCustomReportMap(CollectionUtils.immutableRemove(reportMap, reportName));
					configWriteExecutor.execute(makeWriteConfigTask(config));

					CustomReportEvent event = new CustomReportEvent(CustomReportEvent.CustomReportAction.REMOVE, report);
					fireCustomReportEvent(event);
				}
			}
		}
		finally {
			shutdownSynchronizer.release();
		}
	}

	/**
	 * Removes by name and collects the reports actually found, skipping unknown names; one write
	 * and one REMOVE bulk event follow only if something was removed. removeDevice() calls this
	 * while already holding configWriteLock.
	 */
	@Override
	public void removeCustomReportBulk(Collection<CustomReport> reports) {
		ValidationUtils.checkNull(reports);
		if (!shutdownSynchronizer.acquire()) {
			throw new IllegalStateException("sdf config manager is closed");
		}
		try {
			synchronized (configWriteLock) {
				Map<String, CustomReport> newReportMap = config.getCustomReportMap();
				List<CustomReport> reportsToBeRemoved = new ArrayList<>();
				for (CustomReport report : reports) {
					String reportName = report.getName();
					if (newReportMap.containsKey(reportName)) {
						newReportMap = CollectionUtils.immutableRemove(newReportMap, reportName);
						reportsToBeRemoved.add(report);
					}
				}
				if (!reportsToBeRemoved.isEmpty()) {
					config = config.setCustomReportMap(newReportMap);
					configWriteExecutor.execute(makeWriteConfigTask(config));

					CustomReportBulkEvent event = new CustomReportBulkEvent(CustomReportEvent.CustomReportAction.REMOVE, reportsToBeRemoved);
					fireCustomReportBulkEvent(event);
				}
			}
		}
		finally {
			shutdownSynchronizer.release();
		}
	}

	/**
	 * Returns each report's copy() in a new ArrayList, read without the shutdown guard, so it
	 * keeps answering after close().
	 */
	@Override
	public Collection<CustomReport> getCustomReports() {
		List<CustomReport> reportCopies = new ArrayList<>();
		for (CustomReport report : config.getCustomReportMap().values()) {
			reportCopies.add(report.copy());
		}
		return reportCopies;
	}

	@Override
	public boolean hasCustomReport(String name) {
		ValidationUtils.checkNull(name);
		return config.getCustomReportMap().containsKey(name);
	}

	/**
	 * Unknown names throw IllegalArgumentException rather than returning null; callers test
	 * hasCustomReport() first.
	 */
	@Override
	public CustomReport getCustomReport(String name) {
		ValidationUtils.checkNull(name);
		if (hasCustomReport(name)) {
			return config.getCustomReportMap().get(name).copy();
		}
		throw new IllegalArgumentException("Report with name doesn't exist: " + name);
	}

	/**
	 * Stores a new IpslaThresholdSettings built from the argument and fires the event with that
	 * stored instance, so listeners see exactly what was saved. Always writes, with no equality
	 * check.
	 */
	@Override
	public void setIpslaThresholdSettings(IpslaThresholdSettings ipslaThresholdSettings) {
		ValidationUtils.checkNull(ipslaThresholdSettings);
		if (!shutdownSynchronizer.acquire()) {
			throw new IllegalStateException("sdf config manager is closed");
		}
		try {
			synchronized (configWriteLock) {
				IpslaThresholdSettings settings = new IpslaThresholdSettings(ipslaThresholdSettings);
				config = config.setIpslaThresholdSettings(settings);
				configWriteExecutor.execute(makeWriteConfigTask(config));

				IpslaThresholdEvent event = new IpslaThresholdEvent(settings);
				fireIpslaThreasholdEvent(event);
			}
		}
		finally {
			shutdownSynchronizer.release();
		}
		ValidationUtils.checkNull(ipslaThresholdSettings);
	}

	@Override
	public IpslaThresholdSettings getIpslaThresholdSettings() {
		return config.getIpslaThresholdSettings();
	}

	/**
	 * Replaces the schedule as given, without the deprecated-report filtering sanitize() applies,
	 * and always writes and fires.
	 */
	@Override
	public void setReportSchedule(ReportSchedule reportSchedule) {
		ValidationUtils.checkNull(reportSchedule);
		if (!shutdownSynchronizer.acquire()) {
			throw new IllegalStateException("sdf config manager is closed");
		}
		try {
			synchronized (configWriteLock) {
				config = config.setReportSchedule(reportSchedule);
				configWriteExecutor.execute(makeWriteConfigTask(config));

				ReportScheduleEvent event = new ReportScheduleEvent(reportSchedule);
				fireReportScheduleEvent(event);
			}
		}
		finally {
			shutdownSynchronizer.release();
		}
	}

	@Override
	public ReportSchedule getReportSchedule() {
		return config.getReportSchedule();
	}

	/**
	 * Writes even when the flag is unchanged, and fires no event.
	 */
	@Override
	public void setUseDeviceNames(boolean useDeviceNames) {
		if (!shutdownSynchronizer.acquire()) {
			throw new IllegalStateException("sdf config manager is closed");
		}
		try {
			synchronized (configWriteLock) {
				config = config.setUseDeviceNames(useDeviceNames);
				configWriteExecutor.execute(makeWriteConfigTask(config));
			}
		}
		finally {
			shutdownSynchronizer.release();
		}
	}

	@Override
	public boolean isUseDeviceNames() {
		return config.isUseDeviceNames();
	}

	/**
	 * Wraps a freshly computed per-node view built by getNodeConfigsMap().
	 */
	@Override
	public NodeConfigsMapWrapper getNodeConfigs() {
		if (!shutdownSynchronizer.acquire()) {
			throw new IllegalStateException("sdf config manager is closed");
		}
		try {
			return new NodeConfigsMapWrapper(getNodeConfigsMap());
		}
		finally {
			shutdownSynchronizer.release();
		}
	}

	/**
	 * Replaces the stored node configs and fires a NodeConfigEvent2 per entry of the argument;
	 * nodes configured before but absent from the new map get no event.
	 */
	@Override
	public void setNodeConfigs(Map<NodeId, NodeConfig> nodeConfigs) {
		if (!shutdownSynchronizer.acquire()) {
			throw new IllegalStateException("sdf config manager is closed");
		}
		try {
			synchronized (configWriteLock) {
				config = config.setNodeConfigs(nodeConfigs);
				configWriteExecutor.execute(makeWriteConfigTask(config));
				for (Map.Entry<NodeId, NodeConfig> entry : nodeConfigs.entrySet()) {
					fireNodeConfigEvent(new NodeConfigEvent2(this, entry.getKey(), entry.getValue()));
				}
			}
		}
		finally {
			shutdownSynchronizer.release();
		}
	}

	/**
	 * Builds one NodeConfig for every node the node manager knows. Devices are grouped by node
	 * first; a node with a stored NodeConfig uses its store configs and use-all-nodes flag, and a
	 * node without one gets the global store configs with the flag true. Example: N1 with a stored
	 * config and N2 without, devices only on N1: N1 gets its settings and devices, N2 the globals
	 * and an empty device map. Devices on nodes the manager does not know are left out; every node
	 * gets the same default CLI and SNMP settings.
	 */
	private Map<NodeId, NodeConfig> getNodeConfigsMap() {
		Map<NodeId, NodeConfig> oldNodeConfigMap = config.getNodeConfigs();
		Map<NodeId, NodeConfig> nodeConfigMap = new HashMap<>();
		Map<NodeId, Map<DeviceSerial, RouterConfig>> nodeRouterConfigMap = new HashMap<>();
		Map<DeviceSerial, RouterConfig> deviceRouterConfigMap = config.getRouterMap();

		for (DeviceSerial deviceSerial : deviceRouterConfigMap.keySet()) {
			RouterConfig deviceConfig = deviceRouterConfigMap.get(deviceSerial);
			NodeId tempNodeId = deviceConfig.getNodeId();
			Map<DeviceSerial, RouterConfig> tempDeviceRouterConfigMap = nodeRouterConfigMap.get(tempNodeId);
			if (tempDeviceRouterConfigMap == null) {
				tempDeviceRouterConfigMap = new HashMap<>();
				nodeRouterConfigMap.put(tempNodeId, tempDeviceRouterConfigMap);
			}
			tempDeviceRouterConfigMap.put(deviceSerial, deviceConfig);
		}

		for (NodeId nodeId : nodeManager.getNodeIds()) {
			SampleBaseConfig alertStoreConfig;
			SampleBaseConfig flowDashboardConfig;
			SampleBaseConfig flowStoreConfig;
			SampleBaseConfig snmpStoreConfig;
			boolean useAllNodesConfig;

			if (!oldNodeConfigMap.containsKey(nodeId)) {
				alertStoreConfig = config.getAlertStoreConfig();
				flowDashboardConfig = config.getLongTermFlowStoreConfig();
				flowStoreConfig = config.getFlowStoreConfig();
				snmpStoreConfig = config.getSnmpStoreConfig();
				useAllNodesConfig = true;
			}
			else {
				NodeConfig nodeConfig = oldNodeConfigMap.get(nodeId);
				alertStoreConfig = nodeConfig.getAlertStoreSampleBaseConfig();
				flowDashboardConfig = nodeConfig.getLongTermFlowStoreConfig();
				flowStoreConfig = nodeConfig.getFlowStoreSampleBaseConfig();
				snmpStoreConfig = nodeConfig.getSnmpStoreSampleBaseConfig();
				useAllNodesConfig = nodeConfig.isUseAllNodesConfig();
			}

			CliConnectionSettings defaultCliConnectionSettings = config.getDefaultCliConnectionSettings();
			SnmpConnectionSettings defaultSnmpConnectionSettings = getDefaultSnmpConnectionSettings();

			Map<DeviceSerial, RouterConfig> tempDeviceRouterConfigMap = nodeRouterConfigMap.get(nodeId);
			if (tempDeviceRouterConfigMap == null) {
				tempDeviceRouterConfigMap = new HashMap<>();
			}
			nodeConfigMap.put(nodeId,
					new NodeConfig(alertStoreConfig, flowStoreConfig, flowDashboardConfig, snmpStoreConfig, defaultSnmpConnectionSettings, defaultCliConnectionSettings, tempDeviceRouterConfigMap,
							useAllNodesConfig));
		}
		return nodeConfigMap;
	}

	/**
	 * Relays default SNMP credential changes: for a non-null profile it fires a
	 * DefaultSnmpConnectionEvent for every node the node manager knows, with this inner listener,
	 * not the manager, as the event source. A null profile is ignored.
	 */
	private class DefaultSnmpCredentialsChangeListenerImpl implements DefaultSnmpCredentialsChangeListener {

		@Override
		public void defaultSnmpCredentialsChanged(ConfiguredSnmpConnectionSettings configuredSnmpConnectionSettings) {
			if (configuredSnmpConnectionSettings != null) {
				SnmpConnectionSettings snmpSettings = configuredSnmpConnectionSettings.getSettings();
				for (NodeId nodeId : nodeManager.getNodeIds()) {
					fireNodeConfigEvent(new DefaultSnmpConnectionEvent(this, nodeId, snmpSettings));
				}
				if (snmpSettings != null) {
					LOGGER.info("Successfully updated default SNMP credentials.\nVersion: " + snmpSettings.getSnmpVersion());
				}
			}
		}
	}

	/**
	 * The subnet override methods share one flow: a manager is built from the current settings,
	 * the change is applied to it, and only a reported change updates config and queues a write.
	 * The event is fired after configWriteLock is released; for this global toggle it is flagged
	 * global with an empty device set.
	 */
	@Override
	public boolean setGlobalSubnetOverride(boolean enable) {
		if (!shutdownSynchronizer.acquire()) {
			throw new IllegalStateException("sdf config manager is closed");
		}
		boolean isChanged = false;
		try {
			ImmutableSubnetOverrideSettings updatedSettings = null;
			synchronized (configWriteLock) {
				ImmutableSubnetOverrideSettingsManager subnetOverrideSettingsManager = new ImmutableSubnetOverrideSettingsManager(config.getSubnetOverrideSettings());
				isChanged = subnetOverrideSettingsManager.setGlobalSubnetOverride(enable);
				if (isChanged) {
					// update the config if there were changes
					updatedSettings = subnetOverrideSettingsManager.getSubnetOverrideSettings();
					config = config.setSubnetOverrideSettings(updatedSettings);
					configWriteExecutor.execute(makeWriteConfigTask(config));
				}
			}
			if (isChanged) {
				// fire the events
				fireSubnetOverrideInterfaceEvent(new SubnetOverrideInterfaceEvent(true, Collections.emptySet(), updatedSettings));
			}
		}
		finally {
			shutdownSynchronizer.release();
		}
		return (isChanged);
	}

	/**
	 * Returns the devices whose overrides changed, which also form the event's device set; an
	 * empty set means nothing was written or fired.
	 */
	@Override
	public Set<DeviceSerial> setSubnetOverrideInterfacesMap(Map<DeviceSerial, Set<InterfaceId>> subnetOverrideInterfacesMap) {
		ValidationUtils.checkNull(subnetOverrideInterfacesMap);
		if (!shutdownSynchronizer.acquire()) {
			throw new IllegalStateException("sdf config manager is closed");
		}
		Set<DeviceSerial> changedDevices = new HashSet<>();
		try {
			ImmutableSubnetOverrideSettings updatedSettings = null;
			synchronized (configWriteLock) {
				ImmutableSubnetOverrideSettingsManager subnetOverrideSettingsManager = new ImmutableSubnetOverrideSettingsManager(config.getSubnetOverrideSettings());
				changedDevices = subnetOverrideSettingsManager.setSubnetOverrideInterfacesMap(subnetOverrideInterfacesMap);
				if (!changedDevices.isEmpty()) {
					// update the config if there were changes
					updatedSettings = subnetOverrideSettingsManager.getSubnetOverrideSettings();
					config = config.setSubnetOverrideSettings(updatedSettings);
					configWriteExecutor.execute(makeWriteConfigTask(config));
				}
			}
			if (!changedDevices.isEmpty()) {
				// fire the events
				fireSubnetOverrideInterfaceEvent(new SubnetOverrideInterfaceEvent(false, changedDevices, updatedSettings));
			}
		}
		finally {
			shutdownSynchronizer.release();
		}

		return (changedDevices);
	}

	/**
	 * Replaces one device's interface set; the event names only that device.
	 */
	@Override
	public boolean setSubnetOverrideInterfaces(DeviceSerial deviceSerial, Set<InterfaceId> interfaces) {
		ValidationUtils.checkNull(deviceSerial);
		ValidationUtils.checkNull(interfaces);
		if (!shutdownSynchronizer.acquire()) {
			throw new IllegalStateException("sdf config manager is closed");
		}
		boolean changed = false;
		try {
			ImmutableSubnetOverrideSettings updatedSettings = null;
			synchronized (configWriteLock) {
				ImmutableSubnetOverrideSettingsManager subnetOverrideSettingsManager = new ImmutableSubnetOverrideSettingsManager(config.getSubnetOverrideSettings());
				changed = subnetOverrideSettingsManager.setSubnetOverrideInterfaces(deviceSerial, interfaces);
				if (changed) {
					// update the config if there were changes
					updatedSettings = subnetOverrideSettingsManager.getSubnetOverrideSettings();
					config = config.setSubnetOverrideSettings(updatedSettings);
					configWriteExecutor.execute(makeWriteConfigTask(config));
				}
			}
			if (changed) {
				// fire the events
				fireSubnetOverrideInterfaceEvent(new SubnetOverrideInterfaceEvent(false, deviceSerial, updatedSettings));
			}
		}
		finally {
			shutdownSynchronizer.release();
		}
		return (changed);
	}

	/**
	 * The device is taken from the interface id so the event names the owning device.
	 */
	@Override
	public boolean addSubnetOverrideInterface(InterfaceId interfaceId) {
		ValidationUtils.checkNull(interfaceId);
		if (!shutdownSynchronizer.acquire()) {
			throw new IllegalStateException("sdf config manager is closed");
		}
		boolean changed = false;
		try {
			DeviceSerial deviceSerial = interfaceId.getDeviceSerial();
			ImmutableSubnetOverrideSettings updatedSettings = null;
			synchronized (configWriteLock) {
				ImmutableSubnetOverrideSettingsManager subnetOverrideSettingsManager = new ImmutableSubnetOverrideSettingsManager(config.getSubnetOverrideSettings());
				changed = subnetOverrideSettingsManager.addSubnetOverrideInterface(interfaceId);
				if (changed) {
					// update the config if there were changes
					updatedSettings = subnetOverrideSettingsManager.getSubnetOverrideSettings();
					config = config.setSubnetOverrideSettings(updatedSettings);
					configWriteExecutor.execute(makeWriteConfigTask(config));
				}
			}
			if (changed) {
				// fire the events
				fireSubnetOverrideInterfaceEvent(new SubnetOverrideInterfaceEvent(false, deviceSerial, updatedSettings));
			}
		}
		finally {
			shutdownSynchronizer.release();
		}
		return (changed);
	}

	/**
	 * Mirror of addSubnetOverrideInterface(); returns false when the interface was not configured
	 * as an override.
	 */
	@Override
	public boolean removeSubnetOverrideInterface(InterfaceId interfaceId) {
		ValidationUtils.checkNull(interfaceId);
		if (!shutdownSynchronizer.acquire()) {
			throw new IllegalStateException("sdf config manager is closed");
		}
		boolean changed = false;
		try {
			DeviceSerial deviceSerial = interfaceId.getDeviceSerial();
			ImmutableSubnetOverrideSettings updatedSettings = null;
			synchronized (configWriteLock) {
				ImmutableSubnetOverrideSettingsManager subnetOverrideSettingsManager = new ImmutableSubnetOverrideSettingsManager(config.getSubnetOverrideSettings());
				changed = subnetOverrideSettingsManager.removeSubnetOverrideInterface(interfaceId);
				if (changed) {
					// update the config if there were changes
					updatedSettings = subnetOverrideSettingsManager.getSubnetOverrideSettings();
					config = config.setSubnetOverrideSettings(updatedSettings);
					configWriteExecutor.execute(makeWriteConfigTask(config));
				}
			}
			if (changed) {
				// fire the events
				fireSubnetOverrideInterfaceEvent(new SubnetOverrideInterfaceEvent(false, deviceSerial, updatedSettings));
			}
		}
		finally {
			shutdownSynchronizer.release();
		}
		return (changed);
	}

	/**
	 * Read from the current snapshot without the shutdown guard.
	 */
	@Override
	public SubnetOverrideSettings getSubnetOverrideSettings() {
		return (config.getSubnetOverrideSettings());
	}

	/**
	 * Helper method to return the username and session type as a single String.
	 * <p>
	 * The session type, if any, is appended in parentheses after the username.
	 * If there is no session, "unknown" is returned.
	 *
	 * @return String containing the username and session type
	 */
	protected String getUsernameAndSessionType() {
		// Example: username ops with a session type displayed as T gives "ops (T)"; a session
		// without a type gives "ops".
		SessionInfo sessionInfo = getSessionInfo();
		return (sessionInfo != null) ? sessionInfo.getUsername() + getSessionType(sessionInfo) : "unknown";
	}

	private String getSessionType(SessionInfo sessionInfo) {
		// If there is no session or session type, don't display anything.
		String sessionType = (sessionInfo != null) && (sessionInfo.getSessionType() != null) ? " (" + sessionInfo.getSessionType().getDisplayName() + ")" : "";
		return sessionType;
	}

	/**
	 * Looked up only on a server instance. The session manager's record is preferred over
	 * CurrentSession's; if the manager lacks it, the current session's info is used with a
	 * warning. Any exception yields null, so event building never fails for lack of a session.
	 */
	private SessionInfo getSessionInfo() {
		try {
			SessionInfo sessionInfo = LAInstanceType.getInstance() == LAInstanceType.Type.SERVER ? CurrentSession.getSessionInfoOrNull() : null;
			if (sessionInfo == null) {
				return null;
			}
			if (sessionManager == null) {
				return sessionInfo;
			}
			SessionInfo sessionInfo2 = sessionManager.getSessionInfo(sessionInfo.getSessionId());
			if (sessionInfo2 == null) {
				// this should not happen under normal conditions
				LOGGER.warn("SessionInfo with ID {} exists, but not in session manager", () -> sessionInfo.getSessionId().getSessionIdString());
				return sessionInfo; // return the current session's info
			}
			else {
				return sessionInfo2; // return the session manager's info
			}
		}
		catch (Exception e) {
			LOGGER.warn("Exception while getting the SessionInfo", e);
			// the session info is optional, so no session info is returned on failure
			return null;
		}
	}

	/**
	 * This helper class is a POJO that wraps all the potential changes during
	 * sanitization of config.
	 */
	private static class SanitizeChanges {
		/**
		 * Filled by sanitize(): removedDevices gets only devices dropped for exceeding the
		 * licensed count, alteredDeviceSettings the final settings of devices whose polling was
		 * switched off.
		 */
		private List<DeviceSerial> removedDevices = new ArrayList<>(0);
		private Map<DeviceSerial, DeviceSettings> alteredDeviceSettings = new HashMap<>(0);

		SanitizeChanges() {
		}

		List<DeviceSerial> getRemovedDevices() {
			return removedDevices;
		}

		Map<DeviceSerial, DeviceSettings> getAlteredDeviceSettings() {
			return alteredDeviceSettings;
		}

		/**
		 * True if either collection has entries; licensePropertiesChanged() checks it before
		 * applying anything.
		 */
		boolean isHasChanges() {
			return !removedDevices.isEmpty() || !alteredDeviceSettings.isEmpty();
		}
	}

	/**
	 * Result of filterDeprecatedReports(): the kept reports in their original order and the names
	 * of the dropped ones, both as immutable lists.
	 */
	private static final class FilteredCustomReports {
		private final ImmutableList<CustomReport> filteredReports;
		private final ImmutableList<String> removedReportNames;

		public FilteredCustomReports(List<CustomReport> filteredReports, List<String> removedReportNames) {
			ValidationUtils.checkNull(filteredReports);
			ValidationUtils.checkNull(removedReportNames);

			this.filteredReports = CollectionUtils.toImmutableList(filteredReports);
			this.removedReportNames = CollectionUtils.toImmutableList(removedReportNames);
		}

		public ImmutableList<CustomReport> getFilteredReports() {
			return filteredReports;
		}

		public ImmutableList<String> getRemovedReportNames() {
			return removedReportNames;
		}
	}
}
