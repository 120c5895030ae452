/*
 * Converts a PerPortVlanRangeServicePort to and from an element with interface-name,
 * interface-direction and vlan-group attributes. All three are read with no fallback after
 * restrictAttributes limits the element to those names. The vlan-group attribute holds the
 * object's VLAN range: newInstance passes it as the second constructor argument, and write takes
 * it from getVlanRange.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.persistence.formats;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.xml.serial.XmlFormat;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.PerPortVlanRangeServicePort;
import com.melritix.lanet.commons.domain.device.InterfaceDirection;

import java.util.Set;

import javax.xml.stream.XMLStreamException;

import net.jcip.annotations.Immutable;

@Immutable
public final class InterfaceVlanGroupServicePortFormat extends XmlFormat<PerPortVlanRangeServicePort> {
    private static final Set<String> SUPPORTED_ATTRIBUTES =
            CollectionUtils.toImmutableSet("interface-name", "interface-direction", "vlan-group");

    public InterfaceVlanGroupServicePortFormat() {
        super(PerPortVlanRangeServicePort.class);
    }

    @Override
    public PerPortVlanRangeServicePort newInstance(InputElement in) throws XMLStreamException {
        in.restrictAttributes(SUPPORTED_ATTRIBUTES);

        String interfaceName = in.getAttribute(String.class, "interface-name");
        InterfaceDirection direction = in.getAttribute(InterfaceDirection.class, "interface-direction");
        // This value is read third from the XML but passed second to the constructor, which takes
        // the interface name, then the range, then the direction.
        String groupName = in.getAttribute(String.class, "vlan-group");

        return new PerPortVlanRangeServicePort(interfaceName, groupName, direction);
    }

    @Override
    public void write(OutputElement out, PerPortVlanRangeServicePort vlanGroup) throws XMLStreamException {
        out.setAttribute(String.class, "interface-name", vlanGroup.getInterfaceName());
        // The direction uses InterfaceDirection.class here as in newInstance, so the written form
        // matches what is read back.
        out.setAttribute(InterfaceDirection.class, "interface-direction", vlanGroup.getInterfaceDirection());
        out.setAttribute(String.class, "vlan-group", vlanGroup.getVlanRange());
    }
}
