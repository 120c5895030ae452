package com.melritix.lanet.client.ui.ipsla.device;

import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpSla;

/**
 * Contains values that are displayed on the basic IP SLA Legend display.
 */
public class BasicIpslaLegend extends IpslaLegend {


	/** latency Value for the legend. */
	private Number latency;


	/**
	 * The latency starts as null until setLatency is called.
	 */
	public BasicIpslaLegend(IpSla.Type type, String name, String tag) {
		super(type, name, tag);
	}

	public Number getLatency() {
		return latency;
	}

	public void setLatency(Number latency) {
		this.latency = latency;
	}
}
