/*
 * Converts a PortRange to and from an element with two integer attributes, from and to. Both are
 * read without a fallback and both are always written.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.persistence.formats;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.xml.serial.XmlFormat;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.PortRange;

import java.util.Set;

import javax.xml.stream.XMLStreamException;

import net.jcip.annotations.Immutable;

/**
 * Format for {@link PortRange} entity.
 */
@Immutable
public final class PortRangeFormat extends XmlFormat<PortRange> {

	private static final Set<String> SUPPORTED_ATTRIBUTES = CollectionUtils.toImmutableSet(
		"from",
		"to"
	);

	public PortRangeFormat() {
		super(PortRange.class);
	}

	@Override
	public PortRange newInstance(InputElement in) throws XMLStreamException {
		in.restrictAttributes(SUPPORTED_ATTRIBUTES);

		// Both values are unboxed into int, so a null result from either read would throw
		// NullPointerException before the PortRange is built.
		int from = in.getAttribute(Integer.class, "from");
		int to = in.getAttribute(Integer.class, "to");

		return new PortRange(from, to);
	}

	@Override
	public void write(OutputElement out, PortRange range) throws XMLStreamException {
		out.setAttribute(Integer.class, "from", range.getFrom());
		out.setAttribute(Integer.class, "to", range.getTo());
	}

}
