/*
 * Maps a DirectionMatch to and from an XML element that holds one string attribute, "direction",
 * passed through unchanged in both directions.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.persistence.formats;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.xml.serial.XmlFormat;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.DirectionMatch;

import java.util.Set;

import javax.xml.stream.XMLStreamException;

import net.jcip.annotations.Immutable;

@Immutable
public final class DirectionMatchFormat extends XmlFormat<DirectionMatch> {
    private final static Set<String> SUPPORTED_ATTRIBUTES = CollectionUtils.toImmutableSet(new String[] {"direction"});

    public DirectionMatchFormat() {
        super(DirectionMatch.class);
    }

    @Override
    public DirectionMatch newInstance(final InputElement in) throws XMLStreamException {
        in.restrictAttributes(SUPPORTED_ATTRIBUTES);
        // The string goes to DirectionMatch exactly as read; this format does no parsing or
        // validation of its own, so any text accepted by restrictAttributes and getAttribute
        // reaches the entity.
        String direction = in.getAttribute(String.class, "direction");
        return new DirectionMatch(direction);
    }

    @Override
    public void write(final OutputElement out, final DirectionMatch match) throws XMLStreamException {
        out.setAttribute(String.class, "direction", match.getDirection());
    }

}
