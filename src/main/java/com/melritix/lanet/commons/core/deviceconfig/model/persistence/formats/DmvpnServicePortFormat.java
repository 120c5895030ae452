/*
 * Maps a DmvpnServicePort to and from an XML element with attributes for interface name, interface
 * direction and group name. The direction is converted through the InterfaceDirection attribute
 * type rather than read as plain text. newInstance reads all three without defaults, and write
 * emits the same three names.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.persistence.formats;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.xml.serial.XmlFormat;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.DmvpnServicePort;
import com.melritix.lanet.commons.domain.device.InterfaceDirection;

import java.util.Set;

import javax.xml.stream.XMLStreamException;

import net.jcip.annotations.Immutable;

@Immutable
public final class DmvpnServicePortFormat extends XmlFormat<DmvpnServicePort> {
    private final static Set<String> SUPPORTED_ATTRIBUTES = CollectionUtils.toImmutableSet(new String[] {"interface-name", "interface-direction", "group-name" });

    public DmvpnServicePortFormat() {
        super(DmvpnServicePort.class);
    }

    @Override
    public DmvpnServicePort newInstance(final InputElement in) throws XMLStreamException {
        in.restrictAttributes(SUPPORTED_ATTRIBUTES);
        String interfaceName = in.getAttribute(String.class, "interface-name");
        InterfaceDirection direction = in.getAttribute(InterfaceDirection.class, "interface-direction");
        String groupName = in.getAttribute(String.class, "group-name");
        // The constructor takes the group name before the direction, unlike the read order;
        // interfaceName and groupName are both strings, so the compiler would not catch them being
        // swapped.
        return new DmvpnServicePort(interfaceName, groupName, direction);
    }

    @Override
    public void write(final OutputElement out, final DmvpnServicePort dsp) throws XMLStreamException {
        out.setAttribute(String.class, "interface-name", dsp.getInterfaceName());
        out.setAttribute(InterfaceDirection.class, "interface-direction", dsp.getInterfaceDirection());
        out.setAttribute(String.class, "group-name", dsp.getGroupName());
    }
}
