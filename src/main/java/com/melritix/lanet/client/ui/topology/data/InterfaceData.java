package com.melritix.lanet.client.ui.topology.data;

import com.melritix.lanet.common.domain.device.InterfaceId;
import com.melritix.lanet.commons.core.lan.StpPort;
import com.melritix.lanet.commons.domain.QosNodeStatus;
import com.melritix.lanet.commons.domain.device.InterfaceDirection;
import com.melritix.lanet.commons.domain.lan.BridgeId;

/**
 * Provide data access for an interface.
 */
public interface InterfaceData {

	/**
	 * Get the interface QOS status.
	 * 
	 * @return the interface QOS status
	 */
	QosNodeStatus getInterfaceStatus();

	/**
	 * Get the interface QOS status.
	 * 
	 * @param dir the interface direction
	 * @return the interface QOS status
	 */
	QosNodeStatus getInterfaceStatus(InterfaceDirection dir);

	/**
	 * Get the interface type.
	 * 
	 * @return the interface type
	 */
	String getInterfaceType();

	/**
	 * Get the interface description.
	 * 
	 * @return the interface description, may be null or empty
	 */
	String getInterfaceDescription();

	/**
	 * Get the interface address.
	 * 
	 * @return the interface address
	 */
	String getInterfaceAddress();

	/**
	 * Get the interface policy name.
	 * 
	 * @param dir the interface direction
	 * @return the interface policy name, may be null or empty
	 */
	String getPolicyName(InterfaceDirection dir);

	/**
	 * Get whether the interface has a policy.
	 * 
	 * @param dir the interface direction
	 * @return true if it has a policy, otherwise false
	 */
	boolean hasPolicy(InterfaceDirection dir);

	/**
	 * Get whether the bandwidth should be shown.
	 * 
	 * @return true if it should be shown, otherwise false.
	 */
	boolean isShowBandwidth();

	/**
	 * Get the bandwidth maximum rate in Kbps.
	 * 
	 * @param dir the interface direction
	 * @return the bandwidth maximum rate in Kbps, may be null
	 */
	Float getBandwidthKbps(InterfaceDirection dir);

	/**
	 * Get the interface route map name.
	 * 
	 * @return the interface route map name, may be null or empty
	 */
	String getRouteMap();

	/**
	 * Get the interface VRF table name.
	 * 
	 * @return the interface VRF table name, may be null or empty
	 */
	String getVrf();

	/**
	 * Get whether the interface is highlighted.
	 * 
	 * @return true if highlighted, otherwise false
	 */
	boolean isNextHopHighlighed();

	/**
	 * Get whether the ACL badge is shown.
	 * 
	 * @return true if it is shown, otherwise false
	 */
	boolean isShowAclBadge();

	/**
	 * Get the interface ACL name.
	 * 
	 * @param dir the ACL direction
	 * @return the interface ACL name, may be null or empty
	 */
	String getAclName(InterfaceDirection dir);

	/**
	 * Get whether the interface is a virtual vlan.
	 * 
	 * @return true if it is a virtual vlan, otherwise false
	 */
	boolean isNonInterfaceVlan();

	/**
	 * Get the vlan index.
	 * 
	 * @param interfaceId the interface id
	 * @return the vlan index, may be null
	 */
	Integer getVlanIndex(InterfaceId interfaceId);

	/**
	 * Get the vlan name.
	 * 
	 * @param vlanId the corresponding vlan id
	 * @return the vlan name, may be null or empty
	 */
	String getVlanName(int vlanId);

	/**
	 * Get the STP bridge id.
	 * 
	 * @return the STP bridge id, may be null
	 */
	BridgeId getStpBridgeId();

	/**
	 * Get the STP port info.
	 * 
	 * @return the STP port info, may be null
	 */
	StpPort getStpPortInfo();
}
