/*
 * Wraps a device's polling settings together with its interface nodes and interface configuration
 * as one immutable, serializable value for the discovery model. Most getters delegate to the
 * wrapped DeviceSettings. Each with* method either asks DeviceSettings for an updated settings
 * object or takes a new node list or configuration, then builds a fresh model through the
 * three-argument constructor with the other two parts carried over. Chained calls such as
 * withEnablePoll(false).withPollInterval(60000) therefore each produce a new model.
 * getDeviceSettings hands out a rebuilt DeviceSettings and not the stored reference.
 */
package com.melritix.lanet.commons.core.discovery.model;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.settings.PollingInterval;
import com.melritix.lanet.commons.device.vendor.FlowType;
import com.melritix.lanet.commons.device.vendor.TechnologyType;
import com.melritix.lanet.commons.device.vendor.technology.flow.NetflowTechnology;
import com.melritix.lanet.commons.device.vendor.technology.ipsla.IpslaTechnology;
import com.melritix.lanet.commons.device.vendor.technology.polling.QosTechnology;
import com.melritix.lanet.commons.device.vendor.technology.routing.RoutingTechnology;
import com.melritix.lanet.commons.domain.NetflowPollingType;
import com.melritix.lanet.commons.domain.device.DeviceSettings;
import com.melritix.lanet.commons.domain.device.IfNodeForVirtualDeviceDto;
import com.melritix.lanet.commons.domain.device.layer2.model.InterfaceConfiguration;
import com.melritix.lanet.commons.domain.device.layer2.model.InterfaceConfigurationImpl;
import com.melritix.lanet.commons.monitormodel.ImmutableInterfaceNode;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.jcip.annotations.Immutable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@Immutable
public class DeviceSettingsModel implements Serializable {

    private final static Logger LOGGER = LogManager.getLogger();

    /**
     * Every delegate reads these settings and every settings-related with* method replaces them;
     * the interface nodes and configuration travel alongside unchanged unless their own with*
     * method is called.
     */
    private final DeviceSettings deviceSettings;
    private final List<ImmutableInterfaceNode> interfaceNodes;
    private final InterfaceConfiguration interfaceConfiguration;

    /**
     * Builds default settings positionally, in the same argument order that getDeviceSettings
     * uses. The order is: the default poll interval; general, QoS, Netflow and IP SLA polling on;
     * LAN, misc, adjacency, EIGRP, OSPF and IS-IS polling off; not virtual and not a live sensor.
     * These are followed by a null probe address, an empty misc polling set, empty technology and
     * manual interface maps, and a null analytics node.
     */
    public DeviceSettingsModel() {
        this.interfaceNodes = Collections.emptyList();
        this.deviceSettings = new DeviceSettings(Collections.emptySet(),
                Collections.emptySet(),
                PollingInterval.getDefaultIntervalInMillis(),
                true, true, true, true, false, false, false, false, false, false, false, false,
                null,
                Collections.emptySet(),
                Collections.emptyMap(),
                Collections.emptyMap(),
                null);
        this.interfaceConfiguration = new InterfaceConfigurationImpl();
    }

    /**
     * Wraps the given settings as-is, with no interface nodes and a new default
     * InterfaceConfigurationImpl.
     */
    public DeviceSettingsModel(DeviceSettings deviceSettings) {
        this.deviceSettings = deviceSettings;
        this.interfaceNodes = Collections.emptyList();
        this.interfaceConfiguration = new InterfaceConfigurationImpl();
    }

    /**
     * All with* methods end here, so the node list passes through CollectionUtils.toImmutableList
     * on every copy; the settings and configuration are stored by reference.
     */
    public DeviceSettingsModel(DeviceSettings deviceSettings, List<ImmutableInterfaceNode> interfaceNodes, InterfaceConfiguration interfaceConfiguration) {
        this.deviceSettings = deviceSettings;
        this.interfaceNodes = CollectionUtils.toImmutableList(interfaceNodes);
        this.interfaceConfiguration = interfaceConfiguration;
    }

    /**
     * Reassembles a DeviceSettings from every getter of the stored one, in constructor order, so
     * callers get a separate outer object and not the stored reference; the sets and maps are
     * passed on as the getters return them. A field added to DeviceSettings must also be added
     * here, or it is dropped from the returned copy.
     */
    public DeviceSettings getDeviceSettings() {
        return new DeviceSettings(deviceSettings.getSelectedInterfaceNames(),
                deviceSettings.getSelectedVlanIndexes(),
                deviceSettings.getPollInterval(),
                deviceSettings.isEnablePoll(),
                deviceSettings.isEnableQosPoll(),
                deviceSettings.isEnableNetflowPoll(),
                deviceSettings.isEnableIpslaPoll(),
                deviceSettings.isEnableLanPoll(),
                deviceSettings.isEnableMiscPoll(),
                deviceSettings.isEnableAdjacencyPoll(),
                deviceSettings.isEnableEIGRPPoll(),
                deviceSettings.isEnabledOSPFPoll(),
                deviceSettings.isEnabledIsisPoll(),
                deviceSettings.isVirtualDevice(),
                deviceSettings.isLiveSensor(),
                deviceSettings.getProbeAddress(),
                deviceSettings.getMiscPollingList(),
                deviceSettings.getTechnologies(),
                deviceSettings.getManualIfNodeDtoMap(),
                deviceSettings.getAnalyticsNode()
        );
    }

