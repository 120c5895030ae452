/*
 * Maps a FrameRelay entity onto an XML element with a DLCI attribute and an optional map class
 * name. write omits map-class-name when it is null, and newInstance reads a missing one back as
 * null, so a null name survives the round trip.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.persistence.formats;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.xml.serial.XmlFormat;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.FrameRelay;

import java.util.Set;

import javax.xml.stream.XMLStreamException;

import net.jcip.annotations.Immutable;

@Immutable
public final class FrameRelayFormat extends XmlFormat<FrameRelay> {

    private static final Set<String> SUPPORTED_ATTRIBUTES = CollectionUtils.toImmutableSet(
        "dlci",
        "map-class-name"
    );

    public FrameRelayFormat() {
        super(FrameRelay.class);
    }

    @Override
    public FrameRelay newInstance(InputElement in) throws XMLStreamException {
        in.restrictAttributes(SUPPORTED_ATTRIBUTES);

        // Read with no fallback and unboxed into an int, so a null result here would throw
        // NullPointerException.
        int dlci = in.getAttribute(Integer.class, "dlci");
        String mapClassName = in.getAttribute(String.class, "map-class-name", null);

        return new FrameRelay(
            dlci,
            mapClassName
        );
    }

    @Override
    public void write(OutputElement out, FrameRelay frameRelay) throws XMLStreamException {
        out.setAttribute(Integer.class, "dlci", frameRelay.getDlci());
        if (frameRelay.getMapClassName() != null) {
            out.setAttribute(String.class, "map-class-name", frameRelay.getMapClassName());
        }

    }
}
