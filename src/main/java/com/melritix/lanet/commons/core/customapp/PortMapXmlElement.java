/*
 * JAXB mapping of a port map that keeps protocols and port ranges as strings. It reads both an
 * older single l4protocol element and a newer wrapped l4Protocols list, and getL4Protocols merges
 * them so callers see one set. Equality and hashing go through that merged view, so an old-style
 * element with l4protocol "TCP" equals a new-style one with l4Protocols {"TCP"} and the same
 * ranges.
 */
package com.melritix.lanet.commons.core.customapp;

import com.melritix.commons.util.ValidationUtils;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlType;

/**
 * JAXB element for a port map of a custom application.
 */
@XmlType(propOrder = {"l4protocol", "l4Protocols", "portRanges"})
@XmlAccessorType(XmlAccessType.FIELD)
public class PortMapXmlElement {

	/**
	 * Single protocol of older documents; used when no l4Protocols are present.
	 */
	@XmlElement(name = "l4protocol")
	private String l4protocol;
	// Newer form; whenever it is non-null it takes precedence over l4protocol.
	@XmlElementWrapper(name = "l4Protocols")
	@XmlElement(name = "l4Protocol")
	private Set<String> l4Protocols;
	// Port ranges kept as unparsed strings under a portRanges wrapper.
	@XmlElementWrapper(name = "portRanges")
	@XmlElement(name = "portRange")
	private List<String> portRanges;

	// Used by JAXB; all fields start null.
	public PortMapXmlElement() {
	}

	// Fills only the newer protocol field; l4protocol stays null. portRanges may be null.
	public PortMapXmlElement(Set<String> l4Protocols, List<String> portRanges) {
		ValidationUtils.checkNull(l4Protocols);

		this.l4Protocols = l4Protocols;
		this.portRanges = portRanges;
	}

	public List<String> getPortRanges() {
		return portRanges;
	}

	public void setPortRanges(List<String> portRanges) {
		this.portRanges = portRanges;
	}

	public Set<String> getL4Protocols() {
		// Prefers the list, then wraps the single legacy value in a one-element set, and returns
		// null when neither was read.
		return l4Protocols != null
				   ? l4Protocols
				   : l4protocol != null
						 ? Collections.singleton(l4protocol)
						 : null;
	}

	// Does not clear l4protocol; a null here makes the getter fall back to the legacy value again.
	public void setL4Protocols(Set<String> l4Protocols) {
		this.l4Protocols = l4Protocols;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		PortMapXmlElement that = (PortMapXmlElement)o;
		// Compares the merged protocol view rather than the raw fields, so the legacy and newer
		// forms compare alike.
		return Objects.equals(getL4Protocols(), that.getL4Protocols()) &&
				   Objects.equals(portRanges, that.portRanges);
	}

	@Override
	public int hashCode() {
		return Objects.hash(getL4Protocols(), portRanges);
	}
}