    /**
     * Registers a fresh QosTechnology under TechnologyType.QOS through setTechnology; the IP SLA,
     * routing and Netflow methods below follow the same pattern, each with its own key.
     */
    public DeviceSettingsModel withQosCapable() {
        return new DeviceSettingsModel(deviceSettings.setTechnology(TechnologyType.QOS, new QosTechnology()), interfaceNodes, interfaceConfiguration);
    }

    public DeviceSettingsModel withIpSLACapable() {
        return new DeviceSettingsModel(deviceSettings.setTechnology(TechnologyType.IPSLA, new IpslaTechnology()), interfaceNodes, interfaceConfiguration);
    }

    public DeviceSettingsModel withRoutingCapable() {
        return new DeviceSettingsModel(deviceSettings.setTechnology(TechnologyType.ROUTING, new RoutingTechnology()), interfaceNodes, interfaceConfiguration);
    }

    /**
     * Registers a NetflowTechnology built from the given address under TechnologyType.FLOW.
     */
    public DeviceSettingsModel withNetflowCapable(Ipv4Address ipAddress, FlowType type) {
        return new DeviceSettingsModel(deviceSettings.setTechnology(TechnologyType.FLOW, new NetflowTechnology(ipAddress)), interfaceNodes, interfaceConfiguration);
    }

    /**
     * Read straight from the settings; this class has no matching with* method, so the value only
     * changes when different DeviceSettings are supplied.
     */
    public boolean isMonitorOnly() {
        return deviceSettings.isMonitorOnly();
    }

    public boolean isEnableIpslaPoll() {
        return deviceSettings.isEnableIpslaPoll();
    }

    public boolean isEnableLanPoll() {
        return deviceSettings.isEnableLanPoll();
    }

    public DeviceSettingsModel withEnableLanPoll(boolean enableLanPoll) {
        return new DeviceSettingsModel(deviceSettings.setEnableLanPoll(enableLanPoll), interfaceNodes, interfaceConfiguration);
    }

    public boolean isEnableMiscPoll() {
        return deviceSettings.isEnableMiscPoll();
    }

    /**
     * The routing poll flag is stored as the adjacency poll flag of DeviceSettings, and
     * isEnableRoutingPoll reads that same flag back.
     */
    public DeviceSettingsModel withEnableRoutingPoll(boolean enableAdjacencyPoll) {
        return new DeviceSettingsModel(deviceSettings.setEnableAdjacencyPoll(enableAdjacencyPoll), interfaceNodes, interfaceConfiguration);
    }

    public boolean isEnableRoutingPoll() {
        return deviceSettings.isEnableAdjacencyPoll();
    }

    public DeviceSettingsModel withEnableIpslaPoll(boolean enableIpslaPoll) {
        return new DeviceSettingsModel(deviceSettings.setEnableIpslaPoll(enableIpslaPoll), interfaceNodes, interfaceConfiguration);
    }

    public boolean isEnableNetflowPoll() {
        return deviceSettings.isEnableNetflowPoll();
    }

    public DeviceSettingsModel withEnableNetflowPoll(boolean enableNetflowPoll) {
        return new DeviceSettingsModel(deviceSettings.setEnableNetflowPoll(enableNetflowPoll), interfaceNodes, interfaceConfiguration);
    }

    public boolean isEnablePoll() {
        return deviceSettings.isEnablePoll();
    }

    public DeviceSettingsModel withEnablePoll(boolean enablePoll) {
        return new DeviceSettingsModel(deviceSettings.setEnablePoll(enablePoll), interfaceNodes, interfaceConfiguration);
    }

    public boolean isEnableQosPoll() {
        return deviceSettings.isEnableQosPoll();
    }

    public DeviceSettingsModel withEnableQosPoll(boolean enableQosPoll) {
        return new DeviceSettingsModel(deviceSettings.setEnableQosPoll(enableQosPoll), interfaceNodes, interfaceConfiguration);
    }

    /**
     * Returns the list held since construction, which has already passed through toImmutableList.
     */
    public List<ImmutableInterfaceNode> getInterfaceNodes() {
        return interfaceNodes;
    }

