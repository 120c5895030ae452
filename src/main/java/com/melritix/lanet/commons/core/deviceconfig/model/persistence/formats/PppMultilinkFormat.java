/*
 * Converts a PppMultilink to and from an element with an optional fragment-delay integer attribute
 * and a required interleave boolean.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.persistence.formats;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.xml.serial.XmlFormat;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.PppMultilink;

import java.util.Set;

import javax.xml.stream.XMLStreamException;

import net.jcip.annotations.Immutable;

/**
 * Format for {@link PppMultilink} entity.
 */
@Immutable
public final class PppMultilinkFormat extends XmlFormat<PppMultilink> {

	private static final Set<String> SUPPORTED_ATTRIBUTES = CollectionUtils.toImmutableSet(
		"fragment-delay",
		"interleave"
	);

	public PppMultilinkFormat() {
		super(PppMultilink.class);
	}

	@Override
	public PppMultilink newInstance(InputElement in) throws XMLStreamException {
		in.restrictAttributes(SUPPORTED_ATTRIBUTES);

		// The null fallback keeps fragment-delay optional. write omits the attribute when the
		// getter returns null, so an absent value round-trips as null.
		Integer fragmentDelay = in.getAttribute(Integer.class, "fragment-delay", null);
		// Read with no fallback and unboxed into boolean, so a null result would throw
		// NullPointerException. write always emits this attribute.
		boolean interleave = in.getAttribute(Boolean.class, "interleave");

		return new PppMultilink(fragmentDelay, interleave);
	}

	@Override
	public void write(OutputElement out, PppMultilink pppMultilink) throws XMLStreamException {
		if (pppMultilink.getFragmentDelay() != null) {
			out.setAttribute(Integer.class, "fragment-delay", pppMultilink.getFragmentDelay());
		}
		out.setAttribute(Boolean.class, "interleave", pppMultilink.isInterleave());
	}

}
