/*
 * Reads and writes a DestinationAddressMatch as two string attributes, address and mask, passed
 * through as text with no parsing in either direction.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.persistence.formats;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.xml.serial.XmlFormat;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.DestinationAddressMatch;

import java.util.Set;

import javax.xml.stream.XMLStreamException;

import net.jcip.annotations.Immutable;

@Immutable
public class DestinationAddressMatchFormat extends XmlFormat<DestinationAddressMatch> {

    private static final Set<String> SUPPORTED_ATTRIBUTES = CollectionUtils.toImmutableSet("address", "mask");

    public DestinationAddressMatchFormat() {
        super(DestinationAddressMatch.class);
    }

    @Override
    public DestinationAddressMatch newInstance(InputElement in) throws XMLStreamException {
        in.restrictAttributes(SUPPORTED_ATTRIBUTES);
        // Neither attribute is given a default, unlike in the Dbl format, so newInstance relies on
        // both being on the element.
        String address = in.getAttribute(String.class, "address");
        String mask = in.getAttribute(String.class, "mask");
        return new DestinationAddressMatch(address, mask);
    }

    @Override
    public void write(OutputElement out, DestinationAddressMatch match) throws XMLStreamException {
        out.setAttribute(String.class, "address", match.getAddress());
        // The mask is written under the same name newInstance reads, alongside the address.
        out.setAttribute(String.class, "mask", match.getMask());
    }
}
