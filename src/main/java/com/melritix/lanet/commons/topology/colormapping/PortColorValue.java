package com.melritix.lanet.commons.topology.colormapping;

import com.melritix.commons.collection.IntRangeSet;
import com.melritix.commons.collection.tuple.ImmutablePair;

import java.io.Serializable;
import java.util.Iterator;

/**
 * Encapsulates either a protocol name or a port number or range of port numbers.
 */
public class PortColorValue implements Serializable {
	/**
	 * Both constructors set this to a non-null set, which matches relies on.
	 */
	private IntRangeSet portValues;
	/**
	 * When null, the display falls back to the port numbers.
	 */
	private String protocolName;
	
	/**
	 * Constructor that may be used to create either a protocol name or a single port value.
	 * @param protocolName
	 * @param port
	 */
	public PortColorValue(String protocolName, Integer port) {
		// protocolName may be null, but port may not.
		if (port == null) {
			throw new IllegalArgumentException("port is null");
		}
		
		// initialize the protocol name and port range -- a port value represents a range of one
		this.protocolName = protocolName;
		this.portValues = new IntRangeSet();
		// A single port is stored as a range of one; for example, 80 becomes 80-80.
		this.portValues.add(port);
	}
	
	/**
	 * Constructor that may be used to create a port value range.
	 * @param portValues
	 */
	public PortColorValue(IntRangeSet portValues) {
		if (portValues == null) {
			throw new IllegalArgumentException("portValues is null");
		}
		
		// initialize the protocol name and port range
		this.protocolName = null;
		// The given set is stored without copying, so later changes to it by the caller change
		// matching.
		this.portValues = portValues;
	}
	
	/**
	 * Returns the protocol name if it is defined; otherwise, the port/port range
	 * will be displayed.
	 * @return
	 */
	public String getDisplayString() {
		if (protocolName == null) {
			return getPortDisplayString();
		} else {
			return protocolName;
		}
	}

	/**
	 * Returns a space-delimited string of the port values in portValues, with non-range
	 * values listed as one number and range values listed as "low-high".
	 * @return
	 */
	public String getPortDisplayString() {
		if (portValues == null) return "";
		Iterator<ImmutablePair<Integer,Integer>>rangeIterator = portValues.rangeIterator();
		StringBuffer buf = new StringBuffer();
		while (rangeIterator.hasNext()) {
			ImmutablePair<Integer,Integer> range = rangeIterator.next();
			Integer rangeFr = range.getFirst();
			Integer rangeTo = range.getSecond();
			buf.append(rangeFr);
			// equals is used, not ==, because Integer identity differs outside the small-value
			// cache; with == a range like 8080-8080 could print as "8080-8080".
			if (!rangeFr.equals(rangeTo)) {
				buf.append("-");
				buf.append(rangeTo);
			}
			buf.append(" ");
		}
		
		// For example, {80} and {8000..8080} give "80 8000-8080".
		return buf.toString().trim();
	}

	/**
	 * Returns true if the port value matches one of the port values in portValues.
	 * @param port
	 * @return
	 */
	public boolean matches(Integer port) {
		if (port == null) {
			throw new IllegalArgumentException("port is null");
		}
		// A single port is tested as a range of one.
		return (portValues.containsRange(port, port));
	}

	/**
	 * @return the protocolName
	 */
	public String getProtocolName() {
		return protocolName;
	}
	
	/**
	 * @return the portValues
	 */
	public IntRangeSet getPortValues() {
		return portValues;
	}
	
}
