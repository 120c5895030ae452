/*
 * Reads and writes a FrameRelayMapClass as an XML element whose only attribute is its name.
 * newInstance passes the one-name set to restrictAttributes before reading, and write emits
 * exactly that name.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.persistence.formats;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.xml.serial.XmlFormat;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.FrameRelayMapClass;

import java.util.Set;

import javax.xml.stream.XMLStreamException;

import net.jcip.annotations.Immutable;

@Immutable
public final class FrameRelayMapClassFormat extends XmlFormat<FrameRelayMapClass> {

    private static final Set<String> SUPPORTED_ATTRIBUTES = CollectionUtils.toImmutableSet(
        "name"
    );

    public FrameRelayMapClassFormat() {
        super(FrameRelayMapClass.class);
    }

    @Override
    public FrameRelayMapClass newInstance(InputElement in) throws XMLStreamException {
        in.restrictAttributes(SUPPORTED_ATTRIBUTES);

        // Read without a fallback value, unlike the optional attributes in these formats, which
        // pass null as a third argument.
        String name = in.getAttribute(String.class, "name");

        return new FrameRelayMapClass(
            name
        );
    }

    @Override
    public void write(OutputElement out, FrameRelayMapClass mapClass) throws XMLStreamException {
        out.setAttribute(String.class, "name", mapClass.getName());
    }
}
