/*
 * Converts a PriorityQueueing entity to and from one XML element with four optional attributes and
 * an optional unknown-elements child that holds a list of strings. newInstance reads each
 * attribute with a null fallback and the child with an empty-list fallback. write emits each value
 * only when it is present, so absent values come back as null or as an empty list after a round
 * trip.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.persistence.formats;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.lang.reflect.ParameterizedTypeImpl;
import com.melritix.commons.xml.serial.XmlFormat;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.PriorityQueueing;

import java.lang.reflect.Type;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.xml.stream.XMLStreamException;

import net.jcip.annotations.Immutable;

@Immutable
public final class PriorityQueueingFormat extends XmlFormat<PriorityQueueing> {

    /**
     * Reflective List<String> type, used both to read and to write the unknown-elements child so
     * that its entries convert as strings.
     */
    private static final Type STRING_LIST_TYPE = new ParameterizedTypeImpl(List.class, null, String.class);

    private static final Set<String> SUPPORTED_ATTRIBUTES = CollectionUtils.toImmutableSet(
            "priority-level", "rate", "rate-unit", "burst-size");

    public PriorityQueueingFormat() {
        super(PriorityQueueing.class);
    }

    @Override
    public PriorityQueueing newInstance(InputElement in) throws XMLStreamException {
        in.restrictAttributes(SUPPORTED_ATTRIBUTES);
        Integer priorityLevel = in.getAttribute(Integer.class, "priority-level", null);
        Long rate = in.getAttribute(Long.class, "rate", null);
        PriorityQueueing.RateUnit rateUnit = in.getAttribute(PriorityQueueing.RateUnit.class, "rate-unit", null);
        Long burstSize = in.getAttribute(Long.class, "burst-size", null);
        // The attributes are read before the child, which suits StAX, where attributes are
        // readable only while on the start element. A missing child gives an empty list.
        List<String> unknownElements = in.getNextElement(STRING_LIST_TYPE, "unknown-elements", null,
                Collections.emptyList());

        return new PriorityQueueing(priorityLevel, rate, rateUnit, burstSize, unknownElements);
    }

    @Override
    public void write(OutputElement out, PriorityQueueing priorityQueueing) throws XMLStreamException {
        if (priorityQueueing.getPriorityLevel() != null) {
            out.setAttribute(Integer.class, "priority-level", priorityQueueing.getPriorityLevel());
        }
        if (priorityQueueing.getRate() != null) {
            out.setAttribute(Long.class, "rate", priorityQueueing.getRate());
            // rate-unit is written only together with rate. For example, a null rate with any unit
            // writes neither attribute, and both read back as null.
            out.setAttribute(PriorityQueueing.RateUnit.class, "rate-unit", priorityQueueing.getRateUnit());
        }
        if (priorityQueueing.getBurstSize() != null) {
            out.setAttribute(Long.class, "burst-size", priorityQueueing.getBurstSize());
        }
        // Written only when the entity reports unknown elements; otherwise newInstance falls back
        // to an empty list.
        if (priorityQueueing.isHasUnknownElement()) {
            out.addElement(STRING_LIST_TYPE, "unknown-elements", priorityQueueing.getUnknownElements());
        }
    }

}
