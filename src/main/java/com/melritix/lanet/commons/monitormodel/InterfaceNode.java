/*
 * Holds the per-interface fields of a QoS tree node on top of the name and index fields it
 * inherits, with a setter for most of them. The node can be reproduced in two ways. deepCopy
 * builds a new mutable node and recursively copies every child. toImmutable passes the same twenty
 * values to ImmutableInterfaceNode, without the children. equals and hashCode combine the node's
 * own fields with its ordered child list, so two nodes match only if their subtrees also match.
 * Status starts as NORMAL unless a constructor or setStatus replaces it.
 */
package com.melritix.lanet.commons.monitormodel;

import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.domain.QosNodeStatus;
import com.melritix.lanet.commons.domain.device.InterfaceType;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

public class InterfaceNode extends GenericQosNode implements InterfaceModelInfo {

	private long speed;
	private String mtu;
	private int ifIndex;
	private boolean nbarEnabled;
	private boolean operational;
	private boolean administrative;
	private InterfaceType interfaceType;
	private String vlan;
	private Ipv4Address ipAddress;
	private Ipv4Address subnetMask;
	private String description;
	private boolean physical;

	private long output;

	private String abbreviatedName;

	private QosNodeStatus status = QosNodeStatus.NORMAL;

	/**
	 * Leaves every interface field at its Java default (0, false or null) except status, which
	 * stays NORMAL.
	 */
	public InterfaceNode() {
		super();
	}

	/**
	 * Sets only the inherited fields; deepCopy calls it and then assigns the rest one field at a
	 * time.
	 */
	private InterfaceNode(String name, String objectIndex, String configIndex, String policyIndex, String parentIndex) {
		super(name, objectIndex, configIndex, policyIndex, parentIndex);
	}

	/**
	 * Sets every field in one call; status is taken as given, so passing null replaces the NORMAL
	 * default with null.
	 */
	protected InterfaceNode(String name, String objectIndex, String configIndex, String policyIndex, String parentIndex, String abbreviatedName, long speed, String mtu, int ifIndex, boolean nbarEnabled, boolean operational, boolean administrative, InterfaceType interfaceType, String vlan, Ipv4Address ipAddress, Ipv4Address subnetMask, String description, boolean physical, long output, QosNodeStatus status) {
		super(name, objectIndex, configIndex, policyIndex, parentIndex);
		this.abbreviatedName = abbreviatedName;
		this.speed = speed;
		this.mtu = mtu;
		this.ifIndex = ifIndex;
		this.nbarEnabled = nbarEnabled;
		this.operational = operational;
		this.administrative = administrative;
		this.interfaceType = interfaceType;
		this.vlan = vlan;
		this.ipAddress = ipAddress;
		this.subnetMask = subnetMask;
		this.description = description;
		this.physical = physical;
		this.output = output;
		this.status = status;
	}

	/**
	 * Compares every field except output, then compares the children as lists in enumeration
	 * order, using each child's own equals.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		// Uses instanceof, so null gives false and an instance of a subclass can still pass this
		// test.
		if (!(o instanceof InterfaceNode)) {
			return false;
		}
		InterfaceNode node = (InterfaceNode) o;
		return Objects.equals(name, node.name) &&
				Objects.equals(objectIndex, node.objectIndex) &&
				Objects.equals(configIndex, node.configIndex) &&
				Objects.equals(policyIndex, node.policyIndex) &&
				Objects.equals(parentIndex, node.parentIndex) &&
				Objects.equals(abbreviatedName, node.abbreviatedName) &&
				speed == node.speed &&
				Objects.equals(mtu, node.mtu) &&
				ifIndex == node.ifIndex &&
				nbarEnabled == node.nbarEnabled &&
				operational == node.operational &&
				administrative == node.administrative &&
				Objects.equals(interfaceType, node.interfaceType) &&
				Objects.equals(vlan, node.vlan) &&
				Objects.equals(ipAddress, node.ipAddress) &&
				Objects.equals(subnetMask, node.subnetMask) &&
				Objects.equals(description, node.description) &&
				physical == node.physical &&
				Objects.equals(status, node.status) &&
				Objects.equals(Collections.list(children()), Collections.list(node.children()));
	}

	@Override
	public int hashCode() {
		// XOR of the same fields equals compares, so equal nodes get equal hashes. The booleans
		// use distinct bits 1, 2, 4 and 16: for example, nbarEnabled and operational both true add
		// 1 ^ 2 = 3. The child list's hash depends on order.
		return Objects.hashCode(name) ^
				Objects.hashCode(objectIndex) ^
				Objects.hashCode(configIndex) ^
				Objects.hashCode(policyIndex) ^
				Objects.hashCode(parentIndex) ^
				Objects.hashCode(abbreviatedName) ^
				Objects.hashCode(speed) ^
				Objects.hashCode(mtu) ^
				Objects.hashCode(ifIndex) ^
				(nbarEnabled ? 1 : 0) ^
				(operational ? 2 : 0) ^
				(administrative ? 4 : 0) ^
				Objects.hashCode(interfaceType) ^
				Objects.hashCode(vlan) ^
				Objects.hashCode(ipAddress) ^
				Objects.hashCode(subnetMask) ^
				Objects.hashCode(description) ^
				(physical ? 16 : 0) ^
				Objects.hashCode(status) ^
				Objects.hashCode(Collections.list(children()));
	}

	/**
	 * Only the child tree is duplicated. Object fields such as ipAddress, subnetMask and
	 * interfaceType are assigned by reference, so the copy shares those instances with the
	 * original.
	 */
	@Override
	public InterfaceNode deepCopy() {
		InterfaceNode copy = new InterfaceNode(
				name,
				objectIndex,
				configIndex,
				policyIndex,
				parentIndex);
		copy.speed = this.speed;
		copy.abbreviatedName = this.abbreviatedName;
		copy.mtu = this.mtu;
		copy.ifIndex = this.ifIndex;
		copy.nbarEnabled = this.nbarEnabled;
		copy.operational = this.operational;
		copy.administrative = this.administrative;
		copy.interfaceType = this.interfaceType;
		copy.vlan = this.vlan;
		copy.ipAddress = this.ipAddress;
		copy.subnetMask = this.subnetMask;
		copy.description = this.description;
		copy.physical = this.physical;
		copy.output = this.output;
		copy.status = this.status;

		// Takes a snapshot of the children in a list before the loop walks it.
		@SuppressWarnings("unchecked")
		final List<GenericQosNode> children = Collections.list(children());
		for (GenericQosNode child : children) {
			// Each child's deepCopy recurses into its own subtree, and the result is attached
			// under the new node rather than the original.
			copy.add(child.deepCopy());
		}
		return copy;
	}

