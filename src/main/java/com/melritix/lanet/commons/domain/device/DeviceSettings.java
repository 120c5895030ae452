/*
 * Holds one device's polling configuration as a value object whose fields are all final. The full
 * constructor rejects null collections and stores each set or map through CollectionUtils. Every
 * setter leaves the receiver untouched: it copies all current fields into that constructor,
 * swapping in the one new argument, so each call also re-runs the null checks. The no-arg
 * constructor gives a default with every flag false, the default interval, null address and node,
 * and empty collections. Some queries return constants instead of reading a field, and equals and
 * hashCode cover every stored field.
 */
package com.melritix.lanet.commons.domain.device;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableMap;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.MiscMibPollingItem;
import com.melritix.lanet.commons.core.settings.PollingInterval;
import com.melritix.lanet.commons.device.vendor.TechnologyType;
import com.melritix.lanet.commons.device.vendor.technology.Technology;
import com.melritix.lanet.commons.domain.NetflowPollingType;

import java.io.Serializable;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.jcip.annotations.Immutable;

/**
 * Implementation of immutable settings class for Device
 */
@Immutable
public class DeviceSettings implements Serializable {
    /**
     * The no-arg constructor fills this from PollingInterval.getDefaultIntervalInMillis(); the
     * full constructor and setPollInterval store any long unchecked, including zero or negative
     * values.
     */
    private final long pollInterval;
    /**
     * Master poll flag; setEnablePoll changes only this field, leaving every per-feature flag
     * below as it was.
     */
    private final boolean enablePoll;
    private final boolean enableQosPoll;
    private final boolean enableNetflowPoll;
    private final boolean enableIpslaPoll;
    private final boolean enableLanPoll;
    private final boolean enableMiscPoll;
    /**
     * These four routing flags move together through both setEnableAdjacencyPoll and
     * setEnableRoutePolling; only the full constructor can give them different values.
     */
    private final boolean enableAdjacencyPoll;
    private final boolean enableEigrpPoll;
    private final boolean enableOspfPoll;
    private final boolean enableIsisPoll;
    private final boolean isVirtualDevice;
    private final boolean isLiveSensor;
    /**
     * May be null: the no-arg constructor sets null, and neither the full constructor nor
     * setProbeAddress checks it.
     */
    private final Ipv4Address probeAddress;
    /**
     * May be null on the same terms as probeAddress; setAnalyticsNode accepts null.
     */
    private final String analyticsNode;
    /**
     * The five collection fields below are never null once an instance exists: the full
     * constructor throws on null input, and the no-arg constructor fills them with empty
     * collections.
     */
    private final Set<String> selectedInterfaceNames;
    private final Set<Integer> selectedVlanIndexes;
    /**
     * Declared as ImmutableMap so setTechnology can pass it straight to
     * CollectionUtils.immutablePut and getTechnologies can return that type without conversion.
     */
    private final ImmutableMap<TechnologyType, Technology> technologies;
    private final Map<String, IfNodeForVirtualDeviceDto> manualIfNodeDtoMap;
    /**
     * Filled from the constructor parameter miscPollingItems; enableMiscPoll is a separate flag
     * and is not derived from whether this set is empty.
     */
    private final Set<MiscMibPollingItem> miscPollingList;

