/*
 * Holds a DestinationAsMatch in a single asNum attribute, written and read as an Integer.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.persistence.formats;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.xml.serial.XmlFormat;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.DestinationAsMatch;

import java.util.Set;

import javax.xml.stream.XMLStreamException;

import net.jcip.annotations.Immutable;

@Immutable
public class DestinationAsMatchFormat extends XmlFormat<DestinationAsMatch> {

    private static final Set<String> SUPPORTED_ATTRIBUTES = CollectionUtils.toImmutableSet("asNum");

    public DestinationAsMatchFormat() {
        super(DestinationAsMatch.class);
    }

    @Override
    public DestinationAsMatch newInstance(InputElement in) throws XMLStreamException {
        in.restrictAttributes(SUPPORTED_ATTRIBUTES);
        // Read without a default and unboxed into an int before the match is built.
        int asNum = in.getAttribute(Integer.class, "asNum");
        return new DestinationAsMatch(asNum);
    }

    @Override
    public void write(OutputElement out, DestinationAsMatch match) throws XMLStreamException {
        out.setAttribute(Integer.class, "asNum", match.getAsNum());
    }
}
