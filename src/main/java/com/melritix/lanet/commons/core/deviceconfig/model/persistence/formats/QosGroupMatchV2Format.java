/*
 * Converts a QosGroupMatchV2 to an element with a match attribute and a qos-group-values child
 * that holds a list of integers. write sets the attribute before adding the child, and newInstance
 * reads them in the same order.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.persistence.formats;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.lang.reflect.ParameterizedTypeImpl;
import com.melritix.commons.xml.serial.XmlFormat;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.QosGroupMatchV2;

import java.lang.reflect.Type;
import java.util.List;
import java.util.Set;

import javax.xml.stream.XMLStreamException;

public class QosGroupMatchV2Format extends XmlFormat<QosGroupMatchV2> {
    /**
     * Reflective List<Integer> type, used both to read and to write the qos-group-values child so
     * that its entries convert as integers.
     */
    private static final Type INTEGER_LIST_TYPE = new ParameterizedTypeImpl(List.class, null, Integer.class);
    private static final Set<String> SUPPORTED_ATTRIBUTES = CollectionUtils.toImmutableSet(
            "match",
            "qos-group-values"
    );

    public QosGroupMatchV2Format() {
        super(QosGroupMatchV2.class);
    }

    @Override
    public QosGroupMatchV2 newInstance(InputElement in) throws XMLStreamException {
        in.restrictAttributes(SUPPORTED_ATTRIBUTES);
        final boolean match = in.getAttribute(Boolean.class, "match");
        // No fallback is passed, so the child is read as required. The attribute is read first
        // because StAX exposes attributes only while on the start element.
        final List<Integer> values = in.getNextElement(INTEGER_LIST_TYPE, "qos-group-values");
        return new QosGroupMatchV2(match, values);
    }

    @Override
    public void write(OutputElement out, QosGroupMatchV2 match) throws XMLStreamException {
        // The attribute is set before the child is added, because a StAX writer accepts attributes
        // only before the element's content begins.
        out.setAttribute(Boolean.class, "match", match.isMatch());
        out.addElement(INTEGER_LIST_TYPE, "qos-group-values", match.getQosGroupValues());
    }
}
