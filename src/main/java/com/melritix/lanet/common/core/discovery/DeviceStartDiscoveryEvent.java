/*
 * Immutable, serializable event carrying the IP address of a device whose discovery is starting;
 * the constructor passes the address to ValidationUtils.checkNull before storing it.
 */
package com.melritix.lanet.common.core.discovery;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.ip.port.IpAddress;

import java.io.Serializable;

import net.jcip.annotations.Immutable;

@Immutable
public class DeviceStartDiscoveryEvent implements Serializable {

	/// PROPERTIES \\\

	private final IpAddress ipAddress;

	/// CONSTRUCTOR \\\

	public DeviceStartDiscoveryEvent(final IpAddress ipAddress) {
		ValidationUtils.checkNull(ipAddress);
		this.ipAddress = ipAddress;
	}

	/// GETTERS \\\

	public IpAddress getIpAddress() {
		return ipAddress;
	}


	/// TO STRING \\\

	@Override
	public String toString() {
		return "DeviceStartDiscoveryEvent [ipAddress=" + ipAddress + "]";
	}

}