    /**
     * Constructor
     *
     * @param selectedInterfaceNames Set of selected interfaces
     * @param selectedVlanIndexes        Set of selected vlans
     * @param pollInterval          Poll interval
     * @param enablePoll            Enable poll
     * @param enableQosPoll         Enable Qos Poll
     * @param enableNetflowPoll     Enable Netflow poll
     * @param enableIpslaPoll       Enable Ipsla poll
     * @param enableLanPoll         Enable Lan poll
     * @param enableMiscPoll        Enable Misc poll
     * @param enableAdjacencyPoll   Enable Adjacency poll
     * @param enableEigrpPoll       Enable Eigrp poll
     * @param enableOspfPoll        Enable Ospf poll
     * @param enableIsisPoll        Enable Isis poll
     * @param isVirtualDevice       Flag for virtual devices
     * @param isLiveSensor          Flag for live sensor devices
     * @param probeAddress          Assigned probe interface address
     * @param miscPollingItems      List of MIB Polling items
     * @param technologies          List of Technologies
     * @param manualIfNodeDtoMap    Map of manually defined interface nodes
     * @param analyticsNode         Analytics node
     */
    public DeviceSettings(Set<String> selectedInterfaceNames,
                          Set<Integer> selectedVlanIndexes,
                          long pollInterval,
                          boolean enablePoll,
                          boolean enableQosPoll,
                          boolean enableNetflowPoll,
                          boolean enableIpslaPoll,
                          boolean enableLanPoll,
                          boolean enableMiscPoll,
                          boolean enableAdjacencyPoll,
                          boolean enableEigrpPoll,
                          boolean enableOspfPoll,
                          boolean enableIsisPoll,
                          boolean isVirtualDevice,
                          boolean isLiveSensor,
                          Ipv4Address probeAddress,
                          Set<MiscMibPollingItem> miscPollingItems,
                          Map<TechnologyType, Technology> technologies,
                          Map<String, IfNodeForVirtualDeviceDto> manualIfNodeDtoMap,
                          String analyticsNode) {
        // Only the five collection parameters are checked, so a setter called with a null
        // collection fails here with IllegalArgumentException; probeAddress and analyticsNode are
        // stored even when null.
        if (selectedInterfaceNames == null) {
            throw new IllegalArgumentException("selectedInterfaceNames is null");
        }
        if (selectedVlanIndexes == null) {
            throw new IllegalArgumentException("selectedVlanNames is null");
        }
        if (miscPollingItems == null) {
            throw new IllegalArgumentException("miscPollingItems is null");
        }
        if (technologies == null) {
            throw new IllegalArgumentException("technologies is null");
        }
        if (manualIfNodeDtoMap == null) {
            throw new IllegalArgumentException("manualIfNodeDtoMap is null");
        }
        // Getters return these fields directly, so callers receive the forms built by
        // CollectionUtils rather than the sets and maps passed in here.
        this.selectedInterfaceNames = CollectionUtils.toImmutableSet(selectedInterfaceNames);
        this.selectedVlanIndexes = CollectionUtils.toImmutableSet(selectedVlanIndexes);
        this.pollInterval = pollInterval;
        this.enablePoll = enablePoll;
        this.enableQosPoll = enableQosPoll;
        this.enableNetflowPoll = enableNetflowPoll;
        this.enableIpslaPoll = enableIpslaPoll;
        this.enableLanPoll = enableLanPoll;
        this.enableMiscPoll = enableMiscPoll;
        this.enableAdjacencyPoll = enableAdjacencyPoll;
        this.enableEigrpPoll = enableEigrpPoll;
        this.enableOspfPoll = enableOspfPoll;
        this.enableIsisPoll = enableIsisPoll;
        this.isVirtualDevice = isVirtualDevice;
        this.isLiveSensor = isLiveSensor;
        // Stored without a null check, unlike the collections around it.
        this.probeAddress = probeAddress;
        this.technologies = CollectionUtils.toImmutableMap(technologies);
        this.manualIfNodeDtoMap = CollectionUtils.toImmutableMap(manualIfNodeDtoMap);
        this.analyticsNode = analyticsNode;
        this.miscPollingList = CollectionUtils.toImmutableSet(miscPollingItems);
    }

    /**
     * Constructor
     */
    public DeviceSettings() {
        // Default instance: polling is off, so a caller must enable each feature through the
        // setters before anything reads as active.
        this.pollInterval = PollingInterval.getDefaultIntervalInMillis();
        this.enablePoll = false;
        this.enableQosPoll = false;
        this.enableNetflowPoll = false;
        this.enableIpslaPoll = false;
        this.enableLanPoll = false;
        this.enableMiscPoll = false;
        this.enableAdjacencyPoll = false;
        this.enableEigrpPoll = false;
        this.enableOspfPoll = false;
        this.enableIsisPoll = false;
        this.isVirtualDevice = false;
        this.isLiveSensor = false;
        // Null here is the one place the default leaves a field unset; callers of getProbeAddress
        // and getAnalyticsNode on a default instance get null.
        this.probeAddress = null;
        this.analyticsNode = null;
        // Empty collections rather than null keep the non-null invariant of the full constructor,
        // so any setter on a default instance passes its checks.
        this.selectedInterfaceNames = CollectionUtils.toImmutableSet();
        this.selectedVlanIndexes = CollectionUtils.toImmutableSet();
        this.technologies = CollectionUtils.toImmutableMap();
        this.miscPollingList = CollectionUtils.toImmutableSet();
        this.manualIfNodeDtoMap = CollectionUtils.toImmutableMap();
    }

