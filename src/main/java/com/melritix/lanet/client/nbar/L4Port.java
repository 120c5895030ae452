package com.melritix.lanet.client.nbar;

/**
 * One port range of an NBAR protocol: the layer 4 protocol and the ports from and to, both
 * included.
 */
public class L4Port {

	private final L4Protocol protocol;
	private final int portFrom;
	private final int portTo;

	public L4Port(L4Protocol protocol, int portFrom, int portTo) {
		this.protocol = protocol;
		this.portFrom = portFrom;
		this.portTo = portTo;
	}

	public L4Protocol getProtocol() {
		return protocol;
	}

	public int getPortFrom() {
		return portFrom;
	}

	public int getPortTo() {
		return portTo;
	}

	@Override
	public String toString() {
		return protocol + " " + portFrom + "-" + portTo;
	}
}