    /**
     * Replaces only the node list; the settings and interface configuration are reused.
     */
    public DeviceSettingsModel withInterfaceNodes(List<ImmutableInterfaceNode> interfaceNodes) {
        return new DeviceSettingsModel(deviceSettings, interfaceNodes, interfaceConfiguration);
    }

    public DeviceSettingsModel withInterfaceConfiguration(InterfaceConfiguration interfaceConfiguration) {
        return new DeviceSettingsModel(deviceSettings, interfaceNodes, interfaceConfiguration);
    }

    public InterfaceConfiguration getInterfaceConfiguration() {
        return interfaceConfiguration;
    }

    /**
     * Always returns COLLECTOR, whatever the stored settings or the Netflow poll flag say.
     */
    public NetflowPollingType getNetflowPollingType() {
        return NetflowPollingType.COLLECTOR;
    }

    public long getPollInterval() {
        return deviceSettings.getPollInterval();
    }

    /**
     * The default constructor seeds this value from PollingInterval.getDefaultIntervalInMillis;
     * the value given here is forwarded unchanged to setPollInterval.
     */
    public DeviceSettingsModel withPollInterval(long pollInterval) {
        return new DeviceSettingsModel(deviceSettings.setPollInterval(pollInterval), interfaceNodes, interfaceConfiguration);
    }

    public Ipv4Address getProbeAddress() {
        return deviceSettings.getProbeAddress();
    }

    /**
     * Forwarded to setProbeAddress unchanged; the default constructor starts with a null probe
     * address.
     */
    public DeviceSettingsModel withProbeAddress(Ipv4Address probeAddress) {
        return new DeviceSettingsModel(deviceSettings.setProbeAddress(probeAddress), interfaceNodes, interfaceConfiguration);
    }

    public boolean isVirtualDevice() {
        return deviceSettings.isVirtualDevice();
    }

    public DeviceSettingsModel withIsVirtualDevice(boolean isVirtualDevice) {
        return new DeviceSettingsModel(deviceSettings.setIsVirtualDevice(isVirtualDevice), interfaceNodes, interfaceConfiguration);
    }

    public boolean isLiveSensor() {
        return deviceSettings.isLiveSensor();
    }

    public DeviceSettingsModel withLiveSensor(boolean isLiveSensor) {
        return new DeviceSettingsModel(deviceSettings.setIsLiveSensorDevice(isLiveSensor), interfaceNodes, interfaceConfiguration);
    }

    public Set<String> getSelectedInterfaceNames() {
        return deviceSettings.getSelectedInterfaceNames();
    }

    /**
     * The set is handed to setSelectedInterfaceNames as given, and any copying is left to
     * DeviceSettings.
     */
    public DeviceSettingsModel withSelectedInterfaceNames(Set<String> selectedInterfaceNames) {
        return new DeviceSettingsModel(deviceSettings.setSelectedInterfaceNames(selectedInterfaceNames), interfaceNodes, interfaceConfiguration);
    }

    public Set<Integer> getSelectedVlanIndexes() {
        return deviceSettings.getSelectedVlanIndexes();
    }

    public DeviceSettingsModel withSelectedVlanIndexes(Set<Integer> selectedVlanIndexes) {
        return new DeviceSettingsModel(deviceSettings.setSelectedVlanIndexes(selectedVlanIndexes), interfaceNodes, interfaceConfiguration);
    }

    public Map<String, IfNodeForVirtualDeviceDto> getManualIfNodeDtoMap() {
        return deviceSettings.getManualIfNodeDtoMap();
    }

    /**
     * Maps string keys to IfNodeForVirtualDeviceDto entries; the default constructor starts this
     * map empty.
     */
    public DeviceSettingsModel withManualIfNodeDtoMap(Map<String, IfNodeForVirtualDeviceDto> manualIfNodeMap) {
        return new DeviceSettingsModel(deviceSettings.setManualIfNodeDtoMap(manualIfNodeMap), interfaceNodes, interfaceConfiguration);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" +
                "deviceSettings=" + deviceSettings +
                ", interfaceNodes=" + interfaceNodes +
                ", interfaceConfiguration=" + interfaceConfiguration +
                ']';
    }

    /**
     * Compares all three parts with Objects.equals; because this class is not final, the
     * instanceof check also accepts subclasses.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof DeviceSettingsModel)) return false;
        final DeviceSettingsModel that = (DeviceSettingsModel) o;
        return Objects.equals(deviceSettings, that.deviceSettings) &&
                Objects.equals(interfaceNodes, that.interfaceNodes) &&
                Objects.equals(interfaceConfiguration, that.interfaceConfiguration);
    }

    /**
     * Hashes the same three parts that equals compares, so equal models share a hash code.
     */
    @Override
    public int hashCode() {
        return Objects.hash(deviceSettings, interfaceNodes, interfaceConfiguration);
    }

}
