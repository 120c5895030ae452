package com.melritix.lanet.client.ui.topology.data;

import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.lan.StpPort;
import com.melritix.lanet.commons.core.lan.StpPortType;
import com.melritix.lanet.commons.domain.IpSlaCommandType;
import com.melritix.lanet.commons.domain.NetflowPollingType;
import com.melritix.lanet.commons.domain.QosNodeStatus;
import com.melritix.lanet.commons.domain.lan.BridgeId;

import java.awt.Color;
import java.util.List;
import java.util.Map;

/**
 * Provide data access for a device.
 */
public interface DeviceData {

	/**
	 * Get the device QOS status.
	 * 
	 * @return the device QOS status
	 */
	QosNodeStatus getDeviceStatus();

	/**
	 * Get the device name.
	 * 
	 * @return the device name
	 */
	String getDeviceName();

	/**
	 * Scale the device name.
	 * 
	 * @return true if scaling, otherwise false
	 */
	boolean getScaleName();

	/**
	 * Get the device address.
	 * 
	 * @return the device address
	 */
	Ipv4Address getDeviceAddress();

	/**
	 * Get the visualization ring count.
	 * 
	 * @return the count
	 */
	int getOutermostInterfaceRingCount();

	/**
	 * Get whether the device is monitor only.
	 * 
	 * @return true if monitor only, otherwise false
	 */
	boolean isMonitorOnly();

	/**
	 * Get whether QOS polling is enabled.
	 * 
	 * @return true if enabled, otherwise false
	 */
	boolean isEnableQosPoll();

	/**
	 * Get whether Netflow is supported.
	 * 
	 * @return true if supported, otherwise false
	 */
	boolean isNetflowSupported();

	/**
	 * Get whether the Netflow polling type is set.
	 * 
	 * @return true if set, otherwise false
	 */
	boolean isNetflowPollingTypeSet();

	/**
	 * Get the Netflow polling type.
	 * 
	 * @return the type, may be null
	 */
	NetflowPollingType getNetflowPollingType();

	/**
	 * Get whether Netflow polling is enabled.
	 * 
	 * @return true if enabled, otherwise false
	 */
	boolean isEnableNetflowPoll();

	/**
	 * Get whether routing polling is enabled.
	 * 
	 * @return true if enabled, otherwise false
	 */
	boolean isEnableRoutingPoll();

	/**
	 * Get whether IP SLA is supported.
	 * 
	 * @return true if supported, otherwise false
	 */
	boolean isIpslaSupported();

	/**
	 * Get the IP SLA command type.
	 * 
	 * @return the type, may be null
	 */
	IpSlaCommandType getIpslaCommandType();

	/**
	 * Get whether IP SLA polling is enabled.
	 * 
	 * @return true if enabled, otherwise false
	 */
	boolean isEnableIpslaPoll();

	/**
	 * Get whether LAN polling is enabled.
	 * 
	 * @return true if enabled, otherwise false
	 */
	boolean isEnableLanPoll();

	/**
	 * Get whether routing refresh has errored.
	 * 
	 * @return true if errored, otherwise false
	 */
	boolean isRoutingRefreshErrored();

	/**
	 * Get whether the device is unroutable.
	 * 
	 * @return true if unroutable, otherwise false
	 */
	boolean isUnroutableDevice();

	/**
	 * Get the next hop color.
	 * 
	 * @return the color
	 */
	Color getNextHopDeviceColor();

	/**
	 * Get the running config change timestamp.
	 * 
	 * @return the timestamp
	 */
	long getLastRunningConfigChanged();

	/**
	 * Get the running config saved timestamp.
	 * 
	 * @return the timestamp
	 */
	long getLastRunningConfigSaved();

	/**
	 * Get the startup config change timestamp.
	 * 
	 * @return the timestamp
	 */
	long getLastStartConfigChanged();

	/**
	 * Get the global selected vlan.
	 * 
	 * @return the selected vlan, may be null
	 */
	Short getSelectedVlan();

	/**
	 * Get whether this is a root bridge.
	 * 
	 * @return true if it is, otherwise false
	 */
	boolean isStpRootBridge();

	/**
	 * Get the bridge id.
	 * 
	 * @return the bridge id
	 */
	BridgeId getStpBridgeId();

	/**
	 * Get the port type to stp port list map.
	 * 
	 * @return the map
	 */
	Map<StpPortType, List<StpPort>> getStpPortsMap();
}
