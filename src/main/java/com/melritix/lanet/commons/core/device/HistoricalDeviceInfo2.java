/*
 * Snapshot pairing a timestamp with a DeviceId, which combines serial and system name, and an IP
 * address; serial and name reads delegate to the DeviceId. equals compares all three fields, while
 * equalsIgnoreTimestamp leaves out the timestamp to match the same device at another time. The
 * hash code is computed on first use and cached in a volatile field.
 */
package com.melritix.lanet.commons.core.device;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.ip.port.IpAddress;
import com.melritix.lanet.commons.core.report.ReportingConstants;
import com.melritix.lanet.commons.domain.device.DeviceId;

import java.io.Serializable;
import java.util.Objects;

import net.jcip.annotations.Immutable;

@Immutable
public class HistoricalDeviceInfo2 implements Serializable {

	/**
	 * Shared sentinel built from ReportingConstants.ALL_DEVICES_SERIAL, with timestamp 0 and the
	 * label "All Devices".
	 */
	public static final HistoricalDeviceInfo2 ALL_DEVICE_INFO = new HistoricalDeviceInfo2(0L, ReportingConstants.ALL_DEVICES_SERIAL, "All Devices", new Ipv4Address(0));
	
	private final long timestamp;
	private final DeviceId deviceId;
	private final IpAddress deviceAddress;
	/**
	 * Zero means not yet computed. A real hash of 0 is recomputed on every call, with the same
	 * result each time.
	 */
	private volatile int hashCode = 0;
	
	public HistoricalDeviceInfo2(long timestamp, DeviceSerial deviceSerial, String deviceSystemName, IpAddress deviceAddress) {
		// null validation
		ValidationUtils.checkNull(deviceSerial);
		ValidationUtils.checkNull(deviceSystemName);
		ValidationUtils.checkNull(deviceAddress);
	
		// assign members
		this.timestamp = timestamp;
		// Serial and name are wrapped into one DeviceId, which equals and hashCode then compare as
		// a whole.
		this.deviceId = new DeviceId(deviceSerial, deviceSystemName);
		this.deviceAddress = deviceAddress;
	}

	public HistoricalDeviceInfo2(long timestamp, DeviceId deviceId, IpAddress deviceAddress) {
		// null validation
		ValidationUtils.checkNull(deviceId);
		ValidationUtils.checkNull(deviceAddress);
	
		// assign members
		this.timestamp = timestamp;
		this.deviceId = deviceId;
		this.deviceAddress = deviceAddress;
	}
	
	public long getTimestamp() {
		return timestamp;
	}

	public DeviceId getDeviceId() {
		return deviceId;
	}

	public DeviceSerial getDeviceSerial() {
		return deviceId.getDeviceSerial();
	}
	
	public String getDeviceSystemName() {
		return deviceId.getSystemName();
	}
	
	public String getDeviceHostName() {		
		return deviceId.getHostName();
	}
	
	public IpAddress getDeviceAddress() {
		return deviceAddress;
	}
	
  @Override
  public boolean equals(Object obj) {
  	if(this == obj) {
  		return true;
  	}
  	
  	if(obj == null || getClass() != obj.getClass()) {
  		return false;
  	}

  	HistoricalDeviceInfo2 other = (HistoricalDeviceInfo2) obj;

  	// The exact-class check means a subclass instance never equals this one. Both constructors
  	// reject null ids and addresses, so these calls cannot hit null.
  	return (getDeviceId().equals(other.getDeviceId()) && getDeviceAddress().equals(other.getDeviceAddress()) && getTimestamp() == other.getTimestamp());
  }

  public boolean equalsIgnoreTimestamp(Object obj) {
  	if(this == obj) {
  		return true;
  	}
  	
  	if(obj == null || getClass() != obj.getClass()) {
  		return false;
  	}

  	HistoricalDeviceInfo2 other = (HistoricalDeviceInfo2) obj;

  	// Two readings of one device at different times are equal here but usually hash differently,
  	// so this cannot replace equals for hash-based collections.
  	return (getDeviceId().equals(other.getDeviceId()) && getDeviceAddress().equals(other.getDeviceAddress()));
  }

  @Override
  public int hashCode() {

  	if (hashCode == 0) {
  		int hash = 7;
  		// Folds the 64-bit timestamp into 32 bits by XORing its halves. For example, timestamp 5
  		// gives 5, so hash becomes 43*7+5 = 306 before the id and address are mixed in.
  		hash = 43 * hash + (int) (timestamp ^ (timestamp >>> 32));
  		hash = 43 * hash + Objects.hashCode(this.deviceId);
  		hash = 43 * hash + Objects.hashCode(this.deviceAddress);
      // Threads racing here compute the same value from the final fields, so whichever write lands
      // last stores an identical result.
      hashCode = hash;
   }

  	return hashCode;
  }
	
  @Override
  public String toString() {
  	return this.getClass().getSimpleName() + "[" + "timestamp=" + getTimestamp() + ", deviceId=" + getDeviceId() + ", deviceAddress=" + getDeviceAddress() + "]";
  }
	
}
