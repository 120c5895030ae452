/*
 * Stores a NumberedInputInterfaceMatch as an XML element with a single interfaceName string
 * attribute, read back unchanged into a new match.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.persistence.formats;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.xml.serial.XmlFormat;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.NumberedInputInterfaceMatch;

import java.util.Set;

import javax.xml.stream.XMLStreamException;

import net.jcip.annotations.Immutable;

@Immutable
public class NumberedInputInterfaceMatchFormat extends XmlFormat<NumberedInputInterfaceMatch> {
    /**
     * The only accepted attribute name on read.
     */
    private static final Set<String> SUPPORTED_ATTRIBUTES =
            CollectionUtils.toImmutableSet("interfaceName");

    public NumberedInputInterfaceMatchFormat() {
        super(NumberedInputInterfaceMatch.class);
    }

    @Override
    public NumberedInputInterfaceMatch newInstance(InputElement in) throws XMLStreamException {
        in.restrictAttributes(SUPPORTED_ATTRIBUTES);
        // write uses the same camel-case key; renaming it on one side only would stop existing
        // files from loading.
        String interfaceName = in.getAttribute(String.class, "interfaceName");
        return new NumberedInputInterfaceMatch(interfaceName);
    }

    @Override
    public void write(OutputElement out, NumberedInputInterfaceMatch match) throws XMLStreamException {
        out.setAttribute(String.class, "interfaceName", match.getInterfaceName());
    }
}
