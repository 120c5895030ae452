/*
 * Re-runs discovery over a list of previously known devices. Devices whose vendor name is "Cisco",
 * ignoring case, go to a LegacyRangeDeviceDiscoveryRunner, and all others go to a
 * NetFerretRangeDeviceDiscoveryEngineRunner that targets each device's single address. Each runner
 * is registered under a fresh UUID so that cancel() can reach it, then submitted to a two-thread
 * pool. call() then blocks on every future in turn and merges the discovered devices. Previous
 * addresses missing from the merged result are reported as failed, and the result counts as
 * complete only if cancel() was not called. call() shuts the pool down, so a second call() would
 * have its submits rejected.
 */
package com.melritix.lanet.server.core.discoverymanager.runners;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.concurrent.Cancellable;
import com.melritix.commons.concurrent.ThreadManagement;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.alerts.AlertsManager;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.discovery.DeviceDiscoveryProcessListener;
import com.melritix.lanet.commons.core.discovery.DiscoveryManager;
import com.melritix.lanet.commons.core.discovery.DiscoveryManagerResult;
import com.melritix.lanet.commons.core.discovery.model.DeviceModel;
import com.melritix.lanet.commons.core.ip.port.IpAddress;
import com.melritix.lanet.commons.core.settings.ConnectionSettingsManager;
import com.melritix.lanet.commons.core.snmp.SnmpConnectionSettings;
import com.melritix.lanet.commons.domain.ip.IpAddressRange;
import com.melritix.lanet.node.settings.NodeDeviceDiscoverySettingsService;
import com.melritix.lanet.server.core.services.ServerSettings;
import com.melritix.lanet.server.core.settings.ServerToNodeSettingsService;
import com.melritix.lanet.server.core.snmp.SnmpManager;
import com.melritix.lanet.server.device.vendor.product.ProductModelManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DeviceRediscovery implements Cancellable<DiscoveryManagerResult> {

	// region Static members - Logger
	private static final Logger LOGGER = LogManager.getLogger();
	// endregion

	// region Static members
	private static final int EXECUTOR_PERMITS = 2;
	// endregion

	// region Class members
	private final List<DeviceModel> previousDeviceModels;
	/**
	 * The constructor fills this list and the next one from previousDeviceModels using opposite
	 * filters, so each previous device lands in exactly one of the two lists.
	 */
	private final List<DeviceModel> previousCiscoDeviceModels;
	private final List<DeviceModel> previousNonCiscoDeviceModels;
	/**
	 * Two threads are enough for both runners to work at the same time, since call() submits at
	 * most one of each.
	 */
	protected final ExecutorService executor;
	/**
	 * Maps each runner's own UUID to the runner. It is a concurrent map because cancel() may
	 * iterate it from another thread while call() is still adding entries.
	 */
	private final ConcurrentHashMap<UUID, Cancellable< ? >> requestCancellableMap =
			new ConcurrentHashMap<>();
	protected final AtomicBoolean cancelled = new AtomicBoolean();
	/**
	 * The caller's id is the one handed to both runners; the per-runner UUIDs are used only as
	 * keys in requestCancellableMap.
	 */
	private final UUID requestId;
	private final SnmpManager snmpManager;
	private final SdfConfigManager configManager;
	private final ConnectionSettingsManager connectionSettingsManager;
	private final AlertsManager alertsManager;
	private final ProductModelManager productManager;
	private final ServerSettings serverSettings;
	private final DeviceDiscoveryProcessListener deviceDiscoveryProcessListener;
	private final ServerToNodeSettingsService serverToNodeSettingsService;
	private final NodeDeviceDiscoverySettingsService deviceDiscoverySettingsService;
	private final DiscoveryManager.RangeDiscoveryParams params;
	// endregion

	// region Constructor
	public DeviceRediscovery(List<DeviceModel> previousDeviceModels, UUID requestId,
			SnmpManager snmpManager, SdfConfigManager configManager,
			ConnectionSettingsManager connectionSettingsManager, AlertsManager alertsManager,
			ProductModelManager productModelManager, ServerSettings serverSettings,
			DeviceDiscoveryProcessListener deviceDiscoveryProcessListener,
			NodeDeviceDiscoverySettingsService deviceDiscoverySettingsService,
			ServerToNodeSettingsService serverToNodeSettingsService, DiscoveryManager.RangeDiscoveryParams params) {

		ValidationUtils.checkAllNull(previousDeviceModels, requestId, snmpManager, configManager,
				connectionSettingsManager, alertsManager, productModelManager, serverSettings,
				deviceDiscoveryProcessListener, deviceDiscoverySettingsService,
				serverToNodeSettingsService, params);

		this.requestId = requestId;
		this.previousDeviceModels = previousDeviceModels;
		this.snmpManager = snmpManager;
		this.configManager = configManager;
		this.connectionSettingsManager = connectionSettingsManager;
		this.alertsManager = alertsManager;
		this.productManager = productModelManager;
		this.serverSettings = serverSettings;
		this.deviceDiscoveryProcessListener = deviceDiscoveryProcessListener;
		this.deviceDiscoverySettingsService = deviceDiscoverySettingsService;
		this.serverToNodeSettingsService = serverToNodeSettingsService;
		this.params = params;

		// The filter dereferences device info, vendor product, vendor and vendor name with no null
		// checks, so every previous device must carry all four. For example, a vendor name of
		// "CISCO" goes to the Cisco list, and any other name goes to the non-Cisco list.
		previousCiscoDeviceModels = previousDeviceModels.stream()
				.filter(previousDeviceModel -> previousDeviceModel.getDeviceInfoModel()
						.getVendorProduct().getVendor().getVendorName().equalsIgnoreCase("Cisco"))
				.collect(Collectors.toList());
		previousNonCiscoDeviceModels = previousDeviceModels.stream()
				.filter(previousDeviceModel -> !previousDeviceModel.getDeviceInfoModel()
						.getVendorProduct().getVendor().getVendorName().equalsIgnoreCase("Cisco"))
				.collect(Collectors.toList());

		// Every pool thread is created through ThreadManagement.createThread under the name
		// "DeviceRediscovery".
		executor = Executors.newFixedThreadPool(EXECUTOR_PERMITS,
				r -> ThreadManagement.createThread(r, "DeviceRediscovery"));
	}
	// endregion

	@Override
	public DiscoveryManagerResult call() throws Exception {
		// Collects the devices returned by both runners; missing addresses are later computed
		// against this list.
		List<DeviceModel> discoveryResult = new ArrayList<>();
		// Keyed by the same per-runner UUIDs as requestCancellableMap. A plain HashMap is enough
		// because only the calling thread touches it.
		Map<UUID, Future<DiscoveryManagerResult>> discoveryMap = new HashMap<>();
		if (!previousCiscoDeviceModels.isEmpty()) {
			UUID legacyDiscoveryRequestId = UUID.randomUUID();
			LegacyRangeDeviceDiscoveryRunner legacyDiscoveryRunner =
					new LegacyRangeDeviceDiscoveryRunner(requestId, 0,
							snmpManager, productManager, serverSettings, configManager,
							connectionSettingsManager, alertsManager, serverToNodeSettingsService,
							previousCiscoDeviceModels, deviceDiscoveryProcessListener,
							params.getDeviceIdentificationType(), Collections.emptySet());

			// The runner is registered before it is submitted, so a cancel() that arrives once the
			// runner is running can reach it.
			addCancellable(legacyDiscoveryRunner, legacyDiscoveryRequestId);
			discoveryMap.put(legacyDiscoveryRequestId, executor.submit(legacyDiscoveryRunner));
		}

		if (!previousNonCiscoDeviceModels.isEmpty()) {
			UUID netFerretDiscoveryRequestId = UUID.randomUUID();
			List<IpAddressRange> ipAddressesRanges = new ArrayList<>();
			// Each non-Cisco device becomes a one-address range. For example, three devices give
			// three single-address ranges rather than one span that covers the addresses between
			// them.
			List<IpAddress> previousDeviceModelsIpAddresses = previousNonCiscoDeviceModels.stream()
					.map(DeviceModel::getIpAddress)
					.collect(Collectors.toList());
			previousDeviceModelsIpAddresses.forEach(previousDeviceModelsIpAddress -> ipAddressesRanges
					.add(IpAddressRange.newIpAddressInstance(previousDeviceModelsIpAddress)));
			List<SnmpConnectionSettings> snmpConnectionSettings =
					getMultipleSnmpConnectionSettingsFromDeviceModels(previousNonCiscoDeviceModels);
			NetFerretRangeDeviceDiscoveryEngineRunner netFerretDiscoveryRunner =
					new NetFerretRangeDeviceDiscoveryEngineRunner(params.getDeviceIdentificationType(),
							previousNonCiscoDeviceModels, requestId,
							snmpManager, productManager, serverSettings, configManager,
							connectionSettingsManager, alertsManager,
							deviceDiscoverySettingsService, snmpConnectionSettings,
							serverToNodeSettingsService, ipAddressesRanges, deviceDiscoveryProcessListener);

			addCancellable(netFerretDiscoveryRunner, netFerretDiscoveryRequestId);
			discoveryMap.put(netFerretDiscoveryRequestId, executor.submit(netFerretDiscoveryRunner));
		}

		// get() blocks until that runner finishes. A runner that fails is logged and adds no
		// devices, so all of its addresses end up in failedIpAddresses.
		discoveryMap.forEach((legacyRequestID, discoveryResultFuture) -> {
			try {
				List<DeviceModel> discoveredDevices = discoveryResultFuture.get().getDiscoveredDevices();
				if (!discoveredDevices.isEmpty()) {
					discoveryResult.addAll(discoveredDevices);
				}
			} catch (InterruptedException | ExecutionException e) {
				LOGGER.error("", e);
			}
		});

		// shutdown the executor
		executor.shutdown();

		// Taken from the full previous list, so addresses from both groups are checked against
		// what came back.
		List<IpAddress> allIpAddresses = previousDeviceModels.stream()
				.map(DeviceModel::getIpAddress)
				.collect(Collectors.toList());

		List<IpAddress> discoveredIpAddresses = discoveryResult.stream()
				.map(DeviceModel::getIpAddress)
				.collect(Collectors.toList());

		// Failed addresses are the previous ones that were not rediscovered. For example, previous
		// addresses A, B and C with only B discovered give A and C as failed.
		List<IpAddress> failedIpAddresses = CollectionUtils.toImmutableList(CollectionUtils.setDifference(allIpAddresses, discoveredIpAddresses));


		// The last argument marks the result complete only when cancel() was never called. The
		// devices gathered so far are returned either way.
		return new DiscoveryManagerResult(discoveryResult, failedIpAddresses, !cancelled.get());
	}

	// region Methods
	private List<SnmpConnectionSettings> getMultipleSnmpConnectionSettingsFromDeviceModels(Collection<DeviceModel> deviceModels) {
		// Each device's spec is resolved through connectionSettingsManager. Nulls are dropped,
		// duplicates are removed by equals, and at most the first 50 are kept in device order. For
		// example, 60 devices that share three settings yield three.
		ValidationUtils.checkNull(deviceModels);
		return deviceModels.stream()
				.map(dm -> connectionSettingsManager.getEffectiveSnmpConnectionSettings(dm.getSnmpConnectionSettingsSpec()))
				.filter(Objects::nonNull)
				.distinct()
				.limit(50L)
				.collect(Collectors.toList());
	}
	// endregion

	@Override
	public void cancel() {
		// shutdown all running range device discovery runners
		final Set<UUID> keySet = requestCancellableMap.keySet();
		// Each registered runner is taken out of the map before it is cancelled. Because the map's
		// remove returns the runner only once, overlapping cancel() calls cancel each runner at
		// most once.
		for (final UUID requestId : keySet) {
			removeCancellable("Device Discovery Cancelled", requestId);
		}

		// mark the rediscovery as cancelled so the result is reported as incomplete
		cancelled.set(true);
		LOGGER.debug("{} has been Cancelled", () -> this.getClass().getSimpleName());
	}

	// region Helper Methods
	private void addCancellable(Cancellable< ? > cancellable, UUID discoveryRequestID) {
		// The keys are random UUIDs, so a collision is not expected. If one occurs, the old runner
		// is cancelled rather than left running out of cancel()'s reach.
		if (requestCancellableMap.containsKey(discoveryRequestID)) {
			LOGGER.debug("THIS SHOULD NOT HAPPEN... NEED TO LOOK INTO WHY IF IT DOES");
			removeCancellable("add", discoveryRequestID);
		}

		LOGGER.debug("adding request: {}", cancellable);
		requestCancellableMap.put(discoveryRequestID, cancellable);
	}

	private void removeCancellable(String reason, UUID discoveryRequestID) {
		// Removal and cancellation are tied together, so a runner that is no longer in the map
		// receives no further cancel from here.
		Cancellable< ? > cancellable = requestCancellableMap.remove(discoveryRequestID);
		if (cancellable != null) {
			LOGGER.debug("CANCELLING from {}: {}", reason, cancellable);
			cancellable.cancel();
		}
	}
	// endregion
}
