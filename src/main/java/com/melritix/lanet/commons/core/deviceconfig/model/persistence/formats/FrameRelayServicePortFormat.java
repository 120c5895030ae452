/*
 * Serialises a FrameRelayServicePort as an XML element with a map class name and an
 * InterfaceDirection. newInstance reads both attributes with no fallback, and write always emits
 * both. Unlike the FrameRelay format here, the map class name is never left out.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.persistence.formats;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.xml.serial.XmlFormat;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.FrameRelayServicePort;
import com.melritix.lanet.commons.domain.device.InterfaceDirection;

import java.util.Set;

import javax.xml.stream.XMLStreamException;

import net.jcip.annotations.Immutable;

@Immutable
public final class FrameRelayServicePortFormat extends XmlFormat<FrameRelayServicePort> {

    private static final Set<String> SUPPORTED_ATTRIBUTES = CollectionUtils.toImmutableSet(
            "map-class-name",
            "interface-direction"
    );

    public FrameRelayServicePortFormat() {
        super(FrameRelayServicePort.class);
    }

    @Override
    public FrameRelayServicePort newInstance(InputElement in) throws XMLStreamException {
        in.restrictAttributes(SUPPORTED_ATTRIBUTES);

        String mapClassName = in.getAttribute(String.class, "map-class-name");
        // The InterfaceDirection class is passed as the target type, so the input element converts
        // the attribute text itself and this class holds no text-to-enum mapping of its own.
        InterfaceDirection direction = in.getAttribute(InterfaceDirection.class, "interface-direction");

        return new FrameRelayServicePort(
            mapClassName,
            direction
        );
    }

    @Override
    public void write(OutputElement out, FrameRelayServicePort frsp) throws XMLStreamException {
        out.setAttribute(String.class, "map-class-name", frsp.getMapClassName());
        out.setAttribute(InterfaceDirection.class, "interface-direction", frsp.getInterfaceDirection());
    }
}
