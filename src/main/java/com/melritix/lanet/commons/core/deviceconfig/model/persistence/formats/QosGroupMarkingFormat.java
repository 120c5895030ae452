/*
 * Persists a QosGroupMarking as one qos-group attribute stored as text: write turns the integer
 * into a decimal string, and newInstance parses it back.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.persistence.formats;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.xml.serial.XmlFormat;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.QosGroupMarking;

import java.util.Set;

import javax.xml.stream.XMLStreamException;

public class QosGroupMarkingFormat extends XmlFormat<QosGroupMarking> {
    private static final Set<String> SUPPORTED_ATTRIBUTES = CollectionUtils.toImmutableSet("qos-group");

    public QosGroupMarkingFormat() {
        super(QosGroupMarking.class);
    }

    @Override
    public QosGroupMarking newInstance(InputElement in) throws XMLStreamException {
        in.restrictAttributes(SUPPORTED_ATTRIBUTES);

        // Integer.parseInt throws NumberFormatException for null or non-numeric text. write
        // produces "" + value, so 7 is stored as "7" and -1 as "-1", and both parse back
        // unchanged.
        return new QosGroupMarking(Integer.parseInt(in.getAttribute(String.class, "qos-group")));

    }

    @Override
    public void write(OutputElement out, QosGroupMarking marking) throws XMLStreamException {
        out.setAttribute(String.class, "qos-group", "" + marking.getQosGroup());
    }
}