    /**
     * Get list of selected interfaces names
     *
     * @return List of selected interfaces names
     */
    public Set<String> getSelectedInterfaceNames() {
        return selectedInterfaceNames;
    }

    /**
     * Get the number of selected interfaces
     */
    public int getSelectedInterfaceCount() {
        // Cannot throw NullPointerException, because selectedInterfaceNames is always set; a
        // default instance returns 0.
        return selectedInterfaceNames.size();
    }

    /**
     * Set list of selected interfaces
     *
     * @param selectedInterfaceNames list of selected interfaces names
     * @return A Settings instance with updated list of selected interfaces names
     */
    public DeviceSettings setSelectedInterfaceNames(Set<String> selectedInterfaceNames) {
        // Builds a fresh instance; the receiver keeps its old set, so the return value must be
        // used. Passing null throws IllegalArgumentException from the constructor.
        return new DeviceSettings(selectedInterfaceNames,
                this.selectedVlanIndexes,
                this.pollInterval,
                this.enablePoll,
                this.enableQosPoll,
                this.enableNetflowPoll,
                this.enableIpslaPoll,
                this.enableLanPoll,
                this.enableMiscPoll,
                this.enableAdjacencyPoll,
                this.enableEigrpPoll,
                this.enableOspfPoll,
                this.enableIsisPoll,
                this.isVirtualDevice,
                this.isLiveSensor,
                this.probeAddress,
                this.miscPollingList,
                this.technologies,
                this.manualIfNodeDtoMap,
                this.analyticsNode);
    }

    /**
     * Get list of selected vlans
     *
     * @return List of selected vlans
     */
    public Set<Integer> getSelectedVlanIndexes() {
        return selectedVlanIndexes;
    }

    /**
     * Set new list of selected vlans
     *
     * @param selectedVlanIndexes new list of selected vlans
     * @return A Settings instance with updated list of selected vlans
     */
    public DeviceSettings setSelectedVlanIndexes(Set<Integer> selectedVlanIndexes) {
        // Same copy pattern as setSelectedInterfaceNames; a null argument fails with the message
        // "selectedVlanNames is null".
        return new DeviceSettings(this.selectedInterfaceNames,
                selectedVlanIndexes,
                this.pollInterval,
                this.enablePoll,
                this.enableQosPoll,
                this.enableNetflowPoll,
                this.enableIpslaPoll,
                this.enableLanPoll,
                this.enableMiscPoll,
                this.enableAdjacencyPoll,
                this.enableEigrpPoll,
                this.enableOspfPoll,
                this.enableIsisPoll,
                this.isVirtualDevice,
                this.isLiveSensor,
                this.probeAddress,
                this.miscPollingList,
                this.technologies,
                this.manualIfNodeDtoMap,
                this.analyticsNode);
    }



    /**
     * Returns the stored value as set, with no unit conversion.
     */
    public long getPollInterval() {
        return pollInterval;
    }

    public DeviceSettings setPollInterval(long pollInterval) {
        // No range check: setPollInterval(0) or a negative value produces an instance holding
        // exactly that number.
        return new DeviceSettings(this.selectedInterfaceNames,
                this.selectedVlanIndexes,
                pollInterval,
                this.enablePoll,
                this.enableQosPoll,
                this.enableNetflowPoll,
                this.enableIpslaPoll,
                this.enableLanPoll,
                this.enableMiscPoll,
                this.enableAdjacencyPoll,
                this.enableEigrpPoll,
                this.enableOspfPoll,
                this.enableIsisPoll,
                this.isVirtualDevice,
                this.isLiveSensor,
                this.probeAddress,
                this.miscPollingList,
                this.technologies,
                this.manualIfNodeDtoMap,
                this.analyticsNode);
    }

    public boolean isEnablePoll() {
        return enablePoll;
    }

