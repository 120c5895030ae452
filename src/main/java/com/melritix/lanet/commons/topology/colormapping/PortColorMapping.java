package com.melritix.lanet.commons.topology.colormapping;

import com.melritix.lanet.commons.domain.ip.IpProtocol;
import com.melritix.lanet.commons.domain.ip.StandardIpProtocol;

import java.awt.Color;
import java.io.Serializable;
import java.util.Iterator;
import java.util.List;

/**
 * Encapsulates a port color mapping.
 */
public class PortColorMapping extends AbstractColorMapping<List<PortColorValue>, ProtocolAndPort> implements Serializable {
	/**
	 * Used only when the protocol is TCP or UDP.
	 */
	private AttributeDirection direction;
	private StandardIpProtocol protocol;

	/**
	 * Constructor.
	 * @param portValues
	 * @param direction
	 * @param protocol
	 * @param color
	 */
	public PortColorMapping(List<PortColorValue> portValues, AttributeDirection direction, StandardIpProtocol protocol, Color color) {
		super(ColorMappingType.PORT, portValues, color);

		this.direction = direction;
		this.protocol = protocol;
	}

	/**
	 * Returns a space-delimited string of the display strings of the values in
	 * portValues, or an empty string if portValues is null.
	 */
	@Override
	public String getDisplayString() {
		// A null list and an empty list both give "".
		List<PortColorValue> portValues = getValue();
		if (portValues == null) return "";
		StringBuffer buf = new StringBuffer();
		for (Iterator<PortColorValue> it = portValues.iterator(); it.hasNext(); ) {
			PortColorValue portColorValue = it.next();
			buf.append(portColorValue.getDisplayString());
			buf.append(" ");
		}
		
		// trim removes the trailing separator, giving for example "http 8000-8080".
		return buf.toString().trim();
	}

	/**
	 * If the protocol in the protocolAndPort is TCP or UDP, the method returns true if one of the ports in protocol and port matches direction
	 * with one of the ports in portValues; otherwise, it returns false.
	 * For all other protocol type values, the direction and portValues values are ignored and true is returned.
	 */
	@Override
	public boolean matches(ProtocolAndPort pap) {
		// A null entry throws, while a null or non-standard protocol just fails to match.
		if (pap == null) {
			throw new IllegalArgumentException("ProtocolAndPort is null");
		}
		
		List<PortColorValue> portValues = getValue();
		IpProtocol l4Protocol = pap.getL4Protocol();
		if (l4Protocol == null) return false;
		
		int srcPort = pap.getSrcPort();
		int dstPort = pap.getDstPort();
		
		StandardIpProtocol standardProtocol = l4Protocol.getStandardIpProtocol();
		// A protocol with no standard equivalent never matches.
		if (standardProtocol == null) return false;
		
		// if the entry's protocol does not match the color mapping protocol, there is no match
		if (protocol == standardProtocol) {
		
			// for non-TCP/UDP, no port matching is necessary
			if (standardProtocol != StandardIpProtocol.TCP && standardProtocol != StandardIpProtocol.UDP){
				return true;
			}
			
			// if there are no port values, there is no match
			if (portValues == null) return false;
			
			// for TCP/UDP, check for a port match
			for (int i = 0; i < portValues.size(); i++) {
				// The first matching value returns true; list order does not change the result.
				PortColorValue portColorValue = portValues.get(i);
				
				// Direction is read only inside the loop, so an empty list returns false even when
				// direction is null. A null direction with values present throws
				// NullPointerException.
				switch (direction) {
					case SOURCE: {
						if (portColorValue.matches(srcPort)) return true;
						break;
					}
					case DESTINATION: {
						if (portColorValue.matches(dstPort)) return true;
						break;
					}
					case BOTH: {						
						// For example, value 80 matches a flow from port 80 to port 51000.
						if (portColorValue.matches(srcPort) || portColorValue.matches(dstPort)) return true;
						break;
					}
					default: {
						throw new IllegalArgumentException("cannot match on unsupported attribute direction");
					}
				}
			}
		}
		
		return false;
	}

	@Override
	public boolean hasValue() {
		// The base class check runs first; if it fails, protocol and ports are not looked at.
		if (!super.hasValue()) return false;
		
		List<PortColorValue> portValues = getValue();
		
		// Only TCP and UDP need port values. An empty list passes this check, but matches never
		// returns true for it.
		if (protocol == StandardIpProtocol.TCP || protocol == StandardIpProtocol.UDP) {
			return portValues != null;
		} else return true;
	}
	
	/**
	 * @return the direction
	 */
	public AttributeDirection getDirection() {
		return direction;
	}
	
	/**
	 * @return the protocol
	 */
	public StandardIpProtocol getProtocol() {
		return protocol;
	}

}
