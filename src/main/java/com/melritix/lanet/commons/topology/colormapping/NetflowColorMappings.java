/*
 * Keeps one mapping set per color mapping type and picks a color for a flow. The constructor
 * rejects any null set, so every lookup has a target. getColorForEntry reads only the fields of
 * NFColorMappingMatchValues that the chosen type needs and wraps them into the key that set
 * expects: a DSCP, a ProtocolAndPort, a source/destination ImmutablePair, a byte count, a bit rate
 * or a Performance. It then hands that key to the set's getColorForEntry. The sets are final, and
 * the getters return them.
 */
package com.melritix.lanet.commons.topology.colormapping;

import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.lanet.commons.core.ip.port.IpAddress;

import java.awt.Color;
import java.io.Serializable;

/**
 * Contains a color mapping and a color for all remaining items -- that is, entries that do not match any of the
 * color mappings.
 */
public class NetflowColorMappings implements Serializable {
	private final DscpColorMappings dscpColorMappings;
	private final PortColorMappings portColorMappings;
	private final IpAddressColorMappings ipAddressColorMappings;
	private final ByteCountColorMappings byteCountColorMappings;
	private final RateColorMappings rateColorMappings;
	private final PerformanceColorMappings performanceColorMappings;
	
	/**
	 * Constructor.
	 * @param dscpColorMappings
	 * @param portColorMappings
	 * @param ipAddressColorMappings
	 * @param byteCountColorMappings
	 * @param rateColorMappings
	 * @param performanceColorMappings
	 */
	public NetflowColorMappings(DscpColorMappings dscpColorMappings, PortColorMappings portColorMappings, IpAddressColorMappings ipAddressColorMappings,
						ByteCountColorMappings byteCountColorMappings, RateColorMappings rateColorMappings, PerformanceColorMappings performanceColorMappings) {
		// All six checks run before any field is assigned. The exception message names the first
		// null argument in parameter order.
		if (dscpColorMappings == null) {
			throw new IllegalArgumentException("dscpColorMappings is null");
		}
		if (portColorMappings == null) {
			throw new IllegalArgumentException("portColorMappings is null");
		}
		if (ipAddressColorMappings == null) {
			throw new IllegalArgumentException("ipAddressColorMappings is null");
		}
		if (byteCountColorMappings == null) {
			throw new IllegalArgumentException("byteCountColorMappings is null");
		}
		if (rateColorMappings == null) {
			throw new IllegalArgumentException("rateColorMappings is null");
		}
		if (performanceColorMappings == null) {
			throw new IllegalArgumentException("performanceColorMappings is null");
		}
		this.dscpColorMappings = dscpColorMappings;
		this.portColorMappings = portColorMappings;
		this.ipAddressColorMappings = ipAddressColorMappings;
		this.byteCountColorMappings = byteCountColorMappings;
		this.rateColorMappings = rateColorMappings;
		this.performanceColorMappings = performanceColorMappings;
	}
	
	/**
	 * Returns the color of the given values under the mappings of the given type.
	 * @param colorMappingType
	 * @param nfColorMappingMatchValues
	 * @return
	 */
	public Color getColorForEntry(ColorMappingType colorMappingType, NFColorMappingMatchValues nfColorMappingMatchValues) {
		Color color;
		// A null colorMappingType throws NullPointerException here, because Java switches on an
		// enum by calling its ordinal.
		switch (colorMappingType) {
			case DSCP: {
				color = dscpColorMappings.getColorForEntry(nfColorMappingMatchValues.getDscp());
				break;
			}
			case PORT: {
				// Both ports go into the key; PortColorMapping uses its direction to decide
				// whether to test the source port, the destination port or either.
				color = portColorMappings.getColorForEntry(new ProtocolAndPort(nfColorMappingMatchValues.getIpProtocol(), 
								nfColorMappingMatchValues.getSrcPort(), nfColorMappingMatchValues.getDstPort()));
				break;
			}
			case IP_ADDRESS: {
				// The pair is built with source first and destination second, as a new object on
				// each call.
				color = ipAddressColorMappings.getColorForEntry(new ImmutablePair<IpAddress, IpAddress>(nfColorMappingMatchValues.getSrcIpAddress(),
								nfColorMappingMatchValues.getDstIpAddress()));
				break;
			}
			case BYTE_COUNT: {
				color = byteCountColorMappings.getColorForEntry(nfColorMappingMatchValues.getBytes());
				break;
			}
			case RATE: {
				// The float rate is passed unchanged. RateColorMapping truncates it to an int, so
				// 99.9 matches a range that contains 99.
				color = rateColorMappings.getColorForEntry(nfColorMappingMatchValues.getBitRate());
				break;
			}
			case PERFORMANCE: {
				// Copies loss, jitter and delay into a new Performance. Each
				// PerformanceColorMapping tests only the field of its own type, e.g. a jitter
				// mapping with value 30 matches jitter 30.0 or more.
				color = performanceColorMappings.getColorForEntry(new Performance(nfColorMappingMatchValues.getPktLoss(), nfColorMappingMatchValues.getJitter(),
								nfColorMappingMatchValues.getDelay()));
				break;
			}
			default: {
				// Reached for any ColorMappingType constant without a case above, so a new
				// constant needs its own case here.
				throw new IllegalArgumentException("cannot determine color for unsupported color mapping type");
			}
		}
		return color;
	}
	
	/**
	 * @return the dscpColorMappings
	 */
	public DscpColorMappings getDscpColorMappings() {
		// This getter and those below return the instances passed to the constructor, not copies.
		return dscpColorMappings;
	}
	
	/**
	 * @return the portColorMappings
	 */
	public PortColorMappings getPortColorMappings() {
		return portColorMappings;
	}
	
	/**
	 * @return the ipAddressColorMappings
	 */
	public IpAddressColorMappings getIpAddressColorMappings() {
		return ipAddressColorMappings;
	}
	
	/**
	 * @return the byteCountColorMappings
	 */
	public ByteCountColorMappings getByteCountColorMappings() {
		return byteCountColorMappings;
	}
	
	/**
	 * @return the rateColorMappings
	 */
	public RateColorMappings getRateColorMappings() {
		return rateColorMappings;
	}

	/**
	 * @return the performanceColorMappings
	 */
	public PerformanceColorMappings getPerformanceColorMappings() {
		return performanceColorMappings;
	}

}
