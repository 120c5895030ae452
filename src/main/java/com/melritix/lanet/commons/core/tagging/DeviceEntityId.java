/*
 * Identifies a tagged device by its DeviceSerial. It sits at the top of the EntityId hierarchy
 * with no parent and inherits only site tags, and its equality, hashing and entity string all come
 * from the serial alone.
 */
package com.melritix.lanet.commons.core.tagging;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;

import net.jcip.annotations.Immutable;

@Immutable
public class DeviceEntityId implements EntityId {
	private final DeviceSerial deviceSerial;

	public DeviceEntityId( final DeviceSerial deviceSerial ) {
		ValidationUtils.checkNull( deviceSerial );
		this.deviceSerial = deviceSerial;
	}

	/**
	 * Returning null ends any walk up a getParent chain, so an InterfaceEntityId's parent is the
	 * last step of such a walk.
	 */
	@Override
	public EntityId getParent() {
		return null;
	}

	@Override
	// Only site tags are inherited
	public boolean shouldInherit( final EntityTag.EntityTagType type ) {
		switch ( type ) {
		case SITE:
			return true;
		default:
			return false;
		}
	}

	/**
	 * The entity string is the bare serial string, with nothing added to mark it as a device.
	 */
	@Override
	public String getEntityString() {
		return deviceSerial.getSerialString();
	}
	
	
	public DeviceSerial getDeviceSerial() {
		return deviceSerial;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ( ( deviceSerial == null ) ? 0 : deviceSerial.hashCode() );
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
		// Comparing getClass() rather than using instanceof means a subclass instance never equals
		// a DeviceEntityId with the same serial.
		if ( getClass() != obj.getClass() ) {
			return false;
		}
		final DeviceEntityId other = (DeviceEntityId) obj;
		if ( deviceSerial == null ) {
			if ( other.deviceSerial != null ) {
				return false;
			}
		} else if ( !deviceSerial.equals( other.deviceSerial ) ) {
			return false;
		}
		return true;
	}

	@Override
	public String toString() {
		return "DeviceEntityId [deviceSerial=" + deviceSerial + "]";
	}
	
}
