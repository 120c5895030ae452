/*
 * Reads and writes a SourceAddressMatch as an element with two string attributes, address and
 * mask. The code copies both as plain text without parsing them.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.persistence.formats;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.xml.serial.XmlFormat;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.SourceAddressMatch;

import java.util.Set;

import javax.xml.stream.XMLStreamException;

import net.jcip.annotations.Immutable;

@Immutable
public class SourceAddressMatchFormat extends XmlFormat<SourceAddressMatch> {

    private static final Set<String> SUPPORTED_ATTRIBUTES = CollectionUtils.toImmutableSet(new String[]{"address", "mask"});

    public SourceAddressMatchFormat() {
        super(SourceAddressMatch.class);
    }

    @Override
    public SourceAddressMatch newInstance(InputElement in) throws XMLStreamException {
        // Only address and mask are allowed as attributes.
        in.restrictAttributes(SUPPORTED_ATTRIBUTES);
        // Both attributes are read without a default, unlike the optional reads in other formats
        // here. Each is passed to the constructor as it was read.
        String address = in.getAttribute(String.class, "address");
        String mask = in.getAttribute(String.class, "mask");
        return new SourceAddressMatch(address, mask);
    }

    @Override
    public void write(OutputElement out, SourceAddressMatch sam) throws XMLStreamException {
        out.setAttribute(String.class, "address", sam.getAddress());
        out.setAttribute(String.class, "mask", sam.getMask());
    }

}
