/*
 * Converts an InterfaceServicePort to and from an element with an interface-name string and an
 * interface-direction attribute typed as InterfaceDirection. newInstance limits the element to
 * those two attributes, reads both with no fallback and passes them to the constructor. write
 * takes the name from getName and the direction from getInterfaceDirection.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.persistence.formats;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.xml.serial.XmlFormat;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.InterfaceServicePort;
import com.melritix.lanet.commons.domain.device.InterfaceDirection;

import java.util.Set;

import javax.xml.stream.XMLStreamException;

import net.jcip.annotations.Immutable;

@Immutable
public final class InterfaceServicePortFormat extends XmlFormat<InterfaceServicePort> {
    private static final Set<String> SUPPORTED_ATTRIBUTES =
            CollectionUtils.toImmutableSet("interface-name", "interface-direction");

    public InterfaceServicePortFormat() {
        super(InterfaceServicePort.class);
    }

    @Override
    public InterfaceServicePort newInstance(InputElement in) throws XMLStreamException {
        in.restrictAttributes(SUPPORTED_ATTRIBUTES);

        String interfaceName = in.getAttribute(String.class, "interface-name");
        // InterfaceDirection.class is passed on both read and write, so the attribute goes through
        // the same typed conversion in each direction.
        InterfaceDirection direction = in.getAttribute(InterfaceDirection.class, "interface-direction");

        return new InterfaceServicePort(interfaceName, direction);
    }

    @Override
    public void write(OutputElement out, InterfaceServicePort isp) throws XMLStreamException {
        out.setAttribute(String.class, "interface-name", isp.getName());
        out.setAttribute(InterfaceDirection.class, "interface-direction", isp.getInterfaceDirection());
    }
}
