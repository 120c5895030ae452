/*
 * Holds an immutable description of what an interface is connected to. It records the source that
 * reported the link, the far device's name and serial, and the far interface and its group, each
 * by index and by name. The constructor rejects inconsistent input. Identifier objects that pair
 * the serial with a name or index are built on first request and cached in volatile fields.
 * Equality and the cached hash cover only the seven constructor values, not the cached
 * identifiers.
 */
package com.melritix.lanet.commons.domain.device.layer2.model;

import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.device.InterfaceId;
import com.melritix.lanet.commons.domain.device.InterfaceIndexId;

import java.io.Serializable;
import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * Represents the connection data of an interface.
 */
@Immutable
public class InterfaceInfoConnection implements Serializable {

	/**
	 * Source NONE with every other value null. This passes validation because a null device name
	 * is allowed when no interface index or name is given.
	 */
	private static final InterfaceInfoConnection NO_CONNECTION = new InterfaceInfoConnection(InterfaceConnectionDataSource.NONE, null, null, null, null, null, null);

	private final InterfaceConnectionDataSource ifConnectionDataSource;
	private final String connectedDeviceName;
	private final DeviceSerial connectedDeviceSerial;
	private final Integer connectedGroupIfIndex;
	private final String connectedGroupIfName;
	private final Integer connectedIfIndex;
	private final String connectedIfName;

	/**
	 * Zero means not yet computed, so a hash that really comes out as 0 is recomputed on every
	 * call. This costs time but still returns the right value.
	 */
	private volatile int hashCode = 0;
	/**
	 * These four caches start null and are filled by their getters. volatile makes a value written
	 * by one thread visible to others. A race can only lead to building an identifier more than
	 * once from the same final fields.
	 */
	private volatile InterfaceId interfaceId;
	private volatile InterfaceId groupInterfaceId;
	private volatile InterfaceIndexId interfaceIndexId;
	private volatile InterfaceIndexId groupInterfaceIndexId;

	public InterfaceInfoConnection(
			final InterfaceConnectionDataSource ifConnectionDataSource,
			final String connectedDeviceName,
			final DeviceSerial connectedDeviceSerial,
			final Integer connectedGroupIfIndex,
			final String connectedGroupIfName,
			final Integer connectedIfIndex,
			final String connectedIfName
	) {

		// Nullity validation

		if (ifConnectionDataSource == null) {
			throw new IllegalArgumentException("ifConnectionDataSource cannot be null");
		}

		// Domain validation

		if (connectedDeviceName != null && connectedDeviceName.isEmpty()) {
			throw new IllegalArgumentException("connectedDeviceName cannot be an empty string");
		}
		// Only zero is rejected; negative indexes pass here. A negative index makes the matching
		// index-id check false, so for example connectedIfIndex -2 gives a null
		// getConnectedInterfaceIndexId.
		if (connectedGroupIfIndex != null && connectedGroupIfIndex == 0) {
			throw new IllegalArgumentException("connectedGroupIfIndex cannot be 0");
		}
		if (connectedGroupIfName != null && connectedGroupIfName.isEmpty()) {
			throw new IllegalArgumentException("connectedGroupIfName cannot be an empty string");
		}
		if (connectedIfIndex != null && connectedIfIndex == 0) {
			throw new IllegalArgumentException("connectedIfIndex cannot be 0");
		}
		if (connectedIfName != null && connectedIfName.isEmpty()) {
			throw new IllegalArgumentException("connectedIfName cannot be an empty string");
		}

		// Combination validation

		if (connectedDeviceName == null && (connectedGroupIfIndex != null || connectedIfIndex != null || connectedIfName != null)) {
			// Reached when the device name is null but a connected index or interface name is set.
			// For example, (CDP, null, null, 7, null, null, null) fails on group index 7.
			// connectedGroupIfName and connectedDeviceSerial are not part of this check and may be
			// set without a name.
			throw new IllegalArgumentException("connected interface parameters must be null if connectedDevice is null");
		}

		this.ifConnectionDataSource = ifConnectionDataSource;
		this.connectedDeviceName = connectedDeviceName;
		this.connectedDeviceSerial = connectedDeviceSerial;
		this.connectedGroupIfIndex = connectedGroupIfIndex;
		this.connectedGroupIfName = connectedGroupIfName;
		this.connectedIfIndex = connectedIfIndex;
		this.connectedIfName = connectedIfName;
	}

	public static InterfaceInfoConnection getNoConnectionInstance() {
		return NO_CONNECTION;
	}

	public InterfaceConnectionDataSource getInterfaceConnectionDataSource() {
		return ifConnectionDataSource;
	}

	public String getConnectedDeviceName() {
		return connectedDeviceName;
	}

	public DeviceSerial getConnectedDeviceSerial() {
		return connectedDeviceSerial;
	}

	public Integer getConnectedGroupIndex() {
		return connectedGroupIfIndex;
	}