    /**
     * Changes only the master flag; for example, setEnablePoll(false) on an instance with QoS
     * polling on still returns true from isEnableQosPoll.
     */
    public DeviceSettings setEnablePoll(boolean enablePoll) {
        return new DeviceSettings(this.selectedInterfaceNames,
                this.selectedVlanIndexes,
                this.pollInterval,
                enablePoll,
                this.enableQosPoll,
                this.enableNetflowPoll,
                this.enableIpslaPoll,
                this.enableLanPoll,
                this.enableMiscPoll,
                this.enableAdjacencyPoll,
                this.enableEigrpPoll,
                this.enableOspfPoll,
                this.enableIsisPoll,
                this.isVirtualDevice,
                this.isLiveSensor,
                this.probeAddress,
                this.miscPollingList,
                this.technologies,
                this.manualIfNodeDtoMap,
                this.analyticsNode);
    }

    /**
     * Reads only the adjacency flag; isEnabledRoutingPoll is the query that reflects all four
     * routing flags.
     */
    public boolean isEnableAdjacencyPoll() {
        return enableAdjacencyPoll;
    }

    /**
     * Sets adjacency, EIGRP, OSPF and ISIS polling all at once
     */
    public DeviceSettings setEnableAdjacencyPoll(boolean enableRoutingPoll) {
        // The single argument feeds the adjacency, EIGRP, OSPF and ISIS slots, so
        // setEnableAdjacencyPoll(true) makes isEnableAdjacencyPoll, isEnableEIGRPPoll,
        // isEnabledOSPFPoll and isEnabledIsisPoll all return true.
        return new DeviceSettings(this.selectedInterfaceNames,
                this.selectedVlanIndexes,
                this.pollInterval,
                this.enablePoll,
                this.enableQosPoll,
                this.enableNetflowPoll,
                this.enableIpslaPoll,
                this.enableLanPoll,
                this.enableMiscPoll,
                enableRoutingPoll,
                enableRoutingPoll,
                enableRoutingPoll,
                enableRoutingPoll,
                this.isVirtualDevice,
                this.isLiveSensor,
                this.probeAddress,
                this.miscPollingList,
                this.technologies,
                this.manualIfNodeDtoMap,
                this.analyticsNode);
    }

    public boolean isEnableEIGRPPoll() {
        return enableEigrpPoll;
    }

    public boolean isEnabledOSPFPoll() {
        return enableOspfPoll;
    }

    public boolean isEnabledIsisPoll() {
        return enableIsisPoll;
    }

    public boolean isEnabledRoutingPoll() {
        // True if any one of the four routing flags is set; an instance built with only OSPF on
        // returns true here while isEnableAdjacencyPoll returns false.
        return this.enableAdjacencyPoll || this.enableEigrpPoll || this.enableOspfPoll || this.enableIsisPoll;
    }

    /**
     * Sets adjacency, EIGRP, OSPF and ISIS polling all at once
     */
    public DeviceSettings setEnableRoutePolling(boolean enableRoutingPoll) {
        // Same field assignment as setEnableAdjacencyPoll, so either method leaves the four
        // routing flags equal.
        return new DeviceSettings(this.selectedInterfaceNames,
                this.selectedVlanIndexes,
                this.pollInterval,
                this.enablePoll,
                this.enableQosPoll,
                this.enableNetflowPoll,
                this.enableIpslaPoll,
                this.enableLanPoll,
                this.enableMiscPoll,
                enableRoutingPoll,
                enableRoutingPoll,
                enableRoutingPoll,
                enableRoutingPoll,
                this.isVirtualDevice,
                this.isLiveSensor,
                this.probeAddress,
                this.miscPollingList,
                this.technologies,
                this.manualIfNodeDtoMap,
                this.analyticsNode);
    }

    /**
     * Get Virtual Device flag
     *
     * @return True if device is a virtual device
     */
    public boolean isVirtualDevice() {
        return isVirtualDevice;
    }

    /**
     * Get LiveSensor Device flag
     *
     * @return True if device is a live sensor device
     */
    public boolean isLiveSensor() {
        return isLiveSensor;
    }

