/*
 * Maps a DestinationMacAddressMatch to and from an XML element with two attributes, "mac-address"
 * and "match", converted through the MacAddress and Boolean attribute types. newInstance reads
 * both attributes and builds the entity. write emits the same two names, so an element written
 * here can be read back by newInstance.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.persistence.formats;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.xml.serial.XmlFormat;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.DestinationMacAddressMatch;
import com.melritix.lanet.commons.domain.lan.MacAddress;

import java.util.Set;

import javax.xml.stream.XMLStreamException;

import net.jcip.annotations.Immutable;

@Immutable
public final class DestinationMacAddressMatchFormat extends XmlFormat<DestinationMacAddressMatch> {
    /**
     * The attribute names passed to restrictAttributes before any read; keep them in step with the
     * names used in write.
     */
    private final static Set<String> SUPPORTED_ATTRIBUTES = CollectionUtils.toImmutableSet(new String[] {"mac-address", "match"});

    public DestinationMacAddressMatchFormat() {
        super(DestinationMacAddressMatch.class);
    }

    @Override
    public DestinationMacAddressMatch newInstance(final InputElement in) throws XMLStreamException {
        in.restrictAttributes(SUPPORTED_ATTRIBUTES);
        MacAddress macAddress = in.getAttribute(MacAddress.class, "mac-address");
        boolean match = in.getAttribute(Boolean.class, "match");
        // The constructor takes the match flag first and the address second, the reverse of the
        // read order.
        return new DestinationMacAddressMatch(match, macAddress);
    }

    @Override
    public void write(final OutputElement out, final DestinationMacAddressMatch match) throws XMLStreamException {
        out.setAttribute(MacAddress.class, "mac-address", match.getMacAddress());
        out.setAttribute(Boolean.class, "match", match.isMatch());
    }

}
