/*
 * Mutable holder for a server's host name, port and set of host IP addresses. It also records
 * which ClientConfigurationSource supplied the host name and which supplied the port. Each of
 * these values is set together with its source.
 */
package com.melritix.lanet.client.main;

import com.melritix.lanet.client.ui.ClientConfigurationSource;

import java.util.HashSet;
import java.util.Set;

public class ServerConfigParams {
	
	private Set<String> hostIpAddressesSet;
	private String hostName;
	/**
	 * Stays 0 until setHostPort is called. Both source fields stay null until their setters run.
	 */
	private int hostPort;
	private ClientConfigurationSource hostSource;
	private ClientConfigurationSource portSource;
	
	
	public ServerConfigParams() {
		hostIpAddressesSet = new HashSet<String>();
		this.hostName = "";
	}
	
	public String getHostName() {
		return hostName;
	}
	public void setHostName(String hostName, ClientConfigurationSource hostSource) {
		this.hostName = hostName;
		this.hostSource = hostSource;
	}
	
	public int getHostPort() {
		return hostPort;
	}
	public void setHostPort(int hostPort, ClientConfigurationSource portSource) {
		this.hostPort = hostPort;
		this.portSource = portSource;
	}
	
	public void addToIpAddressesSet(String ipAddress) {
		// Empty strings are skipped. A null argument throws NullPointerException here.
		if (!ipAddress.isEmpty()) {
			this.hostIpAddressesSet.add(ipAddress);
		}		
	}
	
	public void setHostIpAddressesSet(Set<String> ipAddressesSet) {
		// Stores the given set itself, not a copy. Later changes by the caller show through, and
		// addToIpAddressesSet then adds into the caller's set.
		this.hostIpAddressesSet = ipAddressesSet;
	}
	
	public Set<String> getHostIpAddresses() {
		// Returns the live set, not a copy.
		return hostIpAddressesSet;
	}
	
	public ClientConfigurationSource getHostSource() {
		return hostSource;
	}
	
	public ClientConfigurationSource getPortSource() {
		return portSource;
	}
		
	
}