    /**
     * Set Is Virtual Device flag
     *
     * @param isVirtualDevice Select if a device is virtual or not
     * @return A DeviceSettings instance with the updated flag
     */
    public DeviceSettings setIsVirtualDevice(boolean isVirtualDevice) {
        // Changes only this flag; manualIfNodeDtoMap is carried over as it is and is not cleared
        // or checked against the flag.
        return new DeviceSettings(this.selectedInterfaceNames,
                this.selectedVlanIndexes,
                this.pollInterval,
                this.enablePoll,
                this.enableQosPoll,
                this.enableNetflowPoll,
                this.enableIpslaPoll,
                this.enableLanPoll,
                this.enableMiscPoll,
                this.enableAdjacencyPoll,
                this.enableEigrpPoll,
                this.enableOspfPoll,
                this.enableIsisPoll,
                isVirtualDevice,
                this.isLiveSensor,
                this.probeAddress,
                this.miscPollingList,
                this.technologies,
                this.manualIfNodeDtoMap,
                this.analyticsNode);
    }

    public DeviceSettings setIsLiveSensorDevice(boolean isLiveSensor) {
        // Changes only the live sensor flag; isVirtualDevice keeps its current value, so both can
        // be true at once.
        return new DeviceSettings(this.selectedInterfaceNames,
                this.selectedVlanIndexes,
                this.pollInterval,
                this.enablePoll,
                this.enableQosPoll,
                this.enableNetflowPoll,
                this.enableIpslaPoll,
                this.enableLanPoll,
                this.enableMiscPoll,
                this.enableAdjacencyPoll,
                this.enableEigrpPoll,
                this.enableOspfPoll,
                this.enableIsisPoll,
                this.isVirtualDevice,
                isLiveSensor,
                this.probeAddress,
                this.miscPollingList,
                this.technologies,
                this.manualIfNodeDtoMap,
                this.analyticsNode);
    }

    // Always collector, regardless of the netflow poll flag
    public NetflowPollingType getNetflowPollingType() {
        return NetflowPollingType.COLLECTOR;
    }

    /**
     * Returns true with no field behind it, matching getNetflowPollingType, which never returns
     * null.
     */
    public boolean isNetflowPollingTypeSet() {
        return true;
    }

    /**
     * Constant with no backing field, so no setter, equals, hashCode or toString involves it.
     */
    public boolean isEnableRouterPoll() {
        return true;
    }

    /**
     * Constant like isEnableRouterPoll; every instance reports interface polling as enabled.
     */
    public boolean isEnableInterfacePoll() {
        return true;
    }

    public boolean isEnableQosPoll() {
        return enableQosPoll;
    }

    public DeviceSettings setEnableQosPoll(boolean enableQosPoll) {
        // Only the QoS poll flag changes; isMonitorOnly reads the technologies map instead, so
        // this flag does not affect it.
        return new DeviceSettings(this.selectedInterfaceNames,
                this.selectedVlanIndexes,
                this.pollInterval,
                this.enablePoll,
                enableQosPoll,
                this.enableNetflowPoll,
                this.enableIpslaPoll,
                this.enableLanPoll,
                this.enableMiscPoll,
                this.enableAdjacencyPoll,
                this.enableEigrpPoll,
                this.enableOspfPoll,
                this.enableIsisPoll,
                this.isVirtualDevice,
                this.isLiveSensor,
                this.probeAddress,
                this.miscPollingList,
                this.technologies,
                this.manualIfNodeDtoMap,
                this.analyticsNode);
    }

    public boolean isEnableNetflowPoll() {
        return enableNetflowPoll;
    }

    public DeviceSettings setEnableNetflowPoll(boolean enableNetflowPoll) {
        // Changes only the flag; getNetflowPollingType returns COLLECTOR whatever value is set
        // here.
        return new DeviceSettings(this.selectedInterfaceNames,
                this.selectedVlanIndexes,
                this.pollInterval,
                this.enablePoll,
                this.enableQosPoll,
                enableNetflowPoll,
                this.enableIpslaPoll,
                this.enableLanPoll,
                this.enableMiscPoll,
                this.enableAdjacencyPoll,
                this.enableEigrpPoll,
                this.enableOspfPoll,
                this.enableIsisPoll,
                this.isVirtualDevice,
                this.isLiveSensor,
                this.probeAddress,
                this.miscPollingList,
                this.technologies,
                this.manualIfNodeDtoMap,
                this.analyticsNode);
    }

    public boolean isEnableIpslaPoll() {
        return enableIpslaPoll;
    }

