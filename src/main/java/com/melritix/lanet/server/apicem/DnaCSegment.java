package com.melritix.lanet.server.apicem;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A fabric segment (customer-facing-service Segment). Its name carries the VN name as its second
 * dash-separated token, and ipPoolId names the IP pool the segment uses.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DnaCSegment {

	private String name;

	private String ipPoolId;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getIpPoolId() {
		return ipPoolId;
	}

	public void setIpPoolId(String ipPoolId) {
		this.ipPoolId = ipPoolId;
	}
}
