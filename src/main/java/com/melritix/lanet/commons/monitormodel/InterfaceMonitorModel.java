/*
 * Holds the mutable monitoring state of one interface on one device. Identity and configuration
 * values are given at construction, and status, bandwidth, drop, policy, destination and capacity
 * values are set afterwards. equals and hashCode use only the device serial and full name, while
 * equalsInterfaceInfo compares the configuration fields through HierarchyUtils. Per-direction
 * values live in separate in and out fields, chosen by switching on InterfaceDirection. copy
 * returns a new holder whose reference fields point at the same objects as the source.
 */
package com.melritix.lanet.commons.monitormodel;

import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.common.domain.ip.Ipv4Subnet;
import com.melritix.lanet.commons.domain.QosNodeStatus;
import com.melritix.lanet.commons.domain.device.InterfaceAbbreviation;
import com.melritix.lanet.commons.domain.device.InterfaceDirection;
import com.melritix.lanet.commons.domain.device.InterfaceInfo;

import java.io.Serializable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Class representing an interface.
 */
public class InterfaceMonitorModel implements InterfaceModelInfo, Serializable {
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * This null initializer and the defaults on the following fields are replaced by constructor
	 * arguments. Of those, description, type and mtu may arrive as null.
	 */
	private DeviceSerial deviceSerial = null;
	private final String name;
	private String abbreviatedName = "";
	private int ifIndex = 0;
	private String description = "";
	private long speed = 0;
	private String type = "";
	private String mtu = "";

	// internal status fields
	private QosNodeStatus trueStatus = QosNodeStatus.NORMAL;
	/**
	 * Every status field starts as NORMAL, and each of their setters rejects null with
	 * IllegalArgumentException, so the status getters never return null.
	 */
	private QosNodeStatus trueStatusIn = QosNodeStatus.NORMAL;
	private QosNodeStatus trueStatusOut = QosNodeStatus.NORMAL;

	private QosNodeStatus adminStatus = QosNodeStatus.NORMAL;
	private QosNodeStatus opStatus = QosNodeStatus.NORMAL;

	/**
	 * These stay null until set, and null is distinct from a bandwidth of 0.
	 */
	private Float bandwidthIn;
	private Float bandwidthOut;

	private boolean ifDropIn = false;
	private boolean ifDropOut = false;

	private boolean classDropIn = false;
	private boolean classDropOut = false;

	private boolean policyAppliedIn;
	private boolean policyAppliedOut;

	private Ipv4Address ipAddress;
	private Ipv4Address subnetMask;

	private String destination;
	private float capacity;

	public InterfaceMonitorModel (DeviceSerial deviceSerial, String name, int ifIndex, String description, String type,
		long speed, Ipv4Address ipAddress, Ipv4Address subnetMask, String mtu) {

		// Both checks run before any field is assigned. They guarantee that equals and hashCode
		// can dereference name and deviceSerial without a null check.
		if (deviceSerial == null) {
			throw new IllegalArgumentException("device serial is null");
		}
		if (name == null) {
			throw new IllegalArgumentException("name is null");
		}

		this.deviceSerial = deviceSerial;
		this.name = name;

		// The abbreviation is derived once from the name, and neither has a setter, so the two
		// always stay consistent.
		abbreviatedName = InterfaceAbbreviation.abbreviate(name);

		this.ifIndex = ifIndex;
		this.description = description;
		this.speed = speed;
		this.type = type;
		this.ipAddress = ipAddress;
		this.subnetMask = subnetMask;
		this.mtu = mtu;
	}