    public DeviceSettings setEnableIpslaPoll(boolean enableIpslaPoll) {
        // Changes only the IP SLA flag, carrying the other nineteen fields over as they are.
        return new DeviceSettings(this.selectedInterfaceNames,
                this.selectedVlanIndexes,
                this.pollInterval,
                this.enablePoll,
                this.enableQosPoll,
                this.enableNetflowPoll,
                enableIpslaPoll,
                this.enableLanPoll,
                this.enableMiscPoll,
                this.enableAdjacencyPoll,
                this.enableEigrpPoll,
                this.enableOspfPoll,
                this.enableIsisPoll,
                this.isVirtualDevice,
                this.isLiveSensor,
                this.probeAddress,
                this.miscPollingList,
                this.technologies,
                this.manualIfNodeDtoMap,
                this.analyticsNode);
    }

    public boolean isEnableLanPoll() {
        return enableLanPoll;
    }

    public DeviceSettings setEnableLanPoll(boolean enableLanPoll) {
        // Changes only the LAN flag, carrying the other nineteen fields over as they are.
        return new DeviceSettings(this.selectedInterfaceNames,
                this.selectedVlanIndexes,
                this.pollInterval,
                this.enablePoll,
                this.enableQosPoll,
                this.enableNetflowPoll,
                this.enableIpslaPoll,
                enableLanPoll,
                this.enableMiscPoll,
                this.enableAdjacencyPoll,
                this.enableEigrpPoll,
                this.enableOspfPoll,
                this.enableIsisPoll,
                this.isVirtualDevice,
                this.isLiveSensor,
                this.probeAddress,
                this.miscPollingList,
                this.technologies,
                this.manualIfNodeDtoMap,
                this.analyticsNode);
    }

    /**
     * No single-field setter exists for this flag, so it keeps the value given to the full
     * constructor, or false on a default instance, through every setter call.
     */
    public boolean isEnableMiscPoll() {
        return enableMiscPoll;
    }

    /**
     * Get the list of MIB elements which needs to be polled
     *
     * @return List of MiscPolling items
     */
    public Set<MiscMibPollingItem> getMiscPollingList() {
        // Never null; a default instance returns an empty set.
        return miscPollingList;
    }

    /**
     * Set the List of Element to poll
     *
     * @param miscPollingItems list of MIB elements to poll
     * @return A DeviceSettings instance with the new list of MiscPolling Items
     */
    public DeviceSettings setMiscPollingList(Set<MiscMibPollingItem> miscPollingItems) {
        // Replaces the item set but leaves enableMiscPoll as it was; a null set throws
        // IllegalArgumentException.
        return new DeviceSettings(this.selectedInterfaceNames,
                this.selectedVlanIndexes,
                this.pollInterval,
                this.enablePoll,
                this.enableQosPoll,
                this.enableNetflowPoll,
                this.enableIpslaPoll,
                this.enableLanPoll,
                this.enableMiscPoll,
                this.enableAdjacencyPoll,
                this.enableEigrpPoll,
                this.enableOspfPoll,
                this.enableIsisPoll,
                this.isVirtualDevice,
                this.isLiveSensor,
                this.probeAddress,
                miscPollingItems,
                this.technologies,
                this.manualIfNodeDtoMap,
                this.analyticsNode);
    }

    /**
     * get the IP address of the probe setup to poll the device
     *
     * @return probe address
     */
    public Ipv4Address getProbeAddress() {
        // May be null on a default instance or after setProbeAddress(null).
        return probeAddress;
    }

    /**
     * set the IP address of the probe assigned to poll device
     *
     * @param probeAddress probe address
     * @return A DeviceSettings instance with the new probe address
     */
    public DeviceSettings setProbeAddress(Ipv4Address probeAddress) {
        // Accepts null, which yields an instance with no probe address while the other fields stay
        // the same.
        return new DeviceSettings(this.selectedInterfaceNames,
                this.selectedVlanIndexes,
                this.pollInterval,
                this.enablePoll,
                this.enableQosPoll,
                this.enableNetflowPoll,
                this.enableIpslaPoll,
                this.enableLanPoll,
                this.enableMiscPoll,
                this.enableAdjacencyPoll,
                this.enableEigrpPoll,
                this.enableOspfPoll,
                this.enableIsisPoll,
                this.isVirtualDevice,
                this.isLiveSensor,
                probeAddress,
                this.miscPollingList,
                this.technologies,
                this.manualIfNodeDtoMap,
                this.analyticsNode);
    }

