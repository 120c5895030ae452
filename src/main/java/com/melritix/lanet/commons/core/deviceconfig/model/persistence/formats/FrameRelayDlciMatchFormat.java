/*
 * Converts a FrameRelayDlciMatch to and from an XML element that holds two attributes, a DLCI
 * number and a match flag. newInstance reads both attributes and builds the entity. write emits
 * the same two names, so an element written here carries only names that newInstance looks for.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.persistence.formats;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.xml.serial.XmlFormat;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.FrameRelayDlciMatch;

import java.util.Set;

import javax.xml.stream.XMLStreamException;

import net.jcip.annotations.Immutable;

@Immutable
public final class FrameRelayDlciMatchFormat extends XmlFormat<FrameRelayDlciMatch> {

    private static final Set<String> SUPPORTED_ATTRIBUTES = CollectionUtils.toImmutableSet(
            "dlci-value",
            "match"
    );

    public FrameRelayDlciMatchFormat() {
        super(FrameRelayDlciMatch.class);
    }

    @Override
    public FrameRelayDlciMatch newInstance(InputElement in) throws XMLStreamException {
        in.restrictAttributes(SUPPORTED_ATTRIBUTES);

        int dlciNumber = in.getAttribute(Integer.class, "dlci-value");
        boolean match = in.getAttribute(Boolean.class, "match");

        // The constructor takes the flag before the number, the reverse of the read order; because
        // the two types differ, swapping them would not compile.
        return new FrameRelayDlciMatch(
            match,
            dlciNumber
        );
    }

    @Override
    public void write(OutputElement out, FrameRelayDlciMatch match) throws XMLStreamException {
        out.setAttribute(Integer.class, "dlci-value", match.getDlciNumber());
        out.setAttribute(Boolean.class, "match", match.isMatch());
    }
}
