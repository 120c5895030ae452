/*
 * Maps a DiscardClassMarking to and from an XML element whose single "discard-class" attribute
 * holds the integer as text. write turns the int into a decimal string, and newInstance parses it
 * back with Integer.parseInt.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.persistence.formats;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.xml.serial.XmlFormat;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.DiscardClassMarking;

import java.util.Set;

import javax.xml.stream.XMLStreamException;

public class DiscardClassMarkingFormat extends XmlFormat<DiscardClassMarking> {

    private final static Set<String> SUPPORTED_ATTRIBUTES = CollectionUtils.toImmutableSet(new String[] { "discard-class" });

    public DiscardClassMarkingFormat() {
        super(DiscardClassMarking.class);
    }

    @Override
    public DiscardClassMarking newInstance(final InputElement in) throws XMLStreamException {
        in.restrictAttributes(SUPPORTED_ATTRIBUTES);
        // A non-numeric attribute makes Integer.parseInt throw NumberFormatException, which is not
        // an XMLStreamException; for example, "3" gives discard class 3.
        return new DiscardClassMarking(Integer.parseInt(in.getAttribute(String.class, "discard-class")));
    }

    @Override
    public void write(final OutputElement out, final DiscardClassMarking discardClassMarking) throws XMLStreamException {
        out.setAttribute(String.class, "discard-class", "" + discardClassMarking.getDiscardClass());
    }
}