    public boolean isMonitorOnly() {
        // Decides by the presence of a QOS key in technologies: a default instance with an empty
        // map returns true, and after setTechnology(TechnologyType.QOS, t) it returns false.
        return this.technologies == null ? true : !this.technologies.containsKey(TechnologyType.QOS);
    }

    public boolean hasTechnology(TechnologyType techType) {
        // A null type fails fast with IllegalArgumentException before the map lookup.
        if (techType == null){
            throw new IllegalArgumentException();
        }
        return this.technologies.containsKey(techType);
    }

    /**
     * Returns the stored map itself, not a copy made here.
     */
    public ImmutableMap<TechnologyType, Technology> getTechnologies() {
        return technologies;
    }

    public DeviceSettings setTechnology(TechnologyType techType, Technology technology) {
        // CollectionUtils.immutablePut combines the current map with the techType entry; the
        // result reaches the constructor as the new technologies, while the receiver's field keeps
        // its old map.
        ImmutableMap<TechnologyType, Technology> newTechnologiesList = CollectionUtils.immutablePut(this.technologies, techType, technology);

        return new DeviceSettings(this.selectedInterfaceNames,
                this.selectedVlanIndexes,
                this.pollInterval,
                this.enablePoll,
                this.enableQosPoll,
                this.enableNetflowPoll,
                this.enableIpslaPoll,
                this.enableLanPoll,
                this.enableMiscPoll,
                this.enableAdjacencyPoll,
                this.enableEigrpPoll,
                this.enableOspfPoll,
                this.enableIsisPoll,
                this.isVirtualDevice,
                this.isLiveSensor,
                this.probeAddress,
                this.miscPollingList,
                newTechnologiesList,
                this.manualIfNodeDtoMap,
                this.analyticsNode);
    }

    public Map<String, IfNodeForVirtualDeviceDto> getManualIfNodeDtoMap() {
        // Never null; a default instance returns an empty map.
        return this.manualIfNodeDtoMap;
    }

    public DeviceSettings setManualIfNodeDtoMap(Map<String, IfNodeForVirtualDeviceDto> manualIfIndexMap) {
        // The argument, named manualIfIndexMap here, must not be null or the constructor throws
        // IllegalArgumentException.
        return new DeviceSettings(this.selectedInterfaceNames,
                this.selectedVlanIndexes,
                this.pollInterval,
                this.enablePoll,
                this.enableQosPoll,
                this.enableNetflowPoll,
                this.enableIpslaPoll,
                this.enableLanPoll,
                this.enableMiscPoll,
                this.enableAdjacencyPoll,
                this.enableEigrpPoll,
                this.enableOspfPoll,
                this.enableIsisPoll,
                this.isVirtualDevice,
                this.isLiveSensor,
                this.probeAddress,
                this.miscPollingList,
                this.technologies,
                manualIfIndexMap,
                this.analyticsNode);
    }

    public String getAnalyticsNode() {
        // May be null, since neither constructor nor setAnalyticsNode requires a value.
        return this.analyticsNode;
    }

    public DeviceSettings setAnalyticsNode(String nodeId) {
        // The node id replaces analyticsNode as given, null included.
        return new DeviceSettings(this.selectedInterfaceNames,
                this.selectedVlanIndexes,
                this.pollInterval,
                this.enablePoll,
                this.enableQosPoll,
                this.enableNetflowPoll,
                this.enableIpslaPoll,
                this.enableLanPoll,
                this.enableMiscPoll,
                this.enableAdjacencyPoll,
                this.enableEigrpPoll,
                this.enableOspfPoll,
                this.enableIsisPoll,
                this.isVirtualDevice,
                this.isLiveSensor,
                this.probeAddress,
                this.miscPollingList,
                this.technologies,
                this.manualIfNodeDtoMap,
                nodeId);
    }

