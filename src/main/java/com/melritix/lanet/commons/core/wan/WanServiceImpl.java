/*
 * Answers questions about WAN and XCon interfaces on network devices, using two sources: the
 * user-defined tag store and the hierarchy monitor model. Two cached snapshots, one per tag kind,
 * map each tagged interface's IPv4 address to its interface id and keep tagged interfaces without
 * an address in a separate set. Each snapshot is an immutable value swapped inside an
 * AtomicReference. The constructor fills both snapshots from the current tags, then registers one
 * inner listener with both sources. That listener updates the snapshots and fires
 * WanInterfaceEvents when tags change, and it also updates them when interfaces are added. Many
 * public queries first acquire the shutdown synchronizer and throw IllegalStateException once
 * shutdown has begun; shutdown closes the dispatcher and unregisters the listener.
 */
package com.melritix.lanet.commons.core.wan;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ConcurrentHashSet;
import com.melritix.commons.collection.ImmutableCollectors;
import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.collection.ImmutableListBuilder;
import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.collection.ImmutableMapBuilder;
import com.melritix.commons.collection.ImmutableSet;
import com.melritix.commons.collection.ImmutableSetBuilder;
import com.melritix.commons.concurrent.EventDispatcher;
import com.melritix.commons.concurrent.SerializingExecutor;
import com.melritix.commons.concurrent.ShutdownSynchronizer;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.concurrent.AtomicUtils;
import com.melritix.lanet.commons.core.service.HierarchyMonitorModel;
import com.melritix.lanet.commons.core.site.SiteConstants;
import com.melritix.lanet.commons.core.site.SiteHelperUtils;
import com.melritix.lanet.commons.core.tagging.DeviceEntityId;
import com.melritix.lanet.commons.core.tagging.EntityId;
import com.melritix.lanet.commons.core.tagging.EntityTag;
import com.melritix.lanet.commons.core.tagging.EntityTagChangeOp;
import com.melritix.lanet.commons.core.tagging.InterfaceEntityId;
import com.melritix.lanet.commons.core.tagging.InterfaceHelperUtils;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityPropertiesChangeEvent;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityPropertiesChangeListener;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityPropertyChangeOp;
import com.melritix.lanet.commons.domain.device.InterfaceDirection;
import com.melritix.lanet.commons.domain.device.layer2.model.InterfaceInfoConnection;
import com.melritix.lanet.commons.monitormodel.InterfaceMonitorModel;
import com.melritix.lanet.commons.monitormodel.MonitorModelInterfaceAddedEvent;
import com.melritix.lanet.commons.monitormodel.MonitorModelListener;
import com.melritix.lanet.commons.monitormodel.RouteMapMonitorModel;
import com.melritix.lanet.commons.monitormodel.RouterMonitorModel;
import com.melritix.lanet.commons.monitormodel.ServicePolicyMonitorModel;
import com.melritix.lanet.commons.monitormodel.VlanMonitorModel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

/**
 * Implements WanService with two kinds of answer. Direct tag queries read
 * userDefinedEntityProperties at call time. Address-to-interface lookups use the cached WAN and
 * XCon snapshots, which only the inner listener keeps current after construction.
 */
public class WanServiceImpl implements WanService {

    /**
     * Message of the IllegalStateException thrown by each guarded query once shutdown has begun.
     */
    private static final String WAN_SERVICE_CLOSED_MSG = "Wan Service is closed";
    private final UserDefinedEntityProperties userDefinedEntityProperties;
    private final HierarchyMonitorModel hierarchyMonitorModel;

    /**
     * Publishes WanInterfaceEvents to registered WanServiceListeners; calls made on its
     * dispatching proxy are handed to the SerializingExecutor created in the constructor.
     */
    private final EventDispatcher<WanService.WanServiceListener> eventDispatcher;
    /**
     * One listener object serves both sources: it is registered with the hierarchy monitor model
     * for interface additions and with the tag store for tag changes, and shutdown removes it from
     * both.
     */
    private final WanInterfaceChangeListener userDefinedEntityPropertiesChangeListener = new WanInterfaceChangeListener();
    /**
     * WAN snapshot: an immutable map from address to WAN interface id, plus a set of WAN
     * interfaces with no known address. It starts empty and is replaced as a whole, so a reader
     * that calls get() once sees a map and a set from the same snapshot.
     */
    private final AtomicReference<WanInterfaceData> wanInterfaceDataRef = new AtomicReference<>(WanInterfaceData.newEmptyInstance());
    /**
     * XCon snapshot, with the same layout and update rules as the WAN snapshot.
     */
    private final AtomicReference<XConInterfaceData> xConInterfaceDataRef = new AtomicReference<>(XConInterfaceData.getEmptyInstance());
    /**
     * Guards queries against shutdown: acquire() fails once shutdown has started, and each
     * successful acquire() is paired with release() in a finally block.
     */
    private final ShutdownSynchronizer shutdownSynchronizer = new ShutdownSynchronizer();

    /**
     * Builds both snapshots from the tags present now and only then registers the listener, so
     * later tag changes and interface additions are applied on top of filled snapshots.
     */
    public WanServiceImpl(UserDefinedEntityProperties userDefinedEntityProperties, HierarchyMonitorModel hierarchyMonitorModel) {
        ValidationUtils.checkAllNull(userDefinedEntityProperties, hierarchyMonitorModel);

        this.hierarchyMonitorModel = hierarchyMonitorModel;
        this.userDefinedEntityProperties = userDefinedEntityProperties;

        // Events are delivered through a dedicated SerializingExecutor named after this class.
        this.eventDispatcher = EventDispatcher.makeDispatcher(WanService.WanServiceListener.class, new SerializingExecutor("WanServiceImpl.EventDispatch"));
        updateWanInterfaceRef();
        updateXConInterfaceRef();
        // Registration with the monitor model delivers interfaceAdded, which puts newly reported
        // interfaces that already carry a WAN or XCon tag into the matching snapshot.
        this.hierarchyMonitorModel.addMonitorModelListener(userDefinedEntityPropertiesChangeListener);
        this.userDefinedEntityProperties.addChangeListener(userDefinedEntityPropertiesChangeListener);
    }

