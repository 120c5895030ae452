/*
 * Immutable, serializable snapshot of one device's LAN interfaces, mapping each interface name to
 * its BandwidthAndDropsDto. Both fields are required and are compared by value in equals and
 * hashCode.
 */
package com.melritix.lanet.commons.remote.dto;

import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;

import java.io.Serializable;
import java.util.Objects;

import net.jcip.annotations.Immutable;

@Immutable
public final class DeviceLanBandwidthDto implements Serializable{
	

	private final DeviceSerial deviceSerial;
	private final ImmutableMap<String, BandwidthAndDropsDto> ifNameBandwidthMap;

	/**
	 * The map is stored as given, with no copy. Immutability rests on the ImmutableMap type.
	 */
	public DeviceLanBandwidthDto(final DeviceSerial deviceSerial, ImmutableMap<String, BandwidthAndDropsDto> ifNameBandwidthMap) {
		ValidationUtils.checkNull(deviceSerial);
		ValidationUtils.checkNull(ifNameBandwidthMap);
		this.deviceSerial = deviceSerial;
		this.ifNameBandwidthMap = ifNameBandwidthMap;
	}

	public DeviceSerial getDeviceSerial() {
		return deviceSerial;
	}

	public ImmutableMap<String, BandwidthAndDropsDto> getIfNameBandwidthMap() {
		return ifNameBandwidthMap;
	}

	@Override
	public boolean equals(Object obj) {
		if ( this == obj ){
			return true;
		}
		if ( obj == null || getClass() != obj.getClass() ){
			return false;
		}
		DeviceLanBandwidthDto other = (DeviceLanBandwidthDto) obj;
		// Fields are used directly, with no null check, because the constructor rejected null for
		// both.
		return deviceSerial.equals(other.deviceSerial) && ifNameBandwidthMap.equals(other.ifNameBandwidthMap);
	}

	@Override
	public int hashCode() {
		// Same 7/37 scheme as DeviceBandwidthDto, over exactly the two fields equals compares.
		int hash = 7;
		hash = 37 * hash + Objects.hashCode(deviceSerial);
		hash = 37 * hash + Objects.hashCode(ifNameBandwidthMap);
		return hash;
	}

	@Override
	public String toString() {
		// Prints the serial through getSerialString, not DeviceSerial.toString.
		return getClass().getSimpleName() + "[deviceSerial=" + deviceSerial.getSerialString() + ", ifNameBandwidthMap=" + ifNameBandwidthMap + "]";		
	}

}
