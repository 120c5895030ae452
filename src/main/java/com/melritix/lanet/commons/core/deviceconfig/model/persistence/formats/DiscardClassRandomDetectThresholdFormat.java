/*
 * Maps a DiscardClassRandomDetectThreshold to and from an XML element of four integer attributes.
 * The minimum threshold, maximum threshold and discard class are required. "mark-prob-denom" is
 * optional: it is read with a null default and written only when the entity holds a non-null
 * value, so its absence round-trips as null.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.persistence.formats;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.xml.serial.XmlFormat;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.DiscardClassRandomDetectThreshold;

import java.util.Set;

import javax.xml.stream.XMLStreamException;

import net.jcip.annotations.Immutable;

@Immutable
public final class DiscardClassRandomDetectThresholdFormat extends XmlFormat<DiscardClassRandomDetectThreshold> {
    private final static Set<String> SUPPORTED_ATTRIBUTES = CollectionUtils.toImmutableSet(new String[] { "min-threshold", "max-threshold", "mark-prob-denom", "discard-class" });

    public DiscardClassRandomDetectThresholdFormat() {
        super(DiscardClassRandomDetectThreshold.class);
    }

    @Override
    public DiscardClassRandomDetectThreshold newInstance(final InputElement in) throws XMLStreamException {
        in.restrictAttributes(SUPPORTED_ATTRIBUTES);
        // The three required values are unboxed to int, so a null from getAttribute would throw
        // NullPointerException; markProbDenom stays an Integer so it can be null.
        int minThreshold = in.getAttribute(Integer.class, "min-threshold");
        int maxThreshold = in.getAttribute(Integer.class, "max-threshold");
        Integer markProbDenom = in.getAttribute(Integer.class, "mark-prob-denom", null);
        int discardClassValue = in.getAttribute(Integer.class, "discard-class");

        // The constructor order differs from the read order: discard class comes first, then min,
        // max and the optional denominator.
        return new DiscardClassRandomDetectThreshold(discardClassValue, minThreshold, maxThreshold, markProbDenom);
    }

    @Override
    public void write(final OutputElement out, final DiscardClassRandomDetectThreshold rdt) throws XMLStreamException {
        out.setAttribute(Integer.class, "min-threshold", rdt.getMinThreshold());
        out.setAttribute(Integer.class, "max-threshold", rdt.getMaxThreshold());
        // Skipping the attribute for null lets newInstance restore null through its default.
        if (rdt.getMarkProbDenom() != null) {
            out.setAttribute(Integer.class, "mark-prob-denom", rdt.getMarkProbDenom());
        }
        out.setAttribute(Integer.class, "discard-class", rdt.getDiscardClassValue());
    }

}
