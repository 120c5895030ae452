/*
 * Immutable key holding a flow's layer-4 protocol with its source and destination ports, built for
 * each lookup and read by PortColorMapping.matches.
 */
package com.melritix.lanet.commons.topology.colormapping;

import com.melritix.lanet.commons.domain.ip.IpProtocol;

import java.io.Serializable;

/**
 * Encapsulates a layer 4 protocol with source and destination ports.
 */
public class ProtocolAndPort  implements Serializable{
	private final IpProtocol l4Protocol;
	private final int srcPort;
	private final int dstPort;
	
	/**
	 * l4Protocol may be null; PortColorMapping.matches then returns false instead of throwing.
	 */
	public ProtocolAndPort(IpProtocol l4Protocol, int srcPort, int dstPort) {
		this.l4Protocol = l4Protocol;
		this.srcPort = srcPort;
		this.dstPort = dstPort;
	}

	public IpProtocol getL4Protocol() {
		return l4Protocol;
	}

	public int getSrcPort() {
		return srcPort;
	}

	public int getDstPort() {
		return dstPort;
	}
	
}
