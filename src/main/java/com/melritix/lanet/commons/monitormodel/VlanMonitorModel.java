/*
 * Holds the monitoring state of one VLAN on one device, identified by the device serial and the
 * VLAN index. The standard VLAN name is computed once from that index. It keeps an overall status,
 * separate input and output statuses, an IP address and input and output drop flags. The address
 * and drop flags are volatile, but the statuses are not. Equality and hashing use the serial, the
 * index, the address and the two drop flags, but none of the statuses.
 */
package com.melritix.lanet.commons.monitormodel;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.ip.port.IpAddress;
import com.melritix.lanet.commons.core.lan.LanUtils;
import com.melritix.lanet.commons.domain.QosNodeStatus;
import com.melritix.lanet.commons.domain.device.InterfaceDirection;

import java.io.Serializable;
import java.util.Objects;

public class VlanMonitorModel implements Serializable {

	private final DeviceSerial deviceSerial;
	private final int vlanIndex;
	private final String standardVlanName;

	private QosNodeStatus trueStatus = QosNodeStatus.NORMAL;
	private QosNodeStatus trueStatusIn = QosNodeStatus.NORMAL;
	private QosNodeStatus trueStatusOut = QosNodeStatus.NORMAL;
	/**
	 * Volatile, so a write from one thread is visible to later reads in other threads. The three
	 * status fields lack this guarantee.
	 */
	private volatile IpAddress ipAddress;
	private volatile boolean ifDropIn = false;
	private volatile boolean ifDropOut = false;

	public VlanMonitorModel(DeviceSerial deviceSerial, int vlanIndex) {
		ValidationUtils.checkNull(deviceSerial);
		this.deviceSerial = deviceSerial;
		this.vlanIndex = vlanIndex;
		// Derived once here and kept final. The name cannot drift from vlanIndex because both
		// fields are final.
		this.standardVlanName = LanUtils.getStandardVlanName(vlanIndex);
	}

	/**
	 * The serial and IP address references are shared with the source, while statuses and flags
	 * are copied by value.
	 */
	private VlanMonitorModel(VlanMonitorModel vlanMonitorModel) {
		deviceSerial = vlanMonitorModel.deviceSerial;
		vlanIndex = vlanMonitorModel.vlanIndex;
		standardVlanName = vlanMonitorModel.standardVlanName;
		trueStatus = vlanMonitorModel.trueStatus;
		trueStatusIn = vlanMonitorModel.trueStatusIn;
		trueStatusOut = vlanMonitorModel.trueStatusOut;
		ipAddress = vlanMonitorModel.ipAddress;
		ifDropIn = vlanMonitorModel.ifDropIn;
		ifDropOut = vlanMonitorModel.ifDropOut;
	}

	public VlanMonitorModel copy() {
		return new VlanMonitorModel(this);
	}

	public DeviceSerial getDeviceSerial() {
		return deviceSerial;
	}


	public int getVlanIndex() {
		return vlanIndex;
	}

	public String getStandardVlanName() {
		return standardVlanName;
	}

	public QosNodeStatus getTrueStatus() {
		return trueStatus;
	}

	public void setTrueStatus(QosNodeStatus status) {
		if (status == null) {
			throw new IllegalArgumentException("status is null");
		}
		this.trueStatus = status;
	}

	/**
	 * The default branch is reached only if InterfaceDirection has a constant other than INPUT and
	 * OUTPUT.
	 */
	public QosNodeStatus getTrueStatus(InterfaceDirection direction) {
		if (direction == null) {
			throw new IllegalArgumentException("direction is null");
		}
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
	 * Both arguments are checked before the switch, so a bad argument leaves every status
	 * unchanged. For example, setTrueStatus(OUTPUT, s) changes only trueStatusOut and does not
	 * touch the overall trueStatus.
	 */
	public void setTrueStatus(InterfaceDirection direction, QosNodeStatus status) {
		if (direction == null) {
			throw new IllegalArgumentException("direction is null");
		}
		if (status == null) {
			throw new IllegalArgumentException("status is null");
		}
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

	public IpAddress getIpAddress() {
		return ipAddress;
	}

	public void setIpAddress(IpAddress ipAddress) {
		this.ipAddress = ipAddress;
	}

	/**
	 * Has no explicit null check: switching on a null enum throws NullPointerException before any
	 * flag changes.
	 */
	public void setIfDrops(InterfaceDirection direction, boolean drop) {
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

	public boolean hasIfDropsIn() {
		return ifDropIn;
	}

	public boolean hasIfDropsOut () {
		return ifDropOut;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (!(obj instanceof VlanMonitorModel)) return false;
		VlanMonitorModel vmm = (VlanMonitorModel)obj;
		// The statuses are left out, so two models that differ only in, for example, trueStatusIn
		// are equal.
		return Objects.equals(deviceSerial, vmm.deviceSerial)
				&& (vlanIndex == vmm.vlanIndex)
				&& Objects.equals(ipAddress, vmm.ipAddress)
				&& (ifDropIn == vmm.ifDropIn)
				&& (ifDropOut == vmm.ifDropOut);
	}

	@Override
	public int hashCode() {
		// Combines the same five fields as equals, each step multiplying by 59, so equal models
		// always get equal hashes.
		int hash = 7;
		hash = 59 * hash + Objects.hashCode(this.deviceSerial);
		hash = 59 * hash + this.vlanIndex;
		hash = 59 * hash + (this.ipAddress != null ? this.ipAddress.hashCode() : 0);
		hash = 59 * hash + (this.ifDropIn ? 1 : 0);
		hash = 59 * hash + (this.ifDropOut ? 1 : 0);
		return hash;
	}

	@Override
	public String toString() {
		// Omits the statuses and the standard VLAN name.
		return "VlanMonitorModel[deviceSerial=" + deviceSerial + ",vlanIndex=" + vlanIndex
				+ ",ipAddress=" + ipAddress + ",ifDropIn=" + ifDropIn + ",ifDropOut=" + ifDropOut + "]";
	}
}