	/**
	 * Private copy constructor copying all fields of the given model.
	 *
	 * @param interfaceMonitorModel the InterfaceMonitorModel to copy
	 */
	private InterfaceMonitorModel (InterfaceMonitorModel interfaceMonitorModel) {
		// Copies every field, including the derived abbreviation and all status and flag fields.
		// Reference fields such as deviceSerial, the addresses and the Float bandwidths are shared
		// with the source, not duplicated.
		this.deviceSerial = interfaceMonitorModel.deviceSerial;
		this.name = interfaceMonitorModel.name;
		this.abbreviatedName = interfaceMonitorModel.abbreviatedName;
		this.ifIndex = interfaceMonitorModel.ifIndex;
		this.description = interfaceMonitorModel.description;
		this.speed = interfaceMonitorModel.speed;
		this.type = interfaceMonitorModel.type;
		this.mtu = interfaceMonitorModel.mtu;
		this.trueStatus = interfaceMonitorModel.trueStatus;
		this.trueStatusIn = interfaceMonitorModel.trueStatusIn;
		this.trueStatusOut = interfaceMonitorModel.trueStatusOut;
		this.adminStatus = interfaceMonitorModel.adminStatus;
		this.opStatus = interfaceMonitorModel.opStatus;
		this.bandwidthIn = interfaceMonitorModel.bandwidthIn;
		this.bandwidthOut = interfaceMonitorModel.bandwidthOut;
		this.ifDropIn = interfaceMonitorModel.ifDropIn;
		this.ifDropOut = interfaceMonitorModel.ifDropOut;
		this.classDropIn = interfaceMonitorModel.classDropIn;
		this.classDropOut = interfaceMonitorModel.classDropOut;
		this.policyAppliedIn = interfaceMonitorModel.policyAppliedIn;
		this.policyAppliedOut = interfaceMonitorModel.policyAppliedOut;
		this.ipAddress = interfaceMonitorModel.ipAddress;
		this.subnetMask = interfaceMonitorModel.subnetMask;
		this.destination = interfaceMonitorModel.destination;
		this.capacity = interfaceMonitorModel.capacity;
	}

	public InterfaceMonitorModel copy () {
		return new InterfaceMonitorModel(this);
	}

	public InterfaceInfo getInterfaceInfo () {
		return new InterfaceInfo(name, abbreviatedName, ipAddress, subnetMask);
	}

	public DeviceSerial getDeviceSerial () {
		return deviceSerial;
	}

	@Override
	public String getName () {
		return name;
	}

	@Override
	public int getIfIndex () {
		return ifIndex;
	}

	/**
	 * For example, an ifIndex of 3 gives "3".
	 */
	public String getIfIndexString () {
		return String.valueOf(ifIndex);
	}

	@Override
	public String getDescription () {
		return description;
	}

	public void setDescription (String description) {
		this.description = description;
	}

	@Override
	public long getSpeed () {
		return speed;
	}

	public void setSpeed (long speed) {
		this.speed = speed;
	}

	public String getType () {
		return type;
	}


	/**
	 * Gets the true status of the interface.
	 *
	 * @return the true status of the interface
	 */
	public QosNodeStatus getTrueStatus () {
		return trueStatus;
	}

	/**
	 * Sets the true status of the interface.
	 *
	 * @param status the true status to set
	 */
	public void setTrueStatus (QosNodeStatus status) {
		if (status == null) {
			throw new IllegalArgumentException("status is null");
		}
		trueStatus = status;
	}

	/**
	 * Gets the true status of the interface by direction.
	 *
	 * @param direction can only be INPUT or OUTPUT
	 * @return the node state
	 */
	public QosNodeStatus getTrueStatus (InterfaceDirection direction) {
		if (direction == null) {
			throw new IllegalArgumentException("direction is null");
		}

		// Only INPUT and OUTPUT have backing fields. Any other direction constant throws
		// RuntimeException instead of returning a default.
		switch (direction) {
			case INPUT:
				return trueStatusIn;
			case OUTPUT:
				return trueStatusOut;
			default:
				throw new RuntimeException("unhandled direction: " + direction);
		}
	}

	/**
	 * Sets the true status of the interface by direction.
	 *
	 * @param direction can only be INPUT or OUTPUT
	 * @param status the true status to set
	 */
	public void setTrueStatus (InterfaceDirection direction, QosNodeStatus status) {
		if (direction == null) {
			throw new IllegalArgumentException("direction is null");
		}
		if (status == null) {
			throw new IllegalArgumentException("status is null");
		}

		// Writes only the matching field; any other direction throws and leaves both fields
		// unchanged.
		switch (direction) {
			case INPUT:
				trueStatusIn = status;
				break;
			case OUTPUT:
				trueStatusOut = status;
				break;
			default:
				throw new RuntimeException("unhandled direction: " + direction);
		}
	}

	public QosNodeStatus getAdminStatus () {
		return adminStatus;
	}

	public void setAdminStatus (QosNodeStatus status) {
		if (status == null) {
			throw new IllegalArgumentException("status is null");
		}
		adminStatus = status;
	}

	public QosNodeStatus getOpStatus () {
		return opStatus;
	}

	public void setOpStatus (QosNodeStatus status) {
		if (status == null) {
			throw new IllegalArgumentException("status is null");
		}
		opStatus = status;
	}

	@Override
	public Ipv4Address getIpAddress () {
		return ipAddress;
	}

	public void setIpAddress (Ipv4Address ipAddress) {
		this.ipAddress = ipAddress;
	}