	public String getConnectedGroupIfName() {
		return connectedGroupIfName;
	}

	public Integer getConnectedIfIndex() {
		return connectedIfIndex;
	}

	public String getConnectedIfName() {
		return connectedIfName;
	}

	/**
	 * @return true if at least one connected interface parameter is available, false otherwise.
	 */
	public boolean hasConnectedInterface() {
		// connectedGroupIfName alone does not count. An object with only a serial and a group name
		// returns false here, while hasConnectedGroupInterfaceId returns true.
		return getConnectedGroupIndex() != null || getConnectedIfIndex() != null || getConnectedIfName() != null;
	}

	public boolean hasConnectedInterfaceId() {
		return getConnectedDeviceSerial() != null && getConnectedIfName() != null;
	}

	public InterfaceId getConnectedInterfaceId() {
		// When the serial or name is missing, nothing is cached and null is returned, so the check
		// runs again on each later call. The other three identifier getters follow the same
		// pattern.
		if (interfaceId == null && hasConnectedInterfaceId()) {
			interfaceId = new InterfaceId(getConnectedDeviceSerial(), getConnectedIfName());
		}
		return interfaceId;
	}

	public boolean hasConnectedGroupInterfaceId() {
		return getConnectedDeviceSerial() != null && getConnectedGroupIfName() != null;
	}

	public InterfaceId getConnectedGroupInterfaceId() {
		if (groupInterfaceId == null && hasConnectedGroupInterfaceId()) {
			groupInterfaceId = new InterfaceId(getConnectedDeviceSerial(), getConnectedGroupIfName());
		}
		return groupInterfaceId;
	}

	public boolean hasConnectedInterfaceIndexId() {
		return getConnectedDeviceSerial() != null && getConnectedIfIndex() != null && getConnectedIfIndex() > 0;
	}

	public InterfaceIndexId getConnectedInterfaceIndexId() {
		if (interfaceIndexId == null && hasConnectedInterfaceIndexId()) {
			interfaceIndexId = new InterfaceIndexId(getConnectedDeviceSerial(), getConnectedIfIndex());
		}
		return interfaceIndexId;
	}

	public boolean hasConnectedGroupInterfaceIndexId() {
		return getConnectedDeviceSerial() != null && getConnectedGroupIndex() != null && getConnectedGroupIndex() > 0;
	}

	public InterfaceIndexId getConnectedGroupInterfaceIndexId() {
		if (groupInterfaceIndexId == null && hasConnectedGroupInterfaceIndexId()) {
			groupInterfaceIndexId = new InterfaceIndexId(getConnectedDeviceSerial(), getConnectedGroupIndex());
		}
		return groupInterfaceIndexId;
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}
		final InterfaceInfoConnection other = (InterfaceInfoConnection) obj;
		return (getInterfaceConnectionDataSource().equals(other.getInterfaceConnectionDataSource())
				&& Objects.equals(getConnectedDeviceName(), other.getConnectedDeviceName())
				&& Objects.equals(getConnectedDeviceSerial(), other.getConnectedDeviceSerial())
				&& Objects.equals(getConnectedGroupIndex(), other.getConnectedGroupIndex())
				&& Objects.equals(getConnectedGroupIfName(), other.getConnectedGroupIfName())
				&& Objects.equals(getConnectedIfIndex(), other.getConnectedIfIndex())
				&& Objects.equals(getConnectedIfName(), other.getConnectedIfName())
				);
	}

	@Override
	public int hashCode() {
		if (this.hashCode == 0) {
			int hash = 3;
			// The enum's name is hashed instead of the enum itself because Enum.hashCode is
			// identity-based and can differ between JVM runs, while the string hash does not. Each
			// field is folded in as 59 * hash + h, starting from 3, so field order affects the
			// result.
			hash = 59 * hash + Objects.hashCode(this.ifConnectionDataSource.name());
			hash = 59 * hash + Objects.hashCode(this.connectedDeviceName);
			hash = 59 * hash + Objects.hashCode(this.connectedDeviceSerial);
			hash = 59 * hash + Objects.hashCode(this.connectedGroupIfIndex);
			hash = 59 * hash + Objects.hashCode(this.connectedGroupIfName);
			hash = 59 * hash + Objects.hashCode(this.connectedIfIndex);
			hash = 59 * hash + Objects.hashCode(this.connectedIfName);
			this.hashCode = hash;
		}
		return this.hashCode;
	}

	@Override
	public String toString() {
		return "InterfaceInfoConnection ["
				+ "ifConnectionDataSource=" + ifConnectionDataSource
				+ ", connectedDeviceName=" + connectedDeviceName
				+ ", connectedDeviceSerial=" + connectedDeviceSerial
				+ ", connectedGroupIfIndex=" + connectedGroupIfIndex
				+ ", connectedGroupIfName=" + connectedGroupIfName
				+ ", connectedIfIndex=" + connectedIfIndex
				+ ", connectedIfName=" + connectedIfName
				+ "]";
	}
}
