/*
 * Immutable value that names one interface on a device by both name and ifIndex, and carries its
 * operational and administrative status before and after a change. All seven constructor values go
 * to ValidationUtils.checkAllNull before any field is assigned. Getters return the stored values
 * unchanged.
 */
package com.melritix.lanet.commons.monitormodel;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.domain.QosNodeStatus;

import net.jcip.annotations.Immutable;

@Immutable
public final class InterfaceStatusChangeEvent {
	private final DeviceSerial deviceSerial;
	private final String interfaceName;
	private final int ifIndex;
	
	/**
	 * Operational and administrative status are kept as two separate previous/current pairs, so
	 * each pair can differ independently in one event.
	 */
	private final QosNodeStatus prevOpStatus;
	private final QosNodeStatus currentOpStatus;
	
	private final QosNodeStatus prevAdminStatus;
	private final QosNodeStatus currentAdminStatus;

	/**
	 * ifIndex is a primitive, yet it is passed to the check together with the object arguments.
	 */
	public InterfaceStatusChangeEvent(DeviceSerial deviceSerial, String interfaceName, int ifIndex, QosNodeStatus prevOpStatus, QosNodeStatus currentOpStatus, QosNodeStatus prevAdminStatus, QosNodeStatus currentAdminStatus) {
		ValidationUtils.checkAllNull(
				deviceSerial,
				interfaceName,
				ifIndex,
				prevOpStatus,
				currentOpStatus,
				prevAdminStatus,
				currentAdminStatus
		);

		this.deviceSerial = deviceSerial;
		this.interfaceName = interfaceName;
		this.ifIndex = ifIndex;
		this.prevOpStatus = prevOpStatus;
		this.currentOpStatus = currentOpStatus;
		this.prevAdminStatus = prevAdminStatus;
		this.currentAdminStatus = currentAdminStatus;
	}

	public DeviceSerial getDeviceSerial() {
		return deviceSerial;
	}

	public String getInterfaceName() {
		return interfaceName;
	}

	public int getIfIndex() {
		return ifIndex;
	}

	public QosNodeStatus getPrevOpStatus() {
		return prevOpStatus;
	}

	public QosNodeStatus getCurrentOpStatus() {
		return currentOpStatus;
	}

	public QosNodeStatus getPrevAdminStatus() {
		return prevAdminStatus;
	}

	public QosNodeStatus getCurrentAdminStatus() {
		return currentAdminStatus;
	}
}