	public String getIpAddressString () {
		return ipAddress != null ? ipAddress.format() : null;
	}

	@Override
	public Ipv4Address getSubnetMask () {
		return subnetMask;
	}

	public void setSubnetMask (Ipv4Address subnetMask) {
		this.subnetMask = subnetMask;
	}

	public String getSubnetMaskString () {
		return subnetMask != null ? subnetMask.format() : null;
	}

	/**
	 * Returns null unless both the address and the mask are set; only then is the subnet built
	 * from them.
	 */
	public Ipv4Subnet getSubnet () {
		return subnetMask != null && ipAddress != null ? Ipv4Subnet.forAddressAndMask(ipAddress, subnetMask) : null;
	}

	@Override
	public String getMtu () {
		return mtu;
	}

	public void setMtu (String mtu) {
		this.mtu = mtu;
	}

	public Float getBandwidthIn () {
		return bandwidthIn;
	}

	public void setBandwidthIn (Float bandwidth) {
		this.bandwidthIn = bandwidth;
	}

	public Float getBandwidthOut () {
		return bandwidthOut;
	}

	public void setBandwidthOut (Float bandwidth) {
		this.bandwidthOut = bandwidth;
	}


	public boolean hasIfDropsIn () {
		return ifDropIn;
	}

	public boolean hasIfDropsOut () {
		return ifDropOut;
	}

	public void setHasIfDrops (InterfaceDirection direction, boolean drop) {
		// Unlike the true-status methods, there is no null check here, so a null direction makes
		// the switch throw NullPointerException. Directions other than INPUT and OUTPUT throw
		// RuntimeException.
		switch (direction) {
			case INPUT:
				ifDropIn = drop;
				break;
			case OUTPUT:
				ifDropOut = drop;
				break;
			default:
				throw new RuntimeException("Unuspported direction: " + direction);
		}
	}

	public boolean hasClassDropsIn () {
		return classDropIn;
	}

	public boolean hasClassDropsOut () {
		return classDropOut;
	}

	public void setHasClassDrops (InterfaceDirection direction, boolean drop) {
		// Uses the same dispatch and failure cases as setHasIfDrops, but stores into the
		// class-drop flags.
		switch (direction) {
			case INPUT:
				classDropIn = drop;
				break;
			case OUTPUT:
				classDropOut = drop;
				break;
			default:
				throw new RuntimeException("Unuspported direction: " + direction);
		}
	}

	public boolean hasPolicyAppliedIn () {
		return this.policyAppliedIn;
	}

	public void setPolicyAppliedIn (boolean policyAppliedIn) {
		this.policyAppliedIn = policyAppliedIn;
	}

	public boolean hasPolicyAppliedOut () {
		return this.policyAppliedOut;
	}

	public void setPolicyAppliedOut (boolean policyAppliedOut) {
		this.policyAppliedOut = policyAppliedOut;
	}

	public void setDestination (String destination) {
		this.destination = destination;
	}

	public String getDestination () {
		return this.destination;
	}

	public void setCapacity (float capacity) {
		this.capacity = capacity;
	}

	public float getCapacity () {
		return this.capacity;
	}

	@Override
	public boolean equals (Object obj) {
		// Requires the exact class, so subclass instances never match. Only name and deviceSerial
		// are compared, so two models of the same interface on the same device are equal even when
		// their addresses, speed or status differ.
		if (obj != null && obj.getClass() == InterfaceMonitorModel.class) {
			InterfaceMonitorModel imm = (InterfaceMonitorModel) obj;
			return name.equals(imm.name) && deviceSerial.equals(imm.deviceSerial);
		}

		return false;
	}

	/**
	 * Compares ifIndex, name, description, address, mask, speed and MTU, and returns false for a
	 * null argument. For example, the same name and serial with a changed IP address gives true
	 * from equals but false here.
	 */
	public boolean equalsInterfaceInfo (InterfaceMonitorModel other) {
		if (other != null) {
			return HierarchyUtils.areInterfaceModelsEqual(this, other);
		} else {
			return false;
		}
	}

	@Override
	public int hashCode () {
		// Combines the same two fields that equals uses. For example, a name hash h and a serial
		// hash s give 31*h + s, with int overflow wrapping silently.
		return 31 * name.hashCode() + deviceSerial.hashCode();
	}

	@Override
	public String toString () {
		// Returns only the abbreviated name, so models on different devices that share an
		// interface name print identically.
		return this.abbreviatedName;
	}
}
