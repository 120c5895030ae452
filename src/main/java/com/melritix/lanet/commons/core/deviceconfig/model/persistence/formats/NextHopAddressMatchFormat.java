/*
 * Reads and writes a NextHopAddressMatch as a single XML element with an address attribute and a
 * mask attribute, both kept as plain strings with no parsing or validation here.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.persistence.formats;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.xml.serial.XmlFormat;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.NextHopAddressMatch;

import java.util.Set;

import javax.xml.stream.XMLStreamException;

import net.jcip.annotations.Immutable;

@Immutable
public class NextHopAddressMatchFormat extends XmlFormat<NextHopAddressMatch> {

    private static final Set<String> SUPPORTED_ATTRIBUTES =
            CollectionUtils.toImmutableSet("address", "mask");

    public NextHopAddressMatchFormat() {
        super(NextHopAddressMatch.class);
    }

    @Override
    public NextHopAddressMatch newInstance(InputElement in) throws XMLStreamException {
        in.restrictAttributes(SUPPORTED_ATTRIBUTES);
        // Both attributes use the two-argument getAttribute with no default, unlike the optional
        // reads elsewhere in this package that pass null.
        String address = in.getAttribute(String.class, "address");
        String mask = in.getAttribute(String.class, "mask");
        return new NextHopAddressMatch(address, mask);
    }

    @Override
    public void write(OutputElement out, NextHopAddressMatch match) throws XMLStreamException {
        // write emits exactly the two keys in SUPPORTED_ATTRIBUTES, so the set and these calls
        // must change together.
        out.setAttribute(String.class, "address", match.getAddress());
        out.setAttribute(String.class, "mask", match.getMask());
    }
}
