/*
 * Stores a device's bandwidth per interface name as a Pair of floats, in a mutable map.
 * putBandwidth and getBandwidth work on that map by name. equals and hashCode both cover the
 * serial and the whole map, so two instances match only when every interface entry matches.
 */
package com.melritix.lanet.commons.remote.dto;

import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class DeviceBandwidthDto implements Serializable{
	
	private DeviceSerial deviceSerial;
	private Map<String, Pair<Float, Float>> interfaceBandwidthMap;
	
	/**
	 * The serial is not checked here, yet equals and toString dereference it, so callers should
	 * pass a non-null serial.
	 */
	public DeviceBandwidthDto(DeviceSerial deviceSerial){
		interfaceBandwidthMap = new HashMap<String, Pair<Float, Float>>();
		this.deviceSerial = deviceSerial;
	}
	
	public DeviceSerial getDeviceSerial() {
		return deviceSerial;
	}

	public void setDeviceSerial(DeviceSerial deviceSerial) {
		this.deviceSerial = deviceSerial;
	}

	public Map<String, Pair<Float, Float>> getInterfaceBandwidthMap() {
		return interfaceBandwidthMap;
	}

	/**
	 * Stores the caller's map instance itself, so later putBandwidth calls write into that same
	 * map.
	 */
	public void setInterfaceBandwidthMap(Map<String, Pair<Float, Float>> interfaceBandwidthMap) {
		this.interfaceBandwidthMap = interfaceBandwidthMap;
	}
	
	/**
	 * A second call with the same interface name replaces the earlier pair.
	 */
	public void putBandwidth(final String interfaceName, final Pair<Float, Float> bandwidth){
		ValidationUtils.checkNull(interfaceName, "interfaceName is null");
		ValidationUtils.checkNull(bandwidth, "bandwidth is null");
		interfaceBandwidthMap.put(interfaceName, bandwidth);
	}
	
	public Pair<Float, Float> getBandwidth(final String interfaceName) {
		ValidationUtils.checkNull(interfaceName, "interfaceName is null");
		// Returns null when no entry exists for the name.
		return interfaceBandwidthMap.get(interfaceName);
	}

	@Override
	public boolean equals(Object obj) {
		if ( this == obj ){
			return true;
		}
		if ( obj == null || getClass() != obj.getClass() ){
			return false;
		}
		DeviceBandwidthDto other = (DeviceBandwidthDto) obj;
		return getDeviceSerial().equals(other.getDeviceSerial()) && getInterfaceBandwidthMap().equals(other.getInterfaceBandwidthMap());
	}

	@Override
	public int hashCode() {
		// Uses null-tolerant Objects.hashCode and mixes with 37, so equal serials and maps give
		// equal hashes, as equals requires.
		int hash = 7;
		hash = 37 * hash + Objects.hashCode(deviceSerial);
		hash = 37 * hash + Objects.hashCode(interfaceBandwidthMap);
		return hash;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[deviceSerial=" + getDeviceSerial().getSerialString() + ", interfaceBandwidthMap=" + getInterfaceBandwidthMap() + "]";		
	}

}
