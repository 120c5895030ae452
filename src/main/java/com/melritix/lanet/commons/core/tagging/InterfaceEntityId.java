/*
 * Identifies an interface by its device serial and interface name. Its parent is the
 * DeviceEntityId for the same serial, and it inherits only site tags. Equality and hashing use
 * both fields, so the same interface name on two devices gives two distinct ids.
 */
package com.melritix.lanet.commons.core.tagging;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;

import net.jcip.annotations.Immutable;

@Immutable
public class InterfaceEntityId implements EntityId {
	private final DeviceSerial deviceSerial;

	private final String interfaceName;

	public InterfaceEntityId( final DeviceSerial deviceSerial, final String interfaceName ) {
		ValidationUtils.checkNull( deviceSerial );
		ValidationUtils.checkNull( interfaceName );
		this.deviceSerial = deviceSerial;
		this.interfaceName = interfaceName;
	}

	public DeviceSerial getDeviceSerial() {
		return deviceSerial;
	}

	public String getDeviceSerialString() {
		return deviceSerial.getSerialString();
	}

	public String getInterfaceName() {
		return interfaceName;
	}

	/**
	 * The two parts are joined with no separator, so serial "ABC" and interface "eth0" give
	 * "ABCeth0".
	 */
	@Override
	public String getEntityString() {
		return deviceSerial.getSerialString() + interfaceName;
	}

	/**
	 * A new DeviceEntityId is built on each call. It equals any other built from the same serial,
	 * so the result works as a map or set key.
	 */
	@Override
	public EntityId getParent() {
		return new DeviceEntityId( deviceSerial );
	}

	/**
	 * Only SITE returns true, as in DeviceEntityId; every other type, including SERVICE_PROVIDER
	 * and the capacity types, returns false.
	 */
	@Override
	public boolean shouldInherit( EntityTag.EntityTagType type ) {
		switch ( type ) {
		case SITE:
			return true;
		default:
			return false;
		}
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ( ( deviceSerial == null ) ? 0 : deviceSerial.hashCode() );
		result = prime * result + ( ( interfaceName == null ) ? 0 : interfaceName.hashCode() );
		return result;
	}

	@Override
	public boolean equals(
			final Object obj ) {
		if ( this == obj ) {
			return true;
		}
		if ( obj == null ) {
			return false;
		}
		// Comparing getClass() means a subclass instance never equals an InterfaceEntityId with
		// the same fields.
		if ( getClass() != obj.getClass() ) {
			return false;
		}
		final InterfaceEntityId other = (InterfaceEntityId) obj;
		if ( deviceSerial == null ) {
			if ( other.deviceSerial != null ) {
				return false;
			}
		} else if ( !deviceSerial.equals( other.deviceSerial ) ) {
			return false;
		}
		// Interface names are compared with String.equals, so "Eth0" and "eth0" on one device are
		// different ids.
		if ( interfaceName == null ) {
			if ( other.interfaceName != null ) {
				return false;
			}
		} else if ( !interfaceName.equals( other.interfaceName ) ) {
			return false;
		}
		return true;
	}

	@Override
	public String toString() {
		return "InterfaceEntityId [deviceSerial=" + deviceSerial + ", interfaceName=" + interfaceName + "]";
	}
}
