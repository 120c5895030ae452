/*
 * Adds a single no-argument fireState operation to IP address properties.
 */
package com.melritix.lanet.commons.core.services;

import com.melritix.lanet.commons.core.ip.properties.IpAddressProperties;

public interface ReplicateIpAddressProperties extends IpAddressProperties {
	void fireState();
}
