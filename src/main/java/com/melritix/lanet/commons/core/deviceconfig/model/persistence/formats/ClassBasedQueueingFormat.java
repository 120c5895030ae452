/*
 * Reads and writes a ClassBasedQueueing as one XML element: rate, rate unit, optional queue depth
 * with its unit and an optional user-defined offset travel as attributes, and any unknown elements
 * travel as a nested string-list child. newInstance first restricts the element to the known
 * attribute set, then reads attributes, then the child, and rebuilds the queue depth and unit into
 * one QueueLimit. write emits the same names, skipping optional values that are null or absent, so
 * its output can be read back by newInstance.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.persistence.formats;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.lang.reflect.ParameterizedTypeImpl;
import com.melritix.commons.xml.serial.XmlFormat;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.ClassBasedQueueing;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.QueueLimit;

import java.lang.reflect.Type;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.xml.stream.XMLStreamException;

import net.jcip.annotations.Immutable;

@Immutable
public final class ClassBasedQueueingFormat extends XmlFormat<ClassBasedQueueing> {

    /**
     * The generic List<String> type handed to getNextElement and addElement, so the
     * unknown-elements child is handled as a list of strings; List.class alone would carry no
     * element type.
     */
    private static final Type STRING_LIST_TYPE = new ParameterizedTypeImpl(List.class, null, new Type[]{String.class});
    private static final String RATE_PROPERTY_NAME = "rate";
    private static final String RATE_UNIT_PROPERTY_NAME = "rate-unit";
    private static final String QUEUE_DEPTH_PROPERTY_NAME = "queue-depth";
    private static final String QUEUE_DEPTH_UNIT_PROPERTY_NAME = "queue-depth-unit";
    private static final String USER_DEFINED_OFFSET_PROPERTY_NAME = "user-defined-offset";
    private static final String UNKNOWN_ELEMENTS_PROPERTY_NAME = "unknown-elements";

    /**
     * All five attribute names this format writes, passed to restrictAttributes; an attribute
     * added to newInstance or write belongs here too.
     */
    private static final Set<String> SUPPORTED_ATTRIBUTES = CollectionUtils.toImmutableSet(
        RATE_PROPERTY_NAME, RATE_UNIT_PROPERTY_NAME, QUEUE_DEPTH_PROPERTY_NAME, QUEUE_DEPTH_UNIT_PROPERTY_NAME,
        USER_DEFINED_OFFSET_PROPERTY_NAME);

    public ClassBasedQueueingFormat() {
        super(ClassBasedQueueing.class);
    }

    @Override
    public ClassBasedQueueing newInstance(InputElement in) throws XMLStreamException {
        in.restrictAttributes(SUPPORTED_ATTRIBUTES);

        long rate = in.getAttribute(Long.class, RATE_PROPERTY_NAME);
        ClassBasedQueueing.RateUnit rateUnit = in.getAttribute(ClassBasedQueueing.RateUnit.class, RATE_UNIT_PROPERTY_NAME);
        // Depth and offset use a null default, so their absence is kept as null rather than a
        // number.
        Integer queueDepth = in.getAttribute(Integer.class, QUEUE_DEPTH_PROPERTY_NAME, null);
        // A missing queue-depth-unit falls back to PACKETS.
        QueueLimit.Unit unit = in.getAttribute(QueueLimit.Unit.class, QUEUE_DEPTH_UNIT_PROPERTY_NAME, QueueLimit.Unit.PACKETS);
        Integer userDefinedOffset = in.getAttribute(Integer.class, USER_DEFINED_OFFSET_PROPERTY_NAME, null);
        List<String> unknownElements = in.getNextElement(STRING_LIST_TYPE, UNKNOWN_ELEMENTS_PROPERTY_NAME, null, Collections.<String>emptyList());

        // A QueueLimit exists only when a depth was read: queue-depth="64" with no unit gives
        // QueueLimit(64, PACKETS), while a unit with no depth leaves the limit null.
        QueueLimit queueLimit = null;
        if (queueDepth != null && unit != null) {
            queueLimit = new QueueLimit(queueDepth, unit);
        }

        return new ClassBasedQueueing(
            rate,
            rateUnit,
            queueLimit,
            userDefinedOffset,
            unknownElements);
    }

    @Override
    public void write(OutputElement out, ClassBasedQueueing cbq) throws XMLStreamException {
        out.setAttribute(Long.class, RATE_PROPERTY_NAME, cbq.getRate());
        out.setAttribute(ClassBasedQueueing.RateUnit.class, RATE_UNIT_PROPERTY_NAME, cbq.getRateUnit());
        // Depth and unit are written as a pair from the QueueLimit, and the unit is always written
        // explicitly, so a reread does not depend on the PACKETS default.
        if (cbq.getQueueDepth() != null) {
            out.setAttribute(Integer.class, QUEUE_DEPTH_PROPERTY_NAME, cbq.getQueueDepth().getValue());
            out.setAttribute(QueueLimit.Unit.class, QUEUE_DEPTH_UNIT_PROPERTY_NAME, cbq.getQueueDepth().getUnit());
        }
        if (cbq.getUserDefinedOffset() != null) {
            out.setAttribute(Integer.class, USER_DEFINED_OFFSET_PROPERTY_NAME, cbq.getUserDefinedOffset());
        }
        // The child is written only when flagged; on read its absence yields an empty list.
        if (cbq.isHasUnknownElement()) {
            out.addElement(STRING_LIST_TYPE, UNKNOWN_ELEMENTS_PROPERTY_NAME, cbq.getUnknownElements());
        }
    }

}
