/*
 * Maps a QosGroupMatch to an integer qos-group attribute and a boolean match attribute.
 * newInstance reads both as required values and builds the entity with the flag first, while write
 * emits both from the getters.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.persistence.formats;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.xml.serial.XmlFormat;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.QosGroupMatch;

import java.util.Set;

import javax.xml.stream.XMLStreamException;

import net.jcip.annotations.Immutable;

@Immutable
public final class QosGroupMatchFormat extends XmlFormat<QosGroupMatch> {
    private static final Set<String> SUPPORTED_ATTRIBUTES = CollectionUtils.toImmutableSet("qos-group", "match");

    public QosGroupMatchFormat() {
        super(QosGroupMatch.class);
    }

    @Override
    public QosGroupMatch newInstance(InputElement in) throws XMLStreamException {
        in.restrictAttributes(SUPPORTED_ATTRIBUTES);

        // Both reads unbox into primitives, so a null from getAttribute would throw
        // NullPointerException before the entity is built.
        final int qosGroup = in.getAttribute(Integer.class, "qos-group");
        final boolean match = in.getAttribute(Boolean.class, "match");

        // The argument order is flag then group, the reverse of the read order.
        return new QosGroupMatch(match, qosGroup);
    }

    @Override
    public void write(OutputElement out, QosGroupMatch match) throws XMLStreamException {
        out.setAttribute(Integer.class, "qos-group", match.getQosGroup());
        out.setAttribute(Boolean.class, "match", match.isMatch());
    }
}
