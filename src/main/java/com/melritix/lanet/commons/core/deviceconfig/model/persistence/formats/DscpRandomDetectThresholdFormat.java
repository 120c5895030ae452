/*
 * Maps a DscpRandomDetectThreshold to and from an XML element with integer attributes for the
 * minimum and maximum thresholds, an optional "mark-prob-denom", and a "dscp" attribute converted
 * through Dscp. The denominator is read with a null default and written only when non-null, so a
 * missing denominator round-trips as null.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.persistence.formats;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.xml.serial.XmlFormat;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.DscpRandomDetectThreshold;
import com.melritix.lanet.commons.core.ip.port.Dscp;

import java.util.Set;

import javax.xml.stream.XMLStreamException;

import net.jcip.annotations.Immutable;

@Immutable
public final class DscpRandomDetectThresholdFormat extends XmlFormat<DscpRandomDetectThreshold> {
    private final static Set<String> SUPPORTED_ATTRIBUTES = CollectionUtils.toImmutableSet(new String[] { "min-threshold", "max-threshold", "mark-prob-denom", "dscp" });

    public DscpRandomDetectThresholdFormat() {
        super(DscpRandomDetectThreshold.class);
    }

    @Override
    public DscpRandomDetectThreshold newInstance(final InputElement in) throws XMLStreamException {
        in.restrictAttributes(SUPPORTED_ATTRIBUTES);
        // The thresholds are unboxed to int and would throw NullPointerException if getAttribute
        // returned null; markProbDenom stays boxed so it can be null.
        int minThreshold = in.getAttribute(Integer.class, "min-threshold");
        int maxThreshold = in.getAttribute(Integer.class, "max-threshold");
        Integer markProbDenom = in.getAttribute(Integer.class, "mark-prob-denom", null);
        Dscp dscp = in.getAttribute(Dscp.class, "dscp");

        // The constructor takes the Dscp first, ahead of the thresholds and the denominator.
        return new DscpRandomDetectThreshold(dscp, minThreshold, maxThreshold, markProbDenom);
    }

    @Override
    public void write(final OutputElement out, final DscpRandomDetectThreshold rdt) throws XMLStreamException {
        out.setAttribute(Integer.class, "min-threshold", rdt.getMinThreshold());
        out.setAttribute(Integer.class, "max-threshold", rdt.getMaxThreshold());
        if(rdt.getMarkProbDenom() != null) {
            out.setAttribute(Integer.class, "mark-prob-denom", rdt.getMarkProbDenom());
        }
        out.setAttribute(Dscp.class, "dscp", rdt.getDscp());
    }

}
