/*
 * Stores a SourceMacAddressMatch as an element with a mac-address attribute, converted through the
 * MacAddress type, and a boolean match attribute. Reading and writing use the same two names.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.persistence.formats;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.xml.serial.XmlFormat;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.SourceMacAddressMatch;
import com.melritix.lanet.commons.domain.lan.MacAddress;

import java.util.Set;

import javax.xml.stream.XMLStreamException;

import net.jcip.annotations.Immutable;

@Immutable
public final class SourceMacAddressMatchFormat extends XmlFormat<SourceMacAddressMatch> {

    private static final Set<String> SUPPORTED_ATTRIBUTES = CollectionUtils.toImmutableSet(new String[]{"mac-address", "match"});

    public SourceMacAddressMatchFormat() {
        super(SourceMacAddressMatch.class);
    }

    @Override
    public SourceMacAddressMatch newInstance(InputElement in) throws XMLStreamException {
        in.restrictAttributes(SUPPORTED_ATTRIBUTES);
        MacAddress macAddress = in.getAttribute(MacAddress.class, "mac-address");
        // The Boolean that is read is unboxed into a primitive, so a null result would throw
        // NullPointerException.
        boolean match = in.getAttribute(Boolean.class, "match");
        // The constructor takes match before macAddress, which is the reverse of the order the
        // attributes are read and written.
        return new SourceMacAddressMatch(match, macAddress);
    }

    @Override
    public void write(OutputElement out, SourceMacAddressMatch smma) throws XMLStreamException {
        out.setAttribute(MacAddress.class, "mac-address", smma.getMacAddress());
        out.setAttribute(Boolean.class, "match", smma.isMatch());
    }
}
