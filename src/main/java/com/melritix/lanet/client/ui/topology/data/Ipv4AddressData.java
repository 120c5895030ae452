/*
 * Gives the blacklist flag and resolved name for an IPv4 address.
 */
package com.melritix.lanet.client.ui.topology.data;

public interface Ipv4AddressData {

	boolean isBlacklisted();

	String getResolvedName();
}