    /**
     * Groups each WAN-tagged interface by device, reading the tag store at call time instead of
     * the snapshot. Tagged entities that are not interface ids are skipped. For tags on (S1,
     * eth0), (S1, eth1) and (S2, wan0), the result is S1 → [eth0, eth1] and S2 → [wan0]; names
     * appear in the order the tag set yields them.
     */
    @Override
    public ImmutableMap<DeviceSerial, ImmutableList<String>> getDeviceToWanInterfacesMap() {
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(WAN_SERVICE_CLOSED_MSG);
        }
        try {
            Set<EntityId> entityIdsForTag = userDefinedEntityProperties.getEntityIdsForTag(EntityTag.getWanInstance());

            ImmutableMapBuilder<DeviceSerial, ImmutableList<String>> deviceSerialInterfaceNameMap = new ImmutableMapBuilder<>();
            for (EntityId entityId : entityIdsForTag) {
                if (entityId instanceof InterfaceEntityId) {
                    InterfaceEntityId interfaceEntityId = (InterfaceEntityId) entityId;
                    DeviceSerial deviceSerial = interfaceEntityId.getDeviceSerial();
                    // The device's current list is copied into a new builder, or an empty list is
                    // used the first time a device is seen. The name is appended and the frozen
                    // list is put back under the same device, so the list is rebuilt once per
                    // interface.
                    ImmutableListBuilder<String> interfaceNamesBuilder = new ImmutableListBuilder<>((Collection<String>) deviceSerialInterfaceNameMap.getOrDefault(deviceSerial, CollectionUtils.emptyImmutableList()));
                    interfaceNamesBuilder.add(interfaceEntityId.getInterfaceName());
                    deviceSerialInterfaceNameMap.put(deviceSerial, interfaceNamesBuilder.freeze());
                }
            }
            return deviceSerialInterfaceNameMap.freeze();
        } finally {
            shutdownSynchronizer.release();
        }
    }

    /**
     * Returns each interface in the WAN snapshot, both those keyed by address and those without
     * one. It reads only the snapshot and does not go through the shutdown synchronizer.
     */
    @Override
    public ImmutableSet<InterfaceEntityId> getWanInterfaceEntityIds() {
        Set<InterfaceEntityId> allWanInterfaces = new HashSet<>();
        WanInterfaceData wanInterfaceData = wanInterfaceDataRef.get();
        // Values of the address map are interface ids, so interfaces cached with an address come
        // from there and the rest come from the no-address set; the HashSet collapses any id found
        // in both.
        allWanInterfaces.addAll(wanInterfaceData.getIpToWanInterfaceIdMap().values());
        allWanInterfaces.addAll(wanInterfaceData.getWanInterfaceWithNoIpSet());
        return CollectionUtils.toImmutableSet(allWanInterfaces);
    }

    /**
     * Checks the tag store directly for any WAN-type tag on the (device, interface name) pair; the
     * interface need not exist in the monitor model. Throws IllegalStateException after shutdown,
     * including when called from inside the stream helpers below.
     */
    @Override
    public boolean isWanInterface(DeviceSerial deviceSerial, String interfaceName) {
        ValidationUtils.checkNull(deviceSerial);
        ValidationUtils.checkNull(interfaceName);
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(WAN_SERVICE_CLOSED_MSG);
        }
        try {

            InterfaceEntityId interfaceAddedEntityId = new InterfaceEntityId(deviceSerial, interfaceName);
            Set<EntityTag> tagsForAddedInterface = userDefinedEntityProperties.getTagsForEntityId(interfaceAddedEntityId, EntityTag.EntityTagType.WAN);
            return !tagsForAddedInterface.isEmpty();
        } finally {
            shutdownSynchronizer.release();
        }
    }

    /**
     * Resolves the address through the WAN snapshot. An address not cached there, including that
     * of any interface cached without an address, yields null before the site lookup is tried.
     * Otherwise returns the device's site as given by SiteHelperUtils.getSiteForDeviceOrNull.
     */
    @Override
    public String getSiteNameFromWanInterfaceIpOrNull(Ipv4Address wanInterfaceIp) {
        ValidationUtils.checkNull(wanInterfaceIp);
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(WAN_SERVICE_CLOSED_MSG);
        }
        try {
            InterfaceEntityId interfaceEntityId = getInterfaceEntityIdFromWanInterfaceIp(wanInterfaceIp);
            if (interfaceEntityId == null) {
                return null;
            }

            DeviceSerial deviceSerial = interfaceEntityId.getDeviceSerial();
            return SiteHelperUtils.getSiteForDeviceOrNull(deviceSerial, userDefinedEntityProperties);
        } finally {
            shutdownSynchronizer.release();
        }
    }

    /**
     * Same lookup as the OrNull variant, but a null result, whether from an unknown address or a
     * device without a site, becomes the name of SiteConstants.UNSPECIFIED_SITE. The shutdown
     * guard is taken inside the delegate call.
     */
    @Override
    public String getSiteNameFromWanInterfaceIp(Ipv4Address wanInterfaceIp) {
        ValidationUtils.checkNull(wanInterfaceIp);
        String site = getSiteNameFromWanInterfaceIpOrNull(wanInterfaceIp);
        return (site == null)
                ? SiteConstants.UNSPECIFIED_SITE.getSiteName()
                : site;
    }

    /**
     * Reverse lookup in the WAN snapshot's address map, under the shutdown guard; returns null
     * when the address is not cached.
     */
    @Override
    public InterfaceEntityId getInterfaceEntityFromWanInterfaceIp(Ipv4Address wanInterfaceIp) {
        ValidationUtils.checkNull(wanInterfaceIp);
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(WAN_SERVICE_CLOSED_MSG);
        }
        try {
            return getInterfaceEntityIdFromWanInterfaceIp(wanInterfaceIp);
        } finally {
            shutdownSynchronizer.release();
        }
    }

    /**
     * Asks the monitor model for the interface's current address instead of reading the snapshot,
     * and does not check the WAN tag, so any interface the monitor model knows returns its
     * address. Returns null when the interface is unknown or has no address.
     */
    @Override
    public Ipv4Address getWanInterfaceIpFromInterfaceEntity(InterfaceEntityId interfaceEntityId) {
        ValidationUtils.checkNull(interfaceEntityId);
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(WAN_SERVICE_CLOSED_MSG);
        }
        try {
            return getIpForInterfaceEntity(interfaceEntityId);
        } finally {
            shutdownSynchronizer.release();
        }
    }

    /**
     * Delegates to SiteHelperUtils.getSiteForDevice under the shutdown guard; the device serial is
     * passed through without a null check here.
     */
    @Override
    public String getSiteNameForDevice(DeviceSerial deviceSerial) {
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(WAN_SERVICE_CLOSED_MSG);
        }
        try {
            return SiteHelperUtils.getSiteForDevice(deviceSerial, userDefinedEntityProperties);
        } finally {
            shutdownSynchronizer.release();
        }
    }

    /**
     * Looks the address up in the WAN snapshot and returns the names of the SERVICE_PROVIDER-type
     * tags on that interface. An address not in the snapshot gives an empty, modifiable list
     * instead of null.
     */
    @Override
    public List<String> getServiceProvidersFromWanInterfaceIp(Ipv4Address wanInterfaceIp) {
        ValidationUtils.checkNull(wanInterfaceIp);
        List<String> serviceProviders = new ArrayList<>();
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(WAN_SERVICE_CLOSED_MSG);
        }
        try {
            Map<Ipv4Address, InterfaceEntityId> ipToInterfaceEntityIdMap = wanInterfaceDataRef.get().getIpToWanInterfaceIdMap();
            // Only the address map is searched, so an interface cached without an address cannot
            // be found this way.
            InterfaceEntityId interfaceEntityId = ipToInterfaceEntityIdMap.get(wanInterfaceIp);
            if (interfaceEntityId != null) {
                Set<EntityTag> tagsForEntityId = userDefinedEntityProperties.getTagsForEntityId(interfaceEntityId, EntityTag.EntityTagType.SERVICE_PROVIDER);
                serviceProviders = tagsForEntityId
                        .stream()
                        .map(EntityTag::getName)
                        .collect(Collectors.toList());
            }
            return serviceProviders;
        } finally {
            shutdownSynchronizer.release();
        }
    }

    /**
     * Filters WAN addresses by site, by service provider, or by both. An empty set means no filter
     * on that dimension, except that two empty sets give an empty result instead of every address.
     * With both filters given, the two results are intersected: sites yielding {A, B} and
     * providers yielding {B, C} return {B}.
     */
    @Override
    public Set<Ipv4Address> getWanInterfaceIps(Set<String> sites, Set<String> serviceProviders) {
        ValidationUtils.checkNull(sites);
        ValidationUtils.checkNull(serviceProviders);

        if (serviceProviders.isEmpty() && sites.isEmpty()) {
            return Collections.emptySet();
        }

        if (serviceProviders.isEmpty()) {
            return getWanInterfaceIpsForSites(sites);
        }

        if (sites.isEmpty()) {
            return getWanInterfaceIpsForServiceProviders(serviceProviders);
        }

        // Both filtered results are copied into HashSets before the intersection is taken.
        Set<Ipv4Address> siteWanIps = new HashSet<>(getWanInterfaceIpsForSites(sites));
        Set<Ipv4Address> serviceProviderWanIps = new HashSet<>(getWanInterfaceIpsForServiceProviders(serviceProviders));

        Set<Ipv4Address> intersectingWanIps = CollectionUtils.setIntersection(siteWanIps, serviceProviderWanIps);
        return CollectionUtils.toImmutableSet(intersectingWanIps);
    }

    /**
     * Uses the same case split as getWanInterfaceIps, but returns interface ids computed by
     * InterfaceHelperUtils from the tag store instead of addresses.
     */
    @Override
    public Set<InterfaceEntityId> getWanInterfaces(Set<String> sites, Set<String> serviceProviders) {
        ValidationUtils.checkNull(sites);
        ValidationUtils.checkNull(serviceProviders);

        if (serviceProviders.isEmpty() && sites.isEmpty()) return Collections.emptySet();
        if (serviceProviders.isEmpty())                    return InterfaceHelperUtils.getWanServiceProviderInterfacesForSites(sites, userDefinedEntityProperties);
        if (sites.isEmpty())                               return InterfaceHelperUtils.getWanInterfacesForServiceProviders(serviceProviders, userDefinedEntityProperties);

        Set<InterfaceEntityId> wanInterfacesFromSites = InterfaceHelperUtils.getWanServiceProviderInterfacesForSites(sites, userDefinedEntityProperties);
        Set<InterfaceEntityId> wanInterfacesFromSps   = InterfaceHelperUtils.getWanInterfacesForServiceProviders(serviceProviders, userDefinedEntityProperties);

        Set<InterfaceEntityId> commonInterfaces = CollectionUtils.setIntersection(wanInterfacesFromSites, wanInterfacesFromSps);
        return CollectionUtils.toImmutableSet(commonInterfaces);
    }

    /**
     * For each provider name, finds the entities carrying that provider's tag and keeps interface
     * ids that are also WAN-tagged. It then collects their current addresses from the monitor
     * model and skips interfaces without one. An address found under several providers appears
     * once.
     */
    @Override
    public Set<Ipv4Address> getWanInterfaceIpsForServiceProviders(Set<String> serviceProviders) {
        // Providers are processed by a parallel stream, so results go into a concurrent set that
        // several worker threads may add to at once.
        Set<Ipv4Address> wanInterfaceIps = new ConcurrentHashSet<>();
        serviceProviders
                .parallelStream()
                .forEach((serviceProviderName) -> {
                    // A provider name with no tagged entities contributes nothing.
                    Set<EntityId> entityIdsForServiceProviderTag = userDefinedEntityProperties.getEntityIdsForTag(EntityTag.newServiceProviderInstance(serviceProviderName));
                    entityIdsForServiceProviderTag
                            .stream()
                            .filter((entityId) -> (entityId instanceof InterfaceEntityId))
                            .filter((entityId) -> {
                                InterfaceEntityId interfaceEntityId = (InterfaceEntityId) entityId;
                                // Each check acquires and releases the shutdown guard, so a
                                // shutdown during the loop makes the stream throw
                                // IllegalStateException.
                                return isWanInterface(interfaceEntityId.getDeviceSerial(), interfaceEntityId.getInterfaceName());
                            })
                            .forEach((entityId) -> {
                                InterfaceEntityId interfaceEntityId = (InterfaceEntityId) entityId;
                                Ipv4Address wanIpAddress = getIpForInterfaceEntity(interfaceEntityId);
                                if (wanIpAddress != null) {
                                    wanInterfaceIps.add(wanIpAddress);
                                }
                    });
                });
        return CollectionUtils.toImmutableSet(wanInterfaceIps);
    }

    /**
     * Site tags sit on devices, not on interfaces. For each site, every device carrying its tag is
     * expanded to the router's interfaces from the monitor model, and the WAN-tagged ones
     * contribute their current address. Site tags on non-device entities are skipped, and
     * interfaces without an address add nothing.
     */
    @Override
    public Set<Ipv4Address> getWanInterfaceIpsForSites(Set<String> sites) {
        ValidationUtils.checkNull(sites);
        // The set is concurrent because the sites are walked by a parallel stream whose workers
        // add to it.
        Set<Ipv4Address> wanInterfaceIps = new ConcurrentHashSet<>();
        sites
                .parallelStream()
                .forEach((siteName) -> {
                    Set<EntityId> entityIdsForSiteTag = userDefinedEntityProperties.getEntityIdsForTag(EntityTag.newSiteInstance(siteName));
                    entityIdsForSiteTag
                            .stream()
                            .filter((entityId) -> (entityId instanceof DeviceEntityId))
                            .forEach((deviceEntityId) -> {
                                DeviceSerial deviceSerial = ((DeviceEntityId)deviceEntityId).getDeviceSerial();
                                // Interface names come from the monitor model here, so a WAN tag
                                // on an interface the monitor model does not list for this router
                                // is not seen by this path.
                                List<InterfaceMonitorModel> interfacesForRouter = hierarchyMonitorModel.getInterfacesForRouter(deviceSerial);
                                interfacesForRouter
                                            .stream()
                                            .filter((interfaceMonitorModel) -> isWanInterface(deviceSerial, interfaceMonitorModel.getName()))
                                            .forEach((interfaceMonitorModel) -> {
                                                // The address is taken straight from the monitor
                                                // model's interface, not from the WAN snapshot.
                                                Ipv4Address wanIpAddress = interfaceMonitorModel.getIpAddress();
                                                if (wanIpAddress != null) {
                                                    wanInterfaceIps.add(wanIpAddress);
                                                }
                            });
                    });
                });
        return CollectionUtils.toImmutableSet(wanInterfaceIps);
    }

    /**
     * Collects the distinct devices that have at least one WAN-tagged interface, read from the tag
     * store at call time; several WAN interfaces on one device give one entry.
     */
    @Override
    public Set<DeviceSerial> getDevicesWithWan() {
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(WAN_SERVICE_CLOSED_MSG);
        }
        try {
            Set<EntityId> entityIds = userDefinedEntityProperties.getEntityIdsForTag(EntityTag.getWanInstance());
            Set<DeviceSerial> wanDeviceSet = new HashSet<>();
            for (EntityId entityId : entityIds) {
                if (entityId instanceof InterfaceEntityId) {
                    InterfaceEntityId interfaceEntityId = (InterfaceEntityId) entityId;
                    wanDeviceSet.add(interfaceEntityId.getDeviceSerial());
                }
            }

            return CollectionUtils.toImmutableSet(wanDeviceSet);
        } finally {
            shutdownSynchronizer.release();
        }
    }

    /**
     * Counts each entity carrying the WAN tag as reported by the tag store, without the
     * InterfaceEntityId filter that the other WAN queries apply.
     */
    @Override
    public int getTotalWanInterfaceCount() {
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(WAN_SERVICE_CLOSED_MSG);
        }
        try {
            Set<EntityId> entityIdsForTag = userDefinedEntityProperties.getEntityIdsForTag(EntityTag.getWanInstance());
            return entityIdsForTag.size();
        } finally {
            shutdownSynchronizer.release();
        }
    }

    /**
     * Rebuilds the WAN snapshot from scratch, and only the constructor calls it. A WAN-tagged
     * interface goes into the address map when the monitor model reports an address. Otherwise it
     * goes into the no-address set, and that includes interfaces the monitor model does not know
     * at all.
     */
    private void updateWanInterfaceRef() {
        Map<Ipv4Address, InterfaceEntityId> ipToInterfaceEntityIdMap = new HashMap<>();
        Set<InterfaceEntityId> wanInterfaceWithNoIpSet = new HashSet<>();

        // Entities carrying the WAN tag that are not interface ids are skipped.
        Set<EntityId> entityIdsForTag = userDefinedEntityProperties.getEntityIdsForTag(EntityTag.getWanInstance());
        entityIdsForTag
                .stream()
                .forEach((entityId) -> {
                    if (entityId instanceof InterfaceEntityId) {
                        InterfaceEntityId interfaceEntityId = (InterfaceEntityId) entityId;
                        Ipv4Address ipForInterfaceEntity = getIpForInterfaceEntity(interfaceEntityId);
                        if (ipForInterfaceEntity != null) {
                            // If two tagged interfaces report the same address, the later one in
                            // iteration order overwrites the earlier, so only one id is kept per
                            // address.
                            ipToInterfaceEntityIdMap.put(ipForInterfaceEntity, interfaceEntityId);
                        } else {
                            wanInterfaceWithNoIpSet.add(interfaceEntityId);
                        }

                    }
        });

        // The whole snapshot is swapped in one step; the previous value returned by getAndSet is
        // discarded.
        wanInterfaceDataRef.getAndSet(new WanInterfaceData(CollectionUtils.toImmutableMap(ipToInterfaceEntityIdMap), CollectionUtils.toImmutableSet(wanInterfaceWithNoIpSet)));
    }

    /**
     * Returns the interface's current address from the monitor model. It returns null both when
     * the monitor model has no such interface and when the interface has no address, so callers
     * cannot tell the two cases apart.
     */
    private Ipv4Address getIpForInterfaceEntity(InterfaceEntityId interfaceEntityId) {
        ValidationUtils.checkNull(interfaceEntityId);

        DeviceSerial entitySerial = interfaceEntityId.getDeviceSerial();

        InterfaceMonitorModel interfaceMonitorModel = hierarchyMonitorModel.getInterface(entitySerial, interfaceEntityId.getInterfaceName());
        if (interfaceMonitorModel != null) {
            return interfaceMonitorModel.getIpAddress();
        } else {
            return null;
        }
    }

    /**
     * XCon counterpart of getDeviceToWanInterfacesMap: groups XCon-tagged interfaces by device
     * from the tag store at call time, rebuilding the device's list by copy and append for each
     * interface.
     */
    @Override
    public ImmutableMap<DeviceSerial, ImmutableList<String>> getDeviceToXConInterfacesMap() {
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(WAN_SERVICE_CLOSED_MSG);
        }
        try {
            Set<EntityId> entityIdsForTag = userDefinedEntityProperties.getEntityIdsForTag(EntityTag.getXConInstance());

            ImmutableMapBuilder<DeviceSerial, ImmutableList<String>> deviceSerialInterfaceNameMap = new ImmutableMapBuilder<>();
            for (EntityId entityId : entityIdsForTag) {
                if (entityId instanceof InterfaceEntityId) {
                    InterfaceEntityId interfaceEntityId = (InterfaceEntityId) entityId;
                    DeviceSerial deviceSerial = interfaceEntityId.getDeviceSerial();
                    ImmutableListBuilder<String> interfaceNamesBuilder = new ImmutableListBuilder<>((Collection<String>) deviceSerialInterfaceNameMap.getOrDefault(deviceSerial, CollectionUtils.emptyImmutableList()));
                    interfaceNamesBuilder.add(interfaceEntityId.getInterfaceName());
                    deviceSerialInterfaceNameMap.put(deviceSerial, interfaceNamesBuilder.freeze());
                }
            }
            return deviceSerialInterfaceNameMap.freeze();
        } finally {
            shutdownSynchronizer.release();
        }
    }

    /**
     * Returns each interface in the XCon snapshot, with or without an address. It reads only the
     * snapshot and does not take the shutdown guard; the set builder collapses any id found in
     * both parts.
     */
    @Override
    public ImmutableSet<InterfaceEntityId> getXConInterfaceEntityIds() {
        ImmutableSetBuilder<InterfaceEntityId> allXConInterfaces = new ImmutableSetBuilder<>();
        XConInterfaceData xConInterfaceData = xConInterfaceDataRef.get();
        allXConInterfaces.addAll(xConInterfaceData.getIpToXConInterfaceIdMap().values());
        allXConInterfaces.addAll(xConInterfaceData.getXConInterfaceWithNoIpSet());
        return allXConInterfaces.freeze();
    }

    /**
     * Reverse lookup in the XCon snapshot's address map, under the shutdown guard; returns null
     * when the address is not cached.
     */
    @Override
    public InterfaceEntityId getInterfaceEntityFromXConInterfaceIp(Ipv4Address xConInterfaceIp) {
        ValidationUtils.checkNull(xConInterfaceIp);
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(WAN_SERVICE_CLOSED_MSG);
        }
        try {
            return getInterfaceEntityIdFromXConInterfaceIp(xConInterfaceIp);
        } finally {
            shutdownSynchronizer.release();
        }
    }

    /**
     * Uses the same monitor model lookup as the WAN variant, so it returns the current address
     * without checking the XCon tag.
     */
    @Override
    public Ipv4Address getXConInterfaceIpFromInterfaceEntity(InterfaceEntityId interfaceEntityId) {
        ValidationUtils.checkNull(interfaceEntityId);
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(WAN_SERVICE_CLOSED_MSG);
        }
        try {
            return getIpForInterfaceEntity(interfaceEntityId);
        } finally {
            shutdownSynchronizer.release();
        }
    }

    /**
     * Checks the tag store for any XCON-type tag on the pair. Throws IllegalStateException after
     * shutdown, including inside the XCon stream helpers below.
     */
    @Override
    public boolean isXConInterface(DeviceSerial deviceSerial, String interfaceName) {
        ValidationUtils.checkNull(deviceSerial);
        ValidationUtils.checkNull(interfaceName);
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(WAN_SERVICE_CLOSED_MSG);
        }
        try {

            InterfaceEntityId interfaceAddedEntityId = new InterfaceEntityId(deviceSerial, interfaceName);
            Set<EntityTag> tagsForAddedInterface = userDefinedEntityProperties.getTagsForEntityId(interfaceAddedEntityId, EntityTag.EntityTagType.XCON);
            return !tagsForAddedInterface.isEmpty();
        } finally {
            shutdownSynchronizer.release();
        }
    }

    /**
     * Resolves through the XCon snapshot. Returns null when the address is not cached there or
     * when SiteHelperUtils finds no site for the owning device.
     */
    @Override
    public String getSiteNameFromXConInterfaceIpOrNull(Ipv4Address xConInterfaceIp) {
        ValidationUtils.checkNull(xConInterfaceIp);
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(WAN_SERVICE_CLOSED_MSG);
        }
        try {
            InterfaceEntityId interfaceEntityId = getInterfaceEntityIdFromXConInterfaceIp(xConInterfaceIp);
            if (interfaceEntityId == null) {
                return null;
            }

            DeviceSerial deviceSerial = interfaceEntityId.getDeviceSerial();
            return SiteHelperUtils.getSiteForDeviceOrNull(deviceSerial, userDefinedEntityProperties);
        } finally {
            shutdownSynchronizer.release();
        }
    }

    /**
     * Maps the null result of the OrNull variant to the unspecified site name; the guard is taken
     * inside that delegate.
     */
    @Override
    public String getSiteNameFromXConInterfaceIp(Ipv4Address xConInterfaceIp) {
        ValidationUtils.checkNull(xConInterfaceIp);
        String site = getSiteNameFromXConInterfaceIpOrNull(xConInterfaceIp);
        return (site == null)
                ? SiteConstants.UNSPECIFIED_SITE.getSiteName()
                : site;
    }

    /**
     * Returns the names of the SERVICE_PROVIDER-type tags on the XCon interface found in the XCon
     * snapshot; an uncached address yields an empty list.
     */
    @Override
    public List<String> getServiceProvidersFromXConInterfaceIp(Ipv4Address xConInterfaceIp) {
        ValidationUtils.checkNull(xConInterfaceIp);
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(WAN_SERVICE_CLOSED_MSG);
        }
        try {
            List<String> serviceProviders = new ArrayList<>();
            // The snapshot is read once per call, so the lookup works on a single XCon snapshot
            // even if the listener swaps in a new one meanwhile.
            Map<Ipv4Address, InterfaceEntityId> ipToInterfaceEntityIdMap = xConInterfaceDataRef.get().getIpToXConInterfaceIdMap();
            InterfaceEntityId interfaceEntityId = ipToInterfaceEntityIdMap.get(xConInterfaceIp);
            if (interfaceEntityId != null) {
                Set<EntityTag> tagsForEntityId = userDefinedEntityProperties.getTagsForEntityId(interfaceEntityId, EntityTag.EntityTagType.SERVICE_PROVIDER);
                serviceProviders = tagsForEntityId
                        .stream()
                        .map(EntityTag::getName)
                        .collect(Collectors.toList());

            }
            return serviceProviders;
        } finally {
            shutdownSynchronizer.release();
        }
    }

    /**
     * Collects the distinct devices that have at least one XCon-tagged interface into an immutable
     * set builder, reading the tag store at call time.
     */
    @Override
    public Set<DeviceSerial> getDevicesWithXCon() {
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(WAN_SERVICE_CLOSED_MSG);
        }
        try {
            Set<EntityId> entityIds = userDefinedEntityProperties.getEntityIdsForTag(EntityTag.getXConInstance());
            ImmutableSetBuilder<DeviceSerial> xConDeviceSet = new ImmutableSetBuilder<>();
            for (EntityId entityId : entityIds) {
                if (entityId instanceof InterfaceEntityId) {
                    InterfaceEntityId interfaceEntityId = (InterfaceEntityId) entityId;
                    xConDeviceSet.add(interfaceEntityId.getDeviceSerial());
                }
            }
            return xConDeviceSet.freeze();

        } finally {
            shutdownSynchronizer.release();
        }
    }

    /**
     * Follows the same rules as getWanInterfaceIps: two empty sets give an empty result, one empty
     * set applies only the other filter, and two given sets return the intersection of both
     * results.
     */
    @Override
    public Set<Ipv4Address> getXConInterfaceIps(Set<String> sites, Set<String> serviceProviders) {
        ValidationUtils.checkNull(sites);
        ValidationUtils.checkNull(serviceProviders);

        if (serviceProviders.isEmpty() && sites.isEmpty()) {
            return Collections.emptySet();
        }

        if (serviceProviders.isEmpty()) {
            return getXConInterfaceIpsForSites(sites);
        }

        if (sites.isEmpty()) {
            return getXConInterfaceIpsForServiceProviders(serviceProviders);
        }

        Set<Ipv4Address> siteXConIps = getXConInterfaceIpsForSites(sites);
        Set<Ipv4Address> serviceProviderXConIps = getXConInterfaceIpsForServiceProviders(serviceProviders);

        Set<Ipv4Address> intersectingXConIps = CollectionUtils.setIntersection(siteXConIps, serviceProviderXConIps);

        return CollectionUtils.toImmutableSet(intersectingXConIps);
    }

    /**
     * Uses the same case split as getWanInterfaces, with the XCon helpers of InterfaceHelperUtils.
     */
    @Override
    public Set<InterfaceEntityId> getXConInterfaces(Set<String> sites, Set<String> serviceProviders) {
        ValidationUtils.checkNull(sites);
        ValidationUtils.checkNull(serviceProviders);

        if (serviceProviders.isEmpty() && sites.isEmpty()) return Collections.emptySet();
        if (serviceProviders.isEmpty())                    return InterfaceHelperUtils.getXConServiceProviderInterfacesForSites(sites, userDefinedEntityProperties);
        if (sites.isEmpty())                               return InterfaceHelperUtils.getXConInterfacesForServiceProviders(serviceProviders, userDefinedEntityProperties);

        Set<InterfaceEntityId> xConInterfacesFromSites = InterfaceHelperUtils.getXConServiceProviderInterfacesForSites(sites, userDefinedEntityProperties);
        Set<InterfaceEntityId> xConInterfacesFromSps   = InterfaceHelperUtils.getXConInterfacesForServiceProviders(serviceProviders, userDefinedEntityProperties);

        Set<InterfaceEntityId> commonInterfaces = CollectionUtils.setIntersection(xConInterfacesFromSites, xConInterfacesFromSps);
        return CollectionUtils.toImmutableSet(commonInterfaces);
    }


    /**
     * Expands each site's tagged devices to their router interfaces and keeps the XCon-tagged
     * ones. Their current addresses go into a concurrent set shared by the parallel stream's
     * workers; interfaces without an address add nothing.
     */
    @Override
    public Set<Ipv4Address> getXConInterfaceIpsForSites(Set<String> sites) {
        ValidationUtils.checkNull(sites);
        Set<Ipv4Address> xConInterfaceIps = new ConcurrentHashSet<>();
        sites
                .parallelStream()
                .forEach((siteName) -> {
                    Set<EntityId> entityIdsForSiteTag = userDefinedEntityProperties.getEntityIdsForTag(EntityTag.newSiteInstance(siteName));
                    entityIdsForSiteTag
                            .stream()
                            .filter((entityId) -> (entityId instanceof DeviceEntityId))
                            .forEach((deviceEntityId) -> {
                                DeviceSerial deviceSerial = ((DeviceEntityId) deviceEntityId).getDeviceSerial();
                                List<InterfaceMonitorModel> interfacesForRouter = hierarchyMonitorModel.getInterfacesForRouter(deviceSerial);
                                interfacesForRouter
                                            .stream()
                                            .filter((interfaceMonitorModel) -> isXConInterface(deviceSerial, interfaceMonitorModel.getName()))
                                            .forEach((interfaceMonitorModel) -> {
                                                Ipv4Address xConIpAddress = interfaceMonitorModel.getIpAddress();
                                                if (xConIpAddress != null) {
                                                    xConInterfaceIps.add(xConIpAddress);
                                                }
                                            });
                            });
                });
        return CollectionUtils.toImmutableSet(xConInterfaceIps);
    }

    /**
     * For each provider name, finds the interfaces carrying its tag, keeps the XCon-tagged ones
     * and collects their current monitor model addresses. The cast happens once, in a map step
     * before the XCon filter.
     */
    @Override
    public Set<Ipv4Address> getXConInterfaceIpsForServiceProviders(Set<String> serviceProviders) {
        ValidationUtils.checkNull(serviceProviders);
        Set<Ipv4Address> xConInterfaceIps = new ConcurrentHashSet<>();
        serviceProviders
                .parallelStream()
                .forEach((serviceProviderName) -> {
                    Set<EntityId> entityIdsForServiceProviderTag = userDefinedEntityProperties.getEntityIdsForTag(EntityTag.newServiceProviderInstance(serviceProviderName));
                    entityIdsForServiceProviderTag
                            .stream()
                            .filter((entityId) -> (entityId instanceof InterfaceEntityId))
                            .map((entityId) -> (InterfaceEntityId) entityId)
                            .filter((interfaceEntityId) -> isXConInterface(interfaceEntityId.getDeviceSerial(), interfaceEntityId.getInterfaceName()))
                            .forEach((interfaceEntityId) -> {
                                Ipv4Address xConIpAddress = getIpForInterfaceEntity(interfaceEntityId);
                                if (xConIpAddress != null) {
                                    xConInterfaceIps.add(xConIpAddress);
                                }
                            });
                });
        return CollectionUtils.toImmutableSet(xConInterfaceIps);
    }


    /**
     * Counts each entity carrying the XCon tag, without filtering to interface ids.
     */
    @Override
    public int getTotalXConInterfaceCount() {
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(WAN_SERVICE_CLOSED_MSG);
        }
        try {
            Set<EntityId> entityIdsForTag = userDefinedEntityProperties.getEntityIdsForTag(EntityTag.getXConInstance());
            return entityIdsForTag.size();
        } finally {
            shutdownSynchronizer.release();
        }
    }

    /**
     * Rebuilds the XCon snapshot from the current XCon tags, using the same address-or-no-address
     * split as updateWanInterfaceRef. The builders freeze directly into the immutable map and set,
     * and only the constructor calls this method.
     */
    private void updateXConInterfaceRef() {
        ImmutableMapBuilder<Ipv4Address, InterfaceEntityId> ipToInterfaceEntityIdMap = new ImmutableMapBuilder<>();
        ImmutableSetBuilder<InterfaceEntityId> xConInterfaceWithNoIpSet = new ImmutableSetBuilder<>();

        Set<EntityId> entityIdsForTag = userDefinedEntityProperties.getEntityIdsForTag(EntityTag.getXConInstance());
        for (EntityId entityId : entityIdsForTag) {
            if (entityId instanceof InterfaceEntityId) {
                InterfaceEntityId interfaceEntityId = (InterfaceEntityId) entityId;
                Ipv4Address ipForInterfaceEntity = getIpForInterfaceEntity(interfaceEntityId);
                if (ipForInterfaceEntity != null) {
                    ipToInterfaceEntityIdMap.put(ipForInterfaceEntity, interfaceEntityId);
                } else {
                    xConInterfaceWithNoIpSet.add(interfaceEntityId);
                }
            }
        }

        xConInterfaceDataRef.getAndSet(new XConInterfaceData(ipToInterfaceEntityIdMap.freeze(), xConInterfaceWithNoIpSet.freeze()));
    }

    /**
     * Only the call for which shutdownSynchronizer.shutdown() returns true performs the teardown;
     * later calls do nothing. From then on, guarded queries throw IllegalStateException.
     * waitForShutdown runs before the dispatcher is closed and the listener is removed from both
     * sources.
     */
    @Override
    public void shutdown() {
        if (shutdownSynchronizer.shutdown()) {
            shutdownSynchronizer.waitForShutdown();
            eventDispatcher.close();
            userDefinedEntityProperties.removeChangeListener(userDefinedEntityPropertiesChangeListener);
            hierarchyMonitorModel.removeMonitorModelListener(userDefinedEntityPropertiesChangeListener);
        }
    }

    /**
     * Reads the WAN snapshot once. An address that is not cached, or that belonged to an interface
     * cached without an address, returns null.
     */
    private InterfaceEntityId getInterfaceEntityIdFromWanInterfaceIp(Ipv4Address wanInterfaceIp) {
        ValidationUtils.checkNull(wanInterfaceIp);
        Map<Ipv4Address, InterfaceEntityId> ipToInterfaceEntityIdMap = wanInterfaceDataRef.get().getIpToWanInterfaceIdMap();
        return ipToInterfaceEntityIdMap.get(wanInterfaceIp);
    }

    /**
     * XCon counterpart that reads the XCon snapshot's address map.
     */
    private InterfaceEntityId getInterfaceEntityIdFromXConInterfaceIp(Ipv4Address XConInterfaceIp) {
        ValidationUtils.checkNull(XConInterfaceIp);
        Map<Ipv4Address, InterfaceEntityId> ipToInterfaceEntityIdMap = xConInterfaceDataRef.get().getIpToXConInterfaceIdMap();
        return ipToInterfaceEntityIdMap.get(XConInterfaceIp);
    }

    /**
     * Invokes the listener method on the dispatcher's proxy, which hands the call to the
     * serializing executor for delivery to registered WanServiceListeners.
     */
    private void fireWanInterfaceEvent(WanInterfaceEvent wanInterfaceEvent) {
        eventDispatcher.getDispatchingProxy().wanInterfaceEvent(wanInterfaceEvent);
    }

    /**
     * Adds a newly WAN-tagged interface using the monitor model's current view: with an address it
     * goes into the map, without one into the no-address set. An interface the monitor model does
     * not know is left out here; it enters the snapshot through interfaceAdded once the monitor
     * model reports it.
     */
    private void addWanInterfaceEntityId(InterfaceEntityId interfaceEntityId) {
        ValidationUtils.checkNull(interfaceEntityId);

        InterfaceMonitorModel anInterface = hierarchyMonitorModel.getInterface(interfaceEntityId.getDeviceSerial(), interfaceEntityId.getInterfaceName());
        if (anInterface != null) {
            Ipv4Address ipAddress = anInterface.getIpAddress();
            if (ipAddress != null) {
                // AtomicUtils.applyChanges applies the change as a function of the current
                // snapshot. The new WanInterfaceData carries over the untouched half unchanged.
                AtomicUtils.applyChanges(wanInterfaceDataRef,
                            (wanInterfaceData) -> new WanInterfaceData(CollectionUtils.immutablePut(wanInterfaceData.getIpToWanInterfaceIdMap(), ipAddress, interfaceEntityId), wanInterfaceData.getWanInterfaceWithNoIpSet()));
            } else {
                AtomicUtils.applyChanges(wanInterfaceDataRef,
                            (wanInterfaceData) -> new WanInterfaceData(wanInterfaceData.getIpToWanInterfaceIdMap(), CollectionUtils.immutableAdd(wanInterfaceData.getWanInterfaceWithNoIpSet(), interfaceEntityId)));
            }
        }
    }


    /**
     * Runs when the WAN tag is removed from an interface; the new snapshot is built through
     * AtomicUtils.applyChanges from the current one.
     */
    private void removeWanInterfaceEntityId(InterfaceEntityId interfaceEntityId) {
        ValidationUtils.checkNull(interfaceEntityId);
        // The entry is found by interface id, so it is removed from the IP map whatever IP it
        // was cached under, and from the no-IP set.
        AtomicUtils.applyChanges(wanInterfaceDataRef,
                                    (wanInterfaceData) -> new WanInterfaceData(wanInterfaceData.getIpToWanInterfaceIdMap().entrySet().stream()
                                            .filter((entry) -> !interfaceEntityId.equals(entry.getValue()))
                                            .collect(ImmutableCollectors.toImmutableMap(Map.Entry::getKey, Map.Entry::getValue)),
                                            CollectionUtils.immutableRemove(wanInterfaceData.getWanInterfaceWithNoIpSet(), interfaceEntityId)));
    }

    /**
     * XCon counterpart of addWanInterfaceEntityId: unknown interfaces are skipped, interfaces with
     * an address go into the XCon map, and the rest go into the XCon no-address set.
     */
    private void addXConInterfaceEntityId(InterfaceEntityId interfaceEntityId) {
        ValidationUtils.checkNull(interfaceEntityId);

        InterfaceMonitorModel anInterface = hierarchyMonitorModel.getInterface(interfaceEntityId.getDeviceSerial(), interfaceEntityId.getInterfaceName());
        // Returns early when the monitor model has no such interface, leaving the snapshot
        // unchanged.
        if (anInterface == null) return;

        Ipv4Address ipAddress = anInterface.getIpAddress();
        if (ipAddress != null) {
            AtomicUtils.applyChanges(xConInterfaceDataRef,
                            (wanInterfaceData) -> new XConInterfaceData(CollectionUtils.immutablePut(wanInterfaceData.getIpToXConInterfaceIdMap(), ipAddress, interfaceEntityId), wanInterfaceData.getXConInterfaceWithNoIpSet()));
        } else {
            AtomicUtils.applyChanges(xConInterfaceDataRef,
                            (wanInterfaceData) -> new XConInterfaceData(wanInterfaceData.getIpToXConInterfaceIdMap(), CollectionUtils.immutableAdd(wanInterfaceData.getXConInterfaceWithNoIpSet(), interfaceEntityId)));
        }
    }

    /**
     * Runs when the XCon tag is removed from an interface; the new snapshot comes from
     * AtomicUtils.applyChanges.
     */
    private void removeXConInterfaceEntityId(InterfaceEntityId interfaceEntityId) {
        ValidationUtils.checkNull(interfaceEntityId);
        // The entry is found by interface id, as in removeWanInterfaceEntityId, in both the IP
        // map and the no-IP set.
        AtomicUtils.applyChanges(xConInterfaceDataRef,
                (wanInterfaceData) -> new XConInterfaceData(wanInterfaceData.getIpToXConInterfaceIdMap().entrySet().stream()
                        .filter((entry) -> !interfaceEntityId.equals(entry.getValue()))
                        .collect(ImmutableCollectors.toImmutableMap(Map.Entry::getKey, Map.Entry::getValue)),
                        CollectionUtils.immutableRemove(wanInterfaceData.getXConInterfaceWithNoIpSet(), interfaceEntityId)));
    }

    /**
     * Receives tag-store changes and monitor model interface additions and applies them to the
     * enclosing service's snapshots. Only tag changes produce WanInterfaceEvents; interface
     * additions update the snapshots without an event.
     */
    private class WanInterfaceChangeListener implements UserDefinedEntityPropertiesChangeListener, MonitorModelListener {
        // -------------------------- OVERRIDING - UserDefinedEntityPropertiesChangeListener --------------------------
        @Override
        public void userDefinedEntityPropertiesChanged(UserDefinedEntityPropertiesChangeEvent event) {
            // handle changing wan and xcon interfaces
            for (UserDefinedEntityPropertyChangeOp userDefinedEntityPropertyChangeOp : event.getChangeOps()) {
                // Only tag operations on interface ids matter here; other kinds of property
                // change, and tags on devices or other entities, are ignored.
                if (userDefinedEntityPropertyChangeOp instanceof EntityTagChangeOp) {
                    EntityTagChangeOp entityTagChangeOp = (EntityTagChangeOp) userDefinedEntityPropertyChangeOp;
                    EntityId entityId = entityTagChangeOp.getEntityId();
                    if (entityId instanceof InterfaceEntityId) {
                        InterfaceEntityId interfaceEntityId = (InterfaceEntityId) entityId;
                        DeviceSerial deviceSerial = interfaceEntityId.getDeviceSerial();
                        String interfaceName = interfaceEntityId.getInterfaceName();

                        ImmutableSet<EntityTag> entityTags = entityTagChangeOp.getTags();
                        // WAN is checked first, so an operation whose tags include both the WAN
                        // and the XCon tag updates only the WAN snapshot and fires only the WAN
                        // event.
                        if (entityTags.contains(EntityTag.getWanInstance())) {
                            // type 1 marks added tags, anything else is treated as a removal
                            if (entityTagChangeOp.getType() == 1) {
                                // The snapshot is updated before the event is fired, so a listener
                                // that queries the service when the event arrives finds this
                                // change already applied.
                                WanServiceImpl.this.addWanInterfaceEntityId(interfaceEntityId);
                                // The event source is this listener object, not the enclosing
                                // service.
                                WanServiceImpl.this.fireWanInterfaceEvent(new WanInterfaceEvent(this, WanInterfaceEvent.Type.WAN_INTERFACE_ADDED, deviceSerial, interfaceName));
                            } else {
                                WanServiceImpl.this.removeWanInterfaceEntityId(interfaceEntityId);
                                WanServiceImpl.this.fireWanInterfaceEvent(new WanInterfaceEvent(this, WanInterfaceEvent.Type.WAN_INTERFACE_REMOVED, deviceSerial, interfaceName));
                            }
                        } else if (entityTags.contains(EntityTag.getXConInstance())) {
                            // The same add-or-remove split applies to XCon, and the events go
                            // through the same WAN event channel with the XCon event types.
                            if (entityTagChangeOp.getType() == 1) {
                                WanServiceImpl.this.addXConInterfaceEntityId(interfaceEntityId);
                                WanServiceImpl.this.fireWanInterfaceEvent(new WanInterfaceEvent(this, WanInterfaceEvent.Type.XCON_INTERFACE_ADDED, deviceSerial, interfaceName));

                            } else {
                                WanServiceImpl.this.removeXConInterfaceEntityId(interfaceEntityId);
                                WanServiceImpl.this.fireWanInterfaceEvent(new WanInterfaceEvent(this, WanInterfaceEvent.Type.XCON_INTERFACE_REMOVED, deviceSerial, interfaceName));
                            }
                        }
                    }
                }
            }
        }

        // -------------------------- OVERRIDING - MonitorModelListener --------------------------
        @Override
        public void interfaceAdded(DeviceSerial serial, List<MonitorModelInterfaceAddedEvent> addedInterfaces) {
            // For each added interface, a WAN tag takes precedence over an XCon tag, and
            // interfaces with neither are ignored. The address comes from the event's interface
            // model.
            for (MonitorModelInterfaceAddedEvent addedInterface : addedInterfaces) {
                String interfaceName = addedInterface.getInterface().getName();
                // isWanInterface acquires the shutdown guard, so an addition reported after
                // shutdown has begun throws IllegalStateException here.
                if (WanServiceImpl.this.isWanInterface(serial, interfaceName)) {
                    Ipv4Address ipAddress = addedInterface.getInterface().getIpAddress();
                    InterfaceEntityId interfaceEntityId = new InterfaceEntityId(serial, interfaceName);
                    if (ipAddress != null) {
                        // Makes the same map-or-set choice as addWanInterfaceEntityId, but fires
                        // no event and leaves the no-address set as it is when an address is
                        // present.
                        AtomicUtils.applyChanges(wanInterfaceDataRef,
                                (wanInterfaceData) -> new WanInterfaceData(CollectionUtils.immutablePut(wanInterfaceData.getIpToWanInterfaceIdMap(), ipAddress, interfaceEntityId), wanInterfaceData.getWanInterfaceWithNoIpSet()));
                    } else {
                        AtomicUtils.applyChanges(wanInterfaceDataRef,
                                (wanInterfaceData) -> new WanInterfaceData(wanInterfaceData.getIpToWanInterfaceIdMap(), CollectionUtils.immutableAdd(wanInterfaceData.getWanInterfaceWithNoIpSet(), interfaceEntityId)));
                    }
                } else if (WanServiceImpl.this.isXConInterface(serial, interfaceName)) {
                    Ipv4Address ipAddress = addedInterface.getInterface().getIpAddress();
                    InterfaceEntityId interfaceEntityId = new InterfaceEntityId(serial, interfaceName);
                    if (ipAddress != null) {
                        AtomicUtils.applyChanges(xConInterfaceDataRef,
                                (xConInterfaceData) -> new XConInterfaceData(CollectionUtils.immutablePut(xConInterfaceData.getIpToXConInterfaceIdMap(), ipAddress, interfaceEntityId), xConInterfaceData.getXConInterfaceWithNoIpSet()));
                    } else {
                        AtomicUtils.applyChanges(xConInterfaceDataRef,
                                (xConInterfaceData) -> new XConInterfaceData(xConInterfaceData.getIpToXConInterfaceIdMap(), CollectionUtils.immutableAdd(xConInterfaceData.getXConInterfaceWithNoIpSet(), interfaceEntityId)));
                    }
                }
            }
        }

        /**
         * Snapshot entries are removed only when the tag is removed, not when the monitor model
         * drops the interface.
         */
        @Override
        public void interfaceRemoved(DeviceSerial serial, String interfaceName) {
            // nothing to do
        }

        @Override
        public void routerAdded(RouterMonitorModel router) {
            // nothing to do
        }

        @Override
        public void routerRemoved(DeviceSerial serial) {
            // nothing to do
        }

        /**
         * Router status does not feed the snapshots.
         */
        @Override
        public void routerStatusChanged(RouterMonitorModel router, DeviceSerial serial) {
        }

        @Override
        public void interfaceRouterMonitorModelConfigurationChanged(RouterMonitorModel router) {
            // nothing to do
        }

        @Override
        public void interfaceConnectionsChanged(Map<DeviceSerial, Map<Integer, InterfaceInfoConnection>> changedDeviceIfConnectionsMap) {
            // nothing to do
        }

        @Override
        public void interfaceStatusChanged(DeviceSerial serial, InterfaceMonitorModel interfce) {
            // nothing to do
        }

        /**
         * Address changes reported here are not applied to the snapshots by this listener.
         */
        @Override
        public void interfaceInfoChanged(DeviceSerial serial, InterfaceMonitorModel interfce) {
            // nothing to do
        }

        @Override
        public void vlanAdded(DeviceSerial serial, VlanMonitorModel vlan) {
            // nothing to do
        }

        @Override
        public void vlanRemoved(DeviceSerial serial, VlanMonitorModel vlan) {
            // nothing to do
        }

        @Override
        public void vlanChanged(DeviceSerial serial, VlanMonitorModel vlan) {
            // nothing to do
        }

        @Override
        public void routeMapChanged(DeviceSerial serial, String interfaceName, RouteMapMonitorModel routeMap) {
            // nothing to do
        }

        @Override
        public void servicePolicyChanged(DeviceSerial serial, String interfaceName, ServicePolicyMonitorModel policy, InterfaceDirection direction) {
            // nothing to do
        }
    }
}
