/*
 * Serializable event naming the IP address whose discovery is starting. The constructor passes the
 * address through ValidationUtils.checkNull, and toString prints it.
 */
package com.melritix.lanet.commons.core.discovery;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.ip.port.IpAddress;

import java.io.Serializable;

import net.jcip.annotations.Immutable;

@Immutable
public class DeviceStartDiscoveryEvent implements Serializable {

	private final IpAddress ipAddress;

	public DeviceStartDiscoveryEvent(IpAddress ipAddress) {
		ValidationUtils.checkNull(ipAddress);
		this.ipAddress = ipAddress;
	}

	public IpAddress getIpAddress() {
		return ipAddress;
	}

	@Override
	public String toString() {
		return "DeviceStartDiscoveryEvent [ipAddress=" + ipAddress + "]";
	}

}
