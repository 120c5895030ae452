/*
 * Walks outward from one seed device, one hop level at a time. Each level's unvisited devices
 * become NextHopDeviceDiscoveryTask callables that run on a five-thread pool through a completion
 * service. Results are taken as they finish, and the connected targets of reachable devices form
 * the next level. A reachable device with no serial recorded for its address on this node is added
 * to the result and reported to the listener. previousRouters is the visited set kept across
 * levels, and the walk ends after level maxHops or on cancellation.
 */
package com.melritix.lanet.server.core.discoverymanager.runners;

import com.melritix.commons.concurrent.Cancellable;
import com.melritix.commons.concurrent.ThreadManagement;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.alerts.AlertsManager;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.discovery.DeviceDiscoveredEvent;
import com.melritix.lanet.commons.core.discovery.DeviceDiscoveryProcessListener;
import com.melritix.lanet.commons.core.discovery.DiscoveryManagerResult;
import com.melritix.lanet.commons.core.discovery.model.DeviceModel;
import com.melritix.lanet.commons.core.snmp.SnmpConnectionInfo;
import com.melritix.lanet.commons.core.snmp.SnmpConnectionSettings;
import com.melritix.lanet.commons.node.NodeId;
import com.melritix.lanet.server.core.discoverymanager.TargetedDevice;
import com.melritix.lanet.server.core.discoverymanager.runners.task.NextHopDeviceDiscoveryTask;
import com.melritix.lanet.server.core.services.ServerSettings;
import com.melritix.lanet.server.core.settings.ServerToNodeSettingsService;
import com.melritix.lanet.server.core.snmp.SnmpManager;
import com.melritix.lanet.server.device.vendor.product.ProductModelManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LegacyNextHopDeviceDiscoveryRunner implements Cancellable<DiscoveryManagerResult> {

	// region Static members - Logger
	private static final Logger LOGGER = LogManager.getLogger();
	// endregion

	// region Class members
	private final UUID requestId;
	private final NodeId nodeId;
	private final SnmpManager snmpManager;
	private final ProductModelManager productModelManager;
	private final ServerSettings serverSettings;
	private final TargetedDevice seedTarget;
	/**
	 * Levels 0 through maxHops inclusive are queried, so 0 queries only the seed.
	 */
	private final int                          maxHops;
	private final SnmpConnectionSettings       snmpConnectionSettings;
	private final SdfConfigManager configManager;
	private final AlertsManager alertsManager;
	private final ServerToNodeSettingsService serverToNodeSettingsService;
	/**
	 * Hands results back in completion order rather than submission order, so a slow device does
	 * not hold up the others.
	 */
	private final CompletionService<TargetedDevice> executorCompletionService;
	/**
	 * The same flag object is passed into every task, so a single cancel() is seen both by the
	 * walk and by the tasks.
	 */
	private final AtomicBoolean cancelled = new AtomicBoolean();
	/**
	 * The tasks never receive this set. Only the thread running call() reads or writes it, which
	 * is why a plain HashSet is used.
	 */
	private final Set<Ipv4Address> previousRouters = new HashSet<>();
	private final ThreadFactory untrackedThreadFactory = new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			return ThreadManagement.createThread(r, "NextHopDeviceDiscoveryRunner");
		}
	};
	private final ExecutorService executor = Executors.newFixedThreadPool(5, untrackedThreadFactory);
	/**
	 * Only the calling thread adds to this list, and it is returned as it stands, including a
	 * partial list after cancellation.
	 */
	private final List<DeviceModel> identifiedDeviceModelList = new ArrayList<>();
	private final DeviceDiscoveryProcessListener deviceDiscoveryProcessListener;
	// endregion

	// region Constructor
	public LegacyNextHopDeviceDiscoveryRunner(UUID requestId, NodeId nodeId, TargetedDevice seedTarget,
			int maxHops, SnmpConnectionSettings snmpConnectionSettings,
			DeviceDiscoveryProcessListener deviceDiscoveryProcessListener,
			SnmpManager snmpManager, SdfConfigManager configManager, AlertsManager alertsManager,
			ProductModelManager productModelManager, ServerSettings serverSettings,
			ServerToNodeSettingsService serverToNodeSettingsService) {
		ValidationUtils.checkNull(requestId);
		ValidationUtils.checkNull(nodeId);
		ValidationUtils.checkNull(seedTarget);
		ValidationUtils.checkNegative(maxHops);
		ValidationUtils.checkNull(snmpConnectionSettings);
		ValidationUtils.checkNull(deviceDiscoveryProcessListener);
		ValidationUtils.checkNull(snmpManager);
		ValidationUtils.checkNull(configManager);
		ValidationUtils.checkNull(alertsManager);
		ValidationUtils.checkNull(productModelManager);
		ValidationUtils.checkNull(serverSettings);
		ValidationUtils.checkNull(serverToNodeSettingsService);
		
		this.requestId = requestId;
		this.nodeId = nodeId;
		this.seedTarget = seedTarget;
		this.maxHops = maxHops;
		this.snmpConnectionSettings = snmpConnectionSettings;
		this.deviceDiscoveryProcessListener = deviceDiscoveryProcessListener;
		this.snmpManager = snmpManager;
		this.configManager = configManager;
		this.alertsManager = alertsManager;
		this.productModelManager = productModelManager;
		this.serverSettings = serverSettings;
		this.serverToNodeSettingsService = serverToNodeSettingsService;

		this.executorCompletionService =
		        new ExecutorCompletionService<>(executor);
	}
	// endregion

	@Override
	public DiscoveryManagerResult call() {
		List<TargetedDevice> seed = new ArrayList<>();
		
		// The seed is always at hop 0 and forms the first level on its own.
		seedTarget.setDiscoveryHop(0);
		seed.add(seedTarget);
		
		try {
			// The finally block shuts the pool down even if the walk throws.
			resolveNextHopGoodDevices(seed, 0);
		} finally {
			executor.shutdown();
		}
		
        return new DiscoveryManagerResult(identifiedDeviceModelList, !cancelled.get());
	}

	@Override
	public void cancel() {
		// Only the flag is set here. Running tasks are not interrupted by this method, and the
		// walk notices the change at its next check between steps.
		cancelled.set(true);
	}
	
	// region Helper Method
	
    /**
     * This method is recursive
     *
     * @param currentHopSeedDevices the devices to query at the current hop
     * @param currentHop the current hop count
     */
    private void resolveNextHopGoodDevices(
            List<TargetedDevice> currentHopSeedDevices, int currentHop) {
        // The recursive calls always pass a non-null list, so this guard only matters for the
        // first call.
        if (currentHopSeedDevices == null) {
            throw new IllegalArgumentException("parent device list was null");
        }

        final List<TargetedDevice> nextHopDevices = new ArrayList<>();

        // Terminates if we reach the max hop count
        if (currentHop > maxHops) {
            // For example, with maxHops 2 the levels at hops 0, 1 and 2 run, and the call with hop
            // 3 returns here.
            return;
        }
        List<NextHopDeviceDiscoveryTask> deviceDiscoveryTasks = new ArrayList<>();

        // for each device in our list of devices, generate a device discovery task (thread)
        for (TargetedDevice targetDevice : currentHopSeedDevices) {
            if (cancelled.get()) {
                break;
            }

            // The address is marked visited as soon as its task is created. An address that
            // appears twice in one level, or that was already seen at an earlier level, therefore
            // gets no task.
            if (!previousRouters.contains(targetDevice.getIpAddress())) {
                targetDevice.setDiscoveryHop(currentHop);

                // A single settings object supplies the connection info for every address in the
                // walk.
                final SnmpConnectionInfo snmpConnectionInfo =
                        snmpConnectionSettings.getConnectionInfo(targetDevice.getIpAddress());
                deviceDiscoveryTasks.add(new NextHopDeviceDiscoveryTask(configManager, alertsManager, snmpManager, productModelManager, serverSettings, serverToNodeSettingsService,
                        cancelled, targetDevice, snmpConnectionInfo));

                previousRouters.add(targetDevice.getIpAddress());
            }
        }

        for (Callable<TargetedDevice> deviceDiscoveryTask : deviceDiscoveryTasks) {
            if (cancelled.get()) {
                return;
            }
            executorCompletionService.submit(deviceDiscoveryTask);
        }

        // The loop takes exactly one result per submitted task.
        for (int i = 0; i < deviceDiscoveryTasks.size(); i++) {
            try {
                if (cancelled.get()) {
                    // shutdown stops new submissions; tasks that were already queued are not
                    // removed here. The call() finally block repeats the shutdown, which has no
                    // further effect.
                    executor.shutdown();
                    break;
                }

                // Blocks until the next task finishes, whichever one that is.
                TargetedDevice thisTarget = executorCompletionService.take().get();

                // A device counts as newly identified only if it answered and the config manager
                // holds no serial for its address on nodeId.
                if (configManager.getDeviceSerialForAddress(nodeId, thisTarget.getIpAddress()) == null
                        && thisTarget.isReachable()) {
                    LOGGER.debug("discovered: {}", thisTarget::getIpAddress);

                    identifiedDeviceModelList.add(thisTarget.getModel());

                    fireEvent(thisTarget.getModel());
                }

                // Children are gathered only below maxHops, because the next level would otherwise
                // be dropped by the hop check anyway.
                if (thisTarget.isReachable() && currentHop < maxHops) {
                    List<TargetedDevice> childTargets = thisTarget.getConnectedTargets();
                    for (TargetedDevice tgt : childTargets) {
                        nextHopDevices.add(tgt);
                    }
                }

                // remember visited devices so they are not queried again
                previousRouters.add(thisTarget.getIpAddress());
            } catch (InterruptedException ex) {
                // An interrupt stops the walk as a cancel would. A failed task contributes neither
                // a device nor neighbours, and the remaining results are still taken.
                LOGGER.error("Interruption Exception", ex);
                // The interrupt status is restored here. Because the flag is set in the same step,
                // the next iteration shuts the pool down and stops taking results.
                Thread.currentThread().interrupt();
                cancelled.set(true);
            } catch (ExecutionException ex) {
                LOGGER.error("Execution Error", ex);
            }
        }

        // After a cancel, no further level is started, and call() returns what was identified so
        // far.
        if (cancelled.get()) {
            return;
        }

        // An empty nextHopDevices still recurses with no tasks, so the depth is always maxHops
        // plus two calls. For example, maxHops 2 gives calls at hops 0, 1, 2 and 3.
        resolveNextHopGoodDevices(nextHopDevices, currentHop + 1);
    }
    
    private void fireEvent(DeviceModel deviceModel) {
    	// Every event carries the caller's requestId, so the listener can match discoveries to the
    	// request that started the walk.
    	deviceDiscoveryProcessListener.deviceDiscoveredEvent(requestId, new DeviceDiscoveredEvent(deviceModel));
    }
	// endregion
}
