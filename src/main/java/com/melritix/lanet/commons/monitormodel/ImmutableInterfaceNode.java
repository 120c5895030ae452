/*
 * Represents one interface as an immutable QoS node: the base identifying indexes plus interface
 * attributes such as speed, MTU, ifIndex, state flags, addresses, description, output and status,
 * all fixed at construction. Equality and hashing use every one of the twenty fields, so two nodes
 * match only when all values agree. toMutable passes the same values, in constructor order, to an
 * InterfaceNode for code that needs a changeable form.
 */
package com.melritix.lanet.commons.monitormodel;

import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.domain.QosNodeStatus;
import com.melritix.lanet.commons.domain.device.InterfaceType;

import java.util.Objects;

import net.jcip.annotations.Immutable;

@Immutable
public class ImmutableInterfaceNode extends ImmutableGenericQosNode {
	private final String abbreviatedName;
	private final long speed;
	private final String mtu;
	private final int ifIndex;
	private final boolean nbarEnabled;
	private final boolean operational;
	private final boolean administrative;
	private final InterfaceType interfaceType;
	private final String vlan;
	private final Ipv4Address ipAddress;
	private final Ipv4Address subnetMask;
	private final String description;
	private final boolean physical;
	private final long output;
	private final QosNodeStatus status;

	public ImmutableInterfaceNode (
		String name,
		String objectIndex,
		String configIndex,
		String policyIndex,
		String parentIndex,
		String abbreviatedName,
		long speed,
		String mtu,
		int ifIndex,
		boolean nbarEnabled,
		boolean operational,
		boolean administrative,
		InterfaceType interfaceType,
		String vlan,
		Ipv4Address ipAddress,
		Ipv4Address subnetMask,
		String description,
		boolean physical,
		long output,
		QosNodeStatus status
	) {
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

	@Override
	public boolean equals (Object obj) {
		if (obj == null) {
			return false;
		}
		// Comparing runtime classes means an instance of a subclass never equals an
		// ImmutableInterfaceNode, even when every field matches.
		if (getClass() != obj.getClass()) {
			return false;
		}
		ImmutableInterfaceNode node = (ImmutableInterfaceNode) obj;

		// Reference fields go through Objects.equals, so two nulls count as equal, while
		// primitives compare with ==. This field list and the one in hashCode must stay in step,
		// or equal nodes could produce different hashes.
		return Objects.equals(name, node.name)
			&& Objects.equals(objectIndex, node.objectIndex)
			&& Objects.equals(configIndex, node.configIndex)
			&& Objects.equals(policyIndex, node.policyIndex)
			&& Objects.equals(parentIndex, node.parentIndex)
			&& Objects.equals(abbreviatedName, node.abbreviatedName)
			&& speed == node.speed
			&& Objects.equals(mtu, node.mtu)
			&& ifIndex == node.ifIndex
			&& nbarEnabled == node.nbarEnabled
			&& operational == node.operational
			&& administrative == node.administrative
			&& Objects.equals(interfaceType, node.interfaceType)
			&& Objects.equals(vlan, node.vlan)
			&& Objects.equals(ipAddress, node.ipAddress)
			&& Objects.equals(subnetMask, node.subnetMask)
			&& Objects.equals(description, node.description)
			&& physical == node.physical
			&& output == node.output
			&& Objects.equals(status, node.status);
	}

	@Override
	public int hashCode () {
		// Objects.hash boxes the primitives and hashes exactly the twenty fields that equals
		// compares, so equal nodes always hash alike.
		return Objects.hash(name, objectIndex, configIndex, policyIndex, parentIndex, abbreviatedName, speed, mtu, ifIndex,
			nbarEnabled, operational, administrative, interfaceType, vlan, ipAddress, subnetMask, description,
			physical, output, status);
	}

	/**
	 * The arguments follow the constructor's parameter order exactly. Both signatures have runs of
	 * adjacent Strings, longs and booleans, so swapping two of them would still compile but move
	 * values into the wrong fields.
	 */
	public InterfaceNode toMutable () {
		return new InterfaceNode(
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

	public long getSpeed () {
		return speed;
	}

	public String getMtu () {
		return mtu;
	}

	public int getIfIndex () {
		return ifIndex;
	}

	public boolean isNbarEnabled () {
		return nbarEnabled;
	}

	@Override
	public String toString () {
		// The label reads InterfaceNode rather than this class's name. Unlike the base toString,
		// objectIndex, configIndex, policyIndex and parentIndex are left out.
		return "InterfaceNode ["
			+ "speed=" + speed
			+ ", mtu=" + mtu
			+ ", ifIndex=" + ifIndex
			+ ", nbarEnabled=" + nbarEnabled
			+ ", operational=" + operational
			+ ", administrative=" + administrative
			+ ", interfaceType=" + interfaceType
			+ ", vlan=" + vlan
			+ ", ipAddress=" + ipAddress
			+ ", subnetMask=" + subnetMask
			+ ", description=" + description
			+ ", physical=" + physical
			+ ", output=" + output
			+ ", name=" + getName()
			+ ", abbreviatedName=" + abbreviatedName
			+ ", status=" + status
			+ "]";
	}

	public InterfaceType getInterfaceType () {
		return interfaceType;
	}

	public String getVlan () {
		return vlan;
	}

	public boolean isOperational () {
		return operational;
	}

	public boolean isAdministrative () {
		return administrative;
	}

	public Ipv4Address getIpAddress () {
		return ipAddress;
	}

	/**
	 * Returns null rather than throwing when no address is set; otherwise it returns the address's
	 * format() text.
	 */
	public String getIpAddressString () {
		return ipAddress != null ? ipAddress.format() : null;
	}

	public String getDescription () {
		return description;
	}

	public Ipv4Address getSubnetMask () {
		return subnetMask;
	}

	/**
	 * Uses the same null handling as getIpAddressString, applied to the mask.
	 */
	public String getSubnetMaskString () {
		return subnetMask != null ? subnetMask.format() : null;
	}

	public boolean isPhysical () {
		return physical;
	}

	public long getOutput () {
		return output;
	}

	public String getAbbreviatedName () {
		return abbreviatedName;
	}
}
