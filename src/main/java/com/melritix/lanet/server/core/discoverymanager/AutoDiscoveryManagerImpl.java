/*
 * Collects IPv4 addresses to probe and, on a fixed five-minute schedule, runs them as one SNMP
 * range discovery on this node, then tells listeners what was found. Callers add addresses with
 * addToDiscover, and the scheduled task drains the pending set under eventLock, builds one
 * single-address range per address, and passes them to the node discovery manager with the default
 * SNMP settings. If a run fails, its addresses go back into the pending set for the next tick,
 * while the addresses of found devices are kept so that later additions skip them. The
 * ongoing-request set stops a second run from starting while one is in progress, and close stops
 * the schedule and cancels the running job.
 */
package com.melritix.lanet.server.core.discoverymanager;

import com.melritix.commons.collection.ConcurrentHashSet;
import com.melritix.commons.concurrent.EventDispatcher;
import com.melritix.commons.concurrent.SerialExecutors;
import com.melritix.commons.concurrent.ThreadManagement;
import com.melritix.commons.ex.ParseException;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.discovery.AutoDiscoveryCompletedListener;
import com.melritix.lanet.commons.core.discovery.AutoDiscoveryResult;
import com.melritix.lanet.commons.core.discovery.DeviceDiscoveredEvent;
import com.melritix.lanet.commons.core.discovery.DeviceDiscoveryProcessListener;
import com.melritix.lanet.commons.core.discovery.DeviceStartDiscoveryEvent;
import com.melritix.lanet.commons.core.discovery.DiscoveryManager;
import com.melritix.lanet.commons.core.discovery.DiscoveryManagerResult;
import com.melritix.lanet.commons.core.discovery.model.DeviceModel;
import com.melritix.lanet.commons.core.ip.port.IpAddress;
import com.melritix.lanet.commons.core.settings.ConnectionSettingsManager;
import com.melritix.lanet.commons.core.site.SiteIpRangesResource;
import com.melritix.lanet.commons.core.snmp.SnmpConnectionSettings;
import com.melritix.lanet.commons.domain.ip.IpAddressRange;
import com.melritix.lanet.commons.node.NodeId;
import com.melritix.lanet.commons.node.NodeUnavailableException;
import com.melritix.lanet.server.core.devicediscovery.NodeAutoDiscoveryManager;
import com.melritix.lanet.server.core.devicediscovery.NodeDiscoveryManager;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AutoDiscoveryManagerImpl implements NodeAutoDiscoveryManager {
    private static final Logger LOGGER = LogManager.getLogger();

    // guards the pending and discovered address sets and the ongoing request check
    private final Object eventLock = new Object();

    private final NodeId nodeId;
    private final NodeDiscoveryManager discoveryManager;
    private final ConnectionSettingsManager connectionSettingsManager;

    private final EventDispatcher<AutoDiscoveryCompletedListener> eventDispatcher =
        new EventDispatcher<>(AutoDiscoveryCompletedListener.class, SerialExecutors.EVENT_DISPATCH_EXECUTOR);

    /**
     * Static, so one id is created when the class loads and every instance and every run reuses
     * it; calling cancelJob with this id is what stops an auto run.
     */
    private static final UUID AUTO_DISCOVERY_JOB_ID = UUID.randomUUID();

    /**
     * Holds the job id while a range discovery is running; if the set is not empty, the scheduled
     * task skips its turn.
     */
    private final ConcurrentHashSet<UUID> ongoingRequests = new ConcurrentHashSet<>();
    /**
     * Addresses of devices found by earlier runs; the set only grows, so once an address has been
     * found, addToDiscover does not queue it again.
     */
    private final ConcurrentHashSet<IpAddress> addressesDiscovered = new ConcurrentHashSet<>();
    /**
     * Pending addresses; because it is a set, adding the same address twice queues it only once.
     */
    private final ConcurrentHashSet<Ipv4Address> addressesToDiscover = new ConcurrentHashSet<>();

    private final ScheduledExecutorService scheduledExecutorService;

    public AutoDiscoveryManagerImpl(
        NodeId nodeId,
        NodeDiscoveryManager discoveryManager,
        ConnectionSettingsManager connectionSettingsManager)
    {
        ValidationUtils.checkNull(nodeId);
        ValidationUtils.checkNull(discoveryManager);
        ValidationUtils.checkNull(connectionSettingsManager);

        this.nodeId = nodeId;
        this.discoveryManager = discoveryManager;
        this.connectionSettingsManager = connectionSettingsManager;

        // With a single thread, scheduled runs never overlap; the first run comes five minutes
        // after construction and then one comes every five minutes.
        scheduledExecutorService = ThreadManagement.createScheduledExecutorService(1);
        scheduledExecutorService.scheduleAtFixedRate(createDiscoveryTask(), 5, 5, TimeUnit.MINUTES);
    }

    @Override
    public void addToDiscover(final List<Ipv4Address> ipAddressList) {
        ValidationUtils.checkNull(ipAddressList);

        synchronized(eventLock) {
            // Filtering and adding under eventLock keeps this step consistent with the task
            // draining the set and with results being recorded.
            List<Ipv4Address> addrList = ipAddressList.stream()
                                        .filter(ipAddress -> !addressesDiscovered.contains(ipAddress))
                                        .collect(Collectors.toList());

            addressesToDiscover.addAll(addrList);
        }
    }

    private Runnable createDiscoveryTask() {
        return () -> {
            // first check that we actually are configured with an SNMP connection settings
            // otherwise, we have no hope of doing any discovery
            SnmpConnectionSettings defaultSnmpConnectionSettings = connectionSettingsManager.getDefaultSnmpConnectionSettings();
            // Without default SNMP settings the run is skipped, but pending addresses stay in
            // place, so they are tried once settings exist.
            if (defaultSnmpConnectionSettings == null) {
                return;
            }

            List<Ipv4Address> addressesThisJob;

            synchronized(eventLock) {
                // don't start a new job while another one is still ongoing
                if (ongoingRequests.size() > 0) {
                    return;
                }

                if (addressesToDiscover.size() == 0) {
                    return;
                }

                // Copying and clearing under the lock means addresses added during a run wait for
                // the next tick, so none are lost or run twice.
                addressesThisJob = new ArrayList<>(addressesToDiscover);
                addressesToDiscover.clear();
            }

            LOGGER.info("Auto discovery started for: {}", addressesThisJob);
            // build the parameters to start a range discovery

            Instant timeStamp = Instant.now();

            List<IpAddressRange> collect = addressesThisJob.stream()
                                                           .sorted()
                                                           .map(IpAddressRange::newIpAddressInstance)
                                                           .collect(Collectors.toList());

            SiteIpRangesResource resource;
            try {
                // The name holds the run's start instant in ISO-8601 form, and listeners later
                // receive that same instant.
                resource = new SiteIpRangesResource.Builder()
                    .setName("Auto Discovery - " + timeStamp)
                    .setIpRanges(collect)
                    .build();
            } catch (ParseException e) {
                // Only ranges given as text are parsed, and none are given here.
                throw new IllegalStateException(e);
            }

            List<SiteIpRangesResource> siteIpRangeResources = Collections.singletonList(resource);

            DiscoveryManager.RangeDiscoveryParams params =
                new DiscoveryManager.RangeDiscoveryParams(nodeId,
                                                          Collections.singletonList(defaultSnmpConnectionSettings),
                                                          siteIpRangeResources,
                                                          DiscoveryManager.DeviceIdentificationType.DISCOVERY);

            try {
                // The id is marked before the call so that close and cancelJob can find and cancel
                // the running job.
                ongoingRequests.add(AUTO_DISCOVERY_JOB_ID);
                // The result is taken from this call's return value, so the scheduler thread waits
                // here and the next tick cannot start until the call returns.
                DiscoveryManagerResult result = discoveryManager.rangeDiscovery(AUTO_DISCOVERY_JOB_ID,
                                                                                null,
                                                                                params,
                                                                                new AutoDeviceDiscoveryProcessListener());
                LOGGER.info("Auto discovery completed");

                fireDiscoveryCompletedEvent(timeStamp, result);
            } catch (NodeUnavailableException e) {
                LOGGER.warn("Node is unavailable", e);
                // The whole batch is put back so that every address is retried on the next tick.
                addressesToDiscover.addAll(addressesThisJob);
                return;
            } catch (Exception e) {
                LOGGER.warn("Auto discovery failed", e);
                addressesToDiscover.addAll(addressesThisJob);
                return;
            } finally {
                // This runs after success and after both failure paths, so the next tick is always
                // free to start a new job.
                ongoingRequests.remove(AUTO_DISCOVERY_JOB_ID);
            }
        };
    }

    @Override
    public void addAutoDiscoveryCompletedListener(AutoDiscoveryCompletedListener listener) {
        ValidationUtils.checkNull(listener);
        eventDispatcher.addListener(listener);
    }

    @Override
    public void removeAutoDiscoveryCompletedListener(AutoDiscoveryCompletedListener listener) {
        ValidationUtils.checkNull(listener);

        eventDispatcher.removeListener(listener);
    }

    private void fireDiscoveryCompletedEvent(Instant timeStamp, DiscoveryManagerResult discoveryResult) {
        ValidationUtils.checkNull(timeStamp);
        ValidationUtils.checkNull(discoveryResult);

        // An empty result fires no event and records no addresses.
        if (discoveryResult.getDiscoveredDevices().size() == 0) {
            // we don't care about emitting an event if
            // there are no devices
            return;
        }

        synchronized(eventLock) {
            Set<IpAddress> discovered = discoveryResult.getDiscoveredDevices()
                                                       .stream()
                                                       .map(DeviceModel::getIpAddress)
                                                       .collect(Collectors.toSet());
            // The addresses are recorded under eventLock, so a concurrent addToDiscover sees
            // either none or all of this run's found addresses.
            addressesDiscovered.addAll(discovered);
        }

        AutoDiscoveryResult result = new AutoDiscoveryResult(nodeId, timeStamp, discoveryResult);
        // The proxy forwards autoDiscoveryCompleted to each registered listener through the
        // dispatcher built with the event dispatch executor.
        eventDispatcher.<AutoDiscoveryCompletedListener>getDispatchingProxy().autoDiscoveryCompleted(result);
        LOGGER.info("Notify listeners of auto discovery completed event");
    }

    @Override
    public void cancelJob(UUID jobId) {
        // Removing the id after cancelling frees the next scheduled tick to start a new run.
        discoveryManager.cancelRequest(jobId);
        ongoingRequests.remove(jobId);
    }

    public void close() {
        scheduledExecutorService.shutdown();
        // The set is copied first because cancelJob removes ids from ongoingRequests while this
        // loop runs; the shutdown above only stops further ticks.
        Set<UUID> toCancel = new HashSet<>(ongoingRequests);
        toCancel.forEach(this::cancelJob);
    }

    /**
     * Progress events are ignored; only the final result returned by rangeDiscovery is used.
     */
    final class AutoDeviceDiscoveryProcessListener implements DeviceDiscoveryProcessListener {
        @Override
        public void deviceStartDiscoveryEvent(UUID requestId, DeviceStartDiscoveryEvent deviceStartDiscoveryEvent) {

        }

        @Override
        public void deviceDiscoveredEvent(UUID requestId, DeviceDiscoveredEvent deviceDiscoveredEvent) {

        }
    }
}