	/**
	 * Arguments are positional and must follow the order of ImmutableInterfaceNode's constructor.
	 * Swapping two parameters of the same type, such as the two Ipv4Address values, would still
	 * compile.
	 */
	public ImmutableInterfaceNode toImmutable() {
		return new ImmutableInterfaceNode(
				name,
				objectIndex,
				configIndex,
				policyIndex,
				parentIndex,
				abbreviatedName,
				speed,
				mtu,
				ifIndex,
				nbarEnabled,
				operational,
				administrative,
				interfaceType,
				vlan,
				ipAddress,
				subnetMask,
				description,
				physical,
				output,
				status);
	}

	@Override
	public long getSpeed() {
		return speed;
	}

	public void setSpeed(long speed) {
		this.speed = speed;
	}

	@Override
	public String getMtu() {
		return mtu;
	}

	public void setMtu(String mtu) {
		this.mtu = mtu;
	}

	@Override
	public int getIfIndex() {
		return ifIndex;
	}

	/**
	 * Gives the decimal text of ifIndex, for example 12 becomes "12".
	 */
	@Deprecated
	public String getIfIndexString() {
		return String.valueOf(ifIndex);
	}

	public void setIfIndex(int ifIndex) {
		this.ifIndex = ifIndex;
	}

	public boolean isNbarEnabled() {
		return nbarEnabled;
	}

	public void setNbarEnabled(boolean nbarEnabled) {
		this.nbarEnabled = nbarEnabled;
	}

	@Override
	public String toString() {
		// Prints the name through getName() but leaves out the inherited index fields and the
		// children.
		return "InterfaceNode [speed=" + speed + ", mtu=" + mtu + ", ifIndex=" + ifIndex + ", nbarEnabled=" + nbarEnabled + ", operational=" + operational + ", administrative=" + administrative + ", interfaceType=" + interfaceType + ", vlan=" + vlan + ", ipAddress=" + ipAddress
				+ ", subnetMask=" + subnetMask + ", description=" + description + ", physical=" + physical + ", output=" + output + ", name=" + getName() + ", abbreviatedName=" + abbreviatedName + ", status=" + status + "]";
	}

	public InterfaceType getInterfaceType() {
		return interfaceType;
	}

	public void setInterfaceType(InterfaceType interfaceType) {
		this.interfaceType = interfaceType;
	}

	public void setStatus(QosNodeStatus status) {
		this.status = status;
	}

	public String getVlan() {
		return vlan;
	}

	public void setVlan(String vlan) {
		this.vlan = vlan;
	}

	public boolean isOperational() {
		return operational;
	}

	public void setOperational(boolean operational) {
		this.operational = operational;
	}

	public boolean isAdministrative() {
		return administrative;
	}

	public void setAdministrative(boolean administrative) {
		this.administrative = administrative;
	}

	@Override
	public Ipv4Address getIpAddress() {
		return ipAddress;
	}

	/**
	 * Returns null when no address is set, otherwise the text produced by Ipv4Address.format().
	 */
	public String getIpAddressString() {
		return (ipAddress != null) ? ipAddress.format() : null;
	}

	public void setIpAddress(Ipv4Address ipAddress) {
		this.ipAddress = ipAddress;
	}

	@Override
	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	@Override
	public Ipv4Address getSubnetMask() {
		return subnetMask;
	}

	/**
	 * Same null rule as getIpAddressString, applied to the mask.
	 */
	public String getSubnetMaskString() {
		return (subnetMask != null) ? subnetMask.format() : null;
	}

	public void setSubnetMask(Ipv4Address subnetMask) {
		this.subnetMask = subnetMask;
	}

	public boolean isPhysical() {
		return physical;
	}

	public void setPhysical(boolean physical) {
		this.physical = physical;
	}

	public long getOutput() {
		return output;
	}

	public void setOutput(long output) {
		this.output = output;
	}

	public String getAbbreviatedName() {
		return abbreviatedName;
	}

	public void setAbbreviatedName(String abbreviatedName) {
		this.abbreviatedName = abbreviatedName;
	}
}
