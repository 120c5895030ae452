/*
 * Maps a PacketRangeMatch to an XML element holding its minimum and maximum packet numbers as two
 * long attributes, written and read under the same camel-case keys.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.persistence.formats;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.xml.serial.XmlFormat;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.PacketRangeMatch;

import java.util.Set;

import javax.xml.stream.XMLStreamException;

import net.jcip.annotations.Immutable;

@Immutable
public final class PacketRangeMatchFormat extends XmlFormat<PacketRangeMatch> {

    private static final Set<String> SUPPORTED_ATTRIBUTES =
            CollectionUtils.toImmutableSet("minPacketNum", "maxPacketNum");

    public PacketRangeMatchFormat() {
        super(PacketRangeMatch.class);
    }

    @Override
    public PacketRangeMatch newInstance(InputElement in) throws XMLStreamException {
        in.restrictAttributes(SUPPORTED_ATTRIBUTES);
        // Both bounds are unboxed into primitive longs, so a null from getAttribute throws
        // NullPointerException; no ordering between min and max is checked here before they go to
        // the PacketRangeMatch constructor.
        long minPacketNum = in.getAttribute(Long.class, "minPacketNum");
        long maxPacketNum = in.getAttribute(Long.class, "maxPacketNum");
        return new PacketRangeMatch(minPacketNum, maxPacketNum);
    }

    @Override
    public void write(OutputElement out, PacketRangeMatch match) throws XMLStreamException {
        out.setAttribute(Long.class, "minPacketNum", match.getMinPacketNum());
        out.setAttribute(Long.class, "maxPacketNum", match.getMaxPacketNum());
    }
}