    @Override
    public String toString() {
        // Some labels differ from the field names: enableAdjacencyPoll prints as
        // enableRoutingPoll, selectedVlanIndexes as selectedVlanNames and manualIfNodeDtoMap as
        // manualIfIndexMap. isLiveSensor is not printed, so two instances that differ only in that
        // flag print the same text.
        return "DeviceSettings [" +
                "pollInterval=" + pollInterval +
                ", enablePoll=" + enablePoll +
                ", enableQosPoll=" + enableQosPoll +
                ", enableNetflowPoll=" + enableNetflowPoll +
                ", enableIpslaPoll=" + enableIpslaPoll +
                ", enableMiscPoll=" + enableMiscPoll +
                ", enableRoutingPoll=" + enableAdjacencyPoll +
                ", enableEigrpPoll=" + enableEigrpPoll +
                ", enableOspfPoll=" + enableOspfPoll +
                ", enableIsisPoll=" + enableIsisPoll +
                ", enableLanPoll=" + enableLanPoll +
                ", isVirtualDevice=" + isVirtualDevice +
                ", probeAddress=" + probeAddress +
                ", selectedInterfaceNames=" + selectedInterfaceNames +
                ", selectedVlanNames=" + selectedVlanIndexes +
                ", technologies=" + technologies +
                ", miscPollingList=" + miscPollingList +
                ", manualIfIndexMap=" + manualIfNodeDtoMap +
                ", analyticsNode=" + analyticsNode +
                "]";
    }

    @Override
    public boolean equals(Object o) {
        // Identity shortcut that skips the field-by-field comparison.
        if (this == o) {
            return true;
        }
        // instanceof also returns false for null, so equals(null) is false without a separate
        // check.
        if (!(o instanceof DeviceSettings)) {
            return false;
        }
        DeviceSettings ds = (DeviceSettings) o;
        // Compares all twenty fields: primitives with ==, and probeAddress, analyticsNode and the
        // collections with Objects.equals, which handles the fields that can be null.
        return pollInterval == ds.pollInterval &&
                enablePoll == ds.enablePoll &&
                enableQosPoll == ds.enableQosPoll &&
                enableNetflowPoll == ds.enableNetflowPoll &&
                enableIpslaPoll == ds.enableIpslaPoll &&
                enableMiscPoll == ds.enableMiscPoll &&
                enableAdjacencyPoll == ds.enableAdjacencyPoll &&
                enableEigrpPoll == ds.enableEigrpPoll &&
                enableOspfPoll == ds.enableOspfPoll &&
                enableIsisPoll == ds.enableIsisPoll &&
                isVirtualDevice == ds.isVirtualDevice &&
                isLiveSensor == ds.isLiveSensor &&
                enableLanPoll == ds.enableLanPoll &&
                Objects.equals(probeAddress, ds.probeAddress) &&
                Objects.equals(selectedInterfaceNames, ds.selectedInterfaceNames) &&
                Objects.equals(selectedVlanIndexes, ds.selectedVlanIndexes) &&
                Objects.equals(technologies, ds.technologies) &&
                Objects.equals(manualIfNodeDtoMap, ds.manualIfNodeDtoMap) &&
                Objects.equals(miscPollingList, ds.miscPollingList) &&
                Objects.equals(analyticsNode, ds.analyticsNode);
    }

    @Override
    public int hashCode() {
        // XOR-combines the per-field hashes; Boolean hashes are 1231 for true and 1237 for false,
        // so two flags that are both true or both false give 0, and swapping a true and a false
        // between two flags gives the same 26. Equal instances still hash alike, but these
        // collisions are expected.
        return Objects.hashCode(pollInterval) ^
                Objects.hashCode(enablePoll) ^
                Objects.hashCode(enableQosPoll) ^
                Objects.hashCode(enableNetflowPoll) ^
                Objects.hashCode(enableIpslaPoll) ^
                Objects.hashCode(enableMiscPoll) ^
                Objects.hashCode(enableAdjacencyPoll) ^
                Objects.hashCode(enableEigrpPoll) ^
                Objects.hashCode(enableOspfPoll) ^
                Objects.hashCode(enableIsisPoll) ^
                Objects.hashCode(isVirtualDevice) ^
                Objects.hashCode(isLiveSensor) ^
                Objects.hashCode(enableLanPoll) ^
                Objects.hashCode(probeAddress) ^
                Objects.hashCode(selectedInterfaceNames) ^
                Objects.hashCode(selectedVlanIndexes) ^
                Objects.hashCode(technologies) ^
                Objects.hashCode(manualIfNodeDtoMap) ^
                Objects.hashCode(miscPollingList) ^
                Objects.hashCode(analyticsNode);

    }
}
