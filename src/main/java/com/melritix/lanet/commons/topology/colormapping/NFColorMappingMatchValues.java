/*
 * Holds the attributes of one flow that color mappings are matched against: source and destination
 * address, protocol and ports, DSCP, byte count, bit rate, packet loss, jitter and delay. The
 * values come either from a mapper that pulls each one out of a value object of type T, or
 * straight from arguments. All fields are final and are only read through getters, as when
 * NetflowColorMappings builds a lookup key from them.
 */
package com.melritix.lanet.commons.topology.colormapping;

import com.melritix.lanet.commons.core.ip.port.Dscp;
import com.melritix.lanet.commons.core.ip.port.IpAddress;
import com.melritix.lanet.commons.core.netflow.data.NFColorMappingMatchValuesMapper;
import com.melritix.lanet.commons.domain.ip.IpProtocol;

import java.io.Serializable;

public class NFColorMappingMatchValues<T> implements Serializable{
	private final IpAddress srcIpAddress;
	private final IpAddress dstIpAddress;
	private final IpProtocol ipProtocol;
	private final int srcPort;
	private final int dstPort;
	private final Dscp dscp;
	private final long bytes;
	private final float bitRate;
	private final long pktLoss;
	private final double jitter;
	private final long delay;

	/**
	 * Calls each mapper getter once on valueObject, in field order. Only the returned values are
	 * kept, not valueObject or the mapper, so T plays no part after construction.
	 */
	public NFColorMappingMatchValues(T valueObject, NFColorMappingMatchValuesMapper<T> mapper) {

		srcIpAddress = mapper.getSourceIp(valueObject);
		dstIpAddress = mapper.getDestinationIp(valueObject);

		ipProtocol = mapper.getIpProtocol(valueObject);
		srcPort = mapper.getSourcePort(valueObject);
		dstPort = mapper.getDestinationPort(valueObject);

		dscp = mapper.getDscp(valueObject);

		bytes = mapper.getBytes(valueObject);
		bitRate = mapper.getBitRate(valueObject);
		pktLoss = mapper.getPktLoss(valueObject);
		jitter = mapper.getJitter(valueObject);
		delay = mapper.getDelay(valueObject);
	}
	
	/**
	 * Stores every argument as given, with no null or range checks.
	 */
	public NFColorMappingMatchValues(IpAddress srcIpAddress, IpAddress dstIpAddress, IpProtocol ipProtocol,
			int srcPort, int dstPort, Dscp dscp, long bytes, float bitRate,
			long pktLoss, double jitter, long delay) {
		this.srcIpAddress = srcIpAddress;
		this.dstIpAddress = dstIpAddress;
		this.ipProtocol = ipProtocol;
		this.srcPort = srcPort;
		this.dstPort = dstPort;
		this.dscp = dscp;
		this.bytes = bytes;
		this.bitRate = bitRate;
		this.pktLoss = pktLoss;
		this.jitter = jitter;
		this.delay = delay;
	}

	public IpAddress getSrcIpAddress() {
		return srcIpAddress;
	}
	
	public IpAddress getDstIpAddress() {
		return dstIpAddress;
	}
	
	public IpProtocol getIpProtocol() {
		return ipProtocol;
	}
	
	public int getSrcPort() {
		return srcPort;
	}
	
	public int getDstPort() {
		return dstPort;
	}
	
	public Dscp getDscp() {
		return dscp;
	}
	
	public long getBytes() {
		return bytes;
	}
	
	public float getBitRate() {
		return bitRate;
	}
	
	public long getPktLoss() {
		return pktLoss;
	}
	
	public double getJitter() {
		return jitter;
	}
	
	public long getDelay() {
		return delay;
	}

}
