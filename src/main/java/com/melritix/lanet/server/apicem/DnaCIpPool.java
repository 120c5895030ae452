/*
 * Holds a DNA Center IP pool's name, id and CIDR as strings, filled through setters during JSON
 * binding.
 */
package com.melritix.lanet.server.apicem;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Fields in the JSON that have no matching property are skipped instead of failing
 * deserialization.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DnaCIpPool {

	private String ipPoolName;

	private String id;

	private String ipPoolCidr;

	public String getIpPoolName() {
		return ipPoolName;
	}

	public void setIpPoolName(String ipPoolName) {
		this.ipPoolName = ipPoolName;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getIpPoolCidr() {
		return ipPoolCidr;
	}

	public void setIpPoolCidr(String ipPoolCidr) {
		this.ipPoolCidr = ipPoolCidr;
	}
}
