/*
 * Maps an InputInterfaceMatch onto an XML element with an interface name and a match flag.
 * newInstance passes SUPPORTED_ATTRIBUTES to restrictAttributes, reads both values with no
 * fallback and builds the entity. write emits the same two names.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.persistence.formats;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.xml.serial.XmlFormat;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.InputInterfaceMatch;

import java.util.Set;

import javax.xml.stream.XMLStreamException;

import net.jcip.annotations.Immutable;

@Immutable
public final class InputInterfaceMatchFormat extends XmlFormat<InputInterfaceMatch> {

    private static final Set<String> SUPPORTED_ATTRIBUTES = CollectionUtils.toImmutableSet(
            "interface-name",
            "match"
    );

    public InputInterfaceMatchFormat() {
        super(InputInterfaceMatch.class);
    }

    @Override
    public InputInterfaceMatch newInstance(InputElement in) throws XMLStreamException {
        in.restrictAttributes(SUPPORTED_ATTRIBUTES);

        String interfaceName = in.getAttribute(String.class, "interface-name");
        boolean match = in.getAttribute(Boolean.class, "match");

        // The entity constructor takes the flag first and the interface name second, the opposite
        // of the order in which they are read and written.
        return new InputInterfaceMatch(
            match,
            interfaceName
        );
    }

    @Override
    public void write(OutputElement out, InputInterfaceMatch match) throws XMLStreamException {
        out.setAttribute(String.class, "interface-name", match.getInterfaceName());
        out.setAttribute(Boolean.class, "match", match.isMatch());
    }
}
