/*
 * Maps a DestinationPortRangeMatch to and from an XML element that carries its port bounds as the
 * integer attributes "minPortNum" and "maxPortNum". newInstance reads both and passes them to the
 * constructor in the same order. write emits the same names, so the two methods round-trip.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.persistence.formats;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.xml.serial.XmlFormat;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.DestinationPortRangeMatch;

import java.util.Set;

import javax.xml.stream.XMLStreamException;

import net.jcip.annotations.Immutable;

@Immutable
public final class DestinationPortRangeMatchFormat extends XmlFormat<DestinationPortRangeMatch> {
    private final static Set<String> SUPPORTED_ATTRIBUTES = CollectionUtils.toImmutableSet(new String[] { "minPortNum", "maxPortNum" });

    public DestinationPortRangeMatchFormat() {
        super(DestinationPortRangeMatch.class);
    }

    @Override
    public DestinationPortRangeMatch newInstance(final InputElement in) throws XMLStreamException {
        in.restrictAttributes(SUPPORTED_ATTRIBUTES);
        // Each value is unboxed into an int, so a null from getAttribute would throw
        // NullPointerException before the constructor runs.
        int minPortNum = in.getAttribute(Integer.class, "minPortNum");
        int maxPortNum = in.getAttribute(Integer.class, "maxPortNum");
        return new DestinationPortRangeMatch(minPortNum, maxPortNum);
    }

    @Override
    public void write(final OutputElement out, final DestinationPortRangeMatch match) throws XMLStreamException {
        out.setAttribute(Integer.class, "minPortNum", match.getMinPortNum());
        out.setAttribute(Integer.class, "maxPortNum", match.getMaxPortNum());
    }

}
