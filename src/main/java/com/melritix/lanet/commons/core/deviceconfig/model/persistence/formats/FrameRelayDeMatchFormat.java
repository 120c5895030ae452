/*
 * Maps a FrameRelayDeMatch to and from an XML element holding a single boolean "match" attribute.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.persistence.formats;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.xml.serial.XmlFormat;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.FrameRelayDeMatch;

import java.util.Set;

import javax.xml.stream.XMLStreamException;

import net.jcip.annotations.Immutable;

@Immutable
public final class FrameRelayDeMatchFormat extends XmlFormat<FrameRelayDeMatch> {
    private final static Set<String> SUPPORTED_ATTRIBUTES = CollectionUtils.toImmutableSet(new String[] { "match" });

    public FrameRelayDeMatchFormat() {
        super(FrameRelayDeMatch.class);
    }

    @Override
    public FrameRelayDeMatch newInstance(final InputElement in) throws XMLStreamException {
        in.restrictAttributes(SUPPORTED_ATTRIBUTES);
        // The value is read without a default and unboxed to boolean, so a null result from
        // getAttribute would throw NullPointerException; write always emits the attribute, so
        // elements it produces carry it.
        boolean match = in.getAttribute(Boolean.class, "match");
        return new FrameRelayDeMatch(match);
    }

    @Override
    public void write(final OutputElement out, final FrameRelayDeMatch match) throws XMLStreamException {
        out.setAttribute(Boolean.class, "match", match.isMatch());
    }

}
