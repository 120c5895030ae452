/*
 * Maps a PrecedenceRandomDetectThreshold to and from the attributes of a single XML element.
 * newInstance reads two required integer thresholds, an optional mark-prob-denom and the IP
 * precedence, then builds the entity; write emits the same names from the entity's getters.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.persistence.formats;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.xml.serial.XmlFormat;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.PrecedenceRandomDetectThreshold;
import com.melritix.lanet.commons.domain.qos.IpPrecedence;

import java.util.Set;

import javax.xml.stream.XMLStreamException;

import net.jcip.annotations.Immutable;

@Immutable
public final class PrecedenceRandomDetectThresholdFormat extends XmlFormat<PrecedenceRandomDetectThreshold> {
    /**
     * Every name that write can emit must be listed here, because newInstance passes this set to
     * restrictAttributes before reading anything.
     */
    private static final Set<String> SUPPORTED_ATTRIBUTES = CollectionUtils.toImmutableSet(
            "min-threshold",
            "max-threshold",
            "mark-prob-denom",
            "ip-precedence"
    );

    public PrecedenceRandomDetectThresholdFormat() {
        super(PrecedenceRandomDetectThreshold.class);
    }

    @Override
    public PrecedenceRandomDetectThreshold newInstance(InputElement in) throws XMLStreamException {
        in.restrictAttributes(SUPPORTED_ATTRIBUTES);
        // Assigning to int unboxes the Integer, so a null from getAttribute would throw
        // NullPointerException instead of giving zero.
        final int minThreshold = in.getAttribute(Integer.class, "min-threshold");
        final int maxThreshold = in.getAttribute(Integer.class, "max-threshold");
        // Read with a null fallback to match write, which leaves the attribute out when the
        // denominator is null, so such a threshold reads back with a null denominator.
        final Integer markProbDenom = in.getAttribute(Integer.class, "mark-prob-denom", null);
        final IpPrecedence ipPrecedence = in.getAttribute(IpPrecedence.class, "ip-precedence");
        // The constructor takes the precedence first, not in the order the attributes are read
        // above.
        return new PrecedenceRandomDetectThreshold(
                ipPrecedence,
                minThreshold,
                maxThreshold,
                markProbDenom);
    }

    @Override
    public void write(OutputElement out, PrecedenceRandomDetectThreshold threshold) throws XMLStreamException {
        out.setAttribute(Integer.class, "min-threshold", threshold.getMinThreshold());
        out.setAttribute(Integer.class, "max-threshold", threshold.getMaxThreshold());
        if(threshold.getMarkProbDenom() != null) {
            out.setAttribute(Integer.class, "mark-prob-denom", threshold.getMarkProbDenom());
        }
        out.setAttribute(IpPrecedence.class, "ip-precedence", threshold.getPrecedence());
    }
}
